/*
 * Gives every screen shared helpers: Glide image loading with placeholder and error drawables, a
 * reusable custom toast, a spinning waiting dialog, and readers for intent extras, resources and
 * JSON course arguments. On the first boot, onCreate reports the download to the server on a
 * background thread and stores the returned id. checkUpdate runs CheckUpdateThread, which compares
 * the server's version number with the installed versionCode and, when the server's is higher,
 * offers an update dialog. Confirming it runs DownloadAPKThread, which saves update.apk to
 * external storage, keeps the file only if its package name and signatures match the installed
 * app, and then opens it with the system installer. onPause cancels any update check that has not
 * finished.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.BoolRes;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 各个窗体继承使用, 统一代码
 */

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * 图像加载配置
     */
    private RequestOptions requestOptions;

    /**
     * 等待弹窗 弱引用
     */
    private WeakReference<AlertDialog> waitingDialogKeeper = new WeakReference<>(null);

    /**
     * Toast 控制View
     */
    private TextView toastTextView;

    /**
     * 更新检查 任务
     */
    private CheckUpdateThread checkUpdateThread;

    /**
     * 显示一张默认的图片
     * @param object 路径
     * @param container 要显示到哪里
     */
    @SuppressLint("CheckResult")
    public void showImage(Object object, ImageView container){
        // A null path or container does nothing, and any exception Glide throws is caught, so a
        // failed load never reaches the caller.
        if (object != null && container != null){
            // A container taller than it is wide gets the portrait drawables: height 320 and width
            // 180 give 140 > 0, so isV is true. A square view, or one not yet laid out (both sizes
            // 0), gets the 320x180 set.
            final boolean isV = container.getHeight() - container.getWidth() > 0;
            // Made for each call: the placeholders follow this container's orientation.
            final RequestOptions requestOptions = new RequestOptions();
            // PREFER_RGB_565 decodes at 2 bytes per pixel instead of ARGB_8888's 4, halving the
            // bitmap memory when the image needs no alpha channel.
            requestOptions.placeholder(isV ? R.drawable.jiazai_ico : R.drawable.jiazai_ico_320x180)
                    .error(isV ? R.drawable.shibai_ico : R.drawable.shibai_ico_320x180)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .encodeFormat(Bitmap.CompressFormat.JPEG);
            try {
                Glide.with(this).setDefaultRequestOptions(requestOptions).load(object).into(container);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 显示一张默认的大图片
     * @param object 路径
     * @param container 要显示到哪里
     */
    @SuppressLint("CheckResult")
    public void showImageBig(Object object, ImageView container){
        if (object != null && container != null){
            // The big-image options are built on the first call and reused for every later call on
            // this activity.
            if (requestOptions == null){
                requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.jiazai_ico_big)
                        .error(R.drawable.shibai_ico_big)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .encodeFormat(Bitmap.CompressFormat.JPEG);
            }
            try {
                Glide.with(this).setDefaultRequestOptions(requestOptions).load(object).into(container);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 本地Activity的自写Toast显示
     * @param message 要显示的提示内容
     */
    public void showToast(String message){
        // The toast's TextView is built once on the first call and reused; each call only sets its
        // text and wraps it in a new long Toast.
        if (toastTextView == null){
            toastTextView = new TextView(this);
            toastTextView.setTextColor(Color.WHITE);
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setTextSize(20f);
            toastTextView.setBackgroundResource(R.drawable.shape_toast);
        }
        toastTextView.setText(message);

        // The Toast is tied to the application context rather than to this activity.
        final Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastTextView);
        toast.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //首次启动时向服务器提交下载记录
        if (SPHelper.getInstance().isFirstBoot()){
            // Runs only when SPHelper reports a first boot. The request goes on a new thread
            // because newSyncRequest returns the response as a String to its caller, so onCreate
            // is not held up waiting for the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sends product_id from resources with channel_id 3 and terminal_id 4; a
                    // TreeMap iterates these keys in sorted order.
                    final Map<String, String> args = new TreeMap<>();
                    args.put("product_id", getProductID());
                    args.put("channel_id", "3");
                    args.put("terminal_id", "4");
                    final NetworkRequest request = new NetworkRequest(null);
                    final String responseString = request.newSyncRequest("http://www.learning-app.example/api/user/add_app_download",args);
                    // A null or empty response saves nothing, and a parse error or missing field
                    // is caught, so "DID" is saved only on full success.
                    if (!TextUtils.isEmpty(responseString)){
                        try {
                            final JsonObject baseObject = new JsonParser().parse(responseString).getAsJsonObject();
                            // download_id is saved under "DID" only when code is 200 and a data
                            // object is present.
                            if (baseObject.get("code").getAsInt() == 200 && baseObject.has("data")){
                                final String DID = baseObject.get("data").getAsJsonObject().get("download_id").getAsString();
                                SPHelper.getInstance().save("DID", DID);
                            }
                        } catch (Exception e) {
                            //无法读出下载记录, 不保存
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 查询Intent中的指定对象
     * @param key 对象的一级KEY
     * @return 返回Nullable对象
     */
    @Nullable
    public Object getValueFromIntent(String key){
        // Gives null when there is no intent, when it has no extras, or when the key is not among
        // them.
        return getIntent() != null && getIntent().getExtras() != null ?
                getIntent().getExtras().get(key) : null;
    }

    /**
     * 展示等待转圈圈的提示窗体
     * @param tips 显示的提示内容
     * @param canBeCancel 是否可以被输入返回键取消
     * @param listener 取消时的监听
     */
    @SuppressLint("InflateParams")
    public void showWaitingDialog(String tips, boolean canBeCancel, DialogInterface.OnCancelListener listener){
        // The layout is inflated with no parent because it becomes the dialog's content view.
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_waiting, null);
        final TextView tipsView = dialogLayout.findViewById(R.id.dialog_waiting_text);
        tipsView.setText(tips);

        //启动动画
        final ImageView dialogIcon = dialogLayout.findViewById(R.id.dialog_waiting_icon);
        // The icon's drawable must be an AnimationDrawable, or this cast throws before any dialog
        // is shown.
        final AnimationDrawable animationDrawable = ((AnimationDrawable) dialogIcon.getDrawable());
        animationDrawable.start();

        final AlertDialog alertDialog = new AlertDialog
                .Builder(this,R.style.emptyDialogStyle)
                .setView(dialogLayout)
                .setCancelable(canBeCancel)
                .setOnCancelListener(listener)
                .create();

        // Only the newest dialog is tracked: a second call replaces the reference, so
        // dismissWaitingDialog then closes only the later dialog. The weak reference does not keep
        // the dialog alive.
        waitingDialogKeeper = new WeakReference<>(alertDialog);

        alertDialog.show();
    }

    /**
     * 关闭之前使用 {@link #showWaitingDialog(String, boolean, DialogInterface.OnCancelListener)} 显示的窗体
     */
    public void dismissWaitingDialog(){
        final AlertDialog alertDialog = waitingDialogKeeper.get();
        // Does nothing when no dialog is tracked, when it has been collected, or when it is
        // already hidden; the reference is cleared after dismissal, so calling this again is a
        // no-op.
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
            waitingDialogKeeper.clear();
        }
    }

    /**
     * 开始对APP进行版本更新检查
     */
    public void checkUpdate(){
        // Any earlier check is cancelled and dropped first, so only one task started here is
        // running at a time.
        if (checkUpdateThread != null) {
            checkUpdateThread.cancel(true);
            checkUpdateThread = null;
        }

        checkUpdateThread = new CheckUpdateThread();
        checkUpdateThread.execute();
    }

    /**
     * APP的产品ID
     * @return 产品ID
     */
    public String getProductID(){
        // Comes from the product_id string resource and is sent as product_id in both the download
        // report and the version check.
        return getString(R.string.product_id);
    }

    /**
     * 本地APP的 版本号 检查 线程
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckUpdateThread extends AsyncTask<Void,Integer,Boolean> {

        /**
         * 服务器提供的下载地址
         */
        private String downloadURL;

        /**
         * 服务器提供的更新内容提示
         */
        private String updateMessage;

        /**
         * Returns true only when the response parses, code is 200, data holds fileurl, remark and
         * version, and the version is higher than the installed versionCode: server 12 against
         * local 11 gives true, while 11 against 11 gives false. Any failure counts as no update.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            final Map<String, String> arg = new TreeMap<>();
            arg.put("product_id",getProductID());
            arg.put("channel_id","3");
            arg.put("terminal_id","4");

            final String responseString = new NetworkRequest(null).newSyncRequest("http://www.learning-app.example/api/product/get_app_version", arg);

            if (TextUtils.isEmpty(responseString)){
                return false;
            }else try {
                final JsonObject baseObject = new JsonParser().parse(responseString).getAsJsonObject();
                if (baseObject.get("code").getAsInt() == 200 && baseObject.has("data")){
                    final JsonObject dataObject = baseObject.get("data").getAsJsonObject();
                    // downloadURL and updateMessage are stored before the version comparison
                    // because onPostExecute reads them later on the UI thread.
                    downloadURL = dataObject.get("fileurl").getAsString();
                    updateMessage = dataObject.get("remark").getAsString();
                    try {
                        final int newVersionCode = dataObject.get("version").getAsInt();
                        // Reads versionCode from this app's own package entry; any error here also
                        // counts as no update.
                        final int localVersionCode = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS).versionCode;
                        return newVersionCode > localVersionCode;
                    } catch (Exception e) {
                        return false;
                    }
                }else {
                    return false;
                }
            } catch (Exception e) {
                //返回内容无法解析, 视为没有更新
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasUpdate) {
            super.onPostExecute(hasUpdate);

            // A cancelled task, or a false result from doInBackground, shows nothing.
            if (isCancelled() || !hasUpdate) return;

            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle("有新版本啦")
                    .setMessage(updateMessage)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("进行更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With an empty download URL the dialog only closes and no download
                            // starts.
                            if (!TextUtils.isEmpty(downloadURL)){
                                DownloadAPKThread downloadAPKThread = new DownloadAPKThread(downloadURL);
                                downloadAPKThread.execute();
                            }
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * 下载APK的任务线程
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadAPKThread extends AsyncTask<Void,Integer,Boolean>{

        /**
         * 下载地址
         */
        private String downloadURL;

        /**
         * 进度条提示窗体对象
         */
        private ProgressDialog progressDialog;

        /**
         * 构造一个下载任务
         * @param downloadURL 下载地址
         */
        DownloadAPKThread(String downloadURL) {
            // The progress dialog is built here and shown in onPreExecute; it cannot be cancelled,
            // so it stays up until onPostExecute closes it, and its range is 0 to 100.
            this.downloadURL = downloadURL;
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage("正在下载安装包");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final OkHttpClient okHttpClient = new OkHttpClient();
                final Request request = new Request.Builder().url(downloadURL).build();
                final Response response = okHttpClient.newCall(request).execute();
                final ResponseBody responseBody = response.body();
                final File downloadFile = new File(Environment.getExternalStorageDirectory().getPath() + "/update.apk");
                // Deleting and recreating the file makes each download start from an empty
                // update.apk, and the stream opened with append false writes from the start.
                downloadFile.delete();
                downloadFile.createNewFile();
                byte[] buffer = new byte[1024];
                int length;
                FileOutputStream outputStream = new FileOutputStream(downloadFile, false);
                InputStream inputStream = responseBody.byteStream();
                // contentLength is -1 when the size is unknown; the totalLength > 0 test below
                // then skips progress updates for the whole download.
                double totalLength = responseBody.contentLength();
                while ((length = inputStream.read(buffer)) != -1){
                    outputStream.write(buffer,0,length);
                    // Progress is the file's size on disk over the total, because FileOutputStream
                    // writes straight to the file: 512,000 of 1,024,000 bytes gives 0.5 × 100 =
                    // 50.
                    double downloadedLength = downloadFile.length();
                    if (totalLength > 0) publishProgress((int) ((downloadedLength / totalLength) * 100));
                }

                inputStream.close();
                outputStream.flush();
                outputStream.close();
                // The file is kept only when its package name and signatures match the installed
                // app; otherwise it is deleted and false is returned, so no installer is opened.
                if (!isSameSignedPackage(downloadFile)) {
                    downloadFile.delete();
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 检查安装包与本应用的包名和签名是否一致
         */
        private boolean isSameSignedPackage(File apkFile) {
            try {
                final PackageManager packageManager = getPackageManager();
                final PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
                // Gives false when the archive cannot be read, when it names another package, or
                // when it carries no signatures.
                if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName) || archiveInfo.signatures == null) {
                    return false;
                }
                final PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                // Arrays.equals compares element by element, so both sides need the same
                // signatures in the same order.
                return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is closed whatever the result.
            progressDialog.dismiss();

            // On success, the APK written by doInBackground, at the same external-storage path, is
            // opened with ACTION_VIEW and the package-archive MIME type so the system installer
            // handles it.
            if (result == null || !result) return;

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/update.apk")), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }


    /**
     * 获取特定RES的Dimension (float)
     */
    public float getDimension(@DimenRes int dimenRes){
        return getResources().getDimension(dimenRes);
    }

    /**
     * 根据RES ID 合并参数并返回一个 Map
     * 这个RES的内容应该为 JsonObject
     * 如果不能解析 则返回 null
     * @param courseDataRes RES ID
     * @param uid UID参数, 可empty
     * @return Map 或 null
     */
    public @Nullable HashMap<String,String> getCourseArgs(@StringRes int courseDataRes, @Nullable String uid, @Nullable String productID){
        // A resource that cannot be read throws inside getString; that is caught here and gives
        // null, and the String overload below already gives null for JSON it cannot read.
        HashMap<String, String> map = null;
        try {
            map = getCourseArgs(getString(courseDataRes), uid, productID);
        } catch (Exception e) {

        }
        return map;
    }

    /**
     * 根据JsonObject字符串 合并参数并返回一个 Map
     * 这个RES的内容应该为 JsonObject
     * 如果不能解析 则返回 null
     * @param courseDataString Json字符串
     * @param uid UID参数, 可empty
     * @return Map 或 null
     */
    public @Nullable HashMap<String,String> getCourseArgs(@NonNull String courseDataString, @Nullable String uid, @Nullable String productID){
        // Each top-level JSON member is copied with getAsString: {"a":"1","b":2} with uid "u9"
        // gives {a=1, b=2, uid=u9}. A nested object or array throws, which makes the whole result
        // null. uid and productID are added after the JSON members, so they replace same-named
        // keys, and empty or null values for them are skipped.
        HashMap<String, String> map = null;
        try {
            final JsonParser parser = new JsonParser();
            final JsonObject argsJson = parser.parse(courseDataString).getAsJsonObject();
            map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : argsJson.entrySet()) {
                map.put(entry.getKey(),entry.getValue().getAsString());
            }
            if (!TextUtils.isEmpty(uid)){
                map.put("uid",uid);
            }
            if (!TextUtils.isEmpty(productID)){
                map.put("product_id",productID);
            }
        } catch (Exception e) {
            map = null;
        }
        return map;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels an unfinished check and drops it, so a later checkUpdate
        // starts fresh; a running APK download is not cancelled here.
        if (checkUpdateThread != null && checkUpdateThread.getStatus() != AsyncTask.Status.FINISHED){
            checkUpdateThread.cancel(true);
            checkUpdateThread = null;
        }
    }

    /**
     * 取得全局设置 -- isTV 对应的值
     */
    public boolean isTVMode(){
        // Reads the isTV boolean resource, whose value can differ between resource qualifiers.
        return getBoolean(R.bool.isTV);
    }

    /**
     * 获取全局配置项目
     * @param res 资源ID
     * @return boolean
     */
    public boolean getBoolean(@BoolRes int res){
        return getResources().getBoolean(res);
    }
}
