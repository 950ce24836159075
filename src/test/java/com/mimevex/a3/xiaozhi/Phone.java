/*
 * Plays the device around the app under Robolectric. It keeps its own activity stack of
 * controllers, and settle drives the app until nothing changes: it drains the main looper, then
 * step starts queued services, opens queued activity starts and closes finishing activities. User
 * actions look up views by their resource entry name among the shown views of the top dialog or
 * activity, act, then settle. When a child started for a result closes, the result goes to the
 * caller recorded in callers. The seen counters let report print each toast, notification,
 * outgoing intent and SMS log line only once.
 */
package com.mimevex.a3.xiaozhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.igexin.sdk.PushManager;
import com.roobo.sdk.cloud.Cloud;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone and the world around the app, for the start and the tests: it runs the activity
 * stack (starts, results, finishes), starts the services the app asks for, plays the user
 * (taps, text, drags, BACK), the radio (Bluetooth, BLE advertisements), the push channel, the
 * microphone and the clock, and reports what the user would see.
 */
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom screen first, top screen last; top() reads the end.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity started for a result to the activity that started it, so close can hand
     * back the result.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Intents aimed at no component or at another package, kept as "action data" for report.
     */
    private final List<String> outside = new ArrayList<>();
    private final PrintStream out;
    /**
     * Index of the next toast, notification, SMS log line and outgoing intent that report has not
     * printed yet.
     */
    private int toastsSeen, notesSeen, smsSeen, outsideSeen;

    public Phone(PrintStream out) {
        this.out = out;
    }

    /** Grants what the manifest asks for (the user allows), turns Bluetooth on, starts the app's services and its launcher. */
    public Phone boot() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // All permissions the manifest requests are granted up front, so no permission dialog ever
        // appears.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wifi("HomeNet", 2437);
        // From here on every AudioRecord read in the app is served by microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                return microphone(buf, offset, size);
            }
        });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher has no caller, so no result goes back anywhere; settle then runs whatever
        // it starts.
        open(launch, null);
        settle();
        return this;
    }

    /** A quiet 440 Hz tone, paced like a real 16 kHz 16-bit mono microphone. */
    private int microphone(byte[] buf, int offset, int size) {
        try {
            // At 16 kHz, 16-bit mono a millisecond is 32 bytes, so a 3200-byte read sleeps 100 ms,
            // as a real device would block.
            Thread.sleep(Math.max(1, size / 32));
        } catch (InterruptedException e) {
            return 0;
        }
        // Byte i belongs to sample i/2. Each sample is written low byte first (little-endian PCM),
        // at amplitude 2000 out of 32767. With an odd size the last byte stays untouched while
        // size is still returned.
        for (int i = 0; i + 1 < size; i += 2) {
            short s = (short) (2000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 16000.0));
            buf[offset + i] = (byte) s;
            buf[offset + i + 1] = (byte) (s >> 8);
        }
        return size;
    }

    public Activity top() {
        // Null with no screen open.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Dialog dialog() {
        // Dialogs that were dismissed stay in Robolectric's list, so the newest one still showing
        // is searched for from the end.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        // A showing dialog's window wins, so views of the activity behind it cannot be found or
        // tapped while it is open.
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    // ---- what the user does ----

    public void tap(String id) {
        tap(id, 0);
    }

    /** A tap on a view that takes no clicks lands on the shown clickable view inside it (a banner's page). */
    public void tap(String id, int n) {
        View v = view(id, n);
        // The nested search is depth-first and takes only shown views; when nothing clickable is
        // found, v itself is clicked.
        View target = v.hasOnClickListeners() ? v : clickable(v);
        (target != null ? target : v).performClick();
        settle();
    }

    public void item(String id, int n) {
        View v = view(id, 0);
        // The pull-to-refresh wrapper is not itself the list; the inner refreshable view holds the
        // rows.
        if (v instanceof PullToRefreshBase) {
            v = ((PullToRefreshBase<?>) v).getRefreshableView();
        }
        if (!(v instanceof AdapterView)) {
            View row = ((ViewGroup) v).getChildAt(n);
            View target = clickable(row);
            (target != null ? target : row).performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v;
            // Adapter positions count header views, so with one header n = 0 is position 1.
            int pos = n + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
            // Children exist only for visible rows; for a row scrolled away the adapter builds a
            // fresh view, so the item click still gets one.
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (row == null) {
                row = list.getAdapter().getView(pos, null, list);
            }
            list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        }
        settle();
    }

    private View clickable(View v) {
        // Hidden subtrees are skipped entirely; among children the first clickable in child order
        // is returned.
        if (!v.isShown()) {
            return null;
        }
        if (v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    public void set(String id, String value) throws Exception {
        View v = view(id, 0);
        if (v instanceof SeekBar) {
            SeekBar bar = (SeekBar) v;
            SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
            if (l != null) {
                // The start and stop tracking calls surround the change as a real drag would.
                l.onStartTrackingTouch(bar);
            }
            // The private setter is called with fromUser true, so the listener's progress callback
            // sees a user change, unlike SeekBar.setProgress.
            Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            m.setAccessible(true);
            m.invoke(bar, Integer.parseInt(value), true, false);
            if (l != null) {
                l.onStopTrackingTouch(bar);
            }
        } else if (v instanceof TimePicker) {
            // Times are given as "hour:minute", e.g. "7:30".
            String[] hm = value.split(":");
            ((TimePicker) v).setHour(Integer.parseInt(hm[0]));
            ((TimePicker) v).setMinute(Integer.parseInt(hm[1]));
        } else if (v instanceof DatePicker) {
            String[] ymd = value.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } else {
            ((TextView) v).setText(value);
        }
        settle();
    }

    /** Presses the view, lets the seconds pass (on the clock and for real, in step, so a recording fills), releases. */
    public void hold(String id, double seconds) throws InterruptedException {
        View v = view(id, 0);
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Real time and the looper clock advance together in chunks of at most 100 ms; 0.25 s
        // gives 100, 100 and 50 ms, so the paced microphone and the app's timers agree.
        for (long ms = (long) (seconds * 1000); ms > 0; ms -= 100) {
            Thread.sleep(Math.min(100, ms));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
        }
        long up = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    /** A downward drag from the top of the view. */
    public void pull(String id) {
        View v = view(id, 0);
        long t = SystemClock.uptimeMillis();
        float x = Math.max(1, v.getWidth() / 2);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 405; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 405, 0));
        settle();
    }

    /** An upward drag from the bottom of the view to its top, as a finger scrolls a list on towards its end. */
    public void scroll(String id) {
        View v = view(id, 0);
        long t = SystemClock.uptimeMillis();
        float x = Math.max(1, v.getWidth() / 2);
        // Starts 5 px above the bottom, at least 30. For a height of 100 it starts at 95, moves
        // through 75, 55, 35 and 15, and lifts at 5.
        int y = Math.max(30, v.getHeight() - 5);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; y - 20 * k > 5; k++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x, y - 20 * k, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * y, MotionEvent.ACTION_UP, x, 5, 0));
        settle();
    }

    public void back() {
        Dialog d = dialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // BACK goes to a showing dialog first, as the system does; settle then closes an activity
        // that BACK finished.
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
        } else {
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
        settle();
    }

    // ---- the world around the app ----

    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        settle();
    }

    /** The phone is on Wi-Fi ssid at that frequency, and sees it and a 5 GHz neighbour in its scans. */
    public void wifi(String ssid, int frequency) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setMacAddress("02:00:00:12:34:56");
        shadowOf(wm).setConnectionInfo(info);
        // The connected network is listed at -40 dBm and the neighbour at -70, so the current
        // network is the stronger result.
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(ssid, "02:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, frequency),
                ShadowScanResult.newInstance("Neighbour", "02:11:22:33:44:66", "[WPA2-PSK-CCMP]", -70, 5180)));
    }

    /** A speaker named name advertises to every running LE scan. */
    public void ble(String name) {
        // The address is built from three bytes of the name's hash, so the same name always gives
        // the same device address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("24:0A:C4:%02X:%02X:%02X",
                name.hashCode() & 0xff, (name.hashCode() >> 8) & 0xff, (name.hashCode() >> 16) & 0xff));
        shadowOf(device).setName(name);
        // The callbacks are copied first, so a callback that stops its scan during delivery does
        // not change the list being iterated; the scan record is empty.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, new byte[0]);
        }
        settle();
    }

    /** A push with that payload, delivered as the push SDK delivers it. */
    public void push(String json) {
        // The task list is set before delivery, so code in the push path that asks which activity
        // is on top sees the current screen.
        task();
        PushManager.getInstance().transmit(json);
        settle();
    }

    /**
     * The current speaker sends its users a message, as the child talking to it would: the text,
     * or with text null a voice message of that many seconds. The cloud pushes it to the app.
     */
    public void speaker(String text, double seconds) {
        task();
        Cloud.get().speakerSends(text, seconds);
        settle();
    }

    /** The system reports the top activity's task, as the push service asks it; none with no screen open. */
    private void task() {
        // Robolectric's ActivityManager otherwise reports nothing, so each delivery first sets it
        // to match the Phone's stack.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (top() == null) {
            shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
            return;
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top().getComponentName();
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Taps posted notification n (1 = the first posted). */
    public void note(int n) throws Exception {
        // Notifications are counted from 1, so n = 0 or one past the end throws.
        PendingIntent pi = notifications().get(n - 1).contentIntent;
        pi.send();
        settle();
    }

    /**
     * Moves only the simulated clock, with no real sleep; 1.5 s is 15 steps of 100 ms, each
     * followed by a settle, so activities and services started along the way open on time.
     */
    public void waitFor(double seconds) {
        for (long ms = (long) (seconds * 1000); ms > 0; ms -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            settle();
        }
    }

    public void shot(String file) throws Exception {
        View v = root();
        // Before layout the root may measure 0 by 0, so the bitmap is at least 1 by 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    // ---- short ways through the account and binding screens, for tests ----

    /** The last SMS code the stand-in gateway logged for that phone. */
    public static String smsCode(String phone) {
        // Every SMS log line for that number is scanned and the last match kept, so the newest
        // code wins. The code is the text after the last space, and null when none was logged.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMS")) {
            if (item.msg.startsWith("SMS to " + phone + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** From the launch screen: registers phone with pwd through the register screen; ends on login. */
    public Phone signUp(String phone, String pwd) throws Exception {
        // The code must be requested before it is read from the log, and the second btn_register
        // tap, on the register screen, submits the form.
        tap("btn_register");
        set("et_phone", phone);
        tap("btn_code");
        set("et_code", smsCode(phone));
        set("et_pwd", pwd);
        tap("btn_register");
        return this;
    }

    /** On the login screen: logs in (to home, or to add-device with no speaker). */
    public Phone logIn(String phone, String pwd) throws Exception {
        set("et_phone", phone);
        set("et_pwd", pwd);
        tap("btn_login");
        return this;
    }

    /** From add-device: finds the speaker over BLE, sends it the Wi-Fi, waits for the binding. */
    public Phone bind(String speaker) throws Exception {
        tap("btn_next");
        ble(speaker);
        tap("btn_next");
        set("et_pwd", "wifipass");
        tap("btn_set");
        // The BluFi exchange runs on a worker thread: give it real time as the clock moves on.
        for (int i = 0; i < 36 && top().getClass().getSimpleName().equals("XFNetworkConfigActivity"); i++) {
            Thread.sleep(100);
            waitFor(0.5);
        }
        return this;
    }

    /** A new account with a speaker of its own, on the home screen. */
    public static Phone atHome(String phone, String speaker) throws Exception {
        // Every account uses the same password.
        return new Phone(System.out).boot().signUp(phone, "secret1").logIn(phone, "secret1").bind(speaker);
    }

    /** Closes every screen, so the next test starts clean. */
    public void quit() {
        // Finishing all screens first means close restarts none of them and hands no results to
        // callers; they are then closed top-down.
        for (ActivityController<? extends Activity> c : stack) {
            c.get().finish();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            close(stack.get(i));
        }
    }

    // ---- running the app ----

    /** Runs the app until it is idle: main looper, started services and activities, finished activities. */
    public void settle() {
        // Counts consecutive rounds in which step changed nothing; three in a row end the loop.
        // The 10 ms sleeps give worker threads time to post to the main looper, and any change
        // resets the count.
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        Intent si;
        // Each queued service is built and created, then gets one start command with flags 0 and
        // start id 1.
        while ((si = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(si.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(c, si).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            changed = true;
        }
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
            // Each start taken is put first, so the list is opened in the reverse of the order the
            // shadow hands them out; the queue is then cleared.
            starts.add(0, r);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : starts) {
            // A non-negative request code marks a start for a result, and its caller is the top at
            // that moment, so a second start in the same round has the first as caller.
            open(s.intent, s.requestCode >= 0 ? top() : null);
            changed = true;
        }
        // Finishing activities are closed from the top down, so each close can resume the screen
        // left below it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                close(c);
                changed = true;
            }
        }
        return changed;
    }

    private void open(Intent intent, Activity caller) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            // Outside intents are only recorded; no activity is opened for them.
            outside.add(intent.getAction() + " " + intent.getDataString());
            return;
        }
        try {
            ActivityController<? extends Activity> running = singleTask(cn);
            if (running != null) {
                // singleTask: the screens above the running instance close, and it gets the intent
                for (int i = stack.indexOf(running) + 1; i < stack.size(); i++) {
                    stack.get(i).get().finish();
                }
                while (top() != running.get()) {
                    close(stack.get(stack.size() - 1));
                }
                running.newIntent(intent);
                return;
            }
            Activity below = top();
            if (below != null && !below.isFinishing()) {
                // The platform's order is kept: the old top pauses, the new one is created and
                // resumed through setup, then the old one stops.
                stack.get(stack.size() - 1).pause();
            }
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (below != null && !below.isFinishing()) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(c);
            if (caller != null) {
                callers.put(c.get(), caller);
            }
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running (not finishing) instance of a singleTask activity, or null. */
    private ActivityController<? extends Activity> singleTask(ComponentName cn) throws PackageManager.NameNotFoundException {
        // The launch mode comes from the manifest through the package manager.
        if (app.getPackageManager().getActivityInfo(cn, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return null;
        }
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getComponentName().equals(cn) && !c.get().isFinishing()) {
                return c;
            }
        }
        return null;
    }

    private void close(ActivityController<? extends Activity> c) {
        // Only the top screen was resumed, so only it is paused; the others were stopped already.
        boolean wasTop = c.get() == top();
        stack.remove(c);
        if (wasTop) {
            c.pause();
        }
        c.stop().destroy();
        Activity caller = callers.remove(c.get());
        // A result is delivered only while the caller is still on the stack and not finishing,
        // with the child's result code and intent.
        if (caller != null && stack.contains(controllerOf(caller)) && !caller.isFinishing()) {
            ShadowActivity child = shadowOf(c.get());
            shadowOf(caller).receiveResult(c.get().getIntent(), child.getResultCode(), child.getResultIntent());
        }
        // The new top is restarted and resumed unless it is finishing, in which case the next step
        // closes it too.
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    // ---- what the user sees ----

    public View view(String id, int n) {
        // Searches the dialog or activity root depth-first, in child order.
        List<View> found = new ArrayList<>();
        collect(root(), id, found);
        // Throws IllegalArgumentException when fewer than n + 1 shown views carry the id; callers
        // that count views stop on this.
        if (n >= found.size()) {
            throw new IllegalArgumentException("no shown view " + id + (n > 0 ? " #" + n : ""));
        }
        return found.get(n);
    }

    private void collect(View v, String id, List<View> found) {
        // A hidden view hides its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (id.equals(idName(v))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    private String idName(View v) {
        int id = v.getId();
        // Only ids in the app's package range (top byte 0x7f, e.g. 0x7f0a0012) get a name;
        // framework and generated ids give null, so getResourceEntryName is never asked for them.
        if (id == View.NO_ID || (id >>> 24) != 0x7f) {
            return null;
        }
        return v.getResources().getResourceEntryName(id);
    }

    public List<Notification> notifications() {
        // Every notification posted so far, in posting order, which note's 1-based index counts
        // in.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public String screen() {
        return top() == null ? null : top().getClass().getSimpleName();
    }

    public String text(String id) {
        return text(id, 0);
    }

    public String text(String id, int n) {
        // Throws ClassCastException when the view found is not a TextView.
        return ((TextView) view(id, n)).getText().toString();
    }

    public String lastToast() {
        List<String> t = toasts();
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /**
     * All toasts shown since the app started, oldest first, including ones long gone from the
     * screen.
     */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(app).getShownToasts()) {
            texts.add(toastText(t));
        }
        return texts;
    }

    /** Prints the screen and what came out of the app since the last report. */
    public void report() {
        Activity a = top();
        out.println("activity: " + (a == null ? "(none)" : a.getClass().getSimpleName()));
        Dialog d = dialog();
        if (d != null) {
            out.println("dialog: " + d.getClass().getSimpleName());
        }
        if (a != null) {
            // With no screen open only the new output below is printed.
            dump(root(), out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.println("toast: " + toastText(toasts.get(toastsSeen)));
        }
        List<Notification> notes = notifications();
        for (; notesSeen < notes.size(); notesSeen++) {
            Notification n = notes.get(notesSeen);
            out.println("notification #" + (notesSeen + 1) + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (; outsideSeen < outside.size(); outsideSeen++) {
            out.println("intent out: " + outside.get(outsideSeen));
        }
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        for (; smsSeen < sms.size(); smsSeen++) {
            out.println("SMS log: " + sms.get(smsSeen).msg);
        }
        out.flush();
    }

    public static String toastText(Toast t) {
        try {
            // The toast's text is read through a private field of its Robolectric shadow.
            Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return (String) f.get(Shadow.extract(t));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void dump(View v, PrintStream out) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // A view is printed when it has an app id or non-empty text; "-" stands for no id, and
        // newlines are escaped so each view stays on one line.
        if (id != null || (text != null && text.length() > 0)) {
            StringBuilder line = new StringBuilder("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof Checkable) {
                line.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (v instanceof SeekBar) {
                line.append(" value=").append(((SeekBar) v).getProgress());
            }
            if (!v.isEnabled()) {
                line.append(" [disabled]");
            }
            out.println(line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
