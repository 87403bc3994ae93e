/*
 * Runs a full-screen video player activity. Subclasses supply list fetching, URL decoding, pay,
 * error and watch-history hooks through the abstract methods at the end. onCreate reads the launch
 * Intent into playableObjects and a set of flags, builds the views and menus, and creates an
 * IjkCore with a CoreCallbacks listener. It then either plays the single passed object or fetches
 * a list with GetVideoListSource, optionally after a five-second advertising screen. Every
 * playback start goes through prepareVideoSource, which checks payment, hands objects that need
 * decoding to DecodeVideoSource and otherwise starts the core via playVideoObject. Core callbacks
 * drive the pause overlay, the once-per-second UpdateTimerTask loop, error retries and the
 * next-episode dialog; finish cancels the background tasks, handlers and the core.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;
import com.alvoro.playerlibrary.ijk.Video.Core.ICore;
import com.alvoro.playerlibrary.ijk.Video.Core.ICoreCallback;
import com.alvoro.playerlibrary.ijk.Video.Core.IjkCore;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.IRenderView;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.TextureRenderView;
import com.alvoro.playerlibrary_ijk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 本类为TV用基类
 * 提供了基本的视频解析+播放操作
 * 以及默认实现的一些UI组件
 * <p>
 * 使用时请全部继承本类
 * 理由: 基类中有关于TV端的一些关键处理
 */
public abstract class BaseDisplayVideoActivityBeiFen extends AppCompatActivity implements View.OnClickListener, DisplayVideoAdapter.Callback, DisplayQualityAdapter.Callback, DisplayOptionAdapter.Callback {

    /**
     * int extra , 要播放的视频在列表中的所在位置
     */
    public static final String EXTRA_PLAY_VIDEO_POSITION = "EXTRA_PLAY_VIDEO_POSITION";
    /**
     * PlayableObject extra , 可直接播放的视频对象
     */
    public static final String EXTRA_PLAY_OBJECT = "EXTRA_PLAY_OBJECT";
    /**
     * int extra , 默认的视频播放分辨率
     * 普清 : 0
     * 高清 : 1
     * 超清 : 2
     */
    public static final String EXTRA_PLAY_VIDEO_QUALITY = "EXTRA_PLAY_VIDEO_QUALITY";
    /**
     * int extra , 默认的视频缩放模式
     * 默认    : 0
     * 拉伸铺满 : 1
     * 裁剪铺满 : 2
     */
    public static final String EXTRA_DISPLAY_SCALE_MODE = "EXTRA_DISPLAY_SCALE_MODE";
    /**
     * int extra , 页面模式
     * 0 : TV
     * 2 : 依据硬件自动识别
     * 其他 : Phone (默认为 1)
     */
    public static final String EXTRA_SCREEN_MODE = "EXTRA_SCREEN_MODE";
    /**
     * int extra , 开始播放时立即定位到某个位置 (毫秒)
     */
    public static final String EXTRA_PLAY_RESUME_POSITION = "EXTRA_PLAY_RESUME_POSITION";
    /**
     * json extra , 视频列表数据接口请求参数
     */
    public static final String EXTRA_PLAY_REQUEST_JSON = "EXTRA_PLAY_REQUEST_JSON";
    /**
     * boolean extra , 是否开启强制优先使用Media Codec解码器模式
     */
    public static final String EXTRA_FOCUS_USE_MEDIA_CODE = "EXTRA_FOCUS_USE_MEDIA_CODE";
    /**
     * boolean extra , 是否禁用广告模块
     */
    public static final String EXTRA_NO_AD = "EXTRA_NO_AD";
    /**
     * boolean extra , 是否禁用更新服务器观看历史记录
     */
    public static final String EXTRA_NO_HISTORY = "EXTRA_NO_HISTORY";

    /**
     * RESULT_CODE_NO_EXTRA is the result set by the exit button of the next-episode dialog before
     * the activity closes.
     */
    public static final int RESULT_CODE_HAS_EXTRA = 1;
    public static final int RESULT_CODE_NO_EXTRA = 0;
    public static final String RESULT_EXTRA_LAST_POSITION = "RESULT_EXTRA_LAST_POSITION";
    public static final String RESULT_EXTRA_LAST_VIA = "RESULT_EXTRA_LAST_VIA";

    //当前的播放位置
    private int currentPlayingPosition = 0;
    //播放请求对象
    private ArrayList<PlayableObject> playableObjects;
    //视频播放核心
    private ICore iCore;
    //默认的播放清晰度
    private ICore.QUALITY defaultVideoQuality = ICore.QUALITY.普清;
    //默认视频缩放模式
    private ICore.SCALE_MODE defaultScaleMode = ICore.SCALE_MODE.裁剪适应;
    //是否正在使用TV模式
    private boolean isTV = false;
    //页面是否处于暂停状态
    private boolean isActivityPaused = false;
    //双击返回键退出的计时变量
    private long doubleClickTime = 0;
    //断点续播控制
    private int resumePosition = 0;
    //播放错误重试次数
    private int retryCount = 5;
    //选项弹窗初始化控制
    private OptionsDialog optionsDialog;
    //是否禁止KeyEvent事件继续传递
    private boolean disableKeyEvent = false;
    //强制使用媒体解码器控制
    private boolean focusUseMediaCodec = false;
    //是否禁用观看历史更新
    private boolean noHistoryMode = false;
    //是否禁用广告模块
    private boolean noADMode = false;
    //视频列表请求与视频解码使用的请求JSON
    private String requestJsonObject = "";

    /**
     * Taken in onCreate once the Intent has been accepted; prepareVideoSource logs the
     * milliseconds elapsed since it as time1.
     */
    private long startTime;

    //======================================================================================
    //Views components | CallBack | Handler

    private RecyclerView videoListView;
    /**
     * Built over playableObjects in initVideoList; playVideoObject marks the current item by
     * passing its name to updatePlayingVideoName.
     */
    private DisplayVideoAdapter videoListAdapter;

    private RecyclerView qualityListView;
    /**
     * Shows the qualities of the current object; playVideoObject and a successful quality switch
     * both refresh it through updateVideoQualitySource with the active quality.
     */
    private DisplayQualityAdapter qualityListAdapter;

    private RecyclerView optionListView;
    /**
     * Opened by the menu key only in TV list mode; clicks on its items arrive in
     * onDisplayOptionClicked.
     */
    private DisplayOptionAdapter optionListAdapter;

    /**
     * Container around videoListView; the slide animation runs on this view, and isOpenedMenu
     * treats the list as open whenever either view is visible.
     */
    private View videoListParent;

    /**
     * Progress is in milliseconds. UpdateTimerTask writes max and progress only while the bar is
     * neither touched nor flagged as seeking, so key and touch seeks are not overwritten mid-move.
     */
    private TimeSeekBar timeSeekBar;
    /**
     * Shows the control panel on taps and on center or arrow keys and hides it four seconds later;
     * a double tap also toggles play and pause.
     */
    private TouchViewController touchViewController;

    private TextView currentTimeTV;
    private TextView totalTimeTV;

    /**
     * Shared overlay for the seek target and for the quality-switch message; TimeSeekBarCallbacks
     * hides it on the first progress change that happens outside a seek.
     */
    private TextView seekToMessage;
    private View controlView;
    /**
     * Shown when playback pauses, or when a source finishes preparing while the activity is
     * paused; hidden when playback starts.
     */
    private View pauseView;
    private TextView qualityTV;

    private FrameLayout renderContainer;
    private View touchView;

    /**
     * Created lazily by CoreCallbacks.enableTimer and set to null in finish; UpdateTimerTask
     * reposts itself on this handler every second.
     */
    private Handler updateTimerHandler;
    private UpdateTimerTask updateTimerTask;

    /**
     * Main-looper handler used for the advertising delay, the error retry delay, the TV focus
     * delay and the dialog countdown. finish removes all of its pending callbacks at once.
     */
    private Handler otherHandler;
    /**
     * At most one decode task is started at a time; prepareVideoSource will not launch another
     * while this one reports RUNNING.
     */
    private DecodeVideoSource decodeVideoSource;
    private GetVideoListSource getVideoListSource;

