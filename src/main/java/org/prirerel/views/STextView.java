/*
 * A TextView that picks its typeface while it is built: the constructor reads a font resource id
 * from its styled attributes, falls back to font_open_sans, and loads the font through
 * TypefaceLoader. Lookup failures are printed and leave the platform default typeface, and the
 * layout editor skips font loading.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import resources.ResourceLookup;

import loaders.TypefaceLoader;

/**
 * TextView whose typeface comes from the STextView styleable (index 0: font resource), like
 * SButton; without the attribute font_open_sans is used.
 */
public class STextView extends android.widget.TextView {

    public STextView(Context context) {
        this(context, null);
    }

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays null when the styleable cannot be resolved, and the view then keeps its default
        // typeface.
        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs, ResourceLookup.getStyleable("STextView"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (a == null) {
            return;
        }

        // -1 marks the attribute as absent; the array is recycled as soon as the one value is
        // read.
        int fontNameId = a.getResourceId(0, -1);
        a.recycle();

        // Preview rendering in the layout editor stops here, before any font file is loaded.
        if (isInEditMode()) {
            return;
        }

        try {
            Typeface tf = TypefaceLoader.load(getContext(), fontNameId != -1 ? fontNameId : ResourceLookup.getFontResource("font_open_sans"));
            setTypeface(tf);
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }
}
