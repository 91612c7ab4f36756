/*
 * Hosts a two-tab screen whose tabs show a download fragment and an upload fragment, switched by
 * tapping a tab or by a horizontal swipe on the tab host. onCreateView builds the tabs and adds
 * both fragments once, each to its own container, through the child fragment manager. Every tab
 * change then runs updateTab, which hides one fragment and shows the other in a single
 * transaction. mCurrentTab records the shown tab so onViewCreated can restore it when the view is
 * made again. Touches go through onTouchListener into a GestureDetectorCompat whose
 * MyGestureDetector turns flings into tab changes.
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

import de.obvatia.tab.Download;
import de.obvatia.tab.Upload;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.R;

public class WebAPI extends Fragment implements TabHost.OnTabChangeListener {

	/**
	 * Used both as tab tags and as fragment tags, so setupTabs can find fragments that already
	 * exist.
	 */
	private final static String tabDownload = "download";
	private final static String tabUpload = "upload";
	
	private TabHost mTabHost;
	private View view;
	/**
	 * 0 for download, 1 for upload; starts at 0.
	 */
	private int mCurrentTab;
    private FragmentManager fm;
    private Fragment fragmentDownload;
    private Fragment fragmentUpload;
    private GestureDetectorCompat gDetector;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
        view = inflater.inflate(R.layout.tabs_2_items, container, false);
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        setupTabs();
        touchOn = false;
        // Must exist before the touch listener is attached, because onTouch hands it every event.
        gDetector = new GestureDetectorCompat(getActivity(), new MyGestureDetector());
        mTabHost.setOnTouchListener(onTouchListener);

        return view;
	}
	
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		setRetainInstance(true);
		mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(mCurrentTab);
        // Called explicitly because setCurrentTab does not report a tab that is already current;
        // on first show, with tab 0, both fragments would otherwise stay visible.
        onTabChanged(mTabHost.getCurrentTabTag());
	}
	
	private void setupTabs() {
		// A TabHost found by id needs setup() before any addTab call.
		mTabHost.setup();
		mTabHost.addTab(newTab(tabDownload, R.string.webApi_tab_download, R.id.tab_1));
		mTabHost.addTab(newTab(tabUpload, R.string.webApi_tab_upload, R.id.tab_2));

		fm = getChildFragmentManager();
		fragmentDownload = fm.findFragmentByTag(tabDownload);
		fragmentUpload = fm.findFragmentByTag(tabUpload);
		// A view made again keeps the tab fragments that are still held
		if (fragmentDownload == null) {
			fragmentDownload = new Download();
			fragmentUpload = new Upload();

			FragmentTransaction fmt = fm.beginTransaction();
			fmt.add(R.id.tab_1, fragmentDownload, tabDownload);
			fmt.add(R.id.tab_2, fragmentUpload, tabUpload);
			fmt.commit();
		}
	}
	
	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
		Log.d("DEBUG", "buildTab(): tag=" + tag);
	        
		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab,
		        (ViewGroup)view.findViewById(android.R.id.tabs),
		        false);
		((TextView)indicator.findViewById(R.id.text)).setText(labelId);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		// The content id names the container holding that tab's fragment, tab_1 or tab_2.
		tabSpec.setContent(tabContentId);
			
		return tabSpec;
	}
	
	public void onTabChanged(String tabId) {
		Log.d("DEBUG", "onTabChanged(): tabId=" + tabId);
		updateTab(tabId);
	}
	
	/**
	 * Zeigt das Fragment des gewaehlten Tabs an und blendet das andere aus.
	 */
	private void updateTab(String tabId) { 
		FragmentTransaction fmt = fm.beginTransaction();

		// An unknown tag changes nothing; the empty transaction is still committed.
		if(tabDownload.equals(tabId)){
			mCurrentTab = 0;
			
			fmt.hide(fragmentUpload);
			fmt.show(fragmentDownload);
		}
		else if(tabUpload.equals(tabId)){
			mCurrentTab = 1;
			
			fmt.hide(fragmentDownload);
			fmt.show(fragmentUpload);
		}
		fmt.commit();
	}
	
	private boolean touchOn;
	private boolean mDownTouch = false;
	
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {		
		public boolean onTouch(View v, MotionEvent event) {
			// The detector's return value is ignored, so whether an event is consumed is decided
			// only by the switch below.
			gDetector.onTouchEvent(event);
			boolean retval = false;

            switch(event.getAction()) {
            
                case MotionEvent.ACTION_DOWN:
                	touchOn = !touchOn;
                	
                	v.invalidate();
                	mDownTouch = true;
                	// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
                	// listener, which the detector needs to see a fling.
                	retval = true; 
                	break;
               
                case MotionEvent.ACTION_UP:
                	// performClick runs only for an up that follows a down seen here; otherwise
                	// the case falls through to default and returns false.
                	if(mDownTouch) {
                		mDownTouch = false;
                		v.performClick();
                		retval = true;
		            	break;
		            } 

                default:
            }   
            return retval;
		}
	};
    
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{

	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	    {
	         return super.onScroll(e1, e2, distanceX, distanceY);
	    }
	    
        @Override
        public boolean onDown(MotionEvent e) {
                return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.i("motion", "onFling has been called!");

            // Distances are in pixels, velocities in pixels per second.
            final int SWIPE_MIN_DISTANCE = 100;
            final int SWIPE_THRESHOLD_VELOCITY = 200;
            final int MAX_Y_SKEWING = 300;
             

            try {
                // Mostly vertical moves are ignored: a fling that changes y by more than 300 px
                // switches no tab.
                if (Math.abs(e1.getY() - e2.getY()) > MAX_Y_SKEWING)
                    return false;                        

                // Example: start x 400 and end x 250 give a 150 px leftward move; with velocityX
                // -800 this moves to the next tab unless the last tab is already shown.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i("motion", "Right to Left");
                    if (mTabHost.getCurrentTab() == mTabHost.getTabWidget().getTabCount()-1) {
                            // Don't flip if at last tab
                            return false;
                    } else {
                        mTabHost.setCurrentTab(mTabHost.getCurrentTab() + 1);
                    }
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i("motion", "Left to Right");
                    if (mTabHost.getCurrentTab() == 0) {
                            // Don't flip if at first tab
                            return false;
                    } else {
                        mTabHost.setCurrentTab(mTabHost.getCurrentTab() - 1);
                    }
                }
            } catch (Exception e) {
                   
            }

            // Returns false in every case; the touch listener ignores the value anyway.
            return false;
        }

        public void onLongPress(MotionEvent e) {
           
        }

        public void onShowPress(MotionEvent e) {
           
        }

        public boolean onSingleTapUp(MotionEvent e) {
             return false;
        }
	}
}
