package com.branevia.mobile.transit.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user remove a ListView row by swiping it sideways. A row dragged past half the list's
 * width, or flung sideways, slides out and collapses, and then onDismiss gets its position; a
 * shorter swipe slides it back. Rows the callbacks refuse, and touches while the list scrolls or
 * a row is being removed, are left to the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private boolean paused;
    private boolean dismissing;
    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration config = ViewConfiguration.get(listView.getContext());
        slop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener for the same list that stops swipes while the list is scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused || dismissing) {
                    return false;
                }
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                    downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    downPosition = position;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // The list still gets the press, for taps and scrolling.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (downView == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list cancels the press it has seen, so no tap or highlight follows.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / width()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (downView == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float dx = event.getRawX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                if (swiping) {
                    // A fling crosses at least the list's width per second, mostly sideways, in
                    // the direction of the swipe.
                    boolean fling = Math.abs(velocityX) >= Math.max(minFlingVelocity, width())
                            && Math.abs(velocityY) < Math.abs(velocityX)
                            && (velocityX > 0) == (dx > 0);
                    dismiss = Math.abs(dx) > width() / 2 || fling;
                }
                if (dismiss) {
                    dismiss(downView, downPosition, dx > 0);
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                boolean consumed = swiping;
                reset();
                return consumed;

            case MotionEvent.ACTION_CANCEL:
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                return false;
        }
        return false;
    }

    private float width() {
        return Math.max(1, listView.getWidth());
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    /**
     * Slides the row out, collapses it, reports it, and puts the row view back as it was, since
     * the list reuses it for other rows.
     */
    private void dismiss(final View row, final int position, boolean toRight) {
        dismissing = true;
        row.animate().translationX(toRight ? width() : -width()).alpha(0).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        row.animate().setListener(null);
                        collapse(row, position);
                    }
                });
    }

    private void collapse(final View row, final int position) {
        final ViewGroup.LayoutParams params = row.getLayoutParams();
        final int originalHeight = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.onDismiss(listView, new int[]{position});
                row.setAlpha(1f);
                row.setTranslationX(0);
                params.height = originalHeight;
                row.setLayoutParams(params);
                dismissing = false;
            }
        });
        animator.start();
    }

    /**
     * Decides which rows may be swiped away and removes them from the list's data.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * @param reverseSortedPositions the positions removed, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }
}
