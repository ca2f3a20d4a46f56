/*
 * LinearLayout root for floating windows that forwards BACK and SETTINGS keys to its key listener,
 * so the window's owner can react to them outside an activity.
 */
package com.zalvitor.fileloker.basefloat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingWindowView extends LinearLayout {

    /**
     * Kept here because a listener set on a View can't be read back; setOnKeyListener below fills
     * it.
     */
    View.OnKeyListener mOnKeyListener = null;

    public FloatingWindowView(Context context) {
        super(context);
    }

    public FloatingWindowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FloatingWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //在这里处理了back键和以及特殊按键
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both keys reach the listener as KEYCODE_BACK and are consumed whatever it returns;
        // without a listener they go to normal dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS)) {
            if (mOnKeyListener != null) {
                mOnKeyListener.onKey(this, KeyEvent.KEYCODE_BACK, event);
                return true;//自定义处理事件
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        mOnKeyListener = l;
        super.setOnKeyListener(l);
    }
}
