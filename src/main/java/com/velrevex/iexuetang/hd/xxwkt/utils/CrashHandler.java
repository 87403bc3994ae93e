/*
 * Uncaught-exception handler that, on a crash, shows a toast and writes a plain-text report of
 * app, device and user details plus stack traces to external storage. It also sends the report
 * text to MobclickAgent, uploads the file and then kills the process. uncaughtException drives the
 * sequence: getRAMSize formats memory, uploadFile posts the file asynchronously, and showTip runs
 * the toast on its own looper thread. User ID and phone come from SPHelper, so SPHelper needs its
 * context before a crash is handled. The report is skipped when the file cannot be created, but
 * the process is still ended.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 应用异常捕捉/处理器
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Application context, so the handler never holds an activity alive.
     */
    private Context context;
    /**
     * 保存的路径
     */
    private final String savePath = Environment.getExternalStorageDirectory().getPath() + "/";

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void uncaughtException(Thread t, Throwable e) {
        // The toast starts first on its own thread so it can show while the report is built; the
        // 3-second sleep further down gives it time before the process ends.
        showTip();
        // 保存日志文件
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The timestamp plus the fixed C, T and P segments gives names like
        // <package>_<yyyy-MM-dd-HH-mm-ss>_C3_T4_P1.txt, unique to the second; two crashes in the
        // same second share a name.
        String dateTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String fileName = context.getPackageName() + "_" + dateTime + String.format(Locale
                .CHINESE, "_C%s_T%s_P%s.txt", "3", "4", "1");
        // 日志文件
        File logFile = new File(savePath + fileName);
        // 没有写外部存储权限时不保存日志
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later the write permission is checked at runtime, and without it
            // logFile becomes null.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                logFile = null;
            }
        }
        // 删除旧文件并重新创建日志文件
        try {
            // A null logFile throws here and falls into the catch, so no report is written;
            // otherwise any old file with the same name is removed so that createNewFile can
            // succeed.
            logFile.delete();
            if (!logFile.createNewFile()) {
                logFile = null;
            }
        } catch (Exception error) {
            logFile = null;
        }
        // 如果日志文件存在并且是可写状态
        if (logFile != null && logFile.exists() && logFile.canWrite() && logFile
                .canRead()) {
            // Report order: app name and package, version, the fixed channel, terminal and payment
            // values, user details, device info, a separator, then the exception fields and stack
            // traces.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("应用名称:").append(context.getString(R.string.app_name))
                    .append("\n");
            stringBuilder.append("应用包名:").append(context.getPackageName()).append("\n");
            // A failed version lookup is ignored and simply leaves out the two version lines.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName
                        (), PackageManager.GET_CONFIGURATIONS);
                stringBuilder.append("版本号:").append(info.versionCode).append("\n");
                stringBuilder.append("版本名称:").append(info.versionName).append("\n");
            } catch (Exception error) {
            }
            stringBuilder.append("渠道号:").append("3").append("\n");
            stringBuilder.append("终端类型:").append("4").append("\n");
            stringBuilder.append("支付方式:").append("1").append("\n");
            // SPHelper.getString returns null for an unset key, and StringBuilder appends that as
            // the text null.
            stringBuilder.append("用户ID:").append(SPHelper.getInstance().getString(SPHelper
                    .KEY_UID)).append("\n");
            stringBuilder.append("用户手机号:").append(SPHelper.getInstance().getString(SPHelper
                    .KEY_PHONE)).append("\n");
            stringBuilder.append("Android系统版本:").append(Build.VERSION.SDK_INT).append("\n");
            stringBuilder.append("屏幕分辨率:").append(SPHelper.getInstance().getString("Debug_Screen"))
                    .append("\n");
            // maxMemory is this VM's heap limit, shown in megabytes by getRAMSize.
            stringBuilder.append("应用总可用RAM:").append(getRAMSize(Runtime.getRuntime().maxMemory())
            ).append("\n");
            stringBuilder.append("CPU ABI:").append(Build.CPU_ABI).append("\n");
            stringBuilder.append("CPU ABI2:").append(Build.CPU_ABI2).append("\n");
            stringBuilder.append("===============================================").append("\n");
            stringBuilder.append("异常类型:").append(e.getClass().getName()).append("\n");
            stringBuilder.append("异常线程:").append(t.getName()).append("\n");
            stringBuilder.append("异常信息:").append(e.getMessage()).append("\n");
            stringBuilder.append("本地化信息:").append(e.getLocalizedMessage()).append("\n");
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            if (stackTraceElements != null && stackTraceElements.length > 0) {
                stringBuilder.append("==================Base Exception=================")
                        .append("\n");
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    stringBuilder.append(stackTraceElement).append("\n");
                }
            }
            // Only the direct cause is printed; deeper causes in the chain are not walked.
            Throwable throwable_cause = e.getCause();
            if (throwable_cause != null && throwable_cause.getStackTrace() != null) {
                stringBuilder.append("==================Cause Exception=================")
                        .append("\n");
                stackTraceElements = throwable_cause.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    stringBuilder.append(stackTraceElement).append("\n");
                }
            }
            try {
                // 写入日志文件
                FileOutputStream fileOutputStream;
                // UTF-8 keeps the Chinese labels readable in the written file.
                byte[] data = stringBuilder.toString().getBytes(Charset.forName("UTF-8"));
                // The text goes to MobclickAgent before the file is written, so it is sent even if
                // the write fails.
                MobclickAgent.reportError(context, stringBuilder.toString());
                try {
                    fileOutputStream = new FileOutputStream(logFile, false);
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception error) {
                }
                // Called even when the write failed; uploadFile skips a missing or empty file.
                uploadFile(logFile);
                // 等待提示操作结束
                Thread.sleep(3000);
            } catch (Exception Ex) {
            }
        }
        // 清空集合并关闭进程杀死应用
        ActivityManager.getInstance().release();
        // Reached whether or not the report was written; the tracked activities are released, the
        // process is killed, and System.exit(1) follows.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    /**
     * 获取应用最大RAM大小
     *
     * @param bytes 总计
     * @return 显示实际大小
     */
    private String getRAMSize(long bytes) {
        // Divides twice by 1024 without rounding, e.g. 268435456 bytes gives "256.0 MB".
        double sizeBytes = bytes;
        double sizeMB = (sizeBytes / 1024) / 1024;
        return String.valueOf(sizeMB) + " MB";
    }

    /**
     * 异步上传日志文件
     *
     * @param pathFile 提交的文件
     */
    private void uploadFile(File pathFile) throws InterruptedException {
        // 如果提交文件存在
        if (pathFile.exists() && pathFile.length() > 0) {
            // 构建Ok请求客户端
            OkHttpClient httpClient = new OkHttpClient();
            // Multipart form with the file name as a text field and the raw file as an
            // octet-stream part named file.
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file_name", pathFile.getName())
                    .addFormDataPart("file", "file", RequestBody.create(MediaType.parse
                            ("application/octet-stream"), pathFile)).build();
            Request request = new Request.Builder().post(requestBody).url("https://logs" +
                    ".example/api/files/upload_log").build();

            // enqueue returns at once and both callbacks ignore the outcome, so the 3-second sleep
            // in uncaughtException is the only window the upload gets before the process is
            // killed.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }
            });
        }
    }

    /**
     * 显示提示信息
     */
    private void showTip() {
        new Thread() {
            @Override
            public void run() {
                // A new thread has no Looper, and Toast needs one on the calling thread; loop()
                // does not return, so this thread runs until the process ends.
                Looper.prepare();
                Toast.makeText(context, "很抱歉 , 程序出现异常即将退出.", Toast.LENGTH_LONG)
                        .show();
                Looper.loop();
            }
        }.start();
    }
}
