/*
 * Robolectric tests of the home screen and the screens it opens, driven through Phone, with the
 * test's own Cloud calls changing server state between pulls. home signs up, logs in and binds a
 * distinct account and speaker for each test, printing everything the app reports into seen so
 * that report can return what appeared since the previous look. banner reads the carousel's
 * current page, rows counts a list's items without its header views, and baby builds a birthday
 * relative to today so the expected age text holds on any run date.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roobo.sdk.cloud.Cloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

/** Jobs 16-20: the home page, a banner's link, a category's albums, an album's tracks, leaving. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Phone phone;
    /**
     * Collects the phone's printed output; report clears it before each look.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    @After
    public void tearDown() {
        phone.quit();
    }

    private void home(String n) throws Exception {
        // n picks the account and the speaker, so "1" gives 13700000101 and BLUFI_7_11.
        String tel = "1370000010" + n;
        phone = new Phone(new PrintStream(seen, true, "UTF-8")).boot().signUp(tel, "secret1").logIn(tel, "secret1").bind("BLUFI_7_1" + n);
    }

    /** What came out of the app since the last look, as the start prints it. */
    private String report() throws Exception {
        seen.reset();
        phone.report();
        return seen.toString("UTF-8");
    }

    private int banner() {
        // The carousel's first child is the ViewPager whose current item is the banner on show.
        return ((ViewPager) ((ViewGroup) phone.view("cycle_view", 0)).getChildAt(0)).getCurrentItem();
    }

    private int rows(String id) {
        ListView l = ((PullToRefreshListView) phone.view(id, 0)).getRefreshableView();
        // Header views are subtracted so that only data rows count.
        return l.getAdapter().getCount() - l.getHeaderViewsCount();
    }

    /** The baby's details as the settings screen sends them, born on the 1st, that many months ago. */
    private static JsonObject baby(String id, int monthsAgo) {
        Calendar c = Calendar.getInstance();
        // Going back monthsAgo months from today and then fixing the day to the 1st gives an age
        // of exactly that many months, so 23 reads 1岁11个月 and 31 reads 2岁7个月.
        c.add(Calendar.MONTH, -monthsAgo);
        JsonObject m = new JsonObject();
        m.addProperty("babyID", id);
        m.addProperty("nickName", "小米");
        m.addProperty("gender", "girl");
        // Calendar months start at zero, hence the +1 in the yyyy-MM-01 text.
        m.addProperty("birthday", String.format("%d-%02d-01", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
        return m;
    }

    @Test
    public void homeShowsSpeakerCatalogBabyAndReloadsOnPull() throws Exception {
        home("1");
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
        assertEquals("小智音箱(在线)", phone.text("tv_devicename", 0));
        assertEquals("英语启蒙", phone.text("tv_default_english", 0));
        assertEquals("儿歌天地", phone.text("tv_default_song", 0));
        // modules from the fourth on are the rows, each with its albums
        assertEquals("睡前故事", phone.text("tv_category_name", 0));
        assertEquals("益智学习", phone.text("tv_category_name", 1));
        assertEquals("睡前晚安故事", phone.text("gv_item_txt", 0));
        assertEquals("ABC字母歌", phone.text("gv_item_txt", 4));
        // With no baby on record, the prompt to fill in the details is shown.
        assertEquals("快去填写宝宝信息", phone.text("tv_baby_info", 0));
        assertEquals("给宝宝最合适的推荐", phone.text("tv_baby_tips", 0));
        // three banners, one every 2 s
        int b = banner();
        phone.waitFor(2);
        // Modulo 3 because the carousel wraps around after the third banner.
        assertEquals((b + 1) % 3, banner());
        phone.waitFor(2);
        assertEquals((b + 2) % 3, banner());

        // a baby born 23 months ago, a renamed speaker: the pull shows both (S1: age across a new year)
        String id = Cloud.get().addBabyInfo(baby("", 23)).getAsJsonObject().get("babyId").getAsString();
        Cloud.get().updateDeviceName("客厅音箱");
        phone.pull("sv_mainresource");
        assertEquals("小米/1岁11个月", phone.text("tv_baby_info", 0));
        assertEquals("多和宝宝说话，每天听几首简单的儿歌。", phone.text("tv_baby_tips", 0));
        assertEquals("客厅音箱(在线)", phone.text("tv_devicename", 0));
        Cloud.get().editBabyInfo(baby(id, 31));
        // Shutting the device down makes the name read offline after the next pull.
        Cloud.get().shutdownDevice();
        phone.pull("sv_mainresource");
        assertEquals("小米/2岁7个月", phone.text("tv_baby_info", 0));
        assertEquals("睡前讲一个小故事，让宝宝试着复述。", phone.text("tv_baby_tips", 0));
        assertEquals("客厅音箱(离线)", phone.text("tv_devicename", 0));
        // The refresh spinner has stopped once the pull is done.
        assertFalse(((PullToRefreshBase<?>) phone.view("sv_mainresource", 0)).isRefreshing());

        // the session is gone: the error is shown, the spinner stops, the page keeps what it had
        Cloud.get().logout();
        phone.pull("sv_mainresource");
        assertEquals("登录已失效，请重新登录", phone.lastToast());
        assertFalse(((PullToRefreshBase<?>) phone.view("sv_mainresource", 0)).isRefreshing());
        assertEquals("客厅音箱(离线)", phone.text("tv_devicename", 0));
    }

    @Test
    public void bannerTapOpensTheShownBannersLink() throws Exception {
        home("2");
        // Links indexed by banner position, so the banner on show when tapped picks the expected
        // URL.
        String[] links = {"english", "culture", "story"};
        // A first report discards whatever was printed before the first tap.
        report();
        int b = banner();
        phone.tap("cycle_view");
        // The tap sends a VIEW intent for the shown banner's link; 2 s later the next banner is on
        // show and its link is the one opened.
        assertTrue(report().contains("intent out: android.intent.action.VIEW https://example.com/ad/" + links[b] + "\n"));
        phone.waitFor(2);
        phone.tap("cycle_view");
        assertTrue(report().contains("intent out: android.intent.action.VIEW https://example.com/ad/" + links[(b + 1) % 3] + "\n"));
        // Opening a link leaves the home activity on top.
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void categoriesListAlbumsAndAlbumsPageTheirTracks() throws Exception {
        home("3");
        // a tile: the category's albums
        phone.tap("ll_default_story");
        assertEquals("XFAlbumListActivity", phone.top().getClass().getSimpleName());
        // Album names carry their track count in brackets.
        assertEquals("安徒生童话(8)", phone.text("lv_item_name", 0));
        assertEquals("睡前晚安故事(6)", phone.text("lv_item_name", 2));
        phone.item("lv_list", 0);
        assertEquals("XFPlayListActivity", phone.top().getClass().getSimpleName());
        assertEquals("安徒生童话", phone.text("tv_title", 0));
        assertEquals("共8首", phone.text("tv_list_count", 0));
        assertEquals("丑小鸭", phone.text("item_tv_name", 0));
        // All 8 tracks fit on one page, so a pull for more only shows the no-more toast.
        assertEquals(8, rows("list"));
        phone.pull("list");
        assertEquals("没有更多加载了！", phone.lastToast());
        assertEquals(8, rows("list"));
        phone.back();
        phone.back();

        // a row's "more": the module's albums; a long album comes in pages of 20
        phone.tap("btn_category_more", 1);
        assertEquals("益智学习", phone.text("tv_title", 0));
        assertEquals("ABC字母歌(26)", phone.text("lv_item_name", 0));
        assertEquals("三字经(8)", phone.text("lv_item_name", 1));
        phone.item("lv_list", 0);
        assertEquals("分类:益智学习", phone.text("tv_category_name", 0));
        assertEquals("共26首", phone.text("tv_list_count", 0));
        // With 26 tracks the first page shows 20, one pull adds the last 6, and the count text
        // stays at the total.
        assertEquals(20, rows("list"));
        phone.pull("list");
        assertEquals(26, rows("list"));
        assertEquals("共26首", phone.text("tv_list_count", 0));
        phone.waitFor(1);
        // Counting toasts shows that the final pull raised one new toast rather than leaving an
        // older one on show.
        int toasts = phone.toasts().size();
        phone.pull("list");
        assertEquals(toasts + 1, phone.toasts().size());
        assertEquals("没有更多加载了！", phone.lastToast());
        assertEquals(26, rows("list"));
        phone.back();
        phone.back();

        // a grid cell on home: that album, under its row's title
        phone.tap("gv_ll", 1);
        assertEquals("安徒生童话", phone.text("tv_title", 0));
        assertEquals("分类:睡前故事", phone.text("tv_category_name", 0));
        assertEquals("共8首", phone.text("tv_list_count", 0));

        // the session is gone: both lists show the error
        phone.back();
        // With the session gone, opening either list still opens its screen and shows the
        // session-expired toast.
        Cloud.get().logout();
        phone.tap("ll_default_song");
        assertEquals("XFAlbumListActivity", phone.top().getClass().getSimpleName());
        assertEquals("登录已失效，请重新登录", phone.lastToast());
        toasts = phone.toasts().size();
        phone.back();
        phone.tap("gv_ll", 0);
        assertEquals("XFPlayListActivity", phone.top().getClass().getSimpleName());
        assertEquals(toasts + 1, phone.toasts().size());
        assertEquals("登录已失效，请重新登录", phone.lastToast());
    }

    @Test
    public void backTwiceWithinTheWindowLeaves() throws Exception {
        home("4");
        // The first back only shows the warning toast and stays on home.
        phone.back();
        assertEquals("再按一次退出", phone.lastToast());
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
        // the window has passed: this press counts as the first again
        phone.waitFor(1.6);
        phone.back();
        // The warning has been shown twice, once for each press that counted as a first press.
        assertEquals(2, phone.toasts().stream().filter("再按一次退出"::equals).count());
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
        // A press 1 s after the warning is inside the window and closes the app, so with the 1.6 s
        // case the window lasts at least 1 s and less than 1.6 s.
        phone.waitFor(1);
        phone.back();
        assertNull(phone.top());
    }
}
