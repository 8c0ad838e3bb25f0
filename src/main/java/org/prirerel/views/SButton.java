/*
 * A Button that applies a typeface from its XML attributes. The styleable array is found by name,
 * a font resource at index 0 is loaded through TypefaceLoader, and without that attribute a font
 * found by name is used instead. Both constructors run the same loading.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import resources.ResourceLookup;

import loaders.TypefaceLoader;

public class SButton extends android.widget.Button {

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context, attrs);
    }

    public SButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTypeface(context, attrs);
    }

    /**
     * Load font attribute and set the typeface
     */
    private void loadTypeface(Context context, AttributeSet attrs) {
        TypedArray a = null;

        try {
            // A failed lookup is logged and leaves a null, so the return below keeps the default
            // typeface.
            a = context.obtainStyledAttributes(attrs, ResourceLookup.getStyleable("SButton"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (a == null) {
            return;
        }

        // Index 0 of the styleable holds the font resource; -1 marks it as absent.
        int fontNameId = a.getResourceId(0, -1);
        int fontTypeId = a.getResourceId(1, -1);
        int stylePricipal = a.getInt(2, -1);
        // All values are read before recycling, because a recycled array must not be used.
        a.recycle();

        // The layout editor's preview skips font loading and keeps the default typeface.
        boolean inEditMode = isInEditMode();

        if (fontNameId != -1) {
            if (!inEditMode){
                Typeface tf = TypefaceLoader.load(this.getContext(), fontNameId);
                setTypeface(tf);
            }
        } else {
            if (!inEditMode){
                try {
                    // Fallback used when no font attribute is given. If the name lookup fails, the
                    // default typeface stays.
                    Typeface tf = TypefaceLoader.load(this.getContext(), ResourceLookup.getFontResource("font_open_sans"));
                    setTypeface(tf);
                } catch (ResourceLookup.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
