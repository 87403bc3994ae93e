/*
 * Sends signed JSON requests over HttpURLConnection and returns the Base64-decoded "data" field of
 * each JSON reply. Request arguments are sorted by key and Base64-wrapped as JSON in a "data"
 * field, and a "sign" field carries the MD5 of their comma-joined values plus a key. Asynchronous
 * calls register the URL in the shared jobQueue and run the fetch on a RequestThread. That thread
 * hands the decoded text to onResponse, posts the outcome callback to the main looper and then
 * removes the URL. The synchronous path fetches and decodes on the caller's thread and returns the
 * string or null.
 */
package com.velrevex.iexuetang.hd.xxwkt.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public final class NetworkRequest {

    //日志TAG标签
    private static final String TAG = "网络请求";

    //请求完成回调接口
    private final RequestDataHandler requestDataHandler;

    //异步请求队列 (防止单个接口被同时多次请求的问题)
    private final ArrayList<String> jobQueue;


    //初始化,传递请求接口
    public NetworkRequest(RequestDataHandler requestDataHandler) {
        this.requestDataHandler = requestDataHandler;
        // Holds the URLs of asynchronous requests still in flight; it is touched by caller threads
        // and worker threads, so every access synchronizes on the list itself.
        this.jobQueue = new ArrayList<>();
    }

    /**
     * 开始异步请求
     *
     * @param requestURL 请求地址
     * @param args       请求参数(不作处理的原始数据)
     */
    public void newAsyncRequest(@NonNull String requestURL, @NonNull Map<String, String> args) {

        //尚未设置回调接口
        if (requestDataHandler == null) {
            // Only a log line is written; returning here keeps later callback calls from
            // dereferencing a null handler.
            Logger.getInstance().error(TAG, "无回调接口");
            return;
        }

        //未设置请求网址
        if (TextUtils.isEmpty(requestURL)) {
            // This error is delivered at once on the caller's thread with an empty URL, not posted
            // to the main looper like the worker's callbacks.
            requestDataHandler.onDataError("", new Exception("没有设置请求地址"));
            return;
        }

        //判断任务是否已经存在 , 同一个任务未完成时, 不允许执行第二次.
        synchronized (jobQueue) {
            // Check and add run under one lock, so two threads passing the same URL cannot both
            // start it; the key is the URL alone, so the same URL with different args is also
            // refused, and the refused call gets no callback.
            if (jobQueue.contains(requestURL)) {
                Logger.getInstance().error(TAG, "相同的请求尚未结束 , 不能重复执行 ! " + " " + requestURL);
                return;
            } else
                jobQueue.add(requestURL);
        }

        //开始创建独立线程并执行请求
        new RequestThread(args, requestURL).start();
    }

    /**
     * 开始异步请求
     *
     * @param requestURL 请求地址
     * @param args       请求参数(不作处理的原始数据)
     */
    public void newAsyncRequestTwo(@NonNull String requestURL, @NonNull Map<String, String> args) {

        //尚未设置回调接口
        if (requestDataHandler == null) {
            // Same body as newAsyncRequest and the same jobQueue, so a URL in flight through
            // either method blocks it in the other.
            Logger.getInstance().error(TAG, "无回调接口");
            return;
        }

        //未设置请求网址
        if (TextUtils.isEmpty(requestURL)) {
            requestDataHandler.onDataError("", new Exception("没有设置请求地址"));
            return;
        }

        //判断任务是否已经存在 , 同一个任务未完成时, 不允许执行第二次.
        synchronized (jobQueue) {
            if (jobQueue.contains(requestURL)) {
                Logger.getInstance().error(TAG, "相同的请求尚未结束 , 不能重复执行 ! " + " " + requestURL);
                return;
            } else
                jobQueue.add(requestURL);
        }

        //开始创建独立线程并执行请求
        new RequestThread(args, requestURL).start();
    }

    /**
     * 执行同步请求
     *
     * @param args 请求参数(不作处理的原始数据)
     * @return 成功后返回已经处理过的字符串
     */
    @Nullable
    public String newSyncRequest(@NonNull String URL, @NonNull Map<String, String> args) {

        //未设置请求网址
        if (TextUtils.isEmpty(URL)) {
            // The error goes to the handler on the caller's thread, and null is returned just as
            // for a failed fetch.
            requestDataHandler.onDataError("", new Exception("没有设置请求地址"));
            return null;
        }

        Logger.getInstance().debug(TAG, "开始执行网络请求...");
        //获取数据
        final String rawResponseData = getRawResponse(args, URL);
        Logger.getInstance().debug(TAG, "原始数据:\n" + rawResponseData);
        //返回数据有效
        if (!TextUtils.isEmpty(rawResponseData)) {
            Logger.getInstance().debug(TAG, "开始解码返回数据");
            //获取返回数据中的解码数据
            String decodedResponseData = null;
            try {
                // A parse failure, a missing "data" field or bad Base64 is logged and leaves null,
                // while an empty "data" string decodes to "".
                decodedResponseData = BASE64_DECODE(new JsonParser().parse(rawResponseData).getAsJsonObject().get("data").getAsString());
                Logger.getInstance().debug(TAG, "解码数据:\n" + decodedResponseData);
            } catch (Exception e) {
                Logger.getInstance().error(TAG, "无法解析返回数据 , 异常 " + e);
            }
            return decodedResponseData;
        }

        // Reached when the fetch failed or returned an empty body.
        return null;
    }

    /**
     * 获取请求返回的最原始数据
     */
    @Nullable
    private String getRawResponse(Map<String, String> args, String requestURL) {
        //最终的返回数据
        String rawResponseData = null;
        HttpURLConnection connection = null;
        try {
            Logger.getInstance().debug(TAG, "请求网址: " + requestURL);

            //对请求数据进行编码并签名
            String encodedPostString = getEncodedPostString(args, "YOUR_SIGN_KEY");

            URL url = new URL(requestURL);
            //建立请求连接
            Logger.getInstance().debug(TAG, "正在创建请求连接");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            //设置请求连接超时时间为10S , 超时直接返回NULL
            connection.setConnectTimeout(10 * 1000);
            //读取返回数据同样最多等待10S
            connection.setReadTimeout(10 * 1000);
            // Enabling output makes HttpURLConnection send a POST and allows getOutputStream.
            connection.setDoOutput(true);

            //开始写入数据并返回数据
            Logger.getInstance().debug(TAG, "正在获取写入流");
            // OutputStreamWriter without a charset uses the platform default, which is UTF-8 on
            // Android.
            OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
            os.write(encodedPostString);
            os.flush();
            os.close();
            Logger.getInstance().debug(TAG, "正在获取输出流");
            // For HTTP status 400 and above getInputStream throws an IOException, so error replies
            // end in the I/O catch and the method returns null.
            InputStream is = connection.getInputStream();
            //获取返回的数据编码
            String contentEncoding = connection.getContentEncoding();

            //转换到字符串, 设置返回到原始数据变量
            Logger.getInstance().debug(TAG, "解析并返回数据");
            rawResponseData = stream2String(is, contentEncoding);

        } catch (MalformedURLException e) {
            Logger.getInstance().error(TAG, "请求网址解析错误\n" + e);
        } catch (IOException e) {
            Logger.getInstance().error(TAG, "I/O 流异常\n" + e);
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "其他错误\n" + e);
        } finally {
            // Runs after the body has been fully read or after a failure, releasing the connection
            // either way.
            if (connection != null) connection.disconnect();
        }

        // Null on any failure, including a connect or read timeout after 10 s, which surfaces as a
        // SocketTimeoutException (an IOException).
        return rawResponseData;
    }

    /**
     * 用于将网络返回数据流转换到字符串
     *
     * @param inputStream     数据流
     * @param charsetEncoding 是否设置转码
     * @return 转换后的字符串
     */
    @Nullable
    private String stream2String(@NonNull InputStream inputStream, @Nullable String charsetEncoding) {
        //转码的格式
        Charset usingCharset;
        //转码格式为空/不支持 , 使用默认格式UTF-8
        if (TextUtils.isEmpty(charsetEncoding) || !Charset.isSupported(charsetEncoding))
            usingCharset = Charset.forName("UTF-8");
        else
            usingCharset = Charset.forName(charsetEncoding);
        Logger.getInstance().debug(TAG, "开始进行流转换为String  编码格式:" + usingCharset);
        //输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        //512字节缓冲区的byte数组
        byte[] buffer = new byte[512];
        //转码后等字符串
        String _tempString = null;
        //开始转换
        int len;
        try {
            // The whole body is buffered before decoding, so multi-byte characters split across
            // 512-byte reads still decode correctly.
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            _tempString = new String(out.toByteArray(), usingCharset);
            Logger.getInstance().debug(TAG, "转换完成");
            inputStream.close();
            return _tempString;
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "转换失败:\n" + e);
        }

        // Only reached after an exception; _tempString is set only after the loop completes, so a
        // failed read returns null.
        return _tempString;
    }

    /**
     * 对传出去数据进行编码处理并返回
     *
     * @param args    原始传输数据
     * @param API_KEY APIKEY
     */
    @NonNull
    private String getEncodedPostString(Map<String, String> args, String API_KEY) {
        JsonObject returnData = new JsonObject();

        //将对象按照首字符进行排列
        Map<String, String> sortedMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        sortedMap.putAll(args);

        //排序完毕后, 合并数据到字符串
        StringBuilder sign = new StringBuilder();
        // Example: args {"b":"2","a":"1"} sort to a, b and give "1,2"; the key is then appended
        // with no separator, so keys themselves never enter the signature.
        for (Map.Entry<String, String> item : sortedMap.entrySet()) {
            if (sign.length() == 0)
                sign.append(item.getValue());
            else
                sign.append(",").append(item.getValue());
        }

        //追加KEY
        sign.append(API_KEY);

        //准备生成Data参数
        JsonObject returnDataTemp = new JsonObject();
        // The data object uses the same sorted order, so the example becomes {"a":"1","b":"2"}
        // before encoding.
        for (Map.Entry<String, String> item : sortedMap.entrySet())
            returnDataTemp.addProperty(item.getKey(), item.getValue());
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and those newlines
        // are carried inside the JSON string value.
        String DATA = BASE64_ENCODE(returnDataTemp.toString());
        String SIGN = MD5(sign.toString());

        Logger.getInstance().debug(TAG, "请求Data:\n" + DATA);
        Logger.getInstance().debug(TAG, "请求Sign:\n" + SIGN);

        // The request body is the JSON text {"data":...,"sign":...}, written as is to the
        // connection.
        returnData.addProperty("data", DATA);
        returnData.addProperty("sign", SIGN);

        return returnData.toString();
    }

    /**
     * 转换字节数组为16进制字串
     *
     * @param input 输入字符串
     * @return 生成的MD5字符串
     */
    @NonNull
    private String MD5(@NonNull String input) {
        final char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        String result = input;
        int length = 0;
        try {
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            byte[] btInput = input.getBytes();
            //获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            mdInst.update(btInput);
            //获得密文
            byte[] md = mdInst.digest();
            //把密文转换成十六进制的字符串形式
            length = md.length;
            char str[] = new char[length * 2];
            int k = 0;
            // Each byte gives two hex digits, high nibble first: 0xAB (stored as -85) gives (b >>>
            // 4) & 0xf = 10 and b & 0xf = 11, which is "ab", so 16 digest bytes yield 32
            // characters.
            for (byte b : md) {
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            // The digit table is already lower case, so toLowerCase leaves the text unchanged.
            result = new String(str).toLowerCase();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 将传输字符串进行BASE64编码
     *
     * @param input 原字符串
     * @return 编码后字符串
     */
    @NonNull
    private String BASE64_ENCODE(@NonNull String input) {
        // Encodes the default-charset bytes; the output holds only Base64 characters and line
        // breaks.
        return new String(Base64.encode(input.getBytes(), Base64.DEFAULT));
    }

    /**
     * 将返回字符串进行BASE解码
     *
     * @param input 被编码后字符串
     * @return 原字符串
     */
    @NonNull
    private String BASE64_DECODE(String input) {
        // Null or empty input returns "" without decoding, while malformed Base64 makes
        // Base64.decode throw an IllegalArgumentException that the callers catch.
        if (TextUtils.isEmpty(input)) return "";
        else return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
    }

    /**
     * 请求数据回调
     */
    public interface RequestDataHandler {

        /**
         * 请求完成时回调
         *
         * @param URL       接口网址
         * @param resultObj onResponse() 返回的转换结果
         */
        @UiThread
        void onRequestCompleted(@NonNull String URL, @Nullable Object resultObj);

        /**
         * 返回的数据无法处理时回调
         *
         * @param URL 接口网址
         * @param e   抛出的异常Exception
         */
        @UiThread
        void onDataError(@NonNull String URL, @NonNull Exception e);

        /**
         * 网络请求超时时回调
         *
         * @param URL 接口网址
         */
        @UiThread
        void onNetworkTimeout(@NonNull String URL);

        /**
         * 字符串返回数据后回调
         *
         * @param URL          接口网址
         * @param responseData 从网络返回的数据进行处理后的字符串
         * @return 最后转换结果的对象
         * @throws Exception 指定异常 可以接收
         */
        @WorkerThread
        Object onResponse(@NonNull String URL, @NonNull String responseData) throws Exception;
    }

    /**
     * 网络异步请求独立线程
     */
    private class RequestThread extends Thread {

        //主线程的Handler
        private final Handler handler = new Handler(Looper.getMainLooper());
        //请求地址
        private final String requestURL;
        //请求参数
        private final Map<String, String> args;

        RequestThread(Map<String, String> args, String requestURL) {
            this.requestURL = requestURL;
            // The caller's map is kept by reference and only read when run executes, so changes
            // made to it before then alter the request.
            this.args = args;
        }

        @Override
        public void run() {
            Logger.getInstance().debug(TAG, "开始执行网络请求...");
            //获取数据
            final String rawResponseData = getRawResponse(args, requestURL);
            Logger.getInstance().debug(TAG, "原始数据:\n" + rawResponseData);
            // Null comes from any failure in getRawResponse, including a bad URL or an HTTP error
            // status, and each of these is reported as onNetworkTimeout.
            if (TextUtils.isEmpty(rawResponseData)) {
                Logger.getInstance().error(TAG, "无返回数据");
                //网络请求超时
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestDataHandler.onNetworkTimeout(requestURL);
                    }
                });
                //从任务队列删除任务记录
                synchronized (jobQueue) {
                    // The URL is freed right after the callback is posted, not after it runs, so a
                    // new request for the same URL can start before the main thread handles this
                    // one.
                    jobQueue.remove(requestURL);
                }
                return;
            }
            //返回数据有效
            try {
                Logger.getInstance().debug(TAG, "开始解码返回数据");
                // A missing "data" field makes get() return null, so getAsString() throws. That
                // exception, or one from onResponse, is routed to onDataError.
                final String decodedResponseData = BASE64_DECODE(new JsonParser().parse(rawResponseData).getAsJsonObject().get("data").getAsString());
                Logger.getInstance().debug(TAG, "解码数据:\n" + decodedResponseData);
                Logger.getInstance().debug(TAG, "返回数据 --> onResponse()");
                //对解码后的数据进行下一步处理
                final Object object = requestDataHandler.onResponse(requestURL, decodedResponseData);
                Logger.getInstance().debug(TAG, "返回数据 --> onRequestCompleted()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //请求成功
                        requestDataHandler.onRequestCompleted(requestURL, object);
                    }
                });
            } catch (final Exception e) {
                // The inner try keeps a failure while logging or posting from skipping the
                // jobQueue removal below.
                try {
                    Logger.getInstance().error(TAG, "在回调接口中处理抛出了异常:\n" + e);
                    //请求出现异常
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestDataHandler.onDataError(requestURL, e);
                        }
                    });
                } catch (Exception ignore) {
                }
            }
            //从任务队列删除任务记录
            synchronized (jobQueue) {
                // Reached after either a success or a data error, so each path that gets a
                // non-empty response frees its URL exactly once.
                jobQueue.remove(requestURL);
            }


        }

        private void runOnUiThread(Runnable runnable) {
            // The Handler is bound to the main looper when the RequestThread is constructed, so
            // every posted Runnable runs on the UI thread in posting order.
            handler.post(runnable);
        }
    }
}
