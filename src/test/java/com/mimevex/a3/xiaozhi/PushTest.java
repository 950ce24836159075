/*
 * Robolectric tests of how the app handles pushes: mt 6000 for chat, 66 for being added to a
 * speaker, and 71 for being removed. push() builds the JSON that phone.push delivers, rows() reads
 * message texts back from the chat list, and arrives() checks the pattern shared by 66 and 71: an
 * immediate toast with the screen unchanged, then, after a delay, the old screen destroyed and a
 * new one on top. The tests check where each push leads, the stored master id, and the
 * notifications posted.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mimevex.a3.xiaozhi.model.ImMessageBean;
import com.mimevex.a3.xiaozhi.view.XFAddDeviceActivity;
import com.mimevex.a3.xiaozhi.view.XFChatActivity;
import com.mimevex.a3.xiaozhi.view.XFMainResourceActivity;
import com.mimevex.xfbg.charlestool.XFCharlesTool;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.cloud.Cloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 71–73: chat pushes, removed from and added to a speaker by its manager. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    private static String push(int mt, String content, String mcid) {
        // content and mcid go into the JSON without escaping, so they must hold no double quote or
        // backslash.
        return "{\"mt\":" + mt + ",\"aps\":{\"content\":\"" + content + "\"},\"mcid\":\"" + mcid + "\"}";
    }

    private List<String> rows() {
        // Unwraps the pull-to-refresh view to its inner list's adapter and keeps only message
        // items, skipping any other rows it holds.
        ListAdapter a = ((PullToRefreshListView) phone.view("list", 0)).getRefreshableView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof ImMessageBean.MessageItem) {
                out.add(((ImMessageBean.MessageItem) a.getItem(i)).getContent());
            }
        }
        return out;
    }

    @Test
    public void chatPushElsewherePostsOneNotificationThatOpensTheChat() throws Exception {
        phone = Phone.atHome("13110000201", "BLUFI_11_6");
        phone.push(push(6000, "宝宝给你发来一条语音", "BLUFI_11_6"));
        List<Notification> notes = phone.notifications();
        // A chat push away from the chat posts exactly one notification and leaves the home screen
        // on top.
        assertEquals(1, notes.size());                                   // S16
        assertEquals("咘咘噔微聊", notes.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("宝宝给你发来一条语音", notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(phone.top() instanceof XFMainResourceActivity);

        // Opening the posted notification brings the chat screen to the top.
        phone.note(1);
        assertTrue(phone.top() instanceof XFChatActivity);
    }

    @Test
    public void chatPushWithTheChatOnTopReloadsIt() throws Exception {
        phone = Phone.atHome("13110000202", "BLUFI_11_7");
        phone.tap("btn_gochat");
        phone.waitFor(1.2);
        phone.set("et_content", "草稿");
        // The push with the chat on top clears the draft, and the reload of an empty history ends
        // in the no-more-messages toast.
        phone.push(push(6000, "新消息", "BLUFI_11_7"));           // empty history (S12)
        assertEquals("", phone.text("et_content"));
        phone.waitFor(1.2);
        assertEquals("没有更多消息了!", phone.lastToast());

        phone.set("et_content", "你好");
        phone.tap("btn_send");
        phone.waitFor(1.2);
        // A message sent through the cloud by the same account; after the next push the list holds
        // both messages in order and no notification is posted.
        Cloud.get().sendTTSText("我在路上");       // the same account, from another phone
        phone.set("et_content", "草稿");
        phone.push(push(6000, "新消息", "BLUFI_11_7"));
        phone.waitFor(1.2);
        assertEquals("", phone.text("et_content"));
        assertEquals(List.of("你好", "我在路上"), rows());
        assertEquals(0, phone.notifications().size());
    }

    private void logOut() {
        phone.tap("btn_setting");
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");
    }

    /** From the launch screen. */
    private void logIn(String no) throws Exception {
        phone.tap("btn_login");
        phone.logIn(no, "secret1");
    }

    private void members() {
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 6);
    }

    /** After the push, the toast; 1.5 s later every screen is closed and a fresh one opens. */
    private Activity arrives(String json, String toast) {
        // The toast comes at once with the same screen on top; 1.6 s covers the 1.5 s delay, after
        // which that screen is destroyed and a new one is shown.
        Activity before = phone.top();
        phone.push(json);
        assertEquals(toast, phone.lastToast());
        assertSame(before, phone.top());
        phone.waitFor(1.6);
        assertTrue(before.isDestroyed());
        assertNotSame(before, phone.top());
        return phone.top();
    }

    @Test
    public void addedToASpeakerThenRemovedFromIt() throws Exception {
        String member = "13110000203", manager = "13110000204";
        // The member binds BLUFI_11_8, then the manager binds BLUFI_11_9 and invites the member by
        // phone number from member row 1.
        phone = new Phone(System.out).boot().signUp(member, "secret1").logIn(member, "secret1").bind("BLUFI_11_8");
        logOut();
        phone.signUp(manager, "secret1").logIn(manager, "secret1").bind("BLUFI_11_9");
        members();
        phone.item("gv_member", 1);
        phone.set("xf_et_name", member);
        phone.tap("xf_btn_confirm");
        assertEquals("邀请成功", phone.lastToast());
        phone.tap("btn_back");
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");

        logIn(member);
        assertEquals("BLUFI_11_8", SharedPreferencesUtil.getMasterId());
        // A 66 push naming BLUFI_11_9 makes it both the master id and the last device id; the next
        // 66 push, with an empty mcid, sets both back to BLUFI_11_8.
        Activity home = arrives(push(66, "您已被添加到新设备", "BLUFI_11_9"), "您已被添加到新设备");
        assertTrue(home instanceof XFMainResourceActivity);               // M1
        assertEquals("BLUFI_11_9", SharedPreferencesUtil.getMasterId());
        assertEquals("BLUFI_11_9", XFCharlesTool.getInstance().getLastDeviceId());   // S15
        arrives(push(66, "您已被添加到新设备", ""), "您已被添加到新设备");
        assertEquals("BLUFI_11_8", SharedPreferencesUtil.getMasterId());
        assertEquals("BLUFI_11_8", XFCharlesTool.getInstance().getLastDeviceId());

        logOut();
        logIn(manager);
        members();
        phone.item("gv_member", 1);
        // Sheet row 2 removes the member from the manager's speaker.
        phone.item("xf_sheet_items", 2);                                  // 移除成员
        assertEquals("移除成功", phone.lastToast());
        phone.tap("btn_back");
        phone.tap("ll_set_parent");
        phone.tap("btn_logout");

        logIn(member);
        // After removal, the 71 push returns the member to home with BLUFI_11_8 as master id.
        home = arrives(push(71, "您已被管理员移出设备", "BLUFI_11_9"), "您已被管理员移出设备");
        assertTrue(home instanceof XFMainResourceActivity);
        assertEquals("BLUFI_11_8", SharedPreferencesUtil.getMasterId());
    }

    @Test
    public void pushesReachTheAppWithNoScreenOpen() throws Exception {
        phone = Phone.atHome("13110000206", "BLUFI_11_20");
        // With every screen closed, a chat push still posts a notification, and a 71 push still
        // shows its toast and then opens home.
        phone.quit();
        phone.push(push(6000, "宝宝给你发来一条语音", "BLUFI_11_20"));
        assertEquals(1, phone.notifications().size());
        phone.push(push(71, "您已被管理员移出设备", "BLUFI_11_20"));
        assertEquals("您已被管理员移出设备", phone.lastToast());
        phone.waitFor(1.6);
        assertTrue(phone.top() instanceof XFMainResourceActivity);
    }

    @Test
    public void pushesWithNoSpeakerLeadToAddDevice() throws Exception {
        phone = new Phone(System.out).boot().signUp("13110000205", "secret1").logIn("13110000205", "secret1");
        // With no speaker bound, both removal and addition pushes end on the add-device screen,
        // and the master id stays empty.
        assertTrue(phone.top() instanceof XFAddDeviceActivity);
        assertTrue(arrives(push(71, "您已被管理员移出设备", "BLUFI_11_9"), "您已被管理员移出设备") instanceof XFAddDeviceActivity);
        assertEquals("", SharedPreferencesUtil.getMasterId());
        assertTrue(arrives(push(66, "您已被添加到新设备", ""), "您已被添加到新设备") instanceof XFAddDeviceActivity);
    }
}
