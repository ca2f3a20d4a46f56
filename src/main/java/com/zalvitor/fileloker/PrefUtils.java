/*
 * Saves and reads the password hint in the private "filelock" preferences under "pwd_tips",
 * falling back to the confirm_pwd_tips string when none is stored.
 */
package com.zalvitor.fileloker;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
	public static void savePwdTips(Context context, String tips) {
		SharedPreferences pref = context.getSharedPreferences("filelock",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("pwd_tips", tips);
		// commit writes synchronously, so getPwdTips called next sees the new hint.
		editor.commit();
	}
	
	public static String getPwdTips(Context context) {
		SharedPreferences pref = context.getSharedPreferences("filelock",
				Context.MODE_PRIVATE);
		return pref.getString("pwd_tips", context.getString(R.string.confirm_pwd_tips));
	}
}
