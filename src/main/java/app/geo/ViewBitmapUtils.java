package app.geo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Turns views into mapsforge bitmaps for map markers and balloons, and makes line paints.
 */
public final class ViewBitmapUtils {

	private ViewBitmapUtils() {}

	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}

	/**
	 * Lays the view out at its natural size and draws it into a bitmap. Null when the view has no
	 * size.
	 */
	public static Bitmap viewToBitmap(Context context, View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		if (width <= 0 || height <= 0) return null;
		view.layout(0, 0, width, height);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
	}

	public static Paint createStrokePaint(int color, float strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}
}
