/*
 * Image view used as a two-state lock toggle. A tap flips its state, tells the listener, then
 * redraws from the state as the listener left it. setLock changes state and image without telling
 * the listener. With no listener set, taps do nothing.
 */
package com.zalvitor.fileloker.applock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalvitor.fileloker.R;

public class Lock extends AppCompatImageView implements View.OnClickListener{

    public Lock(Context context) {
        super(context);
        init();
    }

    public Lock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Lock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor starts unlocked and handles its own clicks.
     */
    private void init() {
        setImageResource(R.drawable.unlock);
        setOnClickListener(this);
    }


    public interface OnCheckedChangeListener{
        public void onCheckedChanged(View view, boolean isLock);
    }

    private OnCheckedChangeListener mListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    private boolean mIsLocked = false;

    /**
     * Does nothing when the state already matches, and never calls the listener, so callers can
     * set the state while binding without side effects.
     */
    public void setLock(boolean isLock) {
        if (mIsLocked == isLock) {
            return;
        }

        mIsLocked = isLock;

        if (mIsLocked) {
            setImageResource(R.drawable.lock);
        } else {
            setImageResource(R.drawable.unlock);
        }
    }




    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mIsLocked = !mIsLocked;

            // The listener runs before the image is set and may call setLock; the image is then
            // drawn from mIsLocked, so any change the listener made is what shows.
            mListener.onCheckedChanged(v, mIsLocked);

            if (mIsLocked) {
                setImageResource(R.drawable.lock);
            } else {
                setImageResource(R.drawable.unlock);
            }
        }
    }
}
