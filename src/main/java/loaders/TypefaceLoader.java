package loaders;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads a typeface from a font resource (res/font); the font is cached by ResourcesCompat.
 */
public final class TypefaceLoader {

    private TypefaceLoader() {}

    public static Typeface load(Context context, int fontId) {
        return ResourcesCompat.getFont(context, fontId);
    }
}
