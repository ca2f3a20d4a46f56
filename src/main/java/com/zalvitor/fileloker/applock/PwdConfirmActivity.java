/*
 * Shows a password prompt that closes itself once the typed text equals the default user's stored
 * password, or sends the user to the home screen when they cancel. The default user is loaded in
 * onCreate before any view listener is attached, and both the text watcher and the confirm button
 * compare against that same value. The watcher checks after every edit, so a correct password
 * closes the prompt without pressing confirm, while the button also shows an error toast on a
 * mismatch. The back key is consumed, leaving a match or cancel as the ways out.
 */
package com.zalvitor.fileloker.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitor.fileloker.PrefUtils;
import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.db.UserInfoManager;

public class PwdConfirmActivity extends Activity {

    private ActivityManager mActivityManager; 
    private UserInfoManager mUserInfoManager;
    /**
     * Read once in onCreate, so a password changed while this screen is open is not seen until the
     * activity is recreated.
     */
    private UserInfoManager.User user;

    private EditText mPassword;

    private Button mConfirm;
    private Button mCancel;
    private String mPackageName;

    private TextView mNotice;
    private boolean mIsConfirmClicked = false;
    private boolean isFromMenuActiviy;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mIsConfirmClicked = true;
            // Close as soon as the typed text matches the stored password
            if (mPassword.getText().toString().equals(user.mPassword)) {
                finish();

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mUserInfoManager = UserInfoManager.getUserInfoManager(getApplicationContext());
        user = mUserInfoManager.getDefaultUser();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pwd_confirm);

        Intent intent = getIntent();
        mPackageName = intent.getStringExtra("package_name");
        isFromMenuActiviy = intent.getBooleanExtra("from_menu_activity", false);
        mPassword = findViewById(R.id.pwd);
        // Attached only after mPassword is assigned and user is loaded, since the watcher reads
        // both on its first edit.
        mPassword.addTextChangedListener(textWatcher);
        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsConfirmClicked = true;
                // Exact, case-sensitive match: typing "Abc" against a stored "abc" keeps the
                // screen open and shows the wrong-password toast.
                if (mPassword.getText().toString().equals(user.mPassword)) {
                    finish();
                } else {
                    Toast.makeText(PwdConfirmActivity.this, R.string.wrong_password,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHome();
            }
        });
        mNotice = findViewById(R.id.confirm_pwd_notice);
        // The saved password hint from preferences becomes the notice text above the field.
        String question = PrefUtils.getPwdTips(this);
        mNotice.setText(question);
    }

    /**
     * Starts the launcher's home activity in a new task and finishes this prompt whether or not a
     * launcher was found; a missing launcher is only logged.
     */
    private void showHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true keeps the back key from the default handling, which would otherwise
        // finish the activity without any password check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
