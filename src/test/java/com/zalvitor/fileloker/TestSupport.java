package com.zalvitor.fileloker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.zalvitor.fileloker.basefloat.FloatingWindowView;
import com.zalvitor.fileloker.db.UserInfoManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Helpers shared by the tests: state that outlives a test, touch input and the floating windows. */
public final class TestSupport {
    private TestSupport() {
    }

    /** UserInfoManager keeps its database helper in a static field that outlives each test's application. */
    public static void resetUserInfoManager() throws Exception {
        Field field = UserInfoManager.class.getDeclaredField("mUserInfoManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stores a pattern the way SetPatternActivity does: drawn twice alike. */
    public static void storePattern(Integer... cells) {
        PatternHelper helper = new PatternHelper();
        helper.validateForSetting(Arrays.asList(cells));
        helper.validateForSetting(Arrays.asList(cells));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags a finger over the given cells (0-8, row by row), then waits until the view clears. */
    public static void draw(PatternLockerView view, int... cells) {
        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = (cell % 3 + 0.5f) * view.getWidth() / 3;
            float y = (cell / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(downTime, downTime + i, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(1500);
    }

    /** The root of the full-screen pattern window once the looper has run, or null when it is not on screen. */
    public static FloatingWindowView patternWindow() {
        idle(0);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        for (View view : shadow.getViews()) {
            if (view instanceof FloatingWindowView && view.isAttachedToWindow()) {
                return (FloatingWindowView) view;
            }
        }
        return null;
    }
}
