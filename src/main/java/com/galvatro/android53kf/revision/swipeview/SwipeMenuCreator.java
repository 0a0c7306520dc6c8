package com.galvatro.android53kf.revision.swipeview;

/**
 * Fills the menu that a row of SwipeMenuListView reveals when swiped left.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
