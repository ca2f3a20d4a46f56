/*
 * A yes/no dialog for leaving the app: onCreate wires both buttons to this dialog, cancel only
 * closes it, and confirm closes it and then calls the registered listener, which HomeActivity
 * answers by finishing itself.
 */
package com.zalvitor.fileloker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ExitAppDialog extends Dialog implements View.OnClickListener {

    /**
     * Called only from the confirm button, never on cancel or any other dismissal.
     */
    public interface ExitAppDialogListener {
        void onExitApp();
    }

    private Button mConfirmbtn;
    private Button mCancelbtn;
    private ExitAppDialogListener mExitAppDialogListener;

    public ExitAppDialog(Context context, int theme) {
        super(context, theme);
    }

    public ExitAppDialog(Context context) {
        super(context, R.style.myDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_app_dialog);

        mConfirmbtn = findViewById(R.id.confirm_btn);
        mConfirmbtn.setOnClickListener(this);
        mCancelbtn = findViewById(R.id.cancel_btn);
        mCancelbtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // The dialog is closed before the callback so it is not left showing while the
                // host finishes.
                dismiss();
                if (mExitAppDialogListener != null) {
                    mExitAppDialogListener.onExitApp();
                }
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Passing null leaves confirm working as a plain close.
     */
    public void setExitAppDialogListener(ExitAppDialogListener callback) {
        mExitAppDialogListener = callback;
    }
}
