/*
 * Dialog for editing the password hint: onCreate inflates the layout and routes both buttons to
 * onClick, where confirm stores the field's text through PrefUtils and then closes the dialog the
 * same way cancel does.
 */
package com.zalvitor.fileloker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PwdTipsModifyDialog extends Dialog implements View.OnClickListener{
	private EditText mPwdTipsView;
	private Button mConfirm;
	private Button mExit;
	public PwdTipsModifyDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public PwdTipsModifyDialog(Context context) {
		this(context, R.style.myDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_tips_modify_dialog);
		// Views exist only after onCreate; savePwdTips and dismiss read mPwdTipsView from here.
		mPwdTipsView = findViewById(R.id.tips_view);
		mConfirm = findViewById(R.id.confirm_btn);
		mConfirm.setOnClickListener(this);
		mExit = findViewById(R.id.cancel_btn);
		mExit.setOnClickListener(this);
	}
	
	private void savePwdTips() {
		String tips = mPwdTipsView.getText().toString();
		PrefUtils.savePwdTips(getContext(), tips);
	}
	
	@Override
	public void dismiss() {
		// Runs after any save on confirm and also on cancel, so each later showing opens with an
		// empty field.
		mPwdTipsView.setText("");
		super.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_btn:
			savePwdTips();
			// falls through: confirming also closes the dialog
		case R.id.cancel_btn:
			dismiss();
			break;

		default:
			break;
		}
	}
}
