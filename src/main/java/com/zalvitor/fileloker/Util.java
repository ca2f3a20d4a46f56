/*
 * Formats byte counts for display, reads two switches from the default shared preferences, and
 * keeps a copy of the password in a file under the app's files directory, which readPwdFromFile
 * reads back or replaces with UserInfoManager.DEFAULT_PWD.
 */
package com.zalvitor.fileloker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.Utils;
import com.zalvitor.fileloker.db.UserInfoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;

public class Util {
	public static String formatSize(long size) {
		long kiloSize = 1024;
		String tail = null;
		StringBuilder result;
		if (size >= kiloSize) {
			// Integer division drops the remainder first: 1536 gives 1.0 and prints "1 KB", while
			// 1572864 gives 1536, then 1.5 and "1.5 MB".
			double realSize = size / kiloSize;
			if (realSize >= 1024) {
				BigDecimal trail = new BigDecimal(Double.toString(realSize / 1024))
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				tail = " MB";
				result = new StringBuilder(Double.toString(trail.doubleValue()));

			} else {
				tail = " KB";
				result = new StringBuilder(Integer.toString((int) realSize));
			}

		} else {
			// Zero prints as "0" with no unit.
			if (size != 0) {
				tail = " B";
			}
			result = new StringBuilder(Long.toString(size));
		}
		// group the integer part in thousands
		int end = result.lastIndexOf(".");
		// lastIndexOf returns -1 when there is no decimal point, so grouping then counts from the
		// end.
		if (end <= 0) {
			end = result.length();
		}
		// Commas go every three digits leftward: 1023 KB becomes "1023", then "1,023 KB".
		for (int i = end - 3; i > 0; i -= 3) {
			result.insert(i, ',');
		}
		if (tail != null) {
			result.append(tail);
		}

		return result.toString();
	}

	public static boolean canStartService(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unset keys mean the service may start and folder locking is off.
		return prefs.getBoolean("start_lock_service", true);
	}
	
	public static boolean needLockFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("start_lock_folder", false);
	}
	
	// The password's backup, kept in the app's private files
	private static final String FILE_NAME = "/tencent/pwd";
	
	public static void writePwdToFile(String pwd) {
		String dirPath = Utils.getApp().getFilesDir().getPath();
		File file = new File(dirPath + FILE_NAME);
		// An existing file is deleted first; otherwise its parent directories are created so
		// FileWriter can open it.
		if (file.exists()) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
		}
		try (FileWriter fw = new FileWriter(file)) {
			fw.write(pwd);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String readPwdFromFile() {
		String dirPath = Utils.getApp().getFilesDir().getPath();
		File file = new File(dirPath + FILE_NAME);
		// Returned unchanged when the file is missing or cannot be opened.
		String pwd = UserInfoManager.DEFAULT_PWD;
		if (file.exists()) {
			FileReader fr;
			try {
				fr = new FileReader(file);
				// At most 256 characters are read; unfilled slots stay '\0', which trim strips
				// along with surrounding whitespace.
				char[] content = new char[256];
				fr.read(content);
				pwd = String.valueOf(content).trim();
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pwd;
	}
}
