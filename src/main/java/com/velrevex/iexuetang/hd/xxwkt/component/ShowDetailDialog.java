/*
 * A centered dialog that shows a title and a detail text, sized from dimension resources and
 * closed by a tap outside or the back key. setContent shows the dialog first when needed, which
 * runs onCreate and binds the views before their text is set.
 */
package com.velrevex.iexuetang.hd.xxwkt.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.ResourceUtil;

public class ShowDetailDialog extends Dialog {

    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.detailContent)
    TextView mDetailContent;

    private Context mContext;

    public ShowDetailDialog(@NonNull Context context) {
        // A theme id of 0 makes Dialog fall back to the context's default dialog theme.
        this(context, 0);
    }

    public ShowDetailDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_title);
        ButterKnife.bind(this);

        Window window = getWindow();
        // Dimensions are cast to int, dropping any fractional pixel.
        int height = (int) ResourceUtil.getDimension(mContext, R.dimen.y300);
        int width = (int) ResourceUtil.getDimension(mContext, R.dimen.x888);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = height;
        lp.width = width;
        lp.gravity = Gravity.CENTER;

        // Edits to lp take effect only once written back here.
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    public void setContent(String title, String content) {
        // The first show runs onCreate, where mTitle and mDetailContent are bound; without it they
        // are still null here.
        if (!isShowing()) show();

        mTitle.setText(title);
        mDetailContent.setText(content);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Super cancels only a cancelable dialog; this call closes it in either case.
        dismiss();
    }
}
