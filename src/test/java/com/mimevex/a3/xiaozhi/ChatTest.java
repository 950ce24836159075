/*
 * Robolectric tests that drive the chat screen through Phone and read the results back from the
 * list adapter, the toasts, the files under recorder_audios and the bytes sent to the audio
 * output. Most tests reach the chat through chat, then act with taps, holds, pulls and typed text.
 * Audio output is captured by registering speakerOut with ShadowAudioTrack, which appends a copy
 * of each written chunk to played. tearDown removes that listener and quits the phone after every
 * test. Work that finishes off the main thread is awaited with until, which sleeps in real time
 * and settles the phone between checks, while size and all read played under its lock.
 */
package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.media.AudioTrack;
import android.media.AudioFormat;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mimevex.a3.xiaozhi.model.ImMessageBean;
import com.mimevex.a3.xiaozhi.view.XFChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 64–70: reading the chat, older messages, input modes, text and voice messages, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Phone phone;

    /** What the app writes to the phone's audio output, chunk by chunk. */
    private final List<byte[]> played = new ArrayList<>();
    /**
     * Called on whichever thread writes to the AudioTrack, so chunks are added under the list's
     * own lock. Each chunk is cloned so a stored chunk cannot change if the writer refills its
     * buffer.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerOut = (AudioTrack t, byte[] data, AudioFormat f) -> {
        synchronized (played) {
            played.add(data.clone());
        }
    };

    @After
    public void tearDown() {
        // The listener is registered statically with ShadowAudioTrack, so it has to be removed
        // here or it would go on collecting audio in later tests.
        ShadowAudioTrack.removeAudioDataListener(speakerOut);
        phone.quit();
    }

    /**
     * Starts on the home screen for phoneNo with speaker bound, opens the chat and waits 1.2 s so
     * the first history load has landed before any row or toast is read.
     */
    private Phone chat(String phoneNo, String speaker) throws Exception {
        phone = Phone.atHome(phoneNo, speaker);
        phone.tap("btn_gochat");
        phone.waitFor(1.2);
        return phone;
    }

    /** The chat rows, top to bottom, as the user reads them (a voice row as "voice N''"). */
    private List<String> rows() {
        // Reads the inner ListView's adapter rather than its child views, so rows not yet laid out
        // still count; items that are not MessageItem, such as the header, are skipped.
        ListAdapter a = ((PullToRefreshListView) phone.view("list", 0)).getRefreshableView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof ImMessageBean.MessageItem) {
                ImMessageBean.MessageItem m = (ImMessageBean.MessageItem) a.getItem(i);
                // Type 1 is shown by its text; any other type is shown by its length, so a
                // two-second voice reads "voice 2''".
                out.add(m.getType() == 1 ? m.getContent() : "voice " + m.getLength() + "''");
            }
        }
        return out;
    }

    private ImMessageBean.MessageItem lastRow() {
        ListAdapter a = ((PullToRefreshListView) phone.view("list", 0)).getRefreshableView().getAdapter();
        // Precondition: at least one message row exists, because with only the header the last
        // position would not cast to MessageItem.
        return (ImMessageBean.MessageItem) a.getItem(a.getCount() - 1);     // row 0 is the pull header
    }

    /**
     * The 1.2 s wait lets the send finish and the list refresh before the next step reads it.
     */
    private void send(String text) throws Exception {
        phone.set("et_content", text);
        phone.tap("btn_send");
        phone.waitFor(1.2);
    }

    /** Real time passes (downloads, the playing thread) until ok holds. */
    private void until(BooleanSupplier ok) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s in all, before the final assert reports the
        // condition as unmet.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            phone.settle();
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test
    public void readSwitchAndSendText() throws Exception {
        chat("13110000101", "BLUFI_11_1");
        // An empty history shows the no-more-messages toast as soon as the chat opens, and no
        // rows.
        assertEquals("没有更多消息了!", phone.lastToast());
        assertEquals(0, rows().size());

        // Comparing toast counts shows that the empty send raised no toast at all, not merely a
        // different last one.
        int toasts = phone.toasts().size();
        phone.tap("btn_send");                  // empty text: nothing is sent
        phone.waitFor(1.2);
        assertEquals(toasts, phone.toasts().size());
        assertEquals(0, rows().size());

        send("你好宝宝");                          // the first message of an empty history (S12)
        // A successful send clears the input box.
        assertEquals("", phone.text("et_content"));
        send("晚安");
        assertEquals(List.of("你好宝宝", "晚安"), rows());
        assertEquals("你好宝宝", phone.text("item_tv_mine_contents"));

        // A draft is typed before switching to voice, so switching back can show it was kept.
        phone.set("et_content", "草稿");
        phone.tap("btn_change_mode");
        assertTrue(phone.view("btn_voice", 0).isShown());
        // icon reads the resource the mode button's background was created from: the voice
        // selector in voice mode, and the text selector again after switching back.
        assertEquals(R.drawable.chat_changevoice_selector, icon());
        assertEquals(View.GONE, phone.top().findViewById(R.id.et_content).getVisibility());
        phone.tap("btn_send");                  // voice mode: the send button sends nothing
        phone.waitFor(1.2);
        // Still two rows: the hidden send button added nothing in voice mode.
        assertEquals(2, rows().size());
        phone.tap("btn_change_mode");
        assertEquals(View.GONE, phone.top().findViewById(R.id.btn_voice).getVisibility());
        assertEquals("草稿", phone.text("et_content"));
        assertEquals(R.drawable.chat_changetext_selector, icon());
    }

    private int icon() {
        return shadowOf(phone.view("btn_change_mode", 0).getBackground()).getCreatedFromResId();
    }

    /** Drags down until the list, scrolled to its first row, pulls; then the page arrives. */
    private void pullOlder() {
        PullToRefreshListView list = (PullToRefreshListView) phone.view("list", 0);
        // Up to five drags, stopping as soon as the list reports refreshing; the 2.2 s wait then
        // lets the page load and the refresh end, which the assert checks.
        for (int i = 0; i < 5 && !list.isRefreshing(); i++) {
            phone.pull("list");
        }
        phone.waitFor(2.2);
        assertFalse(list.isRefreshing());
    }

    @Test
    public void olderMessagesComeOnTop() throws Exception {
        chat("13110000102", "BLUFI_11_2");
        // Twelve messages are sent so that reopening loads a page of ten and leaves exactly two
        // for the first pull.
        for (int i = 1; i <= 12; i++) {
            send("第" + i + "句");
        }
        // Leaving and reopening rebuilds the list from a new load instead of keeping the rows just
        // sent.
        phone.tap("btn_back");
        phone.tap("btn_gochat");
        phone.waitFor(1.2);
        List<String> shown = rows();
        assertEquals(10, shown.size());
        // The first page holds the newest ten in order, 第3句 through 第12句.
        assertEquals("第3句", shown.get(0));
        assertEquals("第12句", shown.get(9));
        ListView lv = ((PullToRefreshListView) phone.view("list", 0)).getRefreshableView();
        assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());    // scrolled to the newest

        // The first pull puts the two remaining older messages above the ten already shown.
        pullOlder();
        shown = rows();
        assertEquals(12, shown.size());
        assertEquals(List.of("第1句", "第2句", "第3句"), shown.subList(0, 3));

        // A second pull finds nothing older: the no-more toast appears and the count stays at 12.
        pullOlder();
        assertEquals("没有更多消息了!", phone.lastToast());
        assertEquals(12, rows().size());
    }

    @Test
    public void voiceMessageRoundTripsAndPlays() throws Exception {
        chat("13110000103", "BLUFI_11_3");
        // Capture starts only here, so played holds nothing but this test's playback.
        ShadowAudioTrack.addAudioDataListener(speakerOut);
        phone.tap("btn_change_mode");
        phone.hold("btn_voice", 0.3);           // too short: dropped
        assertEquals("说话时间太短", phone.lastToast());
        assertEquals(0, rows().size());

        phone.hold("btn_voice", 2.2);           // the first message of an empty history (S12)
        assertEquals("发送成功!", phone.lastToast());
        // Exactly one file exists after both holds, so the dropped short recording left no file
        // behind.
        File dir = new File(Environment.getExternalStorageDirectory() + "/recorder_audios");
        File[] recorded = dir.listFiles();
        assertEquals(1, recorded.length);
        byte[] voice = Files.readAllBytes(recorded[0].toPath());
        assertTrue(voice.length >= 3 * 16000);      // 1.5 s of 16 kHz 16-bit mono at least

        phone.waitFor(1.2);
        assertEquals(List.of("voice 2''"), rows());
        // The row's content is a URL on the loopback server; its last path segment is the cache
        // file's name in the same directory.
        String url = lastRow().getContent();
        assertTrue(url.startsWith("http://127.0.0.1:"));
        File cached = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        // The app downloads the uploaded voice back into recorder_audios, and that copy must match
        // the recording byte for byte.
        until(() -> cached.length() == voice.length);
        assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));

        // Tapping a cached voice plays it, and the bytes reaching the audio output equal the
        // file's bytes.
        phone.tap("item_rl_mine_voice");
        until(() -> size(played) == voice.length);
        assertArrayEquals(voice, all(played));

        // a voice not yet cached: the tap only downloads it, the next tap plays it
        assertTrue(cached.delete());
        played.clear();
        phone.tap("item_rl_mine_voice");
        until(() -> cached.length() == voice.length);
        // A short real-time pause gives any late playback a chance to start before checking that
        // nothing played.
        Thread.sleep(200);
        assertEquals(0, size(played));
        phone.tap("item_rl_mine_voice");
        until(() -> size(played) == voice.length);
    }

    /**
     * Total bytes across all chunks, counted under the list's lock because the listener adds from
     * another thread.
     */
    private static int size(List<byte[]> chunks) {
        synchronized (chunks) {
            int n = 0;
            for (byte[] c : chunks) {
                n += c.length;
            }
            return n;
        }
    }

    /**
     * Joins the chunks in the order they were written, under the same lock.
     */
    private static byte[] all(List<byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (chunks) {
            for (byte[] c : chunks) {
                out.write(c, 0, c.length);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void leavingOpensTheHomeBelow() throws Exception {
        // No wait after opening the chat, so both ways out are checked straight away.
        phone = Phone.atHome("13110000104", "BLUFI_11_4");
        Activity home = phone.top();
        phone.tap("btn_gochat");
        // Both the chat's own back button and the system back return to the very same home
        // Activity instance, not a new one.
        phone.tap("btn_back");
        assertSame(home, phone.top());
        phone.tap("btn_gochat");
        assertTrue(phone.top() instanceof XFChatActivity);
        phone.back();
        assertSame(home, phone.top());
        // two quick BACKs leave the app
        phone.back();
        phone.back();
        // After the second quick back no activity is left on top.
        assertNull(phone.top());
    }

    @Test
    public void theSpeakersMessagesShowOnTheOtherSideAndItsVoicePlays() throws Exception {
        chat("13110000106", "BLUFI_11_10");
        send("吃饭了吗");
        // A text from the speaker while the chat is open appears on the other side and raises no
        // notification.
        phone.speaker("吃过了", 0);
        phone.waitFor(1.2);
        assertEquals(List.of("吃饭了吗", "吃过了"), rows());
        assertEquals("吃过了", phone.text("item_tv_other_contents"));
        assertEquals(0, phone.notifications().size());

        ShadowAudioTrack.addAudioDataListener(speakerOut);
        // A three-second voice from the speaker shows its length as 3''.
        phone.speaker(null, 3);
        phone.waitFor(1.2);
        assertEquals("3''", phone.text("item_tv_other_voicelength"));
        String url = lastRow().getContent();
        File cached = new File(Environment.getExternalStorageDirectory() + "/recorder_audios", url.substring(url.lastIndexOf('/') + 1));
        // 96000 bytes is three seconds at 32000 bytes a second, the same 16 kHz 16-bit mono rate
        // the recording check uses.
        until(() -> cached.length() == 96000);      // the reload fetched it
        phone.tap("item_rl_other_voice");
        until(() -> size(played) == 96000);
        // Playback again writes exactly the cached file's bytes to the audio output.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), all(played));

        // elsewhere: the notification names it and opens the chat on it
        phone.back();
        phone.speaker("晚安", 0);
        // With the chat closed, the message raises a notification whose text carries the speaker's
        // name before the message.
        assertEquals("小智音箱：晚安", phone.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        phone.note(1);
        phone.waitFor(1.2);
        // The chat opened from the notification ends with the notified message.
        assertEquals("晚安", lastRow().getContent());
        assertEquals("晚安", phone.text("item_tv_other_contents", 1));
    }

    @Test
    public void sendingToASpeakerThatIsOffShowsTheError() throws Exception {
        phone = Phone.atHome("13110000105", "BLUFI_11_5");
        // From settings, the quick-button grid's fourth item leads to the power-off sheet.
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 3);
        phone.item("xf_poweroff_items", 2);         // 立即关机
        phone.back();
        phone.tap("btn_gochat");
        phone.waitFor(1.2);
        // A text to an offline speaker shows the offline toast, leaves the text in the box and
        // adds no row.
        send("在吗");
        assertEquals("设备不在线，请检查音箱的网络", phone.lastToast());
        assertEquals("在吗", phone.text("et_content"));
        assertEquals(0, rows().size());

        int toasts = phone.toasts().size();
        phone.tap("btn_change_mode");
        phone.hold("btn_voice", 1.2);               // the local row stays
        phone.waitFor(1.2);
        // Exactly one new toast, the offline one; unlike text, the voice row stays, and its
        // content is a local file path rather than a URL.
        assertEquals(toasts + 1, phone.toasts().size());
        assertEquals("设备不在线，请检查音箱的网络", phone.lastToast());
        assertEquals(List.of("voice 1''"), rows());
        assertTrue(new File(lastRow().getContent()).exists());
    }
}
