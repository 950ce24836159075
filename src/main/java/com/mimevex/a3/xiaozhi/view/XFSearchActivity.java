/*
 * Hosts music search as two ViewPager pages: single songs at index 0 and albums at index 1, chosen
 * by two tab buttons. The search button and the keyboard's search action both go to
 * sendSearchBroadcasts. That method hides the soft keyboard and then sends two broadcasts, one
 * with action "refresh_list_filter" and one with "refresh_album_list_filter". Each broadcast
 * carries the current text under "searchwords". XFBeastTool records tab clicks, searches and
 * lifecycle events.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.adapter.XFViewpagerFragmentAdapter;
import com.mimevex.a3.xiaozhi.fragment.XFSearchAlbumFragment;
import com.mimevex.a3.xiaozhi.fragment.XFSearchSingleMusicFragment;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class XFSearchActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "XFSearchActivity";

    private Button backBtn;
    private Button singleMusicBtn;
    private Button albumBtn;
    private Button searchBtn;
    private EditText musicNameEt;
    private ViewPager viewPager;
    private XFSearchSingleMusicFragment singleMusicFragment;
    private XFSearchAlbumFragment albumFragment;
    List<Fragment> fragmentList;
    XFViewpagerFragmentAdapter fragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);

        initView();
        // initFrament must run before the adapter is built, because the adapter takes fragmentList
        // as it is at that moment.
        initFrament();

        FragmentManager fm = getSupportFragmentManager();
        fragmentAdapter = new XFViewpagerFragmentAdapter(fm, fragmentList);
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate either.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new MyPagerChangeListener());

    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this,"searchResource_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this,"searchResource_onStop");
    }

    private void initView(){
        backBtn = (Button)findViewById(R.id.searchAC_backBtn);
        singleMusicBtn = (Button)findViewById(R.id.searchAC_singleMusicBtn);
        albumBtn = (Button)findViewById(R.id.searchAC_albumBtn);
        searchBtn = (Button)findViewById(R.id.startSearch_Btn);
        musicNameEt = (EditText)findViewById(R.id.searchAC_musicNameEt);
        musicNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed, by returning true; other actions return
                // false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm  = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    sendSearchBroadcasts();
                    return true;
                }
                return false;
            }
        });
        viewPager = (ViewPager)findViewById(R.id.searchAC_viewpager);
        backBtn.setOnClickListener(this);
        singleMusicBtn.setOnClickListener(this);
        albumBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
    }

    /**
     * Each fragment is created only when its field is null. The list is rebuilt on every call, and
     * its order fixes the page indexes 0 and 1 that onClick selects.
     */
    public void initFrament(){
        if (singleMusicFragment == null) {
            singleMusicFragment = new XFSearchSingleMusicFragment();
        }
        if (albumFragment == null) {
            albumFragment = new XFSearchAlbumFragment();
        }
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(singleMusicFragment);
        fragmentList.add(albumFragment);
    }

    /**
     * Receives page-change events from the pager; all three callbacks are empty.
     */
    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.searchAC_singleMusicBtn:
                XFBeastTool.getInstance().recordInfos(this,"searchResource_clickSingleSongPart");
                // The button for the current page is disabled and the other enabled, so the
                // disabled one marks the selected tab.
                viewPager.setCurrentItem(0);
                singleMusicBtn.setEnabled(false);
                albumBtn.setEnabled(true);
                break;
            case R.id.searchAC_albumBtn:
                XFBeastTool.getInstance().recordInfos(this,"searchResource_clickAlbumPart");
                viewPager.setCurrentItem(1);
                singleMusicBtn.setEnabled(true);
                albumBtn.setEnabled(false);
                break;
            case R.id.searchAC_backBtn:
                finish();
                break;
            case R.id.startSearch_Btn:
                XFBeastTool.getInstance().recordInfos(this,"searchResource_clickSearchResource");
                sendSearchBroadcasts();
                break;
            default:break;
        }
    }

    /**
     * The text is read fresh on each call; an empty field is sent as an empty string.
     */
    public String getSearchWords(){
        return musicNameEt.getText().toString();
    }

    /**
     * The keyboard is hidden before the broadcasts go out. Both broadcasts carry the same text, so
     * the song and album lists receive one query.
     */
    private void sendSearchBroadcasts(){
        hideKeyboard();
        Intent intent = new Intent();//创建Intent对象
        intent.putExtra("searchwords",getSearchWords());
        intent.setAction("refresh_list_filter");//设置Intent的action
        sendBroadcast(intent);//发送广播

        Intent albumIntent = new Intent();//创建Intent对象
        albumIntent.putExtra("searchwords",getSearchWords());
        albumIntent.setAction("refresh_album_list_filter");//设置Intent的action
        sendBroadcast(albumIntent);//发送广播
    }
    /**
     * toggleSoftInput flips the keyboard's state, so calling it while the keyboard is closed would
     * open it; it is called only when isSoftShowing reports the keyboard open.
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) { // 隐藏键盘
            if (isSoftShowing()) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    private boolean isSoftShowing() {
        //获取当前屏幕的大小
        int screenHeight = getWindow().getDecorView().getHeight();
        //获取View可见区域的bottom
        Rect rect = new Rect();
        // For example, with a 1920-pixel decor view and a visible bottom of 1100, the gap is 820,
        // which is over 640, so the result is true. A 130-pixel gap is not.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        // Only a gap of over a third of the window counts as an open keyboard; a navigation bar's
        // is far smaller.
        return screenHeight - rect.bottom > screenHeight / 3;
    }
}
