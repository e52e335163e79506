/*
 * An ImageView that applies a ColorStateList tint as a color filter, using SRC_IN by default. The
 * tint comes from the tint XML attribute at construction or from setTint. It is recomputed
 * whenever the drawable state changes, for example on press, so stateful colors follow the view.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{

    private ColorStateList tint;
    private PorterDuff.Mode tintMode;

    public TintableImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.loadAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if (this.tint != null)
        {
            // Picks the color for the current drawable state; 0 is the fallback when no state in
            // the list matches.
            this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        if (context != null)
        {
            final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            // A Resources.NotFoundException leaves the tint as it was, and the attributes are
            // recycled in every case.
            try
            {
                final int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                ColorStateList colorStateList;
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute's own color value is used.
                if (resourceId != 0)
                {
                    colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                }
                else
                {
                    colorStateList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                }
                this.tint = colorStateList;
                this.applyTint();
            }
            catch (Resources.NotFoundException ex)
            {
            }
            finally
            {
                attributes.recycle();
            }
        }
    }

    /**
     * Passing null clears the color filter and keeps the new mode for later tints.
     */
    public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode)
    {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null)
        {
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), tintMode);
            // Forces a redraw with the new filter.
            this.invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A tint that does not vary by state needs no update when the state changes.
        if (this.tint != null && this.tint.isStateful())
        {
            this.applyTint();
        }
    }
}
