/*
 * Robolectric tests that drive the app's search screen through Phone: they type words, tap search,
 * then page through, open, like and collect the result rows. Each test builds its own Phone from a
 * distinct number and speaker name, and tearDown quits it. Row names come from ListsTest.texts,
 * and like state and toasts from the other ListsTest helpers. What was liked or collected is then
 * checked a second time in the lists reached from the settings screen's tiles.
 */
package com.mimevex.a3.xiaozhi;

import static com.mimevex.a3.xiaozhi.ListsTest.lastToast;
import static com.mimevex.a3.xiaozhi.ListsTest.liked;
import static com.mimevex.a3.xiaozhi.ListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 36 and the song and album rows of search (jobs 26, 28, 29, 30), from home's searchBtn. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    /**
     * Fills the search box and presses the search button, so each call starts a fresh result list
     * rather than adding to the shown one.
     */
    private void search(String words) throws Exception {
        phone.set("searchAC_musicNameEt", words);
        phone.tap("startSearch_Btn");
    }

    /**
     * Names of the song rows now in the results list, in order; the count grows as scrolling loads
     * more pages.
     */
    private List<String> songs() {
        return texts(phone, "search_singleMusicItem_name");
    }

    @Test
    public void searchPagesSongsToTheEndAndFindsAlbums() throws Exception {
        phone = Phone.atHome("13800000811", "BLUFI_8_11");
        phone.tap("searchBtn");
        search("is for");
        // Only the first page is shown right after the search, so 10 of the 26 matches are
        // present.
        assertEquals(10, songs().size());
        assertEquals("A is for Apple", songs().get(0));
        // Scrolls until the footer shows the end text or 8 scrolls have run. At 10 songs a page,
        // 26 songs need two more loads (20, then 26), so the cap of 8 only ends the loop if paging
        // never finishes, and the asserts below then fail.
        for (int i = 0; i < 8 && !"没有更多了".equals(texts(phone, "xf_loadmore_text").get(0)); i++) {
            phone.scroll("search_singleMusicFrag_RecView");
        }
        assertEquals(26, songs().size());
        assertEquals("Z is for Zebra", songs().get(25));
        assertEquals(Collections.singletonList("没有更多了"), texts(phone, "xf_loadmore_text"));

        // Row index 3 is the fourth song, A, B, C, D, so the player must show "D is for Dog".
        phone.tap("search_singleMusicItem_layout", 3);
        assertEquals("XFPlayerActivity", phone.top().getClass().getSimpleName());
        assertEquals("D is for Dog", phone.text("tv_resourcename"));
        phone.back();

        // 11 results: the 11th loads after the first page of 10
        search("t");
        assertEquals(10, songs().size());
        phone.scroll("search_singleMusicFrag_RecView");
        assertEquals(11, songs().size());
        assertEquals("The Gingerbread Man", songs().get(10));
        // With all 11 songs already loaded, a further scroll adds no row and leaves only the end
        // text in the footer.
        phone.scroll("search_singleMusicFrag_RecView");
        assertEquals(11, songs().size());
        assertEquals(Collections.singletonList("没有更多了"), texts(phone, "xf_loadmore_text"));

        // searching again after the screen was paused
        search("童话");
        // This search finds no songs; its matches appear only under the album tab, where row 1 is
        // the second album.
        assertEquals(0, songs().size());
        phone.tap("searchAC_albumBtn");
        assertEquals(Arrays.asList("安徒生童话", "格林童话"), texts(phone, "search_Album_Item_name"));
        phone.tap("search_Album_Item_layout", 1);
        assertEquals("格林童话", phone.text("tv_title"));
    }

    @Test
    public void likeAndUnlikeSongsAndLikeAnAlbum() throws Exception {
        phone = Phone.atHome("13800000812", "BLUFI_8_12");
        phone.tap("searchBtn");
        search("is for");
        // Tapping the same like button twice toggles it: the first tap gives the success toast and
        // a liked state, the second gives the cancel toast and clears it.
        phone.tap("search_singleMusicItem_like", 0);
        assertEquals("收藏成功", lastToast(phone));
        assertTrue(liked(phone, "search_singleMusicItem_like", 0));
        phone.tap("search_singleMusicItem_like", 0);
        assertEquals("取消收藏成功", lastToast(phone));
        assertFalse(liked(phone, "search_singleMusicItem_like", 0));

        phone.tap("search_singleMusicItem_like", 1);
        phone.tap("search_singleMusicItem_like", 2);
        // A new search rebuilds the rows, so row 1 showing as liked afterwards means the like was
        // read back rather than left on the old row.
        search("is for");
        assertTrue(liked(phone, "search_singleMusicItem_like", 1));
        phone.tap("search_singleMusicItem_like", 1);
        assertEquals("取消收藏成功", lastToast(phone));
        assertFalse(liked(phone, "search_singleMusicItem_like", 1));

        search("童话");
        phone.tap("searchAC_albumBtn");
        phone.tap("search_Album_Item_like", 0);
        assertEquals("收藏成功", lastToast(phone));
        phone.tap("search_Album_Item_like", 0);
        assertEquals("取消收藏成功", lastToast(phone));
        assertFalse(liked(phone, "search_Album_Item_like", 0));
        phone.tap("search_Album_Item_like", 1);
        assertEquals("收藏成功", lastToast(phone));
        assertTrue(liked(phone, "search_Album_Item_like", 1));
        phone.back();

        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 9);
        // Traced likes: row 0 was liked and then unliked, rows 1 and 2 were liked, and row 1 was
        // unliked after the new search. That leaves only row 2, "C is for Cat". Tile 9's list
        // shows songs first, and btn_album switches it to albums, where only album 1 is still
        // liked.
        assertEquals(Collections.singletonList("C is for Cat"), texts(phone, "item_tv_name"));
        phone.tap("btn_album");
        assertEquals(Collections.singletonList("格林童话"), texts(phone, "item_tv_name"));
    }

    @Test
    public void addSongToDefaultListAndErrors() throws Exception {
        phone = Phone.atHome("13800000813", "BLUFI_8_13");
        phone.tap("searchBtn");
        search("小");
        // The name is taken before adding, because the list reached from tile 10 is checked
        // against it.
        String song = songs().get(1);
        // Adds row 1 through its collect button, using the ListsTest helper with the
        // default_dialog_erge_layout row; the next assert requires that no dialog is left open
        // afterwards.
        ListsTest.addBeforeTheListsArrive(phone, "search_singleMusicItem_collect", 1, "default_dialog_erge_layout");
        assertNull(phone.dialog());
        phone.back();
        phone.tap("btn_setting");
        phone.item("gv_quickbtn", 10);
        phone.tap("btn_song");
        assertEquals(song, texts(phone, "item_tv_name").get(0));
        phone.back();
        phone.back();

        phone.tap("searchBtn");
        ListsTest.endSession(phone);
        search("小");
        // After endSession the search must toast its failure twice and show no rows; only the last
        // two toasts are compared, so toasts from earlier steps don't matter.
        assertEquals(Arrays.asList("搜索资源失败", "搜索资源失败"), phone.toasts().subList(phone.toasts().size() - 2, phone.toasts().size()));
        assertEquals(0, songs().size());
    }
}
