/*
 * Dialog that changes the stored password: on confirm it checks the three fields, writes the new
 * password through UserInfoManager, mirrors it with Util.writePwdToFile, and closes only on
 * success. The default user is loaded once in onCreate and its in-memory password is updated with
 * the stored one, so later checks in the same dialog use the new value. Closing, by any path,
 * clears all three fields.
 */
package com.zalvitor.fileloker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvitor.fileloker.db.UserInfoManager;

public class ModifyPwdDialog extends Dialog implements View.OnClickListener {
    private EditText mOldPwdView;
    private EditText mNewPwdView;
    private EditText mRepeatNewPwdView;
    private Button mExit;
    private Button mConfirm;
    private UserInfoManager mUserInfo;
    private UserInfoManager.User mUser;

    public ModifyPwdDialog(Context context, int theme) {
        super(context, theme);
    }

    public ModifyPwdDialog(Context context) {
        super(context, R.style.myDialogTheme);
    }

    /**
     * The user and views are set up here, so checkPwd and dismiss rely on onCreate having run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwd_modify_dialog);
        mUserInfo = UserInfoManager.getUserInfoManager(getContext());
        mUser = mUserInfo.getDefaultUser();
        mOldPwdView = findViewById(R.id.old_pwd_view);
        mNewPwdView = findViewById(R.id.new_pwd_view);
        mRepeatNewPwdView = findViewById(R.id.repeat_new_pwd_view);
        mConfirm = findViewById(R.id.confirm_btn);
        mConfirm.setOnClickListener(this);
        mExit = findViewById(R.id.cancel_btn);
        mExit.setOnClickListener(this);
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: any field empty,
     * old password wrong, new and repeat differ, then the store update returning -1. For example,
     * with stored "1234" and fields "1234", "ab", "ab", updateUser is called with "ab" and, unless
     * it returns -1, mUser.mPassword becomes "ab" and "ab" is written to the file.
     */
    private boolean checkPwd() {
        String pwd = mOldPwdView.getText().toString();
        String newPwd = mNewPwdView.getText().toString();
        String repeatNewPwd = mRepeatNewPwdView.getText().toString();

        if (pwd.equals("") || newPwd.equals("") || repeatNewPwd.equals("")) {
            Toast.makeText(getContext(), R.string.invalid_info, Toast.LENGTH_LONG).show();
            return false;
        } else if (!pwd.equals(mUser.mPassword)) {
            Toast.makeText(getContext(), R.string.wrong_old_password, Toast.LENGTH_LONG).show();
            return false;
        } else if (!newPwd.equals(repeatNewPwd)) {
            Toast.makeText(getContext(), R.string.wrong_new_password, Toast.LENGTH_LONG).show();
            return false;
        } else {
            // Update new password
            if (-1 == mUserInfo.updateUser(mUser.mName, newPwd)) {
                Toast.makeText(getContext(), R.string.save_info_error, Toast.LENGTH_LONG).show();
                return false;
            } else {
                // Keeps the loaded user in step with the store so a second change in this dialog
                // checks against the new password.
                mUser.mPassword = newPwd;
                Toast.makeText(getContext(), R.string.modify_password_success, Toast.LENGTH_LONG).show();
                Util.writePwdToFile(newPwd);
                return true;
            }
        }
    }

    /**
     * Fields are cleared on every close, so a reopened instance shows empty inputs.
     */
    public void dismiss() {
        mOldPwdView.setText("");
        mNewPwdView.setText("");
        mRepeatNewPwdView.setText("");
        super.dismiss();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // On failure the dialog stays open with the entered text kept for correction.
                if (checkPwd()) {
                    dismiss();
                }
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
            default:
                break;
        }
    }
}
