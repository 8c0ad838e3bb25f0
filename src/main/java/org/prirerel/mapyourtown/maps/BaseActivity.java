/*
 * Hosts a map page and a search page in a tab host, passes callbacks between the search, POI,
 * address, history and map fragments, and manages the one-time in-app purchase. onCreate inflates
 * the layout, finds the two fragments by id, starts on tab 0 and then sets up billing. Tab 0 is
 * the map and tab 1 the search screen, as updateVisibleFragments shows. The purchased flag lives
 * in the HistoryManager settings, which are loaded lazily wherever needed; each change the billing
 * callbacks make is saved and followed by recreating the activity.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.view.BannerView;
import org.prirerel.view.DxTabHost;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;

import listeners.MapListener;
import app.geo.AddressItem;
import app.geo.HistoryManager;
import helpers.RandomString;
import resources.ResourceLookup;
import items.ItemAdapter;
import location.LocationUpdateListener;
import utils.DeviceUtils;
import utils.TraceLog;

/*
 * Main activity hosting the map and search tabs. It contains the base logic
 * for displaying mapsforge type maps and taking care of the resources
 * for mapsforge.
 */
@SuppressLint({ "NewApi" })
public class BaseActivity extends AppCompatActivity implements
		DxTabHost.TabChangeListener,
		SearchFragment.SearchFragmentListener,
		PoiFragment.SearchFragmentListener,
		AddressFragment.AddressFragmentListener,
		SearchHistoryFragment.HistorySearchListener,
		ImprovedMapFragment.MapFragmentListener,
		ItemAdapter.ItemListener,
		LocationUpdateListener,
		MapListener {

	// Product ID of the in-app purchase, built from the app package name; both purchase checks
	// compare each purchase's SKUs against it with TextUtils.equals, and startPurchaseCheck buys
	// it.
	static final String PURCHASED_KEY = TownMapApplication.getAppPackage() + ".purchased";
	
	private FragmentManager fragmentManager;
	
	// Created in setupBilling near the end of onCreate; launchPurchaseFlow uses it, so it needs
	// onCreate to have reached that step.
	private BillingClient billingClient;
	
	// True on tablets; selectTab then shows the support action bar each time a tab is selected.
	private boolean showActionBar;

	// Persistent settings holding the purchased flag and a stored path; it may still be null, so
	// each reader loads it through HistoryManager.load first.
	private HistoryManager settings;


	private String sessionToken;

	
	private SearchFragment searchFragment;

	private ImprovedMapFragment mapFragment;


	private String filePath;

	private AdView adView = null;
	
	private boolean initialized = false;
	private boolean paused = false;
	
	// Minimum percentage of memory that must be available
	private final float memoryThresholdPercent = 5f;

	private BannerView banner = null;

	// Page 0 is the map and page 1 the search screen; the tab strip itself is hidden in onCreate.
	DxTabHost tabHost;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("BaseActivity", "onActivityResult("+requestCode+","+resultCode+","+data);

	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Default tab behavior
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    private void checkLowMemory() {
		// Check memory available
		long maxMemory = (Runtime.getRuntime().maxMemory());
		long totalMemory = Runtime.getRuntime().totalMemory();
		// The share of the maximum heap the runtime has not yet claimed counts as free. Example:
		// maxMemory 256 MB and totalMemory 245 MB give 1 - 245/256 ≈ 0.043, so 4.3 percent, which
		// is at or under the 5 percent threshold and triggers a GC request and a cache clear; at
		// 200 MB the figure is about 21.9 percent and nothing happens.
		float freeMemory = 1f - ((float) totalMemory / maxMemory);
		
		float freeMemoryPercent = freeMemory * 100f;
		if (freeMemoryPercent <= memoryThresholdPercent) {

			System.gc();
			clearImageCache();

		}
	}

	String mapLanguage = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		fragmentManager = getSupportFragmentManager();   

		showActionBar = DeviceUtils.isTablet();

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});


		// Close a duplicate instance started from the launcher
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			
			// Only a launcher MAIN intent on an instance that is not the task root counts as a
			// duplicate. finish() does not return early, so the rest of onCreate still runs.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
			{
				finish();
			}
			
		}

		// The mapsforge graphic factory has to exist before setContentView inflates the layout
		// that holds the map fragment.
		AndroidGraphicFactory.createInstance(getApplication());

		if (settings == null)
			settings = HistoryManager.load(this);

		// If any resource lookup in this block throws, control jumps to the catch and every later
		// step is skipped, including billing setup, so billingClient stays null.
		try {

			setContentView(ResourceLookup.layoutId("fragment_activity_main"));  

			tabHost = (DxTabHost) this.findViewById(ResourceLookup.id("tabs"));

			final String[] tabTitles = getResources().getStringArray(ResourceLookup.arrayId("tabs"));

			// Without labels the tab change listener is never registered, so onTabChanged does not
			// fire.
			if (tabTitles != null) {
				  tabHost.setLabels(tabTitles);
				  tabHost.setOnTabChangedListener(this);

				
			}


			
			// Both fragments are declared in the layout, so they exist once setContentView
			// returns; the later callbacks that forward to them rely on that.
			searchFragment = (SearchFragment) fragmentManager.findFragmentById(ResourceLookup.id("searchFragment"));
			mapFragment = (ImprovedMapFragment) fragmentManager.findFragmentById(ResourceLookup.id("mapFragment"));
						
			fragmentManager.addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {  
					
					// Emptying the back stack ends the activity. For example, SearchFragment's
					// back handler pops every entry, and the count then reaching zero finishes the
					// activity here.
					if(fragmentManager.getBackStackEntryCount() == 0) {
						finish();
					}
				}
			});
			
			// With the strip hidden, tabs are switched from code through selectTab.
			tabHost.setShowTabs(false);
			selectTab(0);
			
			getResources().getString(ResourceLookup.stringId("codedPublicKey"));

			TraceLog.log("MainActivity.onCreate","Creating IAB helper");

			setupBilling();


		} catch (ResourceLookup.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}	 
	} 

	@Override
	protected void onDestroy() {
		// Clear all of the image caches on quit. 
		AndroidResourceBitmap.clearResourceBitmaps();
		System.out.println("onDestroy() called");
		super.onDestroy();
		Log.d("BaseActivity", "Destroying helper.");

		
	}


	// Builds the billing client with a listener for new purchases, then connects. Once connected,
	// it reconciles the stored purchased flag with the purchases the store reports. A successful
	// update that contains a completed purchase of PURCHASED_KEY sets the flag, saves it and
	// recreates the activity, which runs onCreate and so this setup again.
	private void setupBilling() {

		billingClient = BillingClient.newBuilder(this)
		        .setListener(new PurchasesUpdatedListener() {
		          @Override
		          public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		        	  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
		        			    && purchases != null && containsPurchasedItem(purchases)) {
		        			  if (settings == null)
		        				  settings = HistoryManager.load(BaseActivity.this);
		        			  settings.purchased = true;
		        			  settings.save(BaseActivity.this);
		        			  restartActivity(BaseActivity.this);
		        	  }
		          }
		        })
		        .enablePendingPurchases()
		        .build();
		
		// Connect the billing client
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				
				// Check if product was already purchased
			    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			    	
			    	// Check if user purchased an item
			    	billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {

						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List list) {

				        	if (settings == null)
			    				settings = HistoryManager.load(BaseActivity.this);

			    			// Reconciliation works both ways: an empty owned list clears a stored
			    			// purchase, while a matching SKU below sets one. Each change is saved
			    			// and followed by a restart, so the new flag applies from a fresh
			    			// onCreate.
			    			if (list.size() == 0 && settings.purchased) {
			    				// App is not actually purchased! Reinstate ads anyway
			    				settings.purchased = false;
			    				settings.save(BaseActivity.this);
			    				restartActivity(BaseActivity.this);

			    				
			    			}
			    			// Each owned purchase is handled in turn. A completed but
			    			// unacknowledged one is acknowledged, and then all of its SKUs are
			    			// compared with PURCHASED_KEY.
			    			for (int i = 0; i < list.size(); i++) {
			    				

			    				// The acknowledgement result is not inspected.
			    				AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
			    					@Override
			    					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			    						
			    					}
			    				};
			    				// Acknowledge the purchase if it is still unacknowledged
			    				if (((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED && !((Purchase) list.get(i)).isAcknowledged()) {
			    						AcknowledgePurchaseParams acknowledgePurchaseParams =
			    								AcknowledgePurchaseParams.newBuilder()
			    								.setPurchaseToken(((Purchase) list.get(i)).getPurchaseToken())
			    								.build();
			    						billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener);

			    				}

			    				// Confirm purchase if list contains listed item
			    				ArrayList skuList = ((Purchase) list.get(i)).getSkus();
			    				for (int j = 0; j < skuList.size(); j++) {
			    					
			    					
			    					if (TextUtils.equals(PURCHASED_KEY, (CharSequence) skuList.get(j)))
			    					{
			    						
			    						// Testing the flag first stops an already recorded
			    						// purchase from restarting the activity on every
			    						// connection. Without it, each restart would connect,
			    						// match again and restart once more.
			    						if (settings.purchased == false) {
			    							// App needs restarting to remove ads
			    							settings.purchased = true;
				    						settings.save(BaseActivity.this);
			    							restartActivity(BaseActivity.this);

			    							
			    						}
			    						
			    					}
			    				}
			        				
			    				

			    			}
			    			
						}
			    		
			    	});

			    }
				
			}

			@Override
			public void onBillingServiceDisconnected() {
				
			}
		});

		
	}

	
	// recreate() destroys and rebuilds the activity; the new instance runs onCreate again, reloads
	// settings and builds a new billing client.
	public static final void restartActivity(Activity act){
        act.recreate();
	}

	// Returns true if the list holds a completed purchase of the app item
	private static boolean containsPurchasedItem(List purchases) {
		// Purchases not in the PURCHASED state, such as pending ones, are skipped, so only a
		// completed purchase of PURCHASED_KEY counts; the first matching SKU ends the search.
		for (Object item : purchases) {
			Purchase purchase = (Purchase) item;
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				continue;
			ArrayList skuList = purchase.getSkus();
			for (int j = 0; j < skuList.size(); j++) {
				if (TextUtils.equals(PURCHASED_KEY, (CharSequence) skuList.get(j)))
					return true;
			}
		}
		return false;
	}

	// Only the first BACK event of a press is handled. With search visible, it steps back inside
	// the POI screen or returns to the map tab, and it consumes the key. With the map visible or
	// no fragment manager, BACK finishes the activity, as HOME does, and the key still goes to
	// super. Visibility is judged only by the class of the first visible fragment in the manager's
	// list.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean mapVisible = false, searchVisible = false;
		event.getAction();
		int repeatCount = event.getRepeatCount();
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (repeatCount == 0)) {
			if (fragmentManager != null) {
				List visibleFrags = getVisibleFragments(this.fragmentManager);
				if (!visibleFrags.isEmpty() && visibleFrags.get(0) != null) {
				
					Class currentFragClass = visibleFrags.get(0).getClass();
					if (currentFragClass.equals(ImprovedMapFragment.class))
						mapVisible = true;
					else if (currentFragClass.equals(SearchFragment.class))
						searchVisible = true;
				}
				
				if (searchVisible) {
					// Check if any of the search fragments are visible
					Fragment placesFragment = findFragmentByClass(fragmentManager, PoiFragment.class);			
					if (placesFragment != null) {
						boolean searchLayoutVisible = ((PoiFragment) placesFragment).isPoiLayoutVisible();
						boolean searchResultsVisible = ((PoiFragment) placesFragment).isPoiDataLayoutVisible();
						boolean allResultsVisible = ((PoiFragment) placesFragment).isAllDataLayoutVisible();
						
						// Each of the three cases consumes the key. Results shown without the
						// category layout step back to it unless an item is selected. A category
						// layout over all results returns to the full type list. Anything else
						// leaves search for the map tab.
						if (!searchLayoutVisible && searchResultsVisible) {
							if (!((PoiFragment) placesFragment).isSelected()) // Only single listview displayed
								((PoiFragment) placesFragment).showPoiLayout();
							else// both results and points are showing
							{
								this.onSearchDismissed();

							}
							return true;
						} else if (searchLayoutVisible && allResultsVisible) {
							// Return to full results
							((PoiFragment) placesFragment).showPoiTypeLayout();
							return true;
						} 
						else {
							// Return to main view
							this.onSearchDismissed();
							return true;
						}
					} else {
						// Go to main tab
						this.onSearchDismissed();

						return true;
					}
				}
				else if (mapVisible)
				{
					// finish() does not return here, so super.onKeyDown still receives this BACK
					// event.
					finish();
					
				}

			}
			else
				finish();
				
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void selectTab(int index) {
		
		if (showActionBar) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
		
		tabHost.setCurrentTab(index);

		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Return to main tab
			selectTab(0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void clearImageCache() {
		AndroidGraphicFactory.clearResourceMemoryCache();
		
	}
    // After the system's low-memory callback, memory is only freed when checkLowMemory's own heap
    // estimate is at or under its threshold.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        checkLowMemory();
        
        
    }
	
    @Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The map fragment gets permission results before the default handling.
		mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/*
	 * Refresh the visible tab when the app comes back to foreground
	 */
    @Override
    protected void onResume() {
		TraceLog.log("BaseActivity.onResume");
		super.onResume();

		updateVisibleFragments();
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    

    
	// Keeps, in list order, the manager's fragments for which Fragment.isVisible is true. A null
	// or empty list yields the immutable Collections.emptyList, so callers must not add to the
	// result.
	public List getVisibleFragments(FragmentManager fragmentManager) {
		List<Fragment> allFragments = fragmentManager.getFragments();
	    if (allFragments == null || allFragments.isEmpty()) {
	        return Collections.emptyList();
	    }
	 
	    List<Fragment> visibleFragments = new ArrayList<Fragment>();
	    for (Fragment fragment : allFragments) {
	        if (fragment.isVisible()) {
	            visibleFragments.add(fragment);
	        }
	    }
	    return visibleFragments;
	}

	// Refreshes the fragment of the current tab: index 0 refreshes the map and index 1 notifies
	// the search fragment; any other index does nothing. Called on resume and after each real tab
	// change.
	public void updateVisibleFragments() {
		// Update the current tab
		int currentTab = tabHost.getCurrentTab();
		switch (currentTab) {
			case 0:
				mapFragment.onMapRefresh();
				break;
			case 1: searchFragment.onTabSwitch();

			break;

		}
		
	}
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
	}
	
	@Override
	protected void onStop() {  	
		
    	super.onStop();

    }
	
	@Override
	public void onLocationChanged(Location location) {
		mapFragment.onLocationChanged(location);

	}

	@Override
	public void onProviderDisabled(String provider) {
		
		mapFragment.onMapRefresh();

	}

	@Override
	public void onProviderEnabled(String provider) {
		mapFragment.onMapRefresh();

	}

	@Override
	public void onTabChanged(int newtab, int oldtab) {
		// Ignore when the tab didn't change
		if (oldtab == newtab)
			return;
		
		// Update the options menu
		if (DeviceUtils.isTablet()) {
			invalidateOptionsMenu();
		}
		
		updateVisibleFragments();
	}

	// Dismiss the search layouts, reverting to initial state
	@Override
	public void onSearchDismissed() {
		// Dismissal only switches back to the map tab; SearchFragment's back handler has already
		// popped the back stack before calling this.
		selectTab(0);
		
	}

	@Override
	public void onSearchBack() {

		searchFragment.clearStreetSearch();
		
	}

	@Override
	public void onPoiRefresh() {

		searchFragment.refreshPoiResults();
		
	}

	@Override
	public void onLocationSelected(String server, double lat, double lon) {
		mapFragment.showPlaceMarker(server, lat, lon);
	}

	@Override
	public void onMapUpdate() {
		mapFragment.onRouteDataChanged();

		
	}

	@Override
	public void onHistoryTabSelected() {
		searchFragment.refreshHistory();

		
	}

	@Override
	public void onMapRefreshed() {
		searchFragment.refreshStreetResults();
	}

	@Override
	public void onStreetRefresh() {
		searchFragment.hideStreetSearch();
	}

	@Override
	public void onPointSelected(AddressItem item) {
		this.selection = item;
	}

	AddressItem selection = null;
	ArrayList mapPositions = null;

	@Override
	public void onRegionChanged(AddressItem map, AddressItem city, AddressItem street, AddressItem building) {
		mapFragment.showSearchResult(map, city, street, building);

	}

	@Override
	public void onLayersChanged(ArrayList mapPositions) {
		this.mapPositions = mapPositions;
	}

	public boolean flag = false;

	@Override
	public void onMapRefresh() {
		mapFragment.onMapRefresh();
	}

	@Override
	public void onMapCleared() {
		// Clearing the map switches to tab 1, the search screen.
		selectTab(1);
	}

	@Override
	public void onPoiToggle(boolean checked) {
		mapFragment.onSearchStateChanged(checked);
	}

	/**
	 * Starts the purchase flow unless the app has already been purchased.
	 */
    void startPurchaseCheck() {

	    if (settings == null)
			settings = HistoryManager.load(this);

	    
    	
	    // Only an unpurchased app starts the flow. The outcome arrives later through the purchases
	    // listener set in setupBilling.
	    if (!settings.purchased) {
	    	sessionToken = new RandomString(36).generate();
	    	launchPurchaseFlow(this.PURCHASED_KEY);
	    }
    }

    // Get the path stored in settings
    public final File getPurchaseFile() {
		if (settings == null)
			settings = HistoryManager.load(this);
		
		// The path is read again from settings on each call and also kept in filePath.
		filePath = String.valueOf(settings.path);
		
		return new File(filePath);
				
				
	}

    // Returns the first fragment, in the manager's list order, whose runtime class equals
    // fragmentClass exactly; subclasses don't match, and the result is null when none matches.
    // fragmentClass must be a Class object, since nothing else ever equals one.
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
	
	// Queries store details for the single SKU as an in-app product, then launches the purchase
	// screen with the first detail returned. The purchase result reaches the listener built in
	// setupBilling. Exceptions thrown while the query is being built or sent are swallowed.
	public void launchPurchaseFlow(String SKU) {
		try {
			List<String> sku = new ArrayList<String>();
			sku.add(SKU);
			
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(sku).setType("inapp").build();
			billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {

				@Override
				public void onSkuDetailsResponse(BillingResult result, List details) {

					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					        .setSkuDetails((SkuDetails) details.get(0))
					        .build();
					billingClient.launchBillingFlow(BaseActivity.this, billingFlowParams).getResponseCode();
				}
				
			});

		} catch (Exception e) {
		}   
	}

	
}
