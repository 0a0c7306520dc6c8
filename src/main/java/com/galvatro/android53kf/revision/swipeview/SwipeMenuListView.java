/*
 * Wraps the caller's adapter so every row is a MenuRow: the adapter's view with a strip of menu
 * buttons laid out just past its right edge, revealed by scrolling the row left.
 * onInterceptTouchEvent notes the down point and the row under it, and closes any other open row.
 * Once a move passes the touch slop and is more sideways than vertical, the list takes the gesture
 * and onTouchEvent scrolls that row by the finger's travel. On release the row animates open or
 * shut and openRow remembers it; a button tap snaps it shut and calls the listener.
 */
package com.galvatro.android53kf.revision.swipeview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows slide left under a horizontal swipe to show a menu of buttons made by the
 * SwipeMenuCreator. A row let go past half of its menu stays open; a tap on a button reports the
 * row position, the row's menu and the button index, and closes the row. Touching another row
 * closes the open one.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Length in ms of each open or close animation started by MenuRow.smoothScrollTo.
     */
    private static final int SCROLL_DURATION = 250;

    private SwipeMenuCreator menuCreator;
    /**
     * Used only when a row animates shut; opening passes null, which gives Scroller its default
     * interpolator.
     */
    private Interpolator closeInterpolator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Sideways travel in pixels that a move must exceed before it can count as a swipe.
     */
    private final int touchSlop;
    /**
     * Point of the last ACTION_DOWN; every move is measured from here.
     */
    private float downX, downY;
    /**
     * The touched row's scroll at ACTION_DOWN, so dragging an already open row continues from
     * where it is instead of jumping.
     */
    private int startScroll;
    /**
     * Set by startSwipe and cleared on release or at the next down; while set, moves scroll the
     * row instead of the list.
     */
    private boolean swiping;
    /**
     * Row under the current gesture's down point, or null when the touch hit no MenuRow.
     */
    private MenuRow touchRow;
    /**
     * The row left open by the last swipe, or null; a down on any other row closes it, so the
     * swipe logic keeps at most one row open.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setCloseInterpolator(Interpolator closeInterpolator) {
        this.closeInterpolator = closeInterpolator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter's rows are gone, so a remembered open row no longer applies.
        openRow = null;
        // A null adapter is passed on unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // Children are indexed from the first visible position: with positions 10 to 17 on
                // screen, position 12 is child 2.
                int position = pointToPosition((int) downX, (int) downY);
                View child = position == INVALID_POSITION ? null
                        : getChildAt(position - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A touch anywhere but the open row starts closing it, animated, whatever the
                // gesture becomes.
                if (openRow != null && openRow != touchRow) {
                    openRow.smoothScrollTo(0, closeInterpolator);
                    openRow = null;
                }
                // A touch off any row records 0, but such a gesture never swipes because touchRow
                // is null.
                startScroll = touchRow == null ? 0 : touchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true sends the rest of the gesture to onTouchEvent and a cancel to the
                // row's children, so its content and buttons stop tracking it.
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    // Example: down at x 300, finger now at 180, row started at 0, so x is 120;
                    // with a 200 px menu, 120 px of it shows. Dragging right from an open row
                    // (start 200) lowers x toward 0.
                    int x = startScroll + (int) (downX - ev.getX());
                    touchRow.scrollTo(Math.max(0, Math.min(x, touchRow.menuWidth)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a swipe settles here; any other release falls through to ListView, so taps
                // and item clicks still work.
                if (swiping) {
                    swiping = false;
                    // The test is strictly greater than integer half: with menuWidth 200, a
                    // release at 101 opens to 200 and a release at 100 shuts to 0.
                    boolean open = touchRow.getScrollX() > touchRow.menuWidth / 2;
                    touchRow.smoothScrollTo(open ? touchRow.menuWidth : 0, open ? null : closeInterpolator);
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** True once the finger has moved sideways more than up or down over a row with a menu. */
    private boolean startSwipe(MotionEvent ev) {
        // Once swiping is set it is not re-checked, so later moves keep scrolling the row even if
        // they turn vertical; a row with menu width 0 never swipes.
        if (!swiping && touchRow != null && touchRow.menuWidth > 0) {
            float dx = Math.abs(ev.getX() - downX);
            // The larger axis wins: 20 px sideways and 10 down starts a swipe, while 10 sideways
            // and 20 down is left to the list's own scrolling.
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                swiping = true;
                // Keeps every ancestor from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The list stops treating the gesture as a tap, long press or scroll.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                // The copy came from obtain, so it goes back to the pool once ListView has seen
                // it.
                cancel.recycle();
            }
        }
        return swiping;
    }

    /** A row: the adapter's view, with the menu laid out just right of it. */
    private class MenuRow extends ViewGroup implements View.OnClickListener {
        /**
         * The adapter's row view, kept as child 0 and swapped when the adapter returns a different
         * view.
         */
        private View content;
        private final LinearLayout menuView;
        /**
         * Handed back unchanged to the click listener.
         */
        private final SwipeMenu menu;
        /**
         * Sum of the item widths and the farthest the row may scroll; items of 150 and 120 px give
         * 270.
         */
        private final int menuWidth;
        /**
         * Adapter position last bound by MenuAdapter.getView; this is the position a button click
         * reports.
         */
        private int position;
        /**
         * Running animation, or null; setting it to null stops computeScroll from moving the row
         * any further.
         */
        private Scroller scroller;

        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            int width = 0;
            // Buttons are added in menu order, so a button's child index in menuView equals its
            // item's index in the menu.
            for (SwipeMenuItem item : menu.getMenuItems()) {
                TextView button = new TextView(context);
                button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                button.setBackgroundDrawable(item.getBackground());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                button.setTextColor(item.getTitleColor());
                button.setOnClickListener(this);
                menuView.addView(button);
                width += item.getWidth();
            }
            menuWidth = width;
            // The menu is added first; setContent later inserts the content at index 0 ahead of
            // it.
            addView(menuView);
        }

        void setContent(View view) {
            // The adapter reused the content it was given as convertView, so nothing changes.
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            // measureChild reads the child's LayoutParams, so a view without them gets full width
            // and its own height.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Index 0 keeps the children ordered as content, then menu.
            addView(view, 0);
        }

        void smoothScrollTo(int x, Interpolator interpolator) {
            // A new Scroller replaces any running one, so a close can cut short an open that has
            // not finished.
            scroller = new Scroller(getContext(), interpolator);
            // Animates from the current scroll: from 120 to 200, the last 80 px of a 200 px menu
            // slide in over SCROLL_DURATION.
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SCROLL_DURATION);
            invalidate();
        }

        @Override
        public void computeScroll() {
            // The framework calls this on every draw; while the Scroller runs, the row moves one
            // step and asks for another frame.
            if (scroller != null && scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row takes the content's height, and the menu is measured at exactly menuWidth by
            // that height, so the buttons fill the row's full height.
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row's own width is what the list allows, so the menu adds nothing to it.
            setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The menu starts at the row's right edge, outside its bounds, until the row scrolls
            // left; a scroll of menuWidth shows it in full.
            menuView.layout(width, 0, width + menuWidth, menuView.getMeasuredHeight());
        }

        @Override
        public void onClick(View v) {
            // Stops any animation and snaps the row shut before reporting, so the listener sees a
            // closed row.
            scroller = null;
            scrollTo(0, 0);
            if (openRow == this) {
                openRow = null;
            }
            if (onMenuItemClickListener != null) {
                // indexOfChild gives the tapped button's place in menuView, which is its item's
                // index in the menu.
                onMenuItemClickListener.onMenuItemClick(position, menu, menuView.indexOfChild(v));
            }
        }
    }

    /** Hands the caller's rows to the list inside MenuRows; everything else is the caller's. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled row keeps its menu and buttons, so the creator runs only for new rows;
            // the caller's adapter gets the old content view to reuse.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContent(adapter.getView(position, row.content, parent));
            } else {
                // The creator is not told the position, so a row's menu cannot depend on which
                // item the row shows.
                SwipeMenu menu = new SwipeMenu();
                // With no creator the menu is empty and its width 0, so the row never swipes.
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(parent.getContext(), menu);
                row.setContent(adapter.getView(position, null, parent));
            }
            row.position = position;
            // A recycled row starts closed.
            if (openRow == row) {
                openRow = null;
            }
            // Dropping the Scroller stops an earlier animation from moving the row once it shows
            // another item.
            row.scroller = null;
            row.scrollTo(0, 0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the caller's adapter, so its notifyDataSetChanged refreshes
            // this list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Types pass straight through, so the list only offers a recycled MenuRow whose
            // content came from a view of the same type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
