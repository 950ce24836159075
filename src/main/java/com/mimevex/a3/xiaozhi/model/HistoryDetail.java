/*
 * One page of play-history entries plus the is_more flag. list stays null unless set.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 播放历史（一页）
 */
public class HistoryDetail {

    private boolean is_more;
    private List<HistoryInfo> list;

    /**
     * The getter name keeps the field's is_ prefix, giving isIs_more.
     */
    public boolean isIs_more() {
        return is_more;
    }

    public List<HistoryInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "HistoryDetail{is_more=" + is_more + ", list=" + list + "}";
    }

    /**
     * One history entry. fav_able is its only mutable field, so an entry's favourite state can be
     * changed on the object already in the list.
     */
    public static class HistoryInfo {

        private int id;          // 分页游标
        private int res_id;
        private String name;
        private int album_id;
        private String album_img;
        private boolean fav_able;

        public int getId() {
            return id;
        }

        public int getRes_id() {
            return res_id;
        }

        public String getName() {
            return name;
        }

        public int getAlbum_id() {
            return album_id;
        }

        public String getAlbum_img() {
            return album_img;
        }

        public boolean isFav_able() {
            return fav_able;
        }

        public void setFav_able(boolean fav_able) {
            this.fav_able = fav_able;
        }

        @Override
        public String toString() {
            return "HistoryInfo{id=" + id + ", res_id=" + res_id + ", name='" + name + "', album_id=" + album_id
                    + ", fav_able=" + fav_able + "}";
        }
    }
}
