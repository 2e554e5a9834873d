/*
 * Watches a stream of touch events for three pointers that all move mostly vertically by a set
 * distance, and starts a service when it sees that. handleGestureEvent sends each action to a
 * handler: down events record each pointer's start point in mInitPosition by pointer id, up events
 * remove it, and move events compare current points with those start points through
 * checkThreeFinger. Once a swipe is detected, mHasDetected makes every later event be ignored
 * until the next ACTION_DOWN, so one gesture fires at most once.
 */
package android.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.util.SparseArray;

import com.android.internal.R;

public class ThreeFingerSwipe {
    private static final boolean DEBUG = false;
    private static final String TAG = "ThreeFingerSwipe";
    private static final String PACK_NAME = "com.ape.screenshot";
    private static final String CLASS_NAME = PACK_NAME + ".TakeScreenshotService";
    private static final String THREE_FINGER_SWIPE_ACTION = "three_finger_swipe_action";

    private Context mContext;
    /**
     * Twice the status bar height in pixels; if that dimension were 24 px, each finger would have
     * to travel at least 48 px vertically.
     */
    private final int mSwipeDistanceThreshold;
    /**
     * Start point of each tracked pointer, keyed by pointer id rather than by index, because
     * indexes shift as other pointers go up and down.
     */
    private SparseArray<PointF> mInitPosition;
    /**
     * Set after a swipe is recognised and reset by clear(), which runs on ACTION_DOWN and on other
     * resetting actions.
     */
    private boolean mHasDetected;

    private enum MoveType {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NONE,
    }

    public ThreeFingerSwipe(Context context) {
        mContext = context;
        mHasDetected = false;
        mInitPosition = new SparseArray<PointF>();
        mSwipeDistanceThreshold = 2
            * context.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        log("mSwipeDistanceThreshold = " + mSwipeDistanceThreshold);
    }

    public void release() {
        clear();
    }

    private void log(String msg) {
        if (DEBUG) {
            android.util.Log.e(TAG, msg);
        }
    }

    public boolean handleGestureEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so the POINTER_DOWN and POINTER_UP cases match for
        // any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        whatHappend(event);

        // While a detection is latched, events other than ACTION_DOWN return false at once without
        // going through the switch or the filter.
        if (mHasDetected) {
            if (action == MotionEvent.ACTION_DOWN) {
                mHasDetected = false;
            } else {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture drops any start points left from an earlier gesture before
                // recording the first finger.
                clear();
                onPointDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointUp(event);
                break;
            case MotionEvent.ACTION_UP:
                onPointUp(event);
                clear();
                break;
            case MotionEvent.ACTION_MOVE:
                onPointUpdate(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                clear();
                break;
            // Any other action resets the tracking, so a later move cannot match start points that
            // are out of date.
            default:
                clear();
                break;
            }
        return filterUnnecessaryEvent(event);
    }

    public boolean filterUnnecessaryEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // True only for moves carrying three or more pointers; down, up and fewer-finger moves
        // give false.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() > 2)
            return true;

        return false;
    }

    private void onPointDown(MotionEvent event) {
        int pointIndex = event.getActionIndex();
        int pointId = event.getPointerId(pointIndex);

        log("onPointDown... pointIndex = " + pointIndex
                + ", pointId = " + pointId);
        // Stores the coordinates of the pointer that changed (the action index), not of pointer 0.
        PointF point = new PointF(event.getX(pointIndex), event.getY(pointIndex));
        mInitPosition.put(pointId, point);
    }

    private void onPointUp(MotionEvent event) {
        log("onPointUp... checkProcessedDown(event) = "
                + checkProcessedDown(event));
        // If the detector missed a pointer's down event, nothing is removed and the stored start
        // points stay as they were.
        if (!checkProcessedDown(event)) {
            return;
        }
        int pointId = event.getPointerId(event.getActionIndex());
        mInitPosition.remove(pointId);
    }

