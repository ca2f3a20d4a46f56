/*
 * Turns a drawn pattern, a list of cell indices, into a string by writing the indices one after
 * another, so cells 0, 4, 8, 5 become "0485", and keeps it in the private "filelock" preferences
 * under "pattern". Setting mode holds the first drawing in tmpPattern between calls, so both
 * drawings must go to the same instance. Each validate call rewrites the result fields, so read
 * them before the next call.
 */
package com.zalvitor.fileloker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Checks a drawn pattern: when setting one, it must join at least MIN_SIZE cells and be drawn twice
 * alike before it is stored; when checking, it must equal the stored one. Call a validate method
 * first, then read isOk, getMessage and isFinish.
 */
public class PatternHelper {
    public static final int MIN_SIZE = 4;
    private static final String KEY_PATTERN = "pattern";

    private String message;
    private String tmpPattern;
    private boolean isOk;
    private boolean isFinish;

    public void validateForSetting(List<Integer> cells) {
        isFinish = false;
        isOk = false;
        // A short drawing leaves tmpPattern as it is, so after a first drawing a too-short one
        // does not restart the confirmation.
        if (cells == null || cells.size() < MIN_SIZE) {
            message = getString(R.string.pattern_too_short);
            return;
        }
        String pattern = convert(cells);
        if (tmpPattern == null) {
            tmpPattern = pattern;
            isOk = true;
            message = getString(R.string.pattern_draw_again);
        } else if (tmpPattern.equals(pattern)) {
            // commit writes before returning, so getFromStorage sees the new pattern at once.
            getPreferences().edit().putString(KEY_PATTERN, pattern).commit();
            isOk = true;
            isFinish = true;
            message = getString(R.string.pattern_saved);
        } else {
            // A mismatch drops the first drawing and the next drawing counts as a new first one,
            // so 0485, then 0487, then 0485 still asks to draw again.
            tmpPattern = null;
            message = getString(R.string.pattern_mismatch);
        }
    }

    public void validateForChecking(List<Integer> cells) {
        isOk = cells != null && convert(cells).equals(getFromStorage());
        isFinish = isOk;
        message = getString(isOk ? R.string.pattern_right : R.string.pattern_wrong);
    }

    public String getFromStorage() {
        return getPreferences().getString(KEY_PATTERN, "");
    }

    public boolean isOk() {
        return isOk;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public String getMessage() {
        return message;
    }

    private static String convert(List<Integer> cells) {
        StringBuilder builder = new StringBuilder();
        for (Integer cell : cells) {
            builder.append(cell);
        }
        return builder.toString();
    }

    private static String getString(int resId) {
        return MyApplication.getContext().getString(resId);
    }

    private static SharedPreferences getPreferences() {
        return MyApplication.getContext().getSharedPreferences("filelock", Context.MODE_PRIVATE);
    }
}
