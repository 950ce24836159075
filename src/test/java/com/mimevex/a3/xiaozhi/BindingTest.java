/*
 * Robolectric tests for getting a speaker onto an account and managing it. The flows are:
 * add-device, BLE search, the Wi-Fi form, the cloud's binding answer, switching between speakers,
 * unbinding, and changing a speaker's Wi-Fi. Tests start either from loggedIn(), a new account
 * with no speaker that lands on add-device, or from Phone.atHome with a speaker already bound.
 * toWifiForm walks from add-device through a search in which the given speaker is found. Timing
 * rules are checked with paired waitFor calls that bracket a deadline, such as the search ending
 * between 4.5 and 5.1 seconds.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mimevex.a3.xiaozhi.widget.XFDeviceListDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Jobs 9-15: adding a speaker over BLE and BluFi, the cloud's answer, switching, unbinding, changing its Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    /**
     * Assigned by every test; tearDown calls quit() with no null check.
     */
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    private Phone loggedIn(String tel) throws Exception {
        return new Phone(System.out).boot().signUp(tel, "secret1").logIn(tel, "secret1");
    }

    /**
     * Null-safe because some views are absent on the screen in front. isShown also needs every
     * ancestor visible, so a view inside a hidden block counts as not shown.
     */
    private boolean shown(int id) {
        View v = phone.top().findViewById(id);
        return v != null && v.isShown();
    }

    /** From add-device to the Wi-Fi form with speaker found. */
    private void toWifiForm(String speaker) {
        phone.tap("btn_next");
        phone.ble(speaker);
        phone.tap("btn_next");
    }

    /** True when the Wi-Fi form (not the progress block) is what the user sees. */
    private boolean onWifiForm() {
        return "XFNetworkConfigActivity".equals(phone.screen()) && shown(R.id.ll_wifiedit) && shown(R.id.btn_set)
                && !shown(R.id.ll_wifisetting);
    }

    private void openDeviceSettings() {
        phone.tap("btn_setting");
        phone.tap("ll_set_device");
    }

    private void renameCurrentSpeaker(String name) throws Exception {
        openDeviceSettings();
        phone.tap("btn_editname");
        phone.set("xf_et_name", name);
        phone.tap("xf_btn_confirm");
        // Two backs: device settings to settings, then settings to home.
        phone.back();
        phone.back();
    }

    // job 9
    @Test
    public void addDeviceOpensSearchAndBackDependsOnACurrentSpeaker() throws Exception {
        phone = loggedIn("13600000101");
        assertEquals("XFAddDeviceActivity", phone.screen());
        phone.back();
        assertEquals("再按一次退出登录", phone.lastToast());
        assertEquals("XFAddDeviceActivity", phone.screen());
        phone.tap("btn_next");
        assertEquals("XFSearchDeviceActivity", phone.screen());
        assertTrue(shown(R.id.ll_view_searching));
        // Backing out of the search and binding a speaker gives the account a current speaker.
        // After that, back from add-device returns to settings with no new toast.
        phone.back();
        phone.bind("BLUFI_6_1");
        phone.tap("btn_setting");
        // Grid item 11 opens add-device.
        phone.item("gv_quickbtn", 11);
        assertEquals("XFAddDeviceActivity", phone.screen());
        int toasts = phone.toasts().size();
        phone.back();
        assertEquals("XFSettingActivity", phone.screen());
        assertEquals(toasts, phone.toasts().size());
    }

    // job 10
    @Test
    public void searchFindsOnlyABlufiSpeakerAfterBluetoothOffAndTimeout() throws Exception {
        phone = loggedIn("13600000102");
        // With Bluetooth off the search fails at once, and btn_next becomes a retry button.
        phone.bluetooth(false);
        phone.tap("btn_next");
        assertEquals("请打开蓝牙", phone.lastToast());
        assertTrue(shown(R.id.ll_view_searchfail));
        assertEquals("重试", phone.text("btn_next", 0));
        phone.bluetooth(true);
        phone.tap("btn_next");
        assertTrue(shown(R.id.ll_view_searching));
        // The search gives up between 4.5 and 5.1 seconds.
        phone.waitFor(4.5);
        assertTrue(shown(R.id.ll_view_searching));
        phone.waitFor(0.6);
        assertTrue(shown(R.id.ll_view_searchfail));
        assertEquals("重试", phone.text("btn_next", 0));
        phone.tap("btn_next");
        // A name without the BLUFI_ prefix keeps the search running; a BLUFI_ name ends it with
        // its id shown.
        phone.ble("JBL_Flip5");
        assertTrue(shown(R.id.ll_view_searching));
        phone.ble("BLUFI_6_2");
        assertTrue(shown(R.id.ll_view_searchsuccess));
        assertEquals("BLUFI_6_2", phone.text("tv_deviceid", 0));
        assertEquals("下一步", phone.text("btn_next", 0));
        phone.tap("btn_next");
        assertEquals("XFNetworkConfigActivity", phone.screen());
    }

    // job 11
    @Test
    public void wifiFormChecksItsFieldsAndComesBackAfterAConnectFailure() throws Exception {
        phone = loggedIn("13600000103");
        toWifiForm("BLUFI_6_3");
        assertEquals("HomeNet", phone.text("et_ssid", 0));
        // A whitespace-only SSID counts as empty.
        phone.set("et_ssid", "  ");
        phone.set("et_pwd", "wifipass");
        phone.tap("btn_set");
        assertEquals("wifi名称不能为空", phone.lastToast());
        assertTrue(onWifiForm());
        phone.set("et_ssid", "HomeNet");
        phone.set("et_pwd", "");
        phone.tap("btn_set");
        assertEquals("密码不能为空", phone.lastToast());
        assertTrue(onWifiForm());
        phone.set("et_pwd", "wifipass");
        // A failed BLE connection returns to the form rather than leaving the progress block up.
        phone.bluetooth(false);
        phone.tap("btn_set");
        assertEquals("蓝牙连接失败!", phone.lastToast());
        assertTrue(onWifiForm());
        phone.bluetooth(true);
        phone.tap("btn_set");
        assertTrue(shown(R.id.ll_wifisetting));
        assertFalse(shown(R.id.btn_set));
    }

    // job 12
    @Test
    public void aConfirmedBindingOpensHomeOnTheSpeaker() throws Exception {
        phone = loggedIn("13600000104");
        toWifiForm("BLUFI_6_4");
        // A password with '#' and a backslash still binds. Home opens between 1 and 3 seconds
        // after the tap.
        phone.set("et_pwd", "p#ss\\word");
        phone.tap("btn_set");
        phone.waitFor(1);
        assertEquals("XFNetworkConfigActivity", phone.screen());
        phone.waitFor(2);
        assertEquals("XFMainResourceActivity", phone.screen());
        // The new speaker shows under its default name with its online state.
        assertEquals("小智音箱(在线)", phone.text("tv_devicename", 0));
    }

    // job 12: bound to another account
    @Test
    public void aSecondAccountSeesTheSpeakerTakenWithTheManagersPhone() throws Exception {
        phone = Phone.atHome("13600000105", "BLUFI_6_5");
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");
        phone.signUp("13600000115", "secret2").logIn("13600000115", "secret2");
        assertEquals("XFAddDeviceActivity", phone.screen());
        toWifiForm("BLUFI_6_5");
        phone.set("et_pwd", "wifipass");
        phone.tap("btn_set");
        // A speaker bound to another account is refused with the managing phone number in the
        // toast, and the form comes back.
        phone.waitFor(3);
        assertEquals("该设备已被绑定\n请联系“13600000105”邀请您", phone.lastToast());
        assertTrue(onWifiForm());
        // Sixteen seconds later the last toast is still the binding refusal, so no timeout toast
        // follows it.
        phone.waitFor(16);
        assertEquals("该设备已被绑定\n请联系“13600000105”邀请您", phone.lastToast());
    }

    // job 12: nothing joins (timeout), the post fails (-3); the form works again after both
    @Test
    public void timeoutAndPostFailureToastAndReturnToTheForm() throws Exception {
        phone = loggedIn("13600000106");
        toWifiForm("BLUFI_6_6");
        // With this SSID nothing joins, and the timeout fires between 14.5 and 15.5 seconds after
        // the tap.
        phone.set("et_ssid", "Neighbour");
        phone.set("et_pwd", "wifipass");
        phone.tap("btn_set");
        phone.waitFor(14.5);
        assertTrue(shown(R.id.ll_wifisetting));
        phone.waitFor(1);
        assertEquals("配网超时，请重试", phone.lastToast());
        assertTrue(onWifiForm());

        phone.set("et_ssid", "HomeNet");
        // This long password makes the post fail within 1.5 seconds.
        phone.set("et_pwd", "correct-horse-battery-staple-correct-horse-battery-staple");
        phone.tap("btn_set");
        phone.waitFor(1.5);
        assertEquals("配网失败，请重试", phone.lastToast());
        assertTrue(onWifiForm());
        // No later timeout toast follows the failure, and the form binds normally afterwards.
        int toasts = phone.toasts().size();
        phone.waitFor(15);
        assertEquals(toasts, phone.toasts().size());

        phone.set("et_pwd", "wifipass");
        phone.tap("btn_set");
        phone.waitFor(3);
        assertEquals("XFMainResourceActivity", phone.screen());
    }

    // job 13
    @Test
    public void switchesBetweenTwoSpeakersFromHomeAndSettings() throws Exception {
        phone = Phone.atHome("13600000107", "BLUFI_6_7");
        // With only one speaker, both the device name on home and grid item 7 in settings toast
        // instead of opening a list.
        phone.tap("tv_devicename");
        assertEquals("没有其他机器切换哦", phone.lastToast());
        renameCurrentSpeaker("客厅");
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 7);
        assertEquals("没有其他机器切换哦", phone.lastToast());
        phone.item("gv_quickbtn", 11);
        phone.bind("BLUFI_6_8");
        // The newly bound speaker becomes current under its default name.
        assertEquals("小智音箱(在线)", phone.text("tv_devicename", 0));

        phone.tap("tv_devicename");
        assertTrue(phone.dialog() instanceof XFDeviceListDialog);
        // In the list the renamed first speaker is row 0 and the new one is row 1. Choosing from
        // home switches in place.
        assertEquals("客厅", phone.text("item_txt", 0));
        assertEquals("小智音箱", phone.text("item_txt", 1));
        phone.item("xf_device_list", 0);
        assertEquals("客厅(在线)", phone.text("tv_devicename", 0));

        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 7);
        assertTrue(phone.dialog() instanceof XFDeviceListDialog);
        // Choosing from settings returns to home on the chosen speaker.
        phone.item("xf_device_list", 1);
        assertEquals("XFMainResourceActivity", phone.screen());
        assertEquals("小智音箱(在线)", phone.text("tv_devicename", 0));
    }

    // job 14
    @Test
    public void unbindingGoesToTheOtherSpeakerThenToAddDevice() throws Exception {
        phone = Phone.atHome("13600000109", "BLUFI_6_9");
        renameCurrentSpeaker("客厅");
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 11);
        phone.bind("BLUFI_6_10");
        openDeviceSettings();
        // Row 6 of device settings unbinds. With another speaker left the app switches to it, and
        // with none it goes to add-device, where back warns again.
        phone.item("list", 6);
        assertEquals("解绑成功", phone.lastToast());
        assertEquals("XFMainResourceActivity", phone.screen());
        assertEquals("客厅(在线)", phone.text("tv_devicename", 0));
        phone.tap("tv_devicename");
        assertEquals("没有其他机器切换哦", phone.lastToast());

        openDeviceSettings();
        phone.item("list", 6);
        assertEquals("解绑成功", phone.lastToast());
        assertEquals("XFAddDeviceActivity", phone.screen());
        phone.back();
        assertEquals("再按一次退出登录", phone.lastToast());
    }

    // job 15
    @Test
    public void changesTheSpeakersWifiFromDeviceSettings() throws Exception {
        phone = Phone.atHome("13600000111", "BLUFI_6_11");
        // The phone now sits on a different network from the speaker's.
        phone.wifi("Office", 2462);
        openDeviceSettings();
        // Row 0 shows the speaker's Wi-Fi, which is still HomeNet.
        assertEquals("WIFI信息", phone.text("item_tv_title", 0));
        assertEquals("HomeNet", phone.text("item_tv_value", 0));
        phone.item("list", 0);
        assertEquals("XFAddDeviceActivity", phone.screen());
        toWifiForm("BLUFI_6_11");
        // The form is filled from the phone's current network, not the speaker's. After binding,
        // row 0 shows the new network.
        assertEquals("Office", phone.text("et_ssid", 0));
        phone.set("et_pwd", "officepass");
        phone.tap("btn_set");
        phone.waitFor(3);
        assertEquals("XFMainResourceActivity", phone.screen());
        openDeviceSettings();
        assertEquals("Office", phone.text("item_tv_value", 0));
    }
}