    //======================================================================================
    //Override methods

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Hides the status and navigation bars in sticky immersive mode before any content is set;
        // the options dialog applies the same flags to its own window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        //界面背景图
        //noinspection deprecation
        getWindow().setBackgroundDrawableResource(R.drawable.default_video_bg);

        super.onCreate(savedInstanceState);

        //解析传入的播放数据
        if (!initExtraSourceFromIntent()) {
            // The Intent carried neither extras nor a data URI, so there is nothing to play.
            // finish tolerates the members that are still null here because each of its release
            // steps checks for null first.
            finish();
        } else {
            startTime = System.currentTimeMillis();
            showLog("当前播放器版本号: 1.7,time=" + startTime);
            // The view lookups must come before the init calls that follow, all of which use these
            // fields. initCallbacks creates otherHandler, which the advertising branch needs, and
            // initCoreOptions creates iCore, which prepareVideoSource needs, so both run before
            // playback is requested.
            setContentView(R.layout.activity_display_video);
            this.currentTimeTV = this.findViewById(R.id.currentTime);
            this.totalTimeTV = this.findViewById(R.id.totalTime);
            this.seekToMessage = this.findViewById(R.id.seekToText);
            this.timeSeekBar = this.findViewById(R.id.timeBar);
            this.renderContainer = this.findViewById(R.id.renderContainer);
            this.pauseView = this.findViewById(R.id.pauseView);
            this.controlView = this.findViewById(R.id.controlView);
            this.touchView = this.findViewById(R.id.playerTouchView);
            this.qualityTV = this.findViewById(R.id.showLevelList);
            this.videoListView = this.findViewById(R.id.videoList);
            this.videoListParent = this.findViewById(R.id.videoListParent);
            this.qualityListView = this.findViewById(R.id.qualityList);
            this.optionListView = this.findViewById(R.id.optionList);
            //初始化UI
            switchUI();
            //初始化播放列表
            initVideoList();
            //初始化清晰度列表
            initQualityList();
            //初始化显示选项列表
            initOptionsList();
            //初始化callbacks
            initCallbacks();
            //初始化播放core
            initCoreOptions();

            //如果没有禁用广告
            if (!noADMode) {
                //开始显示广告
                showAdvertising();

                //广告显示5秒后再开始加载视频
                otherHandler.postDelayed(new Runnable() {
                    // Runs on the main looper five seconds after the advertising screen appears.
                    // The screen itself is removed later by onMediaLoadingStateChanged once
                    // loading ends, not by this timer.
                    @Override
                    public void run() {
                        //如果不是来自列表的数据，直接开始播放。
                        if (!isFromList) {
                            // A directly passed object is always stored at index 0, so
                            // EXTRA_PLAY_VIDEO_POSITION has no effect on single-object play.
                            prepareVideoSource(0);
                        } else {
                            //来自列表的数据

                            //如果请求标记为无效标记，则返回错误提示
                            if (requestJsonObject.equals("-1")) {
                                // In this branch the activity stays open behind the advertising
                                // screen, while the matching branch without advertising also calls
                                // finish.
                                showToast("参数有误");
                            } else {
                                // 否则开始请求视频列表
                                (getVideoListSource = new GetVideoListSource(requestJsonObject)).execute();
                            }
                        }
                    }
                }, 5000);
            } else {
                //如果禁用了广告

                //如果不是来自列表的数据，直接开始播放。
                if (!isFromList) {
                    prepareVideoSource(0);
                } else {
                    //来自列表的数据

                    //如果请求标记为无效标记，则返回错误提示
                    if (requestJsonObject.equals("-1")) {
                        showToast("参数有误");
                        finish();
                    } else {
                        // 否则开始请求视频列表
                        (getVideoListSource = new GetVideoListSource(requestJsonObject)).execute();
                    }
                }
            }
        }
    }

    /**
     * True when no EXTRA_PLAY_OBJECT was given, so the playlist must be fetched. It also gates the
     * list and quality buttons, the menu key and the up and down keys.
     */
    private boolean isFromList = false;

    /**
     * 初始化播放请求对象
     */
    private boolean initExtraSourceFromIntent() {
        // Returns false only when the Intent has neither extras nor a data URI; every other
        // combination fills the fields below and returns true.
        boolean result = false;
        @NonNull Intent intent = getIntent();
        Uri uri = intent.getData();
        if (intent.getExtras() == null && uri == null) {
            showToast("没有播放的数据或视频列表ID");
        } else {
            if (uri != null) {
                // A data URI containing the course id parameter name supplies mCourseId. The JSON
                // built from it leaves requestJsonObject non-empty, so it takes precedence over
                // EXTRA_PLAY_REQUEST_JSON further down.
                if (uri.toString().contains(getString(R.string.course_id))) {
                    mCourseId = uri.getQueryParameter(getString(R.string.course_id));
                } else if (uri.toString().contains(getString(R.string.video_id))) {
                    //TODO: 列表id处理
                }
                //组装 CourseID request json
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("course_id", mCourseId);
                jsonObject.addProperty("product_id", "13");
                jsonObject.addProperty("uid", "-1");
                requestJsonObject = jsonObject.toString();
            }
            //视频列表实例
            playableObjects = new ArrayList<>();

            //获取extras
            int screenMode = intent.getIntExtra(EXTRA_SCREEN_MODE, 1);
            // Index into the fetched list, used by GetVideoListSource when it starts playback;
            // single-object play always starts at index 0.
            currentPlayingPosition = intent.getIntExtra(EXTRA_PLAY_VIDEO_POSITION, 0);
            // Any value other than 1 or 2, including a missing extra, selects 普清; for example 5
            // gives 普清.
            switch (intent.getIntExtra(EXTRA_PLAY_VIDEO_QUALITY, 0)) {
                case 1:
                    defaultVideoQuality = ICore.QUALITY.高清;
                    break;
                case 2:
                    defaultVideoQuality = ICore.QUALITY.超清;
                    break;
                default:
                    defaultVideoQuality = ICore.QUALITY.普清;
                    break;
            }
            // The default is 2, so a missing extra and any value other than 0 or 1 both give 裁剪适应.
            switch (intent.getIntExtra(EXTRA_DISPLAY_SCALE_MODE, 2)) {
                case 0:
                    defaultScaleMode = ICore.SCALE_MODE.默认;
                    break;
                case 1:
                    defaultScaleMode = ICore.SCALE_MODE.拉伸;
                    break;
                default:
                    defaultScaleMode = ICore.SCALE_MODE.裁剪适应;
                    break;
            }
            //如果是来自列表的数据，获取他的json请求内容
            isFromList = !intent.hasExtra(EXTRA_PLAY_OBJECT);

            // Falls back to the "-1" marker when no request JSON is available; onCreate checks for
            // that marker and refuses to fetch a list when it sees it.
            if (this.requestJsonObject.equals("")) {
                requestJsonObject = intent.hasExtra(EXTRA_PLAY_REQUEST_JSON) ? intent.getStringExtra(EXTRA_PLAY_REQUEST_JSON) : "-1";
            }

            focusUseMediaCodec = intent.getBooleanExtra(EXTRA_FOCUS_USE_MEDIA_CODE, false);
            // Launches through a data URI default to no advertising, while ordinary launches
            // default to showing it; the extra overrides either default.
            if (uri != null) {
                noADMode = intent.getBooleanExtra(EXTRA_NO_AD, true);
            } else {
                noADMode = intent.getBooleanExtra(EXTRA_NO_AD, false);
            }
            noHistoryMode = intent.getBooleanExtra(EXTRA_NO_HISTORY, false);

            //如果有明确的播放对象
            if (!isFromList) {
                // The resume offset applies only to a directly passed object; list playback starts
                // at 0 unless an error retry sets an offset.
                playableObjects.add((PlayableObject) intent.getParcelableExtra(EXTRA_PLAY_OBJECT));
                resumePosition = intent.getIntExtra(EXTRA_PLAY_RESUME_POSITION, 0);
            }

            // In auto mode the device counts as a phone only if it has a touchscreen, a camera and
            // a front camera. Any device lacking one of these, such as a box without a
            // touchscreen, gets the TV UI.
            if (screenMode == 2) {
                //依据硬件自动识别
                final boolean hasTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
                boolean isPhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                isTV = !(hasTouch && isPhone);
            } else {
                //0 : TV UI , 其他 : Phone UI
                isTV = screenMode == 0;
            }

            result = true;
        }
        return result;
    }

    /**
     * 加载界面UI初始化
     */
    private void switchUI() {
        // Setting maximum lines and width to 0 collapses the quality and list buttons so they take
        // no space. This happens in TV mode and whenever isFromList is false.
        TextView tvLevelList = this.findViewById(R.id.showLevelList);
        TextView tvVideoList = this.findViewById(R.id.showVideoList);

        if (isTV || !isFromList) {
            tvLevelList.setMaxLines(0);
            tvLevelList.setMaxWidth(0);
            tvVideoList.setMaxLines(0);
            tvVideoList.setMaxWidth(0);
        }

        //如果是电视模式则直接禁用直接的Touch button
        this.findViewById(R.id.controlView).setClickable(!isTV);
        this.findViewById(R.id.controlView).setFocusable(false);
    }

    /**
     * 初始化视频列表
     */
    private void initVideoList() {
        videoListAdapter = new DisplayVideoAdapter(playableObjects, this, 1);
        videoListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        videoListView.setAdapter(videoListAdapter);
        videoListView.setHasFixedSize(true);
        // The list and its parent both start hidden; switchVideoList shows them and animates the
        // parent.
        videoListView.setVisibility(View.GONE);
        videoListParent.setVisibility(View.GONE);
    }

    /**
     * 初始化清晰度控制列表
     */
    private void initQualityList() {
        qualityListAdapter = new DisplayQualityAdapter(this);
        qualityListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        qualityListView.setAdapter(qualityListAdapter);
        qualityListView.setHasFixedSize(true);
        qualityListView.setVisibility(View.GONE);
    }

    /**
     * 初始化选项列表
     */
    private void initOptionsList() {
        optionListAdapter = new DisplayOptionAdapter(this);
        optionListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        optionListView.setAdapter(optionListAdapter);
        optionListView.setHasFixedSize(true);
        optionListView.setVisibility(View.GONE);
    }

    /**
     * 初始化各种Callbacks
     */
    private void initCallbacks() {
        updateTimerTask = new UpdateTimerTask();
        touchViewController = new TouchViewController();
        otherHandler = new Handler(Looper.getMainLooper());

        //设置进度条回调
        timeSeekBar.setOnSeekBarChangeListener(new TimeSeekBarCallbacks());
        //菜单显示
        this.findViewById(R.id.showVideoList).setOnClickListener(this);
        this.findViewById(R.id.showLevelList).setOnClickListener(this);
        //触摸操作显示
        touchView.setOnClickListener(touchViewController);
    }

    /**
     * 初始化播放器核心配置项目
     */
    private void initCoreOptions() {
        //视频播放核心
        iCore = new IjkCore();
        // Core logging follows the subclass debug flag.
        iCore.enableLog(isDebugMode());
        //初始化视频播放核心及其回调
        iCore.coreInit(new CoreCallbacks(), this);
        //设置默认的缩放模式
        iCore.setDisplayScaleMode(defaultScaleMode);
    }

    /**
     * 此方法作用为 : 重置播放核心的渲染控件 , 解析目标视频的源地址 , 初始化播放核心源媒体
     *
     * @param position 位于ArrayList中的播放位置
     * @return 是否正在进行视频播放操作 (注意，这里返回True不代表视频已经准备完成，而是正在进行视频播放流程)
     */
    private boolean prepareVideoSource(int position) {
        // Returns true when playback was started or a decode task was launched. It returns false
        // for an out-of-range index (with a toast), for a paid item, for a decode that is already
        // running, or for a failed playVideoObject. For example, with three items, position 3
        // fails the bounds check and shows the invalid-position toast.
        boolean result = false;
        if (position >= 0 && playableObjects.size() > 0 && position < playableObjects.size()) {
            final PlayableObject obj = playableObjects.get(position);
            //重置播放核心
            iCore.resetSource();
            //检查此视频资源是否需要付费
            if (isDebugMode() || !obj.isNeedPay()) {
                Log.i("Player log", "time1=" + (System.currentTimeMillis() - startTime));
                //此视频无须付费，继续播放
                //检查当前视频是否需要解码
                if (obj.isNeedDecode()) {
                    //如果需要则启动解码任务
                    if (decodeVideoSource == null || decodeVideoSource.getStatus() != AsyncTask.Status.RUNNING) {
                        decodeVideoSource = new DecodeVideoSource(position);
                        decodeVideoSource.execute();
                        result = true;
                    }
                } else {
                    // M3U8 sources always play at 普清 regardless of the default quality.
                    result = playVideoObject(obj, position, obj.isM3U8() ? ICore.QUALITY.普清 : defaultVideoQuality);
                }
            } else {
                //此视频需要付费，终止播放
                onVideoResourceNeedPay(obj);
            }
        } else {
            showToast(String.format(Locale.CHINESE, "您指定的播放位置:%d 无效", position));
        }
        return result;
    }

    /**
     * 播放指定视频对象 , 初始化播放核心资源
     *
     * @param obj          指定的视频对象
     * @param position     播放位置
     * @param qualityLevel 视频播放分辨率
     * @return 是否成功初始化视频播放资源
     */
    private boolean playVideoObject(@NonNull PlayableObject obj, int position, ICore.QUALITY qualityLevel) {
        // If the URI for the requested quality is Uri.EMPTY, defaultVideoQuality is lowered to 普清
        // and playback restarts through prepareVideoSource; if 普清 itself has no URI, the method
        // gives up. For example, with 超清 requested and no 超清 URI, a toast is shown, the default
        // becomes 普清, and the second pass either plays 普清 or reports the video as unplayable.
        boolean result = false;
        //首先，拿到对应清晰度的播放URL
        final Uri source= obj.isM3U8()?obj.getSourceURI(ICore.QUALITY.普清):obj.getSourceURI(qualityLevel);
        //获取用于显示在界面上的分辨率描述名称
        final String qualityName = obj.isM3U8() ? ICore.QUALITY.普清.name() : qualityLevel.name();
        if (source == Uri.EMPTY && qualityName.equals(ICore.QUALITY.普清.name())) {
            //连普清都无法播放，判定为无法播放
            showToast("视频无法播放");
        } else if (source == Uri.EMPTY && !qualityName.equals(ICore.QUALITY.普清.name())) {
            //当前的分辨率无法播放，降为普清的方式重新尝试
            showToast(String.format("此视频无法以%s分辨率播放，尝试以标清方式播放", qualityName));
            defaultVideoQuality = ICore.QUALITY.普清;
            result = prepareVideoSource(position);
        } else {
            //开始初始化播放
            //设置播放列表选中位置
            this.currentPlayingPosition = position;
            //更新清晰度列表，标记当前支持的播放清晰度
            qualityListAdapter.updateVideoQualitySource(obj, qualityLevel);
            //更新播放列表选中位置
            videoListAdapter.updatePlayingVideoName(obj.getName());
            //更新视频清晰度显示文字
            qualityTV.setText(qualityName);
            //开启视频播放组件
            try {
                // A non-zero resumePosition is used once: it starts the core at that offset and is
                // then cleared, so later plays start at 0. The last argument is true when
                // focusUseMediaCodec is set or the quality is 超清.
                if (this.resumePosition != 0) {
                    showLog("需要进行重新定位播放 , 位置 " + resumePosition);
                    iCore.initSource(obj, qualityLevel, resumePosition, focusUseMediaCodec || qualityLevel == ICore.QUALITY.超清);
                    resumePosition = 0;
                } else if (focusUseMediaCodec) {
                    iCore.initSource(obj, qualityLevel, 0, true);
                } else {
                    iCore.initSource(obj, qualityLevel, 0, qualityLevel == ICore.QUALITY.超清);
                }
            } catch (Exception e) {
                // In debug mode only the stack trace is printed and the activity stays open;
                // otherwise the activity closes.
                if (isDebugMode()) {
                    e.printStackTrace();
                } else {
                    showToast("播放器启动失败");
                    finish();
                }
                return false;
            }
            // The history update runs on a new thread because onUpdateWatchRecord is declared as a
            // @WorkerThread hook.
            if (!this.noHistoryMode) {
                //启动子线程更新观看历史记录
                new Thread(new UpdateWatchHistory(obj.getID())).start();
            }
            result = true;
        }
        return result;
    }

    /**
     * 显示广告
     */
    public void showAdvertising() {
        // Loads the image file supplied by the subclass, or the bundled loading image when the
        // path is empty, decoded as RGB_565 and cached on disk for both source and result.
        final View adLayout = this.findViewById(R.id.adLayout);
        final ImageView imageView = adLayout.findViewById(R.id.ad_image);

        //优先从本地默认地址获取广告图片文件
        final String adFilePath = this.getAdvertisingPath();
        final Object file = TextUtils.isEmpty(adFilePath) ? R.drawable.loading_big_bg : new File(adFilePath);

        RequestOptions options = RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565)
                .encodeFormat(Bitmap.CompressFormat.JPEG)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this).load(file).apply(options).into(imageView);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAdvertising();
            }
        });
        // bringToFront places the layout over the player views, and requestFocus moves D-pad focus
        // onto the image while it is shown.
        adLayout.bringToFront();
        adLayout.setVisibility(View.VISIBLE);
        imageView.requestFocus();
    }

    /**
     * 结束广告显示
     */
    public void dismissAdvertising() {
        // Called on every loading-finished callback, so the visibility check makes repeated calls
        // do nothing.
        View adLayout = this.findViewById(R.id.adLayout);
        if (adLayout.getVisibility() == View.VISIBLE) {
            adLayout.setVisibility(View.GONE);
            adLayout.setOnClickListener(null);
        }
    }

    //======================================================================================
    //Extend interface

    /**
     * 当列表选择视频播放时
     *
     * @param playableObject 视频对象
     * @param position       要播放的位置
     */
    @Override
    public void onVideoClicked(@NonNull PlayableObject playableObject, int position) {
        //如果播放列表中的当前位不是所选中的
        if (position != this.currentPlayingPosition) {
            //关闭视频列表
            switchVideoList(false);
            //启动视频播放
            prepareVideoSource(position);
        }
    }

    /**
     * 当清晰度列表选择清晰度改变时
     *
     * @param playableObject 视频对象
     * @param quality        要切换至目标清晰度
     */
    @Override
    public void onVideoQualityClicked(@NonNull PlayableObject playableObject, ICore.QUALITY quality) {
        //关闭清晰度列表
        switchQualityList(false);

        // Looks up the current item by currentPlayingPosition and compares names, so a click made
        // for a different video is ignored. When switchVideoQuality returns false, the label and
        // the list stay unchanged.
        String nowPlayingVideoName = this.playableObjects.get(this.currentPlayingPosition).getName();
        //如果当前选择的目标视频是正在播放的视频
        if (nowPlayingVideoName.equals(playableObject.getName())) {
            //尝试更改视频清晰度
            if (!iCore.switchVideoQuality(quality)) {
                showToast("视频不支持此分辨率或正在初始化");
            } else {
                qualityTV.setText(quality.name());
                qualityListAdapter.updateVideoQualitySource(playableObject, quality);
                // The message stays visible until TimeSeekBarCallbacks hides it on the next
                // progress change made outside a seek.
                seekToMessage.setText(String.format(Locale.CHINESE, "正在切换至 %s 清晰度", quality.name()));
                seekToMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示选项点击回调
     *
     * @param option 被点击的选项名称
     */
    @Override
    public void onDisplayOptionClicked(@NonNull String option) {
        // Matches the option label strings; any other label does nothing.
        switch (option) {
            case "浏览播放列表":
                switchVideoList(true);
                break;
            case "设置分辨率":
                switchQualityList(true);
                break;
        }
    }

    //======================================================================================
    //Callbacks method

    /**
     * 当前所要播放的视频需要付款
     */
    private void onVideoResourceNeedPay(@NonNull PlayableObject obj) {
        // Lets the subclass react to the paid item first, then closes the player.
        showToast("此栏目的付费内容您尚未购买");
        onVideoNeedPay(obj);
        finish();
    }

    /**
     * 录播正在播放时发生错误
     */
    private void onVideoPlaybackFailed() {
        // Allows up to five retries; retryCount is reset to 5 by onSourcePrepared. Each retry
        // waits two seconds and restarts the same item from the seek bar position. For example,
        // five errors in a row with no successful prepare use the counts 5 down to 1, and the
        // sixth error is reported through onUploadError, after which the activity closes.
        PlayableObject obj = playableObjects.get(currentPlayingPosition);
        if (retryCount > 0 ) {
            retryCount--;
            showToast(String.format("%s视频播放失败，正在重试", obj.getName()));
            otherHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Seek bar progress is in milliseconds, so it can serve directly as the resume
                    // offset that playVideoObject uses once.
                    resumePosition = timeSeekBar.getProgress();
                    prepareVideoSource(currentPlayingPosition);
                }
            }, 2000);
        } else {
            showLog("视频播放失败 , 请检查当前网络状态");
            onUploadError(obj.getID(), obj.getName(), "播放失败" ,obj.getSourceString(defaultVideoQuality), obj.getRawJson());
            finish();
        }
    }

    /**
     * 视频需要解码而解码失败时
     */
    private void onVideoDecodeFailed(int position) {
        // Passes the item at the failed position to the subclass hook, then closes the player.
        PlayableObject obj = playableObjects.get(position);
        onVideoDecodeFailed(obj);
        finish();
    }

    /**
     * 视频播放完成时回调
     */
    private void onVideoPlaybackFinish() {
        // All menus are closed first, so the dialog is the only thing taking input.
        switchQualityList(false);
        switchVideoList(false);
        switchOptionList(false);

        // For example, finishing index 1 of three items gives 2, which is in range, so the
        // next-episode dialog is offered; finishing index 2 gives 3, which is at least the size,
        // so the sequence ends.
        final int theNextVideoPosition = currentPlayingPosition + 1;

        if (theNextVideoPosition < 0 || playableObjects.size() <= 0) {
            showToast("播放序列异常，请重新选择播放的视频");
            finish();
        }

        if (theNextVideoPosition >= playableObjects.size()) {
            showToast("播放序列完成");
            finish();
        } else {
            // The dialog holder is reused between episodes; reInit also releases any previous
            // dialog before building a new one.
            if (optionsDialog == null) {
                optionsDialog = new OptionsDialog();
            } else {
                optionsDialog.releaseDialog();
            }

            optionsDialog.reInit("是否继续播放下一集?", "退出播放", "播放下一部", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CODE_NO_EXTRA);
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optionsDialog.releaseDialog();
                    prepareVideoSource(theNextVideoPosition);
                }
            });
            // Must follow reInit, because setCountDown needs dialogView. It counts down six
            // seconds on the right button, whose listener plays the next item, so with no input
            // the next episode starts automatically.
            optionsDialog.setCountDown(false, 6);
            // false puts initial focus on the right button, the same one that is counting down.
            optionsDialog.show(false);
        }
    }

    //======================================================================================
    //Normal show method

    /**
     * 快捷显示Toast通知
     *
     * @param message 通知信息
     */
    public void showToast(String message) {
        // Uses the application context so the toast can still show while the activity is
        // finishing.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Buffer of debug lines collected by showLog; in debug mode finish writes it to storage
     * through outputLog.
     */
    private StringBuilder loggerBuilder = null;

    /**
     * 用于调试播放器行为 ， 将调试信息显示在 Logcat 中， 同时记录到缓冲
     *
     * @param message 调试信息
     */
    public void showLog(String message) {
        // Nothing is logged or buffered outside debug mode, and an empty or null message is
        // recorded as NULL.
        if (isDebugMode()) {
            if (loggerBuilder == null) {
                loggerBuilder = new StringBuilder();
            }
            if (TextUtils.isEmpty(message)) {
                message = "NULL";
            }
            Log.d("调试信息 " + BaseDisplayVideoActivityBeiFen.class.getSimpleName(), message);
            loggerBuilder.append("\n").append(String.format("调试信息 %s : %s", BaseDisplayVideoActivityBeiFen.class.getSimpleName(), message));
        }
    }

    /**
     * 输出日志至内存卡
     * 格式必须为UTF-8
     */
    private void outputLog() {
        // The timestamp is precise only to the minute, so two finishes within the same minute use
        // the same file name, and the second overwrites the first because append is false.
        String logDateString = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.CHINA).format(new Date(System.currentTimeMillis()));

        String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/exoLog/";
        String fileName = "Activity_" + logDateString + ".txt";

        if (loggerBuilder != null && loggerBuilder.length() > 0) {
            try {
                byte[] message = loggerBuilder.toString().getBytes(Charset.forName("utf-8"));

                File folder = new File(fileFolder);
                // mkdirs and createNewFile both return false when the item already exists, and the
                // write goes ahead either way; any I/O exception is swallowed.
                boolean folderResult = folder.mkdirs();

                File file = new File(fileFolder + fileName);
                boolean fileResult = file.createNewFile();

                try (FileOutputStream fileWriter = new FileOutputStream(file, false)) {
                    fileWriter.write(message);
                    fileWriter.flush();
                }
            } catch (Exception ignore) {
                //ignore
            }
        }

        // The core writes its own log into the same folder under the same timestamp, even when the
        // buffer above was empty.
        if (iCore != null) iCore.outputLog(fileFolder, logDateString);
    }

    /**
     * 更新显示播放列表的开关
     *
     * @param isOpen 是否开打开启播放列表
     */
    private void switchVideoList(final boolean isOpen) {
        // Returns early when the list is already in the requested state, so redundant calls start
        // no animation. Opening first closes the other two menus, so opening any one menu closes
        // the others.
        if (isOpen && videoListView.getVisibility() == View.VISIBLE || (!isOpen && videoListView.getVisibility() == View.GONE)) {
            return;
        }
        if (isOpen) {
            switchQualityList(false);
            switchOptionList(false);
        }
        Animation animation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Key events are swallowed from the start of the animation until the list settles,
                // so D-pad presses during the slide cannot move focus elsewhere.
                disableKeyEvent = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoListView.clearAnimation();
                if (isOpen) {
                    videoListView.smoothScrollToPosition(currentPlayingPosition);
                    if (isTV) {
                        // In TV mode focus is requested 300 ms after the scroll starts, so the row
                        // for the current item has a chance to exist. findViewByPosition returns
                        // null while that row is not laid out, and key events are re-enabled
                        // either way.
                        otherHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View child = videoListView.getLayoutManager().findViewByPosition(currentPlayingPosition);
                                if (child != null) {
                                    child.requestFocus();
                                }
                                disableKeyEvent = false;
                            }
                        }, 300);
                    } else {
                        disableKeyEvent = false;
                    }
                } else {
                    disableKeyEvent = false;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Visibility changes immediately, before the animation plays, so isOpenedMenu and the
        // early-return check see the new state at once.
        videoListView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        videoListParent.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        videoListParent.startAnimation(animation);
    }

    /**
     * 更新显示清晰度列表的开关
     *
     * @param isOpen 是否开打开启清晰度列表
     */
    private void switchQualityList(boolean isOpen) {
        // Uses the same toggle pattern as switchVideoList but without the key lock. In TV mode the
        // first child gets focus only if it is a quality item view.
        if (isOpen && qualityListView.getVisibility() == View.VISIBLE || (!isOpen && qualityListView.getVisibility() == View.GONE)) {
            return;
        }
        if (isOpen) {
            switchVideoList(false);
            switchOptionList(false);
        }
        Animation animation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                qualityListView.clearAnimation();
                if (isTV && isOpen && qualityListView.getChildAt(0) != null) {
                    View target = qualityListView.getChildAt(0);
                    if (target.getId() == R.id.item_quality) {
                        target.requestFocus();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        qualityListView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        qualityListView.startAnimation(animation);
    }

    /**
     * 更新显示选项列表的开关
     *
     * @param isOpen 是否开打开启选项列表
     */
    private void switchOptionList(boolean isOpen) {
        // Uses the same toggle pattern again; in TV mode focus goes to the first child only if it
        // is a display option item.
        if (isOpen && optionListView.getVisibility() == View.VISIBLE || (!isOpen && optionListView.getVisibility() == View.GONE)) {
            return;
        }

        if (isOpen) {
            switchVideoList(false);
            switchQualityList(false);
        }
        Animation animation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                optionListView.clearAnimation();
                if (isTV && isOpen && optionListView.getChildAt(0) != null) {
                    View target = optionListView.getChildAt(0);
                    if (target.getId() == R.id.item_display_option) {
                        target.requestFocus();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        optionListView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        optionListView.startAnimation(animation);
    }

    /**
     * 判断用户是否在浏览备选菜单选项
     *
     * @return True 如果用户正在选择
     */
    private boolean isOpenedMenu() {
        // The video list counts as open if either the list itself or its parent container is
        // visible.
        return optionListView.getVisibility() == View.VISIBLE ||
                qualityListView.getVisibility() == View.VISIBLE ||
                videoListView.getVisibility() == View.VISIBLE ||
                videoListParent.getVisibility() == View.VISIBLE;
    }

    /**
     * 控件OnClick回调
     *
     * @param v View对象
     */
    @Override
    public void onClick(@NonNull View v) {
        // Dispatches on the view tag, so every view registered with this listener must carry a
        // tag, and only the two tag strings below have any effect.
        switch (v.getTag().toString()) {
            case "showVideoList":
                //当点击显示播放列表时
                switchVideoList(videoListView.getVisibility() == View.GONE);
                break;
            case "showLevelList":
                //当点击显示清晰度列表时
                iCore.debugFunc(null);
                switchQualityList(qualityListView.getVisibility() == View.GONE);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
        switchVideoList(false);
        switchQualityList(false);
        iCore.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
    }

    /**
     * Background tasks and timers are stopped before the core is reset and released, so nothing
     * posted afterwards runs against it. The task, handler, list and dialog steps set their fields
     * to null so that a second call skips them.
     */
    @Override
    public void finish() {
        //视频列表任务
        if (getVideoListSource != null && getVideoListSource.getStatus() != AsyncTask.Status.FINISHED) {
            getVideoListSource.cancel(true);
            getVideoListSource = null;
        }
        //解码任务
        if (decodeVideoSource != null && decodeVideoSource.getStatus() != AsyncTask.Status.FINISHED) {
            decodeVideoSource.cancel(true);
            decodeVideoSource = null;
        }
        //进度更新计时器任务
        if (updateTimerHandler != null && updateTimerTask != null) {
            updateTimerHandler.removeCallbacks(updateTimerTask);
            updateTimerHandler.removeCallbacksAndMessages(null);
            updateTimerHandler = null;
            updateTimerTask = null;
        }
        //其他Handler，包含广告与列表初始化
        if (otherHandler != null) {
            otherHandler.removeCallbacksAndMessages(null);
            otherHandler = null;
        }
        //视频播放核心
        if (iCore != null) {
            iCore.resetSource();
            iCore.release();
        }
        //播放列表
        if (playableObjects != null && playableObjects.size() > 0) {
            // The list is cleared and dropped only when it is non-empty.
            playableObjects.clear();
            playableObjects = null;
        }
        //控制选项弹窗
        if (optionsDialog != null) {
            optionsDialog.releaseDialog();
            optionsDialog = null;
        }

        //输出本次操作的日志
        if (isDebugMode()) {
            outputLog();
        }

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes whichever menu is open, checking the video list, then quality, then
            // options. With no menu open it needs two presses: the first press at time t records t
            // and shows a toast, and a second press before t+1000 ms closes the activity.
            case KeyEvent.KEYCODE_BACK:
                //如果当前正在浏览播放列表
                if (videoListView.getVisibility() != View.GONE) {
                    switchVideoList(false);
                }
                //如果当前正在浏览清晰度列表
                else if (qualityListView.getVisibility() != View.GONE) {
                    switchQualityList(false);
                }
                //如果当前正在浏览操作选项列表
                else if (optionListView.getVisibility() != View.GONE) {
                    switchOptionList(false);
                }
                //否则按双击返回处理
                else {
                    //如果当前双击返回的时间 小于 限定时间
                    if (System.currentTimeMillis() - doubleClickTime < 1000) {
                        //结束当前活动
                        finish();
                    }
                    // 如果当前时间超出了限定时间
                    else {
                        //重新记录双击返回事件时间
                        doubleClickTime = System.currentTimeMillis();
                        //弹出提示
                        showToast("再次点击返回键结束播放");
                    }
                }
                break;
            // The menu key toggles the options list only in TV mode with a fetched playlist; if
            // any menu is open, the key closes that menu instead.
            case KeyEvent.KEYCODE_MENU:
                //当且仅当以遥控器模式进入播放界面时才响应此事件
                if (isTV && isFromList) {
                    //如果当前正在浏览清晰度列表
                    if (qualityListView.getVisibility() != View.GONE) {
                        switchQualityList(false);
                    }
                    //如果当前正在浏览播放列表
                    else if (videoListView.getVisibility() != View.GONE) {
                        switchVideoList(false);
                    }
                    //如果当前正在浏览操作选项列表
                    else if (optionListView.getVisibility() != View.GONE) {
                        switchOptionList(false);
                    }
                    //响应菜单按键
                    else {
                        switchOptionList(true);
                    }
                }
                break;
            // Up opens the quality list and down opens the video list, but only when no menu is
            // open and the list was fetched; otherwise the key goes to the default handling.
            case KeyEvent.KEYCODE_DPAD_UP:
                //当处于非播放列表，非清晰度列表，Option菜单列表时
                if (!isOpenedMenu() && isFromList) {
                    switchQualityList(true);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                //当处于非播放列表，非清晰度列表，Option菜单列表时
                if (!isOpenedMenu() && isFromList) {
                    switchVideoList(true);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // While the video list animates, every key event is consumed here before any view or
        // onKeyDown sees it.
        if (disableKeyEvent) {
            return true;
        }

        final int keyCode = event.getKeyCode();
        final int keyAction = event.getAction();
        switch (keyCode) {
            // While the advertising screen is visible, center and enter report an advertising
            // click instead of controlling playback.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 如果当前存在广告，则回调广告的CallBack
                if (findViewById(R.id.adLayout).getVisibility() == View.VISIBLE) {
                    onClickAdvertising();
                    return true;
                } else {
                    // Only ACTION_DOWN toggles, so the release of the same press does not undo it.
                    // With a menu open, the key breaks out to normal dispatch, which lets the
                    // focused menu item be clicked.
                    if (!isOpenedMenu() && event.getAction() == KeyEvent.ACTION_DOWN) {
                        touchViewController.showControlView();
                        if (iCore.isPlaying()) {
                            iCore.pause();
                        } else {
                            iCore.resume();
                        }
                        return true;
                    }
                    break;
                }
            // Left and right are consumed without effect while playback is stopped or a menu is
            // open. While playing, the press moves the bar 10 s and flags it as seeking so
            // UpdateTimerTask stops overwriting it, and the release performs the actual seek. For
            // example, a press at 5 000 ms clamps to 0.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (iCore.isPlaying()) {
                    if (!isOpenedMenu()) {
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            timeSeekBar.setSeeking(true);
                            int seekTo = timeSeekBar.getProgress() - 10000;
                            timeSeekBar.setProgress(seekTo < 0 ? 0 : seekTo);
                            touchViewController.showControlView();
                            return true;
                        } else if (keyAction == KeyEvent.ACTION_UP) {
                            timeSeekBar.setSeeking(false);
                            iCore.seek(timeSeekBar.getProgress());
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (iCore.isPlaying()) {
                    if (!isOpenedMenu()) {
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            timeSeekBar.setSeeking(true);
                            int seekTo = timeSeekBar.getProgress() + 10000;
                            timeSeekBar.setProgress(seekTo > timeSeekBar.getMax() ? timeSeekBar.getMax() : seekTo);
                            touchViewController.showControlView();
                            return true;
                        } else if (keyAction == KeyEvent.ACTION_UP) {
                            timeSeekBar.setSeeking(false);
                            // A release at the very end seeks to 10 s before the end instead; for
                            // example, a max of 600 000 seeks to 590 000, and a clip shorter than
                            // 10 s seeks to 0.
                            iCore.seek(timeSeekBar.getProgress() >= timeSeekBar.getMax() ? Math.max(0, timeSeekBar.getMax() - 10000) : timeSeekBar.getProgress());
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    //==============================================================================================

    private class OptionsDialog {

        /**
         * Holds at most one AlertDialog, built from the dialog_options layout. reInit must run
         * before setCountDown and show, since those need dialogView and dialog, and releaseDialog
         * resets every field.
         */
        private AlertDialog dialog = null;
        private View dialogView = null;
        /**
         * The plain button titles are kept so each countdown tick can redraw them as a title
         * followed by the remaining seconds.
         */
        private String
                option1Title, //选项1标题别名，用于倒数计时
        option2Title; //选项2标题别名，用于倒数计时
        private boolean needCountDown = false; //是否需要开启计时器
        private int
                countDownViewID = 0, //触发倒数计时的选项ID
        countDownSecond = 0; //当前需要计时的秒数

        /**
         * 重新初始化本对话框
         *
         * @param title        对话框标题
         * @param option1      选项1标题
         * @param option2      选项2标题
         * @param option1Click 选项1单击回调Listener
         * @param option2Click 选项2单击回调Listener
         * @see AlertDialog#show()
         */
        @SuppressLint("InflateParams")
        void reInit(String title, String option1, String option2, View.OnClickListener option1Click, View.OnClickListener option2Click) {
            // Any dialog that is still showing is dismissed before a new one is built.
            releaseDialog();
            this.option1Title = option1;
            this.option2Title = option2;
            this.dialogView = LayoutInflater.from(BaseDisplayVideoActivityBeiFen.this).inflate(R.layout.dialog_options, null);
            ((TextView) this.dialogView.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) this.dialogView.findViewById(R.id.dialog_button_left)).setText(option1);
            ((TextView) this.dialogView.findViewById(R.id.dialog_button_right)).setText(option2);
            this.dialogView.findViewById(R.id.dialog_button_left).setOnClickListener(option1Click);
            this.dialogView.findViewById(R.id.dialog_button_right).setOnClickListener(option2Click);
            // The dialog is built non-cancelable, so only the two buttons, or the countdown
            // clicking one of them, close it.
            this.dialog = new AlertDialog.Builder(BaseDisplayVideoActivityBeiFen.this, R.style.emptyDialogStyle)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                BaseDisplayVideoActivityBeiFen.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    })
                    .setCancelable(false)
                    .setView(this.dialogView).create();
        }

        /**
         * 显示当前对话框，如果有倒数计时，则启动一个计时器
         *
         * @param focusOnLeft 默认焦点是否在左边 (不选左边就是右边 - -||)
         * @see OptionsDialog#reInit(String, String, String, View.OnClickListener, View.OnClickListener)
         */
        void show(boolean focusOnLeft) {
            // Showing does nothing if the dialog was never built or is already visible, so the
            // countdown is not started twice.
            if (this.dialog != null && !this.dialog.isShowing()) {
                this.dialog.show();
                if (this.needCountDown) {
                    handleCountDown(countDownSecond, countDownViewID);
                }
                //对话框窗口同样隐藏系统栏
                if (this.dialog.getWindow() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                //焦点选项
                this.dialogView.findViewById(focusOnLeft ? R.id.dialog_button_left : R.id.dialog_button_right).requestFocus();
            }
        }

        /**
         * 设置指定选项的倒计时时间
         *
         * @param isLeftButton 是否为倒数计时的选项 (True 代表: 选项1 False 代表: 选项2)
         * @param second       显示的时间 (秒)
         */
        void setCountDown(boolean isLeftButton, int second) {
            // Ignored before reInit, because dialogView is still null at that point.
            if (this.dialogView != null) {
                this.needCountDown = true;
                this.countDownViewID = isLeftButton ? R.id.dialog_button_left : R.id.dialog_button_right;
                this.countDownSecond = second;
            }
        }

        /**
         * 销毁本对话框
         */
        void releaseDialog() {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = null;
            this.dialogView = null;
            this.option1Title = null;
            this.option2Title = null;
            this.countDownSecond = 0;
            this.countDownViewID = 0;
            this.needCountDown = false;
        }

        //用于循环调用处理倒计时的方法
        private void handleCountDown(final int second, final int viewID) {
            //依据各种条件判断当前是否需要更新倒计时
            if (dialogView != null && dialog != null && dialog.isShowing() && viewID != 0 && needCountDown && !isFinishing()) {
                if (second == 0) {
                    this.dialogView.findViewById(viewID).callOnClick();
                } else {
                    TextView button = this.dialogView.findViewById(viewID);
                    button.setText(String.format(Locale.CHINESE, "%s %d", viewID == R.id.dialog_button_left ? option1Title : option2Title, second));
                    // Posts on otherHandler, so finish removes any pending tick.
                    otherHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleCountDown(second - 1, viewID);
                        }
                    }, 1000);
                }
            }
        }

    }

    /**
     * 当前视频播放核心回调处理构造体
     */
    private class CoreCallbacks implements ICoreCallback {
        /**
         * The first progress tick runs one second after playback starts; UpdateTimerTask then
         * reposts itself until disableTimer removes it on pause, error or completion.
         */
        void enableTimer() {
            if (updateTimerHandler == null) {
                updateTimerHandler = new Handler(Looper.getMainLooper());
            }
            updateTimerHandler.postDelayed(updateTimerTask, 1000);
        }

        void disableTimer() {
            if (updateTimerHandler != null && updateTimerTask != null) {
                updateTimerHandler.removeCallbacks(updateTimerTask);
            }
        }

        void showPauseView() {
            pauseView.setVisibility(View.VISIBLE);
        }

        void hidePauseView() {
            pauseView.setVisibility(View.INVISIBLE);
        }

        //核心请求更换渲染控件，在此处片面更换之
        @Nullable
        @Override
        public IRenderView requestNewRenderView() {
            // Clears whatever was in the container, adds a fresh TextureRenderView that fills it,
            // and returns that view to the core.
            final FrameLayout surface_container = findViewById(R.id.renderContainer);

            TextureRenderView renderView = new TextureRenderView(BaseDisplayVideoActivityBeiFen.this);

            //第一次播放播放成功或者重新初始化时需要清理之前的布局
            surface_container.removeAllViews();
            //重新添加播放控制布局
            surface_container.addView(renderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            surface_container.invalidate();
            renderView.requestLayout();

            return renderView;
        }

        @Override
        public void onMediaLoadingStateChanged(boolean isLoading) {
            // The end of loading is the event that removes the advertising screen.
            if (!isLoading) {
                dismissAdvertising();
            }

            // Returns when the loading panel is already in the requested state, so repeated calls
            // do not restart the spinner or the fade.
            if (isLoading && (BaseDisplayVideoActivityBeiFen.this.findViewById(R.id.loading_panel)).getVisibility() == View.VISIBLE || !isLoading && BaseDisplayVideoActivityBeiFen.this.findViewById(R.id.loading_panel).getVisibility() == View.GONE) {
                return;
            }
            // The loading icon drawable is cast to AnimationDrawable, so the layout must provide a
            // frame animation there.
            AnimationDrawable anim = (AnimationDrawable) ((ImageView) findViewById(R.id.loading_icon)).getDrawable();
            if (isLoading) {
                anim.start();
            } else {
                anim.stop();
            }
            final Animation nowAnim;
            if (isLoading) {
                nowAnim = new AlphaAnimation(0.0f, 1.0f);
            } else {
                nowAnim = new AlphaAnimation(1.0f, 0.0f);
            }
            nowAnim.setDuration(300);
            BaseDisplayVideoActivityBeiFen.this.findViewById(R.id.loading_panel).setVisibility(isLoading ? View.VISIBLE : View.GONE);
            BaseDisplayVideoActivityBeiFen.this.findViewById(R.id.loading_panel).startAnimation(nowAnim);
        }

        @Override
        public void onPlaybackCompleted() {
            showLog("视频播放完成");
            disableTimer();
            onVideoPlaybackFinish();
        }

        /**
         * A successful prepare resets the retry budget to five and starts playback unless the
         * activity is paused.
         */
        @Override
        public void onSourcePrepared() {
            showLog("视频准备完成");
            //重置出错重试计数器
            retryCount = 5;
            //如果不是处于Activity不是在暂停状态
            // - - ||
            if (!isActivityPaused) {
                //立即开始视频播放
                iCore.resume();
            } else {
                showPauseView();
            }
        }

        @Override
        public void onPlaybackStarted() {
            showLog("视频开始播放");
            hidePauseView();
            enableTimer();
        }

        @Override
        public void onPlaybackPaused() {
            showLog("视频暂停播放");
            showPauseView();
            disableTimer();
        }

        /**
         * Retry or exit is decided before the progress timer is removed.
         */
        @Override
        public void onError() {
            showLog("视频发生异常");
            onVideoPlaybackFailed();
            disableTimer();
        }
    }

    /**
     * 进度条回调
     */
    private class TimeSeekBarCallbacks implements SeekBar.OnSeekBarChangeListener {

        /**
         * Formatting mm:ss in UTC turns a millisecond count into minutes and seconds; for example,
         * 125 000 becomes 02:05. The minutes wrap after 59, so 3 700 000 shows 01:40.
         */
        private final SimpleDateFormat simpleDateFormat;

        TimeSeekBarCallbacks() {
            simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
            // A duration, not a time of day: no time zone offset.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private String time2Text(int time) {
            return simpleDateFormat != null ? simpleDateFormat.format(new Date(time)) : "00:00";
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The seek text is shown only while dragging or key-seeking and is hidden as soon as a
            // progress change happens outside a seek.
            if (timeSeekBar.isSeeking() || timeSeekBar.isTouching()) {
                if (seekToMessage.getVisibility() != View.VISIBLE) {
                    seekToMessage.setText("");
                    seekToMessage.setVisibility(View.VISIBLE);
                }
                seekToMessage.setText(String.format(Locale.CHINA, "正在缓冲定位到: %s", time2Text(seekBar.getProgress())));
            } else {
                if (seekToMessage.getVisibility() == View.VISIBLE) {
                    seekToMessage.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Dropping the thumb at the very end seeks to 10 s before the end; for example, a max
            // of 300 000 seeks to 290 000.
            iCore.seek(seekBar.getProgress() == seekBar.getMax() ? Math.max(0, seekBar.getMax() - 10000) : seekBar.getProgress());
        }
    }

    /**
     * 触屏控制构造体
     */
    private class TouchViewController implements View.OnClickListener {

        //上次触屏的时间
        private long lastClickTime = 0;
        /**
         * A dedicated handler, so removeCallbacksAndMessages clears only the pending auto-hide and
         * no other posted work.
         */
        private Handler handler;

        TouchViewController() {
            handler = new Handler(Looper.getMainLooper());
        }

        //用于显示控制面板，4秒后自动隐藏
        private void showControlView() {
            // The four-second timer is reset only when the panel was hidden, so taps while it is
            // visible do not extend it.
            if (controlView.getVisibility() != View.VISIBLE) {
                controlView.setVisibility(View.VISIBLE);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideControlView();
                    }
                }, 4000);
            }
        }

        //用于隐藏控制面板
        private void hideControlView() {
            controlView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            showControlView();
            // Two taps within one second toggle play and pause. lastClickTime updates on every
            // tap, so taps at t, t+800 and t+1500 ms toggle twice.
            if (System.currentTimeMillis() - lastClickTime <= 1000) {
                //双击暂停与播放
                if (iCore.isPlaying()) {
                    iCore.pause();
                } else {
                    iCore.resume();
                }
            }
            lastClickTime = System.currentTimeMillis();
        }
    }


    /**
     * 更新进度显示计时器
     */
    private class UpdateTimerTask implements Runnable {
        /**
         * Each task has its own formatter in UTC, so a millisecond position formats as elapsed
         * minutes and seconds.
         */
        private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);

        {
            // A duration, not a time of day: no time zone offset.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private String time2Text(int time) {
            String result = "--:--";
            try {
                result = simpleDateFormat != null ? simpleDateFormat.format(new Date(time)) : "00:00";
            } catch (Exception e) {
                //ignore
            }
            return result;
        }

        /**
         * Reposts itself every second until disableTimer or finish removes it from
         * updateTimerHandler.
         */
        @Override
        public void run() {
            //首先拿到当前已播放的时间位置
            int nowTime = iCore.getCurrentPosition();
            //以及当前播放的总长度
            int totalTime = iCore.getDuration();
            //设置时间显示文字
            currentTimeTV.setText(time2Text(nowTime));
            totalTimeTV.setText(time2Text(totalTime));
            //如果当前没有正在拖动进度条
            if (!timeSeekBar.isTouching() && !timeSeekBar.isSeeking()) {
                timeSeekBar.setMax(totalTime);
                timeSeekBar.setProgress(nowTime);
                //至此，设置缓冲进度位置
                int percentage = iCore.getBufferPercentage();
                // A buffer of 90% or more is shown as full. For example, 45% of a 200 000 ms
                // duration gives a secondary progress of 90 000, while 92% gives 200 000.
                if (percentage >= 90) {
                    percentage = 100;
                }

                int secondary = (int) ((0.01 * percentage) * totalTime);
                timeSeekBar.setSecondaryProgress(secondary);
            }

            // The core's debugFunc result is logged divided by 1024 as a per-second rate, in every
            // tick.
            long size = (long) (iCore.debugFunc(null));
            showLog("当前网速: " + size / 1024 + "kb/s");

            //重复注册本定时器，总长为一秒
            updateTimerHandler.postDelayed(this, 1000);
        }
    }

    /**
     * 获取广告图片文件路径
     * @return 广告图片的本地路径，为空时使用默认图片
     */
    @Nullable
    public abstract String getAdvertisingPath();

    /**
     * 是否启动调试模式
     *
     * @return 调试模式标记 , True 启动 , False 不启动
     */
    public abstract boolean isDebugMode();

    /**
     * Set from the course id query parameter of a data URI and placed into the list request JSON.
     */
    protected String mCourseId;

    /**
     * 当前列表所指向的目标视频资源需要付款观看
     *
     * @param obj 不可播放的视频对象
     */
    public abstract void onVideoNeedPay(@NonNull PlayableObject obj);

    /**
     * 请求列表数据
     *
     * @param requestJson 视频列表请求参数 (JSON格式)
     * @return 视频列表，为空或无数据时判定为获取失败
     */
    @Nullable
    @WorkerThread
    public abstract ArrayList<PlayableObject> getVideoList(@NonNull String requestJson);

    /**
     * 上报录播的播放错误信息到服务器
     *
     * @param videoID     文件ID
     * @param name        播放名称
     * @param errorType   错误信息
     * @param pureSource  播放地址
     * @param requestJson 上一次完整的播放请求JSON
     */
    public abstract void onUploadError(@NonNull String videoID, @NonNull String name, @NonNull String errorType, @Nullable String pureSource, @Nullable String requestJson);

    /**
     * 视频需要解码而解码失败时
     *
     * @param obj 需要解码的视频对象
     */
    public abstract void onVideoDecodeFailed(@NonNull PlayableObject obj);

    /**
     * 视频资源需要解码
     * <p>
     * 此方法默认会在异步线程里运行
     * 返回值为空时会判定为视频解码失败
     * 返回值不为空时会用返回的对象替换列表中原有的视频对象，并启动播放
     * </p>
     *
     * @param obj         需要进行解码的视频资源对象
     * @param requestJson 视频列表请求参数 (JSON格式)
     * @return 如果为空则判断为解码失败 , 如果不为空则代表解码成功
     */
    @Nullable
    @WorkerThread
    public abstract PlayableObject onDecodeVideoUrl(@NonNull PlayableObject obj, @Nullable String requestJson);

    /**
     * 当广告图片点击时回调
     */
    public abstract void onClickAdvertising();

    /**
     * 当需要更新服务器的点播视频观看历史记录时回调
     *
     * @param videoID 视频ID
     */
    @WorkerThread
    public abstract void onUpdateWatchRecord(@NonNull String videoID);

    /**
     * 用于异步 获取视频播放列表
     */
    @SuppressLint("StaticFieldLeak")
    private class GetVideoListSource extends AsyncTask<Void, Integer, ArrayList<PlayableObject>> {

        private String requestJson;

        GetVideoListSource(String requestJson) {
            this.requestJson = requestJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLog("正在获取视频列表 , CourseID: " + requestJson);
        }

        @Nullable
        @Override
        protected ArrayList<PlayableObject> doInBackground(Void... voids) {
            // Calls getVideoList off the main thread, as its @WorkerThread contract requires.
            return getVideoList(requestJson);
        }

        @Override
        protected void onPostExecute(@Nullable ArrayList<PlayableObject> result) {
            super.onPostExecute(result);
            //如果返回值为 NULL 或者实际接受到的数据长度小于1
            //提示用户无法获取视频列表
            //直接关闭当前视频播放界面
            if (result == null || result.size() <= 0) {
                // A null or empty result closes the player, since there is nothing to play.
                showToast("无法获取视频列表,请检查您的网络环境");
                finish();
            } else {
                //否则显示视频列表到播放器界面
                playableObjects.addAll(result);
                //如果没有执行到播放流程，退出界面
                if (!prepareVideoSource(currentPlayingPosition)) {
                    // The player closes if the saved index is invalid or the first item cannot
                    // start; the isFinishing check skips the call when a paid item has already
                    // finished the activity.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * 用于异步解析视频连接的
     */
    @SuppressLint("StaticFieldLeak")
    private class DecodeVideoSource extends AsyncTask<Void, Integer, PlayableObject> {

        private int position;

        DecodeVideoSource(int position) {
            this.position = position;
        }

        @Override
        protected PlayableObject doInBackground(Void... voids) {
            // Reads the shared list from the background thread. An out-of-range position yields
            // null, which onPostExecute treats as a decode failure.
            return (position >= 0 && position < playableObjects.size()) ? onDecodeVideoUrl(playableObjects.get(position), requestJsonObject) : null;
        }

        @Override
        protected void onPostExecute(@Nullable PlayableObject decodedResult) {
            super.onPostExecute(decodedResult);
            // On success the decoded object replaces the list entry and the play path restarts for
            // the same position; on failure the subclass is told and the player closes.
            if (decodedResult == null) {
                onVideoDecodeFailed(position);
            } else {
                //替换之前的视频对象
                playableObjects.set(position, decodedResult);
                //重新开始此流程
                prepareVideoSource(position);
            }
        }
    }

    /**
     * 用于更新服务器播放记录
     */
    private class UpdateWatchHistory implements Runnable {

        private String videoID;

        UpdateWatchHistory(String videoID) {
            this.videoID = videoID;
        }

        @Override
        public void run() {
            // A null or empty video id is skipped, so the subclass hook only ever receives a
            // non-empty id.
            if (!TextUtils.isEmpty(videoID)) {
                onUpdateWatchRecord(this.videoID);
            }
        }
    }

}
