package org.prirerel.mapyourtown.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import org.prirerel.mapyourtown.search.SearchFrame;
import org.prirerel.views.ExtendedEditText;

/**
 * The edit field of a SearchFrame. Its hint names the level to search next (city, street,
 * building), and it stays locked while a bubble animation it listens to runs.
 */
public class SearchBar extends ExtendedEditText implements Animation.AnimationListener {

    private static final String[] HINTS = {"search_city_hint", "search_street_hint", "search_building_hint"};

    // The frame that holds this bar and its bubbles.
    private SearchFrame parent;
    private int runningAnimations = 0;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(SearchFrame parent) {
        this.parent = parent;
    }

    public boolean isLocked() {
        return runningAnimations > 0;
    }

    /** Shows the hint of the level; past the last level the hint is empty. */
    public void setSearchBarHint(int level) {
        try {
            setHint(level >= 0 && level < HINTS.length ? getResources().getString(ResourceLookup.getStringId(HINTS[level])) : "");
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** A bubble was clicked after focusing this bar: opens the keyboard on it. */
    public void onBubbleClicked() {
        setSelection(length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this, 0);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        runningAnimations++;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (runningAnimations > 0) runningAnimations--;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
