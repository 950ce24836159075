/*
 * One album in a search result. Its favourite flag can be changed through setFid.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 搜索结果中的专辑
 */
public class AlbumEntity {

    private long id;
    private String title;
    private String thumb;
    private int fid;    // 1 已收藏

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    /**
     * Only fid 1 counts as favourite; 0 or any other value reads as not favourite.
     */
    public boolean isFavorite() {
        return fid == 1;
    }
}
