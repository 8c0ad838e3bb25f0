/*
 * Shows one level of an address search as a styled text bubble that animates in and out. The
 * constructor loads both animations and the grey text color. bindSearchBar then links click and
 * animation events to the search bar, while showText and setBubbleViewStyle change what the bubble
 * displays.
 */
package org.prirerel.mapyourtown.search.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import org.prirerel.views.STextView;

public class SearchBubble extends STextView {
		private final int greyColor;
		private final Animation hideAnimation;
		private final Animation showAnimation;
		/**
		 * Starts at 0, so a first call with style 0 returns early and keeps the inflated
		 * background and color.
		 */
		private int bubbleStyle = 0;

		public SearchBubble(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Look up the animation and text color resource ids; a failed lookup leaves the rest at 0
			int bubble_add_id = 0, bubble_del_id = 0, greyColorId = 0;
			try {
				bubble_add_id = ResourceLookup.getAnimationId("bubble_add");
				bubble_del_id = ResourceLookup.getAnimationId("bubble_del");
				greyColorId = ResourceLookup.getColorId("searchTxtGrey");
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
			showAnimation = AnimationUtils.loadAnimation(context, bubble_add_id);
			hideAnimation = AnimationUtils.loadAnimation(context, bubble_del_id);
			greyColor = getResources().getColor(greyColorId);
		}

		/**
		 * A click focuses the bar before telling it the bubble was clicked, and the bar receives
		 * the events of both animations, so this must run before showText if the bar is to see
		 * them.
		 */
		public void bindSearchBar(final SearchBar searchBar) {
			OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchBar.requestFocus();
                    searchBar.onBubbleClicked();
                }
            };
			setOnClickListener(listener);
			showAnimation.setAnimationListener(searchBar);
			hideAnimation.setAnimationListener(searchBar);
		}

		/**
		 * Style 1 gives the selected look and 2 the red look, both with white text; 0 and any
		 * other value give the grey rounded look. The style is recorded before the lookup, so a
		 * failed lookup is not retried for the same style.
		 */
		public void setBubbleViewStyle(int style) {
			if (bubbleStyle == style)
				return;
			else bubbleStyle = style;
			try {
				switch (style) {
				case 0:
					setBackgroundResource(ResourceLookup.getDrawableId("bubble_rounded"));
					setTextColor(greyColor);
					break;
				case 1:
					setBackgroundResource(ResourceLookup.getDrawableId("bubble_rounded_selected"));
					setTextColor(Color.WHITE);
					break;
				case 2:
					setBackgroundResource(ResourceLookup.getDrawableId("bubble_rounded_red"));
					setTextColor(Color.WHITE);
					break;
				default:
					setBackgroundResource(ResourceLookup.getDrawableId("bubble_rounded"));
					setTextColor(greyColor);
					break;
				}
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		public void showText(String text, boolean show, boolean hasText) {
			// Visibility changes at once; the chosen animation then plays the showing or hiding,
			// and without text any running animation is cleared instead.
			setVisibility(show ? VISIBLE : GONE);
			setText(text);
			if (hasText) startAnimation(show ? showAnimation : hideAnimation);
			else clearAnimation();
		}
}
