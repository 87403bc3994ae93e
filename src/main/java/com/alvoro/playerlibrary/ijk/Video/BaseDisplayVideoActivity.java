/*
 * Abstract full-screen video player activity for remote-driven screens: subclasses supply the
 * playlist, the source decoding, the ad file and the reporting hooks. onCreate reads the launch
 * Intent or URI, optionally shows an ad for 5 s, then either fetches a list through
 * GetVideoListSource or plays a single PlayableObject. prepareVideoSource and playVideoObject
 * check payment, decode if needed through DecodeVideoSource, and hand a source Uri to the ICore.
 * The core's callbacks in CoreCallbacks drive the one-second UI timer, the pause and loading
 * views, retries and the next-video dialog. D-pad keys seek in 10 s steps and open or close the
 * video, quality and option panels, and finish cancels the tasks, clears the handlers and releases
 * the core.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;
import com.alvoro.libfocusarea.FocusArea;
import com.alvoro.playerlibrary.ijk.Video.Core.ICore;
import com.alvoro.playerlibrary.ijk.Video.Core.ICoreCallback;
import com.alvoro.playerlibrary.ijk.Video.Core.IjkCore;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.IRenderView;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.TextureRenderView;
import com.alvoro.playerlibrary_ijk.R;
import com.yan.tvprojectutils.FocusRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own click listener for the title and panel toggles, and the callback target
 * for the video, quality and option adapters. Subclasses must implement every abstract hook below,
 * and some of them run off the main thread.
 */
public abstract class BaseDisplayVideoActivity extends AppCompatActivity implements View.OnClickListener, DisplayVideoAdapter.Callback, DisplayQualityAdapter.Callback, DisplayOptionAdapter.Callback {

    //<editor-fold desc="播放器初始化数据">
    protected DisplayVideoAdapter videoListAdapter;
    /**
     * Shared with videoListAdapter, which is built on this same list. It is filled from the URI or
     * Intent, or appended to by GetVideoListSource, and an entry is replaced after a successful
     * decode. finish clears it and sets it to null when it holds items.
     */
    private ArrayList<PlayableObject> playableObjects;
    private DisplayQualityAdapter qualityListAdapter;
    private DisplayOptionAdapter optionListAdapter;
    /**
     * Index into playableObjects of the item being played. It starts from
     * EXTRA_PLAY_VIDEO_POSITION, is moved by prepareVideoSource, playVideoObject and the
     * next-video dialog, and is read by retries and quality switching.
     */
    private int currentPlayingPosition = 0;
    /**
     * Set from the Intent index. playVideoObject resets it to 高清 when the requested quality has no
     * source. switchQualityList also reads it to pick which row gets focus.
     */
    private ICore.QUALITY defaultVideoQuality = ICore.QUALITY.高清;
    private ICore.SCALE_MODE defaultScaleMode = ICore.SCALE_MODE.裁剪适应;
    /**
     * True between onPause and onResume or onPostResume. onSourcePrepared checks it, so a source
     * that becomes ready in the background shows the pause view instead of starting.
     */
    private boolean isActivityPaused = false;
    /**
     * Time of the last back press that did not exit. A second press within 1500 ms of it finishes
     * the activity.
     */
    private long doubleClickTime = 0;
    /**
     * Millisecond offset used once by playVideoObject and then zeroed. It is set from
     * EXTRA_PLAY_RESUME_POSITION, or from the seek bar progress just before a retry.
     */
    private int resumePosition = 0;//重新定位播放时间
    /**
     * Decremented on each core error and reset to 5 by onSourcePrepared. Six errors in a row with
     * no successful prepare mean five retries, then onUploadError and finish.
     */
    private int retryCount = 5;//重试5次
    private ICore iCore;
    private UpdateTimerTask updateTimerTask;
    private Handler updateTimerHandler;
    /**
     * List mode: true when a list is fetched from request JSON, either from a course id in the URI
     * or when there is no URI and no EXTRA_PLAY_OBJECT. It decides whether the video list panel
     * exists and how back, menu and D-pad keys act.
     */
    private boolean isFromList = false;
    /**
     * Set while the video list panel animates. dispatchKeyEvent swallows every key, back included,
     * until the animation-end code clears it.
     */
    private boolean disableKeyEvent = false;
    private boolean focusUseMediaCodec = false;
    private boolean noHistoryMode = false;
    private boolean noADMode = false;
    /**
     * Kept so that finish can cancel the decode, and so that prepareVideoSource can refuse a new
     * decode while this one runs.
     */
    private DecodeVideoSource decodeVideoSource;
    private GetVideoListSource getVideoListSource;
    /**
     * Main-looper handler for the delayed work: the 5 s ad wait, focus moves, the 2 s retry and
     * the dialog countdown ticks. finish removes everything pending on it and sets it to null.
     */
    private Handler otherHandler;
    /**
     * Stays "" until the URI or Intent fills it. "-1" means no request data. It is passed to
     * getVideoList and to every onDecodeVideoUrl call.
     */
    private String requestJsonObject = "";
    private TouchViewController touchViewController;
    /**
     * Created on the first debug log line only. outputLog writes its contents to a file when a
     * debug session finishes.
     */
    private StringBuilder loggerBuilder = null;
    /**
     * Used when a course-id URI is turned into request JSON inside onCreate. A subclass must call
     * setUserId before super.onCreate, or the request carries nulls.
     */
    protected String productId;
    protected String userId;
    /**
     * Read in onCreate for URI single-video objects, and at every prepareVideoSource pay check,
     * and in videoResume.
     */
    protected boolean isVIP = false;
    /**
     * Guard so the onVideoNeedPay hook fires once. It is cleared by videoResume after a VIP
     * replay, and by finish.
     */
    protected boolean onVideoNeedPay = false;
    /**
     * Set by onPause and not cleared in this class. Together with onVideoNeedPay, it tells
     * videoResume that the user left the activity after a pay prompt.
     */
    protected boolean startPause =false;
    //</editor-fold>

    //<editor-fold desc="播放器UI控件">
    private TextView currentTimeTV;
    /**
     * Each control has a plain copy and a Suspended copy. The plain set goes with the open video
     * list panel; the Suspended set floats over the video when the panel is hidden. Code that
     * changes one set usually hides the other.
     */
    private TextView currentTimeTVSuspended;
    private TextView totalTimeTV;
    private TextView totalTimeTVSuspended;
    /**
     * Both bars receive the same max and progress from UpdateTimerTask. Only timeSeekBar's seeking
     * and touching state is checked, and only timeSeekBar is moved by the D-pad.
     */
    private TimeSeekBar timeSeekBar;
    private TimeSeekBar timeSeekBarSuspended;
    private View pauseView;
    private View controlView;
    private View controlViewSuspended;
    private View touchView;
    private TextView qualityTV;
    private TextView qualityTVSuspended;
    private TextView title;
    private TextView titleSuspended;
    private TextView seekToMessage;
    private ProgressBar loadingProgressBar;
    private FocusArea focusArea;
    private View videoListParent;
    private FocusRecyclerView videoListView;
    private RecyclerView qualityListView;
    private RecyclerView optionListView;
    //</editor-fold>

    protected boolean singleVideoPlayback = false;

    /**
     * 设置默认显示画幅模式
     */
    public static final String EXTRA_DISPLAY_SCALE_MODE = "EXTRA_DISPLAY_SCALE_MODE";

    /**
     * 显示模式，当前读取后未使用
     */
    public static final String EXTRA_SCREEN_MODE = "EXTRA_SCREEN_MODE";

    /**
     * 服务端请求数据（JSON），未传递时为 -1
     */
    public static final String EXTRA_PLAY_REQUEST_JSON = "EXTRA_PLAY_REQUEST_JSON";

    /**
     * 设置默认的Video Array 播放索引 , 从 0 开始
     */
    public static final String EXTRA_PLAY_VIDEO_POSITION = "EXTRA_PLAY_VIDEO_POSITION";

    /**
     * 设置播放时的默认清晰度
     */
    public static final String EXTRA_PLAY_VIDEO_QUALITY = "EXTRA_PLAY_VIDEO_QUALITY";

    /**
     * 使用MediaCodec解码播放视频
     */
    public static final String EXTRA_FOCUS_USE_MEDIA_CODE = "EXTRA_FOCUS_USE_MEDIA_CODE";

    /**
     * 关闭历史记录
     */
    public static final String EXTRA_NO_HISTORY = "EXTRA_NO_HISTORY";

    /**
     * Intent传递单个播放对象
     */
    public static final String EXTRA_PLAY_OBJECT = "EXTRA_PLAY_OBJECT";

