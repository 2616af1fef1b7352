/*
 * Base for cloud pager pages that animates the page and the window's root view together whenever
 * its visibility actually changes. Showing the page plays the page's enter animation and the
 * root's exit animation, and hiding it does the reverse. The fade and slide animations are given
 * their 300 ms duration in every constructor and are left to subclasses.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.car.control.IPagerView;
import com.car.control.R;

public abstract class BaseCloudView extends IPagerView {

    protected AlphaAnimation fadeAnimation= new AlphaAnimation(1.0f,0.0f);
    /**
     * Slides from one full own height above into its resting position.
     */
    protected TranslateAnimation slideAnimation= new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
            Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0);

    Context context;
    public BaseCloudView(Context context) {
        super(context);
        this.context=context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initAnimations();
    }

    public void initAnimations(){
        fadeAnimation.setDuration(300);
        slideAnimation.setDuration(300);
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early when nothing changes keeps repeated calls with the same value from
        // replaying the animations.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        // The root view is animated alongside the page, with the opposite animation for each
        // direction.
        View rootView=getRootView();
        if(rootView!=null) {
            if (visibility == VISIBLE) {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
                startRootAnimation(rootView, R.anim.root_cloudview_exit);
            } else {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
                startRootAnimation(rootView, R.anim.root_cloudview_enter);
            }
        }
    }

    /**
     * The root view has no parent view to size the animation against, so once started (which
     * resets it) the animation is sized by the root itself.
     */
    private void startRootAnimation(View rootView, int animId) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), animId);
        rootView.startAnimation(animation);
        animation.initialize(rootView.getWidth(), rootView.getHeight(), rootView.getWidth(), rootView.getHeight());
    }

}
