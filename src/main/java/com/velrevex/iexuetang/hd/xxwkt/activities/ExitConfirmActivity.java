/*
 * Screen with confirm and cancel buttons that finishes at once and returns its choice as the
 * result code to the activity that started it for a result.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velrevex.iexuetang.hd.xxwkt.R;

/**
 * 退出确认: 确认时以结果码 1 结束, 取消时以 0 结束
 */
public class ExitConfirmActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int RESULT_EXIT = 1;
    public static final int RESULT_STAY = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_confirm);
        findViewById(R.id.exit_confirm).setOnClickListener(this);
        findViewById(R.id.exit_cancel).setOnClickListener(this);
        // Focus starts on cancel, so pressing the focused button without moving first returns
        // RESULT_STAY.
        findViewById(R.id.exit_cancel).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than exit_confirm counts as cancel.
        setResult(v.getId() == R.id.exit_confirm ? RESULT_EXIT : RESULT_STAY);
        finish();
    }
}
