/*
 * Runs list scenarios end to end through the real screens via Phone: each test signs up a new
 * account bound to its own speaker, seeds that account's cloud through the SDK managers where it
 * needs data, then taps, pulls and goes back while checking row texts, heart images, row counts
 * and the last toast. The read helpers see only what Phone reports as shown. The write helpers
 * (pull, endSession, defaultListsOfTwoPages) end with the app settled, so the next assertion sees
 * the finished state. Each test assigns the phone field before tearDown quits it.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.account.LoginManager;
import com.roobo.sdk.cloud.Cloud;
import com.roobo.sdk.resource.ResourceManager;
import com.roobo.sdk.resource.bean.CollectionResourceReq;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 26–35: album tracks, default lists, the collection and play history, each from its real screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Set by the first line of each test; tearDown finishes its screens so the next test's Phone
     * starts with no activities open.
     */
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    // ---- what the user sees ----

    /** The texts of the shown views with that id, top to bottom. */
    static List<String> texts(Phone phone, String id) {
        // Grows n until Phone.text throws IllegalArgumentException, which Phone.view raises once n
        // passes the number of shown views with that id. The result therefore holds only shown
        // views in depth-first order, never rows scrolled away, and is empty when none is shown.
        List<String> out = new ArrayList<>();
        for (int n = 0; ; n++) {
            try {
                out.add(phone.text(id, n));
            } catch (IllegalArgumentException e) {
                return out;
            }
        }
    }

    /** Whether the heart drawn (the image over the background) is the liked one. */
    static boolean liked(Phone phone, String id, int n) {
        ImageView v = (ImageView) phone.view(id, n);
        // An ImageView may carry the heart as its image or only as its background; the image wins
        // when set, so a background under a set image is not what gets checked.
        Drawable d = v.getDrawable() != null ? v.getDrawable() : v.getBackground();
        // Robolectric's shadow remembers which resource a drawable was inflated from, so the check
        // compares resource ids rather than pixels.
        return shadowOf(d).getCreatedFromResId() == R.drawable.playlist_item_like;
    }

    /**
     * Null when no toast has been shown yet; otherwise the newest, even if an earlier step showed
     * it.
     */
    static String lastToast(Phone phone) {
        List<String> t = phone.toasts();
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /** A list picked in the add dialog at once, before the lists have arrived, does nothing; picked again, it adds. */
    static void addBeforeTheListsArrive(Phone phone, String add, int row, String list) {
        // Both clicks run without a settle between them, so the list row is tapped while the
        // dialog's request for the lists is still unanswered. This needs the dialog to open within
        // the first click.
        phone.view(add, row).performClick();
        phone.view(list, 0).performClick();
        // Only now are the replies delivered. The assertion then checks that the early pick
        // neither closed the dialog nor added anything.
        phone.settle();
        assertNotNull("the dialog stays", phone.dialog());
        // The second pick goes through tap, which settles, so the add reply and its toast have
        // arrived before the check.
        phone.tap(list);
        assertEquals("添加成功", lastToast(phone));
    }

    /** The one new toast that the step shows. */
    private String newToast(Runnable step) {
        // Counting before and after makes a step that shows no toast, or two, fail here instead of
        // passing on an older toast.
        int before = phone.toasts().size();
        step.run();
        assertEquals(before + 1, phone.toasts().size());
        return lastToast(phone);
    }

    /** Rows the list holds (its header left out), shown or scrolled away. */
    private int rows() {
        ListView list = ((PullToRefreshListView) phone.view("list", 0)).getRefreshableView();
        // The adapter of a ListView with headers counts them too; with one header and 20 tracks
        // getCount is 21 and this returns 20.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** A pull, then the wait for its spinner to end. */
    private void pull() {
        phone.pull("list");
        // waitFor moves the clock 1.5 s in 100 ms steps with a settle after each, long enough for
        // the refresh spinner to finish before rows are counted.
        phone.waitFor(1.5);
    }

    // ---- the world around the app: the same account's cloud, reached as the app reaches it ----

    private static final ResultListener MUST = new ResultListener() {
        @Override
        public void onSuccess(ResultSupport result) {
        }

        @Override
        public void onError(int code, String message) {
            fail(message);
        }
    };

    private ResourceManager cloud() {
        // A fresh manager on the test application context for each seeding call; it reaches the
        // account the app is logged in with.
        return new ResourceManager(RuntimeEnvironment.getApplication());
    }

    /** The session ends (the account logged out elsewhere): every later call is refused. */
    static void endSession(Phone phone) {
        // Logging out through the SDK ends the session the app shares, so later app requests get
        // the session-ended reply; settle lets the app handle whatever the logout triggers.
        new LoginManager(RuntimeEnvironment.getApplication()).logout(MUST);
        phone.settle();
    }

    /** Twenty more tracks in the English list (24 in all, two pages), then the default lists open. */
    private void defaultListsOfTwoPages() {
        ArrayList<Integer> abc = new ArrayList<>();
        // i from 4 to 23 gives 20 ids, 10104 to 10123. Together with the list's existing tracks
        // this makes 24, i.e. a full first page of 20 and a second of 4.
        for (int i = 4; i <= 23; i++) {
            abc.add(10100 + i);
        }
        cloud().addCustomResource(abc, 201, MUST);
        settings(10);
    }

    /**
     * Opens the settings screen and taps a tile of its quick-button grid; these tests use 8 for
     * the history, 9 for the collection and 10 for the default lists.
     */
    private void settings(int tile) {
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", tile);
    }

    @Test
    public void albumTracksCollectLikeAddAndPlay() throws Exception {
        // Each test uses its own account and speaker name, so cloud data seeded or changed by one
        // test does not show up in another.
        phone = Phone.atHome("13800000821", "BLUFI_8_21");
        phone.tap("gv_ll", 0);
        assertEquals("睡前晚安故事", phone.text("tv_title"));
        // Collect, uncollect, collect: the album ends collected, which the album tab of the
        // collection checks later.
        phone.tap("btn_collectalbum");
        assertEquals("收藏成功", lastToast(phone));
        phone.tap("btn_collectalbum");
        assertEquals("取消收藏成功", lastToast(phone));
        phone.tap("btn_collectalbum");
        assertEquals("收藏成功", lastToast(phone));

        // Row 0 is liked and unliked and row 1 liked, so the collection's track tab later holds
        // only row 1's track.
        phone.tap("item_iv_like", 0);
        assertEquals("收藏成功", lastToast(phone));
        assertTrue(liked(phone, "item_iv_like", 0));
        phone.tap("item_iv_like", 0);
        assertFalse(liked(phone, "item_iv_like", 0));
        phone.tap("item_iv_like", 1);
        assertTrue(liked(phone, "item_iv_like", 1));

        addBeforeTheListsArrive(phone, "item_iv_collect", 2, "default_dialog_tonghua_layout");
        assertNull(phone.dialog());

        // Tapping a track row opens the player on that track; the two backs return from the player
        // and then the album screen.
        phone.item("list", 0);
        assertEquals("XFPlayerActivity", phone.screen());
        assertEquals("月亮船", phone.text("tv_resourcename"));
        phone.back();
        phone.back();

        // the collection and the default list show what was put there
        settings(9);
        assertEquals(Arrays.asList("小熊的晚安"), texts(phone, "item_tv_name"));
        phone.tap("btn_album");
        assertEquals(Arrays.asList("睡前晚安故事"), texts(phone, "item_tv_name"));
        phone.back();
        // The settings screen is under the collection again after back, so the grid is tapped
        // directly without btn_setting.
        phone.item("gv_quickbtn", 10);
        phone.tap("btn_story");
        assertEquals("星星的秘密", texts(phone, "item_tv_name").get(0));
    }

    @Test
    public void albumTracksErrorsAfterTheSessionEnds() throws Exception {
        phone = Phone.atHome("13800000822", "BLUFI_8_22");
        phone.tap("gv_ll", 0);
        // The add dialog is opened while the session is live, so its lists load; only the add
        // itself then meets the ended session.
        phone.tap("item_iv_collect", 0);
        endSession(phone);
        phone.tap("default_dialog_yingyu_layout");
        assertEquals("添加资源到自定义专辑失败", lastToast(phone));
        assertNotNull("the dialog stays", phone.dialog());
        phone.tap("default_dialog_close_btn");
        assertNull(phone.dialog());

        // Opening the dialog again asks for the lists, which now fails; it is closed so the heart
        // below can be tapped.
        phone.tap("item_iv_collect", 0);
        assertEquals("获取自定义专辑失败", lastToast(phone));
        phone.tap("default_dialog_close_btn");
        phone.tap("item_iv_like", 0);
        assertEquals("收藏失败", lastToast(phone));
        assertFalse(liked(phone, "item_iv_like", 0));
        // The album collect button reports the ended session itself rather than a plain failure
        // toast.
        phone.tap("btn_collectalbum");
        assertEquals("登录已失效，请重新登录", lastToast(phone));
    }

    @Test
    public void defaultListsBrowseLikeTrimAndPlay() throws Exception {
        phone = Phone.atHome("13800000823", "BLUFI_8_23");
        defaultListsOfTwoPages();
        assertEquals("XFDefaultPlayListActivity", phone.screen());
        // The screen opens on the English tab, whose button is disabled while it is the one shown.
        assertFalse(phone.view("btn_english", 0).isEnabled());
        // First page 20 rows; one pull brings the second page of 4 (24); another finds nothing
        // more, and the count stays.
        assertEquals(20, rows());
        pull();
        assertEquals(24, rows());
        pull();
        assertEquals("没有更多加载了！", lastToast(phone));
        assertEquals(24, rows());

        phone.tap("btn_culture");
        assertEquals(Arrays.asList("人之初 性本善", "静夜思", "春晓"), texts(phone, "item_tv_name"));
        phone.tap("item_iv_like", 1);
        assertEquals("收藏成功", lastToast(phone));
        assertTrue(liked(phone, "item_iv_like", 1));
        phone.tap("item_iv_like", 1);
        assertFalse(liked(phone, "item_iv_like", 1));
        // Deleting row 0 moves the remaining tracks up; row 1 is then the last of the two, which
        // the player shows.
        phone.tap("item_iv_delete", 0);
        assertEquals(Arrays.asList("静夜思", "春晓"), texts(phone, "item_tv_name"));
        phone.item("list", 1);
        assertEquals("春晓", phone.text("tv_resourcename"));
        phone.back();
        phone.back();

        // reopened, the list is as trimmed, and the unliked track is not in the collection
        phone.item("gv_quickbtn", 10);
        phone.tap("btn_culture");
        assertEquals(Arrays.asList("静夜思", "春晓"), texts(phone, "item_tv_name"));
        phone.back();
        // The collection is empty because the only like in this test was undone.
        phone.item("gv_quickbtn", 9);
        assertEquals(0, rows());
    }

    @Test
    public void defaultListRowsKeepTheirOwnTrackAndHeart() throws Exception {
        phone = Phone.atHome("13800000826", "BLUFI_8_26");
        settings(10);
        phone.tap("btn_culture");
        // Row 1 is liked before row 0 is deleted, so after the delete the liked track sits at row
        // 0 and its heart must move with it.
        phone.tap("item_iv_like", 1);
        phone.tap("item_iv_delete", 0);
        assertEquals(Arrays.asList("静夜思", "春晓"), texts(phone, "item_tv_name"));
        assertTrue(liked(phone, "item_iv_like", 0));
        assertFalse(liked(phone, "item_iv_like", 1));
        // two deletes before the first reply: each takes its own row
        phone.view("item_iv_delete", 0).performClick();
        phone.view("item_iv_delete", 1).performClick();
        phone.settle();
        assertEquals(0, rows());
    }

    @Test
    public void failedLoadsAreShownAndAskedForAgain() throws Exception {
        phone = Phone.atHome("13800000827", "BLUFI_8_27");
        defaultListsOfTwoPages();
        endSession(phone);
        String ended = "登录已失效，请重新登录";
        // After the session ends each pull must raise exactly one session-ended toast and stop its
        // spinner, so the list can be pulled again.
        assertEquals(ended, newToast(this::pull));
        assertFalse(((PullToRefreshListView) phone.view("list", 0)).isRefreshing());
        assertEquals(ended, newToast(this::pull));
        phone.back();
        phone.item("gv_quickbtn", 10);
        phone.tap("btn_culture");                     // no lists came: the tab asks nothing
        assertEquals("XFDefaultPlayListActivity", phone.screen());
        phone.back();

        // Opening the collection loads its first page at once, so the toast comes from the open
        // itself.
        assertEquals(ended, newToast(() -> phone.item("gv_quickbtn", 9)));
        assertEquals(ended, newToast(this::pull));
        assertFalse(((PullToRefreshListView) phone.view("list", 0)).isRefreshing());
        phone.back();
        phone.back();

        // Opening an album likewise fails on its first load, and a pull there fails the same way.
        assertEquals(ended, newToast(() -> phone.tap("gv_ll", 0)));
        assertEquals(ended, newToast(this::pull));
    }

    @Test
    public void collectionPagesPlaysAddsAndRemoves() throws Exception {
        phone = Phone.atHome("13800000824", "BLUFI_8_24");
        ArrayList<CollectionResourceReq> favs = new ArrayList<>();
        // 21 tracks of kind 101 (ids 10101 to 10121) plus one entry of kind 105, which the album
        // tab later shows as the single album.
        for (int i = 1; i <= 21; i++) {
            favs.add(new CollectionResourceReq(101, 10100 + i, "aires"));
        }
        favs.add(new CollectionResourceReq(105, 0));
        cloud().addCollection(favs, MUST);
        settings(9);
        // Tracks page at 20: 20 rows, then 21 after one pull, then the no-more toast.
        assertEquals(20, rows());
        pull();
        assertEquals(21, rows());
        pull();
        assertEquals("没有更多加载了！", lastToast(phone));

        assertEquals("U is for Umbrella", texts(phone, "item_tv_name").get(0));
        // Removing the top row shifts the next track up and leaves 20 rows.
        phone.tap("item_iv_delete", 0);
        assertEquals("T is for Tiger", texts(phone, "item_tv_name").get(0));
        assertEquals(20, rows());

        addBeforeTheListsArrive(phone, "item_iv_add", 0, "default_dialog_erge_layout");
        phone.item("list", 0);
        assertEquals("T is for Tiger", phone.text("tv_resourcename"));
        phone.back();

        // The album tab lists the one kind-105 entry; tapping it opens that album's track screen.
        phone.tap("btn_album");
        assertEquals(Arrays.asList("安徒生童话"), texts(phone, "item_tv_name"));
        phone.item("list", 0);
        assertEquals("XFPlayListActivity", phone.screen());
        assertEquals("安徒生童话", phone.text("tv_title"));
        phone.back();

        endSession(phone);
        // The delete fails once the session has ended, so the single album row stays.
        phone.tap("item_iv_delete", 0);
        assertEquals("取消收藏失败", lastToast(phone));
        assertEquals(1, rows());
    }

    @Test
    public void historyShowsWhatTheSpeakerPlayed() throws Exception {
        phone = Phone.atHome("13800000825", "BLUFI_8_25");
        // A new account has no history, so the list opens empty.
        settings(8);
        assertEquals(0, rows());
        // played after the list said there is no more: a pull only says so, it asks nothing
        cloud().playResource(0, 108, 10801, MUST);
        pull();
        assertEquals("没有更多加载了！", lastToast(phone));
        assertEquals(0, rows());
        phone.back();

        // Eleven plays (10102 to 10112) plus the earlier 10801 make 12 entries. History pages hold
        // 10, so one pull adds the last 2.
        for (int i = 2; i <= 12; i++) {
            cloud().playResource(0, 101, 10100 + i, MUST);
        }
        phone.settle();
        phone.item("gv_quickbtn", 8);
        assertEquals(10, rows());
        // The most recent play is on top: row 0 is the last track played and row 1 the one before
        // it.
        assertEquals("L is for Lion", texts(phone, "item_tv_name").get(0));
        pull();
        assertEquals(12, rows());
        pull();
        assertEquals("没有更多加载了！", lastToast(phone));
        assertEquals(12, rows());

        phone.tap("item_iv_like", 0);
        assertEquals("收藏成功", lastToast(phone));
        assertTrue(liked(phone, "item_iv_like", 0));
        // an unlike (by the row's track id) leaves the collection; liked again for what follows
        phone.tap("item_iv_like", 0);
        assertFalse(liked(phone, "item_iv_like", 0));
        // Reads the count from the cloud directly, proving the unlike removed the track and not
        // only the drawn heart.
        assertEquals(0, Cloud.get().getCollectionList(1, 1).getAsJsonObject().get("count").getAsInt());
        phone.tap("item_iv_like", 0);
        assertTrue(liked(phone, "item_iv_like", 0));
        // The liked row is also added to a default list, so both the collection and that list's
        // tab show it first below.
        addBeforeTheListsArrive(phone, "item_iv_collect", 0, "default_dialog_guoxue_layout");
        phone.item("list", 1);
        assertEquals("K is for Kite", phone.text("tv_resourcename"));
        phone.back();
        phone.back();

        phone.item("gv_quickbtn", 9);
        assertEquals("L is for Lion", texts(phone, "item_tv_name").get(0));
        phone.back();
        phone.item("gv_quickbtn", 10);
        phone.tap("btn_culture");
        assertEquals("L is for Lion", texts(phone, "item_tv_name").get(0));
    }
}
