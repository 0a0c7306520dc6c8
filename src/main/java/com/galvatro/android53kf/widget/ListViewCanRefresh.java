/*
 * A pull-to-refresh state machine runs on the list's own touch events. DOWN or MOVE at the top
 * starts tracking. MOVE sets the state from how far the finger has moved since tracking began. UP
 * or CANCEL either fires the refresh or resets. showState maps each state to the header's text,
 * progress bar and top padding. The scroll callbacks record whether the last row is in view and
 * report that only when scrolling stops.
 */
package com.galvatro.android53kf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvatro.android53kf.R;

/**
 * ListView with a pull-down header: pulling the top of the list past the header's height and
 * letting go calls OnRefreshListener once, and the header stays until onRefreshComplete. The
 * header is row 0, so item positions start at 1. Stopping a scroll with the last row in view
 * calls OnLastItemVisibleListener.
 */
public class ListViewCanRefresh extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * The four header states; state moves between them only through onTouchEvent and
     * onRefreshComplete.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /** The header moves half as far as the finger. */
    private static final int RATIO = 2;

    private View header;
    private TextView headerText;
    private ProgressBar headerProgress;
    /**
     * Measured once in init; a top padding of -headerHeight hides the header completely, and 0
     * shows all of it.
     */
    private int headerHeight;
    private int state = DONE;
    /**
     * True from the first DOWN or MOVE seen while row 0 is visible, until UP or CANCEL; startY is
     * only meaningful while it is set.
     */
    private boolean tracking;
    private float startY;
    /**
     * Updated on every onScroll and read only when scrolling goes idle.
     */
    private boolean lastItemVisible;
    private OnRefreshListener onRefreshListener;
    private OnLastItemVisibleListener onLastItemVisibleListener;

    public ListViewCanRefresh(Context context) {
        super(context);
        init(context);
    }

    public ListViewCanRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        header = LayoutInflater.from(context).inflate(R.layout.list_can_refresh_header, this, false);
        headerText = (TextView) header.findViewById(R.id.list_can_refresh_tv);
        headerProgress = (ProgressBar) header.findViewById(R.id.list_can_refresh_progress);
        // UNSPECIFIED lets the header report its natural height before the list has laid it out.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        setHeaderTop(-headerHeight);
        // Passing false for isSelectable keeps the header from being clicked or selected as an
        // item, but it still takes position 0.
        addHeaderView(header, null, false);
        setOnScrollListener(this);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        this.onLastItemVisibleListener = listener;
    }

    /**
     * Resets to DONE, which hides the progress bar and slides the header back out of view; until
     * then touches are ignored for pulling.
     */
    public void onRefreshComplete() {
        state = DONE;
        showState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pulling does nothing without a refresh listener or while a refresh is running, but super
        // still handles the touch.
        if (onRefreshListener != null && state != REFRESHING) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Tracking can also start on a MOVE, so a list scrolled back to the top
                    // mid-gesture starts measuring from that point.
                    if (!tracking && getFirstVisiblePosition() == 0) {
                        tracking = true;
                        startY = ev.getY();
                    }
                    if (tracking && ev.getAction() == MotionEvent.ACTION_MOVE) {
                        // The cast applies to the difference before dividing. With 150.7 px of
                        // movement and a 60 px header, the pull is (int) 150.7 / 2 = 75. Since 75
                        // >= 60 the state is RELEASE_TO_REFRESH, and the header's top padding
                        // becomes 15.
                        int pull = (int) (ev.getY() - startY) / RATIO;
                        if (pull > 0 && getFirstVisiblePosition() == 0) {
                            state = pull >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                            showState();
                            setHeaderTop(pull - headerHeight);
                        } else if (state != DONE) {
                            state = DONE;
                            showState();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    // Only a release past the header's height starts a refresh. A shorter pull
                    // just resets, and a gesture that never pulled leaves state unchanged.
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        showState();
                        onRefreshListener.onRefresh();
                    } else if (state == PULL_TO_REFRESH) {
                        state = DONE;
                        showState();
                    }
                    break;
            }
        }
        // Every event also reaches ListView, so the list keeps scrolling and clicking during a
        // pull.
        return super.onTouchEvent(ev);
    }

    private void showState() {
        switch (state) {
            case PULL_TO_REFRESH:
                headerText.setText("下拉刷新");
                break;
            case RELEASE_TO_REFRESH:
                headerText.setText("松开刷新");
                break;
            case REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                headerText.setText("正在加载...");
                // During a refresh the header stays fully shown at padding 0, whatever the finger
                // did.
                setHeaderTop(0);
                break;
            default:
                headerProgress.setVisibility(View.GONE);
                headerText.setText("下拉刷新");
                setHeaderTop(-headerHeight);
                break;
        }
    }

    /**
     * The header is moved by its top padding rather than by its position, so the list's layout
     * follows its changing height.
     */
    private void setHeaderTop(int top) {
        header.setPadding(0, top, 0, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 20 rows (header included), the first visible at 15 and 5 visible, 15 +
        // 5 >= 20 counts as the last row showing; an empty list never does.
        lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The listener fires once per stop, not on every scroll step, and can fire again each time
        // a scroll ends at the bottom.
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && onLastItemVisibleListener != null) {
            onLastItemVisibleListener.onLastItemVisible();
        }
    }
}
