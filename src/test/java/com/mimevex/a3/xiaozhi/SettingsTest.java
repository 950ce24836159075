/*
 * Robolectric tests for the settings screen and the screens it opens: quick tiles, power and
 * volume dialogs, device details, baby info and more settings. Each test calls settings(n), which
 * signs up, logs in and binds a new account so that no state carries over between tests, and
 * tearDown quits that phone. Phone's printed output goes into seen, which
 * moreSettingsCacheAndRating scans for the intents the app sends. Several tests change the speaker
 * from one screen and then read the value back from another, for example volume set from the
 * player and shown on the tile and the device screen.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.mimevex.a3.xiaozhi.util.XFAppCommonUtil;
import com.mimevex.a3.xiaozhi.util.XFGlobal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

/** Jobs 37–45, 51, 52: the settings screen, its tiles and dialogs, device details, more settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Phone phone;
    /**
     * Collects everything Phone prints, as UTF-8; it only grows, so a later contains check covers
     * all output since the phone started.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    @After
    public void tearDown() {
        phone.quit();
    }

    /** A new account with speaker BLUFI_9_n, on the settings screen. */
    private void settings(int n) throws Exception {
        // %02d pads n to two digits, so n = 5 gives "13990000005"; each n from 0 to 99 yields its
        // own 11-digit number.
        String tel = String.format("139900000%02d", n);
        // The order matters: boot, then sign up, log in with the same password, and bind the
        // speaker; only after that does the settings button exist.
        phone = new Phone(new PrintStream(seen, true, "UTF-8")).boot().signUp(tel, "secret1").logIn(tel, "secret1").bind("BLUFI_9_" + n);
        phone.tap("btn_setting");
    }

    /**
     * Reads tiles 0, 1, 3, 4 and 5 and skips index 2, so the expected lists below hold five labels
     * in that order.
     */
    private List<String> tiles() {
        return Arrays.asList(phone.text("gv_item_txt", 0), phone.text("gv_item_txt", 1), phone.text("gv_item_txt", 3),
                phone.text("gv_item_txt", 4), phone.text("gv_item_txt", 5));
    }

    private String top() {
        return phone.top().getClass().getSimpleName();
    }

    private void assertRealSize(Dialog d) {
        // Guards the equality checks below: if the portrait sizes were never set, a zero width
        // would match a dialog window that was never sized.
        assertTrue(XFGlobal.WIDTH_PORTRAIT > 0);
        assertEquals(XFGlobal.WIDTH_PORTRAIT, d.getWindow().getAttributes().width);
        assertEquals(XFGlobal.HEIGHT_PORTRAIT, d.getWindow().getAttributes().height);
        // The decor view must also have been laid out with a nonzero size, not only asked for one
        // in its attributes.
        assertTrue(d.getWindow().getDecorView().getWidth() > 0 && d.getWindow().getDecorView().getHeight() > 0);
    }

    @Test
    public void quickTilesShowTheSpeakerAndLightAndLockFlip() throws Exception {
        settings(1);
        assertEquals("XFSettingActivity", top());
        assertEquals("快去填写宝宝信息", phone.text("tv_baby_info", 0));
        assertEquals(Arrays.asList("灯光:开", "童锁:关", "关机", "音量:50%", "电量:100%"), tiles());
        phone.item("gv_quickbtn", 0);
        assertEquals("发送成功", phone.lastToast());
        assertEquals("灯光:关", phone.text("gv_item_txt", 0));
        phone.item("gv_quickbtn", 0);
        assertEquals("灯光:开", phone.text("gv_item_txt", 0));
        phone.item("gv_quickbtn", 1);
        assertEquals("童锁:开", phone.text("gv_item_txt", 1));
        // Tile 5 must open no dialog, leave the screen unchanged and add no toast; comparing the
        // toast count before and after proves the last point.
        int toasts = phone.toasts().size();
        phone.item("gv_quickbtn", 5);
        assertNull(phone.dialog());
        assertEquals("XFSettingActivity", top());
        assertEquals(toasts, phone.toasts().size());
    }

    private static String inMinutes(int m) {
        // %tR formats the time as HH:mm, so at 14:05, m = 30 gives "14:35关机".
        return String.format("%tR关机", LocalTime.now().plusMinutes(m));
    }

    @Test
    public void powerMenuTimerCancelRestartShutdownThenOfflineErrors() throws Exception {
        settings(2);
        phone.item("gv_quickbtn", 3);
        assertEquals("XFPoweroffTmDialog", phone.dialog().getClass().getSimpleName());
        String before = inMinutes(30);
        phone.tap("xf_poweroff_30m");
        String shown = phone.text("gv_item_txt", 3);
        // The expected text is computed both before and after the tap, because the minute can turn
        // in between. For example, "before" made at 14:04:59 reads 14:34 while the app, at
        // 14:05:00, shows 14:35; either value passes.
        assertTrue(shown, shown.equals(before) || shown.equals(inMinutes(30)));
        assertEquals("定时关机设置成功", phone.lastToast());
        phone.back();
        phone.tap("btn_setting");
        assertEquals(shown, phone.text("gv_item_txt", 3));
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_untimer");
        assertEquals("取消定时关机成功", phone.lastToast());
        assertEquals("关机", phone.text("gv_item_txt", 3));
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_restart");
        assertEquals("重启中...", phone.lastToast());
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_now");
        assertEquals("关机中...", phone.lastToast());

        // From here on the test expects the speaker to be offline after the immediate shutdown
        // above, so commands sent to it are refused.
        String offline = "设备不在线，请检查音箱的网络";
        phone.item("gv_quickbtn", 0);
        assertEquals(offline, phone.lastToast());
        phone.item("gv_quickbtn", 4);
        phone.set("sk_volume", "60");
        assertEquals(offline, phone.lastToast());
        phone.tap("btn_exit");
        // The refused volume change must not reach the tile, which keeps its earlier 50%.
        assertEquals("音量:50%", phone.text("gv_item_txt", 4));
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_restart");
        // Restart and shutdown show their own failure toasts rather than the offline text, while
        // the 15-minute timer shows the offline text and the tile stays at plain "关机".
        assertEquals("重启失败", phone.lastToast());
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_now");
        assertEquals("关机失败", phone.lastToast());
        phone.item("gv_quickbtn", 3);
        phone.tap("xf_poweroff_15m");
        assertEquals(offline, phone.lastToast());
        assertEquals("关机", phone.text("gv_item_txt", 3));

        phone.tap("ll_set_device");
        assertEquals("小智音箱(离线)", phone.text("tv_name", 0));
        // Row 3 of the device details holds the IP address (see the pattern in the device test),
        // and it is empty while the speaker is offline. List item 5 is the restart row, which
        // fails here with the offline toast.
        assertEquals("", phone.text("item_tv_value", 3));
        phone.item("list", 5);
        assertEquals(offline, phone.lastToast());
    }

    @Test
    public void volumeFromSettingsAndPlayerIsReadBack() throws Exception {
        settings(3);
        phone.item("gv_quickbtn", 4);
        assertEquals("XFVolumeSetDialog", phone.dialog().getClass().getSimpleName());
        assertRealSize(phone.dialog());
        assertEquals(50, ((SeekBar) phone.view("sk_volume", 0)).getProgress());
        phone.set("sk_volume", "30");
        // Moving the seek bar to 30 updates the dialog's label at once; the tile shows 30% only
        // after the dialog is closed.
        assertEquals("30%", phone.text("txt_left", 0));
        phone.tap("btn_exit");
        assertNull(phone.dialog());
        assertEquals("音量:30%", phone.text("gv_item_txt", 4));
        phone.item("gv_quickbtn", 4);
        assertEquals(30, ((SeekBar) phone.view("sk_volume", 0)).getProgress());
        phone.tap("btn_exit");

        phone.back();
        phone.tap("btn_goplay");
        phone.tap("btn_setvolume");
        // The player's volume dialog starts at the 30 set from settings, and the 85 set there must
        // then show on both the settings tile and the device details screen.
        assertEquals(30, ((SeekBar) phone.view("sk_volume", 0)).getProgress());
        phone.set("sk_volume", "85");
        phone.back();
        phone.back();
        phone.tap("btn_setting");
        assertEquals("音量:85%", phone.text("gv_item_txt", 4));
        phone.tap("ll_set_device");
        assertEquals("85", phone.text("tv_volume", 0));
    }

    @Test
    public void deviceDetailsRenameRestartAndUpgradeRow() throws Exception {
        settings(4);
        phone.tap("ll_set_device");
        assertEquals("XFDeviceSettingActivity", top());
        assertEquals("小智音箱(在线)", phone.text("tv_name", 0));
        assertEquals("50", phone.text("tv_volume", 0));
        assertEquals("100", phone.text("tv_battery", 0));
        assertEquals("V1.3.2", phone.text("tv_version", 0));
        assertEquals("HomeNet", phone.text("item_tv_value", 0));
        assertEquals("XZ-A3", phone.text("item_tv_value", 1));
        // These check only the shape of the values: the serial is XZA3 plus 8 hex digits, the IP
        // is in 192.168.1.x, and the MAC starts A4:7B and has four more hex pairs.
        assertTrue(phone.text("item_tv_value", 2).matches("XZA3[0-9A-F]{8}"));
        assertTrue(phone.text("item_tv_value", 3).matches("192\\.168\\.1\\.\\d+"));
        assertTrue(phone.text("item_tv_value", 4).matches("A4:7B(:[0-9A-F]{2}){4}"));
        ListView list = (ListView) phone.view("list", 0);
        // Row 7 is built straight from the list's adapter rather than read by phone.text, and its
        // value column must report that the version is current.
        View upgrade = list.getAdapter().getView(7, null, list);
        assertEquals("当前为最新版本", ((TextView) upgrade.findViewById(R.id.item_tv_value)).getText().toString());

        phone.tap("btn_editname");
        assertEquals("小智音箱", phone.text("xf_et_name", 0));
        phone.set("xf_et_name", "客厅小智");
        phone.tap("xf_btn_confirm");
        assertEquals("修改成功!", phone.lastToast());
        assertEquals("客厅小智(在线)", phone.text("tv_name", 0));
        phone.back();
        phone.tap("ll_set_device");
        assertEquals("客厅小智(在线)", phone.text("tv_name", 0));

        phone.item("list", 5);
        assertEquals("重启成功", phone.lastToast());
        int toasts = phone.toasts().size();
        // Tapping row 7, the upgrade row, when the version is current must neither leave the
        // screen nor add a toast; the toast count taken just before proves the second part.
        phone.item("list", 7);
        assertEquals("XFDeviceSettingActivity", top());
        assertEquals(toasts, phone.toasts().size());

        // the session ends: reopened, the screen gets no detail, and its rename does nothing
        phone.back();
        ListsTest.endSession(phone);
        phone.tap("ll_set_device");
        phone.tap("btn_editname");
        assertEquals("XFDeviceSettingActivity", top());
    }

    /** Saves the baby's birthday (and sex) through the baby screen; back on settings. */
    private void saveBaby(LocalDate birthday, String sex) throws Exception {
        phone.tap("ll_set_babyinfo");
        // The nickname is filled in only when it is empty, so a second call keeps "小米" and changes
        // only the birthday and the sex.
        if (phone.text("tv_nickname", 0).isEmpty()) {
            phone.tap("btn_editname");
            phone.set("xf_et_name", "小米");
            phone.tap("xf_btn_confirm");
        }
        phone.tap("btn_editage");
        phone.set("xf_picker_date", birthday.toString());
        phone.tap("xf_picker_confirm");
        phone.tap(sex);
        phone.tap("tv_save");
    }

    @Test
    public void bannerAgeBorrowsAYearWhenTheBirthMonthIsAhead() throws Exception {
        settings(5);
        // The first of the month keeps the day of the month out of the count; minusMonths from a
        // 31st would clamp to shorter months.
        LocalDate today = LocalDate.now().withDayOfMonth(1);
        saveBaby(today.minusMonths(23), "btn_boy");
        assertEquals("XFSettingActivity", top());
        // Example with the current month March: 23 months back is April two calendar years
        // earlier, so the year difference of 2 borrows one year for the month difference of -1,
        // giving 1岁11个月. Thirty months back gives 2岁6个月.
        assertEquals("小米，1岁11个月，小王子", phone.text("tv_baby_info", 0));
        saveBaby(today.minusMonths(30), "btn_girl");
        assertEquals("小米，2岁6个月，小公主", phone.text("tv_baby_info", 0));
    }

    @Test
    public void moreSettingsCacheAndRating() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One Glide and disk cache per process, as on a phone: not those of an earlier test's app.
        for (Class<?> c : new Class<?>[]{Glide.class, DiskLruCacheWrapper.class}) {
            // Glide keeps its instance in the static field "glide" and the disk cache wrapper
            // keeps its own in "wrapper"; both are private, so reflection opens them and nulls
            // them so that this test's app builds new ones.
            Field single = c.getDeclaredField(c == Glide.class ? "glide" : "wrapper");
            single.setAccessible(true);
            single.set(null, null);
        }
        settings(6);
        // home's images and an album's cover, fetched from the cloud, fill the image cache
        phone.back();
        phone.tap("gv_ll", 0);
        // Polls at most 50 times, each a 100 ms real sleep plus 0.1 of Phone time, about 5 seconds
        // in all, until the images fetched for home and the album have given the cache a nonzero
        // size.
        for (int i = 0; i < 50 && XFAppCommonUtil.getInstance().getCacheSize(app).equals("0.0KB"); i++) {
            Thread.sleep(100);
            phone.waitFor(0.1);
        }
        phone.back();
        phone.tap("btn_setting");
        phone.tap("ll_set_more");
        assertEquals("小智1.0", phone.text("tv_appinfo", 0));
        assertFalse(phone.text("tv_cachesize", 0).equals("0.0KB"));
        phone.tap("ll_clearcache");
        // Clearing the cache is only checked after a real pause and a Phone wait, so the assert
        // reads the size once the clearing has finished.
        Thread.sleep(500);
        phone.waitFor(1);
        assertEquals("0.0KB", phone.text("tv_cachesize", 0));

        phone.tap("rl_commit");
        phone.tap("rl_update");
        phone.report();
        String out = seen.toString("UTF-8");
        // While the market intent is not checked for a handler, the app sends it as is, and the
        // browser address must not appear in the output yet.
        assertTrue(out.contains("intent out: android.intent.action.VIEW market://details?id=com.mimevex.a3.xiaozhi.bbd"));
        assertFalse(out.contains("anzhi"));
        assertEquals("XFMoreSettingActivity", top());

        // No market app on the phone, only a browser: the store page opens in the browser.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        phone.tap("rl_commit");
        phone.report();
        // seen still holds the earlier output, so this check passes only if the app sends the http
        // store address after the market link has failed.
        assertTrue(seen.toString("UTF-8").contains("intent out: android.intent.action.VIEW http://www.anzhi.com/pkg/com.mimevex.a3.xiaozhi.bbd"));
    }
}
