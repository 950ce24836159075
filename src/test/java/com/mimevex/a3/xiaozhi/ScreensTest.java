/*
 * Robolectric tests that every screen opens from its real entry, walking the app by taps and
 * checking the top activity's simple class name with on(). Tables pair a view id, or a position in
 * the settings grid, with the screen it should open; each loop step goes back and, for the home
 * and tile tables, checks that the parent screen is on top again. The tests cover the launch
 * screen, home after binding, settings, and add device.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens from its real entry without a crash (XFRegisterSuccessActivity has none:
 * nothing starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    private void on(String screen) {
        assertEquals(screen, phone.top().getClass().getSimpleName());
    }

    @Test
    public void accountScreensOpenFromLaunch() throws Exception {
        // Only booted, with no account, so the launch screen is on top.
        phone = new Phone(System.out).boot();
        on("XFLaunchActivity");
        phone.tap("btn_register");
        on("XFRegisterActivity");
        phone.tap("btn_agreement");
        on("XFUserAgreementActivity");
        phone.back();
        // The register screen is left by its own back button rather than by phone.back.
        phone.tap("btn_back");
        on("XFLaunchActivity");
        phone.tap("btn_login");
        on("XFLoginActivity");
        phone.tap("btn_forgetpwd");
        on("XFResetPasswordActivity");
        phone.tap("resetPwdAC_BackBtn");
        on("XFLoginActivity");
    }

    @Test
    public void homeScreensOpen() throws Exception {
        phone = Phone.atHome("13400000001", "BLUFI_4_1");
        on("XFMainResourceActivity");
        // Each pair is a view id tapped on home and the screen it must open.
        String[][] fromHome = {
                {"btn_goplay", "XFPlayerActivity"}, {"searchBtn", "XFSearchActivity"},
                {"ll_baby_info", "XFBabyInfoSettingActivity"}, {"ll_default_english", "XFAlbumListActivity"},
        };
        for (String[] step : fromHome) {
            phone.tap(step[0]);
            on(step[1]);
            phone.back();
            on("XFMainResourceActivity");
        }
        // The album list needs a row tap to reach the playlist, so this screen is outside the
        // table; two backs return home.
        phone.tap("ll_default_english");
        phone.item("lv_list", 0);
        on("XFPlayListActivity");
        phone.back();
        phone.back();
        phone.tap("btn_gochat");
        on("XFChatActivity");
        phone.tap("btn_back");
        on("XFMainResourceActivity");
    }

    @Test
    public void settingScreensOpen() throws Exception {
        phone = Phone.atHome("13400000002", "BLUFI_4_2");
        phone.tap("btn_setting");
        on("XFSettingActivity");
        String[][] tiles = {
                {"2", "XFAlarmListActivity"}, {"6", "XFMemberSettingActivity"}, {"8", "XFPlayHistoryActivity"},
                {"9", "XFCollectionListActivity"}, {"10", "XFDefaultPlayListActivity"}, {"11", "XFAddDeviceActivity"},
        };
        for (String[] tile : tiles) {
            // Tile positions are kept as strings in the table and parsed into grid positions here.
            phone.item("gv_quickbtn", Integer.parseInt(tile[0]));
            on(tile[1]);
            phone.back();
            on("XFSettingActivity");
        }
        String[][] rows = {
                {"ll_set_babyinfo", "XFBabyInfoSettingActivity"}, {"ll_set_more", "XFMoreSettingActivity"},
        };
        for (String[] row : rows) {
            phone.tap(row[0]);
            on(row[1]);
            phone.back();
        }
        // Nested screens are reached one level deeper, and then two backs are needed to return to
        // settings.
        phone.tap("ll_set_device");
        on("XFDeviceSettingActivity");
        phone.tap("btn_editname");
        on("XFNameSetActivity");
        phone.back();
        phone.back();
        phone.tap("ll_set_parent");
        on("XFParentInfoSettingActivity");
        phone.tap("rl_reset_pwd");
        on("XFPasswordSetActivity");
        phone.back();
        phone.back();
        // The add-alarm screen has no direct entry, so it is reached through the alarm list, and
        // the alarm name screen through the row "item5".
        phone.item("gv_quickbtn", 2);
        phone.tap("btn_add");
        on("XFAddAlarmActivity");
        phone.tap("rl_alarmname");
        phone.tap("item5");
        on("XFAlarmNameSetActivity");
    }

    @Test
    public void bindingScreensOpenFromAddDevice() throws Exception {
        // Without binding, logging in leads to add device; a BLE scan result for the speaker must
        // arrive before next opens network setup.
        phone = new Phone(System.out).boot().signUp("13400000003", "secret1").logIn("13400000003", "secret1");
        on("XFAddDeviceActivity");
        phone.tap("btn_next");
        on("XFSearchDeviceActivity");
        phone.ble("BLUFI_4_3");
        phone.tap("btn_next");
        on("XFNetworkConfigActivity");
    }
}
