/*
 * Base for floating overlay windows added straight to the WindowManager of the application
 * context, so they run outside any activity. A subclass inflates its view through inflate(), sets
 * mViewMode, mGravity and the offsets, then calls show(), which builds layout params from the
 * mode, adds the view and registers a receiver that removes the window when the home key closes
 * system dialogs. mAdded tracks attachment: show() on an attached view only makes it visible
 * again, and remove() detaches it, unregisters the receiver and clears pending handler work. Add
 * failures, such as a missing overlay permission, go to the subclass through onAddWindowFailed.
 */
package com.zalvitor.fileloker.basefloat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮窗抽象类，继承本类的悬浮窗可全部放在activity外运行，全局悬浮窗
 *
 */
public abstract class AbsFloatBase {

    public final static String TAG = "AbsFloatBase";
    WindowManager mWindowManager;

    WindowManager.LayoutParams mLayoutParams; //窗口参数

    /**
     * Values for mViewMode; getLayoutParam maps each one to full-screen or wrap-content, touchable
     * or not.
     */
    final static int FULLSCREEN_TOUCHABLE = 1;
    final static int FULLSCREEN_NOT_TOUCHABLE = 2;  // 能被穿透的全屏
    final static int WRAP_CONTENT_TOUCHABLE = 3;  // 缩小的窗口，不能被穿透
    final static int WRAP_CONTENT_NOT_TOUCHABLE = 4;  // 缩小的窗口，能被穿透

    private boolean mInvisibleNeed = false;  // 在隐藏时为不可见状态

    /**
     * Bound to the main looper; remove() clears every callback and message still queued on it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    protected int mAddX = 0;  //需要增加的 left, 用来调整浮动窗口左上角位置，默认位置为中间
    protected int mAddY = 0;  //需要增加的 top, 用来调整浮动窗口左上角位置，默认位置为中间

    private IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Registered only while the window is added, that is between a successful show() and remove().
     */
    private BroadcastReceiver mHomeListenerReceiver = new BroadcastReceiver() { //接收home点击广播，使点击home时，消失窗口
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) { //点击home，发出close系统对话框action的广播
                if (reason != null) {
                    // Only the home-key reason removes the window; any other reason for closing
                    // system dialogs is ignored.
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        remove();
                    }
                }
            }
        }
    };


    /**
     * When true, getLayoutParam clears FLAG_NOT_FOCUSABLE so the window can take key events.
     */
    private boolean mRequestFocus = false;   // 在显示时是否需要获取焦点
    /**
     * True from a successful addView until remove(); it blocks a second addView and decides
     * whether the receiver needs unregistering.
     */
    private boolean mAdded;

    protected abstract void onAddWindowFailed(Exception e);

    public void setInvisibleNeed(boolean invisibleNeed) {
        this.mInvisibleNeed = invisibleNeed;
    }

    public void requestFocus(boolean requestFocus) {
        this.mRequestFocus = requestFocus;
    }

    View mInflate;

    int mGravity = Gravity.CENTER;
    int mViewMode = WRAP_CONTENT_NOT_TOUCHABLE;

    Context mContext;

    /**
     * create() runs from this constructor, so an override in a subclass runs before that
     * subclass's field initializers and constructor body.
     */
    public AbsFloatBase(Context ct) {
        mContext = ct;
        create();
    }

    public void create() {
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public synchronized void show() {

        if (mInflate == null)
            throw new IllegalStateException("FloatView can not be null");
        // Already attached: only visibility is restored, so changes to mode, gravity or offsets
        // take effect only after remove() and a fresh show().
        if (mAdded) {
            mInflate.setVisibility(View.VISIBLE);
            return;
        }

        getLayoutParam(mViewMode); //初始化浮动窗口参数
        mInflate.setVisibility(View.VISIBLE);

        try {
            // Offsets are measured from the position chosen by mGravity; with the default CENTER
            // and both at 0 the window sits in the middle.
            mLayoutParams.x = mAddX;
            mLayoutParams.y = mAddY;
            mWindowManager.addView(mInflate, mLayoutParams);
            mAdded = true;
            // Registered after addView succeeds, so a failed add leaves no receiver to unregister
            // and mAdded stays false.
            mContext.registerReceiver(mHomeListenerReceiver, mHomeFilter); //添加窗口成功，绑定窗口消失广播
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "添加悬浮窗失败！！！！！！请检查悬浮窗权限");
            onAddWindowFailed(e);


        }

    }

    public void hide() {
        if (mInflate != null) {
            mInflate.setVisibility(View.INVISIBLE);
        }

    }

    public void gone() {
        if (mInflate != null) {
            mInflate.setVisibility(View.GONE);
        }

    }

    public void remove() {
        if (mInflate != null && mWindowManager != null) {
            // The view and receiver are released after a successful add, even before the view
            // is attached.
            if (mAdded) {
                mWindowManager.removeView(mInflate);
                mContext.unregisterReceiver(mHomeListenerReceiver);   //取消绑定
            }

            // The next show() adds the view anew.
            mAdded = false;
        }
        if (mHandler != null) {
            // A null token removes every pending callback and message.
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    protected View inflate(int layout) {
        mInflate = View.inflate(mContext, layout, null);
        return mInflate;
    }




    /**
     * The return type is inferred from the assignment target; before inflate() this returns null.
     */
    protected <T extends View> T findView(int id) {
        if (mInflate != null) {
            return mInflate.findViewById(id);
        }
        return null;
    }



    protected void getLayoutParam(int viewMode) {
        switch (viewMode) {

            case FULLSCREEN_TOUCHABLE://全屏可触控//
                mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(true, true);
                break;
            case FULLSCREEN_NOT_TOUCHABLE: //全屏加不可触控//
                mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(true, false);
                break;
            case WRAP_CONTENT_TOUCHABLE:
                mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(false, true);
                break;
            case WRAP_CONTENT_NOT_TOUCHABLE:
                mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(false, false);
                break;
        }

        if (mRequestFocus) {
            // Clearing only this bit keeps the other flags set by FloatWindowParamManager.
            mLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        mLayoutParams.gravity = mGravity;
    }


    /**
     * Both INVISIBLE and GONE count as not visible, and so does a view that was never inflated.
     */
    public boolean getVisibility() {
        return mInflate != null && mInflate.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding keeps the window attached and the home receiver registered; show() then just makes it
     * visible again, or re-adds it after remove().
     */
    public void toggleVisibility() {
        if (mInflate != null) {
            if (getVisibility()) {
                if (mInvisibleNeed) hide();
                else gone();
            } else {
                show();
            }
        }


    }
}
