/*
 * An ImageButton whose image comes from a custom attribute read in the two-argument constructor,
 * the one used when inflating from XML. The three-argument constructor does no such loading. At
 * runtime the resource id is loaded through DrawableLoader, while the layout preview shows a
 * placeholder drawable found by name.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import resources.ResourceLookup;

import loaders.DrawableLoader;

public class SImageButton extends android.widget.ImageButton {

    private boolean drawableApplied = false;

    public SImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs, ResourceLookup.getStyleable("SImageButton"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        // A failed styleable lookup is logged, and no image is set from the custom attribute.
        if (a == null) {
            return;
        }

        int srcId = a.getResourceId(0, -1);
        a.recycle();

        // Without the attribute, nothing replaces the image the superclass set up.
        if (srcId == -1) {
            return;
        }

        // In the preview, the placeholder is found by name and set only if that lookup succeeds.
        if (isInEditMode()){
            Drawable drawable = null;
            try {
                drawable = getResources().getDrawable(ResourceLookup.getDrawableResource("empty_internal"));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            if (drawable != null) {
                this.setImageDrawable(drawable);
            }
        } else {
            // At runtime the attribute's resource id is loaded directly.
            this.setImageDrawable(DrawableLoader.load(getResources(), srcId));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
