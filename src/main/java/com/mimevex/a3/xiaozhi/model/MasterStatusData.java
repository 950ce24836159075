/*
 * Nested view of a device's play state: playinfo holds a status string and extras, extras holds
 * content, and content describes the item being played. Any level is null when left unset, so
 * check each step before calling getPlayinfo().getExtras().getContent().
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 设备播放状态
 */
public class MasterStatusData {

    private PlayInfo playinfo;

    public PlayInfo getPlayinfo() {
        return playinfo;
    }

    public static class PlayInfo {

        private String status;   // "ready", "start", ...
        private Extras extras;

        public String getStatus() {
            return status;
        }

        public Extras getExtras() {
            return extras;
        }
    }

    public static class Extras {

        private Content content;

        public Content getContent() {
            return content;
        }
    }

    /**
     * The played item's id, catid, cname, title, two pictures and favoriteId, all read-only.
     */
    public static class Content {

        private int id;
        private int catid;
        private String title;
        private String cname;
        private String pic;
        private String cateImageUrl;
        private int favoriteId;

        public int getId() {
            return id;
        }

        public int getCatid() {
            return catid;
        }

        public String getTitle() {
            return title;
        }

        public String getCname() {
            return cname;
        }

        public String getPic() {
            return pic;
        }

        public String getCateImageUrl() {
            return cateImageUrl;
        }

        public int getFavoriteId() {
            return favoriteId;
        }
    }
}
