/*
 * Covers the password screens: PwdConfirmActivity started for a package name, PasswordDialog shown
 * over HomeActivity, and the two home menu dialogs that change the password and the tips text. The
 * tests also check the backup file that Util.writePwdToFile and Util.readPwdFromFile use, and that
 * after the reset the gate opens for 1234.
 */
package com.zalvitor.fileloker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvitor.fileloker.applock.PwdConfirmActivity;
import com.zalvitor.fileloker.db.UserInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUserInfoManager();
        app = RuntimeEnvironment.getApplication();
    }

    private PwdConfirmActivity gate() {
        // The gate is started for a package name passed in the package_name extra.
        Intent intent = new Intent(app, PwdConfirmActivity.class).putExtra("package_name", "com.example.mail");
        return Robolectric.buildActivity(PwdConfirmActivity.class, intent).setup().get();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Opens the home menu and picks the entry with the given string. */
    private Dialog fromMenu(HomeActivity home, int entry) {
        home.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (app.getString(entry).equals(menu.getMenu().getItem(i).getTitle().toString())) {
                menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0);
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void gateScreenOpensOnlyForTheStoredPassword() {
        PwdConfirmActivity gate = gate();
        assertEquals(app.getString(R.string.confirm_pwd_tips), text(gate.findViewById(R.id.confirm_pwd_notice)));
        ((EditText) gate.findViewById(R.id.pwd)).setText("12");
        // Confirming a wrong password only shows a toast, and a full back press does not close the
        // gate.
        gate.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(gate.isFinishing());
        ((EditText) gate.findViewById(R.id.pwd)).setText("1234");
        // Typing the right password alone finished the gate; no confirm press was needed.
        assertTrue(gate.isFinishing());

        PwdConfirmActivity cancelled = gate();
        // Cancel starts an activity with the home category and finishes the gate.
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(shadowOf(cancelled).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void passwordDialogOverHomeChecksThePasswordAndExits() {
        // The password written to the file is what the default user reports afterwards.
        Util.writePwdToFile("2468");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PasswordDialog dialog = new PasswordDialog(home);
        dialog.setPasswordDialogListener(home);
        dialog.show();
        assertEquals(app.getString(R.string.confirm_pwd_tips), text(dialog.findViewById(R.id.confirm_pwd_tips)));
        assertEquals("2468", UserInfoManager.getUserInfoManager(app).getDefaultUser().mPassword);

        // A wrong entry leaves the dialog open with a toast; the right one closes it as soon as it
        // is typed.
        type(dialog, R.id.pwd_view, "1234");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.pwd_view, "2468");
        assertFalse(dialog.isShowing());

        dialog.show();
        // Exit closes the dialog and finishes the home activity.
        dialog.findViewById(R.id.exit_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuChangesThePasswordAfterItsChecks() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = fromMenu(home, R.string.modify_password);
        assertTrue(dialog instanceof ModifyPwdDialog);

        // Checks run in order: empty fields, then a wrong old password, then a repeat that differs
        // from the new one, each with its own toast.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.invalid_info), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.old_pwd_view, "0000");
        type(dialog, R.id.new_pwd_view, "5555");
        type(dialog, R.id.repeat_new_pwd_view, "5555");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.old_pwd_view, "1234");
        type(dialog, R.id.repeat_new_pwd_view, "5556");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.wrong_new_password), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.repeat_new_pwd_view, "5555");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Success closes the dialog and writes 5555 to the backup file, and the gate then accepts
        // only the new password.
        assertEquals(app.getString(R.string.modify_password_success), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("5555", Util.readPwdFromFile());

        PwdConfirmActivity gate = gate();
        ((EditText) gate.findViewById(R.id.pwd)).setText("1234");
        assertFalse(gate.isFinishing());
        ((EditText) gate.findViewById(R.id.pwd)).setText("5555");
        assertTrue(gate.isFinishing());
    }

    @Test
    public void menuChangesTheTipsThePasswordScreensShow() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = fromMenu(home, R.string.modify_password_tips);
        // Saved tips replace the default text on both the gate screen and the password dialog.
        type(dialog, R.id.tips_view, "my cat's name");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());

        assertEquals("my cat's name", text(gate().findViewById(R.id.confirm_pwd_notice)));
        PasswordDialog passwordDialog = new PasswordDialog(home);
        passwordDialog.show();
        assertEquals("my cat's name", text(passwordDialog.findViewById(R.id.confirm_pwd_tips)));
    }

    @Test
    public void backupFileKeepsTheLastPassword() {
        assertEquals(UserInfoManager.DEFAULT_PWD, Util.readPwdFromFile());
        Util.writePwdToFile("123456");
        // A later write wins: reading gives the last value.
        Util.writePwdToFile("42");
        assertEquals("42", Util.readPwdFromFile());
        // No file is created at that path under external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "tencent/pwd").exists());

        UserInfoManager userInfo = UserInfoManager.getUserInfoManager(app);
        userInfo.getDefaultUser();
        // After the user's password changes in UserInfoManager, showing a PasswordDialog writes
        // that password to the backup file.
        userInfo.updateUser("user", "7777");
        new PasswordDialog(Robolectric.buildActivity(HomeActivity.class).setup().get()).show();
        assertEquals("7777", Util.readPwdFromFile());
    }
}