    /**
     * 设置开始播放的position
     */
    public static final String EXTRA_PLAY_RESUME_POSITION = "EXTRA_PLAY_RESUME_POSITION";

    /**
     * 无广告模式
     */
    public static final String EXTRA_NO_AD = "EXTRA_NO_AD";

    /**
     * 结果码：带有附加数据
     */
    public static final int RESULT_CODE_HAS_EXTRA =1;
    /**
     * 结果码：无附加数据
     */
    public static final int RESULT_CODE_NO_EXTRA =0;
    public static final String RESULT_EXTRA_LAST_POSITION ="RESULT_EXTRA_LAST_POSITION";
    public static final String RESULT_EXTRA_LAST_VIA ="RESULT_EXTRA_LAST_VIA";





    /**
     * 载入视频资源
     *
     * @param requestJson 请求视频列表的 JSON 数据
     */
    public abstract ArrayList<PlayableObject> getVideoList(String requestJson);

    /**
     * 点击广告时的回调
     */
    public abstract void onClickAdvertising();

    /**
     * 获取广告文件的本地路径
     *
     * @return 广告文件的路径,为空时使用软件默认
     */
    public abstract String getAdvertisingPath();

    /**
     * 当视频需要付费且用户非VIP时的回调
     *
     * @param currentPlayed 需要付费的视频
     */
    public abstract void onVideoNeedPay(PlayableObject currentPlayed);

    /**
     * 对服务器返回的数据进行梳理， 获取播放源
     *
     * @param playableObject 不完整的播放对象 ， 其中可获取到视频的ID，在线M3U8资源列表源
     * @param jsonObject     可能包含的服务端请求数据,为-1时不提交数据
     * @return 返回完整数据的播放对象 , 返回 null 时视为解码失败
     */
    public abstract PlayableObject onDecodeVideoUrl(PlayableObject playableObject, String jsonObject);

    /**
     * 视频多次重试后仍播放失败时的回调，用于上报错误
     *
     * @param videoID   视频的ID
     * @param videoName 视频的名称
     * @param error     错误原因
     * @param rawURL    当前默认清晰度的播放源
     * @param rawJson   完整的视频JSON object数据
     */
    public abstract void onUploadError(String videoID, String videoName, String error, String rawURL, String rawJson);

    /**
     * 更新视频播放的历史记录
     *
     * @param videoID 视频资源的ID
     */
    public abstract void onUpdateWatchRecord(String videoID);

    /**
     * 当视频资源无法解码播放 , 会调用此接口
     *
     * @param playableObject 有问题的播放资源对象
     */
    public abstract void onVideoDecodeFailed(PlayableObject playableObject);

    /**
     * 获取是否为DEBUG模式的数据
     *
     * @return TRUE为Debug模式 ， FALSE为关闭
     */
    public abstract boolean isDebugMode();

