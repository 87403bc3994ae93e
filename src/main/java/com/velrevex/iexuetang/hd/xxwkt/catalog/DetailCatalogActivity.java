/*
 * Shows a course's header (image, title, episode count, views, description) from the
 * CourseDetailBean passed in the intent, and its resource list fetched from the server. The list
 * is requested on every onResume through NetworkRequest, parsed in onResponse into a VideoBean,
 * and handed to CatalogAdapter in onRequestCompleted. Tapping a row plays it by sending a JSON
 * request and the row position to the player. For locked rows, it instead sends signed-out users
 * to login and shows signed-in users a VIP prompt.
 */
package com.velrevex.iexuetang.hd.xxwkt.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvoro.playerlibrary.ijk.Video.OptionsDialog;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.CourseDetailActivity;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.bean.CourseDetailBean;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.Hashtable;
import java.util.Map;

/**
 * 课程详情的目录页
 */

public class DetailCatalogActivity extends BaseActivity {

    /**
     * Intent key for the CourseDetailBean; the starting screen must supply it as a Serializable.
     */
    public static final String EXTRA_COURSE_DETAIL = "EXTRA_COURSE_DETAIL";

    //获取课程资源列表的接口
    private static final String URL_GET_RESOURCES_LIST = "http://api.courses.example/api/resource.resources/get_resources_list";

    //课程详情数据
    private CourseDetailBean courseDetailBean;

