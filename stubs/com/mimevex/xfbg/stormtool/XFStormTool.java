/*
 * Stand-in for the maker's ad service: image groups (the home banner) and the link of a clicked
 * ad, read from groups.json beside this class; the images are the cloud stand-in's placeholders,
 * served on loopback. Replies are posted to the main looper.
 */
package com.mimevex.xfbg.stormtool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mimevex.xfbg.XFResultListener;
import com.roobo.sdk.cloud.Cloud;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

public class XFStormTool {
    private static XFStormTool instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final JsonObject groups;

    private XFStormTool() {
        groups = JsonParser.parseReader(new InputStreamReader(
                XFStormTool.class.getResourceAsStream("groups.json"), Charset.forName("UTF-8"))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> group : groups.entrySet()) {
            for (JsonElement item : (JsonArray) group.getValue()) {
                JsonObject o = item.getAsJsonObject();
                o.addProperty("imgUrl", Cloud.get().url(o.get("imgUrl").getAsString()));
            }
        }
    }

    public static synchronized XFStormTool getInstance() {
        if (instance == null) {
            instance = new XFStormTool();
        }
        return instance;
    }

    /** Answers {"wappers":[{adName, imgUrl, link}...]} for the group. */
    public void getGroupImages(Context ctx, String group, XFResultListener l) {
        JsonElement items = groups.get(group);
        if (items == null) {
            main.post(() -> l.onError(404, "广告组不存在: " + group));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.add("wappers", items);
        String json = reply.toString();
        main.post(() -> l.onSuccess(json));
    }

    /** Answers the link of the ad named adName, or "". */
    public void getReqClickAdImageLink(Context ctx, String adName, XFResultListener l) {
        String link = "";
        for (Map.Entry<String, JsonElement> group : groups.entrySet()) {
            for (JsonElement item : (JsonArray) group.getValue()) {
                JsonObject o = item.getAsJsonObject();
                if (o.get("adName").getAsString().equals(adName)) {
                    link = o.get("link").getAsString();
                }
            }
        }
        String answer = link;
        main.post(() -> l.onSuccess(answer));
    }
}
