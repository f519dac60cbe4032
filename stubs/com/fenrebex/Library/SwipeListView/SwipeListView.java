/*
 * Replacement for the swipe-list library (not available here): a ListView whose rows, a frame
 * with the back view first and the front view over it, swipe left to show the back view. A row
 * click reports onClickFrontView, dismiss(position) reports onDismiss.
 */
package com.fenrebex.Library.SwipeListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Once a move in left mode passes the touch slop, the row's last child (its front view) is dragged
 * left, clamped between zero and minus the open width, which is the row width less offsetLeft
 * (width 400 and offset 100 give 300). On release past half that width (-150), any opened row
 * closes and this row snaps open as the single openedPosition. Otherwise the row animates shut.
 * The event then becomes a cancel, so no click fires, and recycle realigns a reused row with that
 * state.
 */
public class SwipeListView extends ListView {

    /** Swipe mode in which rows open to the left. */
    public static final int SWIPE_MODE_LEFT = 3;

    private int swipeMode = SWIPE_MODE_LEFT;
    private float offsetLeft;
    private SwipeListener listener;
    private int openedPosition = INVALID_POSITION;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onClickFrontView(position);
            }
        });
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /** How much of an opened row's front view stays in sight, in pixels. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeListViewListener(SwipeListener listener) {
        this.listener = listener;
    }

    /** Puts a bound row's front view back where its position wants it. */
    public void recycle(View row, int position) {
        front(row).setTranslationX(position == openedPosition ? -openWidth(row) : 0);
    }

    public void closeAnimate(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            front(row).animate().translationX(0);
        }
        if (position == openedPosition) {
            openedPosition = INVALID_POSITION;
            if (listener != null) {
                listener.onClosed(position, false);
            }
        }
    }

    public void closeOpenedItems() {
        if (openedPosition != INVALID_POSITION) {
            closeAnimate(openedPosition);
        }
    }

    public void dismiss(int position) {
        openedPosition = INVALID_POSITION;
        if (listener != null) {
            listener.onDismiss(new int[]{position});
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downPosition = pointToPosition((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (row != null && swipeMode == SWIPE_MODE_LEFT
                        && (swiping || Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    if (!swiping && listener != null) {
                        listener.onStartOpen(downPosition, 0, false);
                    }
                    swiping = true;
                    float start = downPosition == openedPosition ? -openWidth(row) : 0;
                    front(row).setTranslationX(Math.max(-openWidth(row), Math.min(0, start + dx)));
                    if (listener != null) {
                        listener.onMove(downPosition, dx);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    boolean open = front(row).getTranslationX() < -openWidth(row) / 2;
                    if (open) {
                        closeOpenedItems();
                        front(row).setTranslationX(-openWidth(row));
                        openedPosition = downPosition;
                        if (listener != null) {
                            listener.onOpened(downPosition, false);
                        }
                    } else {
                        closeAnimate(downPosition);
                    }
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private float openWidth(View row) {
        return Math.max(0, row.getWidth() - offsetLeft);
    }

    private static View front(View row) {
        ViewGroup frame = (ViewGroup) row;
        return frame.getChildAt(frame.getChildCount() - 1);
    }
}
