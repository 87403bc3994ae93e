/*
 * Shows a horizontal list of courses for the subject named by the "module" intent extra, over a
 * background image. The module name picks both sets of request parameters. Two separate
 * NetworkRequests are sent together. The main one uses this activity as its handler, stores the
 * course list in result and refreshes the adapter. The second has its own handler, parses the
 * subject detail into bg and draws its background image. Clicking an item opens
 * CourseDetailActivity with that course's ID.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.libfocusarea.FocusArea;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.SpecialBean;
import com.velrevex.iexuetang.hd.xxwkt.adapters.CommonSpecialAdapter;
import com.velrevex.iexuetang.hd.xxwkt.bean.SpecialBg;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.CourseDetailActivity;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonSpecialActivity extends BaseActivity implements NetworkRequest.RequestDataHandler{

    private RecyclerView recyclerView;
    private CommonSpecialAdapter adapter;
    /**
     * Starts empty for the adapter and is replaced by the parsed list in onResponse. Click
     * positions index this field, so they match the adapter only after updateData.
     */
    private List<SpecialBean.DataBean.ListBean> result=new ArrayList<>();
    private String module;
    private FocusArea focusArea;
    private TextView tv_phone;
    private NetworkRequest networkRequest;
    private ImageView img_bg;
    Gson gson;
    HashMap<String, String> args;
    HashMap<String,String> argsDetails;
    /**
     * Holds the parsed subject detail; the background handler overwrites it on each reply.
     */
    private SpecialBg bg=new SpecialBg();
    private NetworkRequest backgroundRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_special);
        initView();
        gson = new Gson();
        module = getIntent().getStringExtra("module");
        argsDetails=new HashMap<>();
        // Only two module values pick parameters; for any other value args stays null and
        // argsDetails stays empty, and both requests are still sent.
        if (module.equals("经典国学")){
            // Parameters come from a JSON string resource, with no uid or product ID added.
            args=getCourseArgs(getString(R.string.subject_list),null,null);
            argsDetails.put("subject_id","3");
        }else if (module.equals("小学科学奥数")){
            args=getCourseArgs(getString(R.string.subject_list2),null,null);
            argsDetails.put("subject_id","1");
        }

        networkRequest=new NetworkRequest(this);
        // A separate handler keeps the background reply apart from the course-list parsing in this
        // activity's onResponse.
        backgroundRequest=new NetworkRequest(new NetworkRequest.RequestDataHandler() {
            @SuppressLint("WrongThread")
            @Override
            public Object onResponse(@NonNull String url, @NonNull String result) throws Exception {
                bg = gson.fromJson(result, SpecialBg.class);
                return bg;
            }

            @Override
            public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
                // The image is drawn only when the parse produced a data section.
                if (bg != null && bg.getData() != null) showImageBig(bg.getData().getBackground(),img_bg);
            }

            @Override
            public void onNetworkTimeout(@NonNull String url) {
                showToast("请求超时");
            }

            @Override
            public void onDataError(@NonNull String url, @NonNull Exception e) {
                showToast("数据解析异常 "+e);
            }
        });
        getData();
    }

    private void getData() {
        networkRequest.newAsyncRequest("http://www.edu-portal.example/api/resource.subject/course_list", args);
        backgroundRequest.newAsyncRequest("http://www.edu-portal.example/api/resource.subject/get_subject_detail", argsDetails);
    }

    private void initView(){
        img_bg = findViewById(R.id.img_bg);
        recyclerView = findViewById(R.id.recycleView);
        tv_phone = findViewById(R.id.vip_shop_server_phone);
        // Concatenating with "" turns the stored preference value into display text.
        tv_phone.setText(""+ SPUtils.get(this,"telephone",""));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        // The list itself does not take focus, leaving focus to its item views.
        recyclerView.setFocusable(false);
        adapter = new CommonSpecialAdapter(this,result);
        recyclerView.setAdapter(adapter);
        focusArea=(FocusArea) findViewById(R.id.rootContainer);
        adapter.setItemOnClickListener(new CommonSpecialAdapter.ItemOnClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(CommonSpecialActivity.this, CourseDetailActivity.class);
                // The course ID is passed as a string extra looked up by position in the current
                // result list.
                intent.putExtra("EXTRA_COURSER_ID",""+result.get(position).getCourse_id());
                startActivity(intent);
            }
        });

    }
    @Override
    public Object onResponse(@NonNull String url, @NonNull String result) throws Exception {
        SpecialBean bean = gson.fromJson(result, SpecialBean.class);
        // Storing the list on the field lets onRequestCompleted and the click handler use it; the
        // returned value is only checked for null.
        this.result = bean.getData().getList();
        return this.result;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        dismissWaitingDialog();
        if (result == null) {
            showToast("无法获取用户数据");
        } else { //获取成功，更新列表
            adapter.updateData(this.result);

            // After 300 ms, the first child view, if present, takes focus and the focus-area
            // animation is switched on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View item=recyclerView.getChildAt(0);
                    if (item!=null){
                        item.requestFocus();
                        focusArea.switchFocusAnimView(true);
                    }
                }
            },300);
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("请求超时");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception e) {
        dismissWaitingDialog();
        showToast("数据解析异常 "+e);
    }

    /**
     * Copies each top-level JSON member as a string, then adds uid and product_id only when they
     * are non-empty. Example: {"a":"1"} with uid "5" gives {a=1, uid=5}. Any parse or conversion
     * exception makes it return null.
     */
    @Nullable
    @Override
    public HashMap<String, String> getCourseArgs(@NonNull String courseDataString, @Nullable String uid, @Nullable String product_id) {
        HashMap<String, String> args;
        try {
            final JsonObject allData = new JsonParser().parse(courseDataString).getAsJsonObject();
            args = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : allData.entrySet()) {
                args.put(entry.getKey(), entry.getValue().getAsString());
            }
            if (!TextUtils.isEmpty(uid)) {
                args.put("uid", uid);
            }
            if (!TextUtils.isEmpty(product_id)) {
                args.put("product_id", product_id);
            }
        } catch (Exception e) {
            args = null;
        }
        return args;
    }
}
