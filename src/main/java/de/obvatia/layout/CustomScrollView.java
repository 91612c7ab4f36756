/*
 * A ScrollView that can hand every touch event to an optional gesture detector while still
 * scrolling normally. Once setDetector supplies a detector, dispatchTouchEvent feeds each event to
 * it first, then to the normal dispatch, and reports the event handled; onTouchEvent then just
 * returns true. Without a detector, onTouchEvent pairs a down with the following up and turns that
 * pair into a performClick call.
 */
package de.obvatia.layout;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private GestureDetectorCompat detector;
    private boolean touchOn = false;
    private boolean mDownTouch = false;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;
        if(detector != null) {
            detector.onTouchEvent(event);
            // Normal dispatch still runs so scrolling and child views keep working, but its return
            // value is ignored and the event is always claimed as consumed.
            super.dispatchTouchEvent(event);
            ret = true;
        } else {
            ret = super.dispatchTouchEvent(event);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs first so scrolling happens in every branch; its result is ignored.
        super.onTouchEvent(event);
        boolean callConsumed = true;
        if (detector != null) {
            // dispatchTouchEvent has already handed the event to the detector
            return callConsumed;
        } else
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // touchOn flips on each down press and invalidate requests a redraw.
                    touchOn = !touchOn;
                    invalidate();
                    // Records that a down reached this view, so the matching up can become a
                    // click.
                    mDownTouch = true;
                    return callConsumed;
                case MotionEvent.ACTION_UP:
                    // An up with no recorded down falls through and returns false.
                    if (mDownTouch) {
                        mDownTouch = false;
                        performClick();
                        return callConsumed;
                    }
            }
        return false;
    }

    @Override
    public boolean performClick() {
        // Reports the click as handled whatever the superclass returns.
        super.performClick();
        return true;
    }

    /**
     * Passing null returns both touch methods to their plain, detector-free behaviour.
     */
    public void setDetector(GestureDetectorCompat detector) {
        this.detector = detector;
    }
}
