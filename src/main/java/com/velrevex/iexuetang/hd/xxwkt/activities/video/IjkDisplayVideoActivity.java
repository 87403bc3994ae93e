/*
 * Plugs app behaviour into a base video player activity: it supplies user and VIP state and an
 * advertising image, routes ad clicks, prompts for payment, and makes the network calls behind
 * playback. The base hands getVideoList a request JSON, and decodeVideoList turns the reply into
 * PlayableObjects that still need decoding. onDecodeVideoUrl fetches a video's details, then
 * generateDecodedObject posts a signed form to the returned analysis URL, and decodeJsonData
 * splits out three quality addresses. networkRequest is created on first use and shared by the
 * instance methods, while okHttpClient is built in onCreate and used only for the signed post.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.alvoro.playerlibrary.ijk.Video.BaseDisplayVideoActivity;
import com.alvoro.playerlibrary.ijk.Video.Core.ICore;
import com.alvoro.playerlibrary.ijk.Video.OptionsDialog;
import com.alvoro.playerlibrary.ijk.Video.PlayableObject;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.CONFIG;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.FixedClassActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.AdObject;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Result codes tell the caller whether playback ended normally or stopped for payment; onCreate
 * presets the normal code.
 */
public final class IjkDisplayVideoActivity extends BaseDisplayVideoActivity {

    /**
     * 返回码, 表示一切正常
     */
    public static final int RESULT_CODE_NORMAL = 0;

    /**
     * 返回码, 表示需要付费
     */
    public static final int RESULT_CODE_NEED_PAY = 1;


    /**
     * Loaded once in onCreate; onClickAdvertising reads this field, while getAdvertisingPath
     * reloads its own copy on every call.
     */
    private AdObject adObject;
    /**
     * Built with a null argument by the first of getVideoList, onDecodeVideoUrl or
     * onUpdateWatchRecord to need it, then reused; onUploadError makes its own inside its thread.
     */
    private NetworkRequest networkRequest;
    /**
     * Held only while the pay prompt exists; both buttons release it and set it to null, so the
     * next onVideoNeedPay builds a fresh dialog.
     */
    private OptionsDialog optionsDialog;
    /**
     * Ten-second write, read and connect timeouts; used only for the analysis post in
     * generateDecodedObject.
     */
    private OkHttpClient okHttpClient;

