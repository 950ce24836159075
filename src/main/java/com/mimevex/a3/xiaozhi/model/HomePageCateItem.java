/*
 * One album with id, title, thumbnail and total. All fields are read-only, and total defaults to
 * 0.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 专辑
 */
public class HomePageCateItem {

    private int id;
    private String title;
    private String thumb;
    private int total;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public int getTotal() {
        return total;
    }
}
