/*
 * Draws a stroked white oval dot and animates both the dot and its host view between a resting and
 * a highlighted state. The constructor loads sizes and one shared duration from resources and
 * builds four animators. Two of them scale the host view itself, while the color and stroke
 * animators report to onAnimationUpdate, which writes their values into this drawable's paint and
 * invalidates the view. start and reverse drive all four together, so the dot grows, changes color
 * and thins its outline in step.
 */
package com.quarinia.audio.ui.anim;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.quarinia.audio.R;

public class AnimatedDotDrawable extends ShapeDrawable implements ValueAnimator.AnimatorUpdateListener {
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ValueAnimator colorAnimator;
    private ValueAnimator strokeAnimator;
    /**
     * Both must be non-null when the constructor runs, since initAnimators reads resources from
     * the context and targets the view.
     */
    private Context context;
    private View view;

    public AnimatedDotDrawable(Context context, View view) {
        super(new OvalShape());
        this.context = context;
        this.view = view;
        initAnimators();
    }

    private void initAnimators() {
        float startingStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.graph_dot_line_size);
        int dotSize = context.getResources().getDimensionPixelSize(R.dimen.graph_dot_size);
        int duration = context.getResources().getInteger(R.integer.graph_dot_animated_animation_duration);
        int dotPadding = context.getResources().getDimensionPixelSize(R.dimen.graph_dot_padding);
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(startingStrokeWidth);
        // Matches the start value of the color animator, so the first animated frame does not
        // jump.
        getPaint().setColor(Color.WHITE);
        setIntrinsicWidth(dotSize);
        setIntrinsicHeight(dotSize);
        setPadding(dotPadding, dotPadding, dotPadding, dotPadding);

        // These animators set the view's own scaleX and scaleY properties, so they need no update
        // listener here.
        scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.7f);
        scaleXAnimator.setDuration(duration);
        scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.7f);
        scaleYAnimator.setDuration(duration);
        colorAnimator = ValueAnimator.ofInt(ContextCompat.getColor(context, android.R.color.white), ContextCompat.getColor(context, R.color.ue_green));
        // Without ArgbEvaluator the two int colors would be interpolated as plain numbers, giving
        // unrelated colors midway.
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(duration);
        colorAnimator.addUpdateListener(this);
        // The outline narrows by one pixel over the animation, for example from 3 px to 2 px.
        strokeAnimator = ValueAnimator.ofFloat(startingStrokeWidth, startingStrokeWidth - 1);
        strokeAnimator.setDuration(duration);
        strokeAnimator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (animator == colorAnimator) {
            Integer newColor = (Integer) animator.getAnimatedValue();
            getPaint().setColor(newColor);
        } else if (animator == strokeAnimator) {
            Float newStrokeWidth = (Float) animator.getAnimatedValue();
            getPaint().setStrokeWidth(newStrokeWidth);
        }

        // Both listened animators call this on every frame, and changing the paint alone does not
        // trigger a redraw.
        view.invalidate();
    }

    public void start() {
        scaleXAnimator.start();
        scaleYAnimator.start();
        colorAnimator.start();
        strokeAnimator.start();
    }

    public void reverse() {
        scaleXAnimator.reverse();
        scaleYAnimator.reverse();
        colorAnimator.reverse();
        strokeAnimator.reverse();
    }
}
