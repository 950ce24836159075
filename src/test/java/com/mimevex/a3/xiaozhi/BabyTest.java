/*
 * Robolectric tests for the baby profile: adding it from the home card, editing it from settings,
 * and the growth tips and content cards it drives. Birthdays are set in January of past years, so
 * the expected age depends only on the current month. age() builds that expected text from a
 * calendar read once when the class loads. The name and birthday helpers each open their dialog,
 * fill it in and confirm.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Checkable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

/** Jobs 53-55: the baby's profile and its growth tips. */
@RunWith(RobolectricTestRunner.class)
public class BabyTest {
    /**
     * Read once per class. Calendar.MONTH is 0-based, hence the +1 that makes MONTH run from 1 to
     * 12.
     */
    private static final Calendar NOW = Calendar.getInstance();
    private static final int YEAR = NOW.get(Calendar.YEAR), MONTH = NOW.get(Calendar.MONTH) + 1;
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    private boolean checked(String id) {
        return ((Checkable) phone.view(id, 0)).isChecked();
    }

    /** The age shown for a birthday in January, years ago (the birth month is never ahead). */
    private static String age(int years) {
        // A January birth leaves MONTH - 1 extra months. In March age(3) is "3岁2个月"; in January
        // the months part is dropped, giving "3岁".
        return years + "岁" + (MONTH > 1 ? (MONTH - 1) + "个月" : "");
    }

    private void name(String name) throws Exception {
        phone.tap("btn_editname");
        phone.set("xf_et_name", name);
        phone.tap("xf_btn_confirm");
    }

    /**
     * Locale.US keeps the digits ASCII, for example "2021-01-05".
     */
    private void birthday(int y, int m, int d) throws Exception {
        phone.tap("btn_editage");
        phone.set("xf_picker_date", String.format(Locale.US, "%d-%02d-%02d", y, m, d));
        phone.tap("xf_picker_confirm");
    }

    /** From home with no baby: adds a boy born on January 1st, years ago. */
    private void addBaby(String name, int years) throws Exception {
        // No gender is tapped, so the baby keeps the default boy, which the edit test then checks.
        phone.tap("ll_baby_info");
        name(name);
        birthday(YEAR - years, 1, 1);
        phone.tap("tv_save");
    }

    @Test
    public void addTheBabyFromTheHomeCard() throws Exception {
        phone = Phone.atHome("13100080001", "BLUFI_10_8");
        phone.tap("ll_baby_info");
        assertEquals("XFBabyInfoSettingActivity", phone.top().getClass().getSimpleName());
        // Name is checked before age: the name toast comes first, then the age toast once a name
        // is set.
        phone.tap("tv_save");
        assertEquals("请先给宝宝添加名字吧", phone.lastToast());
        name("豆豆");
        assertEquals("豆豆", phone.text("tv_nickname"));
        phone.tap("tv_save");
        assertEquals("请先给宝宝设置年龄吧", phone.lastToast());
        birthday(YEAR - 3, 1, 15);
        assertEquals(age(3), phone.text("tv_age"));
        // Girl and boy exclude each other.
        phone.tap("btn_girl");
        assertFalse(checked("btn_boy"));
        phone.tap("tv_save");
        assertEquals("添加宝宝信息成功", phone.lastToast());
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
        // The home card joins name and age with "/".
        assertEquals("豆豆/" + age(3), phone.text("tv_baby_info"));
    }

    @Test
    public void editTheBabyFromSettings() throws Exception {
        phone = Phone.atHome("13100090001", "BLUFI_10_9");
        addBaby("豆豆", 3);
        phone.tap("btn_setting");
        // Settings joins name, age and the gender label with full-width commas.
        assertEquals("豆豆，" + age(3) + "，小王子", phone.text("tv_baby_info"));
        phone.tap("ll_set_babyinfo");
        assertEquals("豆豆", phone.text("tv_nickname"));
        assertEquals(age(3), phone.text("tv_age"));
        assertTrue(checked("btn_boy"));
        // A birthday of today is refused with the same toast as no age at all.
        birthday(YEAR, MONTH, NOW.get(Calendar.DAY_OF_MONTH));
        phone.tap("tv_save");
        assertEquals("请先给宝宝设置年龄吧", phone.lastToast());
        name("小豆");
        birthday(YEAR - 1, 1, 1);
        phone.tap("btn_girl");
        phone.tap("tv_save");
        assertEquals("修改宝宝信息成功", phone.lastToast());
        assertEquals("XFSettingActivity", phone.top().getClass().getSimpleName());
        assertEquals("小豆，" + age(1) + "，小公主", phone.text("tv_baby_info"));
    }

    @Test
    public void growthTipsAndAContentCardOpeningThePlayer() throws Exception {
        phone = Phone.atHome("13100100001", "BLUFI_10_10");
        addBaby("豆豆", 5);
        // Read on the home card before opening the profile, so the two screens are shown to carry
        // the same tips.
        String tips = phone.text("tv_baby_tips");
        phone.tap("ll_baby_info");
        assertFalse(tips.isEmpty());
        assertEquals(tips, phone.text("tv_baby_tips"));
        assertFalse(phone.text("tv_baby_desc").isEmpty());
        // The second resource card's title must match the title on the player it opens.
        String title = phone.text("tv_resourcename", 1);
        phone.item("ll_resource", 1);
        assertEquals("XFPlayerActivity", phone.top().getClass().getSimpleName());
        assertEquals(title, phone.text("tv_resourcename"));
    }
}
