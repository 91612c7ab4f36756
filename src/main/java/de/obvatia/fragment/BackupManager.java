/*
 * Shows export and import screens as two tabs, each hosting a child fragment in its tab's content
 * container. onCreateView builds the tabs and adds the child fragments. onViewCreated registers
 * the tab listener and restores mCurrentTab, so setupTabs must run first because updateTab uses fm
 * and both fragments. Each tab change runs through updateTab, which hides one fragment, shows the
 * other and records the index. Touches on the TabHost also reach a gesture detector whose onFling
 * moves one tab left or right.
 */
package de.obvatia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.obvatia.tab.ExportVocabulary;
import de.obvatia.tab.ImportVocabulary;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.R;

public class BackupManager extends Fragment implements TabHost.OnTabChangeListener {

	private FragmentManager fm;
	private TabHost mTabHost;
	private View view;
	private static final String tabExport = "export";
	private static final String tabImport = "import";
    private Fragment fragmentExport;
    private Fragment fragmentImport;
    /**
     * 0 means export and 1 means import; it survives view recreation because
     * setRetainInstance(true) keeps this fragment instance.
     */
    private int mCurrentTab;
    /**
     * Flips on every ACTION_DOWN.
     */
    private boolean touchOn;
    private GestureDetectorCompat gDetector;
    /**
     * Set on a down, so only an up that follows a seen down calls performClick, and then just
     * once.
     */
    private boolean mDownTouch = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.tabs_2_items, container, false);
		
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		
		setupTabs();
		
		touchOn = false;
		gDetector = new GestureDetectorCompat(getActivity(), new MyGestureDetector());
		mTabHost.setOnTouchListener(onTouchListener);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps this instance and its fields, such as mCurrentTab, when the activity is recreated.
		setRetainInstance(true);
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		// Called directly because setCurrentTab fires no callback when the tab is already current.
		// This call still applies the hide/show for the restored tab.
		onTabChanged(mTabHost.getCurrentTabTag());
	}
	
	
	private void setupTabs() {

		// setup() must come before addTab for a TabHost found by id.
		mTabHost.setup();
		
		mTabHost.addTab(newTab(tabExport, R.string.backupmanager_tab_export, R.id.tab_1));
		mTabHost.addTab(newTab(tabImport, R.string.backupmanager_tab_import, R.id.tab_2));

		fm = getChildFragmentManager();
		fragmentExport = fm.findFragmentByTag(tabExport);
		fragmentImport = fm.findFragmentByTag(tabImport);

		// Create the tab fragments, unless a view made again finds them still held
		if (fragmentExport == null) {
			// Only the export tag is checked, so both child fragments are assumed to be either
			// present together or absent together.
			fragmentExport = new ExportVocabulary();
			fragmentImport = new ImportVocabulary();

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.tab_1, fragmentExport, tabExport);
			ft.add(R.id.tab_2, fragmentImport, tabImport);

			ft.commit();
		}

	}

	
	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
        Log.d("DEBUG", "buildTab(): tag=" + tag);

        // The tabs widget is passed only for layout parameters; with false the TabHost attaches
        // the indicator itself.
        View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab, (ViewGroup) view.findViewById(android.R.id.tabs), false);
        ((TextView) indicator.findViewById(R.id.text)).setText(labelId);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(indicator);
        // The content is the container view that the matching child fragment was added to.
        tabSpec.setContent(tabContentId);
        return tabSpec;
    }

	@Override
    public void onTabChanged(String tabId) {
        Log.d("DEBUG", "onTabChanged(): tabId=" + tabId);
        updateTab(tabId);
    }
	
	private void updateTab(String tabId) {

        FragmentTransaction fmt = fm.beginTransaction();

        // An unknown tag changes neither fragment nor mCurrentTab; the empty transaction is still
        // committed.
        if(tabExport.equals(tabId)) {
            mCurrentTab = 0;
            fmt.hide(fragmentImport);
            fmt.show(fragmentExport);
        } else if(tabImport.equals(tabId)) {
            mCurrentTab = 1;
            fmt.hide(fragmentExport);
            fmt.show(fragmentImport);
        }

        fmt.commit();
    }
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			// Gesture
			gDetector.onTouchEvent(event);

            switch (event.getAction()) {

	            case MotionEvent.ACTION_DOWN:	
	           
			    	touchOn = !touchOn;
			        v.invalidate();
			        mDownTouch = true;			      
			        // Returning true on the down keeps the rest of the gesture coming to this
			        // listener.
			        return true;
			        
			    case MotionEvent.ACTION_UP:
			    				    	
			    	if (mDownTouch) {
			    		
			    		mDownTouch = false;
			    		v.performClick();
	                    return true;
                    
                    }
			    	break;
	    
	            // Moves and other actions return false, but the detector above has already seen
	            // them.
	            default:
                                
	            	// pass on other events
	            	return false;
           
            }
            
            return false;
        
		}
	};			
		
	
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.i("motion", "onFling has been called!");
	        
			// Thresholds are in MotionEvent pixels. For example, a swipe from x=400 to x=250
			// covers 150 > 100; at a velocity of -800 (absolute 800 > 200) it counts as right to
			// left and opens the next tab.
			final float SWIPE_MIN_DISTANCE = 100; 
	        final float SWIPE_THRESHOLD_VELOCITY = 200; 
	    	final float MAX_Y_SKEWING = 300;
	    		    	
	        try {
	        		    	
		    	 // A swipe that drifts more than 300 pixels vertically is ignored.
		    	 if (Math.abs(e1.getY()-e2.getY()) > MAX_Y_SKEWING) {
		    		 return false;
		         }

        	  
	            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	
	                // Rechts nach links
	                Log.i("motion", "Right to Left");
	                
	                // The last index is tabCount-1, so a swipe on the last tab does nothing.
	                if(mTabHost.getCurrentTab() != mTabHost.getTabWidget().getTabCount()-1)
	                	mTabHost.setCurrentTab(mTabHost.getCurrentTab()+1);
	                
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE  && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	
	                // Links nach rechts
	                Log.i("motion", "Left to Right");
	            	if(mTabHost.getCurrentTab() != 0)
	            		mTabHost.setCurrentTab(mTabHost.getCurrentTab()-1);
	            
	            }
	            
	        } catch (Exception e) {
	            // nothing
	        }
	        
	        return false;
	        
	    } // End onFling


		@Override
		public void onLongPress(MotionEvent e) {

		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

	     	return super.onScroll(e1, e2, distanceX, distanceY);
	         
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}


}
