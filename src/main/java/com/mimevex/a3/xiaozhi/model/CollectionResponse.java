/*
 * One favourite record as loaded; all fields are read-only.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 一条收藏记录
 */
public class CollectionResponse {

    /**
     * id and rid are different numbers: id names the record itself, rid the resource or album it
     * points to.
     */
    private int id;     // 收藏记录id
    private int rid;    // 资源id（专辑收藏时为专辑id）
    private int cid;
    private String title;
    private String pic;
    private String cateName;

    public int getId() {
        return id;
    }

    public int getRid() {
        return rid;
    }

    public int getCid() {
        return cid;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getCateName() {
        return cateName;
    }

    @Override
    public String toString() {
        // Leaves pic and cateName out of the printed text.
        return "CollectionResponse{id=" + id + ", rid=" + rid + ", cid=" + cid + ", title='" + title + "'}";
    }
}
