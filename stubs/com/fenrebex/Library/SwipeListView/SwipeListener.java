/*
 * Replacement for the swipe-list library (not available here): what a SwipeListView reports.
 */
package com.fenrebex.Library.SwipeListView;

public interface SwipeListener {

    void onMove(int position, float offsetX);

    void onClickFrontView(int position);

    void onClickBackView(int position);

    void onOpened(int position, boolean openedRight);

    void onClosed(int position, boolean opened);

    void onChoiceChanged(int position, boolean selected);

    void onDismiss(int[] reverseSortedPositions);

    void onListChanged();

    void onStartOpen(int position, int action, boolean fromRight);
}
