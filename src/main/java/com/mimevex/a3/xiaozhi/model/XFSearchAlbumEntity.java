/*
 * Album search results. albums is created empty while albumsPager stays null unless set; its Pager
 * is a separate class from SearchDataBean.Pager, though both hold only total.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑搜索结果
 */
public class XFSearchAlbumEntity {

    private List<AlbumEntity> albums = new ArrayList<>();
    private Pager albumsPager;

    public List<AlbumEntity> getAlbums() {
        return albums;
    }

    public Pager getAlbumsPager() {
        return albumsPager;
    }

    public static class Pager {

        private int total;

        public int getTotal() {
            return total;
        }
    }
}
