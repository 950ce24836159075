/*
 * Robolectric tests of the family member grid and the parent account screen, driven through Phone.
 * members sets up the common start: two accounts are signed up, the first logs in and binds the
 * speaker, which makes it the badged manager, and the member grid is opened from settings.
 * switchTo logs out through the parent screen and logs in as the other account to see the same
 * grid from its side. grid, sheet and name read and drive the grid cells, the action sheet and the
 * one-field name dialog.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 56-63: the family grid with two accounts on one speaker, and the parent account. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    /** Manager a (with b registered too) on a's speaker's member grid. */
    private void members(String a, String b, String speaker) throws Exception {
        // b is signed up first, but only a logs in and binds, so a is the speaker's manager and b
        // is just a registered account that can be invited.
        phone = new Phone(System.out).boot().signUp(b, "secret2").signUp(a, "secret1").logIn(a, "secret1").bind(speaker);
        phone.tap("btn_setting");
        // The quick-button grid's seventh item opens the member grid, as the first test's activity
        // check confirms.
        phone.item("gv_quickbtn", 6);
    }

    /** From the member grid: log out, log in as phoneNo, open its member grid. */
    private void switchTo(String phoneNo, String pwd) throws Exception {
        // Repeats the route that members took to the member grid, this time under the other
        // account.
        phone.back();
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");
        phone.tap("btn_login");
        phone.logIn(phoneNo, pwd);
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 6);
    }

    /** Each cell's name, with "*" after a shown manager badge. */
    private List<String> grid() {
        List<String> cells = new ArrayList<>();
        ViewGroup g = (ViewGroup) phone.view("gv_member", 0);
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Only a VISIBLE badge counts; a hidden or gone badge adds no star.
            boolean badge = c.findViewById(R.id.gv_tv_ismanager).getVisibility() == View.VISIBLE;
            // Until renamed, a member is shown as 用户 plus the last four digits of the number, so
            // 13100010001 appears as 用户0001.
            cells.add(((TextView) c.findViewById(R.id.gv_tv_name)).getText() + (badge ? "*" : ""));
        }
        return cells;
    }

    /** The texts of the open action sheet. */
    private List<String> sheet() {
        List<String> rows = new ArrayList<>();
        ViewGroup items = (ViewGroup) phone.view("xf_sheet_items", 0);
        for (int i = 0; i < items.getChildCount(); i++) {
            rows.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * The same dialog also takes the phone number of someone to invite.
     */
    private void name(String text) throws Exception {
        phone.set("xf_et_name", text);
        phone.tap("xf_btn_confirm");
    }

    @Test
    public void managerSeesMembersAndInviteCell() throws Exception {
        members("13100010001", "13100010002", "BLUFI_10_1");
        assertEquals("XFMemberSettingActivity", phone.top().getClass().getSimpleName());
        // The manager alone sees its own badged cell followed by the invite cell.
        assertEquals(Arrays.asList("用户0001*", "邀请家人"), grid());
        phone.push("{\"mt\":82}");
        assertEquals(Arrays.asList("用户0001*", "邀请家人"), grid());
    }

    @Test
    public void inviteAddsTheSecondAccount() throws Exception {
        members("13100020001", "13100020002", "BLUFI_10_2");
        // While the manager is alone the invite cell is at position 1; an unregistered number is
        // refused and adds nobody.
        phone.item("gv_member", 1);
        name("13100029999");
        assertEquals("该手机号尚未注册", phone.lastToast());
        assertEquals(Arrays.asList("用户0001*", "邀请家人"), grid());
        phone.item("gv_member", 1);
        name("13100020002");
        assertEquals("邀请成功", phone.lastToast());
        assertEquals(Arrays.asList("用户0001*", "用户0002", "邀请家人"), grid());
        // With a second member the invite cell moves to position 2, and inviting the same number
        // again is refused.
        phone.item("gv_member", 2);
        name("13100020002");
        assertEquals("该用户已是设备成员", phone.lastToast());
        switchTo("13100020002", "secret2");
        // A member who is not manager sees the same people but no invite cell.
        assertEquals(Arrays.asList("用户0001*", "用户0002"), grid());
    }

    @Test
    public void renameSelfAndRemarkOthers() throws Exception {
        members("13100030001", "13100030002", "BLUFI_10_3");
        phone.item("gv_member", 1);
        name("13100030002");
        // Tapping one's own cell offers only the rename entry.
        phone.item("gv_member", 0);
        assertEquals(Arrays.asList("修改备注名称"), sheet());
        phone.item("xf_sheet_items", 0);
        name("爸爸");
        assertEquals("修改成功", phone.lastToast());
        // On another member's cell the manager's sheet has three entries, and the rename is at
        // index 1.
        phone.item("gv_member", 1);
        phone.item("xf_sheet_items", 1);
        name("妈妈");
        assertEquals("修改成功", phone.lastToast());
        assertEquals(Arrays.asList("爸爸*", "妈妈", "邀请家人"), grid());
        switchTo("13100030002", "secret2");
        // Renames made by the manager are seen from the other account too.
        assertEquals(Arrays.asList("爸爸*", "妈妈"), grid());
        phone.item("gv_member", 0);
        assertEquals(Arrays.asList("修改备注名称"), sheet());
        phone.item("xf_sheet_items", 0);
        name("老爸");
        assertEquals(Arrays.asList("老爸*", "妈妈"), grid());
        // For a member who is not manager, another's cell also offers only the rename, so it is at
        // index 0.
        phone.item("gv_member", 1);
        phone.item("xf_sheet_items", 0);
        name("小美");
        assertEquals(Arrays.asList("老爸*", "小美"), grid());
        phone.back();
        phone.tap("ll_set_parent");
        // Renaming one's own cell also changes the name on the parent info screen.
        assertEquals("小美", phone.text("tv_name"));
    }

    @Test
    public void handOverTheManagerRole() throws Exception {
        members("13100040001", "13100040002", "BLUFI_10_4");
        phone.item("gv_member", 1);
        name("13100040002");
        phone.item("gv_member", 1);
        assertEquals(Arrays.asList("更改成管理员", "修改备注名称", "移除成员"), sheet());
        // The first entry hands the manager role to the other member, and the former manager loses
        // the invite cell.
        phone.item("xf_sheet_items", 0);
        assertEquals("修改成功", phone.lastToast());
        assertEquals(Arrays.asList("用户0001", "用户0002*"), grid());
        phone.item("gv_member", 1);
        assertEquals(Arrays.asList("修改备注名称"), sheet());
        phone.back();
        switchTo("13100040002", "secret2");
        // The new manager now sees the invite cell and the full three-entry sheet on the former
        // manager's cell.
        assertEquals(Arrays.asList("用户0001", "用户0002*", "邀请家人"), grid());
        phone.item("gv_member", 0);
        assertEquals(Arrays.asList("更改成管理员", "修改备注名称", "移除成员"), sheet());
    }

    @Test
    public void removeAMember() throws Exception {
        members("13100050001", "13100050002", "BLUFI_10_5");
        phone.item("gv_member", 1);
        name("13100050002");
        phone.item("gv_member", 1);
        // Index 2 removes the member.
        phone.item("xf_sheet_items", 2);
        assertEquals("移除成功", phone.lastToast());
        assertEquals(Arrays.asList("用户0001*", "邀请家人"), grid());
        phone.back();
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");
        phone.tap("btn_login");
        phone.logIn("13100050002", "secret2");
        // Once removed, the former member has no speaker and lands on the add-device screen after
        // logging in.
        assertEquals("XFAddDeviceActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void parentInfoAndRename() throws Exception {
        phone = Phone.atHome("13100060001", "BLUFI_10_6");
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        assertEquals("13100060001", phone.text("tv_phone"));
        assertEquals("用户0001", phone.text("tv_name"));
        phone.tap("btn_editname");
        // The rename dialog opens with the current name filled in.
        assertEquals("用户0001", phone.text("xf_et_name"));
        name("小王");
        assertEquals("修改成功!", phone.lastToast());
        assertEquals("小王", phone.text("tv_name"));
        phone.back();
        phone.tap("ll_set_parent");
        // Leaving and reopening shows the stored name.
        assertEquals("小王", phone.text("tv_name"));
        phone.back();
        phone.item("gv_quickbtn", 6);
        // The new name is also what the member grid shows, with the manager badge.
        assertEquals(Arrays.asList("小王*", "邀请家人"), grid());
    }

    /**
     * Each call reopens the reset dialog from the parent screen and fills all three fields before
     * confirming.
     */
    private void password(String old, String pwd, String confirm) throws Exception {
        phone.tap("rl_reset_pwd");
        phone.set("xf_et_old_pwd", old);
        phone.set("xf_et_new_pwd", pwd);
        phone.set("xf_et_confirm_pwd", confirm);
        phone.tap("xf_btn_confirm");
    }

    @Test
    public void changePasswordChecksThenLogsInWithTheNewOne() throws Exception {
        phone = Phone.atHome("13100070001", "BLUFI_10_7");
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        // A five-character value such as 12345 fails the format checks, while the seven-character
        // wrong12 passes the format check and is then refused as the wrong password.
        password("12345", "newpass1", "newpass1");
        assertEquals("旧密码格式有误", phone.lastToast());
        password("secret1", "12345", "12345");
        assertEquals("新密码格式有误", phone.lastToast());
        password("secret1", "newpass1", "newpass2");
        assertEquals("新密码与确认密码不匹配", phone.lastToast());
        password("wrong12", "newpass1", "newpass1");
        assertEquals("原密码错误", phone.lastToast());
        password("secret1", "newpass1", "newpass1");
        assertEquals("修改成功", phone.lastToast());
        // A successful change leaves the user on the parent info screen.
        assertEquals("XFParentInfoSettingActivity", phone.top().getClass().getSimpleName());
        phone.tap("btn_logout");
        phone.tap("btn_login");
        phone.logIn("13100070001", "secret1");
        // The old password no longer logs in, and the new one does.
        assertEquals("密码错误", phone.lastToast());
        phone.logIn("13100070001", "newpass1");
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
    }
}