    /**
     * The result defaults to normal, and the user ID, product ID, VIP flag, ad and HTTP client are
     * all set up before super.onCreate runs.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //设置默认返回结果为正常
        setResult(RESULT_CODE_NORMAL);
        //设置用户信息
        setUserId(SPHelper.getInstance().getUserID(), getString(R.string.product_id));
        setIsVIP(SPHelper.getInstance().isVIP());
        //读取广告
        adObject = SPHelper.getInstance().loadAD();
        //请求交互对象
        okHttpClient = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isDebugMode() {
        // Debug mode is always off for this player.
        return false;
    }

    @Nullable
    @Override
    public String getAdvertisingPath() {
        AdObject adObject = SPHelper.getInstance().loadAD();
        String name = adObject.getName();
        File imageFile = new File(CONFIG.getVideoAdvertisingFolder() + name + ".jpg");
        // An ad named "spring" that is enabled and whose file exists with a nonzero size yields
        // folder + "spring.jpg"; a disabled ad, a missing file or an empty file yields null, so no
        // ad is shown.
        if (adObject.isEnable() && imageFile.exists() && imageFile.length() > 0) {
            return CONFIG.getVideoAdvertisingFolder() + name + ".jpg";
        }
        return null;
    }

    @Override
    public void onClickAdvertising() {
        // Every branch acts only when its target is non-empty, otherwise the click does nothing;
        // each dismisses the ad and finishes this player before starting the target.
        switch (adObject.getAdType()) {

//          网页
            case 网页:
                String webURL = adObject.getWebUrl();
                if (!TextUtils.isEmpty(webURL)) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(webURL));
                    dismissAdvertising();
                    finish();
                    // If no app can open the address, the exception is only logged; the player has
                    // already been finished by then.
                    try {
                        startActivity(webIntent);
                    } catch (Exception e) {
                        Logger.getInstance().error("播放页面", "无效网址");
                    }
                }
                break;

//          视频
            case 视频:
                String videoURL = adObject.getVideoUrl();
                if (!TextUtils.isEmpty(videoURL)) {
                    // ID "-1" and three false flags, which by the order used in the seven-argument
                    // calls mean no decode, no pay and not m3u8, so the address is played
                    // directly.
                    PlayableObject playableObject = new PlayableObject("-1", adObject.getName(), videoURL, false, false, false);
                    // Opens a new instance of this same activity, flagged to keep no history and
                    // show no ad, so the recommended video does not show the ad again.
                    Intent videoIntent = new Intent(this, IjkDisplayVideoActivity.class);
                    videoIntent.putExtra("EXTRA_FOCUS_USE_MEDIA_CODE", true);
                    videoIntent.putExtra("EXTRA_PLAY_OBJECT", playableObject);
                    videoIntent.putExtra("EXTRA_NO_HISTORY", true);
                    videoIntent.putExtra("EXTRA_SCREEN_MODE", 2);
                    videoIntent.putExtra("EXTRA_NO_AD", true);
                    showToast(String.format("正在转跳到推荐视频 %s", adObject.getName()));
                    dismissAdvertising();
                    finish();
                    startActivity(videoIntent);
                }
                break;

//          课程
            case 课程:
                String courseID = adObject.getCourseID();
                if (!TextUtils.isEmpty(courseID)) {
                    ArrayList<ClassDataItem> list = new ArrayList<>();
                    // The course screen receives a one-item list whose args carry product, user
                    // and course IDs.
                    ClassDataItem classDataItem = new ClassDataItem(adObject.getName());
                    classDataItem.putArg("product_id", getString(R.string.product_id));
                    classDataItem.putArg("uid", SPHelper.getInstance().getUserID());
                    classDataItem.putArg("course_id", adObject.getCourseID());
                    list.add(classDataItem);
                    Intent courseIntent = new Intent(this, FixedClassActivity.class);
                    courseIntent.putExtra("EXTRA_SHOW_TITLE", adObject.getName());
                    courseIntent.putExtra("EXTRA_DATA_LIST", list);
                    dismissAdvertising();
                    finish();
                    startActivity(courseIntent);
                }
                break;

        }
    }

    @Override
    public void onVideoNeedPay(@NonNull PlayableObject playableObject) {
        //当前视频需要付费, 处理该事件
        if (SPHelper.getInstance().getUserID().equals("0")) {
            Intent intent = new Intent(IjkDisplayVideoActivity.this, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.短信便捷);
            intent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, VipActivity.class);
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            // The dialog is built once and reused until a button releases it; repeated pay events
            // while it is open only show it again.
            if (optionsDialog == null) {
                optionsDialog = new OptionsDialog(IjkDisplayVideoActivity.this);
                optionsDialog.reInit(
                        getResources().getString(R.string.video_pay),
                        getResources().getString(R.string.video_cancel),
                        getResources().getString(R.string.video_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel closes the prompt and drops the reference so a later pay
                                // event rebuilds it.
                                optionsDialog.releaseDialog();
                                optionsDialog = null;
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirm opens the VIP screen; onResume later re-reads the VIP
                                // flag when the user returns.
                                Intent intent = new Intent(IjkDisplayVideoActivity.this, VipActivity.class);
                                startActivity(intent);
                                optionsDialog.releaseDialog();
                                optionsDialog = null;
                            }
                        });
            }
            optionsDialog.show(false);
        }
    }

    /**
     * No retry is made; the user only sees a toast.
     */
    @Override
    public void onVideoDecodeFailed(@NonNull PlayableObject playableObject) {
        //当前视频解析失败, 处理该事件
        showToast("视频解析失败");
    }

