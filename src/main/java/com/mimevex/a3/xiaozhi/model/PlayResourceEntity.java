/*
 * A playable resource. It is Serializable, so the whole object can be put in a Bundle or Intent.
 * Every field except src has a setter, so a changed name or favourite state can be stored on the
 * object locally.
 */
package com.mimevex.a3.xiaozhi.model;

import java.io.Serializable;

/**
 * 可播放的资源
 */
public class PlayResourceEntity implements Serializable {

    private int id;
    private String name;
    private int cid;          // 专辑id
    private String cname;     // 专辑名
    private int favoriteId;   // 0 表示未收藏
    /**
     * No setter, so src keeps the value it was loaded with.
     */
    private String src;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getSrc() {
        return src;
    }

    /**
     * Any non-zero favoriteId counts: a record id of 37 gives true and 0 gives false. AlbumEntity,
     * by contrast, accepts only 1.
     */
    public boolean isFavorite() {
        return favoriteId != 0;
    }

    @Override
    public String toString() {
        return "PlayResourceEntity{id=" + id + ", name='" + name + "', cid=" + cid + ", cname='" + cname
                + "', favoriteId=" + favoriteId + ", src='" + src + "'}";
    }
}
