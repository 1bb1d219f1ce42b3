/*
 * Tests the settings list, the language choice, the download folder and cache clean-up, edit
 * profile and the about screen. Rows are found by the title they show, not by position: the
 * helpers bind each adapter row afresh and match tv_title. tap clicks that row and idles the main
 * looper, so toasts, dialogs and started intents exist before the asserts. Stored choices are read
 * straight from the "user_prefs" file, and server fields from server.state. Titles follow the
 * current language, so after a change lookups must use the new wording.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.util.StorageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** Settings rows, the language, edit profile and about (issue 7, jobs 1, 2 and 6). */
public class SettingsTest extends AppTestBase {

    private static SharedPreferences prefs() {
        // Tests read the same preferences file the rows write to.
        return context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static int indexOf(ListView lv, String title) {
        // Binds a new view for every row checked and returns -1 when no title matches.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return i;
        }
        return -1;
    }

    /** The row with that title, bound afresh from the adapter, or null. */
    private static View row(Activity a, String title) {
        ListView lv = a.findViewById(R.id.lv_settings);
        int i = indexOf(lv, title);
        // The null lets callers assert that a row exists. summary on a missing title throws
        // NullPointerException.
        return i < 0 ? null : lv.getAdapter().getView(i, null, lv);
    }

    private static String summary(Activity a, String title) {
        return ((TextView) row(a, title).findViewById(R.id.tv_summary)).getText().toString();
    }