    private void onPointUpdate(MotionEvent event) {
        log("onPointUpdate checkProcessedDown(event) = "
                + checkProcessedDown(event));
        if (!checkProcessedDown(event)) {
            return;
        }
        int numPoints = event.getPointerCount();
        // With fewer than three pointers nothing is compared; with four or more the arrays reach
        // checkThreeFinger and fail its length check.
        if (numPoints < 3) {
            return;
        }
        PointF[] pNow = new PointF[numPoints];
        PointF[] pInit = new PointF[numPoints];
        for (int i = 0; i < numPoints; i++) {
            int pointId = event.getPointerId(i);
            pNow[i] = new PointF(event.getX(i), event.getY(i));
            // Never null here, because checkProcessedDown has just confirmed that every current
            // pointer id has a stored start.
            pInit[i] = mInitPosition.get(pointId);
        }
        checkThreeFinger(pInit, pNow);
    }

    private MoveType getMoveType(PointF p1, PointF p2) {
        float pY = p2.y - p1.y;
        float pX = p2.x - p1.x;
        float absY = Math.abs(pY);
        float absX = Math.abs(pX);

        // A move goes to one axis only when that axis strictly dominates; equal |dx| and |dy|,
        // including no movement at all, give NONE.
        if (pY < 0 && absX < absY) {
            return MoveType.UP;
        } else if (pY > 0 && absX < absY) {
            return MoveType.DOWN;
        } else if (pX < 0 && absY < absX) {
            return MoveType.LEFT;
        } else if (pX > 0 && absY < absX) {
            return MoveType.RIGHT;
        }
        return MoveType.NONE;
    }

    /**
     * Returns false as soon as any current pointer has no recorded down, for example when the
     * gesture started before this detector saw it.
     */
    private boolean checkProcessedDown(MotionEvent event) {
        int pointCount = event.getPointerCount();
        for (int i = 0; i < pointCount; i++) {
            int id = event.getPointerId(i);
            if (mInitPosition.get(id) == null) {
                return false;
            }
        }
        return true;
    }

    private void clear() {
        mInitPosition.clear();
        mHasDetected = false;
    }

    private void whatHappend(MotionEvent event) {
        int pointIndex = event.getActionIndex();
        int id = event.getPointerId(pointIndex);
        String loginfo = "";
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            loginfo = "ACTION_DOWN";
            break;
        case MotionEvent.ACTION_UP:
            loginfo = "ACTION_UP";
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            loginfo = "ACTION_POINTER_DOWN";
            break;
        case MotionEvent.ACTION_POINTER_UP:
            loginfo = "ACTION_POINTER_UP";
            break;
        case MotionEvent.ACTION_MOVE:
            loginfo = "ACTION_MOVE";
            break;
        case MotionEvent.ACTION_CANCEL:
            loginfo = "ACTION_CANCEL";
            break;
        default:
            break;
        }
        // Only produces output when DEBUG is on.
        log(id + " " + loginfo + " point count = " + event.getPointerCount());
    }

    private void checkThreeFinger(PointF[] pInit, PointF[] pNow) {
        log("pInit.length = " + pInit.length + ", pNow.length = " + pNow.length);
        if (pInit.length != 3)
            return;

        if (pInit.length != pNow.length)
            return;

        /**
         * 三根手指，向上或者向下滑动
         */
        boolean isSwipeUpOrDown = true;
        // Each finger is judged on its own, so a move of (100,500) to (110,440) counts as UP with
        // |dy| 60; the direction may differ between fingers as long as every one is vertical and
        // passes the threshold.
        for (int i = 0; i < pInit.length; i++) {
            MoveType type = getMoveType(pInit[i], pNow[i]);
            float absY = Math.abs(pNow[i].y - pInit[i].y);

            if (!(type == MoveType.UP || type == MoveType.DOWN)
                    || absY < mSwipeDistanceThreshold) {
                isSwipeUpOrDown = false;
            }
        }
        if (isSwipeUpOrDown) {
            log("三指或者以上, 向上或者向下滑动...");
            mHasDetected = true;
            // mHasDetected is set before the service starts, so the remaining moves of this
            // gesture return early in handleGestureEvent.
            takeScreenshot();
        }
    }

    private void takeScreenshot() {
        try {
            Intent intent = new Intent();
            // Uses an explicit component together with a custom action string, so the intent only
            // goes to the service named by the constants.
            intent.setComponent(new ComponentName(PACK_NAME, CLASS_NAME));
            intent.setAction(THREE_FINGER_SWIPE_ACTION);
            mContext.startService(intent);
        } catch (Exception e) {
            // A failure to start the service is swallowed, and it is only logged when DEBUG is on.
            log("ServiceNotFoundException... e = " + e);
        }
    }
}
