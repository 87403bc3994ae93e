/*
 * Shows one course's detail screen on a TV-style layout and a horizontal "related courses" list
 * fed by two async requests through NetworkRequest. onCreate reads the course id from the intent,
 * then asks for the course detail and page 1 of the related list. onResponse turns each raw body
 * into a value by URL, and onRequestCompleted fills the views or the adapter with it. The detail
 * reply also replaces zhuanTiId, nianjiId and xueduanId, so later related-list pages use the shown course's
 * attributes. Play, buy, help and collect check whether the user is logged in and route through
 * login and VIP screens, with results coming back in onActivityResult.
 */
package com.velrevex.iexuetang.hd.xxwkt.course_detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.open.androidtvwidget.bridge.RecyclerViewBridge;
import com.open.androidtvwidget.leanback.recycle.LinearLayoutManagerTV;
import com.open.androidtvwidget.leanback.recycle.RecyclerViewTV;
import com.open.androidtvwidget.view.MainUpView;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.UserCenterActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.catalog.DetailCatalogActivity;
import com.velrevex.iexuetang.hd.xxwkt.component.ShowDetailDialog;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.bean.CourseDetailBean;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.bean.HotCourseBean;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

//网络接口 : 课程详情
//todo : 收藏
public final class CourseDetailActivity extends BaseActivity implements View.OnClickListener, NetworkRequest.RequestDataHandler, View.OnFocusChangeListener {

    /**
     * Request codes that onActivityResult switches on to tell which screen returned.
     */
    private static final int REQUEST_CODE_LOGIN = 1;
    private static final int REQUEST_CODE_VIP = 2;
    private static final int REQUEST_CODE_VIDEO = 3;

    public static final String EXTRA_ZHUANTI_ID = "EXTRA_ZHUANTI_ID";//该课程所属专题id
    public static final String EXTRA_COURSER_ID = "EXTRA_COURSER_ID";//需要播放的课程ID
    public static final String EXTRA_XUE_DUAN_ID = "EXTRA_XUE_DUAN_ID";//该课程的学段id
    public static final String EXTRA_NIANJI_ID = "EXTRA_NIANJI_ID";//该课程的年级id

    /**
     * Kept as a field so that anonymous listeners and intents can use the activity without
     * qualifying this.
     */
    private Context context = this;

    private Gson gson;

    private ImageView imgMain;
    private TextView tvTitle;
    private TextView tvWatchTimes;
    private TextView tvCounts;
    private TextView tvContent;
    private LinearLayout llPlay;
    private LinearLayout llCatalog;
    private LinearLayout llShop;
    private LinearLayout llHelp;
    private LinearLayout llCollect;
    private TextView tvCollection;
    private RecyclerViewTV recyclerView;

    private NetworkRequest networkRequest;

    private String zhuanTiId;
    private String courseId;
    private String nianjiId;
    private String xueduanId;

    /**
     * currentPage is set just before each related-list request, so onRequestCompleted can tell
     * whether to replace the list (page 1) or append to it. totalPage stays 0 until the first
     * non-empty reply.
     */
    private int currentPage = 1;
    private int totalPage = 0;
    /**
     * Page size, sent as "limits" and also used as the divisor when totalPage is worked out.
     */
    private int itemsPerPage = 8;//每次请求多少条目

    private HotCourseAdapter classAdapter;

    private RecyclerViewBridge mRecyclerViewBridge;

    private RecycleViewFocusHandler mRecycleViewFocusHandler;

    private MainUpView focusAnim;

    /**
     * 避免按键按下太快
     */
    private long keyDownSkip = 0L;

    /**
     * The latest parsed detail reply, passed whole to the catalog screen; it stays null until the
     * first detail reply arrives.
     */
    private CourseDetailBean courseDetail;

