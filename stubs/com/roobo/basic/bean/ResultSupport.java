/*
 * Stand-in for the vendor cloud SDK's reply holder (com.roobo): wraps the JSON a server would send,
 * {"result": 0, "data": ...}.
 */
package com.roobo.basic.bean;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class ResultSupport {
    private final JsonObject json;

    public ResultSupport(JsonObject json) {
        this.json = json;
    }

    /** The element under key (only "data" is read); its toString() is its JSON text, null if absent. */
    public Object getModel(String key) {
        JsonElement e = json.get(key);
        return e == null || e instanceof JsonNull ? null : e;
    }

    /** The data element as JSON text. */
    public String getData() {
        Object data = getModel("data");
        return data == null ? null : data.toString();
    }

    public int getResult() {
        JsonElement e = json.get("result");
        return e == null ? -1 : e.getAsInt();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
