/*
 * Shows a feedback page whose text view displays the phone number stored in shared preferences
 * under "telephone", with its label prefix removed.
 */
package com.velrevex.iexuetang.hd.xxwkt.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPUtils;

public final class FeedBackFragment extends BaseFragment {
    private TextView mPhoneServiceNum;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null container no view is created, and Android then skips onViewCreated.
        return container == null ? null : inflater.inflate(R.layout.fragment_user_center_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            mPhoneServiceNum = view.findViewById(R.id.phoneServiceNum);
            // Appending "" turns whatever SPUtils returns into a String; a missing key gives empty
            // text. replace strips the label wherever it appears, so a stored label followed by
            // digits shows only the digits.
            mPhoneServiceNum.setText(((SPUtils.get(getActivity(), "telephone", "") + "")).replace("客服电话:", ""));
        }

    }


}
