/*
 * Robolectric tests of the floating-window code: an AnimRevealFloatView added through the window
 * manager at the right edge, with a bar that grows to the full width of its window; a toast when
 * the window manager refuses the add; and the trimming and defaults of SystemProperties.get. The
 * shadow window manager lists every added view, which is how the first test finds the root and
 * checks that removal detaches it.
 */
package com.zalvitor.fileloker.basefloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.SizeUtils;
import com.zalvitor.fileloker.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseFloatTest {

    @Test
    public void revealWindowWidensItsBarAtTheRightEdge() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        AnimRevealFloatView reveal = new AnimRevealFloatView(app);
        reveal.show();
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View root = views.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, params.gravity);
        // FLAG_NOT_TOUCHABLE is not set, so the window takes touches.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        View bar = root.findViewById(R.id.lLRoot);
        // After 20 ms the root is already 120 dp wide while the bar starts at 36 dp. After another
        // 1100 ms the bar has grown to the root's 120 dp.
        TestSupport.idle(20);
        assertEquals(SizeUtils.dp2px(app, 120), root.getLayoutParams().width);
        assertEquals(SizeUtils.dp2px(app, 36), bar.getLayoutParams().width);
        TestSupport.idle(1100);
        assertEquals(SizeUtils.dp2px(app, 120), bar.getLayoutParams().width);
        assertEquals(SizeUtils.dp2px(app, 120), root.getWidth());

        reveal.remove();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void revealWindowToastsAFailedAdd() {
        // Every call on this proxy throws BadTokenException, as a window manager does when overlay
        // windows are not permitted.
        final Object failing = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WindowManager.class},
                (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("permission denied for window type");
                });
        Context noOverlay = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? failing : super.getSystemService(name);
            }
        };
        new AnimRevealFloatView(noOverlay).show();
        // The exception's message becomes the toast text.
        assertEquals("permission denied for window type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemPropertiesAreTrimmedOrDefaulted() {
        // One value has spaces around it and one is only spaces.
        ShadowSystemProperties.override("debug.fileloker.set", " on ");
        ShadowSystemProperties.override("debug.fileloker.blank", "  ");
        assertEquals("on", SystemProperties.get("debug.fileloker.set"));
        assertEquals("on", SystemProperties.get("debug.fileloker.set", "off"));
        // A blank value behaves like a missing one: an empty string without a default, or the
        // default when one is given. A set value is trimmed and wins over the default.
        assertEquals("", SystemProperties.get("debug.fileloker.blank"));
        assertEquals("off", SystemProperties.get("debug.fileloker.blank", "off"));
        assertEquals("", SystemProperties.get("debug.fileloker.missing"));
        assertEquals("off", SystemProperties.get("debug.fileloker.missing", "off"));
    }
}
