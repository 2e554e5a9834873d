/*
 * Drives ThreeFingerSwipe under Robolectric the way an input path would: one, two, then three
 * fingers go down, the three move down in 40 px steps, then lift one by one, and the swallow or
 * pass-on result of each event is printed. The shadow application is then asked for the first
 * started service, which is where a screenshot request shows up.
 */
package android.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the framework's input path: it creates the detector, hands it each event of a
 * three-finger swipe down, and prints what the caller would do with each event and the
 * screenshot request that went out. Run it with mvn -q test -Dtest=ThreeFingerSwipeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeFingerSwipeExample {

    /**
     * Builds a touch event of the given pointers; pointer i has id i and stands at
     * (100 + 100 * i + dx, 400 + dy). A pointer down or up acts on the last pointer.
     */
    static MotionEvent touch(int action, int pointers, float dx, float dy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i + dx;
            coords[i].y = 400 + dy;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Pointer actions carry the index of the finger that changed in the bits above the
            // shift; pointers - 1 picks the last one, so the third finger going down is sent as
            // index 2.
            action |= (pointers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // Times, meta and button state, device id, edge flags and flags are all zero and both
        // precisions are 1; only the touchscreen source is set.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void hand(ThreeFingerSwipe swipe, String name, MotionEvent event) {
        boolean swallow = swipe.handleGestureEvent(event);
        System.out.println(name + " with " + event.getPointerCount() + " finger(s): "
                + (swallow ? "swallow" : "pass on"));
        // The event goes back to the pool here, so nothing may read it after handleGestureEvent
        // returns.
        event.recycle();
    }

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        ThreeFingerSwipe swipe = new ThreeFingerSwipe(application);

        hand(swipe, "down", touch(MotionEvent.ACTION_DOWN, 1, 0, 0));
        hand(swipe, "pointer down", touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 0));
        hand(swipe, "pointer down", touch(MotionEvent.ACTION_POINTER_DOWN, 3, 0, 0));
        // Moves land 40, 80, 120 and 160 px below the start; which one, if any, triggers depends
        // on the threshold the detector derives on this device.
        for (int dy = 40; dy <= 160; dy += 40) {
            hand(swipe, "move by " + dy + " px", touch(MotionEvent.ACTION_MOVE, 3, 0, dy));
        }
        hand(swipe, "pointer up", touch(MotionEvent.ACTION_POINTER_UP, 3, 0, 160));
        hand(swipe, "pointer up", touch(MotionEvent.ACTION_POINTER_UP, 2, 0, 160));
        hand(swipe, "up", touch(MotionEvent.ACTION_UP, 1, 0, 160));
        // release drops any gesture still in progress; here every finger is already up.
        swipe.release();

        // getNextStartedService consumes one recorded start and returns null when none remain, so
        // only the first request is printed.
        Intent request = shadowOf(application).getNextStartedService();
        System.out.println("screenshot request: " + (request == null ? "none"
                : request.getComponent().flattenToShortString() + " " + request.getAction()));
    }
}
