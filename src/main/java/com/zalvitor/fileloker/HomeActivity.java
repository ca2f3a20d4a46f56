/*
 * Main screen with two swipeable pages, file lock and app lock, kept in step with a two-tab strip
 * so a tab click moves the pager and a swipe moves the tab highlight. On each resume it either
 * starts SetPatternActivity when no pattern is stored or shows a full-screen float window, and it
 * removes that window again on stop. Key events go first to the file-lock fragment while page 0 is
 * shown, and an unconsumed back press opens the exit dialog. A menu button offers dialogs for
 * changing the password and its hint.
 */
package com.zalvitor.fileloker;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.StringUtils;
import com.zalvitor.fileloker.applock.AppLockFragment;
import com.zalvitor.fileloker.basefloat.FullScreenTouchAbleFloatWindow;

public class HomeActivity extends FragmentActivity implements
        PasswordDialog.PasswordDialogListener, ExitAppDialog.ExitAppDialogListener {
    private static final String TAG = "HomeActivity";
    private ViewPager mViewPager;
    private MyTabWidget mTabView;
    private FileLockFragment mFileLockFragment;
    private ImageView mMenuView;
    private ExitAppDialog mExitAppDialog;
    private PatternHelper patternHelper;
    private FullScreenTouchAbleFloatWindow fullScreenTouchAbleFloatWindow;

    /**
     * init must run before initAboveFragment, because the tab listener and onPageSelected both use
     * mTabView, and the pager must exist before its adapter is built.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        patternHelper = new PatternHelper();
        // Built on the application context, so the window is not tied to this activity's window.
        fullScreenTouchAbleFloatWindow = new FullScreenTouchAbleFloatWindow(getApplicationContext());
        init();
        initAboveFragment();
        initActionBar();
    }

    private void init() {
        mTabView = findViewById(R.id.tab);
        // Backgrounds must be set before addTab, since addTab applies them only at the moment each
        // tab is added.
        mTabView.setTabStatusBg(R.drawable.tab_not_selected, R.drawable.tab_selected);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view.setText(R.string.file_lock);
        // Added first, this tab gets index 0 and starts highlighted.
        mTabView.addTab(view);
        TextView view1 = new TextView(this);
        view1.setGravity(Gravity.CENTER);
        view1.setTextColor(Color.BLACK);
        view1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view1.setText(R.string.app_lock);
        mTabView.addTab(view1);
        mTabView.setOnTabListener(new MyTabWidget.TabListener() {
            @Override
            public void onTabSelected(int position) {
                // Guard for the window between init and initAboveFragment, when the pager is not
                // yet assigned.
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(position);
                }
            }
        });
        // Created once and reused; onResume closes it if it was left open.
        mExitAppDialog = new ExitAppDialog(this, R.style.Theme_FileLoker_Dialog);
        mExitAppDialog.setExitAppDialogListener(this);
    }

    private void initAboveFragment() {
        mViewPager = findViewById(R.id.view_pager);
        // The adapter's constructor registers itself on mViewPager, so mViewPager must be assigned
        // first.
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown = " + event.toString());
        boolean consumed = false;
        // Only page 0 forwards keys, and only after the adapter has produced or restored the
        // fragment; on page 1 every back press goes straight to the exit dialog.
        if (mViewPager.getCurrentItem() == 0
                && mFileLockFragment != null) {
            consumed = mFileLockFragment.onKeyDown(keyCode, event);
        }
        if (!consumed && keyCode == KeyEvent.KEYCODE_BACK) {
            mExitAppDialog.show();
        }
        return consumed;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // A dialog still open from before the activity went to the background is closed so the
        // resume starts clean.
        if (mExitAppDialog != null && mExitAppDialog.isShowing()) {
            mExitAppDialog.dismiss();
        }
        // StringUtils.isEmpty is true for null or "", so a missing pattern sends the user to set
        // one; this check reruns on every resume, including the return from SetPatternActivity.
        if (StringUtils.isEmpty(patternHelper.getFromStorage())) {
            Log.d(TAG, "set pattern");
            SetPatternActivity.startAction(this);
        } else {
            Log.d(TAG, "show verify pattern");
            fullScreenTouchAbleFloatWindow.show();
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed only when showing, so the next onResume shows it again over the activity.
        if (fullScreenTouchAbleFloatWindow.getVisibility()){
            fullScreenTouchAbleFloatWindow.remove();
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onConfirmed() {

    }

    @Override
    public void onExitApp() {
        finish();
    }

    private void initActionBar() {
        mMenuView = findViewById(R.id.menu);
        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every click, with item ids 0 and 1.
                PopupMenu popupMenu = new PopupMenu(HomeActivity.this, v);
                popupMenu.getMenu().add(0, 0, 0, R.string.modify_password);
                popupMenu.getMenu().add(0, 1, 1, R.string.modify_password_tips);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any id other than 0 opens the hint dialog.
                        if (item.getItemId() == 0) {
                            new ModifyPwdDialog(HomeActivity.this).show();
                        } else {
                            new PwdTipsModifyDialog(HomeActivity.this).show();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }


    /**
     * Serves both pages and, as the pager's page-change listener, mirrors swipes onto the tab
     * strip.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
            mViewPager.setOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 give null, but getCount limits the pager to those two.
            Fragment fragment = null;
            if (position == 0) {
                fragment = Fragment.instantiate(getApplicationContext(), FileLockFragment.class.getName());
                // Kept so onKeyDown can forward keys to the page-0 fragment.
                mFileLockFragment = (FileLockFragment) fragment;
            } else if (1 == position) {
                fragment = Fragment.instantiate(getApplicationContext(), AppLockFragment.class.getName());
            }
            return fragment;
        }

        // Fragments restored after a recreation come back here without getItem.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof FileLockFragment) {
                mFileLockFragment = (FileLockFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void onPageSelected(int position) {
            // This also fires the tab listener, which asks the pager for the page it already
            // shows.
            mTabView.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
