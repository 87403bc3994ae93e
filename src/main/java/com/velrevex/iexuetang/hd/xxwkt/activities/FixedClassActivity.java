/*
 * Two-pane course screen. The course list from the intent fills a single-column list, and
 * selecting a course (the first one on start) requests its episodes into a three-column grid.
 * onResponse parses each reply into ClassItems, and onRequestCompleted shows them. Errors and
 * timeouts only show a toast. Clicking an episode sends a paid one to sign-in or a VIP offer; any
 * other episode opens the player with the request arguments as JSON and the clicked position.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Video.OptionsDialog;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.adapters.ClassAdapter;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseAdapter;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 年级课程: 左侧为课程列表, 右侧为选中课程的分集, 点击分集进行播放
 */
public class FixedClassActivity extends BaseActivity implements NetworkRequest.RequestDataHandler, ClassAdapter.OnItemClickCallback {

    private static final String URL_RESOURCES_LIST = "http://www.course-api.example/api/resource.resources/get_resources_list";
    private static final String LIMITS = "50";

    /**
     * Null when the intent lacks the extra; onCreate then selects no course.
     */
    private ArrayList<ClassDataItem> dataItems;
    /**
     * Course whose episodes were last requested; onItemClick rebuilds the player request from it.
     */
    private ClassDataItem currentItem;
    private ClassAdapter classAdapter;
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_class);
        dataItems = getIntent().getParcelableArrayListExtra("EXTRA_DATA_LIST");
        ((TextView) findViewById(R.id.fixed_class_title)).setText(getIntent().getStringExtra("EXTRA_SHOW_TITLE"));
        networkRequest = new NetworkRequest(this);

        final RecyclerView courses = findViewById(R.id.fixed_class_courses);
        courses.setLayoutManager(new LinearLayoutManager(this));
        final CourseNameAdapter nameAdapter = new CourseNameAdapter();
        nameAdapter.updateSource(dataItems, true);
        courses.setAdapter(nameAdapter);

        final RecyclerView lessons = findViewById(R.id.fixed_class_lessons);
        lessons.setLayoutManager(new GridLayoutManager(this, 3));
        classAdapter = new ClassAdapter(this);
        lessons.setAdapter(classAdapter);

        if (dataItems != null && !dataItems.isEmpty()) {
            selectCourse(dataItems.get(0));
        }
    }

    /**
     * 请求选中课程的分集列表
     */
    private void selectCourse(ClassDataItem item) {
        currentItem = item;
        // currentItem changes before the reply arrives, so it names the course being loaded. That
        // is not always the course whose episodes are on screen, e.g. after a failed request.
        networkRequest.newAsyncRequest(URL_RESOURCES_LIST, requestArgs(item));
    }

    private Map<String, String> requestArgs(ClassDataItem item) {
        // Starts from the course's own id parameters. TreeMap keeps the keys sorted, so the JSON
        // built in onItemClick lists them in that order. uid, curr, limits and order_by replace
        // any id entries with the same name.
        final Map<String, String> args = new TreeMap<>(item.getIds());
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("curr", "1");
        args.put("limits", LIMITS);
        args.put("order_by", "2");
        return args;
    }

    /**
     * Created lazily and nulled by either button, so at most one exists and the next paid click
     * builds a fresh one.
     */
    private OptionsDialog optionsDialog;

    @Override
    public void onItemClick(@NonNull ClassItem item, int pos) {
        // A paid lesson for a user without VIP: sign in first, or the VIP offer, as in the catalog.
        if (item.isNeedPay()) {
            // A stored user id of "0" means no one is signed in; the login screen opens with
            // PanelType.短信便捷.
            if (SPHelper.getInstance().getUserID().equals("0")) {
                final Intent login = new Intent(this, LoginActivity.class);
                login.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.短信便捷);
                startActivity(login);
                return;
            }
            if (optionsDialog == null) {
                optionsDialog = new OptionsDialog(this);
                // The first listener only releases the dialog; the second also opens VipActivity.
                // Both null the field so the next paid click rebuilds the dialog.
                optionsDialog.reInit(getString(R.string.video_pay), getString(R.string.video_cancel), getString(R.string.video_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.releaseDialog();
                        optionsDialog = null;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(FixedClassActivity.this, VipActivity.class));
                        optionsDialog.releaseDialog();
                        optionsDialog = null;
                    }
                });
            }
            optionsDialog.show(false);
            return;
        }
        // The player gets the same arguments as the episode request, rebuilt for currentItem, as a
        // JSON object of string values.
        final JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, String> entry : requestArgs(currentItem).entrySet()) {
            jsonObject.addProperty(entry.getKey(), entry.getValue());
        }
        final Intent intent = new Intent(this, IjkDisplayVideoActivity.class);
        intent.putExtra("EXTRA_PLAY_REQUEST_JSON", jsonObject.toString());
        intent.putExtra("EXTRA_PLAY_VIDEO_POSITION", pos);
        startActivity(intent);
    }

    @Override
    public Object onResponse(@NonNull String URL, @NonNull String responseData) throws Exception {
        final ArrayList<ClassItem> classItems = new ArrayList<>();
        final JsonObject dataObject = new JsonParser().parse(responseData).getAsJsonObject().get("data").getAsJsonObject();
        for (JsonElement element : dataObject.getAsJsonArray("list")) {
            final JsonObject classObject = element.getAsJsonObject();
            final String teacherName = classObject.get("teacher_name").isJsonNull() ? "" : classObject.get("teacher_name").getAsString();
            // An episode needs VIP only when neither flag is 1: is_pay 0 with is_free 1 gives
            // false, while 0 and 0 give true.
            final boolean needVIP = !(classObject.get("is_pay").getAsInt() == 1 || classObject.get("is_free").getAsInt() == 1);
            classItems.add(new ClassItem(classObject.get("name").getAsString(), classObject.get("remark").getAsString(),
                    teacherName, classObject.get("bigimg").getAsString(), classObject.get("id").getAsString(), needVIP));
        }
        return classItems;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestCompleted(@NonNull String URL, @Nullable Object resultObj) {
        classAdapter.updateSource((ArrayList<ClassItem>) resultObj, true);
    }

    @Override
    public void onDataError(@NonNull String URL, @NonNull Exception e) {
        // Both failure paths only toast; the grid keeps the episodes it already shows.
        showToast("获取课程失败");
    }

    @Override
    public void onNetworkTimeout(@NonNull String URL) {
        showToast("获取课程失败");
    }

    /**
     * 课程名称列表
     */
    private class CourseNameAdapter extends BaseAdapter<ClassDataItem> {

        CourseNameAdapter() {
            super("年级课程适配器");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // onBindViewHolder casts the row's root to TextView, so item_fixed_class_name must
            // have a TextView at its root.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fixed_class_name, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ClassDataItem item = getObject(position);
            ((TextView) holder.itemView).setText(item.getName());
            // A new listener is set on every bind, so a recycled row selects the course it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCourse(item);
                }
            });
        }
    }
}
