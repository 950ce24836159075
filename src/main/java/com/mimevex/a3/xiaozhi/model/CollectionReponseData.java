/*
 * One page of favourite records plus a count. The list is created empty, so a fresh object returns
 * an empty list, not null.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表（一页）
 */
public class CollectionReponseData {

    private int count;
    private List<CollectionResponse> list = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public List<CollectionResponse> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "CollectionReponseData{count=" + count + ", list=" + list + "}";
    }
}
