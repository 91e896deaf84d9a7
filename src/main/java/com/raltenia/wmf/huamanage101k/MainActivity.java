/*
 * Hosts four fragments in a ViewPager that four bottom tab TextViews control, and shows a dialog
 * with a web page when the user logs in for the first time. onCreate sets the layout. initViews
 * then finds the tabs, builds the fragment list and adapter, and styles the first tab.
 * showDisclaimer runs only when the Bean singleton reports a first login. A tab click moves the
 * pager, the pager's page-selected callback calls updateTabStyle, and that recolors every tab and
 * swaps its icon. The order of the fragment list gives the page index that onClick and
 * updateTabStyle both rely on.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragment.HomeFragment;
import app.fragment.HomeMenuFragment;
import app.fragment.RecordMenuFragment;
import app.fragment.SettingsFragment;

import com.raltenia.wmf.adapter.NoScrollViewPager;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主窗口界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private TextView fourthTab;

    private NoScrollViewPager viewPager;

    private MainPagerAdapter pagerAdapter;
    private HomeFragment homeFragment;
    private HomeMenuFragment listFragment;
    private RecordMenuFragment chatFragment;
    private SettingsFragment profileFragment;
    /**
     * MainPagerAdapter shares this list by reference. Index 0 to 3 here is the page number used by
     * onClick and updateTabStyle.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    private Bean bean;

    /**
     * Takes the Bean singleton at construction, before onCreate, so onCreate can read isFirstLogin
     * from it.
     */
    public MainActivity() {
        bean = Bean.getInstance();
    }

    /**
     * Loads a drawable and sets its bounds to its minimum size. setCompoundDrawables draws with
     * the drawable's existing bounds, so without setBounds the icon would have no area.
     */
    private Drawable loadTabIcon(int resId) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(this, resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    /**
     * Highlights one tab for a page index: the selected tab gets primaryColor and its "on" icon,
     * and the other three get gray text and their unselected icons. Only 0 to 3 are handled; any
     * other value leaves every tab as it was. Each call loads fresh drawables for all four tabs.
     */
    private void updateTabStyle(int position) {
        if (position == 0) {
            firstTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor));
            secondTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            thirdTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            fourthTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));

            firstTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_home_on), null, null);
            thirdTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_category), null, null);
            secondTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_post_off), null, null);
            fourthTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_profile), null, null);
        } else if (position == 1) {
            firstTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            secondTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor));
            thirdTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            fourthTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));

            firstTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_home_off), null, null);
            secondTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_post_on), null, null);
            thirdTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_category), null, null);
            fourthTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_profile), null, null);
        } else if (position == 2) {
            firstTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            secondTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            thirdTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor));
            fourthTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));

            firstTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_home_off), null, null);
            secondTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_post_off), null, null);
            thirdTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_category_on), null, null);
            fourthTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_profile), null, null);
        } else if (position == 3) {
            firstTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            thirdTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            secondTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.andes_gray_text));
            fourthTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor));

            firstTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_home_off), null, null);
            thirdTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_category), null, null);
            secondTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_post_off), null, null);
            fourthTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_profile_on), null, null);
        }
    }

    /**
     * 初始化窗口界面
     */
    private void initViews() {
        // 底部状态栏
        firstTab = (TextView) findViewById(R.id.first_tab);
        thirdTab = (TextView) findViewById(R.id.third_tab);
        secondTab = (TextView) findViewById(R.id.second_tab);
        fourthTab = (TextView) findViewById(R.id.fourth_tab);

        // 底部状态栏事件监听
        firstTab.setOnClickListener(this);
        thirdTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        fourthTab.setOnClickListener(this);

        // 页面显示
        viewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
        homeFragment = new HomeFragment();
        listFragment = new HomeMenuFragment();
        chatFragment = new RecordMenuFragment();
        profileFragment = new SettingsFragment();

        // 将页面添加到viewpager
        fragments.add(homeFragment);
        fragments.add(listFragment);
        fragments.add(chatFragment);
        fragments.add(profileFragment);

        // viewpager adapter
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);

        // 禁止滑动切换
        viewPager.setNoScroll(true);
        // With four pages, a limit of 4 keeps every page's view alive, since no page is more than
        // three away from another.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);

        //默认显示第一页
        viewPager.setCurrentItem(0);

        //默认显示第一个tab按钮
        firstTab.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor));
        firstTab.setCompoundDrawables(null, loadTabIcon(R.drawable.andes_tab_home_on), null, null);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Only onPageSelected reacts; it restyles the tabs from its position argument. The other
            // two are left empty.
            @Override
            public void onPageSelected(int position) {
                updateTabStyle(position);
            }
        });
    }

    /**
     * 显示免责声明
     */
    private void showDisclaimer() {
        // Touching outside does not close this dialog. The close text view dismisses it, and a
        // Dialog still cancels on the back key because setCancelable is not turned off.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(R.layout.layout_fragment);

        // 关闭
        TextView closeTextView = (TextView) dialog.findViewById(R.id.text_dialog_close);

        // 声明内容
        WebView webView = (WebView) dialog.findViewById(R.id.webview_dialog_content);
        // The content is a remote page loaded into the WebView, so what it shows depends on the
        // network when the dialog opens.
        webView.loadUrl("https://www.vendor.example/app/resources/disclaimer.html");

        closeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each tab id maps to the page index of its fragment in the list. Only the third tab also
        // calls onResume on chatFragment, after setCurrentItem.
        switch (v.getId()) {
            case R.id.first_tab:
                // Smooth-scrolls to page 0, and onPageSelected then restyles the tabs. Tapping the
                // tab of the page already shown changes nothing, because the pager reports a
                // selection only when the page changes.
                viewPager.setCurrentItem(0, true);
                break;

            case R.id.second_tab:
                viewPager.setCurrentItem(1, true);
                break;

            case R.id.third_tab:
                viewPager.setCurrentItem(2, true);
                // Runs the fragment's onResume code again on each tap of the third tab, even when
                // that page is already shown, since this line is outside the page-change path.
                chatFragment.onResume();
                break;

            case R.id.fourth_tab:
                viewPager.setCurrentItem(3, true);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, which looks up the tab and pager views in it.
        setContentView(R.layout.layout_main);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();

        //首次登录时，显示免责声明界面
        if (bean.isFirstLogin()) {
            showDisclaimer();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.logDebug("主界面销毁了");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first event of a back press finishes the activity with the bottom push
                // animation and consumes the event. Repeats from holding the key fall through to
                // the default handling.
                if (event.getRepeatCount() == 0) {
                    finish();
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            // Home and menu break out of the switch and return false, reporting the key as not
            // handled without calling the superclass.
            case KeyEvent.KEYCODE_HOME:
                //重写该方法，不处理事件拦截
                break;

            case KeyEvent.KEYCODE_MENU:
                //重写该方法，不处理事件拦截
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Serves the prebuilt fragments by index. The count and order come from the list passed in,
     * which is the activity's own list, not a copy.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The constructor replaces this empty list with the caller's list.
         */
        List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }
    }
}
