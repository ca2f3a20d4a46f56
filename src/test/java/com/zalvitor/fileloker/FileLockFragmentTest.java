/*
 * Drives HomeActivity's file browser under Robolectric against files written into the emulated
 * external storage root. Each test writes files, starts the activity, opens the internal storage
 * entry and reads the list rows by their name views; helpers tap rows, tick their check boxes,
 * press back and press the lock bar button. Locking and unlocking finish off the main thread, so
 * pressLockBar polls for the result toast before the test reads the list again.
 */
package com.zalvitor.fileloker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLockFragmentTest {
    /**
     * Granted in setUp, and denied again in the MIME type test to reach the permission request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    private File root;
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUserInfoManager();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        // Storage must report mounted, and the root directory must exist, before files can be
        // written under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
    }

    private void startApp() {
        // setup runs the activity through create, start and resume, so the fragment's list is in
        // place when the test reads it.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.list);
    }

    private File write(String name, byte[] content) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] bytes(int length) {
        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte values vary with position, so a shifted or reordered byte fails the
            // comparisons.
            content[i] = (byte) (i * 7 + 3);
        }
        return content;
    }

    private List<String> names() {
        TestSupport.idle(100);
        List<String> names = new ArrayList<>();
        // Reads only the rows the ListView holds as children, that is the rows laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // Row lookup goes through names(), so it re-reads the list each time; a name not shown
        // gives index -1 and no row.
        return list.getChildAt(names().indexOf(name));
    }

    private int icon(String name) {
        return shadowOf(((android.widget.ImageView) row(name).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void tap(String name) {
        View row = row(name);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private void tick(String name) {
        row(name).findViewById(R.id.check).performClick();
    }

    private void back() {
        // Only the key-down event is sent; the tests rely on it alone to move up a level or to
        // open the exit dialog.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private String path() {
        return ((TextView) home.findViewById(R.id.path)).getText().toString();
    }

    /** Presses the lock bar's button and waits for the worker thread's toast. */
    private void pressLockBar(int toast) throws InterruptedException {
        home.findViewById(R.id.privacy).performClick();
        String text = app.getString(toast);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, running the main looper
        // each time so the toast posted from the worker gets shown.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            TestSupport.idle(0);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The top level lists only the internal storage entry under path "/". Inside the root the dot
     * file is hidden and names sort without regard to case, with the folder among the files; 2048
     * bytes show as "2 KB". Two backs return to the top without the exit dialog.
     */
    @Test
    public void browsesFoldersAndGoesBackUp() throws Exception {
        write("b.txt", bytes(5));
        write("A.pdf", bytes(2048));
        write(".hidden", bytes(1));
        write("docs/inner.txt", bytes(1));
        write("PHOTO.JPG", bytes(1));
        startApp();

        assertEquals("/", path());
        assertEquals(Arrays.asList(app.getString(R.string.internal_sd)), names());
        tap(app.getString(R.string.internal_sd));
        assertEquals(root.getAbsolutePath(), path());
        assertEquals(Arrays.asList("A.pdf", "b.txt", "docs", "PHOTO.JPG"), names());
        assertEquals("2 KB", ((TextView) row("A.pdf").findViewById(R.id.size)).getText().toString());
        assertEquals(R.drawable.file_pdf, icon("A.pdf"));
        assertEquals(R.drawable.file_image, icon("PHOTO.JPG"));

        tap("docs");
        assertEquals(Arrays.asList("inner.txt"), names());
        back();
        assertEquals(root.getAbsolutePath(), path());
        back();
        assertEquals("/", path());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * 3000 bytes reach past the first 1024, so both the changed head and the untouched rest are
     * checked; ticking shows the bar with the lock label, and after locking each ticked file gains
     * .dflock and the bar hides.
     */
    @Test
    public void locksTickedFiles() throws Exception {
        byte[] content = bytes(3000);
        write("big.bin", content);
        write("small.txt", bytes(10));
        startApp();
        tap(app.getString(R.string.internal_sd));

        tick("big.bin");
        tick("small.txt");
        assertEquals(View.VISIBLE, home.findViewById(R.id.lock_bar).getVisibility());
        assertEquals(app.getString(R.string.lock_file), ((Button) home.findViewById(R.id.privacy)).getText().toString());
        pressLockBar(R.string.lock_files_sucess);

        assertEquals(Arrays.asList("big.bin.dflock", "small.txt.dflock"), names());
        byte[] locked = Files.readAllBytes(new File(root, "big.bin.dflock").toPath());
        assertEquals(content.length, locked.length);
        for (int i = 0; i < content.length; i++) {
            // Locked content keeps its length; each of the first 1024 bytes is negated and later
            // bytes are copied as they are, while the 10-byte file is checked for length only.
            assertEquals((byte) (i < 1024 ? -content[i] : content[i]), locked[i]);
        }
        assertEquals(10, new File(root, "small.txt.dflock").length());
        assertEquals(View.GONE, home.findViewById(R.id.lock_bar).getVisibility());
    }

    @Test
    public void unlocksLockedFilesByteForByte() throws Exception {
        byte[] content = bytes(1500);
        write("photo.jpg", content);
        startApp();
        tap(app.getString(R.string.internal_sd));
        tick("photo.jpg");
        pressLockBar(R.string.lock_files_sucess);

        tick("photo.jpg.dflock");
        // Ticking a locked file switches the bar's label to unlock.
        assertEquals(app.getString(R.string.unlock_file), ((Button) home.findViewById(R.id.privacy)).getText().toString());
        pressLockBar(R.string.unlock_files_sucess);

        assertEquals(Arrays.asList("photo.jpg"), names());
        // Unlocking removes the suffix and gives back every original byte.
        assertArrayEquals(content, Files.readAllBytes(new File(root, "photo.jpg").toPath()));
    }

    /**
     * Only the file's own suffix is removed on unlock: the folder "album.dflock" keeps its name
     * and the file is restored inside it.
     */
    @Test
    public void unlockingInAFolderNamedLikeALockedFileKeepsTheFolder() throws Exception {
        byte[] content = bytes(1500);
        write("album.dflock/photo.jpg", content);
        startApp();
        tap(app.getString(R.string.internal_sd));
        tap("album.dflock");
        tick("photo.jpg");
        pressLockBar(R.string.lock_files_sucess);
        tick("photo.jpg.dflock");
        pressLockBar(R.string.unlock_files_sucess);

        assertEquals(Arrays.asList("photo.jpg"), names());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "album.dflock/photo.jpg").toPath()));
    }

    /**
     * A directory already holds the locked name, so locking reports failure and the original file
     * keeps its bytes.
     */
    @Test
    public void aFileThatCannotTakeItsLockedNameKeepsItsBytes() throws Exception {
        byte[] content = bytes(100);
        write("notes.txt", content);
        new File(root, "notes.txt.dflock/old").mkdirs();
        startApp();
        tap(app.getString(R.string.internal_sd));
        tick("notes.txt");
        pressLockBar(R.string.lock_files_fail);

        assertArrayEquals(content, Files.readAllBytes(new File(root, "notes.txt").toPath()));
    }

    /**
     * The activity is recreated before use, and browsing and back still work on the new instance,
     * with no exit dialog after one level up.
     */
    @Test
    public void backStillBrowsesAfterTheActivityIsRecreated() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        list = home.findViewById(R.id.list);
        tap(app.getString(R.string.internal_sd));
        back();
        assertEquals("/", path());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * One ticked file plus two select-all presses leave nothing ticked, so the bar hides. With one
     * file ticked, a single press ticks the rest, and locking adds the suffix to both plain files
     * while the already locked file and the folder keep their names.
     */
    @Test
    public void selectAllTicksTheFilesTheBarActsOn() throws Exception {
        write("a.txt", bytes(10));
        write("b.txt", bytes(10));
        write("c.txt.dflock", bytes(10));
        new File(root, "folder").mkdirs();
        startApp();
        tap(app.getString(R.string.internal_sd));

        View selectAll = home.findViewById(R.id.select_all);
        tick("a.txt");
        selectAll.performClick();
        selectAll.performClick();
        assertEquals(View.GONE, home.findViewById(R.id.lock_bar).getVisibility());

        tick("b.txt");
        selectAll.performClick();
        pressLockBar(R.string.lock_files_sucess);
        assertEquals(Arrays.asList("a.txt.dflock", "b.txt.dflock", "c.txt.dflock", "folder"), names());
    }

    /**
     * Tapping a file starts a view intent whose type comes from the MIME lookup and whose data is
     * a content URI from the app's file provider; "song.MP3" shows the extension check ignores
     * case.
     */
    @Test
    public void opensAFileWithItsMimeType() throws Exception {
        write("report.pdf", bytes(10));
        write("song.MP3", bytes(10));
        startApp();
        tap(app.getString(R.string.internal_sd));

        tap("report.pdf");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.zalvitor.fileloker.fileProvider", view.getData().getAuthority());
        tap("song.MP3");
        assertEquals("audio/mpeg", shadowOf(app).getNextStartedActivity().getType());

        // With activity checking on, no activity resolves the intent, and the fragment shows the
        // cannot-open toast instead.
        shadowOf(app).checkActivities(true);
        tap("report.pdf");
        assertEquals(app.getString(R.string.can_not_open_file), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // With storage permissions denied, a tap asks for both permissions instead of opening the
        // file.
        shadowOf(app).denyPermissions(STORAGE);
        tap("report.pdf");
        assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void storageBroadcastsShowTheNoCardView() {
        // The host's fake media provider has no media scanner table: answer as a phone does when no scan runs.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        startApp();
        View noCard = home.findViewById(R.id.no_sd_card);
        TextView text = home.findViewById(R.id.no_sd_card_str);
        Uri storage = Uri.fromFile(root);

        // Unmounting shows the no-card view with the removed text, and a shared state changes only
        // the text, to busy.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
        TestSupport.idle(0);
        assertEquals(View.VISIBLE, noCard.getVisibility());
        assertEquals(app.getString(R.string.sdcard_removed_txt), text.getText().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, storage));
        TestSupport.idle(0);
        assertEquals(app.getString(R.string.sdcard_busy_txt), text.getText().toString());

        // Mounting again makes the no-card view invisible, not gone, and shows the list.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
        TestSupport.idle(0);
        assertEquals(View.INVISIBLE, noCard.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /**
     * Native graphics lets text be measured, so the one-line check on the dialog's buttons
     * reflects real layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backAtTheTopAsksBeforeExiting() {
        startApp();
        // Keys other than back open no dialog.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowDialog.getLatestDialog());
        back();
        TestSupport.idle(0);
        for (int id : new int[] {R.id.cancel_btn, R.id.confirm_btn}) {
            // Each button label must fit on one line.
            assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getLineCount());
        }
        // Cancel closes the dialog and keeps the activity; back then shows the dialog again, and
        // confirm finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertFalse(home.isFinishing());
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(home.isFinishing());
    }
}
