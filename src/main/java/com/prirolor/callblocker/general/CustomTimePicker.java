/*
 * A TimePicker for use inside scrolling layouts. When a touch starts on it, it tells its parent
 * chain not to steal the gesture, so dragging the hour or minute wheels doesn't scroll the
 * surrounding view instead. The constructors only forward to TimePicker.
 */
package com.prirolor.callblocker.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context) {
        super(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Keeps scrolling parents from taking over the touch gesture
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Only the start of a gesture matters here. The disallow request stays in force until
            // that gesture ends, so later move events also stay with the picker.
            case MotionEvent.ACTION_DOWN:
                ViewParent p = getParent();
                if (p != null) {
                    p.requestDisallowInterceptTouchEvent(true);
                }
        }
        // Returning false never claims the events for this view, so the picker's own child widgets
        // still get every touch.
        return false;
    }
}
