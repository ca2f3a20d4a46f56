/*
 * Shows a full-screen touchable overlay with a pattern lock that the user must draw to dismiss.
 * Views, PatternHelper and the back-key handling are built in create(), which the base constructor
 * calls, and show() adds the window and attaches the pattern listener. Each finished pattern is
 * validated by PatternHelper, whose result sets the error state and the message; once the pattern
 * is cleared and the helper reports finish, the window is removed. Back or settings keys send the
 * user home and remove the window.
 */
package com.zalvitor.fileloker.basefloat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvitor.fileloker.PatternHelper;
import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.db.UserInfoManager;
import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternLockerView;

import java.util.List;

/**
 * 全屏可触摸浮窗
 *
 */
public class FullScreenTouchAbleFloatWindow extends AbsFloatBase {

    private PatternLockerView patternLockerView;
    private PatternHelper patternHelper;
    private TextView textMsg;
    private UserInfoManager mUserInfoManager;
    private UserInfoManager.User user;


    public FullScreenTouchAbleFloatWindow(Context ct) {
        super(ct);
    }

    @Override
    public void create() {
        super.create();
        mViewMode = FULLSCREEN_TOUCHABLE;
        // The layout's root must be a FloatingWindowView, both for this cast and for its
        // forwarding of BACK and SETTINGS keys.
        FloatingWindowView rootView = (FloatingWindowView) inflate(R.layout.activity_default_pattern_checking);
        mUserInfoManager = UserInfoManager.getUserInfoManager(mContext.getApplicationContext());
        user = mUserInfoManager.getDefaultUser();
        patternLockerView = findView(R.id.pattern_lock_view);
        textMsg = findView(R.id.text_msg);
        patternHelper = new PatternHelper();
        // Back on the window goes to the home screen; the window needs key focus for it.
        requestFocus(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                showHome();
                return true;
            }
        });
    }

    @Override
    public synchronized void show() {
        super.show();
        // Set on every show(), replacing any earlier listener.
        patternLockerView.setOnPatternChangedListener(new OnPatternChangeListener() {
            @Override
            public void onComplete(PatternLockerView view,List<Integer> cells) {
                // updateStatus gets true when the check fails; updateMsg must follow the check,
                // since it reads the helper state that validation set.
                view.updateStatus(!isPatternOk(cells));
                updateMsg();
            }
            @Override
            public void onClear(PatternLockerView view) {
                // Removal waits for the drawn pattern to clear and happens only when the helper
                // reports finish.
                finishIfNeeded();
            }

            @Override
            public void onStart(PatternLockerView view) {

            }

            @Override
            public void onChange(PatternLockerView view, List<Integer> cells) {

            }
        });
        // Resets the prompt each time the window is shown, replacing any message left by a failed
        // attempt.
        textMsg.setText("绘制解锁图案");
    }
    private void showHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed here because mContext is not an activity.
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        remove();
    }


    /**
     * validateForChecking updates the helper state that isOk, getMessage and isFinish all read
     * afterwards.
     */
    private boolean isPatternOk(List<Integer> cells) {
        patternHelper.validateForChecking(cells);
        return patternHelper.isOk();
    }

    private void updateMsg() {
        textMsg.setText(patternHelper.getMessage());
        // Style colour when the pattern is accepted, error colour otherwise.
        textMsg.setTextColor(patternHelper.isOk() ? mContext.getResources().getColor(R.color.color_style) : mContext.getResources().getColor(R.color
                .color_error));
    }
    private void finishIfNeeded() {
        if (patternHelper.isFinish()) {
            remove();
        }
    }

    @Override
    protected void onAddWindowFailed(Exception e) {

    }
}
