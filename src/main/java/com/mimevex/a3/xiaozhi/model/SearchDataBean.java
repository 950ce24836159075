/*
 * Song search results plus a pager whose only field is total. Both are null unless set, unlike
 * XFSearchAlbumEntity's albums list.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 单曲搜索结果
 */
public class SearchDataBean {

    private List<PlayResourceEntity> resources;
    private Pager resourcesPager;

    public List<PlayResourceEntity> getResources() {
        return resources;
    }

    public Pager getResourcesPager() {
        return resourcesPager;
    }

    public static class Pager {

        private int total;

        public int getTotal() {
            return total;
        }
    }
}
