/*
 * Turns a press and release on a view into a horizontal swipe that slides the widget panel in or
 * out; vertical movement is ignored.
 */
package com.valmebex.easy.gridlauncher;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
    /**
     * The horizontal travel in pixels that a release must exceed to count as a swipe.
     */
    static final int MIN_DISTANCE = 5;
    private float downX, downY, upX, upY;
    private Activity activity;

    public SwipeDetector (Activity activity) {
        this.activity = activity;
    }

    public final void onRightToLeftSwipe(){
        WidgetPanelManager panelManager = new WidgetPanelManager(activity);
        panelManager.showPanel();
    }

    public void onLeftToRightSwipe(){
        WidgetPanelManager panelManager = new WidgetPanelManager(activity);
        panelManager.hidePanel();
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true on the press is what lets this listener receive the matching
                // release.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Positive when the finger moved left: down at 300 and up at 100 gives 200, which
                // exceeds 5, so the panel is shown.
                float deltaX = downX - upX;

                if (Math.abs(deltaX) > MIN_DISTANCE)
                {
                    // left or right
                    if (deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                    if (deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                }
                return true;
            }

        }
        // Other actions, such as moves, are not consumed.
        return false;
    }

}
