package de.lanbevan.multioberhausen.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.lanbevan.multioberhausen.R;

/**
 * Hosts the four tab fragments in a ViewPager and shares one FAB and one bottom sheet among them.
 * The fragment that is currently selected decides how both of them behave.
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Called by SectionsPagerAdapter each time the fragment it treats as current changes.
	 */
	interface FragmentSelectionListener {
		public void onFragmentSelected(Fragment fragment);
	}
	
	/**
	 * Implemented by tab fragments that use the shared FAB and bottom sheet. When another kind of
	 * fragment is selected, both are left as the previous tab set them.
	 */
	interface FabBottomSheetHost {
		public boolean shouldShowFab();
		public void onFabShown(FloatingActionButton fab);
		public void onFabClicked(FloatingActionButton fab);
		public void setupBottomSheet(NestedScrollView bottomSheet, BottomSheetBehavior bottomSheetBehavior);
	}
	
	private SectionsPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private FloatingActionButton fab;
	private NestedScrollView bottomSheet;
	private BottomSheetBehavior bottomSheetBehavior;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Create the adapter that will return a fragment for each of the four
		// primary sections of the activity.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		// With four pages, a limit of 3 keeps every page created, so switching tabs never rebuilds
		// a fragment or rebinds its list.
		viewPager.setOffscreenPageLimit(3);
		
		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		// setup bottom sheet behavior
		bottomSheet = findViewById(R.id.bottomSheet);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		
		// setup the fab click handler
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click goes to whichever page is current when it happens. A page that is not
				// a FabBottomSheetHost ignores it.
				Fragment fragment = pagerAdapter.getCurrentFragment();
				if (fragment instanceof FabBottomSheetHost)
					((FabBottomSheetHost) fragment).onFabClicked(fab);
			}
		});
		
		// A handler for fragment changes, registered on the pager adapter.
		// We use this to either setup the fragment's FAB click behavior or to hide it.
		pagerAdapter.setFragmentListener(new FragmentSelectionListener() {
			private final FloatingActionButton.OnVisibilityChangedListener visibilityListener = new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onShown(FloatingActionButton fab) {
					Log.d("FAB", "shown");
				}
				
				@Override
				public void onHidden(FloatingActionButton fab) {
					Log.d("FAB", "hidden");
				}
			};
			
			@Override
			public void onFragmentSelected(Fragment fragment) {
				// reset bottom sheet listener
				bottomSheetBehavior.setBottomSheetCallback(null);
				
				CoordinatorLayout.Behavior layoutBehavior = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
				
				// Only host fragments touch the FAB and the sheet. For any other fragment, only
				// the sheet listener reset above takes effect.
				if (fragment instanceof FabBottomSheetHost) {
					FabBottomSheetHost delegate = (FabBottomSheetHost) fragment;
					if (delegate.shouldShowFab()) {
						if (layoutBehavior instanceof FloatingActionButton.Behavior)
							((FloatingActionButton.Behavior) layoutBehavior).setAutoHideEnabled(true);
						// onFabShown is called only on this path. The other path passes
						// visibilityListener, which only logs.
						delegate.onFabShown(fab);
					}
					else {
						if (layoutBehavior instanceof FloatingActionButton.Behavior)
							((FloatingActionButton.Behavior) layoutBehavior).setAutoHideEnabled(false);
						fab.hide(visibilityListener);
					}
					// Runs for every host fragment, whether or not the FAB is shown, so each tab
					// puts the shared sheet into its own state.
					delegate.setupBottomSheet(bottomSheet, bottomSheetBehavior);
				}
			}
		});
	}
	
	/**
	 * Remembers the fragment passed to setPrimaryItem(ViewGroup, int, Object), so the FAB handler and the
	 * listener can reach the page on screen.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private Fragment currentFragment;
		private FragmentSelectionListener listener;
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public Fragment getCurrentFragment() {
			return currentFragment;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The listener fires only when the object changes, not on repeated calls for the same
			// page. It is notified before the superclass call.
			if (getCurrentFragment() != object) {
				currentFragment = (Fragment) object;
				if (listener != null)
					listener.onFragmentSelected(currentFragment);
			}
			
			super.setPrimaryItem(container, position, object);
		}
		
		public void setFragmentListener(FragmentSelectionListener listener) {
			this.listener = listener;
		}
		
		@Override
		public Fragment getItem(int position) {
			// The order of positions must match the titles in getPageTitle() and the count of 4 in getCount(). Any
			// position other than 0 to 3 gets a new EmergencyFragment.
			switch (position) {
				case 0:
					return ArticlesFragment.newInstance();
				case 1:
					return ChatFragment.newInstance();
				case 2:
					return EmergencyFragment.newInstance();
				case 3:
					return MultipassFragment.newInstance();
				default:
					return EmergencyFragment.newInstance();
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.tab_articles);
				case 1:
					return getString(R.string.tab_chat);
				case 2:
					return getString(R.string.tab_emergency);
				case 3:
					return getString(R.string.tab_multipass);
			}
			// Returns no title for positions outside 0 to 3.
			return null;
		}
		
		@Override
		public int getCount() {
			return 4;
		}
	}
	
}