    /**
     * Fullscreen immersive flags and the window background are set before super.onCreate and
     * setContentView. The rest of the setup runs only if initExtraSourceFromIntent returns true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setBackgroundDrawableResource(R.drawable.default_video_bg);
        super.onCreate(savedInstanceState);

        // On a false result the activity finishes before any view or core exists. finish then
        // finds iCore, the handlers and the tasks still null and skips them.
        if (!initExtraSourceFromIntent()) {
            finish();
        } else {
            startTime = System.currentTimeMillis();
            showLog("当前播放器版本号: 1.7"+",time="+startTime);
            setContentView(R.layout.activity_display_video);

            seekToMessage = findViewById(R.id.seekToText);
            currentTimeTV = findViewById(R.id.currentTime);
            totalTimeTV = findViewById(R.id.totalTime);
            timeSeekBar = findViewById(R.id.timeBar);
            loadingProgressBar =  findViewById(R.id.loadingProgresssBar);
            currentTimeTVSuspended = findViewById(R.id.currentTimeSuspended);
            totalTimeTVSuspended = findViewById(R.id.totalTimeSuspended);
            timeSeekBarSuspended = findViewById(R.id.timeBarSuspended);
            title = findViewById(R.id.title);
            // The back icon is drawn at the left of both title texts, sized by the x16 and x32
            // dimensions.
            setTextDrawable(title, R.drawable.back_icon, R.dimen.x16, R.dimen.x32);
            titleSuspended = findViewById(R.id.titleSuspended);
            setTextDrawable(titleSuspended, R.drawable.back_icon, R.dimen.x16, R.dimen.x32);
            title.setOnClickListener(this);
            titleSuspended.setOnClickListener(this);
            focusArea = findViewById(R.id.focusArea);
            pauseView = findViewById(R.id.pauseView);
            controlView = findViewById(R.id.controlView);
            controlViewSuspended = findViewById(R.id.controlViewSuspended);
            touchView = findViewById(R.id.playerTouchView);
            qualityTV = findViewById(R.id.showLevelList);
            qualityTVSuspended = findViewById(R.id.showLevelListSuspended);
            videoListView = findViewById(R.id.videoList);
            videoListParent = findViewById(R.id.videoListParent);
            qualityListView = findViewById(R.id.qualityList);
            optionListView = findViewById(R.id.optionList);

            focusArea.switchFocusAnimView(true);

            // Order matters here. initCallbacks creates otherHandler and updateTimerTask, which
            // the delayed start below and CoreCallbacks.enableTimer rely on, and initCoreOptions
            // must come after initVideoList and initQualityList so that callbacks find the
            // adapters.
            switchUI();
            initVideoList();
            initQualityList();
            initOptionsList();
            initCallbacks();
            initCoreOptions();

            AnimationDrawable loadingAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.loading_icon)).getDrawable();
            loadingAnimation.start();

            // With ads on, playback starts 5000 ms after the ad is shown, and the ad is dismissed
            // once the core reports loading finished. Without ads, playback starts at once, and in
            // single mode the Suspended controls replace the plain ones.
            if (!noADMode) {
                showAdvertising();
                otherHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFromList) {
                            prepareVideoSource(0);
                        } else {
                            // "-1" means no request data reached the activity, so no list can be
                            // fetched and the activity ends.
                            if (requestJsonObject.equals("-1")) {
                                showToast("参数有误");
                                finish();
                            } else {
                                (getVideoListSource = new GetVideoListSource(requestJsonObject)).execute();
                            }
                        }
                    }
                }, 5000);
            } else {
                if (!isFromList) {
                    prepareVideoSource(0);
                    title.setVisibility(View.GONE);
                    controlView.setVisibility(View.GONE);
                    titleSuspended.setVisibility(View.VISIBLE);
                    controlViewSuspended.setVisibility(View.VISIBLE);
                    focusArea.switchFocusAnimView(false);
                } else {
                    if (requestJsonObject.equals("-1")) {
                        showToast("参数有误");
                        finish();
                    } else {
                        (getVideoListSource = new GetVideoListSource(requestJsonObject)).execute();
                    }
                }
            }

        }
    }

    protected void setUserId(String userId, String product_id) {
        this.userId = userId;
        this.productId = product_id;
    }

    protected void setIsVIP(boolean isVIP) {
        this.isVIP = isVIP;
    }

    /**
     * 从Intent中获取数据源
     *
     * @return TRUE-成功
     */
    private boolean initExtraSourceFromIntent() {
        // Sources are chosen in this order. A URI with a course_id query gives list mode with JSON
        // built from it. A URI with video_id gives one unpaid-checked object. Without a URI, list
        // mode is on exactly when no EXTRA_PLAY_OBJECT is given. It returns false when there are
        // neither extras nor data, or when single mode ends with an empty list.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (null == intent.getExtras() && data == null) {
            showToast("没有播放的数据或视频列表ID");
            return false;
        } else {
            playableObjects = new ArrayList<>();
            /**
             * 获取显示模式
             */
            intent.getIntExtra(EXTRA_SCREEN_MODE, 1);
            /**
             * 获取默认播放开始的Video索引
             */
            currentPlayingPosition = intent.getIntExtra(EXTRA_PLAY_VIDEO_POSITION, 0);
            /**
             * 获取默认播放画质 , 默认为高清
             */
            final int videoQualityIndex = intent.getIntExtra(EXTRA_PLAY_VIDEO_QUALITY, 1);
            // Index mapping. For example, an extra of 0 gives 普清 and 2 gives 超清, while 1, a
            // missing extra or any other value such as 7 gives 高清.
            switch (videoQualityIndex) {
                case 0:
                    defaultVideoQuality = ICore.QUALITY.普清;
                    break;

                case 2:
                    defaultVideoQuality = ICore.QUALITY.超清;
                    break;

                case 1:
                default:
                    defaultVideoQuality = ICore.QUALITY.高清;
                    break;

            }

            /**
             * 默认画幅显示模式， 默认为裁剪适应
             */
            final int displayScale = intent.getIntExtra(EXTRA_DISPLAY_SCALE_MODE, 2);
            // 0 gives 默认 and 1 gives 拉伸. 2, a missing extra or any other value gives 裁剪适应.
            switch (displayScale) {
                case 0:
                    defaultScaleMode = ICore.SCALE_MODE.默认;
                    break;

                case 1:
                    defaultScaleMode = ICore.SCALE_MODE.拉伸;
                    break;

                case 2:
                default:
                    defaultScaleMode = ICore.SCALE_MODE.裁剪适应;
                    break;
            }
            if (data != null) {
                String query = data.toString();
                // The test runs against the whole URI text, and course_id is checked before
                // video_id, so a URI carrying both is taken as a list request.
                if (query.contains(getString(R.string.course_id))) {
                    String mCourseId = data.getQueryParameter(getString(R.string.course_id));
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("course_id",mCourseId);
                    jsonObject.addProperty("product_id",productId);
                    jsonObject.addProperty("uid",userId);
                    requestJsonObject = jsonObject.toString();
                    isFromList = true;
                } else if (query.contains(getString(R.string.video_id))) {
                    singleVideoPlayback = true;
                    String mVideoId = data.getQueryParameter(getString(R.string.video_id));
                    String mVideoName = data.getQueryParameter(getString(R.string.video_name));
                    // The fifth argument is !isVIP as it stands during onCreate, before any later
                    // setIsVIP call.
                    PlayableObject playableObject = new PlayableObject(
                            mVideoId,
                            mVideoName,
                            null,
                            true,
                            !isVIP,
                            true,
                            "");
                    playableObjects.add(playableObject);
                    isFromList = false;
                }
            } else {
                // Without a URI, passing a single object turns list mode off. Otherwise the
                // request JSON below must lead to a list.
                isFromList = !intent.hasExtra(EXTRA_PLAY_OBJECT);
            }
            /**
             * 可能包含的服务端数据请求,若无传递 -1
             *
             * 运行时从Scheme传入URL , 传入的URL网址 ,若存在参数会比单独传入优先处理
             */
            if (requestJsonObject.equals("")) {
                requestJsonObject = intent.hasExtra(EXTRA_PLAY_REQUEST_JSON) ? intent.getStringExtra(EXTRA_PLAY_REQUEST_JSON) : "-1";
            }
            /**
             * 获取是否使用MediaCodec硬件解码，开启后若有不支持的视频请注意，否则播放启动失败将终止播放器
             */
            focusUseMediaCodec = intent.getBooleanExtra(EXTRA_FOCUS_USE_MEDIA_CODE, false);
            /**
             * 获取是否为无广告模式
             */
            if (data != null) {
                // The ad is skipped by default for URI launches and shown by default for Intent
                // launches, unless EXTRA_NO_AD overrides either.
                noADMode = intent.getBooleanExtra(EXTRA_NO_AD, true);
            } else {
                noADMode = intent.getBooleanExtra(EXTRA_NO_AD, false);
            }
            /**
             * 获取是否关闭历史记录
             */
            noHistoryMode = intent.getBooleanExtra(EXTRA_NO_HISTORY, false);
            /**
             * 当播放列表为空时，使用Intent传递的单个播放对象
             */
            if (!isFromList && playableObjects.size() == 0) {
                // A Uri with neither id leaves nothing to play.
                if (!intent.hasExtra(EXTRA_PLAY_OBJECT)) {
                    showToast("没有播放的数据或视频列表ID");
                    return false;
                }
                // The resume offset is read only in this single-object branch, so list launches
                // always start their first video at 0.
                playableObjects.add((PlayableObject) intent.getParcelableExtra(EXTRA_PLAY_OBJECT));
                resumePosition = intent.getIntExtra(EXTRA_PLAY_RESUME_POSITION, 0);
            }
            return true;
        }
    }

    /**
     * The panel labels get one line for quality and zero for the video list. controlView is made
     * neither clickable nor focusable, so D-pad focus does not land on the container itself.
     */
    private void switchUI() {
        TextView qualityTV = findViewById(R.id.showLevelList);
        TextView videoListTV = findViewById(R.id.showVideoList);
        TextView qualityTVSuspended = findViewById(R.id.showLevelListSuspended);
        TextView videoListTVSuspended = findViewById(R.id.showVideoListSuspended);
        qualityTV.setMaxLines(1);
        videoListTV.setMaxLines(0);
        qualityTVSuspended.setMaxLines(1);
        videoListTVSuspended.setMaxLines(0);
        findViewById(R.id.controlView).setClickable(false);
        findViewById(R.id.controlView).setFocusable(false);
    }

    /**
     * Stable ids and no item animator keep rows from flickering when updateList or
     * updatePlayingVideoName refresh them. In single mode both the list and its parent are hidden
     * for good.
     */
    private void initVideoList() {
        videoListAdapter = new DisplayVideoAdapter(playableObjects, this, 1);
        videoListAdapter.setHasStableIds(true);
        videoListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        videoListView.setItemAnimator(null);
        videoListView.setHasFixedSize(true);
        videoListView.setAdapter(videoListAdapter);
        if (!isFromList) {
            videoListView.setVisibility(View.GONE);
            videoListParent.setVisibility(View.GONE);
        }
    }

    private void initQualityList() {
        qualityListAdapter = new DisplayQualityAdapter(this);
        qualityListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        qualityListView.setAdapter(qualityListAdapter);
        qualityListView.setHasFixedSize(true);
    }

    private void initOptionsList() {
        optionListAdapter = new DisplayOptionAdapter(this);
        optionListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        optionListView.setAdapter(optionListAdapter);
        optionListView.setHasFixedSize(true);
        // The option list starts hidden. The quality list keeps the visibility given by the layout
        // until switchQualityList changes it.
        optionListView.setVisibility(View.GONE);
    }

    private long startTime = 0;

    /**
     * Each seek bar gets its own listener instance, but both instances read timeSeekBar's seeking
     * and touching state.
     */
    private void initCallbacks() {
        updateTimerTask = new UpdateTimerTask();
        touchViewController = new TouchViewController();
        otherHandler = new Handler(Looper.getMainLooper());
        timeSeekBar.setOnSeekBarChangeListener(new TimeSeekBarCallbacks());
        timeSeekBarSuspended.setOnSeekBarChangeListener(new TimeSeekBarCallbacks());
        findViewById(R.id.showVideoList).setOnClickListener(this);
        findViewById(R.id.showLevelList).setOnClickListener(this);
        findViewById(R.id.showVideoListSuspended).setOnClickListener(this);
        findViewById(R.id.showLevelListSuspended).setOnClickListener(this);
        touchView.setOnClickListener(touchViewController);
    }

    /**
     * The core is built last in onCreate's setup chain. The debug flag and the scale mode are
     * applied at this point, and the CoreCallbacks instance receives every playback event from
     * then on.
     */
    private void initCoreOptions() {
        iCore = new IjkCore();
        iCore.enableLog(isDebugMode());
        iCore.coreInit(new CoreCallbacks(), this);
        iCore.setDisplayScaleMode(defaultScaleMode);
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so the bounds are set from the
     * two dimension resources first.
     */
    private void setTextDrawable(TextView textView, int resId, int wId, int hId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, (int) getResources().getDimension(wId), (int) getResources().getDimension(hId));
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 准备并播放指定位置的视频资源
     *
     * @param position 要播放的资源位置
     * @return 是否成功开始准备
     */
    private boolean prepareVideoSource(final int position) {
        // Range check. For example, with 3 items, positions 0 to 2 pass, while 3 or -1 show the
        // invalid-position toast and return false. GetVideoListSource treats that false as a
        // reason to finish.
        if (position >= 0 && playableObjects.size() > 0 && position < playableObjects.size()) {
            final PlayableObject playableObject = playableObjects.get(position);
            // Debug mode, a free item or a VIP user may play. Anything else goes to the pay prompt
            // and returns false, and no source is reset.
            if (isDebugMode() || !playableObject.isNeedPay() || isVIP) {
                iCore.resetSource();
                if (title != null) {
                    title.setText(playableObject.getName());
                    titleSuspended.setText(playableObject.getName());
                    // After 300 ms the progress bar is hidden and the list row for this position
                    // takes focus, but only if that row is currently laid out.
                    otherHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingProgressBar.setVisibility(View.GONE);
                            View view = videoListView.getLayoutManager().findViewByPosition(position);
                            if(view != null)
                                view.requestFocus();
                        }
                    }, 300);
                }
                currentPlayingPosition = position;

                /**
                 * 判断 播放URL是 M3U8 或 需要解码提取
                 */
                if (playableObject.isNeedDecode()) {
                    /**
                     * 正在解码运行,返回
                     */
                    if (decodeVideoSource != null && decodeVideoSource.getStatus() == AsyncTask.Status.RUNNING) {
                        return false;
                    }
                    decodeVideoSource = new DecodeVideoSource(position);
                    // The result arrives in DecodeVideoSource.onPostExecute, which stores it at
                    // this position and re-enters this method. If the returned object still
                    // reports isNeedDecode, another decode starts.
                    decodeVideoSource.execute();
                    return true;
                } else {
                    /**
                     * 若URL为 M3U8 ,以高清模式播放
                     */
                    return playVideoObject(playableObject, position, playableObject.isM3U8() ? ICore.QUALITY.高清 : defaultVideoQuality);
                }
            } else {
                onVideoResourceNeedPay(playableObject);
                return false;
            }
        } else {
            showToast(String.format(Locale.CHINESE, "您指定的播放位置:%d 无效", position));
            return false;
        }
    }

    /**
     * The source Uri is picked by quality, with M3U8 items always using 高清. An empty Uri at 高清
     * stops playback. An empty Uri at another quality sets the default to 高清 and re-enters
     * prepareVideoSource.
     */
    private boolean playVideoObject(final PlayableObject object, final int position, ICore.QUALITY qualityLevel) {
        showLog("playVideoObject:  time1="+startTime);
        Uri source = object.isM3U8() ? object.getSourceURI(ICore.QUALITY.高清) : object.getSourceURI(qualityLevel);
        String qualityName = object.isM3U8() ? ICore.QUALITY.高清.name() : qualityLevel.name();
        // Uri.EMPTY is compared by reference, so only that exact constant counts as having no
        // source. For example, a request for 超清 with no 超清 source shows the fallback toast and
        // retries at 高清; if 高清 is also EMPTY, that retry ends in "视频无法播放" and false.
        if (source == Uri.EMPTY && qualityName.equals(ICore.QUALITY.高清.name())) {
            showToast("视频无法播放");
            return false;
        } else if (source == Uri.EMPTY && !qualityName.equals(ICore.QUALITY.高清.name())) {
            showToast(String.format("此视频无法以%s分辨率播放，尝试以标清方式播放", qualityName));
            defaultVideoQuality = ICore.QUALITY.高清;
            return prepareVideoSource(position);

        } else {
            currentPlayingPosition = position;
            // The quality list and labels are updated before initSource is called, so they show
            // the new choice even when the core then throws.
            qualityListAdapter.updateVideoQualitySource(object, qualityLevel);
            videoListAdapter.updatePlayingVideoName(object.getName());
            qualityTV.setText(qualityName);
            qualityTVSuspended.setText(qualityName);
            try {
                // A non-zero resumePosition starts the source at the resume offset. It is cleared
                // then, so the next attempt starts from 0 unless it is set again.
                if (resumePosition != 0) {
                    showLog("需要进行重新定位播放 , 位置 " + resumePosition);
                    // The last initSource argument is true when MediaCodec is forced or the
                    // quality is 超清, the same rule as in the two branches below. For example, a
                    // retry at 1 minute 高清 without forcing passes 60000 and false.
                    iCore.initSource(object, qualityLevel, resumePosition, focusUseMediaCodec || qualityLevel == ICore.QUALITY.超清);
                    resumePosition = 0;
                }
                else if (focusUseMediaCodec) iCore.initSource(object, qualityLevel, 0, true);
                else iCore.initSource(object, qualityLevel, 0, qualityLevel == ICore.QUALITY.超清);
            } catch (Exception e) {
                // In debug mode a failed start leaves the activity open for inspection. Otherwise
                // the user sees a toast and the player closes.
                if (isDebugMode()) {
                    e.printStackTrace();
                    return false;
                } else {
                    showToast("播放器启动失败");
                    finish();
                    return false;
                }
            }
            // onUpdateWatchRecord is called on a new background thread, not the main thread, once
            // per successful start, retries included.
            if (!noHistoryMode) new Thread(new UpdateWatchHistory(object.getID())).start();
            return true;
        }
    }

    /**
     * 展示广告界面
     */
    public void showAdvertising() {
        // The subclass path is used when it is non-empty, and the bundled drawable otherwise.
        // Glide loads it as RGB_565 and caches it on disk. The ad view is brought to the front and
        // focused, and dispatchKeyEvent then turns Enter or Center into onClickAdvertising.
        View adLayout = findViewById(R.id.adLayout);
        ImageView imageView = adLayout.findViewById(R.id.ad_image);
        String adFilePath = getAdvertisingPath();
        Object adSource = TextUtils.isEmpty(adFilePath) ? R.drawable.loading_big_bg : new File(adFilePath);
        Glide.with(this)
                .load(adSource)
                .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565)
                        .encodeFormat(Bitmap.CompressFormat.JPEG)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(imageView);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAdvertising();
            }
        });
        adLayout.bringToFront();
        adLayout.setVisibility(View.VISIBLE);
        imageView.requestFocus();
    }

    /**
     * 随时调用取消展示播放前的资源
     */
    public void dismissAdvertising() {
        // Safe to repeat. It is called on each loading-finished event, and it does nothing once
        // the ad layout is hidden.
        View adLayout = findViewById(R.id.adLayout);
        if (adLayout.getVisibility() == View.VISIBLE) {
            adLayout.setVisibility(View.GONE);
            adLayout.setOnClickListener(null);
        }
    }


    @Override
    public void onVideoClicked(PlayableObject playableObject, int position) {
        if (position != currentPlayingPosition) {
            prepareVideoSource(position);
        }
    }

    @Override
    public void onVideoQualityClicked(PlayableObject playableObject, ICore.QUALITY quality) {
        // The quality list closes and the focus animation stops before the switch is attempted.
        switchQualityList(false);
        focusArea.switchFocusAnimView(false);
        String currentVideoName = playableObjects.get(currentPlayingPosition).getName();
        // The clicked item is matched to the playing one by name. defaultVideoQuality is left
        // alone, so the next video still starts at the earlier default.
        if (currentVideoName.equals(playableObject.getName())) {
            if (!iCore.switchVideoQuality(quality)) {
                showToast("视频不支持此分辨率或正在初始化");
            } else {
                qualityTV.setText(quality.name());
                qualityTVSuspended.setText(quality.name());
                qualityListAdapter.updateVideoQualitySource(playableObject, quality);
                seekToMessage.setText(String.format(Locale.CHINESE, "正在切换至 %s 清晰度", quality.name()));
                // The switch message stays up until the next progress change without seeking hides
                // it in TimeSeekBarCallbacks.onProgressChanged.
                seekToMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDisplayOptionClicked(String name) {
        // The option names must equal these texts exactly. The list option has no action.
        final String videoQuality = "设置分辨率";
        final String videoList = "浏览播放列表";
        switch (name) {
            case videoQuality:
                switchQualityList(true);
                break;

            case videoList:
                break;
        }

    }

    /**
     * 视频资源需要付费提示
     *
     * @param playableObject 需要付费的视频
     */
    private void onVideoResourceNeedPay(final PlayableObject playableObject) {
        // The flag makes the hook fire once per prompt, so repeated pay checks while the user
        // decides do not stack prompts.
        if (!onVideoNeedPay) {
            onVideoNeedPay = true;
            onVideoNeedPay(playableObject);
        }
    }


    /**
     * 视频播放失败
     */
    private void onVideoPlaybackFailed() {
        // Each error while retries remain waits 2000 ms, then restarts the same item from the seek
        // bar's current progress in ms. Once retryCount reaches 0, the error is reported with the
        // source string for defaultVideoQuality and the activity ends.
        final PlayableObject playableObject = playableObjects.get(currentPlayingPosition);
        if(retryCount >0) {
            retryCount--;
            showToast(String.format("%s视频播放失败，正在重试", playableObject.getName()));
            otherHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumePosition = timeSeekBar.getProgress();
                    prepareVideoSource(currentPlayingPosition);
                }
            }, 2000);
        }else {
            showLog("视频播放失败 , 请检查当前网络状态");
            onUploadError(
                    playableObject.getID(),
                    playableObject.getName(),
                    "播放失败",
                    playableObject.getSourceString(defaultVideoQuality),
                    playableObject.getRawJson()
            );
            finish();
        }
    }

    /**
     * The subclass is told about the item first. In list mode playback moves to the next item, and
     * at the last item or in single mode the activity ends. decodeVideoSource is set to null
     * because during onPostExecute the task still reports RUNNING, which would make
     * prepareVideoSource refuse.
     */
    private void onVideoDecodeFailed(final int position) {
        final PlayableObject playableObject = playableObjects.get(position);
        onVideoDecodeFailed(playableObject);
        if (isFromList && (position + 1 < playableObjects.size())) {
            currentPlayingPosition = (position + 1);
            decodeVideoSource = null;
            prepareVideoSource(currentPlayingPosition);
        } else {
            finish();
        }
    }

    /**
     * 一部视频播放完毕，询问是否播放下一部
     */
    private void onVideoPlaybackFinish() {
        // For example, with 3 items and the current index at 2, the next index is 3 and the
        // sequence-complete toast ends playback. At index 0, the list panel opens and a dialog
        // offers index 1.
        final int nextVideoPosition = currentPlayingPosition + 1;
        if (nextVideoPosition < 0 || playableObjects.size() <= 0) {
            showToast("播放序列异常，请重新选择播放的视频");
            finish();
            return;
        }
        if (nextVideoPosition >= playableObjects.size()) {
            showToast("播放序列完成");
            finish();
        } else {
            switchVideoList(true);
            switchQualityList(false);
            switchOptionList(false);
            /**
             * 弹出选项框
             * 询问用户是否跳转下一部
             */
            if (optionsDialog == null) {
                // The dialog is reused across videos. reInit releases it again, so the earlier
                // release is harmless.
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
                    // The index is set before prepareVideoSource so that, if the next item needs
                    // payment, later resumes and retries still point at it.
                    currentPlayingPosition = nextVideoPosition;
                    prepareVideoSource(nextVideoPosition);
                }
            });
            // setCountDown must come after reInit, because it needs a built view and releaseDialog
            // clears it. Six ticks run on the right button, so "播放下一部" is clicked about 6 s after
            // the dialog is shown.
            optionsDialog.setCountDown(false, 6);
            optionsDialog.show(false);
        }
    }

    /**
     * 展示提示
     *
     * @param text 提示文字
     */
    public void showToast(final String text) {
        // The application context is used so a toast shown just before finish can still appear
        // after the activity is gone.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 展示 Debug log
     *
     * @param text 日志文字
     */
    public void showLog(String text) {
        // Outside debug mode this does nothing. Empty or null text is logged as "NULL", and each
        // line is kept in memory for outputLog.
        if (isDebugMode()) {
            if (loggerBuilder == null)
                loggerBuilder = new StringBuilder();

            if (TextUtils.isEmpty(text))
                text = "NULL";

            Log.d("调试信息 " + BaseDisplayVideoActivity.class.getSimpleName(), text);
            loggerBuilder.append("\n").append(String.format("调试信息 %s : %s", BaseDisplayVideoActivity.class.getSimpleName(), text));
        }

    }

    private void outputLog() {
        // The file name uses minute resolution, so two sessions ending in the same minute write to
        // the same file, and the second overwrites the first.
        final String logDateString = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        final String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/exoLog/";
        final String fileName = "Activity_" + logDateString + ".txt";

        // Failures while writing the activity log are swallowed. The core is still asked to write
        // its own log to the same folder, with the same date text.
        if (loggerBuilder != null && loggerBuilder.length() >0) {
            try {
                byte[] bytes = loggerBuilder.toString().getBytes(Charset.forName("utf-8"));
                File logFile = new File(fileFolder);
                logFile.mkdirs();
                logFile = new File(fileFolder + fileName);
                logFile.createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(logFile, false)) {
                    outputStream.write(bytes);
                    outputStream.flush();
                }
            } catch (Exception ignore) {

            }
        }

        if (iCore != null) iCore.outputLog(fileFolder, logDateString);

    }

    private void switchVideoList(final boolean show) {
        // It returns early when the panel is already in the requested state, so callers may ask
        // again without restarting the animation. Showing the panel first closes the quality and
        // option lists.
        if ((show && videoListParent.getVisibility() == View.VISIBLE) || (!show && videoListParent.getVisibility() == View.GONE))
            return;

        if (show) {

            switchQualityList(false);
            switchOptionList(false);
        }

        final Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keys stay blocked from the animation start until the end code clears the flag,
                // which when showing is 300 ms after the animation ends.
                disableKeyEvent = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoListView.clearAnimation();
                if (show) {
                    otherHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            title.setVisibility(View.VISIBLE);
                            controlView.setVisibility(View.VISIBLE);
                            titleSuspended.setVisibility(View.GONE);
                            controlViewSuspended.setVisibility(View.GONE);
                            disableKeyEvent = false;
                            LinearLayoutManager layoutManager = (LinearLayoutManager) videoListView.getLayoutManager();
                            // Focus tries the first visible row, then the playing row, then the
                            // touch view.
                            View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                            if (view != null) {
                                view.requestFocus();
                            } else {
                                view = layoutManager.findViewByPosition(currentPlayingPosition);
                                if (view != null) {
                                    view.requestFocus();
                                } else {
                                    touchView.requestFocus();
                                }
                            }
                        }
                    }, 300);
                } else {
                    disableKeyEvent = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Visibility changes at once, before the animation, so checks made right after this call
        // already see the new state.
        videoListView.setVisibility(show ? View.VISIBLE : View.GONE);
        videoListParent.setVisibility(show ? View.VISIBLE : View.GONE);
        videoListParent.startAnimation(animation);

    }

    private void switchQualityList(final boolean show) {
        // Showing closes the option list. switchOptionList(true) closes this list in turn, and the
        // hide path of either returns early or never calls the other, so the two never recurse.
        if ((show && qualityListView.getVisibility() == View.VISIBLE) || (!show && qualityListView.getVisibility() == View.GONE))
            return;

        if (show) switchOptionList(false);

        final Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                qualityListView.clearAnimation();
                // Both on show and on hide, the Suspended title and controls are hidden when the
                // animation ends.
                titleSuspended.setVisibility(View.GONE);
                controlViewSuspended.setVisibility(View.GONE);

                otherHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Row index follows defaultVideoQuality: 普清 is 0, 高清 is 1 and 超清 is 2. For
                        // example, with the default at 超清 the third child is focused, and only if
                        // it is an item_quality view.
                        int qualityIndex = 0;
                        if (defaultVideoQuality.equals(ICore.QUALITY.高清)) {
                            qualityIndex = 1;
                        } else if (defaultVideoQuality.equals(ICore.QUALITY.超清)) {
                            qualityIndex = 2;
                        } else if (defaultVideoQuality.equals(ICore.QUALITY.普清)) {
                            qualityIndex = 0;
                        }
                        View view = qualityListView.getChildAt(qualityIndex);
                        if (show && view != null) {
                            if (view != null && view.getId() == R.id.item_quality)
                                view.requestFocus();
                        }
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        qualityListView.setVisibility(show ? View.VISIBLE : View.GONE);
        qualityListView.startAnimation(animation);

    }

    private void switchOptionList(final boolean show) {
        if ((show && optionListView.getVisibility() == View.VISIBLE) || (!show && optionListView.getVisibility() == View.GONE))
            return;

        if (show) switchQualityList(false);

        final Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.anim_menu_in : R.anim.anim_menu_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                optionListView.clearAnimation();
                titleSuspended.setVisibility(View.GONE);
                controlViewSuspended.setVisibility(View.GONE);
                // Only the first option row can take focus, and only when the list was being
                // shown.
                if (show && optionListView.getChildAt(0) != null) {
                    View view = optionListView.getChildAt(0);
                    if (view.getId() == R.id.item_display_option)
                        view.requestFocus();

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        optionListView.setVisibility(show ? View.VISIBLE : View.GONE);
        optionListView.startAnimation(animation);
    }

    /**
     * True if any panel is visible. Seek keys and Enter play/pause are blocked while this holds.
     */
    private boolean isOpenedMenu() {
        return optionListView.getVisibility() == View.VISIBLE ||
                qualityListView.getVisibility() == View.VISIBLE ||
                videoListView.getVisibility() == View.VISIBLE ||
                videoListParent.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by their tag text, not their id. A tag that matches no case does
        // nothing.
        switch (view.getTag().toString()) {
            case "title":
                // In list mode the title first opens the hidden video list; a second press, with
                // the list open, closes the player.
                if (isFromList && videoListView.getVisibility() == View.GONE) {
                    switchVideoList(true);
                } else {
                    finish();
                }
                break;

            case "showVideoList":
                if (videoListView.getVisibility() == View.GONE) {
                    switchVideoList(true);
                    title.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.VISIBLE);
                    titleSuspended.setVisibility(View.GONE);
                    focusArea.switchFocusAnimView(true);
                    controlViewSuspended.setVisibility(View.GONE);
                } else {
                    switchVideoList(false);
                    title.setVisibility(View.GONE);
                    controlView.setVisibility(View.GONE);
                    titleSuspended.setVisibility(View.VISIBLE);
                    controlViewSuspended.setVisibility(View.VISIBLE);
                    focusArea.switchFocusAnimView(false);
                }
                break;

            case "showLevelList":
                // The result of this core call is discarded. The call is made before the quality
                // list is toggled.
                iCore.debugFunc(null);
                switchQualityList(qualityListView.getVisibility() == View.GONE);
                break;

        }
    }

    @Override
    protected void onPause() {
        // The quality list is closed and the core paused. startPause tells videoResume that the
        // user left after a possible pay prompt.
        super.onPause();
        isActivityPaused = true;
        startPause = true;
        switchQualityList(false);
        iCore.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All resume logic lives in videoResume so that subclasses can call it again, for example
        // after a purchase changes isVIP.
        videoResume();
    }

    protected void videoResume(){
        isActivityPaused = false;
        // After a pay prompt and a trip away from the activity, a user who is now VIP replays the
        // current item. A user who is not VIP sees a toast and the activity ends. In every other
        // case the core is resumed if it is not already playing.
        if (onVideoNeedPay && startPause) {
            if (playableObjects != null && playableObjects.size()>0 && isVIP) {
                prepareVideoSource(currentPlayingPosition);
                onVideoNeedPay = false;
            } else {
                if(!isVIP) {
                    showToast("此栏目的付费内容您尚未购买");
                    finish();
                }else{
                    if(iCore !=null && !iCore.isPlaying())
                    iCore.resume();
                }
            }
        }else{
            if(iCore !=null && !iCore.isPlaying())
            iCore.resume();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared here too, so code running between onResume and onPostResume already
        // sees the activity as active.
        isActivityPaused = false;
    }

    @Override
    public void finish() {
        // The pay flag is cleared so that a later videoResume in this instance does not start the
        // pay flow again.
        onVideoNeedPay = false;
        // The pending list request and decode are cancelled first, so that onPostExecute cannot
        // call prepareVideoSource on a released core.
        if (getVideoListSource != null && getVideoListSource.getStatus() != AsyncTask.Status.FINISHED) {
            getVideoListSource.cancel(true);
            getVideoListSource = null;
        }
        if (decodeVideoSource != null && decodeVideoSource.getStatus() != AsyncTask.Status.FINISHED) {
            decodeVideoSource.cancel(true);
            decodeVideoSource = null;
        }

        // Removing the timer and handler callbacks stops the ad-delay start, the retries, the
        // countdown ticks and the one-second UI updates from running after teardown.
        if (updateTimerHandler != null && updateTimerTask != null) {
            updateTimerHandler.removeCallbacks(updateTimerTask);
            updateTimerHandler.removeCallbacksAndMessages(null);
            updateTimerHandler = null;
            updateTimerTask = null;
        }
        if (otherHandler != null) {
            otherHandler.removeCallbacksAndMessages(null);
            otherHandler = null;
        }

        if (iCore != null) {
            // The source is reset before release. The list is cleared and nulled only when it
            // holds items; an empty list stays in place.
            iCore.resetSource();
            iCore.release();
        }

        if (playableObjects != null && playableObjects.size() > 0) {
            playableObjects.clear();
            playableObjects = null;
        }
        if (optionsDialog != null) {
            optionsDialog.releaseDialog();
            optionsDialog = null;
        }
        // The debug log is written last, so it includes the lines logged during teardown.
        if (isDebugMode())
            outputLog();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The returns in the BACK and MENU cases mean those keys never reach the default handling.
        // The D-pad cases fall through to super when they do not act.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In list mode with nothing open, back reopens the list instead of leaving. With
                // the quality or option list open, back closes it and shows the video list.
                // Otherwise two presses within 1500 ms are needed. For example, presses at 0 s and
                // 1.2 s exit, while presses at 0 s and 2 s only show the toast twice.
                if (isFromList && videoListParent.getVisibility() != View.VISIBLE && qualityListView.getVisibility() == View.GONE && optionListView.getVisibility() == View.GONE) {
                    title.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.VISIBLE);
                    titleSuspended.setVisibility(View.GONE);
                    controlViewSuspended.setVisibility(View.GONE);
                    switchVideoList(true);
                } else {
                    if (qualityListView.getVisibility() != View.GONE) {
                        switchQualityList(false);
                        switchVideoList(true);
                        if(videoListParent.getVisibility() !=View.VISIBLE){
                            focusArea.switchFocusAnimView(true);
                        }
                    } else if (optionListView.getVisibility() != View.GONE) {
                        switchOptionList(false);
                        switchVideoList(true);
                        if(videoListParent.getVisibility() !=View.VISIBLE){
                            focusArea.switchFocusAnimView(true);
                        }
                    } else {
                        if (System.currentTimeMillis() - doubleClickTime < 1500) {
                            finish();
                        } else {
                            doubleClickTime = System.currentTimeMillis();
                            showToast("再次点击返回键结束播放");
                        }
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
                // MENU is consumed in both modes, but toggles the quality list only in list mode;
                // when the option list is open it closes that instead.
                if (isFromList) {
                    if (qualityListView.getVisibility() != View.GONE) {
                        switchQualityList(false);
                    } else if (optionListView.getVisibility() != View.GONE) {
                        switchOptionList(false);
                    } else {
                        switchQualityList(true);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // In list mode with no panel open, down opens the video list. With a panel open,
                // down moves focus from the touch view into the list, and on the row tagged
                // item_quality2 down is consumed so focus stays inside the quality list.
                if (isOpenedMenu() || !isFromList) {
                    View current = getCurrentFocus();
                    if (current != null && isFromList) {
                        if (current.getId() == R.id.playerTouchView) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) videoListView.getLayoutManager();
                            View view = videoListView.getChildAt(layoutManager.findLastVisibleItemPosition());
                            if (view != null) {
                                view.requestFocus();
                                return true;
                            }
                        } else if (current.getId() == R.id.item_quality) {
                            String tag = current.getTag().toString();
                            if ("item_quality2".equals(tag)) {
                                return true;
                            }
                        }
                    }
                } else {
                    switchVideoList(true);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // In list mode with no panel open, up opens the quality list. With a panel open
                // and focus on the touch view, focus moves into the list.
                if (isOpenedMenu() || !isFromList) {
                    View current = getCurrentFocus();
                    if (current != null && isFromList && current.getId() == R.id.playerTouchView) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) videoListView.getLayoutManager();
                        View view = videoListView.getChildAt(layoutManager.findFirstVisibleItemPosition());
                        if (view != null) {
                            view.requestFocus();
                            return true;
                        }
                    }
                } else {
                    switchQualityList(true);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This runs before onKeyDown, so while a list animation runs even BACK and MENU are
        // swallowed.
        if (disableKeyEvent) {
            showLog("disableKeyEvent=" + disableKeyEvent);
            return true;
        }
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (qualityListView.getVisibility() == View.VISIBLE)
                    return true;
                if (isFromList && videoListParent.getVisibility() == View.VISIBLE) {
                    touchView.requestFocus();
                    return true;
                }
                // Seeking needs the core to be playing and no panel open; otherwise the key is
                // consumed with no effect.
                if (!iCore.isPlaying() || isOpenedMenu()) return true;
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    timeSeekBar.setSeeking(true);
                    // Each key-down, repeats included, moves the bar 10 s back, clamped at 0, and
                    // the core seeks only on key-up. For example, from 25000 ms three key-downs
                    // give 15000, 5000 and 0, and the key-up then seeks to 0.
                    int desTM = timeSeekBar.getProgress() - 1000 * 10;
                    timeSeekBar.setProgress(desTM < 0 ? 0 : desTM);
                    touchViewController.showControlView();
                    return true;
                } else if (keyAction == KeyEvent.ACTION_UP) {
                    timeSeekBar.setSeeking(false);
                    iCore.seek(timeSeekBar.getProgress());
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (qualityListView.getVisibility() == View.VISIBLE)
                    return true;
                // With the list panel open, right moves focus from the touch view into the list.
                // Otherwise it breaks to the default handling so focus can move among rows.
                if (isFromList && videoListParent.getVisibility() == View.VISIBLE) {
                    View current = getCurrentFocus();
                    if (current != null && current.getId() == R.id.playerTouchView) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) videoListView.getLayoutManager();
                        View view = layoutManager.getChildAt(layoutManager.findFirstVisibleItemPosition());
                        if (view != null) {
                            view.requestFocus();
                            return true;
                        }
                        view = layoutManager.getChildAt(currentPlayingPosition);
                        if (view != null) {
                            view.requestFocus();
                            return true;
                        }
                        touchView.requestFocus();
                        return true;
                    }
                    break;
                }
                if (!iCore.isPlaying() || isOpenedMenu()) return true;
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    timeSeekBar.setSeeking(true);
                    int desTM = timeSeekBar.getProgress() + 1000 * 10;
                    timeSeekBar.setProgress(desTM > timeSeekBar.getMax() ? timeSeekBar.getMax() : desTM);
                    touchViewController.showControlView();
                    return true;
                } else if (keyAction == KeyEvent.ACTION_UP) {
                    timeSeekBar.setSeeking(false);
                    // A key-up at the very end seeks to 10 s before it, so the video does not
                    // complete at once. For example, with max 120000 it seeks to 110000, and with
                    // max 6000 to 0.
                    iCore.seek(timeSeekBar.getProgress() >= timeSeekBar.getMax() ? Math.max(0, timeSeekBar.getMax() - 1000 * 10) : timeSeekBar.getProgress());
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.adLayout).getVisibility() == View.VISIBLE) {
                    // One press, one click: the key-up of the same press is swallowed.
                    if (keyAction == KeyEvent.ACTION_DOWN) onClickAdvertising();
                    return true;
                }
                // With a panel open, or on key-up, Enter goes to the focused view. Otherwise a
                // key-down shows the controls and toggles between pause and resume.
                if (isOpenedMenu() || event.getAction() != KeyEvent.ACTION_DOWN) {
                    break;
                }
                touchViewController.showControlView();

                if (iCore.isPlaying()) {
                    iCore.pause();
                } else {
                    iCore.resume();
                }
                return true;

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Created on the first video end and reused after that. finish releases it and sets it to
     * null.
     */
    private OptionsDialog optionsDialog;

    /**
     * Non-cancelable two-button dialog used between videos. It is used in the order reInit, then
     * optional setCountDown, then show, and releaseDialog resets every field so the next reInit
     * starts fresh.
     */
    @SuppressLint("InflateParams")
    private class OptionsDialog {

        private String option1Title;
        private String option2Title;
        private AlertDialog dialog = null;
        private View dialogView = null;
        private boolean needCountDown = false;
        private int countDownViewID = 0;
        private int countDownSecond = 0;

        OptionsDialog() {
        }

        void reInit(final String title, final String option1, final String option2, final View.OnClickListener option1Click, final View.OnClickListener option2Click) {
            // Any earlier dialog is dismissed and its countdown state reset first, so a pending
            // tick from it stops at the needCountDown check.
            releaseDialog();

            option1Title = option1;
            option2Title = option2;

            dialogView = LayoutInflater.from(BaseDisplayVideoActivity.this).inflate(R.layout.dialog_options, null);
            ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialogView.findViewById(R.id.dialog_button_left)).setText(option1);
            ((TextView) dialogView.findViewById(R.id.dialog_button_right)).setText(option2);
            dialogView.findViewById(R.id.dialog_button_left).setOnClickListener(option1Click);
            dialogView.findViewById(R.id.dialog_button_right).setOnClickListener(option2Click);

            dialog = new AlertDialog.Builder(BaseDisplayVideoActivity.this, R.style.emptyDialogStyle)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    })
                    .setCancelable(false)
                    .setView(dialogView)
                    .create();

        }

        void show(final boolean focusLeft) {
            // Show only acts on a built dialog that is not already showing. The countdown starts
            // after dialog.show because handleCountDown needs isShowing to be true.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();

                if (needCountDown) handleCountDown(countDownSecond, countDownViewID);

                if (dialog.getWindow() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                // The right button, for example "播放下一部", gets focus when focusLeft is false, so
                // one Enter press picks it.
                dialogView.findViewById(focusLeft ? R.id.dialog_button_left : R.id.dialog_button_right).requestFocus();
            }
        }

        void setCountDown(final boolean isLeftButton, final int second) {
            // Ignored when no dialog view is built, so it must follow reInit.
            if (dialogView != null) {

                needCountDown = true;
                countDownViewID = isLeftButton ? R.id.dialog_button_left : R.id.dialog_button_right;
                countDownSecond = second;

            }
        }

        void releaseDialog() {
            if (dialog != null)
                dialog.dismiss();

            // Fields are cleared even when no dialog existed, which makes repeated calls harmless.
            dialog = null;
            dialogView = null;
            option1Title = null;
            option2Title = null;
            countDownSecond = 0;
            countDownViewID = 0;
            needCountDown = false;
        }


        private void handleCountDown(final int second, final int viewID) {
            // Each tick relabels the button as its title plus the seconds left, then reschedules
            // itself after 1000 ms on otherHandler. For example, 6 gives the labels 6 down to 1,
            // and at 0 the button is clicked. Ticks stop once the dialog is dismissed or released
            // or the activity is finishing.
            if (dialogView != null && dialog != null && dialog.isShowing() && viewID != 0 && needCountDown && !isFinishing())
                if (second == 0) {
                    dialogView.findViewById(viewID).callOnClick();
                } else {
                    TextView option = dialogView.findViewById(viewID);
                    option.setText(String.format(Locale.CHINESE, "%s %d", viewID == R.id.dialog_button_left ? option1Title : option2Title, second));
                    final int restSecond = second - 1;
                    otherHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleCountDown(restSecond, viewID);
                        }
                    }, 1000);
                }
        }

    }

    /**
     * Turns core events into UI state. Prepared starts playback or shows pause, started runs the
     * timer, paused stops it, completion offers the next video, and an error goes to the retry
     * path.
     */
    private class CoreCallbacks implements ICoreCallback {

        void enableTimer() {
            if (updateTimerHandler == null) updateTimerHandler = new Handler(Looper.getMainLooper());
            // Only the first run is scheduled here; UpdateTimerTask reposts itself every 1000 ms
            // until disableTimer removes it.
            updateTimerHandler.postDelayed(updateTimerTask, 1000);

        }

        void disableTimer() {
            if (updateTimerHandler != null && updateTimerTask != null)
                updateTimerHandler.removeCallbacks(updateTimerTask);

        }

        void showPauseView() {
            pauseView.setVisibility(View.VISIBLE);
        }

        void hidePauseView() {
            pauseView.setVisibility(View.INVISIBLE);
        }


        @Override
        public IRenderView requestNewRenderView() {
            final FrameLayout renderContainer = findViewById(R.id.renderContainer);
            IRenderView iRenderView;
            iRenderView = new TextureRenderView(BaseDisplayVideoActivity.this);

            renderContainer.removeAllViews();
            renderContainer.addView((View) iRenderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            renderContainer.invalidate();
            ((View) iRenderView).requestLayout();
            return iRenderView;
        }

        @Override
        public void onMediaLoadingStateChanged(boolean isLoading) {
            // The ad is hidden as soon as loading ends, before the early return, so it goes away
            // even when the panel is already hidden.
            if (!isLoading) {
                dismissAdvertising();
            }

            // Nothing changes when the panel already matches the requested state. Otherwise the
            // frame animation is started or stopped and the panel fades in or out over 300 ms.
            if ((isLoading && findViewById(R.id.loading_panel).getVisibility() == View.VISIBLE) || (!isLoading && findViewById(R.id.loading_panel).getVisibility() == View.GONE))
                return;

            AnimationDrawable loadingAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.loading_icon)).getDrawable();
            if (isLoading) {
                loadingAnimation.start();
            } else {
                loadingAnimation.stop();
            }

            final Animation animation;
            if (isLoading) {
                animation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                animation = new AlphaAnimation(1.0f, 0.0f);
            }
            animation.setDuration(300);
            findViewById(R.id.loading_panel).setVisibility(isLoading ? View.VISIBLE : View.GONE);
            findViewById(R.id.loading_panel).startAnimation(animation);
        }

        @Override
        public void onPlaybackCompleted() {
            showLog("视频播放完成");
            // The timer stops before the next-video dialog appears, so the labels stay on the
            // finished video.
            disableTimer();
            onVideoPlaybackFinish();
        }

        @Override
        public void onSourcePrepared() {
            showLog("视频准备完成");
            // A successful prepare restores the full set of five retries.
            retryCount = 5;
            // In the background, the source stays ready but paused, and videoResume resumes it
            // when the activity returns.
            if (!isActivityPaused) {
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

        @Override
        public void onError() {
            showLog("视频发生异常");
            // Retry runs first. If it ends in finish, updateTimerHandler is already null, and
            // disableTimer's null check skips it.
            onVideoPlaybackFailed();
            disableTimer();
        }
    }

    /**
     * Formats progress as mm:ss in UTC. For example, 754000 ms shows "12:34". Minutes wrap each
     * hour, so 3700000 ms shows "01:40".
     */
    private class TimeSeekBarCallbacks implements SeekBar.OnSeekBarChangeListener {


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
            // The message is shown while the D-pad is seeking or a finger is on the bar, and
            // hidden on any other progress change. That includes the timer's own updates, which is
            // also how the quality-switch message is removed.
            if (timeSeekBar.isSeeking() || timeSeekBar.isTouching()) {
                if (seekToMessage.getVisibility() != View.VISIBLE) {
                    seekToMessage.setText("");
                    seekToMessage.setVisibility(View.VISIBLE);
                }
                seekToMessage.setText(String.format(Locale.CHINA, "正在缓冲定位到: %s", time2Text(seekBar.getProgress())));
            } else {
                if (seekToMessage.getVisibility() == View.VISIBLE)
                    seekToMessage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing at the very end seeks to 10 s before it, clamped at 0. For example, with
            // max 8000 it seeks to 0.
            iCore.seek(seekBar.getProgress() == seekBar.getMax() ? Math.max(0, seekBar.getMax() - 1000 * 10) : seekBar.getProgress());
        }
    }

    /**
     * Runs every second on the main looper while playing. It updates both time labels, and updates
     * both bars only while the user is not seeking, so a dragged or keyed thumb is not pulled
     * back.
     */
    private class UpdateTimerTask implements Runnable {

        private final SimpleDateFormat simpleDateFormat;

        UpdateTimerTask() {
            simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
            // A duration, not a time of day: no time zone offset.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private String time2Text(int time) {
            String ret;
            try {
                ret = (simpleDateFormat != null ? simpleDateFormat.format(new Date(time)) : "00:00");
            } catch (Exception e) {
                // A format failure shows "--:--" instead of throwing out of the timer, which would
                // stop its reposting.
                ret = "--:--";
            }
            return ret;
        }


        @Override
        public void run() {
            final int timePassed = iCore.getCurrentPosition();
            final int totalTime = iCore.getDuration();

            currentTimeTV.setText(time2Text(timePassed));
            currentTimeTVSuspended.setText(time2Text(timePassed));
            totalTimeTV.setText(time2Text(totalTime));
            totalTimeTVSuspended.setText(time2Text(totalTime));
            if (!timeSeekBar.isTouching() && !timeSeekBar.isSeeking()) {
                timeSeekBar.setMax(totalTime);
                timeSeekBarSuspended.setMax(totalTime);
                timeSeekBar.setProgress(timePassed);
                timeSeekBarSuspended.setProgress(timePassed);
                int progress = iCore.getBufferPercentage();
                double percent = progress * 0.01;
                // Buffering at 90 percent or more is drawn as full. For example, with a total of
                // 200000 ms, 45 percent gives a secondary progress of 90000, and 92 percent gives
                // 200000.
                if (progress >= 90) {
                    progress = 100;
                    percent = 1;
                }
                percent *= totalTime;
                timeSeekBar.setSecondaryProgress((int) percent);
                timeSeekBarSuspended.setSecondaryProgress((int) percent);
            }

            // The debugFunc result is cast to Long and divided here on every tick, even outside
            // debug mode, because showLog only checks the flag after the text is built.
            showLog("当前网速: " + ((Long) iCore.debugFunc(null) / 1024) + "kb/s");

            // Reposting at the end keeps the one-second chain going until disableTimer or finish
            // removes it.
            updateTimerHandler.postDelayed(this, 1000);
        }
    }

    private class TouchViewController implements View.OnClickListener {

        private long lastClickTime = 0;

        /**
         * Its own main-looper handler holds only the auto-hide runnable, so clearing it cannot
         * affect otherHandler's work.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        private void showControlView() {
            // When the plain controls are already visible, nothing happens and no hide is
            // scheduled. Otherwise the set matching the list panel is shown and hidden again after
            // 4000 ms, and any earlier hide is cancelled first.
            if (controlView.getVisibility() != View.VISIBLE) {
                if (videoListParent.getVisibility() != View.VISIBLE) {
                    titleSuspended.setVisibility(View.VISIBLE);
                    controlViewSuspended.setVisibility(View.VISIBLE);
                } else {
                    controlView.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                }
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideControlView();
                    }
                }, 4000);
            }
        }

        private void hideControlView() {
            // The plain controls stay while the list panel is open. The Suspended controls are
            // always hidden.
            if (videoListParent.getVisibility() != View.VISIBLE) {
                controlView.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
            }
            controlViewSuspended.setVisibility(View.GONE);
            titleSuspended.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getTag().toString()) {
                // A tap on the renderContainer-tagged view while the list is open collapses every
                // panel and switches to the Suspended controls.
                case "renderContainer":
                    if (videoListParent.getVisibility() == View.VISIBLE) {
                        switchVideoList(false);
                        switchQualityList(false);
                        switchOptionList(false);
                        focusArea.switchFocusAnimView(false);
                        title.setVisibility(View.GONE);
                        controlView.setVisibility(View.GONE);
                        titleSuspended.setVisibility(View.VISIBLE);
                        controlViewSuspended.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            showControlView();

            // Two taps within 1000 ms toggle between pause and resume. The first tap of a pair
            // only shows the controls.
            if (System.currentTimeMillis() - lastClickTime <= 1000) {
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
     * 后台任务 , 获得视频列表
     */
    @SuppressLint("StaticFieldLeak")
    private class GetVideoListSource extends AsyncTask<Void, Integer, ArrayList<PlayableObject>> {

        /**
         * The request JSON is passed unchanged to the subclass's getVideoList.
         */
        private String requestJson;

        GetVideoListSource(String requestJson) {
            this.requestJson = requestJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLog("正在获取视频列表 , CourseID: " + requestJson);
        }

        /**
         * getVideoList runs on the AsyncTask worker thread, so the subclass may do network work
         * there, but must not touch views.
         */
        @Override
        protected ArrayList<PlayableObject> doInBackground(Void... voids) {
            return getVideoList(requestJson);
        }

        @Override
        protected void onPostExecute(ArrayList<PlayableObject> result) {
            super.onPostExecute(result);
            // A non-empty result is appended to playableObjects and starts playback at
            // currentPlayingPosition. A null or empty result, or a position the result cannot
            // serve, ends the activity. For example, with a start position of 4 and 3 results, the
            // invalid-position toast is shown and then finish runs.
            if (result != null && result.size() > 0) {
                playableObjects.addAll(result);
                videoListAdapter.updateList(playableObjects);
                videoListView.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
                if (!prepareVideoSource(currentPlayingPosition)) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            } else {
                showToast("无法获取视频列表,请检查您的网络环境");
                finish();
            }
        }
    }


    /**
     * 解码落地的视频源URL
     */
    @SuppressLint("StaticFieldLeak")
    private class DecodeVideoSource extends AsyncTask<Void, Integer, PlayableObject> {

        /**
         * Index of the item to decode. The item itself is read from playableObjects on the worker
         * thread.
         */
        private int position;

        DecodeVideoSource(int position) {
            this.position = position;
        }

        @Override
        protected PlayableObject doInBackground(Void... voids) {
            // onDecodeVideoUrl runs on the worker thread with the shared request JSON. An index
            // out of range counts as a null result and is handled as a decode failure.
            return position >= 0 && position < playableObjects.size() ?
                    onDecodeVideoUrl(playableObjects.get(position), requestJsonObject) : null;
        }

        @Override
        protected void onPostExecute(PlayableObject result) {
            super.onPostExecute(result);
            if (result == null) {
                onVideoDecodeFailed(position);
            } else {
                // The decoded object replaces the partial one, so later retries and replays use
                // the full data and do not decode again unless it still needs decoding.
                playableObjects.set(position, result);
                prepareVideoSource(position);
            }
        }

    }

    /**
     * 更新视频观看记录
     */
    private class UpdateWatchHistory implements Runnable {

        /**
         * Runs on its own thread from playVideoObject. A null or empty id skips the hook.
         */
        private String videoID;

        UpdateWatchHistory(String videoID) {
            this.videoID = videoID;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(videoID)) {
                onUpdateWatchRecord(videoID);
            }
        }
    }

}
