/*
 * Builds and shows a two-button choice dialog in a full-screen, immersive style. reInit must run
 * before show. It drops any earlier dialog, inflates a fresh view with the given title, button
 * labels and listeners, and creates the dialog. show then opens it and focuses one button.
 * releaseDialog dismisses it and clears all state.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvoro.playerlibrary_ijk.R;

public class OptionsDialog {

    private String option1Title;
    private String option2Title;
    private Context mContext;
    private AlertDialog dialog = null;
    private View dialogView = null;

    public OptionsDialog(Context mContext) {
        this.mContext = mContext;
    }

    public void reInit(String title, String option1, String option2, View.OnClickListener opt1Click, View.OnClickListener opt2Click){
        // Dismissing first keeps at most one dialog from this object alive.
        releaseDialog();
        this.option1Title = option1;
        this.option2Title = option2;
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_options_two,null);
        ((TextView)dialogView.findViewById(R.id.dialog_title)).setText(title);
        ((TextView)dialogView.findViewById(R.id.dialog_button_left)).setText(option1);
        ((TextView)dialogView.findViewById(R.id.dialog_button_right)).setText(option2);
        // Only the caller's listeners run on a button click; the dialog stays open unless the
        // caller closes it.
        dialogView.findViewById(R.id.dialog_button_left).setOnClickListener(opt1Click);
        dialogView.findViewById(R.id.dialog_button_right).setOnClickListener(opt2Click);

        dialog = new AlertDialog.Builder(this.mContext,R.style.emptyDialogStyle)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // mContext must be an Activity here, or the cast fails; the activity's
                        // window is put back into immersive mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            ((Activity)mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                })
                .setCancelable(false)
                .setView(dialogView)
                .create();
    }

    /**
     * 显示当前的提示框
     * @param leftFocus 左侧选项获取焦点
     */
    public void show(boolean leftFocus){
        // Does nothing before reInit, after releaseDialog, or while already showing, so focus is
        // not moved again.
        if (dialog != null && !dialog.isShowing()){
            dialog.show();
            if (dialog.getWindow() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Set after show so that the dialog's own window also hides the navigation and
                // status bars.
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            dialogView.findViewById(leftFocus ? R.id.dialog_button_left : R.id.dialog_button_right).requestFocus();
        }
    }

    void setCountDown(boolean isLeftButton,int second) {
        if (dialogView == null) return;
    }

    /**
     * Can be called repeatedly; dismiss runs only when a dialog exists.
     */
    public void releaseDialog(){
        if (dialog != null){
            dialog.dismiss();
        }
        dialog = null;
        dialogView = null;
        option1Title = null;
        option2Title = null;
    }
}
