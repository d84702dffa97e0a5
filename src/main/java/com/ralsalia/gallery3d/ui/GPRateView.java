/*
 * A dismissable card asking the user to rate the app. The constructor inflates the card's layout
 * into this view, and onFinishInflate wires its close button and thumb-up area. show and hide
 * toggle visibility and turn touch interception on or off in the sibling view with id intercept,
 * so the screen underneath ignores touches while the card is up. Closing plays a shrink-and-fade
 * animation before hiding, while the thumb-up path opens the rate page and hides at once.
 */
package com.ralsalia.gallery3d.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.util.RateDialogTracker;
import com.ralsalia.gallery3d.util.RateUsHelper;
import com.ralsalia.gallery3d.util.LayoutUtil;
import com.ralsalia.gallery3d.util.ResUtil;

public class GPRateView extends FrameLayout implements View.OnClickListener {
    private ImageView closeButton;
    private View rateLayout;
    private View thumbUpLayout;
    private TextView descText;
    public GPRateView(Context context) {
        this(context, null);
    }

    public GPRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gp_rate, this);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        closeButton = (ImageView)findViewById(R.id.close);
        rateLayout = findViewById(R.id.lay);
        descText = (TextView) findViewById(R.id.tv_des);
        closeButton.setOnClickListener(this);
        thumbUpLayout = findViewById(R.id.thumb_up_lay);
        thumbUpLayout.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // The translations move the card's centre 16dp in from the screen's right edge and
                // to the height of the status bar plus half the action top margin. The new left
                // edge is screen width − 16dp − width/2, and scaling to 0.1 about the default
                // centre pivot keeps that centre. For example, on a 1080px screen where 16dp is
                // 48px, the centre ends at x = 1032.
                ObjectAnimator translationX = ObjectAnimator.ofFloat(this.rateLayout, "translationX", new float[]{LayoutUtil.getScreenWidth(getContext()) - this.rateLayout.getX() - ResUtil.dpToPx(16.0F) - this.rateLayout.getWidth() / 2});
                ObjectAnimator translationY = ObjectAnimator.ofFloat(this.rateLayout, "translationY", new float[]{-(this.rateLayout.getY() + this.rateLayout.getHeight() / 2 - LayoutUtil.getStatusBarHeight() - ResUtil.getDimension(R.dimen.action_margin_top) / 2)});
                ObjectAnimator alpha = ObjectAnimator.ofFloat(this.rateLayout, "alpha", new float[]{1.0F, 0.0F});
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.rateLayout, "scaleX", new float[]{0.1F});
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.rateLayout, "scaleY", new float[]{0.1F});
                AnimatorSet anim = new AnimatorSet();
                anim.setDuration(800L);
                anim.playTogether(new Animator[]{translationX, translationY, alpha, scaleX, scaleY});
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        GPRateView.this.setVisibility(GONE);
                        // Runs once the view is gone, so the card is reset before any later show;
                        // the intercept is then released as in hide.
                        LayoutUtil.resetViewProperties(GPRateView.this.rateLayout);
                        View interceptView = ((View) GPRateView.this.getParent()).findViewById(R.id.intercept);
                        if (interceptView instanceof InterceptFrameLayout) {
                            ((InterceptFrameLayout) interceptView).setIntercept(false);
                        }
                    }
                });
                anim.start();
                // The close is recorded as soon as the animation starts, not when it ends.
                RateDialogTracker.recordClose();
                break;
            case R.id.thumb_up_lay:
                RateUsHelper.openRatePage(getContext());
                Analytics.getInstance().logEvent("RateUs_Source", "source", "rate_us_dialog");
                // Hides without the closing animation.
                hide();
                break;
            default:
                break;

        }
    }

    public void show(){
        setVisibility(View.VISIBLE);
        descText.setText(ResUtil.getString(R.string.enjoy_app, ResUtil.getString(R.string.app_name)));
        // The view must have a parent. The intercept view is looked up among the parent's
        // descendants and is ignored unless it is an InterceptFrameLayout.
        View interceptView = ((View) this.getParent()).findViewById(R.id.intercept);
        if (interceptView instanceof InterceptFrameLayout) {
            ((InterceptFrameLayout) interceptView).setIntercept(true);
        }
    }

    public void hide(){
        setVisibility(View.GONE);
        View interceptView = ((View) this.getParent()).findViewById(R.id.intercept);
        if (interceptView instanceof InterceptFrameLayout) {
            ((InterceptFrameLayout) interceptView).setIntercept(false);
        }
    }
}
