/*
 * Returns a list with a single entry, the path of the primary external storage directory.
 */
package com.zalvitor.fileloker;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

public class SDCardUtils {
	
	public static ArrayList<String> getSDCardPaths(Context context) {
		ArrayList<String> devPath = new ArrayList<String>();
		devPath.add(Environment.getExternalStorageDirectory().getPath());
		return devPath;
	}
}
