/*
 * A user-center page with four navigation buttons, whose view tags hold page numbers 1 to 4 (user
 * info, order history, watch history and feedback). Clicking or focusing a button parses its tag
 * and calls switchPage. switchPage highlights that button and shows the matching fragment in one
 * shared container, creating it on first use. onKeyDown drops key presses that come too quickly
 * and keeps D-pad focus inside edge views. Left presses from certain fragment items are sent back
 * to the matching navigation button. After a pause, pausedLock makes the next focus event restore
 * focus to the current page's button instead of switching pages.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.fragments.FeedBackFragment;
import com.velrevex.iexuetang.hd.xxwkt.fragments.OrderHistoryFragment;
import com.velrevex.iexuetang.hd.xxwkt.fragments.UserInfoFragment;
import com.velrevex.iexuetang.hd.xxwkt.fragments.WatchHistoryFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.ViewUtils;

/**
 * 用户中心
 */
public final class UserCenterActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * These are the navigation buttons; the number in each one's tag is passed to switchPage by
     * onClick and onFocusChange.
     */
    @BindView(R.id.user_center_user)
    TextView mUserCenterUser;
    @BindView(R.id.user_center_order)
    TextView mUserCenterOrder;
    @BindView(R.id.user_center_history)
    TextView mUserCenterHistory;
    @BindView(R.id.user_center_feedback)
    TextView mUserCenterFeedback;

    /**
     * Starts at 0, which matches no page, so the first switchPage(1) is not skipped as a repeat.
     */
    private int currentIndex = 0;
    /**
     * Time in milliseconds of the last key press that was accepted; presses that are ignored do
     * not update it.
     */
    private long keyDownSkip = 0;
    private FragmentManager fragmentManager;
    private WatchHistoryFragment watchHistoryFragment;
    private OrderHistoryFragment orderHistoryFragment;
    private UserInfoFragment userInfoFragment;
    private FeedBackFragment feedBackFragment;
    /**
     * Set in onPause and cleared by the first focus event after it.
     */
    private boolean pausedLock = false;  //暂停后恢复时的焦点锁定状态
    /**
     * A value of "help" opens the feedback page once, right after the first page switch.
     */
    private String type = "";


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_center);
        ButterKnife.bind(this);
        // Fragments that the manager restored after a recreation are taken up again, so that
        // switchPage hides and shows them instead of adding fresh ones.
        fragmentManager = getSupportFragmentManager();
        userInfoFragment = (UserInfoFragment) fragmentManager.findFragmentByTag(UserInfoFragment.class.getSimpleName());
        orderHistoryFragment = (OrderHistoryFragment) fragmentManager.findFragmentByTag(OrderHistoryFragment.class.getSimpleName());
        watchHistoryFragment = (WatchHistoryFragment) fragmentManager.findFragmentByTag(WatchHistoryFragment.class.getSimpleName());
        feedBackFragment = (FeedBackFragment) fragmentManager.findFragmentByTag(FeedBackFragment.class.getSimpleName());
        // getStringExtra returns null when the extra is absent; switchPage checks for null before
        // comparing.
        type = getIntent().getStringExtra("type");
        initCallback();
        initView();

        // Outside TV mode the user-info page is opened by a simulated click; in TV mode focus
        // events switch pages.
        if (!isTVMode()) {
            findViewById(R.id.user_center_user).performClick();
        }
    }

    /**
     * 初始化样式
     */
    private void initView() {
        //初始化TextView的drawable
        ViewUtils.setTextViewDraw(mUserCenterUser, R.drawable.user_center_user, this);
        ViewUtils.setTextViewDraw(mUserCenterOrder, R.drawable.user_center_order, this);
        ViewUtils.setTextViewDraw(mUserCenterHistory, R.drawable.user_center_history, this);
        ViewUtils.setTextViewDraw(mUserCenterFeedback, R.drawable.user_center_feedback, this);
    }

    /**
     * 初始化回调
     */
    private void initCallback() {
        //绑定点击事件
        findViewById(R.id.user_center_user).setOnClickListener(this);
        findViewById(R.id.user_center_order).setOnClickListener(this);
        findViewById(R.id.user_center_history).setOnClickListener(this);
        findViewById(R.id.user_center_feedback).setOnClickListener(this);
        //绑定焦点变化事件
        findViewById(R.id.user_center_user).setOnFocusChangeListener(this);
        findViewById(R.id.user_center_order).setOnFocusChangeListener(this);
        findViewById(R.id.user_center_history).setOnFocusChangeListener(this);
        findViewById(R.id.user_center_feedback).setOnFocusChangeListener(this);
    }

    /**
     * 键盘按键事件监听
     *
     * @param keyCode 按键ID
     * @param event   事件
     * @return true , 已处理按键; false , 无法处理
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;

        //距上次按键不足300毫秒时忽略本次按键
        if (System.currentTimeMillis() - keyDownSkip > 300) {
            keyDownSkip = System.currentTimeMillis();
        } else {
            return result;
        }


        // With nothing focused, the key goes straight to the default handling.
        final View currentFocusView = this.getCurrentFocus();
        if (currentFocusView == null) {
            result = super.onKeyDown(keyCode, event);

        } else {
            final Object tag = currentFocusView.getTag();

            switch (keyCode) {

                //返回按钮,关闭页面
                case KeyEvent.KEYCODE_BACK: {
                    // Back closes the page directly; result stays true, so the key counts as
                    // handled.
                    finish();
                    break;
                }

                //上按键
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // Views tagged "start" or "only" consume Up, so focus cannot move above the
                    // first item.
                    if (tag != null && (tag.toString().equals("start") || tag.toString().equals("only"))) {
                        return result;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                //下按键
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // Views tagged "end" or "only" consume Down, so focus cannot move below the
                    // last item.
                    if (tag != null && (tag.toString().equals("end") || tag.toString().equals("only"))) {
                        return result;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                //左按键
                case KeyEvent.KEYCODE_DPAD_LEFT: {

                    //如果是用户信息页内的按钮
                    if (currentFocusView.getId() == R.id.user_info_fragment_exchange) {
                        findViewById(R.id.user_center_user).requestFocus();
                        return result;
                    }

                    //如果是观看记录内的项目
                    if (currentFocusView.getId() == R.id.item_watch_history_bg) {
                        findViewById(R.id.user_center_history).requestFocus();
                        return result;
                    }

                    //如果是订单记录内的项目
                    if (currentFocusView.getId() == R.id.item_order_history_bg) {
                        findViewById(R.id.user_center_order).requestFocus();
                        return result;
                    }

                    return super.onKeyDown(keyCode, event);
                }

                default: {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }

        return result;
    }


    /**
     * 切换Fragment
     *
     * @param index_fragment 想切换到的 Fragment Index
     */
    public void switchPage(final int index_fragment) {

        //当前是否已经在目标页面
        if (index_fragment == this.currentIndex) return;
        this.currentIndex = index_fragment;

        //修改导航按钮状态
        switchButtonState(this.currentIndex);

        //初始化FragmnetManager
        if (this.fragmentManager == null) {
            this.fragmentManager = this.getSupportFragmentManager();
        }

        //配置切换动作
        final FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();

        //隐藏所有可能代表的视图
        hideAllFragment(fragmentTransaction);

        //根据情况展示相应的视图
        switch (this.currentIndex) {

            case 1: {

                if (userInfoFragment == null) {
                    userInfoFragment = new UserInfoFragment();
                }

                // The tag lookup tells whether the fragment was already added to the manager: if
                // so it is shown again, otherwise it is added under its class's simple name.
                if (this.fragmentManager.findFragmentByTag(UserInfoFragment.class.getSimpleName()) != null) {
                    //展示
                    fragmentTransaction.show(userInfoFragment);
                } else {
                    //首次创建
                    fragmentTransaction.add(R.id.user_center_fragmentContainer, userInfoFragment, UserInfoFragment.class.getSimpleName());
                }

                break;
            }
            case 2: {

                if (orderHistoryFragment == null) {
                    orderHistoryFragment = new OrderHistoryFragment();
                }

                if (this.fragmentManager.findFragmentByTag(OrderHistoryFragment.class.getSimpleName()) != null) {
                    //展示
                    fragmentTransaction.show(orderHistoryFragment);
                } else {
                    //首次创建
                    fragmentTransaction.add(R.id.user_center_fragmentContainer, orderHistoryFragment, OrderHistoryFragment.class.getSimpleName());
                }
                break;
            }
            case 3: {

                if (watchHistoryFragment == null) {
                    watchHistoryFragment = new WatchHistoryFragment();
                }

                if (this.fragmentManager.findFragmentByTag(WatchHistoryFragment.class.getSimpleName()) != null) {
                    //展示
                    fragmentTransaction.show(watchHistoryFragment);
                } else {
                    //首次创建
                    fragmentTransaction.add(R.id.user_center_fragmentContainer, watchHistoryFragment, WatchHistoryFragment.class.getSimpleName());
                }
                break;
            }
            case 4: {
                if (feedBackFragment == null) {
                    feedBackFragment = new FeedBackFragment();
                }
                if (this.fragmentManager.findFragmentByTag(FeedBackFragment.class.getSimpleName()) != null) {
                    //展示
                    fragmentTransaction.show(feedBackFragment);
                } else {
                    //首次创建
                    fragmentTransaction.add(R.id.user_center_fragmentContainer, feedBackFragment, FeedBackFragment.class.getSimpleName());
                }
                break;
            }

        }

        //提交更换
        fragmentTransaction.commitNowAllowingStateLoss();

        // type is cleared before the click, because the click re-enters switchPage through onClick
        // and would otherwise repeat this step every time.
        if (type != null && type.equals("help")) {
            type = "";
            findViewById(R.id.user_center_feedback).performClick();
        }
    }


    /**
     * 切换按钮状态
     *
     * @param type_button 参数代表
     */
    public void switchButtonState(final int type_button) {

        //将所有导航按钮移除特殊背景
        findViewById(R.id.user_center_user).setBackgroundResource(0);
        findViewById(R.id.user_center_feedback).setBackgroundResource(0);
        findViewById(R.id.user_center_history).setBackgroundResource(0);
        findViewById(R.id.user_center_order).setBackgroundResource(0);

        //根据表类型给当前在使用的按钮添加特殊背景
        switch (type_button) {
            case 1: {
                findViewById(R.id.user_center_user).setBackgroundResource(R.drawable.user_center_button);
                break;
            }

            case 2: {
                findViewById(R.id.user_center_order).setBackgroundResource(R.drawable.user_center_button);
                break;
            }

            case 3: {
                findViewById(R.id.user_center_history).setBackgroundResource(R.drawable.user_center_button);
                break;
            }

            case 4: {
                findViewById(R.id.user_center_feedback).setBackgroundResource(R.drawable.user_center_button);
                break;
            }
        }

    }


    /**
     * 隐藏所有 Fragment
     */
    public void hideAllFragment(final FragmentTransaction fragmentTransaction) {

        if (userInfoFragment != null) {
            fragmentTransaction.hide(userInfoFragment);
        }

        if (orderHistoryFragment != null) {
            fragmentTransaction.hide(orderHistoryFragment);
        }

        if (watchHistoryFragment != null) {
            fragmentTransaction.hide(watchHistoryFragment);
        }

        if (feedBackFragment != null) {
            fragmentTransaction.hide(feedBackFragment);
        }

    }


    /**
     * 整个页面的按键点击回调
     *
     * @param v 按键View
     */
    @Override
    public void onClick(final View v) {
        // Only views with a tag switch pages, and the tag must parse as an integer.
        if (v.getTag() != null) {
            switchPage(Integer.parseInt(v.getTag().toString()));
        }
    }

    /**
     * 整个页面的按键焦点状态回调
     *
     * @param v        获得焦点的 View
     * @param hasFocus 是否获得焦点
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {

        if (v.getTag() != null && hasFocus) {

            //是否有焦点抖动问题
            if (pausedLock) {
                pausedLock = false;

                //控制焦点抖动问题
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Index 1, and 0 before any page is open, both fall to the default case
                        // and focus the user-info button.
                        switch (currentIndex) {

                            default: {
                                findViewById(R.id.user_center_user).requestFocus();
                                break;
                            }

                            case 2: {
                                findViewById(R.id.user_center_order).requestFocus();
                                break;
                            }

                            case 4: {
                                findViewById(R.id.user_center_feedback).requestFocus();
                                break;
                            }

                            case 3: {
                                findViewById(R.id.user_center_history).requestFocus();
                                break;
                            }

                        }
                    }
                }, 500);
            } else {
                int fragmentIndex = Integer.parseInt(v.getTag().toString());
                switchPage(fragmentIndex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Makes the first focus event after resuming go through the delayed focus-restore branch
        // in onFocusChange.
        this.pausedLock = true;
    }
}
