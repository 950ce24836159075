/*
 * One page of an album's resources: page and item counts, the album's favourite record id and the
 * entries. The list is created empty, so a fresh object returns an empty list, not null.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑内的资源列表（一页）
 */
public class PlayResourceData {

    private int pages;
    private int count;
    private int favorites;   // 专辑的收藏记录id，0 表示未收藏
    private List<PlayResourceEntity> list = new ArrayList<>();

    public int getPages() {
        return pages;
    }

    public int getCount() {
        return count;
    }

    public int getFavorites() {
        return favorites;
    }

    public List<PlayResourceEntity> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "PlayResourceData{pages=" + pages + ", count=" + count + ", favorites=" + favorites + ", list=" + list + "}";
    }
}
