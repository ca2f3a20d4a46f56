/*
 * Lock dialog that stays up until the typed text equals the default user's password, either as
 * soon as it matches while typing or when confirm is pressed; the exit button instead closes it
 * and calls onExit on the listener. Back presses and touches outside do nothing, so one of those
 * two paths is the only way out. onCreate also reconciles the stored password with the copy that
 * Util keeps in a file, and show refreshes the hint text and the user before each display.
 */
package com.zalvitor.fileloker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitor.fileloker.db.UserInfoManager;

public class PasswordDialog extends Dialog implements View.OnClickListener {

    private EditText mPwdView;
    private Button mExit;
    private TextView mTitleView;
    private TextView mTitleViewTips;
    private Button mConfirm;
    private PasswordDialogListener mPasswordDialogListener;
    private UserInfoManager mUserInfo;
    private UserInfoManager.User mUser;

    /**
     * Compares the whole text after every edit, so a matching password closes the dialog without
     * pressing confirm.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String pwd = mPwdView.getText().toString();
            if (pwd.equals(mUser.mPassword)) {
                // Clearing first leaves the field empty for the next show; that setText fires this
                // watcher again with an empty string.
                mPwdView.setText("");
                dismiss();
            }
        }
    };

    public PasswordDialog(Context context) {
        super(context, R.style.myDialogTheme);
    }

    public PasswordDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * onCreate runs once per instance, so the password reconciliation below happens only on the
     * first show.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwd_dialog);
        setCanceledOnTouchOutside(false);//点击框体外部不会消失

        mUserInfo = UserInfoManager.getUserInfoManager(getContext());
        mUser = mUserInfo.getDefaultUser();

        // When the store holds the default password, the file copy replaces it in both the user
        // object and the store; otherwise the stored password is written out to the file.
        if (mUser.mPassword.equals(UserInfoManager.DEFAULT_PWD)) {
            mUser.mPassword = Util.readPwdFromFile();
            mUserInfo.updateUser(mUser.mName, mUser.mPassword);
        } else {
            Util.writePwdToFile(mUser.mPassword);
        }

        mTitleView = findViewById(R.id.dialog_title);
        mTitleViewTips = findViewById(R.id.confirm_pwd_tips);
        String pwdTips = PrefUtils.getPwdTips(getContext());
        mTitleViewTips.setText(pwdTips);

        mPwdView = findViewById(R.id.pwd_view);
        mPwdView.addTextChangedListener(textWatcher);
        mConfirm = findViewById(R.id.confirm_btn);
        mConfirm.setOnClickListener(this);
        mExit = findViewById(R.id.exit_btn);
        mExit.setOnClickListener(this);
    }

    public void setPasswordDialogListener(PasswordDialogListener callback) {
        mPasswordDialogListener = callback;
    }

    /**
     * Before the first show mTitleViewTips and mUserInfo are still null, and onCreate sets both;
     * later shows re-read the hint and re-fetch the default user instead of reusing the earlier
     * copy.
     */
    public void show() {
        if (mTitleViewTips != null) {
            String pwdTips = PrefUtils.getPwdTips(getContext());
            mTitleViewTips.setText(pwdTips);
        }

        if (mUserInfo != null) {
            mUser = mUserInfo.getDefaultUser();
        }

        super.show();
    }

    /**
     * Left empty so back cannot close the lock.
     */
    public void onBackPressed() {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                String pwd = mPwdView.getText().toString();
                // The same match as the watcher, for the confirm button; the field is kept on a
                // wrong entry so it can be corrected.
                if (pwd.equals(mUser.mPassword)) {
                    mPwdView.setText("");
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.exit_btn:
                // Closed before onExit so the host can finish without this dialog still showing.
                dismiss();
                if (mPasswordDialogListener != null) {
                    mPasswordDialogListener.onExit();
                }
                break;
            default:
                break;
        }
    }

    public interface PasswordDialogListener {
        void onExit();

        void onConfirmed();
    }


}
