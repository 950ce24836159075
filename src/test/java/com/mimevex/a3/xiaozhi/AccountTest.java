package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.roobo.sdk.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Jobs 1-8 (accounts): launch choice, login, show/hide password, SMS codes, register, agreement, reset, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Phone phone;

    @After
    public void tearDown() {
        // Null when a test fails before it assigns a phone.
        if (phone != null) {
            phone.quit();
        }
    }

    /**
     * The phone is stored before it is returned so tearDown can quit it even when a later step
     * fails.
     */
    private Phone boot() throws Exception {
        phone = new Phone(System.out).boot();
        return phone;
    }

    /** The message of the last loading dialog shown, which must be closed by now. */
    private String loading() {
        // Only valid when the loading dialog was the last dialog shown. Any other dialog has no
        // xf_loading_msg, so getText fails on null.
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(d.isShowing());
        return ((TextView) d.findViewById(R.id.xf_loading_msg)).getText().toString();
    }

    /** Taps id and asserts the toast it shows and that the screen stays. */
    private void tapShows(String id, String toast) {
        String before = phone.screen();
        // Toasts are counted before the tap so that an earlier identical toast does not satisfy
        // the check. Passing null asserts that no toast appeared.
        int n = phone.toasts().size();
        phone.tap(id);
        assertEquals(toast, phone.toasts().size() > n ? phone.lastToast() : null);
        assertEquals(before, phone.screen());
    }

    /** Job 1: the launch screen opens login or register and closes itself. */
    @Test
    public void launchOpensLoginOrRegister() throws Exception {
        boot();
        Activity launch = phone.top();
        assertEquals("XFLaunchActivity", phone.screen());
        phone.tap("btn_login");
        assertEquals("XFLoginActivity", phone.screen());
        assertTrue(launch.isDestroyed());
        phone.back();
        assertEquals("XFLaunchActivity", phone.screen());
        launch = phone.top();
        phone.tap("btn_register");
        assertEquals("XFRegisterActivity", phone.screen());
        assertTrue(launch.isDestroyed());
        phone.tap("btn_back");
        assertEquals("XFLaunchActivity", phone.screen());
    }

    /** Jobs 5 and 2: a new account registers, then logs in with no speaker and lands on add-device. */
    @Test
    public void registerThenLogInWithoutSpeakerOpensAddDevice() throws Exception {
        boot().signUp("13500000101", "secret1");
        assertEquals("注册成功", phone.lastToast());
        // Register and login show different loading messages, so each one is checked on its own.
        assertEquals("处理中，请稍候...", loading());
        assertEquals("XFLoginActivity", phone.screen());
        // Login trims both inputs.
        phone.logIn(" 13500000101 ", " secret1 ");
        assertEquals("XFAddDeviceActivity", phone.screen());
        assertEquals("正在处理，请稍候...", loading());
        // An empty master id means no speaker is bound, which is why login opens add-device.
        assertEquals("", SharedPreferencesUtil.getMasterId());
        assertFalse(SharedPreferencesUtil.getAccountToken().isEmpty());
    }

    /** Job 5's checks, in order: empty field, phone length, password length, then the cloud's code check. */
    @Test
    public void registerChecksEveryField() throws Exception {
        boot().tap("btn_register");
        tapShows("btn_register", "数据不能为空");
        phone.set("et_phone", "13500000102");
        phone.set("et_pwd", "secret1");
        tapShows("btn_register", "数据不能为空");
        phone.set("et_code", "123456");
        // Ten digits fail the phone length check before anything reaches the cloud.
        phone.set("et_phone", "1350000010");
        tapShows("btn_register", "手机号码有误");
        // Register does not trim: a leading space makes 11 characters and the check passes.
        phone.set("et_phone", " 1350000010");
        tapShows("btn_register", "请先获取验证码");
        phone.set("et_phone", "13500000102");
        // Five characters are rejected, 21 are rejected and 20 pass.
        phone.set("et_pwd", "abc12");
        tapShows("btn_register", "密码有误");
        phone.set("et_pwd", "123456789012345678901");
        tapShows("btn_register", "密码有误");
        phone.set("et_pwd", "12345678901234567890");
        // All local checks pass here, so the first failure is the missing code.
        tapShows("btn_register", "请先获取验证码");
        phone.tap("btn_code");
        String code = Phone.smsCode("13500000102");
        // This picks whichever of 000000 and 000001 differs from the sent code, so the code is
        // always wrong.
        phone.set("et_code", code.equals("000000") ? "000001" : "000000");
        tapShows("btn_register", "验证码错误");
        phone.set("et_code", code);
        phone.tap("btn_register");
        assertEquals("注册成功", phone.lastToast());
        assertEquals("XFLoginActivity", phone.screen());
        // The phone is now taken: no new code is sent for it.
        phone.tap("btn_register");
        phone.set("et_phone", "13500000102");
        // The label is unchanged, which shows no countdown started for a taken phone.
        tapShows("btn_code", "该手机号已注册，请直接登录");
        assertEquals("发送验证码", phone.text("btn_code"));
    }

    /** Job 2's checks and the cloud's answers: only the registered password logs in. */
    @Test
    public void loginChecksPhoneAndPassword() throws Exception {
        boot().signUp("13500000103", "good123");
        phone.set("et_pwd", "good123");
        // Ten and twelve digits both fail, so login wants exactly 11 digits.
        phone.set("et_phone", "1350000010");
        tapShows("btn_login", "手机号码有误");
        phone.set("et_phone", "135000001031");
        tapShows("btn_login", "手机号码有误");
        phone.set("et_phone", "13500000103");
        phone.set("et_pwd", "good1");
        tapShows("btn_login", "密码有误");
        phone.set("et_pwd", "123456789012345678901");
        tapShows("btn_login", "密码有误");
        phone.set("et_pwd", "good124");
        // good124 passes the local checks and is rejected by the cloud, and the loading dialog is
        // closed afterwards.
        tapShows("btn_login", "密码错误");
        assertEquals("正在处理，请稍候...", loading());
        phone.set("et_phone", "13500000199");
        phone.set("et_pwd", "good123");
        tapShows("btn_login", "该手机号尚未注册");
        // Failed logins leave no token behind.
        assertEquals("", SharedPreferencesUtil.getAccountToken());
        phone.logIn("13500000103", "good123");
        assertEquals("XFAddDeviceActivity", phone.screen());
    }

    private void assertMasked(String field, String button, boolean masked) {
        EditText et = (EditText) phone.view(field, 0);
        assertTrue(masked ? et.getTransformationMethod() instanceof PasswordTransformationMethod
                : et.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        int icon = masked ? R.drawable.password_hide : R.drawable.password_see;
        // getDrawable returns a new Drawable each time, so the two are compared by shared constant
        // state rather than by identity.
        assertEquals(phone.top().getResources().getDrawable(icon).getConstantState(),
                phone.view(button, 0).getBackground().getConstantState());
    }

    /**
     * This assumes the field starts masked: the first tap shows the text and the second masks it
     * again.
     */
    private void toggle(String field, String button) {
        phone.tap(button);
        assertMasked(field, button, false);
        phone.tap(button);
        assertMasked(field, button, true);
    }

    /** Job 3: each password field switches between plain and masked, with the matching icon. */
    @Test
    public void passwordShowsAndHides() throws Exception {
        boot().signUp("13500000104", "secret1");
        phone.set("et_pwd", "secret1");
        toggle("et_pwd", "btn_hidepwd");
        phone.tap("btn_forgetpwd");
        phone.set("resetPwdAC_newPwdEt", "secret2");
        toggle("resetPwdAC_newPwdEt", "resetPwdAC_hidePwdBtn");
        phone.tap("resetPwdAC_BackBtn");
        phone.tap("btn_register");
        toggle("et_pwd", "btn_hidepwd");
        phone.back();
        phone.tap("btn_login");
        phone.logIn("13500000104", "secret1");
        // Next opens search, ble reports the speaker, and the second next opens the Wi-Fi form
        // with its own password field.
        phone.tap("btn_next");
        phone.ble("BLUFI_5_4");
        phone.tap("btn_next");
        assertEquals("XFNetworkConfigActivity", phone.screen());
        toggle("et_pwd", "btn_hidepwd");
    }

    /** Job 4: the code button counts 60s to 1s and shows its label again; it stays enabled. */
    @Test
    public void smsCodeCountsDownSixtySeconds() throws Exception {
        boot().tap("btn_register");
        tapShows("btn_code", "手机号码不能为空");
        phone.set("et_phone", "13500000105");
        tapShows("btn_code", "发送成功");
        assertEquals("60s", phone.text("btn_code"));
        assertTrue(Phone.smsCode("13500000105") != null);
        // The first 58 s pass a second at a time on the main clock (waitFor's 100 ms steps take long).
        for (int s = 0; s < 58; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // 60 minus 58 minus 1 leaves "1s". One more second restores the label instead of showing
        // "0s".
        phone.waitFor(1);
        assertEquals("1s", phone.text("btn_code"));
        phone.waitFor(1);
        assertEquals("发送验证码", phone.text("btn_code"));
        assertTrue(phone.view("btn_code", 0).isEnabled());
    }

    /** Job 4: a resend starts one new 60 s count; the count goes on while the agreement covers the screen. */
    @Test
    public void smsCodeResendAndCoveredScreenKeepTime() throws Exception {
        boot().tap("btn_register");
        phone.set("et_phone", "13500000106");
        phone.tap("btn_code");
        // 60 minus 3 gives "57s".
        phone.waitFor(3);
        assertEquals("57s", phone.text("btn_code"));
        // A resend during a count restarts it at 60. Two seconds later the button reads "58s",
        // which shows only one count is running.
        tapShows("btn_code", "发送成功");
        assertEquals("60s", phone.text("btn_code"));
        phone.waitFor(2);
        assertEquals("58s", phone.text("btn_code"));
        phone.tap("btn_agreement");
        phone.waitFor(3);
        phone.tap("xf_btn_back");
        // The agreement was open for 3 seconds, so the count went from 58 to 55 while the register
        // screen was covered.
        assertEquals("55s", phone.text("btn_code"));
        phone.waitFor(1);
        assertEquals("54s", phone.text("btn_code"));
        // The old code is spent by the new one.
        phone.set("et_pwd", "secret1");
        // smsCode returns the latest code sent to the phone.
        phone.set("et_code", Phone.smsCode("13500000106"));
        phone.tap("btn_register");
        assertEquals("注册成功", phone.lastToast());
    }

    /** Job 6: the agreement opens over register and closes back to it, the typed fields kept. */
    @Test
    public void userAgreementOpensFromRegister() throws Exception {
        boot().tap("btn_register");
        phone.set("et_phone", "13500000107");
        phone.tap("btn_agreement");
        assertEquals("XFUserAgreementActivity", phone.screen());
        assertEquals("用户协议", phone.text("xf_title"));
        phone.tap("xf_btn_back");
        assertEquals("XFRegisterActivity", phone.screen());
        assertEquals("13500000107", phone.text("et_phone"));
    }

    /** Job 7: reset, success page, login; the new password logs in and the old one does not. */
    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        boot().signUp("13500000108", "oldpass1");
        phone.tap("btn_forgetpwd");
        assertEquals("XFResetPasswordActivity", phone.screen());
        phone.set("resetPwdAC_phoneEt", "13500000108");
        tapShows("resetPwdAC_sendCodeBtn", "发送成功");
        assertEquals("60s", phone.text("resetPwdAC_sendCodeBtn"));
        phone.waitFor(2);
        assertEquals("58s", phone.text("resetPwdAC_sendCodeBtn"));
        phone.set("resetPwdAC_codeEt", Phone.smsCode("13500000108"));
        phone.set("resetPwdAC_newPwdEt", "newpass1");
        phone.tap("resetPwdAC_resetBtn");
        assertEquals("修改密码成功", phone.lastToast());
        assertEquals("XFResetPasswordSuccessActivity", phone.screen());
        phone.tap("btn_resetSuccess");
        assertEquals("XFLoginActivity", phone.screen());
        phone.set("et_phone", "13500000108");
        phone.set("et_pwd", "oldpass1");
        // After the reset the old password is refused by the cloud.
        tapShows("btn_login", "密码错误");
        phone.logIn("13500000108", "newpass1");
        assertEquals("XFAddDeviceActivity", phone.screen());
    }

    /** Job 7's checks; an unknown phone gets no code; a wrong code only closes the dialog, with no message. */
    @Test
    public void resetPasswordChecks() throws Exception {
        boot().signUp("13500000109", "oldpass1");
        phone.tap("btn_forgetpwd");
        tapShows("resetPwdAC_sendCodeBtn", "手机号码不能为空");
        // With empty fields the empty-data check fires before any phone check.
        tapShows("resetPwdAC_resetBtn", "数据不能为空");
        phone.set("resetPwdAC_phoneEt", "13500000198");
        // No code is sent for an unregistered phone, and the label stays the same.
        tapShows("resetPwdAC_sendCodeBtn", "该手机号尚未注册");
        assertEquals("发送验证码", phone.text("resetPwdAC_sendCodeBtn"));
        phone.set("resetPwdAC_phoneEt", "1350000010");
        phone.set("resetPwdAC_codeEt", "123456");
        phone.set("resetPwdAC_newPwdEt", "newpass1");
        tapShows("resetPwdAC_resetBtn", "手机号码有误");
        phone.set("resetPwdAC_phoneEt", "13500000109");
        phone.set("resetPwdAC_newPwdEt", "new12");
        tapShows("resetPwdAC_resetBtn", "密码有误");
        phone.set("resetPwdAC_newPwdEt", "newpass1");
        phone.tap("resetPwdAC_sendCodeBtn");
        String code = Phone.smsCode("13500000109");
        phone.set("resetPwdAC_codeEt", code.equals("000000") ? "000001" : "000000");
        tapShows("resetPwdAC_resetBtn", "验证码错误");
        assertEquals("处理中，请稍候...", loading());
        phone.tap("resetPwdAC_BackBtn");
        // A failed reset leaves the password as it was, so newpass1 is refused and oldpass1 still
        // works.
        phone.logIn("13500000109", "newpass1");
        assertEquals("密码错误", phone.lastToast());
        phone.logIn("13500000109", "oldpass1");
        assertEquals("XFAddDeviceActivity", phone.screen());
    }

    /** Jobs 2 and 8: with a bound speaker login opens home; the parent screen logs out and closes every screen. */
    @Test
    public void logInWithSpeakerGoesHomeAndParentScreenLogsOut() throws Exception {
        phone = Phone.atHome("13500000110", "BLUFI_5_1");
        String speaker = SharedPreferencesUtil.getMasterId();
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        assertEquals("13500000110", phone.text("tv_phone"));
        phone.tap("btn_logout");
        assertEquals("XFLaunchActivity", phone.screen());
        assertEquals("退出登录中，请稍候...", loading());
        assertEquals("", SharedPreferencesUtil.getAccountToken());
        assertEquals("", SharedPreferencesUtil.getAccountId());
        phone.tap("btn_login");
        // The phone number survives logout and is filled into the login form.
        assertEquals("13500000110", phone.text("et_phone"));
        // The password atHome registers with, as this login shows.
        phone.set("et_pwd", "secret1");
        phone.tap("btn_login");
        assertEquals("XFMainResourceActivity", phone.screen());
        // The same speaker is current again after logging back in.
        assertEquals(speaker, SharedPreferencesUtil.getMasterId());
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");
        phone.back();
        // After logout, launch is the only screen left, so back leaves none.
        assertNull(phone.screen());
    }

    /** Job 8 on add-device with no speaker: BACK twice within 1.5 s logs out; a slower second press only warns again. */
    @Test
    public void addDeviceLogsOutOnDoubleBack() throws Exception {
        boot().signUp("13500000111", "secret1").logIn("13500000111", "secret1");
        assertEquals("XFAddDeviceActivity", phone.screen());
        phone.back();
        assertEquals("再按一次退出登录", phone.lastToast());
        // 1.6 s is past the 1.5 s window, so the next press only warns again.
        phone.waitFor(1.6);
        phone.back();
        assertEquals("XFAddDeviceActivity", phone.screen());
        assertEquals(2, Collections.frequency(phone.toasts(), "再按一次退出登录"));
        // One second is inside the window, so this press logs out.
        phone.waitFor(1);
        phone.back();
        assertEquals("XFLaunchActivity", phone.screen());
        assertEquals("退出登录中，请稍候...", loading());
        assertEquals("", SharedPreferencesUtil.getAccountToken());
        // The on-screen back button does the same.
        phone.tap("btn_login");
        phone.logIn("13500000111", "secret1");
        // tapShows also checks that the first tap leaves the screen in place.
        tapShows("btn_back", "再按一次退出登录");
        phone.tap("btn_back");
        assertEquals("XFLaunchActivity", phone.screen());
    }
}
