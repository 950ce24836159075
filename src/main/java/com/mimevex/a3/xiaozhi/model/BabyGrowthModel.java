/*
 * Three-level model of growth content. The top object carries description and tips text plus a
 * list of modules; each module is a list of resources. Each resource carries an image, title, tags
 * and the rid and cid ids. All fields are read-only, and any list is null unless set.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 宝宝成长模型：描述、提示和推荐资源
 */
public class BabyGrowthModel {

    private String des;
    private String tips;
    private List<BabyModeModel> mod;

    public String getDes() {
        return des;
    }

    public String getTips() {
        return tips;
    }

    public List<BabyModeModel> getMod() {
        return mod;
    }

    @Override
    public String toString() {
        return "BabyGrowthModel{des='" + des + "', tips='" + tips + "', mod=" + mod + "}";
    }

    /**
     * One module; it only groups resources.
     */
    public static class BabyModeModel {

        private List<BabyResModel> resources;

        public List<BabyResModel> getResources() {
            return resources;
        }

        @Override
        public String toString() {
            return "BabyModeModel{resources=" + resources + "}";
        }
    }

    /**
     * One resource shown as a card. Here rid and cid are strings, unlike the int ids in the other
     * models.
     */
    public static class BabyResModel {

        private String img;
        private String title;
        private List<String> tags;
        private String rid;
        private String cid;

        public String getImg() {
            return img;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getTags() {
            return tags;
        }

        public String getRid() {
            return rid;
        }

        public String getCid() {
            return cid;
        }

        @Override
        public String toString() {
            return "BabyResModel{img='" + img + "', title='" + title + "', tags=" + tags
                    + ", rid='" + rid + "', cid='" + cid + "'}";
        }
    }
}