    @Nullable
    @Override
    public ArrayList<PlayableObject> getVideoList(@NonNull String requestJsonObject) {
        //当前视频JSON数据
        JsonObject requestObject = new JsonParser().parse(requestJsonObject).getAsJsonObject();
        // TreeMap keeps the args sorted by key; every request value must be a JSON primitive,
        // since Gson's getAsString throws on a nested object.
        Map<String, String> args = new TreeMap<>();
        for (Map.Entry<String, JsonElement> pair : requestObject.entrySet()) {
            args.put(pair.getKey(), pair.getValue().getAsString());
        }

        // Any paging the caller sent is replaced: {"course_id":"7","curr":"3","limits":"20"}
        // becomes course_id=7, curr=1, limits=10000, so the whole list comes back as one page.
        args.remove("curr");
        args.remove("limits");
        args.put("curr", "1");
        args.put("limits", "10000");

        if (networkRequest == null) {
            networkRequest = new NetworkRequest(null);
        }
        // An empty reply or one without "data" makes decodeVideoList return null.
        return decodeVideoList(networkRequest.newSyncRequest("http://api.learning-service.example/api/resource.resources/get_resources_list", args));
    }

    @Nullable
    @Override
    public PlayableObject onDecodeVideoUrl(@NonNull PlayableObject playableObject, @Nullable String requestJsonObject) {
        Map<String, String> args = new TreeMap<>();
        args.put("resources_id", playableObject.getID());

        if (networkRequest == null) {
            networkRequest = new NetworkRequest(null);
        }
        String responseString = networkRequest.newSyncRequest("http://api.learning-service.example/api/resource.resources/get_resource_details", args);
        if (TextUtils.isEmpty(responseString)) {
            return null;
        }

        JsonObject baseObject = new JsonParser().parse(responseString).getAsJsonObject();
        if (baseObject.get("code").getAsInt() != 200) {
            return null;
        }

        if (baseObject.has("data")) {
            JsonObject dataObject = baseObject.get("data").getAsJsonObject();
            String requestURL = dataObject.get("analysis_url").getAsString();
            String code = dataObject.get("mechanism_code").getAsString();
            String videoSource = dataObject.get("fileurl").getAsString();
            // Copies the input with fileurl as its source so generateDecodedObject can take the
            // file name from it; all flags and the background image carry over.
            PlayableObject temp = new PlayableObject(
                    playableObject.getID(),
                    playableObject.getName(),
                    videoSource,
                    playableObject.isNeedDecode(),
                    playableObject.isNeedPay(),
                    playableObject.isM3U8(),
                    playableObject.getBg());
            // The fixed token string becomes the tail of the MD5 signature.
            return generateDecodedObject(temp, requestURL, code, "SIGN_TOKEN_PLACEHOLDER");
        }
        return null;
    }

    @Override
    public void onUpdateWatchRecord(@NonNull String videoID) {
        //当前视频正在开始播放, 处理该事件
        Map<String, String> args = new TreeMap<>();
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("product_id", getString(R.string.product_id));
        args.put("resource_id", videoID);
        args.put("channel_id", "3");
        args.put("terminal_id", "4");

        if (networkRequest == null) {
            networkRequest = new NetworkRequest(null);
        }
        networkRequest.newSyncRequest("http://api.learning-service.example/api/user/add_resources_record", args);
    }