    /**
     * The order matters here: the intent check runs before any layout is inflated, and views are
     * found before the network object is created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        gson = new Gson();

        //没有附加数据的话, 不执行; 并且关闭
        if (!checkBundleExtra()) {
            showToast("参数错误");
            finish();
            return;
        }

        // Only reached when a course id exists, so a bad launch closes without inflating the
        // layout.
        setContentView(R.layout.activity_course_detail);

        initViews();

        // Must run before initRecyclerView, which registers mRecycleViewFocusHandler on the list;
        // that handler is created here.
        initAboutFocusViews();

        initRecyclerView();

        // Both requests go out at once without waiting for each other, so the first related-list
        // request uses the ids from the intent and not the ones the detail reply later writes.
        networkRequest = new NetworkRequest(this);

        //拿到课程ID, 请求数据
        requestCourseDetail(courseId);
        //请求第1页的相关课程
        requestAboutClassInfo(1);

    }

    /**
     * 初始化 "大家都在看"列表
     */
    private void initRecyclerView() {

        // Picking a related course reloads this same screen with that course's detail and replaces
        // courseId; the related list itself is not requested again.
        classAdapter = new HotCourseAdapter(new HotCourseAdapter.OnItemClickCallback() {
            @Override
            public void onItemClick(@NonNull HotCourseBean.DataBean.ListBean courseBean, int position) {
                requestCourseDetail(courseBean.getId() + "");
            }
        }, context);
        LinearLayoutManagerTV layoutManager = new LinearLayoutManagerTV(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(classAdapter);
        // The list container does not take focus itself; focus goes to its items, and the focus
        // handler frames them.
        recyclerView.setFocusable(false);
        recyclerView.setSelectedItemAtCentered(true);
        recyclerView.setOnItemListener(mRecycleViewFocusHandler);

        // Every load-more event is passed on, and onLoadMorePage decides whether another page
        // exists.
        recyclerView.setOnLoadMoreListener(new RecyclerViewTV.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                onLoadMorePage();//加载更多
            }
        });

    }

    /**
     * 查找控件
     */
    private void initViews() {
        //查找
        imgMain = findViewById(R.id.img_main);
        tvTitle = findViewById(R.id.tv_title);//课程名称
        tvWatchTimes = findViewById(R.id.tv_watch_times);
        tvCounts = findViewById(R.id.tv_counts);//课程集数
        tvContent = findViewById(R.id.tv_content);//课程描述
        llPlay = findViewById(R.id.ll_play);
        llCatalog = findViewById(R.id.ll_catalog);
        llShop = findViewById(R.id.ll_shop);
        llHelp = findViewById(R.id.ll_help);
        llCollect = findViewById(R.id.ll_collect);
        tvCollection = findViewById(R.id.tv_collection);
        recyclerView = findViewById(R.id.recycleview_lession);

        //注册监听
        llPlay.setOnClickListener(this);
        llCatalog.setOnClickListener(this);
        llShop.setOnClickListener(this);
        llHelp.setOnClickListener(this);
        llCollect.setOnClickListener(this);
        tvContent.setOnClickListener(this);

        //设置对应的选中Item
        tvTitle.setSelected(true);

        /**
         * 设置控件焦点方向时, 去往的对应焦点
         */
        llPlay.setNextFocusLeftId(llCollect.getId());
        // Left from play goes to collect and right from collect returns to play, so horizontal
        // focus wraps around the button row.
        llCollect.setNextFocusRightId(llPlay.getId());

        //播放和目录
        llPlay.setNextFocusUpId(llPlay.getId());
        // Up on each button leads back to itself, or to play for the catalog button, so the up key
        // cannot leave the button row.
        llCatalog.setNextFocusUpId(llPlay.getId());

        //购买和帮忙
        llShop.setNextFocusUpId(llShop.getId());
        llHelp.setNextFocusUpId(llHelp.getId());

        //加入收藏
        llCollect.setNextFocusUpId(llCollect.getId());


        /**
         * 设置焦点状态变化的回调
         */
        llPlay.setOnFocusChangeListener(this);
        // Each button reports focus to onFocusChange, which moves the shared focus frame onto it.
        llCatalog.setOnFocusChangeListener(this);
        llShop.setOnFocusChangeListener(this);
        llHelp.setOnFocusChangeListener(this);
        llCollect.setOnFocusChangeListener(this);


    }

    /**
     * 初始化 相关课程的 焦点初始化
     */
    protected void initAboutFocusViews() {
        focusAnim = findViewById(R.id.focusAnim);
        // The bridge is assigned inline here and the same instance is handed to the
        // RecycleViewFocusHandler below, so buttons and list items share one frame.
        focusAnim.setEffectBridge(mRecyclerViewBridge = new RecyclerViewBridge());
        mRecyclerViewBridge.setUpRectResource(R.drawable.focus_drawable);

        updateMainUpSize();

        mRecycleViewFocusHandler = new RecycleViewFocusHandler(mRecyclerViewBridge);
    }

    /**
     * Chooses the focus-frame padding from screen density scaled by ten and cut to an int: a
     * density of 2.0 gives 20 and padding 63, and 1.5 gives 15 and padding 50.
     */
    protected void updateMainUpSize() {
        DisplayMetrics display_metrics = getResources().getDisplayMetrics();
        float screenDensity = display_metrics.density;
        int sw = (int) (10 * screenDensity);
        // Values outside 13 to 20, for example density 1.0 giving 10 or 3.0 giving 30, fall
        // through to the default padding of 45, the same as 13.
        switch (sw) {
            case 20: {
                mRecyclerViewBridge.setDrawUpRectPadding(63);
                break;
            }
            case 19: {
                mRecyclerViewBridge.setDrawUpRectPadding(60);
                break;
            }
            case 18: {
                mRecyclerViewBridge.setDrawUpRectPadding(58);
                break;
            }
            case 17: {
                mRecyclerViewBridge.setDrawUpRectPadding(55);
                break;
            }
            case 16: {
                mRecyclerViewBridge.setDrawUpRectPadding(53);
                break;
            }
            case 15: {
                mRecyclerViewBridge.setDrawUpRectPadding(50);
                break;
            }
            case 14: {
                mRecyclerViewBridge.setDrawUpRectPadding(48);
                break;
            }
            case 13: {
                mRecyclerViewBridge.setDrawUpRectPadding(45);
                break;
            }
            default: {
                mRecyclerViewBridge.setDrawUpRectPadding(45);
            }
        }
    }

    /**
     * 从extra中取出必要数据 , 取出不成功则什么都不做
     *
     * @return 是否取到了课程ID
     */
    private boolean checkBundleExtra() {
        // Only the course id is required; the other three ids may be null, and the request builder
        // skips them with isEmpty checks.
        Intent intent = getIntent();
        xueduanId = intent.getStringExtra(EXTRA_XUE_DUAN_ID);
        courseId = intent.getStringExtra(EXTRA_COURSER_ID);
        nianjiId = intent.getStringExtra(EXTRA_NIANJI_ID);
        zhuanTiId = intent.getStringExtra(EXTRA_ZHUANTI_ID);

        return courseId != null;
    }

    /**
     * 请求相关课程列表
     *
     * @param page 即将请求的哪一页内容
     */
    private void requestAboutClassInfo(final int page) {
        // Stored before the request so that the reply is matched to this page number.
        currentPage = page;

        //构造请求参数
        Map<String, String> args = new Hashtable<>();
        // Hashtable throws on null values, which is one reason the optional ids below are added
        // only when they are non-empty.
        args.put("limits", itemsPerPage + "");//单次请求条目数
        args.put("curr", currentPage + "");//请求的当前页

        if (TextUtils.isEmpty(zhuanTiId)) {//没有专题ID 使用学段ID和年级ID
            if (!TextUtils.isEmpty(xueduanId)) {
                args.put("xueduan_id", xueduanId);
            }
            if (!TextUtils.isEmpty(nianjiId)) {
                args.put("nianji_id", nianjiId);
            }
        } else {

            //针对特别情况获取特别专题
            switch (zhuanTiId) {
                // Some incoming zhuanti ids are swapped for fixed ids before sending, with "24"
                // and "7" sharing one; any other id is sent unchanged.
                case "2":
                    args.put("zhuanti_id", "114");
                    break;
                case "1":
                    args.put("zhuanti_id", "116");
                    break;
                case "24":
                case "7":
                    args.put("zhuanti_id", "118");
                    break;
                default:
                    args.put("zhuanti_id", zhuanTiId);
            }
        }


        // Cancelling only closes the dialog; the request keeps running, and its reply is still
        // handled.
        showWaitingDialog("正在加载中 , 请稍候...", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        networkRequest.newAsyncRequest("http://www.course-api.example/api/resource.course/get_hot_course", args);
    }

    /**
     * 请求课程详情信息
     *
     * @param courseId 课程ID
     */
    private void requestCourseDetail(String courseId) {
        // The field is overwritten so that play, collect and catalog act on whichever course was
        // loaded last.
        this.courseId = courseId;
        Map<String, String> args = new Hashtable<>();
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("course_id", courseId);
        networkRequest.newAsyncRequest("http://www.course-api.example/api/resource.course/get_course_detail", args);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses within 300 ms of the last accepted one are consumed. The timestamp moves
        // only when a press gets through, so presses at 0, 200 and 350 ms let through the first
        // and the third.
        if (System.currentTimeMillis() - keyDownSkip <= 300) {
            return true;
        } else {
            keyDownSkip = System.currentTimeMillis();
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes each returning screen; a result code not tested below does nothing.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // The code treats result code 0 from login as success: a VIP user goes straight to
                // playback and the list is refreshed, and anyone else is sent to the VIP screen.
                if (resultCode == LoginActivity.RESULT_CODE_LOGIN_SUCCESS) {//登录成功
                    showToast("登录成功");
                    if (SPHelper.getInstance().isVIP()) {
                        //是VIP
                        watchVideoNow();
                        requestAboutClassInfo(1);//刷新课程状态
                    } else {
                        //不是VIP 直接打开购买界面
                        Intent intent = new Intent(context, VipActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_VIP);
                    }
                }
                break;

            case REQUEST_CODE_VIP:
                // Result 1 from the VIP screen, or from a login started with the VIP request code,
                // refreshes the related list from page 1 and then plays.
                if (resultCode == VipActivity.RESULT_CODE_PAID) {//从VIP界面返回
                    requestAboutClassInfo(1);//刷新课程状态
                    watchVideoNow();
                }
                break;

            case REQUEST_CODE_VIDEO:
                if (resultCode == IjkDisplayVideoActivity.RESULT_CODE_NEED_PAY) {//无权限退出 要求登录或购买
                    // A user id of "0" means not logged in, the same test onClick uses.
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        //未登录
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.短信便捷);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else {
                        //已登录 打开VIP界面
                        Intent intent = new Intent(context, VipActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_VIP);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击简介
            case R.id.tv_content:
                ShowDetailDialog dialog = new ShowDetailDialog(this, R.style.customDialog);
                // The dialog gets the title and description text that is on screen now, not text
                // taken again from the bean.
                dialog.setContent(String.valueOf(tvTitle.getText()), String.valueOf(tvContent.getText()));
                break;

            //点击播放
            case R.id.ll_play:
                watchVideoNow();
                break;

            //点击目录
            case R.id.ll_catalog:
                Intent intent = new Intent(this, DetailCatalogActivity.class);
                // Sends the last detail bean received by onRequestCompleted under
                // EXTRA_COURSE_DETAIL.
                intent.putExtra(DetailCatalogActivity.EXTRA_COURSE_DETAIL, courseDetail);
                startActivity(intent);
                break;

            //点击购买
            case R.id.ll_shop:
                Intent vipIntent;
                // When the user is not logged in, the login screen gets VipActivity under EXTRA_ACTIVITY_ON_DONE
                // but is still started with REQUEST_CODE_VIP, so its result goes to the VIP branch
                // of onActivityResult.
                if (SPHelper.getInstance().getUserID().equals("0")) {
                    //未登录 打开登录界面
                    vipIntent = new Intent(this, LoginActivity.class);
                    vipIntent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.短信便捷);
                    vipIntent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, VipActivity.class);

                } else {
                    //已登录 打开VIP界面
                    vipIntent = new Intent(this, VipActivity.class);
                }
                startActivityForResult(vipIntent, REQUEST_CODE_VIP);
                break;

            //点击帮忙
            case R.id.ll_help:
                Intent helpIntent;
                if (SPHelper.getInstance().getUserID().equals("0")) {
                    //未登录 打开登录界面
                    helpIntent = new Intent(this, LoginActivity.class);
                    helpIntent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, UserCenterActivity.class);
                    helpIntent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.普通登录);
                } else {
                    //已登录 打开用户中心 并指出为帮助界面
                    helpIntent = new Intent(this, UserCenterActivity.class);
                    helpIntent.putExtra("type", "help");
                }
                // Started without a request code, so nothing comes back to onActivityResult from
                // the help flow.
                startActivity(helpIntent);
                break;

            //点击收藏
            case R.id.ll_collect:
                // Logged-out users are sent to login with the user center as EXTRA_ACTIVITY_ON_DONE, not back to
                // collecting.
                if (SPHelper.getInstance().getUserID().equals("0")) {
                    //未登录 打开登录界面
                    Intent intent_collect = new Intent(this, LoginActivity.class);
                    intent_collect.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, UserCenterActivity.class);
                    intent_collect.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.普通登录);
                    startActivity(intent_collect);
                } else {
                    //已登录
                    handlerCollect();
                }
                break;
        }
    }

    /**
     * 马上播放
     */
    private void watchVideoNow() {
        //组装一个播放列表的Json
        JsonObject jsonObject = new JsonObject();
        // The player gets this request JSON instead of a ready list: page 1, six items, order_by
        // 2, for the current course. EXTRA_PLAY_VIDEO_POSITION 0 selects the first item.
        jsonObject.addProperty("uid", SPHelper.getInstance().getUserID());
        jsonObject.addProperty("product_id", getProductID());
        jsonObject.addProperty("curr", "1");
        jsonObject.addProperty("limits", "6");
        jsonObject.addProperty("order_by", "2");
        jsonObject.addProperty("course_id", courseId);

        //使用已知数据填充播放器
        Intent intent = new Intent(this, IjkDisplayVideoActivity.class);
        intent.putExtra("EXTRA_PLAY_REQUEST_JSON", jsonObject.toString());
        intent.putExtra("EXTRA_PLAY_VIDEO_POSITION", 0);
        intent.putExtra("EXTRA_SCREEN_MODE", 2);
        intent.putExtra("EXTRA_NO_AD", true);

        startActivity(intent);
    }

    /**
     * 收藏课程 / 取消 收藏
     * todo : 参数已组装, 尚未发出请求
     */
    private void handlerCollect() {
        // The product_id sent here is the stage id (xueduanId), not getProductID() as used for
        // playback.
        Map<String, String> args = new Hashtable<>();
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("course_id", courseId);
        args.put("product_id", xueduanId != null ? xueduanId : "");

        // Unlike the related-list dialog, cancelling this one also closes the activity.
        showWaitingDialog("正在加载中 , 请稍候...", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });

    }

    /**
     * 加载更多页面内容
     */
    private void onLoadMorePage() {

        // Loads the next page only while one remains and the adapter holds at most 100 items. With
        // 8 per page, 12 pages give 96 items, so page 13 loads, and the 104 items then stop
        // further loading.
        if (currentPage + 1 <= totalPage && classAdapter.getItemCount() <= 100) {
            requestAboutClassInfo(currentPage + 1);
        }

    }

    @Override
    public Object onResponse(@NonNull String requestURL, @NonNull String data) throws Exception {

        // Logs every raw reply before parsing.
        Logger.getInstance().debug("请求结果", "url=" + requestURL + " 信息 = " + data);

        //尝试解析数据
        Object object = data;
        ArrayList<ClassItem> classItems = new ArrayList<>();//暂存处理好的数据

        // Chosen by the exact URL string. Whatever this method returns comes back as the data
        // argument of onRequestCompleted, and a thrown parse error leaves the Gson steps to the
        // caller.
        switch (requestURL) {

            // The detail body goes back unchanged as a String, which is why onRequestCompleted
            // casts it to String and parses it there.
            case "http://www.course-api.example/api/resource.course/get_course_detail":
                break;

            //请求课程的内容分集
            case "http://www.course-api.example/api/resource.resources/get_resources_list":

                Logger.getInstance().debug("GET_VIDEO_LIST" , data);
                // Expects a body of the form {data:{list:[...]}}, with one object for each
                // episode.
                JsonElement jsonElement = new JsonParser().parse(data);
                JsonObject resultObject = jsonElement.getAsJsonObject();//最初 JsonObject

                JsonObject dataObject = resultObject.get("data").getAsJsonObject();//位于data下的 JsonObject

                JsonArray datas = dataObject.getAsJsonArray("list");//位于list下的 JsonArray
                for (JsonElement element : datas) {//遍历 list
                    JsonObject classObject = element.getAsJsonObject();
                    //获取数据
                    String VID = classObject.get("id").getAsString();
                    String name = classObject.get("name").getAsString();
                    String remark = classObject.get("remark").getAsString();
                    String icon = classObject.get("bigimg").getAsString();//目录条目使用大图标
                    String teacherName = "";
                    // An explicit JSON null teacher name leaves the name empty.
                    if (!classObject.get("teacher_name").isJsonNull()) {
                        teacherName = classObject.get("teacher_name").getAsString();
                    }
                    //条目的播放权限属性
                    boolean needVIP;
                    int is_free = classObject.get("is_free").getAsInt();
                    int is_pay = classObject.get("is_pay").getAsInt();
                    // An episode needs VIP only when it is neither free nor paid for: is_free 0
                    // and is_pay 0 gives true, and either flag at 1 gives false.
                    needVIP = !(is_pay == 1 || is_free == 1);
                    //将课程条目保存到列表中
                    classItems.add(new ClassItem(name, remark, teacherName, icon, VID, needVIP));
                }
                object = classItems;

                break;


            //请求相关课程的内容
            case "http://www.course-api.example/api/resource.course/get_hot_course":
                Logger.getInstance().debug("GET_HOT_COURSE" , data);
                // Parsed straight into the bean, so the cast in onRequestCompleted matches.
                HotCourseBean hotCourseBean = gson.fromJson(data, HotCourseBean.class);
                object = hotCourseBean;
                break;

            //未知接口 返回空列表
            default:
                // Unknown URLs yield an empty list, never null, so they do not raise the
                // parse-error toast.
                object = classItems;
                break;
        }
        return object;
    }

    @Override
    public void onRequestCompleted(@NonNull String requestURL, @Nullable Object data) {
        // A null result is reported as a parse failure, whatever the URL.
        if (data == null) {
            showToast("解析数据发生异常");
        } else {
            switch (requestURL) {

                case "http://www.course-api.example/api/resource.course/get_course_detail":

                    //解析返回的数据判断是不是404 , 是 打开提示 并关闭本界面
                    if (new JsonParser().parse((String) data).getAsJsonObject()
                            .get("code").getAsString().equals("404")) {
                        // The code is compared as a string, so "404" and 404 both match. The toast
                        // is posted to the main looper, the activity is finished, and return skips
                        // the bean parsing below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("该资源不存在");
                            }
                        });
                        finish();
                        return;
                    }

                    // The same body is parsed a second time, this time into the typed bean.
                    CourseDetailBean courseDetailBean = gson.fromJson((String) data, CourseDetailBean.class);
                    refreshCourseInfo(courseDetailBean.getData());

                    // These overwrite the intent values, so load-more and refreshes after login or
                    // VIP ask for courses related to the course now shown.
                    zhuanTiId = courseDetailBean.getData().getCourse_attr().getZhuanti_id() + "";
                    nianjiId = courseDetailBean.getData().getCourse_attr().getNianji_id() + "";
                    xueduanId = courseDetailBean.getData().getCourse_attr().getXueduan_id() + "";
                    this.courseDetail = courseDetailBean;
                    break;

                case "http://www.course-api.example/api/resource.course/get_hot_course":
                    // Closes the dialog opened in requestAboutClassInfo, on success as well as on
                    // an empty page.
                    dismissWaitingDialog();
                    //大家都在看加载完成
                    HotCourseBean hotCourseBean = (HotCourseBean) data;
                    List<HotCourseBean.DataBean.ListBean> list = hotCourseBean.getData().getList();

                    //为空就退出, 否则才添加到元数据中 并刷新集合
                    if (list.size() == 0) {

                        // An empty later page rolls currentPage back, so the next load-more asks
                        // for the same page again.
                        if (currentPage > 1) {
                            currentPage--;
                        }

                    } else {

                        // Pages are rounded up: a total of 20 with 8 per page gives 2 plus 1 for
                        // the remainder of 4, so 3 pages.
                        int total = hotCourseBean.getData().getTotal();//总共多少条数据
                        //刷新页面数量
                        totalPage = total / itemsPerPage + (total % itemsPerPage > 0 ? 1 : 0);

                        //第一页 清空刷新; 否则 追加内容
                        if (currentPage == 1) {
                            // Page 1 replaces the list, which also covers refreshes after login or
                            // VIP; later pages are appended.
                            classAdapter.updateDatas((ArrayList<HotCourseBean.DataBean.ListBean>) list);
                        } else {
                            classAdapter.addDatas((ArrayList<HotCourseBean.DataBean.ListBean>) list);
                        }
                    }

                    break;
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private void refreshCourseInfo(CourseDetailBean.DataBean dataBean) {
        showImage(dataBean.getBigimg(), imgMain);//大图
        String name = dataBean.getName();//标题 需要切割

        // Split on the full-width colon: "A：B" shows "B" and a name with no colon shows unchanged.
        // Three or more parts match no case and leave the previous title in place.
        String temp[] = name.split("：");
        switch (temp.length) {
            case 2:
                tvTitle.setText(temp[1]);
                break;
            case 1:
                tvTitle.setText(temp[0]);
                break;
            case 0:
                tvTitle.setText("");
                break;
        }

        // The count is formatted first and then its number part is enlarged, for example "观看1.23
        // 万".
        tvWatchTimes.setText(getSpannableString("观看" + formatNum(dataBean.getHits())));

        tvContent.setText(dataBean.getRemark());

        // Only the value 1 counts as collected; any other value shows the plain collect label.
        if (dataBean.getIs_collection() == 1) {//已收藏
            tvCollection.setText("已收藏");
        } else {//未收藏
            tvCollection.setText("收藏");
        }

        // Shows the episode count between the two fixed characters, for example "共12集".
        tvCounts.setText("共" + dataBean.getResources_count() + "集");
    }

    /**
     * Enlarges the first numeric run. For "观看1.23 万", the first loop finds '1' at index 2, and the
     * second stops at the space at index 6, so characters 2 to 5 ("1.23") get the larger size.
     */
    public SpannableStringBuilder getSpannableString(String str) {

        int startLen = 0;
        int lastLen = str.length();

        // Tested on one character at a time, so it matches a digit, '-' or '+'.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");

        for (int i = 0; i < str.length(); i++) {
            if (pattern.matcher(str.substring(i, i + 1)).matches()) {
                startLen = i;
                break;
            }
        }

        // A '.' is allowed inside the run so decimals stay together. When no character ends the
        // run, lastLen stays at the string length, so "观看500" spans from 2 to the end.
        for (int j = startLen; j < str.length(); j++) {
            String temp = str.substring(j, j + 1);
            if (!pattern.matcher(temp).matches() && !temp.equals(".")) {
                lastLen = j;
                break;
            }
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(str);
        // Sized by the x40 dimension resource, in pixels.
        ssb.setSpan(new AbsoluteSizeSpan((int) (getResources().getDimension(R.dimen.x40))), startLen, lastLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /**
     * Counts above 10000 are shown in 万 and those above 1000 in 千, each to two decimals with a
     * space before the unit: 12345 gives "1.23 万" and 1500 gives "1.50 千". Exactly 1000 stays
     * "1000", and exactly 10000 becomes "10.00 千".
     */
    public static String formatNum(int num) {

        String info;

        if (num > 10000) {
            // 以一万为分割线, 超过一万 , 使用万为单位
            double n = (1.0 * num) / 10000;
            info = String.format("%.2f ", n) + "万";
        } else if (num > 1000) {
            // 超过一千 , 使用千为单位
            double n = (1.0 * num) / 1000;
            info = String.format("%.2f ", n) + "千";
        } else {
            info = num + "";
        }
        return info;
    }


    @Override
    public void onNetworkTimeout(@NonNull String requestURL) {
        // Closes any waiting dialog for either request type before reporting.
        dismissWaitingDialog();
        showToast("网络请求超时或服务器异常");
    }

    @Override
    public void onDataError(@NonNull String requestURL, @NonNull Exception e) {
        // The exception's own toString is shown to the user.
        dismissWaitingDialog();
        showToast("请求发生异常 " + e);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 当控件被选中时, 设置焦点
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Moves the shared frame onto the focused button at scale 1.0, so the button is framed but
        // not enlarged; losing focus does nothing.
        if (hasFocus && mRecyclerViewBridge != null) {
            mRecyclerViewBridge.setVisibleWidget(true);
            mRecyclerViewBridge.setFocusView(view, 1.0F);
        }
    }

}
