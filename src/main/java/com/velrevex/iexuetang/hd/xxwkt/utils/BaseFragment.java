/*
 * Base fragment offering shared UI helpers: a custom-styled long toast, an animated waiting dialog
 * that a later call can dismiss, and shortcuts for dimension and product-id resources. The toast
 * view is built once and reused by later toasts. The dialog is held only through a weak reference,
 * so showWaitingDialog must come before dismissWaitingDialog and only the latest dialog is
 * tracked.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.DimenRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevex.iexuetang.hd.xxwkt.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class BaseFragment extends Fragment {

    /**
     * Created lazily on the first toast and then reused, so later toasts only change its text; it
     * keeps the context the fragment had at that first call.
     */
    private TextView toastTextView;
    /**
     * Starts empty so dismissWaitingDialog does nothing before any dialog is shown; the weak
     * reference alone does not keep a dialog alive.
     */
    private WeakReference<AlertDialog> waitingDialogKeeper = new WeakReference<>(null);

    public void showToast(String message) {
        // When the fragment is detached getContext() is null and no toast is shown.
        if (getContext() != null) {
            if (toastTextView == null) {
                toastTextView = new TextView(getContext());
                toastTextView.setTextColor(Color.WHITE);
                toastTextView.setGravity(Gravity.CENTER);
                toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtil.getDimension(getActivity(), R.dimen.x30));
                toastTextView.setBackgroundResource(R.drawable.shape_toast);
            }
            toastTextView.setText(message);
            // Each call makes a new Toast on the application context that wraps the one shared
            // text view.
            Toast toast = new Toast(getContext().getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastTextView);
            toast.show();
        }
    }

    @SuppressLint("InflateParams")
    public void showWaitingDialog(String message, boolean canBeCancel, DialogInterface.OnCancelListener onCancelListener) {
        if (getContext() != null) {
            View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_waiting, null);
            ((TextView) dialogLayout.findViewById(R.id.dialog_waiting_text)).setText(message);
            ((AnimationDrawable) ((ImageView) dialogLayout.findViewById(R.id.dialog_waiting_icon)).getDrawable()).start();
            AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.emptyDialogStyle)
                    .setView(dialogLayout)
                    .setCancelable(canBeCancel)
                    .setOnCancelListener(onCancelListener)
                    .create();
            // Replaces any earlier reference, so if two dialogs are shown only the newest can be
            // dismissed through this fragment.
            waitingDialogKeeper = new WeakReference<>(alertDialog);
            alertDialog.show();
        }
    }

    public void dismissWaitingDialog() {
        AlertDialog alertDialog = waitingDialogKeeper.get();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            // Clearing after dismiss makes repeated calls no-ops; a dialog that is already hidden
            // stays referenced and is not cleared.
            waitingDialogKeeper.clear();
        }
    }

    public float getDimension(@DimenRes int dimenRes) {
        return getResources().getDimension(dimenRes);
    }

    public String getProductID() {
        return getString(R.string.product_id);
    }
}