    @Override
    public void onUploadError(@NonNull String VID, @NonNull String videoName, @NonNull String reasonMessage, @Nullable String videoSource, @Nullable String jsonSource) {
        String appName = getString(R.string.app_name) + "_沙发_TV_releaseBuild";
        String date = new SimpleDateFormat("yyyy年MM月dd日-HH:mm:ss", Locale.CHINESE).format(new Date(System.currentTimeMillis()));
        // Empty sources are written as "缺失" so every field of the report has text.
        jsonSource = TextUtils.isEmpty(jsonSource) ? "缺失" : jsonSource;
        videoSource = TextUtils.isEmpty(videoSource) ? "缺失" : videoSource;
        String context = String.format(Locale.CHINESE, "应用名称:%s\n日期:%s\n视频名称:%s\n视频源地址:%s\n原始Json:%s\n错误信息:%s", appName, date, videoName, videoSource, jsonSource, reasonMessage);
        Logger.getInstance().error("错误", context);

        final HashMap<String, String> args = new HashMap<>();
        // The feedback title joins ID, reason and name with spaces; the full report goes in the
        // remark.
        args.put("name", String.format("%s %s %s", VID, reasonMessage, videoName));
        args.put("remark", context);
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("product_id", getString(R.string.product_id));
        args.put("terminal_id", "4");
        args.put("channel_id", "3");

        // Sent on its own thread with its own NetworkRequest and the reply ignored, so the caller,
        // including generateDecodedObject on a failed decode, does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkRequest networkRequest = new NetworkRequest(null);
                networkRequest.newSyncRequest("http://api.learning-service.example/api/feedback/index", args);
            }
        }).start();
    }

    //解析视频列表数据
    private ArrayList<PlayableObject> decodeVideoList(String jsonText) {
        // No reply, or a reply without data, gives no list.
        if (TextUtils.isEmpty(jsonText) || !new JsonParser().parse(jsonText).getAsJsonObject().has("data")) return null;
        // The text is parsed a second time; the items sit under data.list, and each must carry id,
        // name, bigimg, is_free and is_pay.
        JsonArray courseArray = new JsonParser().parse(jsonText).getAsJsonObject().get("data").getAsJsonObject().getAsJsonArray("list");
        ArrayList<PlayableObject> playableObjects = new ArrayList<>();
        for (JsonElement element : courseArray) {
            JsonObject classObject = element.getAsJsonObject();
            String VID = classObject.get("id").getAsString();
            String name = classObject.get("name").getAsString();
            String bg = classObject.get("bigimg").getAsString();
            int isFree = classObject.get("is_free").getAsInt();
            // Pay is needed only when neither flag is 1: is_free 0 and is_pay 0 needs pay, while
            // is_pay 1 or is_free 1 plays free.
            boolean needPay = classObject.get("is_pay").getAsInt() != 1 && isFree != 1;

            // No source yet and marked for decoding and m3u8; the playable address is filled in
            // later by onDecodeVideoUrl.
            PlayableObject playableObject = new PlayableObject(
                    VID,
                    name,
                    null,
                    true,
                    needPay,
                    true,
                    bg
            );
            playableObjects.add(playableObject);
        }

        return playableObjects;
    }

    //生成一个拥有解析结果的视频Object
    @Nullable
    private PlayableObject generateDecodedObject(PlayableObject playableObject, String requestURL, String code, String token) {

        // Reads the source at the 普清 quality level; its file name becomes the vkname argument.
        final String source = playableObject.getSourceString(ICore.QUALITY.普清);
        showLog("正在解析路径: " + source);
        FormBody.Builder formBodyBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
        HashMap<String, String> args = new HashMap<>();
        // The last path segment without its extension; a segment without a dot is taken whole.
        final String segment = source.substring(source.lastIndexOf("/") + 1);
        // ".../media/lesson12.mp4" gives "lesson12", "a/b.c.d" gives "b.c", and "a/clip" gives
        // "clip".
        args.put("vkname", segment.contains(".") ? segment.substring(0, segment.lastIndexOf(".")) : segment);
        args.put("jgcode", code);
        args.put("uid", SPHelper.getInstance().getUserID());
        String temp = String.valueOf(System.currentTimeMillis());
        // Drops the last three digits of the millisecond clock to get seconds, e.g. "12345678"
        // becomes "12345".
        String currentTime = temp.substring(0, temp.length() - 3);
        // The signature covers only vkname, jgcode and uid plus time and token; time and sign are
        // added to the form separately.
        String sign = generateSign(args, currentTime, token);
        formBodyBuilder.add("time", currentTime);
        formBodyBuilder.add("sign", sign);
        Iterator<String> values = args.values().iterator();
        Iterator<String> keys = args.keySet().iterator();
        // Keys and values of the same unchanged HashMap iterate in matching order; a null value
        // makes trim throw, and the whole decode then returns null.
        while (keys.hasNext() && values.hasNext()) {
            try {
                formBodyBuilder.add(keys.next().trim(), values.next().trim());
            } catch (Exception e) {
                return null;
            }
        }
        try {
            Request request = new Request.Builder().url(requestURL).post(formBodyBuilder.build()).build();
            Response response = okHttpClient.newCall(request).execute();
            // The body is read fully into a string before the response is closed.
            String responseString = response.body().string();
            response.close();
            String[] decodeResult = decodeJsonData(responseString);
            // A reply that decodeJsonData rejects is reported with the source and raw reply, then
            // null is returned.
            if (decodeResult == null) {
                onUploadError(playableObject.getID(), playableObject.getName(), "解析失败", source, responseString);
                return null;
            }

            // The result needs no further decoding, keeps the pay, m3u8 and background values, and
            // carries the raw reply plus the three quality addresses.
            PlayableObject object = new PlayableObject(playableObject.getID(), playableObject.getName(), null, false, playableObject.isNeedPay(), playableObject.isM3U8(), playableObject.getBg());
            object.setRawJson(responseString);
            object.setNormalSource(decodeResult[0]);
            object.setHighSource(decodeResult[1]);
            object.setSuperSource(decodeResult[2]);
            showLog("名称:" + object.getName() + " 视频标清地址:" + decodeResult[0]);
            showLog("名称:" + object.getName() + " 视频高地址:" + decodeResult[1]);
            showLog("名称:" + object.getName() + " 视频超清地址:" + decodeResult[2]);
            return object;
        } catch (Exception e) {
            showLog("解析视频地址失败 , 原因: " + e);
            return null;
        }
    }

    //从JsonText中解析视频地址, 将按照 数组0 标清 数组1 高清 数组2 超清 的形式返回
    @Nullable
    private String[] decodeJsonData(String jsonText) {
        showLog("正在解析视频二次解析Json:\n" + jsonText);
        String[] result = {null, null, null};
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            // Only code 1 counts as success; result.url must then hold index, gqurl and cqurl, and
            // a missing key throws and returns null.
            if (jsonObject.getInt("code") != 1) {
                return null;
            }

            jsonObject = jsonObject.getJSONObject("result").getJSONObject("url");
            result[0] = jsonObject.getString("index");
            result[1] = jsonObject.getString("gqurl");
            result[2] = jsonObject.getString("cqurl");
            showLog("视频地址二次解析成功");
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    //按键名排序拼接参数值, 生成MD5签名
    @NonNull
    private String generateSign(HashMap<String, String> args, String currentTime, String token) {
        // Keys are sorted by String.compareTo and only their values are joined, then time and
        // token are appended before hashing.
        ArrayList<String> keysList = new ArrayList<>(args.size());
        keysList.addAll(args.keySet());
        Collections.sort(keysList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        StringBuilder stringBuilder = new StringBuilder();
        // For jgcode=c, uid=u, vkname=v the joined text is "cuv" + time + token, since jgcode <
        // uid < vkname.
        for (String key : keysList) {
            stringBuilder.append(args.get(key));
        }
        stringBuilder.append(currentTime);
        stringBuilder.append(token);
        String result = stringBuilder.toString();
        return MD5(result);
    }

    //将传入文本的MD5签名返回
    @NonNull
    private String MD5(@NonNull String text) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] btInput = text.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : md) {
                // Each byte gives two lowercase hex digits, high half first; the & 0xf removes
                // sign extension, so byte 0xA7 (-89) becomes "a7" and 16 digest bytes give 32
                // characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str).toLowerCase();
        } catch (Exception e) {
            // If MD5 is unavailable, the input text is returned unchanged as the signature.
            return text;
        }
    }

    @Override
    protected void onResume() {
        // VIP is re-read before super.onResume so a purchase made on the VIP screen takes effect
        // on return, and the playing item is then marked VIP.
        setIsVIP(SPHelper.getInstance().isVIP());
        super.onResume();
        if (SPHelper.getInstance().isVIP()) {
            videoListAdapter.updatePlayingVideoVip(true);
        }
        // The analytics resume here pairs with the pause call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
