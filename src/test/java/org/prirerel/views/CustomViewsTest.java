package org.prirerel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.helper.AssetTypefaceSpan;
import org.prirerel.mapyourtown.MainActivity;
import org.prirerel.mapyourtown.R;
import org.prirerel.view.DxTabHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomViewsTest {

    @Test
    public void viewsTakeFontAndImageFromAttributesAndTabsSwitchOnTap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The app's address page: its S* views carry no font attribute, so they fall back to
        // font_open_sans; the image buttons keep their android:src.
        View page = LayoutInflater.from(activity).inflate(R.layout.fragment_address, null);
        android.graphics.Typeface openSans = ResourcesCompat.getFont(activity, R.font.font_open_sans);
        assertNotNull(openSans);
        for (int id : new int[] {R.id.edtSearchCity, R.id.deleteCity, R.id.emptyElementCity}) {
            assertSame(openSans, ((TextView) page.findViewById(id)).getTypeface());
        }
        assertNotNull(((SImageButton) page.findViewById(R.id.clearSelect)).getDrawable());

        // The span puts the font on the paint and adds subpixel text, keeping the other flags.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        new AssetTypefaceSpan(activity, R.font.font_open_sans).updateDrawState(paint);
        assertSame(openSans, paint.getTypeface());
        assertTrue(paint.isAntiAlias() && paint.isSubpixelText());

        // sSrc replaces the standard image.
        SImageButton button = new SImageButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/clear_select")
                .addAttribute(R.attr.sSrc, "@drawable/to_maps_pin").build());
        assertTrue(((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(
                ((BitmapDrawable) activity.getDrawable(R.drawable.to_maps_pin)).getBitmap()));

        // A delete on an empty field also reaches key listeners as DEL down and up; not otherwise.
        ExtendedEditText edit = page.findViewById(R.id.srchBarEdit);
        List<Integer> keys = new ArrayList<>();
        edit.setOnKeyListener((v, code, event) -> !keys.add(code * 10 + event.getAction()));
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals(List.of(KeyEvent.KEYCODE_DEL * 10, KeyEvent.KEYCODE_DEL * 10 + 1), keys);
        edit.setText("a");
        keys.clear();
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertTrue(keys.isEmpty());

        // A tap in the drawn bar on the second tab shows the second child and tells the listener.
        DxTabHost tabs = new DxTabHost(activity, null);
        tabs.addView(new View(activity));
        tabs.addView(new View(activity));
        tabs.setLabels(new String[] {"Map", "Search"});
        int[] changed = new int[2];
        tabs.setOnTabChangedListener((newTab, oldTab) -> { changed[0] = newTab; changed[1] = oldTab + 10; });
        tabs.layout(0, 0, 300, 400);
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 10, 0));
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(1, tabs.getDisplayedChild());
        assertEquals(1, changed[0]);
        assertEquals(10, changed[1]);
    }
}
