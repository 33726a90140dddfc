/*
 * A TextView that always reports itself focused and passes on only focus gains, never losses, so
 * text that scrolls while focused keeps scrolling after the view or its window loses focus.
 */
package com.renlavik.radioantenasatelor;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        //always report focus so the text keeps scrolling
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        //ignore focus loss so the text keeps scrolling
        if (focused) {
            // Only gains reach the base TextView, so it never sees the view as unfocused.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped the same way; only a regained window focus is forwarded.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
