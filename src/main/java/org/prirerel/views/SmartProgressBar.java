package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A centred spinning progress indicator that can instead show an empty-list message with an image
 * above it. It starts hidden; show (start) shows the spinner, showEmpty the message, hide (stop)
 * hides both.
 */
public class SmartProgressBar extends LinearLayout {

    private final ProgressBar spinner;
    private final TextView emptyText;

    public SmartProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        emptyText = new TextView(context);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(GONE);
        addView(emptyText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /** Shows the spinner in place of any empty message. */
    public void show() {
        emptyText.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** True while the spinner (not the empty message) is shown. */
    public boolean isShowing() {
        return getVisibility() == VISIBLE && spinner.getVisibility() == VISIBLE;
    }

    public void start() {
        show();
    }

    public void stop() {
        hide();
    }

    public boolean isRunning() {
        return isShowing();
    }

    /** The text and image (drawable id, 0 for none) showEmpty shows. */
    public void setEmptyMessage(String message, int drawableId) {
        emptyText.setText(message);
        emptyText.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    public void showEmpty() {
        spinner.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
