/*
 * Holds a list of HomePageCateItem, which is null unless set.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 专辑列表
 */
public class HomeCatModluesData {

    private List<HomePageCateItem> categories;

    public List<HomePageCateItem> getCategories() {
        return categories;
    }
}
