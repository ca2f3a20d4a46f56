/*
 * Robolectric tests of the App lock feature: the list of launcher apps in HomeActivity with their
 * lock icons, locking and unlocking through UserInfoManager once usage access is granted, and
 * AppMonitorService putting up the pattern window when a locked app comes to the front. setUp
 * gives each test a fresh UserInfoManager and two launcher activities in the shadow package
 * manager. Label loading and the monitor's polling run on real threads, so the helpers alternate
 * real sleeps with idling the main looper until the expected state appears. A test that starts the
 * monitor keeps its controller in the service field, and tearDown destroys it.
 */
package com.zalvitor.fileloker.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.zalvitor.fileloker.HomeActivity;
import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.TestSupport;
import com.zalvitor.fileloker.basefloat.FloatingWindowView;
import com.zalvitor.fileloker.db.UserInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Two launcher activities added in setUp; MAPS is stored as locked in some tests and used as
     * the unlocked app in others.
     */
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Inbox");
    private static final ComponentName MAPS = new ComponentName("com.example.maps", "com.example.maps.Map");
    private Application app;
    private UserInfoManager userInfo;
    private ServiceController<AppMonitorService> service;

    @Before
    public void setUp() throws Exception {
        // Clearing the static first makes getUserInfoManager build a manager for this test's
        // application instead of reusing one from an earlier test.
        TestSupport.resetUserInfoManager();
        app = RuntimeEnvironment.getApplication();
        userInfo = UserInfoManager.getUserInfoManager(app);
        // Each component gets a MAIN/LAUNCHER filter so a query for launcher activities finds
        // both.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ComponentName component : new ComponentName[] {MAIL, MAPS}) {
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, launcher);
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Sets this app's GET_USAGE_STATS app-op for its own uid; MODE_DEFAULT stands for access not
     * granted and MODE_ALLOWED for access granted.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), mode);
    }

    /** The App lock rows, once every label is loaded in the background. */
    private List<View> rows(HomeActivity home) throws InterruptedException {
        // Tries up to 300 rounds, each advancing the main looper by 100 ms and then sleeping 10 ms
        // of real time. A round succeeds once every visible child shows a label other than
        // "loading...", and the number of such rows equals the adapter count and is not zero. If
        // no round succeeds, the partial list is returned and the caller's assertion fails.
        ListView list = home.findViewById(R.id.app_list);
        List<View> rows = new ArrayList<>();
        for (int tries = 0; tries < 300; tries++) {
            TestSupport.idle(100);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!"loading...".equals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString())) {
                    rows.add(list.getChildAt(i));
                }
            }
            if (rows.size() == list.getCount() && rows.size() > 0) {
                break;
            }
            Thread.sleep(10);
        }
        return rows;
    }

    private static int lockImage(View row) {
        Lock lock = row.findViewById(R.id.app_check);
        // Compares by the resource id the drawable was created from, so tests can check against
        // R.drawable.lock and R.drawable.unlock.
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    private View row(HomeActivity home, ComponentName component) throws InterruptedException {
        // Resolves the label the same way the package manager gives it to the list, then matches
        // rows by that text.
        String label = app.getPackageManager().resolveActivity(new Intent().setComponent(component), 0)
                .loadLabel(app.getPackageManager()).toString();
        for (View row : rows(home)) {
            if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + component);
    }

    @Test
    public void listsOtherLauncherAppsWithTheirStoredLockState() throws Exception {
        // Only MAPS is stored beforehand, so MAIL should show the unlock image and MAPS the lock
        // image.
        userInfo.addAppInfo(MAPS.getPackageName(), MAPS.getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals(2, rows(home).size());
        assertEquals(R.drawable.unlock, lockImage(row(home, MAIL)));
        assertEquals(R.drawable.lock, lockImage(row(home, MAPS)));
    }

    @Test
    public void lockingNeedsUsageAccessThenStoresAndDeletesTheApp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drops activities started during setup so the next started activity checked below is the
        // one caused by the click.
        shadowOf(home).clearNextStartedActivities();
        // Without usage access, a click only opens the usage access settings: nothing is stored
        // and the icon stays unlocked.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        row(home, MAIL).findViewById(R.id.app_check).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(userInfo.getAppInfoList().isEmpty());
        assertEquals(R.drawable.unlock, lockImage(row(home, MAIL)));

        // Once access is allowed, the first click stores MAIL and shows the lock; a second click
        // on the same row deletes it again.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        row(home, MAIL).findViewById(R.id.app_check).performClick();
        assertEquals(MAIL.getClassName(), userInfo.getAppInfoList().get(0).mClassName);
        assertEquals(R.drawable.lock, lockImage(row(home, MAIL)));
        row(home, MAIL).findViewById(R.id.app_check).performClick();
        assertTrue(userInfo.getAppInfoList().isEmpty());
        assertEquals(R.drawable.unlock, lockImage(row(home, MAIL)));
    }

    private void bringToFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a MOVE_TO_FOREGROUND event 50 ms before now to the shadow usage statistics, which
        // is how these tests make a package the front app.
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 50, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Lets the service's polling thread run for a while, with the main looper serving its posts. */
    private static void poll(long millis) throws InterruptedException {
        // Loops on wall-clock time. Each 20 ms sleep lets the polling thread run, and idle(0) runs
        // whatever it posted to the main looper without advancing the looper's clock.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            TestSupport.idle(0);
        }
    }

    /** Waits until the service's polling thread has put the pattern window up. */
    private static FloatingWindowView awaitWindow() throws InterruptedException {
        // Waits at most 250 tries of 20 ms, about 5 s. It may return null, and the caller's
        // findViewById then fails the test.
        for (int i = 0; i < 250 && TestSupport.patternWindow() == null; i++) {
            Thread.sleep(20);
        }
        return TestSupport.patternWindow();
    }

    private ServiceController<AppMonitorService> startMonitorFromTheAppLockPage() {
        // The stored pattern 2, 4, 6, 7 is the one the tests later draw to dismiss the window.
        TestSupport.storePattern(2, 4, 6, 7);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Clearing started services means the next started service is the one that pausing the
        // home page launches.
        shadowOf(app).clearStartedServices();
        home.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppMonitorService.class.getName(), started.getComponent().getClassName());
        home.stop();
        // The monitor must not cover the screen before it has been started.
        assertNull(TestSupport.patternWindow());
        // The monitor is started with the exact intent the page sent, using flags 0 and start id
        // 1.
        return Robolectric.buildService(AppMonitorService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void monitorCoversALockedAppOncePerStay() throws Exception {
        userInfo.addAppInfo(MAIL.getPackageName(), MAIL.getClassName());
        service = startMonitorFromTheAppLockPage();
        // The foreground notification's content text is the app_name_tag string.
        assertEquals(app.getString(R.string.app_name_tag),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());

        bringToFront(MAPS.getPackageName());
        poll(500);
        // An unlocked app in front brings up no window.
        assertNull(TestSupport.patternWindow());
        bringToFront(MAIL.getPackageName());
        PatternLockerView pattern = awaitWindow().findViewById(R.id.pattern_lock_view);
        // Drawing the stored pattern removes the window straight away.
        TestSupport.draw(pattern, 2, 4, 6, 7);
        assertNull(TestSupport.patternWindow());
        // Staying on MAIL after unlocking must not bring the window back within this 500 ms.
        poll(500);
        assertNull(TestSupport.patternWindow());

        // Leaving for MAPS and coming back to MAIL counts as a new stay, so the window appears
        // again.
        bringToFront(MAPS.getPackageName());
        poll(500);
        bringToFront(MAIL.getPackageName());
        assertNotNull(awaitWindow());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the App lock page again stops the monitor.
        assertEquals(AppMonitorService.class.getName(), shadowOf(again).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRecycledRowKeepsTheAppItNowShows() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.app_list);
        rows(home);
        // The first row's icon is still loading when its views are reused for the second row.
        ((AppLockFragment.Apps) list.getAdapter().getItem(0)).drawable = null;
        View views = list.getAdapter().getView(0, null, list);
        // The 300 ms gives item 0's background load time to progress before the same views are
        // bound to item 1; its result reaches the views only when the looper idles below.
        Thread.sleep(300);
        list.getAdapter().getView(1, views, list);
        TestSupport.idle(0);
        // The reused views must show item 1's name, not the name of the item they were first bound
        // to.
        assertEquals(((AppLockFragment.Apps) list.getAdapter().getItem(1)).name,
                ((TextView) views.findViewById(R.id.app_name)).getText().toString());
    }

    /** Threads now running a polling loop of the monitor. */
    private static int pollingThreads() {
        // Each thread counts once, via the break, if any frame belongs to a nested or anonymous
        // class of AppMonitorService.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(AppMonitorService.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void startingTheMonitorAgainKeepsOnePollingThread() throws Exception {
        service = startMonitorFromTheAppLockPage();
        // A second start command, with start id 2, reaches the same service; after 300 ms of
        // polling exactly one such thread must remain.
        service.startCommand(0, 2);
        poll(300);
        assertEquals(1, pollingThreads());
    }

    @Test
    public void screenOffStopsPollingScreenOnStartsItAgainAndDestroyEndsIt() throws Exception {
        userInfo.addAppInfo(MAIL.getPackageName(), MAIL.getClassName());
        service = startMonitorFromTheAppLockPage();
        // Clears services started so far, so the checks below see only what the screen-on
        // broadcasts start.
        shadowOf(app).clearStartedServices();

        // After screen-off, even a locked app coming to the front brings up no window.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        poll(500);
        bringToFront(MAIL.getPackageName());
        poll(500);
        assertNull(TestSupport.patternWindow());

        // With start_lock_service false, screen-on starts no service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_lock_service", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        poll(100);
        assertNull(shadowOf(app).getNextStartedService());
        // With the preference true, screen-on starts the monitor; that intent is delivered to the
        // existing controller as start id 2. MAIL is still the latest front app, so the window
        // comes up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_lock_service", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        poll(100);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        PatternLockerView pattern = awaitWindow().findViewById(R.id.pattern_lock_view);
        TestSupport.draw(pattern, 2, 4, 6, 7);

        service.destroy();
        // Nulling the field stops tearDown from destroying the service a second time.
        service = null;
        // After destroy, leaving MAIL and coming back to it brings up no window.
        bringToFront(MAPS.getPackageName());
        poll(500);
        bringToFront(MAIL.getPackageName());
        poll(500);
        assertNull(TestSupport.patternWindow());
    }
}
