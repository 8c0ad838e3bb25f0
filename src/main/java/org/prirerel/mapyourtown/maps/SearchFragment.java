/*
 * Search screen that pages between POI search, street search and search history in a ViewPager
 * with a SmartTabLayout strip. onAttach binds the host, which must be a BaseActivity implementing
 * SearchFragmentListener; onCreateView inflates the layout, installs a back key handler and calls
 * setupPager. The pages are registered with the host activity's fragment manager, so the refresh
 * and clear methods that BaseActivity calls find each page by exact class there and act only if it
 * exists. Pressing back or selecting the history page reports to the listener.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import resources.ResourceLookup;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import utils.TraceLog;

import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The host cast to the callback interface; used by the back handler and by the history page
	 * selection.
	 */
	private SearchFragmentListener listener;

	private Activity activity;
	private BaseActivity baseActivity;
	
	private SmartTabLayout tabLayout;
	
	private FragmentManager fragmentManager;

	private FragmentPagerItemAdapter pagerAdapter;
	/**
	 * Static, so it holds the pager of the most recently created view, shared across instances.
	 */
	static public ViewPager viewPager;
	
	private AddressFragment streetFragment;
	private PoiFragment poiFragment;

	private SearchHistoryFragment historyFragment;


	public interface SearchFragmentListener {
		void onSearchDismissed();

		void onHistoryTabSelected();
	}

	private DrawerLayout drawerLayout;

	private RelativeLayout mainLayout;


	/**
	 * Stores the host activity and its listener
	 */
    @Override
	public void onAttach(Activity activity) {

		
        super.onAttach(activity);
        this.activity = activity;
        // The host must be a BaseActivity; this cast throws ClassCastException before the listener
        // check below is reached.
        baseActivity = (BaseActivity) activity;

	      // This makes sure that the container activity has implemented
	      // the callback interface. If not, it throws an exception.
        try {
        	listener = (SearchFragmentListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement SearchFragmentListener");
        }

    }
    
    @Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  		
  		View view = null;
  		
		// Inflate view here
		try {
			// If this lookup or a later one fails, the trace is printed and any views already
			// found are kept. setupPager still runs, but it attaches the adapter only when both
			// the pager and the tab strip were found.
			view = inflater.inflate(ResourceLookup.layoutId("search_main"), container, false);
			
			view.setFocusableInTouchMode(true);
            // The view needs focus to receive the key events that the back handler below relies
            // on.
            view.requestFocus();
            view.setOnKeyListener( new View.OnKeyListener()
            {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // BACK is consumed on every key event for it, down and up alike, but only the
                    // key down acts, so one press pops and notifies once; other keys are passed on.
                    if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN )
                        return true;
                    // Popping inclusively with a null name clears every back stack entry. If there
                    // were any, BaseActivity's back stack listener sees the count reach zero and
                    // finishes the activity.
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        // Dump the stack back to the initial search fragment
                		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                		
                		// Notify listener that back button hit
                		listener.onSearchDismissed();
                		
                        return true;
                    } 
                    return false;
				}
            });
            

  			drawerLayout = (DrawerLayout) view.findViewById(ResourceLookup.id("mainDrawer")); 
  			mainLayout = (RelativeLayout) view.findViewById(ResourceLookup.id("mainLayout"));
  			
			viewPager = (ViewPager) view.findViewById(ResourceLookup.id("viewPager"));

			tabLayout = (SmartTabLayout) view.findViewById(ResourceLookup.id("smartTabLayout"));
			tabLayout.setViewPager(viewPager);
			
		} catch (ResourceLookup.ResourceNotFoundException e) {
			
			e.printStackTrace();
		}

		setupPager();
		
		return (view);
  		
  	}

    /**
     * BaseActivity calls this when tab 1 becomes current; it has no effect.
     */
    public void onTabSwitch() {
    }
    
    
    /**
     * The page order fixes the indices used later: 0 is POI, 1 is street and 2 is history, and the
     * page listener below treats 2 as history.
     */
    private void setupPager() {	

    	// Update search results views
		this.fragmentManager = baseActivity.getSupportFragmentManager();
		

		
		try {
				pagerAdapter =
						new FragmentPagerItemAdapter(fragmentManager, FragmentPagerItems.with(activity)
							.add(ResourceLookup.stringId("SearchPOI"), PoiFragment.class)
							.add(ResourceLookup.stringId("SearchStreet"), AddressFragment.class)
							.add(ResourceLookup.stringId("SearchHistory"), SearchHistoryFragment.class)
							.create());

			} catch (ResourceLookup.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			
			try {
			poiFragment = (PoiFragment) pagerAdapter.getPage(0);
			streetFragment = (AddressFragment) pagerAdapter.getPage(1);
			
			historyFragment = (SearchHistoryFragment) pagerAdapter.getPage(2);
			
			} catch (ClassCastException ex) {} // Pages of an unexpected type are left unset

			if (viewPager != null && tabLayout != null) {
				viewPager.setAdapter(pagerAdapter);

				tabLayout.setViewPager(viewPager);

				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int page) {
						pagerAdapter.getPage(page).isVisible();
						// History layout
						if (page == 2) {
							// The host routes this back to refreshHistory, which restarts the
							// history page's loader.
							listener.onHistoryTabSelected();
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});
			}
	  }
   
    
    /**
     * Reached after the map refreshes, through the host's onMapRefreshed; it restores the street
     * page's selection only if that page exists in the manager.
     */
    public void refreshStreetResults() {
        final Fragment streetFragment = findFragmentByClass(this.fragmentManager, AddressFragment.class);
        
        if (streetFragment != null)
        	((AddressFragment) streetFragment).restoreSelection();
        
}

	/**
	 * Reached through the host's onPoiRefresh; reloads the POI categories if the POI page exists.
	 */
	public void refreshPoiResults() {
		final Fragment poiFragment = findFragmentByClass(this.fragmentManager, PoiFragment.class);
		
		if (poiFragment != null)
			((PoiFragment) poiFragment).loadPoiCategories();
		
	}
    
    /**
     * Same exact-class, first-match search as BaseActivity's copy; returns null when the manager
     * has no fragments or none matches.
     */
    public Fragment findFragmentByClass(FragmentManager fm, Object fragmentClass) {
	    List<Fragment> fragments = fm.getFragments();
	    Fragment result = null;

	    if (fragments == null || fragments.isEmpty()) {
	        return null;
	    }
	    for (Fragment fragment : fragments) {
	    	if (fragment.getClass().equals(fragmentClass))
	    	{
	    		result = fragment;
	    		break;
	    	}     
	    }
	    return result;
	}
    
    /**
     * The host's onSearchBack lands here and clears the street page's selection.
     */
    public void clearStreetSearch() {
    	final Fragment streetFragment = findFragmentByClass(this.fragmentManager, AddressFragment.class);
    	if (streetFragment != null)
    		((AddressFragment) streetFragment).clearSelection();
    }
    
    /**
     * The host's onStreetRefresh lands here and confirms the street page's selection.
     */
    public void hideStreetSearch() {
    	final Fragment streetFragment = findFragmentByClass(this.fragmentManager, AddressFragment.class);
    	if (streetFragment != null)
    		((AddressFragment) streetFragment).confirmSelection();
    }
    
    /**
     * Restarts the history page's loader only when that page is present in the manager.
     */
    public void refreshHistory() {
        final Fragment historyFragment = findFragmentByClass(this.fragmentManager, SearchHistoryFragment.class);
        
        if (historyFragment != null)
        	((SearchHistoryFragment) historyFragment).restartLoader();
        
	}
    
	  @Override
	  public void onActivityCreated(Bundle bundle) {
	    super.onActivityCreated(bundle);
	  }
	  
	  @Override
	    public void onResume() {
	    	TraceLog.log("SearchFragment.onResume");
	        super.onResume();
	        
	    }

	@Override
	public void onClick(View v) {
		
	}
    
}
