/*
 * Stand-in for the vendor cloud SDK's (com.roobo) content API: catalog, default lists, favourites,
 * history, search and the speaker's playback. Every call goes to the in-memory Cloud; the reply is
 * posted to the main looper.
 */
package com.roobo.sdk.resource;

import android.content.Context;

import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.cloud.Cloud;
import com.roobo.sdk.resource.bean.CollectionResourceReq;

import java.util.ArrayList;

public class ResourceManager {
    public ResourceManager(Context context) {
    }

    public void getCategoryList(int parentId, ResultListener l) {
        Cloud.call(l, c -> c.getCategoryList());
    }

    public void getAlbumList(int id, int page, ResultListener l) {
        Cloud.call(l, c -> c.getAlbumList(id, page));
    }

    public void getCustomAlbumList(ResultListener l) {
        Cloud.call(l, c -> c.getCustomAlbumList());
    }

    public void getResourceList(int albumId, int page, int pageSize, ResultListener l) {
        Cloud.call(l, c -> c.getResourceList(albumId, page, pageSize));
    }

    public void addCustomResource(ArrayList<Integer> resIds, int customAlbumId, ResultListener l) {
        Cloud.call(l, c -> c.addCustomResource(resIds, customAlbumId));
    }

    public void deleteCustomResource(ArrayList<Integer> resIds, int customAlbumId, ResultListener l) {
        Cloud.call(l, c -> c.deleteCustomResource(resIds, customAlbumId));
    }

    public void addCollection(ArrayList<CollectionResourceReq> reqs, ResultListener l) {
        Cloud.call(l, c -> c.addCollection(reqs));
    }

    public void deleteCollection(ArrayList<Integer> ids, ResultListener l) {
        Cloud.call(l, c -> c.deleteCollection(ids));
    }

    public void getCollectionList(int type, int page, ResultListener l) {
        Cloud.call(l, c -> c.getCollectionList(type, page));
    }

    public void getPlayHistory(int lastId, ResultListener l) {
        Cloud.call(l, c -> c.getPlayHistory(lastId));
    }

    public void searchResource(String words, int type, int page, ResultListener l) {
        Cloud.call(l, c -> c.searchResource(words, type, page));
    }

    public void playResource(int action, int albumId, int resId, ResultListener l) {
        Cloud.call(l, c -> c.playResource(action, albumId, resId));
    }

    public void stopResource(int resId, ResultListener l) {
        Cloud.call(l, c -> c.stopResource(resId));
    }

    public void getPlayState(ResultListener l) {
        Cloud.call(l, c -> c.getPlayState());
    }
}
