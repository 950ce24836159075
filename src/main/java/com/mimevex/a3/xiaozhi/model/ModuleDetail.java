/*
 * Home page layout as modules. Each module has an id, title, icon and a list of categories; each
 * CategoriesInfo carries an id, a title and two images. All fields are read-only, and the lists
 * are null unless set.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 首页分类模块
 */
public class ModuleDetail {

    private List<ModulesInfo> modules;

    public List<ModulesInfo> getModules() {
        return modules;
    }

    /**
     * Its toString includes its categories, so logging a module logs every category in it.
     */
    public static class ModulesInfo {

        private int id;
        private String title;
        private String icon;
        private List<CategoriesInfo> categories;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public List<CategoriesInfo> getCategories() {
            return categories;
        }

        @Override
        public String toString() {
            return "ModulesInfo{id=" + id + ", title='" + title + "', icon='" + icon + "', categories=" + categories + "}";
        }

        /**
         * Nested inside ModulesInfo, so it is referred to as
         * ModuleDetail.ModulesInfo.CategoriesInfo.
         */
        public static class CategoriesInfo {

            private int id;
            private String title;
            private String img;     // 首页方块用图
            private String thumb;   // 列表用图

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getImg() {
                return img;
            }

            public String getThumb() {
                return thumb;
            }

            @Override
            public String toString() {
                return "CategoriesInfo{id=" + id + ", title='" + title + "', img='" + img + "', thumb='" + thumb + "'}";
            }
        }
    }
}
