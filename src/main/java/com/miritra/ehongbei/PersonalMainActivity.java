/*
 * Shows one member's profile (name, avatar, level badge and a scrolling list of that member's
 * bakings) with buttons to open a private chat and to favor or unfavor the member. onCreate runs
 * init to bind views and the image loader, then initBundle reads the member from the intent
 * extras, attaches the adapter and starts the first list fetch and the favor check. Every list
 * fetch is an AsyncTask that writes the shared data field in the background and then copies it
 * into dataAll, the list the adapter holds, on the UI thread. A pull-down replaces dataAll and
 * reaching the end of the list appends to it. The favor check sets newFavor, the value the next
 * collect tap sends, and it runs again after each successful post.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MemInfo;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.adapter.PersonalBakingAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.ehongbei.networkResponseJson.MemInfoResponse;
import com.miritra.view.ListViewForScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMainActivity extends Activity implements View.OnClickListener {

    /**
     * PERSONAL_MEMINFO is the page name reported to analytics. The others are the extra keys the
     * starting intent is read with, and PERSON_MEMLEVEL's key is read as an int credit, not a
     * level.
     */
    public static final String PERSONAL_MEMINFO = "PersonalMainActivity";
    public static final String PERSON_MEMNAME = "MemName";
    public static final String PERSON_AVATARURL = "AvatarURL";
    public static final String PERSON_MEMID = "MemID";
    public static final String PERSON_ISFAVOR = "isFavor";
    public static final String PERSON_MEMLEVEL = "MemCredit";

    private TextView txt_memName;
    private ImageView btn_chat;
    private ImageView btn_collect;
    private ImageView isCollect;
    private ImageView MemLevelImg;

    /**
     * The intent extras are kept here because onClick reads the member's id, name, avatar and
     * BakingID from them long after onCreate.
     */
    private Bundle bakingInfo;

    private View footView;
    private ListViewForScrollView listViewForScrollView;
    private PersonalBakingAdapter adapter;
    protected ImageLoader imageLoader;

    /**
     * data is overwritten by each background fetch and read only in onPostExecute. dataAll is the
     * list the adapter was built with, so it is only cleared and refilled, never reassigned.
     */
    private List<JSONObject> data;
    private List<JSONObject> dataAll;
    private String memId;

    private long loadingTime;
    private RefreshableView refreshableView;

    /**
     * isFavor is only ever set to "1". newFavor is passed as the last argument of the favor post:
     * "1" asks to favor, "0" to unfavor. Its starting value means a tap before checkFavor has run
     * asks to favor.
     */
    private String isFavor;
    private String newFavor = "1";

    private int MemCredit;

    private List<JSONObject> favorList;

    /**
     * Both are filled only by onActivityResult after a login started from this screen. When the
     * user was already logged in, meminfojson stays null and is passed to the chat as such.
     */
    private MemInfoResponse member;
    private String meminfojson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_main);
        MiritraSDK.beforeActivity(this);

        // init has to run first, because initBundle uses txt_memName, imageLoader and
        // listViewForScrollView, which init assigns.
        init();

        initBundle();

    }

    private void initBundle() {

        // The activity needs extras. MemID and MemName are read here, and the avatar may be
        // absent, which shows the default picture.
        bakingInfo = getIntent().getExtras();
        memId = bakingInfo.getString(PERSON_MEMID);
        System.out.println("memId" + memId);
        String avatarURL = getIntent().getStringExtra(PERSON_AVATARURL);
        InitAvatarImg(avatarURL);
        txt_memName.setText(bakingInfo.getString(PERSON_MEMNAME));

        // The lists are created before initAdapter because the adapter keeps the dataAll reference
        // for good.
        data = (data == null) ? new ArrayList<JSONObject>() : data;
        dataAll = (dataAll == null) ? new ArrayList<JSONObject>() : dataAll;
        favorList = (favorList == null) ? new ArrayList<JSONObject>() : favorList;

        // The adapter is attached before the fetches start, so their onPostExecute always has an
        // adapter to notify.
        initAdapter();
        getBakingList();
        getFavorList();
    }

    private void init() {

        btn_chat = (ImageView) findViewById(R.id.btn_chat);
        btn_collect = (ImageView) findViewById(R.id.btn_collect);
        isCollect = (ImageView) findViewById(R.id.baking_shoucang);
        MemLevelImg = (ImageView) findViewById(R.id.imageview_userlevel);

        btn_chat.setOnClickListener(this);
        btn_collect.setOnClickListener(this);
        txt_memName = (TextView) findViewById(R.id.txt_mem_name);

        // The badge comes from the credit extra. Bundle.getInt yields 0 when that key is missing,
        // so a missing credit shows the rank that credit 0 maps to.
        imageLoader = (imageLoader == null) ? ImageLoader.getInstance() : imageLoader;
        imageLoader.displayImage(
                getLevelImgUri(getIntent().getExtras().getInt(PERSON_MEMLEVEL)),
                MemLevelImg, Common.options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                }
        );

        //获取refreshableView
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view_personal);

        listViewForScrollView = (ListViewForScrollView) findViewById(R.id.personalList);
        // The footer is added as a non-selectable row and hidden. It is the list's only footer
        // until the empty-list footer is added, and it stays the last row, which the scroll
        // listener tests for.
        footView = getLayoutInflater().inflate(R.layout.ac_baking_list_footer, null);
        footView.setVisibility(View.GONE);
        listViewForScrollView.addFooterView(footView, null, false);
        applyScrollListener();

        // A pull-down reloads the first page through onDownPullRefresh, which calls
        // finishRefreshing when done.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                onDownPullRefresh();
            }
        }, 87);
    }

    /**
     * A name that MiritraSDK.judgeURL rejects as a URL is prefixed with the app's image base path.
     * For example, "a.jpg" becomes that base followed by "a.jpg". A null or empty value shows the
     * bundled default picture instead of loading anything.
     */
    public void InitAvatarImg(String imgURL) {
        ImageView avatarImgView = (ImageView) findViewById(R.id.img_owner);
        if (imgURL != null && imgURL.length() != 0) {
            if (!MiritraSDK.judgeURL(imgURL)) {
                imgURL = "http://img.example/img/" + imgURL;
            }
            imageLoader.displayImage(imgURL, avatarImgView, Common.roundOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String source, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String source, View view, Bitmap bitmap) {
                }
            });
        } else {
            avatarImgView.setImageResource(R.drawable.useradapter_default);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume here pair with page end and pause in onPause, so analytics times
        // each visit.
        MobclickAgent.onPageStart(PERSONAL_MEMINFO);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(PERSONAL_MEMINFO);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void OnBack(View view) {
        this.finish();
    }

    private void initAdapter() {
        if (adapter == null) {
            // The adapter is built only once and keeps dataAll. Later calls only reattach it and
            // refresh.
            adapter = new PersonalBakingAdapter(this, imageLoader, dataAll);
        }
        listViewForScrollView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    //获取烘焙列表
    private void getBakingList() {

        // The network call runs off the UI thread. The result is copied into dataAll only in
        // onPostExecute, on the UI thread, because the adapter reads that list. It fetches the
        // first page for memId, so the list is replaced rather than appended to.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... contents) {

                data = BakingAsyncHttpClient.GetBakingListWithMemId(-1, "", 10, memId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dataAll.clear();
                dataAll.addAll(data);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void onDownPullRefresh() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... contents) {
                //获取刷新开始时间
                loadingTime = System.currentTimeMillis();

                //获取最新数据
                data = BakingAsyncHttpClient.GetBakingListWithMemId(-1, "", 10, memId);

                //刷新最少持续2秒
                if (System.currentTimeMillis() - loadingTime < 2000L)
                    SystemClock.sleep(loadingTime + 2000L - System.currentTimeMillis());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A pull-down replaces what was shown with the newest first page, dropping any
                // pages loaded further down.
                dataAll.clear();
                dataAll.addAll(data);
                //当动态数据为空时添加底部视图
                // Only once: until then the loading footer is the list's only footer.
                if (dataAll.size() == 0 && listViewForScrollView.getFooterViewsCount() == 1) {
                    View emptyFootView = getLayoutInflater().inflate(R.layout.comment_list_footview, null);
                    if (data == null || data.size() == 0)
                        listViewForScrollView.addFooterView(emptyFootView);
                }

                //刷新列表
                adapter.notifyDataSetChanged();

                //完成下拉刷新
                refreshableView.finishRefreshing();
            }
        }.execute();
    }

    private void onUpPullRefresh() {
        // Load-more runs when the end of the list is reached, appends the bakings after the last
        // one shown and hides the loading footer when it finishes.
        final String lastBakingID = dataAll.isEmpty() ? "" : dataAll.get(dataAll.size() - 1).optString("BakingID");
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... contents) {
                //获取底部新数据
                data = BakingAsyncHttpClient.GetBakingListWithMemId(-1, lastBakingID, 10, memId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This appends with no clearing, so each load-more adds its page after the rows
                // already shown.
                dataAll.addAll(data);
                //刷新列表
                adapter.notifyDataSetChanged();
                //底部View消失
                footView.setVisibility(View.GONE);
            }
        }.execute();
    }

    private void applyScrollListener() {
        listViewForScrollView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true) {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This runs on every scroll-state change while the footer is the last visible row;
                // a change while the footer shows a load in progress starts no second one.
                if (listViewForScrollView.getLastVisiblePosition() == listViewForScrollView.getCount() - 1
                        && footView.getVisibility() != View.VISIBLE) {
                    footView.setVisibility(View.VISIBLE);
                    onUpPullRefresh();
                } else if (listViewForScrollView.getFirstVisiblePosition() == 0) {
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btn_chat:
                //跳转私聊详情页面
                if (!AccountIdentify.isLogin()) {
                    intent = new Intent(this, SysLoginActivity.class);
                    this.startActivityForResult(intent, 0);
                } else {
                    intent = new Intent(this, PrivateChatActivity.class);

                    // The chat gets the member from this screen's extras, with MemID renamed
                    // ToMemID. BakingID is whatever the extras carry under that key, or null.
                    Bundle objBundle = new Bundle();
                    //拼装传值
                    objBundle.putString("AvatarURL", bakingInfo.getString("AvatarURL"));
                    objBundle.putString("MemName", bakingInfo.getString("MemName"));
                    objBundle.putString("ToMemID", bakingInfo.getString("MemID"));
                    objBundle.putString("BakingID", bakingInfo.getString("BakingID"));
                    objBundle.putString("PrivateChat", meminfojson);
                    intent.putExtras(objBundle);

                    startActivity(intent);
                }
                break;
            case R.id.btn_collect:
                //收藏按钮
                if (!AccountIdentify.isLogin()) {
                    intent = new Intent(this, SysLoginActivity.class);
                    this.startActivityForResult(intent, 0);
                } else {
                    // Type "1" and OutID name the member being favored. newFavor decides the
                    // direction of the request.
                    RequestParams requestParams = new RequestParams();
                    requestParams.add("Type", "1");
                    requestParams.add("OutID", bakingInfo.getString("MemID"));

                    BakingAsyncHttpClient.setFavorPost(new MiritraAsyncHttpClient.HttpPostUIupdate() {
                        @Override
                        public Activity getContextActivity() {
                            return PersonalMainActivity.this;
                        }

                        @Override
                        public void afterPostSuccess(int position, int websiteStatusError, JSONObject jsonResponse) {
                            // A success refetches the favor list, so checkFavor recomputes the
                            // marker and the next newFavor from the server's state.
                            getFavorList();
                        }

                        @Override
                        public void afterPostFailure(int position, int websiteStatusError, JSONObject jsonResponse) {
                            Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_SHORT).show();
                        }

                    }, 0, requestParams, newFavor);

                }


                break;
            default:
                break;
        }
    }

    /**
     * 通过会员积分获取等级URI
     *
     * @param credit
     * @return 等级Uri
     */
    private String getLevelImgUri(Integer credit) {
        //获取等级列表
        MemInfoHelper mHelper = new MemInfoHelper(this, "memrankrule");
        // The rank rules come from the local "memrankrule" table, and the helper is closed before
        // the lookup.
        List<Map<String, String>> ruleList = mHelper.getMemRankRule();
        mHelper.close();

        //获取当前等级信息
        String level = MemInfo.getMemRankMap(ruleList, credit).get("code");

        //获取等级对应地址
        return "assets://" + "user_level_img" + "/" + level + ".png"; // 添加资源文件路径的头
    }

    /**
     * 完成登录后保存会员信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Gson gson = new Gson();
        // Only the login screen's OK result is handled. Its "bundle_account" bundle carries the
        // member JSON, which is kept raw for the chat and also parsed into member.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getBundleExtra("bundle_account");
            meminfojson = bundle.getString("userinfo_response");
            member = gson.fromJson(meminfojson, MemInfoResponse.class);
        }
    }

    private void getFavorList() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... contents) {

                // The list belongs to the logged-in user, looked up by AccountIdentify's "memid",
                // not to the member shown here.
                favorList = BakingAsyncHttpClient.GetFavor(PersonalMainActivity.this, "" + AccountIdentify.getInstance().getUserInfo("memid"), 1);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // checkFavor runs on the UI thread because it changes the marker's visibility.
                checkFavor();
            }
        }.execute();
    }

    /**
     * The scan stops at the first favor whose MemID equals this member's id: the marker shows and
     * the next tap unfavors. An entry without MemID throws, is logged and skipped. With no match,
     * the marker hides and the next tap favors.
     */
    private void checkFavor() {
        //是否收藏
        for (JSONObject json : favorList) {
            try {
                if (json.getString("MemID").equals(memId)) {
                    isFavor = "1";
                    isCollect.setVisibility(View.VISIBLE);
                    newFavor = "0";
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        newFavor = "1";//新状态为收藏
        isCollect.setVisibility(View.INVISIBLE);

    }

}
