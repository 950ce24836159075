/*
 * Robolectric tests that drive the app's player screen through the Phone helper and check it
 * against the speaker state the Cloud singleton keeps. Each test starts with home(n), which
 * registers, logs in and binds a speaker whose number and id both end in n, so every test has its
 * own account and speaker. Helpers read what the screen shows: playing() from the cover animation
 * and play button, liked() from the like icon, and cover() from the cover's load request.
 * speaker() reads the cloud's state for comparison. tearDown quits the phone after each test, so
 * every test must assign phone first or quit throws a NullPointerException.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.roobo.sdk.cloud.Cloud;
import com.roobo.sdk.resource.bean.CollectionResourceReq;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** Jobs 21-25: the player, a remote control of the speaker. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Filled with the same suffix passed to home, so the mcid names the bound speaker: "3" gives
     * "BLUFI_7_23".
     */
    private static final String PUSH_88 = "{\"mt\":88,\"mcid\":\"BLUFI_7_2%s\"}";
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    private void home(String n) throws Exception {
        // With n = "1" this gives the eleven-digit "13700000201"; the speaker id becomes
        // "BLUFI_7_21".
        String tel = "1370000020" + n;
        // The chain has to run in this order: boot, sign up, log in, then bind, with each call
        // returning the phone for the next.
        phone = new Phone(System.out).boot().signUp(tel, "secret1").logIn(tel, "secret1").bind("BLUFI_7_2" + n);
    }

    /** Home → a tile's album list → album row → track row: the player with that track. */
    private void openTrack(String tile, int album, int track) {
        // album and track are zero-based row positions in the album list and then the track list;
        // the assert makes any wrong navigation fail here rather than later.
        phone.tap(tile);
        phone.item("lv_list", album);
        phone.item("list", track);
        assertEquals("XFPlayerActivity", phone.top().getClass().getSimpleName());
    }

    private void backHome() {
        // Backs out one screen at a time until the home screen is on top, however deep the stack
        // is.
        while (!"XFMainResourceActivity".equals(phone.top().getClass().getSimpleName())) {
            phone.back();
        }
    }

    private boolean shows(String id, int drawable) {
        View v = phone.view(id, 0);
        // Drawables loaded from the same resource share one ConstantState, so comparing identities
        // tells whether this resource is the view's background.
        return v.getBackground().getConstantState() == v.getResources().getDrawable(drawable, null).getConstantState();
    }

    /** Spinning cover and the pause icon. */
    private boolean playing() {
        // A spinning cover counts as playing; the two asserts also require the button to show
        // pause while spinning and play otherwise, so a mismatch fails the test instead of
        // returning.
        boolean spin = phone.view("iv_resourceicon", 0).getAnimation() != null;
        assertEquals(spin, shows("btn_play", R.drawable.player_pause));
        assertEquals(!spin, shows("btn_play", R.drawable.player_play));
        return spin;
    }

    private boolean liked() {
        return shows("iv_like", R.drawable.playlist_item_like);
    }

    /** The image the cover was asked to load. */
    private String cover() throws Exception {
        // Reads the private String field "model" of the object the cover view carries as its tag,
        // which the tests compare with a full cloud image URL.
        Object request = phone.view("iv_resourceicon", 0).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return (String) model.get(request);
    }

    /** The speaker's play state as the cloud keeps it: "status trackId". */
    private static String speaker() {
        // Gives the status alone when the play info has no extras, as "idle", or the status and
        // track id, as "start 10201".
        JsonObject info = Cloud.get().getPlayState().getAsJsonObject().getAsJsonObject("playinfo");
        return info.get("status").getAsString() + (info.has("extras")
                ? " " + info.getAsJsonObject("extras").getAsJsonObject("content").get("id").getAsInt() : "");
    }

    @Test
    public void playerFollowsTheSpeakerOnOpenAndPlaysStops() throws Exception {
        home("1");
        // idle speaker, nothing passed: nothing is played
        phone.tap("btn_goplay");
        assertEquals("XFPlayerActivity", phone.top().getClass().getSimpleName());
        assertFalse(playing());
        assertEquals("idle", speaker());
        phone.back();

        // a track from an album: the idle speaker plays it
        openTrack("ll_default_english", 1, 0);
        assertEquals("Goodnight Moon", phone.text("tv_resourcename"));
        assertEquals("英语晚安故事", phone.text("tv_albumname"));
        assertEquals(Cloud.get().url("/img/album/102.png"), cover());
        assertTrue(playing());
        assertEquals("start 10201", speaker());
        // Each tap on the play button toggles both the screen and the speaker between start and
        // pause for the same track.
        phone.tap("btn_play");
        assertFalse(playing());
        assertEquals("pause 10201", speaker());
        phone.tap("btn_play");
        assertTrue(playing());
        assertEquals("start 10201", speaker());

        // another track while the speaker plays: it replaces the speaker's, titles and cover (S3)
        backHome();
        // Album row 0, track row 2 is track 10103 of album 101; it replaces the playing 10201 on
        // the speaker and on the screen.
        openTrack("ll_default_english", 0, 2);
        assertEquals("C is for Cat", phone.text("tv_resourcename"));
        assertEquals("ABC字母歌", phone.text("tv_albumname"));
        assertEquals(Cloud.get().url("/img/album/101.png"), cover());
        assertTrue(playing());
        assertEquals("start 10103", speaker());

        // nothing passed: the speaker's track, playing or paused
        backHome();
        phone.tap("btn_goplay");
        assertEquals("C is for Cat", phone.text("tv_resourcename"));
        assertEquals("ABC字母歌", phone.text("tv_albumname"));
        assertEquals(Cloud.get().url("/img/album/101.png"), cover());
        assertTrue(playing());
        // Pausing before leaving means the reopened player must show the speaker's paused track
        // rather than start it again.
        phone.tap("btn_play");
        phone.back();
        phone.tap("btn_goplay");
        assertEquals("C is for Cat", phone.text("tv_resourcename"));
        assertFalse(playing());
        assertEquals("pause 10103", speaker());
    }

    @Test
    public void nextPreviousStayInTheAlbumAndLikeFollowsTheTrack() throws Exception {
        home("2");
        // Track 10202 of album 102 is liked before the player opens, so the like icon after next
        // comes from that track.
        Cloud.get().addCollection(Collections.singletonList(new CollectionResourceReq(102, 10202, null)));
        openTrack("ll_default_english", 1, 0);
        assertFalse(liked());

        phone.tap("btn_next");
        // Right after next a dialog is shown and the old title remains; after 1.5 s the dialog is
        // gone and the next track is shown.
        assertNotNull(phone.dialog());
        assertEquals("Goodnight Moon", ((TextView) phone.top().findViewById(R.id.tv_resourcename)).getText().toString());
        phone.waitFor(1.5);
        assertNull(phone.dialog());
        assertEquals("The Little Star", phone.text("tv_resourcename"));
        assertEquals("英语晚安故事", phone.text("tv_albumname"));
        assertEquals("start 10202", speaker());
        assertTrue(liked());
        assertTrue(playing());

        // unlike the liked track by its favourite id, like it again, then the previous track
        phone.tap("iv_like");
        assertEquals("取消收藏成功", phone.lastToast());
        assertFalse(liked());
        // Unliking removes the one liked track, so the count drops to 0.
        assertEquals(0, Cloud.get().getCollectionList(1, 1).getAsJsonObject().get("count").getAsInt());
        phone.tap("iv_like");
        assertEquals("收藏成功", phone.lastToast());
        assertTrue(liked());
        assertEquals(10202, Cloud.get().getCollectionList(1, 1).getAsJsonObject().getAsJsonArray("list")
                .get(0).getAsJsonObject().get("rid").getAsInt());

        phone.tap("btn_preview");
        phone.waitFor(1.5);
        assertEquals("Goodnight Moon", phone.text("tv_resourcename"));
        assertEquals("start 10201", speaker());
        assertFalse(liked());
        phone.tap("iv_like");
        assertEquals("收藏成功", phone.lastToast());
        assertTrue(liked());
        phone.tap("iv_like");
        assertEquals("取消收藏成功", phone.lastToast());
        assertFalse(liked());
        // 10202 stays liked, while 10201 was liked and then unliked, which leaves a count of 1.
        assertEquals(1, Cloud.get().getCollectionList(1, 1).getAsJsonObject().get("count").getAsInt());

        // the first track's previous is still in the album
        phone.tap("btn_preview");
        phone.waitFor(1.5);
        assertEquals("英语晚安故事", phone.text("tv_albumname"));
        assertEquals("start 10206", speaker());
        assertEquals("The Gingerbread Man", phone.text("tv_resourcename"));
    }

    @Test
    public void nextAfterALikedTrackShowsTheNextTracksOwnLike() throws Exception {
        home("5");
        phone.tap("ll_default_english");
        phone.item("lv_list", 1);
        // Likes the first track from the track list before opening it, so the player starts with
        // that track liked.
        phone.tap("item_iv_like", 0);
        assertEquals("收藏成功", phone.lastToast());
        phone.item("list", 0);
        assertTrue(liked());
        phone.tap("btn_next");
        phone.waitFor(1.5);
        assertEquals("The Little Star", phone.text("tv_resourcename"));
        // The next track must show its own unliked state, not carry over the liked icon of the
        // track before.
        assertFalse(liked());
        phone.tap("iv_like");
        assertEquals("收藏成功", phone.lastToast());
        assertTrue(liked());
        // Both tracks are now liked, so the count is 2.
        assertEquals(2, Cloud.get().getCollectionList(1, 10).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    public void pushMt88ShowsWhatTheSpeakerChangedTo() throws Exception {
        home("3");
        openTrack("ll_default_english", 1, 0);
        // the speaker moves on by itself (another member, the speaker's own buttons)
        Cloud.get().playResource(0, 105, 10502);
        phone.push(String.format(PUSH_88, "3"));
        assertEquals("卖火柴的小女孩", phone.text("tv_resourcename"));
        assertEquals("安徒生童话", phone.text("tv_albumname"));
        assertEquals(Cloud.get().url("/img/album/105.png"), cover());
        assertTrue(playing());
        Cloud.get().stopResource(10502);
        // The player reads the stopped state after the push, showing paused and keeping the same
        // title.
        phone.push(String.format(PUSH_88, "3"));
        assertFalse(playing());
        assertEquals("卖火柴的小女孩", phone.text("tv_resourcename"));
        // the player now controls the speaker's track
        phone.tap("btn_play");
        assertEquals("start 10502", speaker());
        assertTrue(playing());
    }

    @Test
    public void speakerAndCloudErrorsAreShown() throws Exception {
        home("4");
        openTrack("ll_default_english", 0, 0);
        Cloud.get().shutdownDevice();
        // Toast count before any errors; later checks count only the toasts added after this
        // point.
        int toasts = phone.toasts().size();
        // a push reads the paused state; errors of the reads stay silent
        phone.push(String.format(PUSH_88, "4"));
        // The push's state read fails silently, and the player still shows paused.
        assertFalse(playing());
        phone.tap("btn_play");
        assertEquals("设备不在线，请检查音箱的网络", phone.lastToast());
        assertFalse(playing());
        // With the device offline, next shows no loading dialog, keeps the current title, and adds
        // one toast, making two together with play.
        phone.tap("btn_next");
        assertNull(phone.dialog());
        assertEquals("设备不在线，请检查音箱的网络", phone.lastToast());
        assertEquals("A is for Apple", phone.text("tv_resourcename"));
        assertEquals(toasts + 2, phone.toasts().size());

        Cloud.get().logout();
        phone.push(String.format(PUSH_88, "4"));
        // After logout the push adds no toast, while the like tap and opening the player each add
        // one, making four in all.
        assertEquals(toasts + 2, phone.toasts().size());
        phone.tap("iv_like");
        assertEquals("登录已失效，请重新登录", phone.lastToast());
        assertFalse(liked());
        backHome();
        phone.tap("btn_goplay");
        assertEquals("登录已失效，请重新登录", phone.lastToast());
        assertEquals(toasts + 4, phone.toasts().size());
    }
}
