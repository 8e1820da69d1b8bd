/*
 * Slides the widget panel between the screen's right edge and x = 0 with 500 ms animations, using
 * the display width read once at construction.
 */
package com.valmebex.easy.gridlauncher;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.widget.FrameLayout;

public class WidgetPanelManager {
    private FrameLayout widgetPanel;
    private Display display;
    private Point size;
    private Activity activity;

    public WidgetPanelManager(Activity activity) {
        this.activity = activity;
        widgetPanel = activity.findViewById(R.id.widgetPanel);
        display = activity.getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        // A swipe on the open panel itself can then slide it back out.
        widgetPanel.setOnTouchListener(new SwipeDetector(this.activity));
    }

    public void showPanel(){
        // Jumping to the right edge first makes the panel slide in from there, even from the
        // far-off spot where HomeActivity parks it.
        widgetPanel.setX(size.x);
        ObjectAnimator animator = ObjectAnimator.ofFloat(widgetPanel, "x", 0);
        animator.setDuration(500);
        animator.start();
    }

    public void hidePanel(){
        ObjectAnimator animator = ObjectAnimator.ofFloat(widgetPanel, "x", size.x);
        animator.setDuration(500);
        animator.start();
    }

}
