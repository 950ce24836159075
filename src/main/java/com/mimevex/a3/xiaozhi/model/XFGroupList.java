/*
 * Banner list. wappers is null unless set, and each XFGroupItem carries only a read-only name and
 * image URL.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 广告位（banner）列表
 */
public class XFGroupList {

    private List<XFGroupItem> wappers;

    public List<XFGroupItem> getWappers() {
        return wappers;
    }

    public static class XFGroupItem {

        private String adName;
        private String imgUrl;

        public String getAdName() {
            return adName;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }
}
