/*
 * Robolectric tests that drive the alarm screens through the Phone helper. Each test makes a new
 * account with a bound speaker at home, then opens the alarm list from the settings quick-button
 * grid. From there it adds, switches, edits or deletes alarms and checks the list rows, the toasts
 * and the empty-list tip. The helpers bundle the tap sequences: tag picks an alarm tag from the
 * name picker, and days toggles repeat-day boxes and confirms them.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TimePicker;

import com.mimevex.a3.xiaozhi.model.AlarmInfoData;
import com.roobo.sdk.cloud.Cloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 46–50: the alarm list, switching, adding, editing and deleting alarms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Set only by alarms(). tearDown calls quit() with no null check, so every test must call
     * alarms() first.
     */
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    /** A new account with speaker BLUFI_9_n, on the alarm list. */
    private void alarms(int n) throws Exception {
        // The phone number ends in n padded to two digits, and the speaker is "BLUFI_9_1" with n
        // appended. For n = 2 that gives 13990000102 and BLUFI_9_12, so each test gets its own
        // account and speaker.
        phone = Phone.atHome(String.format("139900001%02d", n), "BLUFI_9_1" + n);
        phone.tap("btn_setting");
        // Item index 2 of the quick-button grid opens the alarm list, as the first test asserts
        // right after.
        phone.item("gv_quickbtn", 2);
    }

    /**
     * Time, "name,extra" and repeat text of the nth list row, in the order the assertions compare
     * them.
     */
    private List<String> row(int n) {
        return Arrays.asList(phone.text("item_tv_time", n), phone.text("item_tv_nameextra", n), phone.text("item_tv_repeat", n));
    }

    /**
     * VISIBLE while the list is empty and INVISIBLE once an alarm exists, per the assertions in
     * both tests.
     */
    private int tip() {
        return phone.top().findViewById(R.id.tv_addalarm_tip).getVisibility();
    }

    private boolean on(int n) {
        return ((CompoundButton) phone.view("item_tog_open", n)).isChecked();
    }

    /**
     * When the tapped tag leaves a dialog open, btn_save confirms it. item5 opens the name-setting
     * screen instead, so no dialog remains and nothing is saved here.
     */
    private void tag(String item) {
        phone.tap("rl_alarmname");
        phone.tap(item);
        if (phone.dialog() != null) {
            phone.tap("btn_save");
        }
    }

    /**
     * Indexes are 0-based positions of the day boxes: days(0, 2, 4) shows 一  三  五. Each tap
     * toggles a box, so passing a day that is already checked clears it.
     */
    private void days(int... days) {
        phone.tap("rl_repeat");
        for (int d : days) {
            phone.tap("xf_repeat_day", d);
        }
        phone.tap("xf_repeat_confirm");
    }

    @Test
    public void addAlarmsWithEachTagRepeatDaysAndACustomName() throws Exception {
        alarms(1);
        assertEquals("XFAlarmListActivity", phone.top().getClass().getSimpleName());
        assertEquals(View.VISIBLE, tip());
        phone.tap("btn_add");
        // Saving with no tag is refused, and backing out of item5's name screen still leaves no
        // tag.
        phone.tap("btn_save");
        assertEquals("请先添加标签", phone.lastToast());
        phone.tap("rl_alarmname");
        phone.tap("item5");
        assertEquals("XFAlarmNameSetActivity", phone.top().getClass().getSimpleName());
        phone.tap("xf_btn_back");
        phone.tap("btn_save");
        assertEquals("请先添加标签", phone.lastToast());

        phone.set("timepicker", "07:30");
        days(0, 2, 4);
        assertEquals("一  三  五", phone.text("tv_repeatdate", 0));
        phone.tap("rl_alarmname");
        assertTrue(phone.dialog().getWindow().getDecorView().getWidth() > 0);
        phone.tap("btn_back");
        // Each tag replaces the one before it, so item2, the last one, is what gets saved, as
        // row(0) shows below.
        String[][] tags = {{"item1", "起床", "起床时间到啦"}, {"item3", "喝水", "宝宝喝点水吧"},
                {"item4", "休息", "休息时间到了"}, {"item2", "吃饭", "该吃饭咯"}};
        for (String[] t : tags) {
            tag(t[0]);
            assertEquals(t[1], phone.text("tv_alarmname", 0));
            assertEquals(t[2], phone.text("et_alarmextra", 0));
        }
        phone.tap("btn_save");
        assertEquals("添加成功", phone.lastToast());
        assertEquals("XFAlarmListActivity", phone.top().getClass().getSimpleName());
        assertEquals(View.INVISIBLE, tip());
        assertEquals(Arrays.asList("07:30", "吃饭,该吃饭咯", "一  三  五"), row(0));
        assertTrue(on(0));

        // This alarm gets no repeat days, so its repeat column reads "" and it appears after the
        // first alarm at row 1.
        phone.tap("btn_add");
        tag("item5");
        phone.set("xf_et_name", "练琴");
        phone.tap("xf_btn_confirm");
        assertEquals("练琴", phone.text("tv_alarmname", 0));
        phone.set("et_alarmextra", "弹十分钟");
        phone.set("timepicker", "18:05");
        phone.tap("btn_save");
        assertEquals(Arrays.asList("18:05", "练琴,弹十分钟", ""), row(1));
    }

    @Test
    public void switchEditAndDeleteAreReadBackFromTheSpeaker() throws Exception {
        alarms(2);
        phone.tap("btn_add");
        tag("item1");
        phone.set("timepicker", "06:45");
        phone.tap("btn_save");
        // Switching off must survive leaving and reopening the list, which reloads the alarms.
        phone.tap("item_tog_open", 0);
        assertEquals("修改成功", phone.lastToast());
        phone.back();
        phone.item("gv_quickbtn", 2);
        assertFalse(on(0));

        phone.item("list", 0);
        TimePicker picker = (TimePicker) phone.view("timepicker", 0);
        assertEquals(Arrays.asList(6, 45), Arrays.asList(picker.getHour(), picker.getMinute()));
        assertEquals("起床", phone.text("tv_alarmname", 0));
        assertEquals("起床时间到啦", phone.text("et_alarmextra", 0));
        phone.set("timepicker", "07:15");
        // Indexes 5 and 6 are the last two boxes, shown as 六  日. Saving the edit turns the switch
        // back on.
        days(5, 6);
        phone.set("et_alarmextra", "周末睡个懒觉");
        phone.tap("btn_save");
        assertEquals("修改成功", phone.lastToast());
        assertEquals(Arrays.asList("07:15", "起床,周末睡个懒觉", "六  日"), row(0));
        assertTrue(on(0));

        phone.item("list", 0);
        phone.tap("rl_repeat");
        // Reopening the repeat dialog restores the saved days: box 6 is checked.
        assertTrue(((CompoundButton) phone.view("xf_repeat_day", 6)).isChecked());
        phone.tap("xf_repeat_cancel");
        phone.tap("btn_delete");
        assertEquals("删除成功", phone.lastToast());
        assertEquals(0, ((ListView) phone.view("list", 0)).getAdapter().getCount());
        assertEquals(View.VISIBLE, tip());
        phone.tap("btn_add");
        // A new alarm has no delete button.
        assertEquals(View.GONE, phone.top().findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void anAlarmGoneFromTheSpeakerFailsToSwitchOrSave() throws Exception {
        alarms(3);
        phone.tap("btn_add");
        tag("item4");
        phone.tap("btn_save");
        ListView list = (ListView) phone.view("list", 0);
        // Taken from the adapter so the same alarm can be deleted straight through the cloud,
        // bypassing the app.
        String id = ((AlarmInfoData) list.getAdapter().getItem(0)).getAlarmId();
        // Removed from the speaker elsewhere (the same account on another phone).
        Cloud.get().deleteAlarm(Collections.singletonList(id));
        // The failed switch toast comes with the switch reverting to on. Saving the edit is
        // refused and the editor stays open.
        phone.tap("item_tog_open", 0);
        assertEquals("修改失败", phone.lastToast());
        assertTrue("the switch goes back", on(0));
        phone.item("list", 0);
        phone.tap("btn_save");
        assertEquals("闹钟不存在", phone.lastToast());
        assertEquals("XFAddAlarmActivity", phone.top().getClass().getSimpleName());
    }
}