    @BindView(R.id.iv_pic)
    ImageView ivPic;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_counts)
    TextView tvCounts;
    @BindView(R.id.tv_watch_times)
    TextView tvWatchTimes;
    @BindView(R.id.tv_content)
    TextView tvContent;
    @BindView(R.id.rv_catalog)
    RecyclerView recyclerView;

    private NetworkRequest networkRequest;
    private CatalogAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_catalog);
        // Binding must happen before initViews and initRecyclerView touch the annotated views.
        ButterKnife.bind(this);

        initDatas();
        initViews();
        initRecyclerView();
        // networkRequest is created here, before onResume issues the first request.
        initNetwork();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front, so coming back from the login or VIP
        // screens started here reloads the list with the current user id and its pay flags.
        requestCatalog();
    }

    /**
     * Leaves courseDetailBean null when the extra is absent; initViews then skips the header.
     */
    private void initDatas() {
        //获取从上一页传过来的课程详情数据
        courseDetailBean = (CourseDetailBean) getIntent().getSerializableExtra(EXTRA_COURSE_DETAIL);
    }

    private void initViews() {
        if (courseDetailBean != null) {
            showImage(courseDetailBean.getData().getBigimg(), ivPic);
            tvTitle.setText(courseDetailBean.getData().getName());
            tvCounts.setText("共" + courseDetailBean.getData().getResources_count() + "集");
            tvWatchTimes.setText("观看" + CourseDetailActivity.formatNum(courseDetailBean.getData().getHits()));
            tvContent.setText(courseDetailBean.getData().getRemark());

            //使跑马灯效果生效
            tvTitle.setSelected(true);
        }

    }

    private void initRecyclerView() {
        adapter = new CatalogAdapter(new CatalogAdapter.OnClickListener() {
            @Override
            public void onClick(final VideoBean.VideoDetail.ListBean item, final int position) {
                watchVideo(item,position);
            }

            @Override
            public void onFirstFocus(final View view) {
                // Delays focus by 300 ms on the main thread, giving the bind pass and layout time
                // to finish before the row takes focus.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.requestFocus();
                    }
                }, 300);
            }
        });
        // Ids come from CatalogAdapter.getItemId, which returns the position.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, notifyDataSetChanged in refresh redraws rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        // The list itself takes no focus, which leaves focus to its rows.
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Created on the first locked tap and set back to null when either button is pressed, so the
     * next locked tap builds a new dialog.
     */
    private OptionsDialog optionsDialog;

    private void watchVideo(VideoBean.VideoDetail.ListBean item, final int position) {
        //判断该资源是否免费
        if (item.getIs_free() == 0&&item.getIs_pay()!=1) {
            // Locked rows are those with is_free 0 and is_pay not 1. A user id of "0" marks no
            // signed-in user, and such users get the login screen with the 短信便捷 panel instead of
            // the pay prompt.
            if (SPHelper.getInstance().getUserID().equals("0")){//判断用户是否登录
                Intent loginIntent=new Intent(this, LoginActivity.class);
                loginIntent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.短信便捷);
                startActivity(loginIntent);
            }else {
                if (optionsDialog == null) {
                    optionsDialog = new OptionsDialog(this);
                    // The first listener only closes the dialog; the second opens VipActivity and
                    // then closes it.
                    optionsDialog.reInit(getResources().getString(R.string.video_pay), getResources().getString(R.string.video_cancel), getResources().getString(R.string.video_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsDialog.releaseDialog();
                            optionsDialog = null;
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DetailCatalogActivity.this, VipActivity.class);
                            startActivity(intent);
                            optionsDialog.releaseDialog();
                            optionsDialog = null;
                        }
                    });
                }
                // Shown on each locked tap, reusing the dialog if it was not closed.
                optionsDialog.show(false);
            }
        } else {
            // Builds the request handed to the player screen; curr "1", limits "6" and order_by
            // "2" are fixed, and only uid and course_id vary.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ValueConfig.UID, SPHelper.getInstance().getUserID());
            jsonObject.addProperty(ValueConfig.PRODUCT_ID, ValueConfig.getProductID());
            jsonObject.addProperty(ValueConfig.CURR, "1");
            jsonObject.addProperty(ValueConfig.LIMITS, "6");
            jsonObject.addProperty(ValueConfig.ORDER_BY, "2");
            // Integer.valueOf throws NumberFormatException if the course id is not a decimal
            // integer; the property is then a JSON number rather than a string.
            jsonObject.addProperty(ValueConfig.COURSE_ID, Integer.valueOf(item.getCourse_id()));

            Intent intent = new Intent(DetailCatalogActivity.this, IjkDisplayVideoActivity.class);
            intent.putExtra("EXTRA_PLAY_REQUEST_JSON", jsonObject.toString());
            // The tapped row's adapter position goes along with the request JSON.
            intent.putExtra("EXTRA_PLAY_VIDEO_POSITION", position);
            intent.putExtra("EXTRA_SCREEN_MODE", 2);
            intent.putExtra("EXTRA_NO_AD", true);
            startActivity(intent);
        }
    }

    /**
     * 网络回调
     */
    private void initNetwork() {
        networkRequest = new NetworkRequest(new NetworkRequest.RequestDataHandler() {
            @Override
            public Object onResponse(@NonNull String url, @NonNull String responseData) throws Exception {
                //网络请求结束，取消"正在加载"的弹窗

                dismissWaitingDialog();

                // Stays null for any URL not listed, and onRequestCompleted has no case for such
                // URLs either.
                Object object = null;
                switch (url) {
                    case URL_GET_RESOURCES_LIST:
                        Gson gson = new Gson();
                        // Parses the whole body into a VideoBean; Gson throws JsonSyntaxException
                        // on malformed JSON.
                        object = gson.fromJson(responseData, VideoBean.class);
                        break;
                }

                return object;
            }

            @Override
            public void onRequestCompleted(@NonNull String url, @Nullable Object responseObject) {
                switch (url) {
                    //获取课程列表的方法
                    case URL_GET_RESOURCES_LIST:
                        // The cast relies on onResponse having built a VideoBean for this same
                        // URL.
                        VideoBean videoBean = (VideoBean) responseObject;
                        // Replaces the whole list; the free and pay flags the rows show come from
                        // this response.
                        adapter.refresh(videoBean.getData().getList());
                        break;
                }
            }

            @Override
            public void onNetworkTimeout(@NonNull String url) {
                // Each failure path also dismisses the loading dialog so it does not stay on
                // screen.
                dismissWaitingDialog();
                showToast("网络请求超时或服务器异常");
            }

            @Override
            public void onDataError(@NonNull String url, @NonNull Exception e) {
                dismissWaitingDialog();
                showToast("请求发生异常 " + e);
            }
        });
    }

    /**
     * 课程列表
     */
    private void requestCatalog() {
        // The dialog is dismissed in onResponse or in a failure callback.
        showWaitingDialog("正在加载中...", true, null);

        // Hashtable throws NullPointerException on null values, so getUserID must return a
        // non-null id here.
        Map<String, String> parameter = new Hashtable<>();
        parameter.put(ValueConfig.PRODUCT_ID, ValueConfig.getProductID());
        parameter.put(ValueConfig.UID, SPHelper.getInstance().getUserID()); //用户id
        // Requires courseDetailBean from the intent; getId() + "" turns the id into its string
        // form.
        parameter.put(ValueConfig.COURSE_ID, courseDetailBean.getData().getId() + "");//课程id
        parameter.put(ValueConfig.CURR, "1"); //当前页
        // A page size of Integer.MAX_VALUE with curr "1" asks for every resource in a single page.
        parameter.put(ValueConfig.LIMITS, String.valueOf(Integer.MAX_VALUE));// 每页查询条数 获取最大整型值

        // This URL string is the key both callbacks switch on.
        networkRequest.newAsyncRequest(URL_GET_RESOURCES_LIST, parameter);
    }
}
