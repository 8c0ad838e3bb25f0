/*
 * An EditText that sets its typeface in its constructor from a styleable array found by name. A
 * font resource at index 0 is loaded through TypefaceLoader; otherwise a font found by name is
 * used. The layout preview keeps the default typeface.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import resources.ResourceLookup;

import loaders.TypefaceLoader;

public class SEditText extends android.widget.EditText {

    public SEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = null;

        try {
            // A failed lookup is logged and leaves a null, which ends setup with the default
            // typeface.
            a = context.obtainStyledAttributes(attrs, ResourceLookup.getStyleable("SEditText"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (a == null) {
            return;
        }

        // -1 stands for an absent attribute.
        int fontNameId = a.getResourceId(0, -1);
        int fontTypeId = a.getResourceId(1, -1);
        int stylePricipal = a.getResourceId(2, -1);
        a.recycle();

        // Font loading is skipped in the layout editor's preview.
        boolean inEditMode = isInEditMode();

        if (fontNameId != -1) {
            if (!inEditMode){
                Typeface tf = TypefaceLoader.load(this.getContext(), fontNameId);
                setTypeface(tf);
            }
        } else {
            if (!inEditMode) {
                try {
                    // Fallback used when no font attribute is set. A failed name lookup is logged
                    // and the default typeface stays.
                    Typeface tf = TypefaceLoader.load(this.getContext(), ResourceLookup.getFontResource("font_open_sans"));
                    setTypeface(tf);
                } catch (ResourceLookup.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
