/*
 * Coordinates an address search row made of a search bar, three level bubbles and two image
 * buttons, and tracks which level the user is on. The constructor resolves the bubble ids and the
 * host listener. onFinishInflate then finds the bar and the bubbles and binds each bubble to the
 * bar, and the first attach wires up the buttons. expandLevel and collapseLevel move the stored
 * position and the bar's hint together. Both buttons forward clicks to the host listener only
 * while the bar is enabled.
 */
package org.prirerel.mapyourtown.search;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import org.prirerel.mapyourtown.maps.AddressFragment.AddressFragmentListener;

import org.prirerel.mapyourtown.search.view.SearchBar;
import org.prirerel.mapyourtown.search.view.SearchBubble;

public class SearchFrame extends LinearLayout {
	/**
	 * Status value that getClearIcon and getToMapIcon treat as active; any other value selects the
	 * inactive drawable.
	 */
	private static final int ACTIVE = 1;

	private AddressFragmentListener listener;
	/**
	 * Set by onDetachedFromWindow so that the next attach skips reinstalling the buttons, then
	 * cleared again by that attach.
	 */
	private boolean detached = false;
	private boolean active;

	private SearchBubble[] bubbles;
    private SearchBar searchBar;
    /**
     * Index of the current bubble level; expandLevel sets it to the expanded index and
     * collapseLevel to one below the collapsed index.
     */
    private int position;

    private ImageView toMapButton;
    private ImageView clearButton;
    
    /**
     * Static, so every SearchFrame shares these, and each constructor overwrites them in city,
     * street, building order.
     */
    private static int[] bubbleIds;
    private static int bubbleCount;

    /**
     * A level is usable only when it indexes an existing bubble and the search bar is not locked;
     * both level methods do nothing otherwise.
     */
    private boolean isPositionEnabled( int position){
    	return (position >=0) && (position < bubbleCount) && !searchBar.isLocked();
    }
    
	/**
	 * Hides the bubble and moves the hint and position back one level; at position 0 the bubble is
	 * still hidden but the hint and position stay. For example, collapsing 2 leaves the bar
	 * hinting level 1 with position 1.
	 */
	public void collapseLevel( int position, String text, boolean hasText){
		if(isPositionEnabled(position)){
			bubbles[position].showText(text, false, hasText);
			if(position != 0){
				searchBar.setSearchBarHint(position-1);
				this.position = position-1;
			}
		}
	}

	public void deactivate() {
		active = false;
	}

	/**
	 * Shows the bubble and hints the next level, so expanding 0 stores position 0 and sets hint 1.
	 */
	public void expandLevel(int position, String filter, boolean hasText) {
		if (isPositionEnabled(position)) {
			bubbles[position].showText(filter, true, hasText);
			searchBar.setSearchBarHint(position + 1);
			this.position = position;
		}

	}

	/**
	 * Returns 0 instead of throwing when the drawable lookup fails.
	 */
	public int getClearIcon(int status) {
    	try {
    		if (status == ACTIVE)
    			return ResourceLookup.getDrawableId("clear_select");
    		return ResourceLookup.getDrawableId("clear_select_inactive");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
	public int getPosition() {
		return position;
	}
	public int getToMapIcon(int status){
		try {
			if (status == ACTIVE)
				return ResourceLookup.getDrawableId("to_maps_pin");
			return ResourceLookup.getDrawableId("to_maps_pin_inactive");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Starts the button in its inactive look and routes its clicks to ClearClickListener; a
	 * missing view is left alone, and a failed lookup skips the remaining steps.
	 */
	private void installClearButton() {
		try {
			this.clearButton = (ImageView) findViewById(ResourceLookup.getIdentifier("clearSelect"));
			if (this.clearButton != null)
				this.clearButton.setImageResource(ResourceLookup.getDrawableId("clear_select_inactive"));
			ClearClickListener clearClickListener = new ClearClickListener();
			if (clearButton!= null) clearButton.setOnClickListener(clearClickListener);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void installToMapButton() {
		try {
			this.toMapButton = (ImageView) findViewById(ResourceLookup.getIdentifier("searchToMap"));
			if ( this.toMapButton != null)
				this.toMapButton.setImageResource(ResourceLookup.getDrawableId("to_maps_pin_inactive"));
			SearchToMapClickListener searchToMapHandler = new SearchToMapClickListener();
			if (toMapButton != null) toMapButton.setOnClickListener(searchToMapHandler);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Buttons are installed only on the first attach and never in the layout editor; detached
        // marks a reattach that follows a detach.
        if(!isInEditMode() && !detached) {
        	installToMapButton();
    		installClearButton();
        }
		detached = false;
	}

    class ClearClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The rotation runs on every click, even when the bar is disabled and no callback
			// follows.
			v.animate().rotationBy(180).setDuration(300);
            if (searchBar.isEnabled() && listener!=null)
                listener.onSearchBack();
		}
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true ;
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        try {
        	int searchBarId = ResourceLookup.getIdentifier("srchBarEdit");
            searchBar = (SearchBar) findViewById(searchBarId);
            // Bar and bubbles are looked up here because child views exist only after inflation
            // finishes; each bubble forwards its clicks and animation events to the bar.
            searchBar.setParent(this);
            for(int i=0; i<bubbleCount; i++){
            	bubbles[i] = (SearchBubble) findViewById(bubbleIds[i]);
            	bubbles[i].bindSearchBar(searchBar);
            }
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Focus always goes to the search bar, whatever direction or rectangle is requested.
		return searchBar.requestFocus();
	}

	public void resetHint() {
        searchBar.setSearchBarHint(0);
	}

	/**
	 * Collapses the bubble at the stored position with empty text and an animation, which steps
	 * the position back one level as collapseLevel does; other positions are ignored.
	 */
	public void restoreBubble(){
		switch(getPosition()){
		case 1:
			collapseLevel(1,"",true);
			return;
		case 2:
			collapseLevel(2,"",true);
			return;
		case 3:
			collapseLevel(3,"",true);
			return;
		case 0:
			collapseLevel(0,"",true);
			return;
		default:
			return;
		}
	}

	public void setClear(int drawable) {
		if ( this.clearButton != null) this.clearButton.setImageResource(drawable);
	}

	public void setSearchBarState(boolean state) {
		// Only true has an effect; false leaves the frame unchanged.
		if (state) this.onSearchStarted();
	}
	public void setToMap(int drawable) {
		if (toMapButton != null) toMapButton.setImageResource(drawable);
	}

	public SearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
        try {
    		// A failed id lookup leaves the shared ids untouched and bubbles null.
    		bubbleIds = new int[] {
    				ResourceLookup.getIdentifier("srchCity"),
    			    ResourceLookup.getIdentifier("srchStreet"),
    			    ResourceLookup.getIdentifier("srchBuilding") };
    		bubbleCount = bubbleIds.length;
    		bubbles = new SearchBubble[bubbleCount];
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// The frame must be inflated with a context that implements AddressFragmentListener;
			// otherwise construction fails with a ClassCastException that names the context.
			listener = (AddressFragmentListener)context;
		} catch ( ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement AddressFragmentListener");
		}

	}

	public void onSearchStarted() {
	}

	class SearchToMapClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
            // Asks the host to refresh the street only while the bar is enabled.
            if (searchBar.isEnabled() && listener!=null)
                listener.onStreetRefresh();
		}
	}

}
