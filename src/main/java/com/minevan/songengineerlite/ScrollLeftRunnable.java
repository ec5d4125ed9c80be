package com.minevan.songengineerlite;

import android.widget.HorizontalScrollView;

/**
 * Posted by EditActivity.MoveLeft: scrolls the notes view left by 80% of its right edge.
 */
class ScrollLeftRunnable implements Runnable {
    final EditActivity activity;
    final HorizontalScrollView scrollView;

    ScrollLeftRunnable(EditActivity activity, HorizontalScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        try {
            scrollView.scrollTo(scrollView.getScrollX() - (int) (scrollView.getRight() * 0.8), 0);
        } catch (Exception e) {}
    }
}
