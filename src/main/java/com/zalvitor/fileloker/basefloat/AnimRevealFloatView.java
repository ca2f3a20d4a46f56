/*
 * Floating panel in wrap-content touchable mode, pinned to the right edge and centred vertically,
 * that reveals itself by widening its inner LinearLayout. The outer RelativeLayout is set to 120dp
 * in a posted runnable, and 10ms after that the inner layout is animated from 36dp to 120dp over
 * one second. Failure to add the window is shown to the user as a toast.
 */
package com.zalvitor.fileloker.basefloat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.SizeUtils;

public class AnimRevealFloatView extends AbsFloatBase {
    private final LinearLayout lLRoot;

    public AnimRevealFloatView(Context ct) {
        super(ct);
        mViewMode = WRAP_CONTENT_TOUCHABLE;
        mGravity = Gravity.END | Gravity.CENTER_VERTICAL;
        inflate(R.layout.main_layout_anim_reveal_window);
        RelativeLayout rLRoot = findView(R.id.rlRoot);
        lLRoot = findView(R.id.lLRoot);
        // Sizes are changed in a runnable posted to the root view rather than directly in the
        // constructor; the outer width is set to the final 120dp first so the inner layout has
        // room to grow.
        rLRoot.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = rLRoot.getLayoutParams();
                params.width = SizeUtils.dp2px(ct, 120);
                rLRoot.setLayoutParams(params);//改变根布局大小
                lLRoot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = lLRoot.getLayoutParams();
                        // Both ends come from SizeUtils.dp2px, so the pixel range follows the
                        // screen density.
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(SizeUtils.dp2px(ct, 36), SizeUtils.dp2px(ct, 120));
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Each animation frame writes the new width into the same params
                                // object and re-applies it, which requests a new layout.
                                params.width = (int) animation.getAnimatedValue();
                                lLRoot.setLayoutParams(params);
                            }
                        });
                        valueAnimator.setDuration(1000);
                        valueAnimator.start();
                    }
                },10);//延时改变linearlayout大小
            }
        });
    }

    @Override
    protected void onAddWindowFailed(Exception e) {
        // Shows the exception's localized message, for example when the overlay permission is
        // missing.
        Toast.makeText(mContext,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
    }
}
