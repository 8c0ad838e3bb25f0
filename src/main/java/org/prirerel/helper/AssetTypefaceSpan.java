/*
 * Text span that switches measured and drawn text to a font resource loaded through
 * ResourcesCompat, with subpixel text enabled. Draw and measure updates apply the same typeface,
 * so layout widths match rendering. Parceling writes only the font id, not the context.
 */
package org.prirerel.helper;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.res.ResourcesCompat;

public class AssetTypefaceSpan extends MetricAffectingSpan implements ParcelableSpan {
   /**
    * Kept for the font lookup on every paint update and never written to the parcel.
    */
   private Context context;
   private final int fontId;

   public AssetTypefaceSpan(Context context, int fontId) {
      this.fontId = fontId;
      this.context = context;
   }

   private static void applyTypeface(Context context, Paint paint, int fontId) {
      paint.setTypeface(ResourcesCompat.getFont(context, fontId));
      // ORs the flag in, so flags already set on the paint are kept.
      paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
   }

   public int getSpanTypeIdInternal() {
      return 13;
   }

   public void writeToParcelInternal(Parcel parcel, int flags) {
      parcel.writeInt(this.fontId);
   }

   public int describeContents() {
      return 0;
   }

   public int getSpanTypeId() {
      return this.getSpanTypeIdInternal();
   }

   public void updateDrawState(TextPaint paint) {
      applyTypeface(this.context, paint, this.fontId);
   }

   public void updateMeasureState(TextPaint paint) {
      applyTypeface(this.context, paint, this.fontId);
   }

   public void writeToParcel(Parcel parcel, int flags) {
      this.writeToParcelInternal(parcel, flags);
   }
}
