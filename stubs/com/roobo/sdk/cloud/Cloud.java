/*
 * Stand-in for the vendor's cloud (com.roobo) and the speakers behind it: one in-memory object for the
 * life of the process holding accounts, speakers, favourites, play history, default lists, alarms,
 * babies and chat. The four managers hand every call to it; each reply is computed from the calls made
 * so far and posted to the main looper as {"result":0,"data":...} or onError(code, message).
 */
package com.roobo.sdk.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.igexin.sdk.PushManager;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.resource.bean.CollectionResourceReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Cloud {
    /** One request, run against the cloud's state; throws Fail to refuse. */
    public interface Op {
        JsonElement run(Cloud cloud);
    }

    /** A refused request: the code and the readable message a server would send. */
    public static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Account {
        String id, phone, pwd, name, token = "", pushToken = "";
        final List<int[]> favs = new ArrayList<>();     // {favId, resId (0 = album), albumId}
        final List<int[]> history = new ArrayList<>();  // {id, resId}, oldest first
        final Map<Integer, List<Integer>> lists = new HashMap<>();
    }

    private static class Speaker {
        final String id;
        String name = "小智音箱", ssid = "", manager = "", version, status = "idle";
        boolean online, earLight, childLock;
        int volume = 50, playing;
        long joinedAt, shutdownAt;
        JsonObject shutdown;
        final List<String> users = new ArrayList<>();
        final Map<String, String> remarks = new HashMap<>();
        final List<JsonObject> alarms = new ArrayList<>(), babies = new ArrayList<>(), chat = new ArrayList<>();

        Speaker(String id) {
            this.id = id;
        }
    }

    private static final String SHUTDOWN_ID = "8888";
    private static Cloud instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final JsonObject catalog;
    private final Map<Integer, JsonObject> albums = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by phone
    private final Map<String, Speaker> speakers = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();             // phone|usage -> code
    private final Map<String, String> joins = new HashMap<>();             // userId -> speaker just configured
    private final Map<String, byte[]> voices = new ConcurrentHashMap<>();  // file name -> recorded bytes
    private HttpServer server;
    private int lastId = 70000;

    private Cloud() {
        InputStream in = Cloud.class.getResourceAsStream("catalog.json");
        catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        served(catalog);
        for (JsonElement e : catalog.getAsJsonArray("albums")) {
            albums.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
    }

    public static synchronized Cloud get() {
        if (instance == null) {
            instance = new Cloud();
        }
        return instance;
    }

    /** Runs op now and posts its reply (or refusal) to l on the main looper. */
    public static void call(final ResultListener l, Op op) {
        // The op runs at once on the calling thread while holding the Cloud's lock, with no
        // network round trip, unlike the vendor SDK, which sends a request to its servers. Only
        // the reply is deferred by posting it to the main looper.
        Cloud c = get();
        JsonElement data = null;
        Fail fail = null;
        synchronized (c) {
            try {
                data = op.run(c);
            } catch (Fail f) {
                fail = f;
            }
        }
        final Fail f = fail;
        final JsonObject reply = obj("result", 0, "data", data == null ? new JsonObject() : data);
        c.main.post(new Runnable() {
            @Override
            public void run() {
                if (f != null) {
                    l.onError(f.code, f.getMessage());
                } else {
                    l.onSuccess(new ResultSupport(reply));
                }
            }
        });
    }

    /** A request bean (the managers' message classes) as a JSON object of its public fields. */
    public static JsonObject tree(Object message) {
        return GsonUtils.getGson().toJsonTree(message).getAsJsonObject();
    }

    // ---- helpers ----

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v == null ? "" : v.toString());
            }
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static JsonArray page(List<? extends JsonElement> all, int page, int size) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(all.size(), page * size); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private int nextId() {
        return ++lastId;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private Account me() {
        String token = SharedPreferencesUtil.getAccountToken();
        for (Account a : accounts.values()) {
            if (!token.isEmpty() && token.equals(a.token)) {
                return a;
            }
        }
        throw new Fail(401, "登录已失效，请重新登录");
    }

    private Account byId(String userId) {
        for (Account a : accounts.values()) {
            if (a.id.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** The current speaker (master id) of account a, which must be one of its users. */
    private Speaker dev(Account a) {
        Speaker s = speakers.get(SharedPreferencesUtil.getMasterId());
        if (s == null) {
            throw new Fail(2001, "当前没有绑定设备，请先添加设备");
        }
        if (!s.users.contains(a.id)) {
            throw new Fail(2001, "您已不是该设备的成员");
        }
        // A timed shutdown is checked only when a call reaches this speaker, through tick here or
        // in detail. Until then online stays true even after shutdownAt has passed, whereas a
        // speaker turns itself off at that time.
        tick(s);
        return s;
    }

    private Speaker live(Account a) {
        Speaker s = dev(a);
        if (!s.online) {
            throw new Fail(2003, "设备不在线，请检查音箱的网络");
        }
        return s;
    }

    private static void managerOnly(Speaker s, Account a) {
        if (!a.id.equals(s.manager)) {
            throw new Fail(2002, "只有管理员才能进行此操作");
        }
    }

    private static void member(Speaker s, String userId) {
        if (!s.users.contains(userId)) {
            throw new Fail(2007, "该成员不存在");
        }
    }

    /** A timed shutdown whose time has come turns the speaker off. */
    private static void tick(Speaker s) {
        if (s.shutdown != null && System.currentTimeMillis() >= s.shutdownAt) {
            s.shutdown = null;
            s.online = false;
            pause(s);
        }
    }

    private static void pause(Speaker s) {
        if ("start".equals(s.status)) {
            s.status = "pause";
        }
    }

    private JsonObject albumOf(int trackId) {
        JsonObject al = albums.get(trackId / 100);
        int n = trackId % 100;
        return al != null && n >= 1 && n <= al.getAsJsonArray("tracks").size() ? al : null;
    }

    private static String trackName(JsonObject al, int trackId) {
        return al.getAsJsonArray("tracks").get(trackId % 100 - 1).getAsString();
    }

    /** This account's favourite id of a track (resId != 0) or of an album (resId 0), 0 if none. */
    private static int fav(Account a, int resId, int albumId) {
        for (int[] f : a.favs) {
            if (resId != 0 ? f[1] == resId : f[1] == 0 && f[2] == albumId) {
                return f[0];
            }
        }
        return 0;
    }

    private JsonObject track(Account a, int id) {
        JsonObject al = albumOf(id);
        return obj("id", id, "cid", num(al, "id"), "name", trackName(al, id), "cname", str(al, "title"),
                "favoriteId", fav(a, id, 0), "src", "https://media.example.com/track/" + id + ".mp3");
    }

    private static JsonObject albumBrief(JsonObject al) {
        return obj("id", num(al, "id"), "title", str(al, "title"), "thumb", str(al, "thumb"),
                "total", al.getAsJsonArray("tracks").size());
    }

    private JsonObject module(int id) {
        for (JsonElement e : catalog.getAsJsonArray("modules")) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject category(int id) {
        for (JsonElement e : module(1).getAsJsonArray("categories")) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** This account's default list (英语/国学/童话/儿歌), filled from the catalog on first use; null if no such list. */
    private List<Integer> customList(Account a, int listId) {
        List<Integer> l = a.lists.get(listId);
        for (JsonElement e : catalog.getAsJsonArray("customLists")) {
            if (l == null && num(e.getAsJsonObject(), "id") == listId) {
                l = new ArrayList<>();
                for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks")) {
                    l.add(t.getAsInt());
                }
                a.lists.put(listId, l);
            }
        }
        return l;
    }

    // ---- accounts (LoginManager, AccountManager) ----

    public JsonElement sendValidCode(String phone, String usage) {
        boolean known = accounts.containsKey(phone);
        if ("regist-phone".equals(usage) && known) {
            throw new Fail(1003, "该手机号已注册，请直接登录");
        }
        if ("password".equals(usage) && !known) {
            throw new Fail(1001, "该手机号尚未注册");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone + "|" + usage, code);
        // No SMS is sent: the six-digit code is only written to the log under the tag "SMS", so a
        // tester reads it there. The real service texts it to the phone.
        Log.i("SMS", "SMS to " + phone + ": " + code);
        return obj("phone", phone, "usage", usage);
    }

    private void checkCode(String phone, String usage, String code) {
        String sent = codes.get(phone + "|" + usage);
        if (sent == null) {
            throw new Fail(1004, "请先获取验证码");
        }
        if (!sent.equals(code)) {
            throw new Fail(1005, "验证码错误");
        }
        codes.remove(phone + "|" + usage);
    }

    public JsonElement register(String phone, String pwd, String code) {
        if (accounts.containsKey(phone)) {
            throw new Fail(1003, "该手机号已注册，请直接登录");
        }
        checkCode(phone, "regist-phone", code);
        Account a = new Account();
        a.id = String.valueOf(nextId());
        a.phone = phone;
        a.pwd = pwd;
        a.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        accounts.put(phone, a);
        return obj("userId", a.id);
    }

    public JsonElement login(String phone, String pwd) {
        Account a = accounts.get(phone);
        if (a == null) {
            throw new Fail(1001, "该手机号尚未注册");
        }
        if (!a.pwd.equals(pwd)) {
            throw new Fail(1002, "密码错误");
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        return obj("userId", a.id, "token", a.token, "name", a.name);
    }

    public JsonElement resetPwd(String phone, String code, String pwd) {
        Account a = accounts.get(phone);
        if (a == null) {
            throw new Fail(1001, "该手机号尚未注册");
        }
        checkCode(phone, "password", code);
        a.pwd = pwd;
        a.token = "";
        return obj("phone", phone);
    }

    /** Logging out drops the session; with no session there is nothing to drop, and that is fine too. */
    public JsonElement logout() {
        String token = SharedPreferencesUtil.getAccountToken();
        for (Account a : accounts.values()) {
            if (!token.isEmpty() && token.equals(a.token)) {
                a.token = "";
            }
        }
        return obj();
    }

    public JsonElement updateUserName(String name) {
        Account a = me();
        if (name == null || name.trim().isEmpty()) {
            throw new Fail(400, "名称不能为空");
        }
        a.name = name;
        for (Speaker s : speakers.values()) {
            s.remarks.remove(a.id);
        }
        return obj("name", name);
    }

    public JsonElement updatePwd(String oldPwd, String newPwd) {
        Account a = me();
        if (!a.pwd.equals(oldPwd)) {
            throw new Fail(1006, "原密码错误");
        }
        a.pwd = newPwd;
        return obj();
    }

    public JsonElement setPushToken(String clientId) {
        me().pushToken = clientId == null ? "" : clientId;
        return obj("clientId", clientId);
    }

    // ---- speakers, binding and members ----

    /** BluFi handed the speaker the Wi-Fi ssid and userId: it joins; with no manager yet, that user binds it. */
    public synchronized int speakerJoins(String speakerId, String ssid, String userId) {
        Speaker s = speakers.get(speakerId);
        if (s == null) {
            s = new Speaker(speakerId);
            s.version = str(catalog, "firmware");
            speakers.put(speakerId, s);
        }
        s.ssid = ssid;
        s.online = true;
        s.joinedAt = System.currentTimeMillis();
        Account a = byId(userId);
        if (a != null && s.manager.isEmpty()) {
            s.manager = a.id;
            s.users.add(a.id);
        }
        joins.put(userId, speakerId);
        return 0;
    }

    /**
     * Whether the speaker this account just configured is bound to it: yes → binded and firstBinded;
     * bound to another account → neither, result "success" and bindtel = the manager's phone;
     * nothing joined yet → neither, result "waiting", no bindtel (the app keeps polling).
     */
    public JsonElement getDeviceBindInfo() {
        Account a = me();
        Speaker s = speakers.get(joins.get(a.id));
        if (s == null) {
            return obj("binded", false, "firstBinded", false, "result", "waiting", "bindtel", "", "mainctl", "");
        }
        joins.remove(a.id);
        boolean mine = s.users.contains(a.id);
        Account manager = byId(s.manager);
        return obj("binded", mine, "firstBinded", mine, "result", "success",
                "bindtel", manager == null ? "" : manager.phone, "mainctl", s.id);
    }

    private JsonObject detail(Speaker s) {
        tick(s);
        JsonArray users = new JsonArray();
        for (String uid : s.users) {
            Account u = byId(uid);
            String remark = s.remarks.get(uid);
            users.add(obj("userId", uid, "name", remark != null ? remark : u.name,
                    "avatar", url("/img/avatar/" + uid + ".png"), "manager", uid.equals(s.manager)));
        }
        // Battery is not reported by any speaker. It is 100 when the speaker joins and falls one
        // point per 600000 ms (10 minutes), never below 20; three hours after joining it reads 100
        // - 18 = 82.
        int battery = Math.max(20, 100 - (int) ((System.currentTimeMillis() - s.joinedAt) / 600000));
        return obj("id", s.id, "name", s.name, "online", s.online, "volume", s.volume, "battery", battery,
                "wifissid", s.ssid, "deviceType", "XZ-A3", "users", users);
    }

    public JsonElement getDeviceList() {
        Account a = me();
        JsonArray masters = new JsonArray();
        for (Speaker s : speakers.values()) {
            if (s.users.contains(a.id)) {
                masters.add(detail(s));
            }
        }
        return obj("masters", masters);
    }

    public JsonElement getDeviceDetail() {
        return detail(dev(me()));
    }

    public JsonElement updateDeviceName(String name) {
        Speaker s = dev(me());
        if (name == null || name.trim().isEmpty()) {
            throw new Fail(400, "名称不能为空");
        }
        s.name = name;
        return obj("name", name);
    }

    /** Unbinds this account from the current speaker; a leaving manager hands over to the next member. */
    public JsonElement deleteDevice() {
        Account a = me();
        Speaker s = dev(a);
        s.users.remove(a.id);
        s.remarks.remove(a.id);
        if (a.id.equals(s.manager)) {
            s.manager = s.users.isEmpty() ? "" : s.users.get(0);
        }
        return obj("mainctl", s.id);
    }

    public JsonElement inviteUser(String phone) {
        Account a = me();
        Speaker s = dev(a);
        managerOnly(s, a);
        Account u = accounts.get(phone);
        if (u == null) {
            throw new Fail(1001, "该手机号尚未注册");
        }
        if (s.users.contains(u.id)) {
            throw new Fail(2006, "该用户已是设备成员");
        }
        s.users.add(u.id);
        return obj("userId", u.id);
    }

    public JsonElement updateUserRemark(String userId, String remark) {
        Speaker s = dev(me());
        member(s, userId);
        if (remark == null || remark.trim().isEmpty()) {
            throw new Fail(400, "备注名称不能为空");
        }
        s.remarks.put(userId, remark);
        return obj("userId", userId, "name", remark);
    }

    public JsonElement deleteUser(String userId) {
        Account a = me();
        Speaker s = dev(a);
        managerOnly(s, a);
        member(s, userId);
        if (userId.equals(a.id)) {
            throw new Fail(2008, "管理员不能移除自己");
        }
        s.users.remove(userId);
        s.remarks.remove(userId);
        return obj("userId", userId);
    }

    public JsonElement changeManager(String userId) {
        Account a = me();
        Speaker s = dev(a);
        managerOnly(s, a);
        member(s, userId);
        s.manager = userId;
        return obj("userId", userId);
    }

    // ---- speaker controls ----

    public JsonElement changeDeviceVolume(int volume) {
        Speaker s = live(me());
        if (volume < 0 || volume > 100) {
            throw new Fail(400, "音量超出范围");
        }
        s.volume = volume;
        return obj("volume", volume);
    }

    public JsonElement sendCustomCommand(Map<String, Object> command) {
        Speaker s = live(me());
        for (Map.Entry<String, Object> e : command.entrySet()) {
            if (!(e.getValue() instanceof Boolean)) {
                throw new Fail(400, "不支持的指令");
            } else if ("isEarLightOn".equals(e.getKey())) {
                s.earLight = (Boolean) e.getValue();
            } else if ("isChildLockOn".equals(e.getKey())) {
                s.childLock = (Boolean) e.getValue();
            } else {
                throw new Fail(400, "不支持的指令");
            }
        }
        return obj("isEarLightOn", s.earLight, "isChildLockOn", s.childLock);
    }

    public JsonElement shutdownDevice() {
        Speaker s = live(me());
        s.online = false;
        s.shutdown = null;
        pause(s);
        return obj("online", false);
    }

    public JsonElement restartDevice() {
        pause(live(me()));
        return obj("online", true);
    }

    public JsonElement checkDeviceVersion() {
        Speaker s = dev(me());
        String latest = str(catalog, "firmware");
        JsonArray modules = new JsonArray();
        if (!latest.equals(s.version)) {
            modules.add(obj("name", "firmware", "version", latest));
        }
        return obj("version", s.version, "modules", modules);
    }

    public JsonElement getDeviceHardwareInfo() {
        Speaker s = dev(me());
        // SN, IP and MAC are all derived from the speaker id's hashCode, so they are the same
        // every time for the same id. They are not read from a device, as a real speaker's values
        // would be.
        int h = s.id.hashCode();
        JsonArray list = new JsonArray();
        list.add(obj("name", "型号", "val", "XZ-A3"));
        list.add(obj("name", "固件版本", "val", s.version));
        list.add(obj("name", "SN", "val", String.format(Locale.US, "XZA3%08X", h)));
        list.add(obj("name", "IP", "val", s.online ? "192.168.1." + (2 + ((h >>> 8) & 0xff) % 250) : ""));
        list.add(obj("name", "MAC", "val", String.format(Locale.US, "A4:7B:%02X:%02X:%02X:%02X",
                (h >>> 24) & 0xff, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff)));
        return obj("list", list);
    }

    // ---- alarms and the shutdown timer ----

    private static JsonObject alarm(String id, JsonObject m) {
        int timer = num(m, "alarmTimer");
        if (timer < 0 || timer > 86400) {
            throw new Fail(400, "闹钟时间无效");
        }
        String repeat = str(m, "alarmRepeat");
        return obj("alarmId", id, "name", str(m, "alarmName"), "repeat", repeat.isEmpty() ? "-1" : repeat,
                "timer", timer, "type", num(m, "alarmType"), "extra", str(m, "alarmExtra"),
                "status", num(m, "alarmStatus"), "timezone", str(m, "alarmTimezone"));
    }

    public JsonElement getAlarmList() {
        JsonArray alarms = new JsonArray();
        for (JsonObject al : dev(me()).alarms) {
            alarms.add(al);
        }
        return obj("alarms", alarms);
    }

    public JsonElement addAlarm(JsonObject message) {
        Speaker s = dev(me());
        JsonObject al = alarm(String.valueOf(nextId()), message);
        s.alarms.add(al);
        return al;
    }

    public JsonElement editAlarm(JsonObject message) {
        Speaker s = dev(me());
        String id = str(message, "alarmID");
        for (int i = 0; i < s.alarms.size(); i++) {
            if (str(s.alarms.get(i), "alarmId").equals(id)) {
                s.alarms.set(i, alarm(id, message));
                return s.alarms.get(i);
            }
        }
        throw new Fail(2004, "闹钟不存在");
    }

    /** Removes the listed alarms and, for id "8888" or its own id, the shutdown timer. */
    public JsonElement deleteAlarm(List<String> ids) {
        Speaker s = dev(me());
        for (Iterator<JsonObject> it = s.alarms.iterator(); it.hasNext(); ) {
            if (ids.contains(str(it.next(), "alarmId"))) {
                it.remove();
            }
        }
        if (s.shutdown != null && ids.contains(str(s.shutdown, "alarmId"))) {
            s.shutdown = null;
        }
        return obj("alarmIds", GsonUtils.getGson().toJsonTree(ids));
    }

    public JsonElement getShutdownList() {
        Speaker s = dev(me());
        JsonArray alarms = new JsonArray();
        if (s.shutdown != null) {
            alarms.add(s.shutdown);
        }
        return obj("alarms", alarms);
    }

    /** Sets the one shutdown timer (id "8888"); the speaker turns off at that second of the day in the given zone. */
    public JsonElement autoShutdownDevice(JsonObject m) {
        Speaker s = live(me());
        int timer = num(m, "timer") % 86400;
        if (num(m, "status") != 1) {
            s.shutdown = null;
            return obj("alarmId", SHUTDOWN_ID, "status", 0, "timer", timer);
        }
        String zone = str(m, "timezone");
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(zone.isEmpty() ? "GMT+8" : zone));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        s.shutdownAt = day.getTimeInMillis() + timer * 1000L;
        if (s.shutdownAt <= System.currentTimeMillis()) {
            s.shutdownAt += 86400000L;
        }
        String repeat = str(m, "repeat");
        s.shutdown = obj("alarmId", SHUTDOWN_ID, "name", str(m, "name"), "repeat", repeat.isEmpty() ? "-1" : repeat,
                "timer", timer, "type", 0, "extra", str(m, "extra"), "status", 1, "timezone", zone);
        return s.shutdown;
    }

    // ---- babies ----

    private static int ageMonths(String birthday) {
        String[] p = birthday.split("-");
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - Integer.parseInt(p[0])) * 12 + now.get(Calendar.MONTH) + 1 - Integer.parseInt(p[1]);
        if (now.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(p[2])) {
            months--;
        }
        return Math.max(0, months);
    }

    private JsonObject growth(JsonObject baby) {
        int months = ageMonths(str(baby, "birthday"));
        JsonObject chosen = null;
        for (JsonElement e : catalog.getAsJsonArray("growth")) {
            if (chosen == null && months < num(e.getAsJsonObject(), "maxMonths")) {
                chosen = e.getAsJsonObject();
            }
        }
        return chosen;
    }

    private JsonObject babyJson(JsonObject b) {
        int m = ageMonths(str(b, "birthday"));
        String age = (m >= 12 ? m / 12 + "岁" : "") + (m % 12 > 0 || m < 12 ? m % 12 + "个月" : "");
        return obj("babyId", str(b, "babyId"), "nickname", str(b, "nickname"), "birthday", str(b, "birthday"),
                "sex", str(b, "sex"), "age", age, "tips", str(growth(b), "tips"));
    }

    private static JsonObject baby(String id, JsonObject m) {
        String nick = str(m, "nickName"), birthday = str(m, "birthday");
        if (nick.trim().isEmpty()) {
            throw new Fail(400, "宝宝昵称不能为空");
        }
        if (!birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw new Fail(400, "宝宝生日格式有误");
        }
        return obj("babyId", id, "nickname", nick, "birthday", birthday, "sex", "boy".equals(str(m, "gender")) ? "boy" : "girl");
    }

    public JsonElement getBabyList() {
        JsonArray list = new JsonArray();
        for (JsonObject b : dev(me()).babies) {
            list.add(babyJson(b));
        }
        return list;
    }

    public JsonElement addBabyInfo(JsonObject message) {
        Speaker s = dev(me());
        JsonObject b = baby(String.valueOf(nextId()), message);
        s.babies.add(b);
        return babyJson(b);
    }

    public JsonElement editBabyInfo(JsonObject message) {
        Speaker s = dev(me());
        String id = str(message, "babyID");
        for (int i = 0; i < s.babies.size(); i++) {
            if (str(s.babies.get(i), "babyId").equals(id)) {
                s.babies.set(i, baby(id, message));
                return babyJson(s.babies.get(i));
            }
        }
        throw new Fail(2005, "宝宝信息不存在");
    }

    /** The growth model for the baby's age: des, tips and mod[].resources[] of real tracks. */
    public JsonElement getGrowthModel(String babyId) {
        for (JsonObject b : dev(me()).babies) {
            if (str(b, "babyId").equals(babyId)) {
                JsonObject g = growth(b);
                JsonArray mods = new JsonArray();
                for (JsonElement md : g.getAsJsonArray("mod")) {
                    JsonArray res = new JsonArray();
                    for (JsonElement r : md.getAsJsonObject().getAsJsonArray("resources")) {
                        int rid = num(r.getAsJsonObject(), "rid");
                        JsonObject al = albumOf(rid);
                        res.add(obj("img", str(al, "thumb"), "title", trackName(al, rid), "tags", r.getAsJsonObject().get("tags"),
                                "rid", String.valueOf(rid), "cid", String.valueOf(num(al, "id"))));
                    }
                    mods.add(obj("title", str(md.getAsJsonObject(), "title"), "resources", res));
                }
                return obj("des", str(g, "des"), "tips", str(g, "tips"), "mod", mods);
            }
        }
        throw new Fail(2005, "宝宝信息不存在");
    }

    // ---- chat ----

    /** A chat message: type 1 text, 2 voice; sendtype 1 sent by the app's users, 2 by the speaker. */
    private JsonObject addChat(Speaker s, int type, String content, int length, int size, int sendtype) {
        JsonObject m = obj("id", nextId(), "type", type, "content", content, "created_at", now(),
                "length", length, "sendtype", sendtype, "size", size);
        s.chat.add(m);
        return m;
    }

    /**
     * The current speaker sends its users a message, as the child talking to it would: the text,
     * or with text null a voice message of that many seconds (16 kHz 16-bit mono, served on
     * loopback). Its users get chat push mt 6000 naming the message.
     */
    public synchronized JsonElement speakerSends(String text, double seconds) {
        Speaker s = live(me());
        JsonObject m;
        if (text != null) {
            m = addChat(s, 1, text, 0, 0, 2);
        } else {
            // The voice is a generated tone, not speech: a 660 Hz sine at amplitude 3000,
            // little-endian 16-bit. 1.5 seconds gives (int)(1.5 * 16000) = 24000 samples, which is
            // 48000 bytes.
            byte[] pcm = new byte[(int) (seconds * 16000) * 2];
            for (int i = 0; i < pcm.length; i += 2) {
                short v = (short) (3000 * Math.sin(2 * Math.PI * 660 * (i / 2) / 16000.0));
                pcm[i] = (byte) v;
                pcm[i + 1] = (byte) (v >> 8);
            }
            String name = "s" + System.currentTimeMillis() + "_" + (lastId + 1) + ".pcm";
            voices.put(name, pcm);
            m = addChat(s, 2, url("/voice/" + name), (int) Math.round(seconds), pcm.length, 2);
        }
        String note = s.name + (text != null ? "：" + text : "发来一条语音");
        PushManager.getInstance().transmit(obj("mt", 6000, "aps", obj("content", note), "mcid", s.id).toString());
        return m;
    }

    /** Newest first: up to 10 messages older than fromId (0 = the newest). */
    public JsonElement getChatMessageList(int fromId) {
        Speaker s = dev(me());
        JsonArray list = new JsonArray();
        for (int i = s.chat.size() - 1; i >= 0 && list.size() < 10; i--) {
            if (fromId == 0 || num(s.chat.get(i), "id") < fromId) {
                list.add(s.chat.get(i));
            }
        }
        return obj("list", list);
    }

    public JsonElement sendTTSText(String text) {
        Speaker s = live(me());
        if (text == null || text.isEmpty()) {
            throw new Fail(400, "消息不能为空");
        }
        return addChat(s, 1, text, 0, 0, 1);
    }

    /** Keeps a copy of the recording and serves it at http://127.0.0.1:<port>/voice/<name>.pcm. */
    public JsonElement sendVoice(String filePath, int seconds) {
        Speaker s = live(me());
        byte[] bytes;
        if (filePath == null) {
            throw new Fail(400, "语音文件不存在");
        }
        try (FileInputStream in = new FileInputStream(filePath)) {
            bytes = bytes(in);
        } catch (IOException e) {
            throw new Fail(400, "语音文件不存在");
        }
        String name = "v" + System.currentTimeMillis() + "_" + (lastId + 1) + ".pcm";
        voices.put(name, bytes);
        return addChat(s, 2, url("/voice/" + name), seconds, bytes.length, 1);
    }

    /** Replaces each "/img/..." path in the element with its loopback address. */
    private void served(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                served(c);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                JsonElement v = c.getValue();
                if (v.isJsonPrimitive() && v.getAsString().startsWith("/img/")) {
                    c.setValue(new JsonPrimitive(url(v.getAsString())));
                } else {
                    served(v);
                }
            }
        }
    }

    /**
     * The loopback address of a path on the cloud's file server: /voice/<name> a recording,
     * /img/<kind>/<name> that kind's placeholder image (img/<kind>.png beside this class).
     */
    public synchronized String url(String path) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new Fail(500, "文件服务暂不可用");
            }
            server.createContext("/voice/", ex -> {
                String name = ex.getRequestURI().getPath();
                send(ex, voices.get(name.substring(name.lastIndexOf('/') + 1)));
            });
            server.createContext("/img/", ex -> {
                String[] parts = ex.getRequestURI().getPath().split("/");
                try (InputStream in = parts.length == 4 ? Cloud.class.getResourceAsStream("img/" + parts[2] + ".png") : null) {
                    send(ex, in == null ? null : bytes(in));
                }
            });
            // Started from a daemon thread so the server's own thread is a daemon and never holds the JVM open.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers the bytes, or 404 when there are none. */
    private static void send(HttpExchange ex, byte[] b) throws IOException {
        ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
        if (b != null) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
        ex.close();
    }

    // ---- content ----

    public JsonElement getCategoryList() {
        me();
        JsonArray modules = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("modules")) {
            JsonObject m = e.getAsJsonObject();
            JsonArray cats = new JsonArray();
            if (m.has("categories")) {
                cats = m.getAsJsonArray("categories").deepCopy();
            } else {
                for (JsonElement id : m.getAsJsonArray("albums")) {
                    cats.add(albumBrief(albums.get(id.getAsInt())));
                }
            }
            modules.add(obj("id", num(m, "id"), "title", str(m, "title"), "icon", str(m, "icon"), "categories", cats));
        }
        return obj("modules", modules);
    }

    /** Albums of a tile category (module 1's categories) or of a module ("more"). */
    public JsonElement getAlbumList(int id, int page) {
        me();
        List<JsonObject> out = new ArrayList<>();
        JsonObject m = module(id);
        if (category(id) != null || id == 1) {
            for (JsonObject al : albums.values()) {
                if (id == 1 || num(al, "cat") == id) {
                    out.add(albumBrief(al));
                }
            }
        } else if (m != null) {
            for (JsonElement e : m.getAsJsonArray("albums")) {
                out.add(albumBrief(albums.get(e.getAsInt())));
            }
        } else {
            throw new Fail(3001, "分类不存在");
        }
        return obj("categories", page(out, page, 20), "count", out.size());
    }

    public JsonElement getCustomAlbumList() {
        Account a = me();
        JsonArray cats = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("customLists")) {
            JsonObject c = e.getAsJsonObject();
            cats.add(obj("id", num(c, "id"), "title", str(c, "title"), "thumb", str(c, "thumb"),
                    "total", customList(a, num(c, "id")).size()));
        }
        return obj("categories", cats);
    }

    /** Tracks of an album or of one of this account's default lists, paged. */
    public JsonElement getResourceList(int id, int page, int size) {
        Account a = me();
        List<Integer> ids = new ArrayList<>();
        int favorites = 0;
        JsonObject al = albums.get(id);
        if (al != null) {
            for (int i = 1; i <= al.getAsJsonArray("tracks").size(); i++) {
                ids.add(id * 100 + i);
            }
            favorites = fav(a, 0, id);
        } else if ((ids = customList(a, id)) == null) {
            throw new Fail(3001, "专辑不存在");
        }
        size = size > 0 ? size : 20;
        JsonArray tracks = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(ids.size(), page * size); i++) {
            tracks.add(track(a, ids.get(i)));
        }
        return obj("pages", (ids.size() + size - 1) / size, "count", ids.size(), "favorites", favorites, "list", tracks);
    }

    private List<Integer> checkTracks(List<Integer> resIds) {
        for (Integer id : resIds) {
            if (id == null || albumOf(id) == null) {
                throw new Fail(3001, "资源不存在");
            }
        }
        return resIds;
    }

    public JsonElement addCustomResource(List<Integer> resIds, int listId) {
        List<Integer> l = customList(me(), listId);
        if (l == null) {
            throw new Fail(3003, "自定义专辑不存在");
        }
        for (Integer id : checkTracks(resIds)) {
            l.remove(id);
            l.add(0, id);
        }
        return obj("id", listId, "total", l.size());
    }

    public JsonElement deleteCustomResource(List<Integer> resIds, int listId) {
        List<Integer> l = customList(me(), listId);
        if (l == null) {
            throw new Fail(3003, "自定义专辑不存在");
        }
        l.removeAll(resIds);
        return obj("id", listId, "total", l.size());
    }

    /** A track (resId != 0) or a whole album (resId 0, cid = album); replies {"list":[{"<resId or albumId>": favId}]}. */
    public JsonElement addCollection(List<CollectionResourceReq> reqs) {
        Account a = me();
        for (CollectionResourceReq r : reqs) {
            if (r.getResId() != 0 ? albumOf(r.getResId()) == null : !albums.containsKey(r.getCid())) {
                throw new Fail(3001, "资源不存在");
            }
        }
        JsonArray list = new JsonArray();
        for (CollectionResourceReq r : reqs) {
            int res = r.getResId(), album = res != 0 ? res / 100 : r.getCid();
            int id = fav(a, res, album);
            if (id == 0) {
                id = nextId();
                a.favs.add(new int[]{id, res, album});
            }
            list.add(obj(String.valueOf(res != 0 ? res : album), id));
        }
        return obj("list", list);
    }

    /**
     * Removes this account's favourites, each id taken as a favourite (record) id, or else as the
     * track id, or for an album favourite the album id (history rows and searched albums hold no
     * favourite id).
     */
    public JsonElement deleteCollection(List<Integer> ids) {
        Account a = me();
        int n = 0;
        for (int id : ids) {
            boolean record = false;
            for (int[] f : a.favs) {
                record |= f[0] == id;
            }
            int favId = record ? id : fav(a, id, 0) != 0 ? fav(a, id, 0) : fav(a, 0, id);
            if (favId != 0 && a.favs.removeIf(f -> f[0] == favId)) {
                n++;
            }
        }
        if (n == 0) {
            throw new Fail(3002, "收藏不存在");
        }
        return obj("deleted", n);
    }

    /** type 1 songs, 2 albums; newest first, 20 a page, with the total count. */
    public JsonElement getCollectionList(int type, int page) {
        Account a = me();
        if (type != 1 && type != 2) {
            throw new Fail(400, "收藏类型有误");
        }
        List<JsonObject> items = new ArrayList<>();
        for (int i = a.favs.size() - 1; i >= 0; i--) {
            int[] f = a.favs.get(i);
            JsonObject al = albums.get(f[2]);
            if (type == 1 && f[1] != 0) {
                items.add(obj("id", f[0], "rid", f[1], "cid", f[2], "title", trackName(al, f[1]),
                        "pic", str(al, "thumb"), "cateName", str(al, "title")));
            } else if (type == 2 && f[1] == 0) {
                items.add(obj("id", f[0], "rid", f[2], "cid", num(al, "cat"), "title", str(al, "title"),
                        "pic", str(al, "thumb"), "cateName", str(category(num(al, "cat")), "title")));
            }
        }
        return obj("count", items.size(), "list", page(items, page, 20));
    }

    /** Titles containing the words: type 1 tracks, type 2 albums; 10 a page with the total. */
    public JsonElement searchResource(String words, int type, int page) {
        Account a = me();
        String w = words == null ? "" : words.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject al : albums.values()) {
            int id = num(al, "id");
            if (type == 2 && !w.isEmpty() && str(al, "title").toLowerCase(Locale.ROOT).contains(w)) {
                JsonObject o = albumBrief(al);
                o.addProperty("fid", fav(a, 0, id) != 0 ? 1 : 0);
                hits.add(o);
            }
            for (int i = 1; type == 1 && i <= al.getAsJsonArray("tracks").size(); i++) {
                if (!w.isEmpty() && trackName(al, id * 100 + i).toLowerCase(Locale.ROOT).contains(w)) {
                    hits.add(track(a, id * 100 + i));
                }
            }
        }
        JsonObject pager = obj("total", hits.size(), "page", page, "size", 10);
        if (type == 1) {
            return obj("resources", page(hits, page, 10), "resourcesPager", pager);
        } else if (type == 2) {
            return obj("albums", page(hits, page, 10), "albumsPager", pager);
        }
        throw new Fail(400, "搜索类型有误");
    }

    // ---- playback ----

    /** action 0 plays resId; 1 / 2 the previous / next track of its album, wrapping round at the ends. */
    public JsonElement playResource(int action, int albumId, int resId) {
        Account a = me();
        Speaker s = live(a);
        JsonObject al = albumOf(resId);
        if (al == null) {
            throw new Fail(3001, "资源不存在");
        }
        if (action == 1 || action == 2) {
            int n = al.getAsJsonArray("tracks").size();
            resId = num(al, "id") * 100 + (resId % 100 - 1 + (action == 2 ? 1 : n - 1)) % n + 1;
        } else if (action != 0) {
            throw new Fail(400, "不支持的播放操作");
        }
        s.playing = resId;
        s.status = "start";
        for (Iterator<int[]> it = a.history.iterator(); it.hasNext(); ) {
            if (it.next()[1] == resId) {
                it.remove();
            }
        }
        a.history.add(new int[]{nextId(), resId});
        return obj("id", resId, "status", s.status);
    }

    public JsonElement stopResource(int resId) {
        Speaker s = live(me());
        pause(s);
        return obj("id", s.playing, "status", s.status);
    }

    public JsonElement getPlayState() {
        Account a = me();
        Speaker s = dev(a);
        JsonObject info = obj("status", s.status);
        if (s.playing != 0) {
            JsonObject al = albumOf(s.playing);
            info.add("extras", obj("content", obj("id", s.playing, "catid", num(al, "id"), "title", trackName(al, s.playing),
                    "cname", str(al, "title"), "pic", str(al, "thumb"), "cateImageUrl", str(al, "thumb"),
                    "favoriteId", fav(a, s.playing, 0))));
        }
        return obj("playinfo", info);
    }

    /** Newest first, 10 a page, items older than the cursor lastId (0 = the newest). */
    public JsonElement getPlayHistory(int lastId) {
        Account a = me();
        JsonArray list = new JsonArray();
        boolean more = false;
        for (int i = a.history.size() - 1; i >= 0; i--) {
            int[] h = a.history.get(i);
            if (lastId != 0 && h[0] >= lastId) {
                continue;
            }
            if (list.size() == 10) {
                more = true;
                break;
            }
            JsonObject al = albumOf(h[1]);
            list.add(obj("id", h[0], "res_id", h[1], "name", trackName(al, h[1]), "album_id", num(al, "id"),
                    "album_img", str(al, "thumb"), "fav_able", fav(a, h[1], 0) != 0));
        }
        return obj("is_more", more, "list", list);
    }
}
