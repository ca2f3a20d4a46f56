/*
 * Horizontal strip of equally wide tabs where exactly one tab carries the selected background.
 * Each added tab is tagged with its index; a click or setSelectedNavigationItem swaps the
 * backgrounds between the old and new index and reports the index to the listener. Background
 * resources must be set before tabs are added, since addTab applies them then.
 */
package com.zalvitor.fileloker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyTabWidget extends LinearLayout implements View.OnClickListener {

    private int mCurrentTab = 0;//默认第一个tab为当前tab
    private TabListener mTabListener;
    private Context mContext;
    /**
     * Next index to hand out; equals the number of tabs added.
     */
    private int mTabCount;
    private int mSelectBg;
    /**
     * Resource id 0 means unset, and every background change is skipped for that state.
     */
    private int mDefaultBg;


    public MyTabWidget(Context context) {
        super(context);
        init(context);
    }

    public MyTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(HORIZONTAL);
    }

    /**
     * 设置默认背景状态和选中背景状态
     *
     * @param defaultBg 默认背景状态
     * @param selectBg  选中背景状态
     */
    public void setTabStatusBg(int defaultBg, int selectBg) {
        mDefaultBg = defaultBg;
        mSelectBg = selectBg;
    }

    public void addTab(View tabView) {
        LinearLayout.LayoutParams layoutParams;
        // Only views without layout parameters get width 0 and weight 1, giving each an equal
        // share of the row.
        if (tabView.getLayoutParams() == null) {
            layoutParams = new LinearLayout.LayoutParams(
                    0, LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(0, 0, 0, 0);
            tabView.setLayoutParams(layoutParams);
        }
        tabView.setFocusable(true);
        tabView.setClickable(true);
        tabView.setOnClickListener(this);
        // The tag is the tab's index, read back in onClick; the third tab added gets 2.
        tabView.setTag(mTabCount);
        // Only the tab whose index equals mCurrentTab, the first one by default, starts
        // highlighted.
        if (mTabCount == mCurrentTab) {
            if (mSelectBg != 0)
                tabView.setBackgroundResource(mSelectBg);
        } else {
            if (mDefaultBg != 0)
                tabView.setBackgroundResource(mDefaultBg);
        }
        this.addView(tabView);
        mTabCount++;
    }

    /**
     * Runs even when the current tab is clicked again, so the listener is called once per click.
     */
    @Override
    public void onClick(View v) {
        // The tag holds the index set in addTab, which is also the child position, since addTab
        // appends with addView.
        int index = (Integer) v.getTag();
        if (mDefaultBg != 0) {
            // Clears the highlight on the old tab before moving the index.
            View currentTabView = getChildAt(mCurrentTab);
            currentTabView.setBackgroundResource(mDefaultBg);
        }

        mCurrentTab = index;
        if (mSelectBg != 0) {
            View newTabView = getChildAt(mCurrentTab);
            newTabView.setBackgroundResource(mSelectBg);
        }

        if (mTabListener != null) {
            mTabListener.onTabSelected(mCurrentTab);
        }
    }

    /**
     * 设置当前选中的tab
     *
     * @param index
     */
    public void setSelectedNavigationItem(int index) {
        // Same swap as onClick, driven by an index, so the index must be below the tab count or
        // getChildAt returns null.
        if (mDefaultBg != 0) {
            View currentTabView = getChildAt(mCurrentTab);
            currentTabView.setBackgroundResource(mDefaultBg);
        }

        mCurrentTab = index;

        if (mSelectBg != 0) {
            View newTabView = getChildAt(mCurrentTab);
            newTabView.setBackgroundResource(mSelectBg);
        }

        // Unlike a plain setter, this also notifies the listener.
        if (mTabListener != null) {
            mTabListener.onTabSelected(mCurrentTab);
        }
    }

    public void setOnTabListener(TabListener tabListener) {
        mTabListener = tabListener;
    }

    public interface TabListener {
        void onTabSelected(int index);
    }
}
