/*
 * Stand-in for the vendor cloud SDK's (com.roobo) favourite request: an album (cid, resId 0) or a
 * track (cid, resId, type).
 */
package com.roobo.sdk.resource.bean;

public class CollectionResourceReq {
    private final int cid;
    private final int resId;
    private final String type;

    public CollectionResourceReq(int cid, int resId) {
        this(cid, resId, null);
    }

    public CollectionResourceReq(int cid, int resId, String type) {
        this.cid = cid;
        this.resId = resId;
        this.type = type;
    }

    public int getCid() {
        return cid;
    }

    public int getResId() {
        return resId;
    }

    public String getType() {
        return type;
    }
}