    private static void tap(Activity a, String title) {
        ListView lv = a.findViewById(R.id.lv_settings);
        int i = indexOf(lv, title);
        // Passes a freshly bound row as the clicked view because the ListView may have no laid-out
        // children. Position and id are both the index.
        lv.performItemClick(row(a, title), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row showing that text in the latest DialogUtils list or choice dialog. */
    static void chooseInDialog(String text) {
        // Climbs from the matching text to the first ancestor with a click listener, which is the
        // clickable row. A text with no such ancestor ends the loop in an exception, not a miss.
        View v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceFilterNotificationsAndTheScreensTheRowsOpen() {
        loginAs("alice@example.com");
        SettingsActivity a = settings();
        // The summary appears only after the user's data has loaded.
        waitUntil(() -> summary(a, "设备过滤").equals("已关闭"));
        tap(a, "设备过滤");
        waitUntil(() -> "设备过滤已开启".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the enabled flag as the long 1L. The same tap also marks
        // device_filter_changed locally.
        assertEquals(1L, server.state.find("users", "id", 1).get("device_filter_enabled"));
        assertTrue(prefs().getBoolean("device_filter_changed", false));
        assertEquals("已开启", summary(a, "设备过滤"));

        tap(a, "消息中心");
        assertTrue(prefs().getBoolean("notify_messages", false));
        // Turning messages on while logged in also starts MessageNotifyService.
        assertEquals(MessageNotifyService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        tap(a, "自动安装");
        // With a default of true, only a stored false passes.
        assertFalse(prefs().getBoolean("auto_install", true));

        tap(a, "编辑资料");
        assertEquals(EditProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "关于");
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsNeedALogin() {
        SettingsActivity a = settings();
        // Without a login the row only toasts. It stores nothing and starts no service.
        tap(a, "消息中心");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("notify_messages", false));
        assertEquals(null, shadowOf(a).getNextStartedService());
    }

    @Test
    public void anIntervalOutsideTenTo3600IsRefused() {
        SettingsActivity a = settings();
        tap(a, "消息检查间隔");
        // 5 is below 10, so it is refused and the interval stays at 120.
        answerInputDialog("5");
        assertEquals("请输入 10 到 3600 之间的数字", ShadowToast.getTextOfLatestToast());
        assertEquals(120, prefs().getInt("notify_interval_sec", 120));
        tap(a, "消息检查间隔");
        answerInputDialog("600");
        // The default of 0 shows that 600 was actually written.
        assertEquals(600, prefs().getInt("notify_interval_sec", 0));
        assertEquals("每 600 秒检查一次新消息", summary(a, "消息检查间隔"));
    }

    @Test
    public void theChosenLanguageShowsAfterTheRestart() throws Exception {
        // restartMain starts MainActivity from the first application it saw; each test has its own.
        java.lang.reflect.Field app = BaseActivity.class.getDeclaredField("appContext");
        // The target is null because the field is static. Clearing it makes restartMain pick up
        // this test's application.
        app.setAccessible(true);
        app.set(null, null);
        SettingsActivity a = settings();
        tap(a, "语言");
        chooseInDialog("繁體中文");
        // Choosing stores "zh_tw" and finishes settings. MainActivity is started from the
        // application, so the application's shadow is asked for it.
        assertEquals("zh_tw", prefs().getString("app_language", ""));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A new SettingsActivity reads the stored language, so rows must be looked up by their new
        // titles.
        SettingsActivity tw = settings();
        assertNotNull(row(tw, "語言"));
        assertEquals("每 120 秒檢查一次新訊息", summary(tw, "訊息檢查間隔"));

        tap(tw, "語言");
        chooseInDialog("English");
        SettingsActivity en = settings();
        assertEquals("Check for new messages every 120 seconds", summary(en, "Message check interval"));
        // findText searches the whole window, so this checks that the screen title switched too.
        assertEquals("Settings", ((TextView) findText(en.getWindow().getDecorView(), "Settings")).getText().toString());
    }

    @Test
    public void aCustomFolderIsPickedAndItsFilesCleared() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File apps = new File(root, "Apps");
        // mkdirs returns false when the folder already exists, and isDirectory covers that case.
        assertTrue(apps.mkdirs() || apps.isDirectory());
        SettingsActivity a = settings();
        tap(a, "下载位置");
        chooseInDialog("自定义");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists subfolders with a trailing slash. Clicking one enters it, and the
        // positive button then confirms the current folder.
        shadowOf(picker).clickOnItem(indexOfItem(picker, "Apps/"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("custom", prefs().getString("download_path", ""));
        // The download dir is returned with a trailing separator.
        assertEquals(apps.getAbsolutePath() + File.separator, StorageUtil.getDownloadDir(a));
        assertEquals("自定义: " + apps.getAbsolutePath(), summary(a, "下载位置"));

        File apk = new File(apps, "game.apk");
        File part = new File(apps, "big.apk.tmp");
        assertTrue(apk.createNewFile() && part.createNewFile());
        tap(a, "清理缓存");
        chooseInDialog("清理下载的文件");
        waitUntil(() -> "已清理".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk.exists());
        // Clean-up deletes the finished .apk but keeps the .tmp file.
        assertTrue(part.exists());
    }

    private static int indexOfItem(AlertDialog d, String label) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) return i;
        // Throws instead of returning -1, so a missing label fails with its name.
        throw new AssertionError("no item " + label);
    }

    @Test
    public void editProfileSavesToTheServerAndLocally() {
        loginAs("alice@example.com");
        // The controller is kept so settings can be paused and resumed later, which checks that it
        // refreshes on resume.
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(s.get(), "编辑资料");
        s.pause();
        // Robolectric does not launch started intents, so the edit screen is built separately.
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_nickname)).setText(" 新名字 ");
        ((EditText) a.findViewById(R.id.et_bio)).setText("");
        ((CheckBox) a.findViewById(R.id.toggle_enable)).setChecked(true);
        a.findViewById(R.id.tv_arch).performClick();
        // Item 1 of the arch list stores "64位".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        a.findViewById(R.id.btn_save).performClick();
        waitUntil(a::isFinishing);
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast());
        Map<String, Object> alice = server.state.find("users", "id", 1);
        // The nickname is trimmed. An empty bio is accepted and saved as "".
        assertEquals("新名字", alice.get("nickname"));
        assertEquals("", alice.get("bio"));
        assertEquals(1L, alice.get("device_filter_enabled"));
        assertEquals("64位", alice.get("device_filter_arch"));
        assertEquals("新名字", prefs().getString("nickname", ""));
        assertEquals("64位", prefs().getString("device_filter_arch", ""));
        s.resume();
        // After resume the summary shows the filter that edit profile enabled.
        assertEquals("已开启", summary(s.get(), "设备过滤"));
    }

    @Test
    public void aTypedVersionOfAnotherSystemIsSavedAndShownAgain() {
        loginAs("alice@example.com");
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        a.findViewById(R.id.tv_os).performClick();
        // Item 1 in the OS list is not Android. The typed version is saved, loaded again and shown
        // on the profile after "iOS".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) a.findViewById(R.id.et_os_version)).setText("6.1.3");
        a.findViewById(R.id.btn_save).performClick();
        waitUntil(a::isFinishing);
        assertEquals("6.1.3", server.state.find("users", "id", 1).get("device_filter_os_version"));
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("6.1.3", ((EditText) again.findViewById(R.id.et_os_version)).getText().toString());
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // startsWith because the arch follows the version.
        waitUntil(() -> ((TextView) p.findViewById(R.id.tv_device)).getText().toString().startsWith("iOS 6.1.3"));
    }

    @Test
    public void editProfileRefusesAnEmptyOrLongNicknameAndALongBio() {
        loginAs("alice@example.com");
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText nick = a.findViewById(R.id.et_nickname);
        EditText bio = a.findViewById(R.id.et_bio);
        nick.setText("  ");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // 21 characters, one more than the limit of 20.
        nick.setText("一二三四五六七八九十一二三四五六七八九十一");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("昵称不能超过 20 个字", ShadowToast.getTextOfLatestToast());
        nick.setText("好名字");
        // new char[101] is 101 NUL characters, and replace turns them into 101 copies of one
        // character, one more than 100.
        bio.setText(new String(new char[101]).replace('\0', '字'));
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("签名不能超过 100 个字", ShadowToast.getTextOfLatestToast());
        // Every refusal keeps the screen open and leaves the server's nickname unchanged.
        assertFalse(a.isFinishing());
        assertEquals("爱丽丝", server.state.find("users", "id", 1).get("nickname"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTermsReadOnly() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 1.0", ((TextView) a.findViewById(R.id.tv_about_version)).getText().toString());
        a.findViewById(R.id.btn_about_terms).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        // The same intent builds TermsActivity, so its extras decide the read-only mode that hides
        // the agree bar.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.terms_agree_bar).getVisibility());
        // The terms body loads asynchronously, so the test waits for the text.
        waitUntil(() -> ((TextView) terms.findViewById(R.id.tv_terms_body)).getText().toString().contains("金币只能"));
    }
}
