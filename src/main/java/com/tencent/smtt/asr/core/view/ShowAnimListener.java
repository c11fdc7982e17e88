package com.tencent.smtt.asr.core.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.tencent.smtt.asr.core.display.DensityUtil;

/**
 * On show, slides the dialog content up from 42dp below its rest position while fading it in, over
 * 670ms.
 */
class ShowAnimListener implements DialogInterface.OnShowListener {
    private final VoiceSearchDialog dialog;

    ShowAnimListener(VoiceSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        View v = this.dialog.getView();
        // Uses the owner's activity context, set in onAttach, so attachment must precede showing.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(v, "translationY", DensityUtil.dip2px(this.dialog.activityContext, 42), 0);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", 0, 1);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(670);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.play(slideUp).with(fadeIn);
        animSet.start();
    }

}
