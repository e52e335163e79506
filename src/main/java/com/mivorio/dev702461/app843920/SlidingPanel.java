/*
 * A LinearLayout panel that slides up from the bottom of a RelativeLayout parent when expanded,
 * and slides down while fading out when collapsed. The slide length comes from the slideDuration
 * attribute, with a default of 300 ms, and the fade comes from R.anim.fade. setExpanded drives all
 * of it and ignores calls that do not change the state. SavedState parcels a single int after the
 * base view state.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration;
    private boolean expanded;
    /**
     * Loaded once and reused by every animated collapse.
     */
    private Animation fadeAnimation;

    /**
     * Sets GONE only when the slide-out ends, so the panel stays drawn while it moves.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {

        @Override
        public final void onAnimationEnd(final Animation animation)
        {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(final Animation animation)
        {
        }

    };

    public SlidingPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.duration = 300;
        this.expanded = false;
        this.fadeAnimation = null;
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        attributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setExpanded(final boolean expanded, final boolean animate)
    {
        // A repeated call with the current state does nothing, so a running animation is not
        // restarted.
        if (expanded != this.expanded)
        {
            TranslateAnimation translateAnimation = null;
            // False when no part of the view is visible. A collapse then skips animating and hides
            // the panel at once.
            final boolean onScreen = this.getLocalVisibleRect(new Rect());
            final AnimationSet set = new AnimationSet(true);
            this.expanded = expanded;
            if (this.expanded)
            {
                // dock the panel to the bottom of its parent
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                this.setLayoutParams(layoutParams);
                this.setVisibility(View.VISIBLE);
                if (animate)
                {
                    // Starts one panel height below its resting place and moves up to it; for
                    // example, a 120 px panel starts 120 px lower. Before the first layout
                    // getHeight is 0, so no movement shows.
                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, this.getHeight(), 0.0f);
                }
            }
            else if (animate && onScreen)
            {
                // Moves down by its own height while fading. The listener sits on the translation,
                // so GONE is applied once that finishes.
                translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.getHeight());
                translateAnimation.setAnimationListener(this.hideListener);
                set.addAnimation(this.fadeAnimation);
            }
            else
            {
                this.setVisibility(View.GONE);
            }
            // An expand without animation leaves this null, and so does an immediate hide, so
            // nothing is started.
            if (animate && translateAnimation != null)
            {
                set.addAnimation(translateAnimation);
                set.setDuration(this.duration);
                // The set was built with shared interpolation, so this interpolator and the
                // duration apply to the fade and the slide alike.
                set.setInterpolator(new AccelerateInterpolator(1.0f));
                this.startAnimation(set);
            }
        }
    }

    /**
     * The int is written after the superclass state and read back in the same order; the two
     * orders must stay matched.
     */
    static class SavedState extends BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR;
        int value;

        static
        {
            CREATOR = new Parcelable.Creator<SavedState>()
            {
                @Override
                public final SavedState createFromParcel(final Parcel parcel)
                {
                    return new SavedState(parcel);
                }

                @Override
                public final SavedState[] newArray(final int size)
                {
                    return new SavedState[size];
                }
            };
        }

        private SavedState(final Parcel parcel)
        {
            super(parcel);
            this.value = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.value);
        }
    }
}
