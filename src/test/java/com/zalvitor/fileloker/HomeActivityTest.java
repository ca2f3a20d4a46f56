/*
 * Checks HomeActivity's tabs and pages, the first-run pattern setup, and the floating pattern
 * window that covers the app while a pattern is stored. Each test starts from
 * TestSupport.resetUserInfoManager; TestSupport also draws cells on a PatternLockerView, stores a
 * pattern and finds the current pattern window, and the tests read a null window as none shown.
 */
package com.zalvitor.fileloker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.zalvitor.fileloker.applock.AppLockFragment;
import com.zalvitor.fileloker.basefloat.FloatingWindowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUserInfoManager();
    }

    @Test
    public void startsWithTwoTabsOverTheTwoPages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MyTabWidget tabs = home.findViewById(R.id.tab);
        ViewPager pager = home.findViewById(R.id.view_pager);

        assertEquals("File lock", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("App lock", ((TextView) tabs.getChildAt(1)).getText().toString());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            pages.add(fragment.getClass());
        }
        assertTrue(pages.contains(FileLockFragment.class));
        assertTrue(pages.contains(AppLockFragment.class));

        // Clicking the second tab moves the pager to page 1; moving the pager back to 0 swaps the
        // two tabs' backgrounds.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(R.drawable.tab_selected, shadowOf(tabs.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tab_not_selected, shadowOf(tabs.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void firstRunStoresAPatternDrawnTwice() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no pattern stored, starting the home screen launches the pattern setup activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SetPatternActivity.class.getName(), next.getComponent().getClassName());

        SetPatternActivity setPattern = Robolectric.buildActivity(SetPatternActivity.class, next).setup().get();
        PatternLockerView view = setPattern.findViewById(R.id.pattern_lock_view);
        TextView message = setPattern.findViewById(R.id.text_msg);

        // Three cells are below the minimum of four, so nothing is kept.
        TestSupport.draw(view, 0, 1, 2);
        assertEquals(home.getString(R.string.pattern_too_short), message.getText().toString());
        TestSupport.draw(view, 0, 4, 8, 5);
        assertEquals(home.getString(R.string.pattern_draw_again), message.getText().toString());
        // A second drawing that differs drops the first one; nothing is stored and the screen
        // stays open.
        TestSupport.draw(view, 0, 4, 8, 7);
        assertEquals(home.getString(R.string.pattern_mismatch), message.getText().toString());
        assertEquals("", new PatternHelper().getFromStorage());
        assertFalse(setPattern.isFinishing());

        // After the mismatch the next drawing counts as a first one and the one after it confirms,
        // storing the cells as "0485" and closing the screen.
        TestSupport.draw(view, 0, 4, 8, 5);
        TestSupport.draw(view, 0, 4, 8, 5);
        assertEquals("0485", new PatternHelper().getFromStorage());
        assertTrue(setPattern.isFinishing());
    }

    @Test
    public void storedPatternGatesTheAppUntilItIsDrawn() {
        // A stored pattern makes the home screen show the pattern window at start.
        TestSupport.storePattern(0, 3, 6, 7);
        Robolectric.buildActivity(HomeActivity.class).setup();
        FloatingWindowView window = TestSupport.patternWindow();
        assertNotNull(window);
        PatternLockerView view = window.findViewById(R.id.pattern_lock_view);

        // A wrong drawing shows the wrong-pattern message and leaves the window up; the stored
        // drawing removes it.
        TestSupport.draw(view, 0, 1, 2, 5);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pattern_wrong),
                ((TextView) window.findViewById(R.id.text_msg)).getText().toString());
        assertNotNull(TestSupport.patternWindow());

        TestSupport.draw(view, 0, 3, 6, 7);
        assertNull(TestSupport.patternWindow());
    }

    @Test
    public void backOnThePatternWindowGoesHomeAndHomeKeyOrStopRemovesIt() {
        TestSupport.storePattern(0, 3, 6, 7);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Back on the window starts an activity with the home category and removes the window.
        TestSupport.patternWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(TestSupport.patternWindow());

        // Returning to the foreground brings the window back, and a close-system-dialogs broadcast
        // with reason "homekey" removes it.
        controller.pause().stop().restart().start().resume();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertNull(TestSupport.patternWindow());
        // Another return shows it again, and stopping the activity takes it away.
        controller.pause().stop().restart().start().resume();
        assertNotNull(TestSupport.patternWindow());
        controller.pause().stop();
        assertNull(TestSupport.patternWindow());
    }
}
