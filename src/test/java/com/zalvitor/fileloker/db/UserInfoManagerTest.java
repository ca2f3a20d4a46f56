/*
 * Robolectric tests of UserInfoManager's three stores: locked apps keyed by package and class, the
 * default user and its password, and file records kept per privacy folder. setUp clears the static
 * manager first, so each test gets a manager created for its own application.
 */
package com.zalvitor.fileloker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvitor.fileloker.FileInfo;
import com.zalvitor.fileloker.MediaFile;
import com.zalvitor.fileloker.TestSupport;
import com.zalvitor.fileloker.applock.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {
    private UserInfoManager userInfo;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUserInfoManager();
        userInfo = UserInfoManager.getUserInfoManager(RuntimeEnvironment.getApplication());
    }

    private List<String> apps() {
        List<String> apps = new ArrayList<>();
        for (AppInfo info : userInfo.getAppInfoList()) {
            apps.add(info.mPackageName + "/" + info.mClassName);
        }
        return apps;
    }

    @Test
    public void appInfoIsStoredOncePerPackageAndClassPair() {
        // addAppInfo returns a positive value for a new row, 0 for a pair already stored and -1
        // when the class is null. Another class of the same package is a separate row, giving 2
        // rows.
        assertTrue(userInfo.addAppInfo("p.mail", "p.mail.Inbox") > 0);
        userInfo.addAppInfo("p.mail", "p.mail.Compose");
        assertEquals(0, userInfo.addAppInfo("p.mail", "p.mail.Inbox"));
        assertEquals(-1, userInfo.addAppInfo("p.mail", null));
        assertEquals(2, apps().size());

        // deleteAppInfo returns the number of rows removed: 1 the first time and 0 once the pair
        // is gone.
        assertEquals(1, userInfo.deleteAppInfo("p.mail", "p.mail.Inbox"));
        assertEquals(0, userInfo.deleteAppInfo("p.mail", "p.mail.Inbox"));
        assertEquals("[p.mail/p.mail.Compose]", apps().toString());
    }

    @Test
    public void defaultUserIsCreatedOnceThenUpdatedAndDeleted() {
        // The first call creates "user" with DEFAULT_PWD, and the second call must not add another
        // user.
        UserInfoManager.User user = userInfo.getDefaultUser();
        assertEquals("user", user.mName);
        assertEquals(UserInfoManager.DEFAULT_PWD, user.mPassword);
        userInfo.getDefaultUser();
        assertEquals(1, userInfo.updateUser("user", "4321"));
        assertEquals("4321", userInfo.getDefaultUser().mPassword);
        // addUser on an existing name returns 0 but still replaces the password, as the next line
        // shows.
        assertEquals(0, userInfo.addUser("user", "5678"));
        assertEquals("5678", userInfo.getDefaultUser().mPassword);

        assertEquals(1, userInfo.deleteUser("user"));
        // After deleteUser, getDefaultUser creates the user again with the default password.
        assertEquals(UserInfoManager.DEFAULT_PWD, userInfo.getDefaultUser().mPassword);
    }

    @Test
    public void fileInfoIsKeptPerPrivacyFolder() throws Exception {
        File dir = Files.createTempDirectory("privacy").toFile();
        // Names start with a dot. The song has 2048 bytes on disk, while the notes file is never
        // created.
        File song = new File(dir, ".song.mp3");
        Files.write(song.toPath(), new byte[2048]);
        String other = new File(dir, ".notes.txt").getPath();

        assertTrue(userInfo.addInfo(song.getPath(), ".mp3", "music") > 0);
        // The same path twice in one folder returns 0. The notes path is stored once under music
        // and once under docs.
        assertEquals(0, userInfo.addInfo(song.getPath(), ".mp3", "music"));
        userInfo.addInfo(other, ".txt", "music");
        userInfo.addInfo(other, ".txt", "docs");

        List<FileInfo> music = userInfo.getFileList("music");
        assertEquals(2, music.size());
        FileInfo first = music.get(0);
        // The leading dot is left out of the name, 2048 bytes are shown as "2 KB" and .mp3 maps to
        // the audio file type.
        assertEquals("song.mp3", first.mFileName);
        assertEquals("2 KB", first.mFileSize);
        assertEquals(".mp3", first.mFileType);
        assertEquals(MediaFile.FILE_TYPE_AUDIO, first.mMimeType.fileType);
        assertFalse(first.mIsFolder);

        // Deleting the notes from music leaves its docs record in place.
        assertEquals(1, userInfo.deleteInfo(other, ".txt", "music"));
        assertEquals(1, userInfo.getFileList("music").size());
        assertEquals(1, userInfo.getFileList("docs").size());
    }
}
