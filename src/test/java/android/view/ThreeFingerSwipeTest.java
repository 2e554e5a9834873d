/*
 * Checks ThreeFingerSwipe's detection rules by feeding it synthetic touch sequences built with the
 * example's touch helper and reading service starts back from the shadow application. setUp gives
 * each test a fresh detector and a threshold of twice the status bar height in pixels. The tests
 * require that exactly three fingers moving at least that far vertically, up or down, send one
 * request per gesture. They also fix which events are swallowed, that cancel and release drop the
 * gesture, and that a failing start is not retried.
 */
package android.view;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.ThreeFingerSwipeExample.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreeFingerSwipeTest {
    private Application mApplication;
    private ThreeFingerSwipe mSwipe;
    /**
     * Vertical travel the tests treat as the exact trigger point: a move of mThreshold - 1 must
     * not fire, while mThreshold must.
     */
    private int mThreshold;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        mSwipe = new ThreeFingerSwipe(mApplication);
        mThreshold = 2 * mApplication.getResources().getDimensionPixelSize(
                com.android.internal.R.dimen.status_bar_height);
    }

    private boolean hand(int action, int pointers, float dx, float dy) {
        MotionEvent event = touch(action, pointers, dx, dy);
        boolean swallow = mSwipe.handleGestureEvent(event);
        event.recycle();
        return swallow;
    }

    /**
     * Every call opens a new gesture with ACTION_DOWN, then adds fingers 2 through pointers, all
     * at their start positions.
     */
    private void fingersDown(int pointers) {
        hand(ACTION_DOWN, 1, 0, 0);
        for (int i = 2; i <= pointers; i++) {
            hand(ACTION_POINTER_DOWN, i, 0, 0);
        }
    }

    /**
     * Consumes the oldest recorded start, so a second call returning null proves only one request
     * went out.
     */
    private Intent nextRequest() {
        return shadowOf(mApplication).getNextStartedService();
    }

    @Test
    public void swipeStartsOneScreenshotRequestPerGesture() {
        fingersDown(3);
        for (int i = 1; i <= 3; i++) {
            hand(ACTION_MOVE, 3, 0, i * mThreshold);
        }
        Intent request = nextRequest();
        assertEquals(new ComponentName("com.ape.screenshot",
                "com.ape.screenshot.TakeScreenshotService"), request.getComponent());
        assertEquals("three_finger_swipe_action", request.getAction());
        // Later moves past the threshold in the same gesture must not send a second request.
        assertNull(nextRequest());

        fingersDown(3);
        // A new ACTION_DOWN starts over, and an upward swipe of the same distance fires as well.
        hand(ACTION_MOVE, 3, 0, -mThreshold);
        assertNotNull(nextRequest());
        assertNull(nextRequest());
    }

    @Test
    public void swallowsMovesOfMoreThanTwoFingersUntilDetected() {
        assertFalse(hand(ACTION_DOWN, 1, 0, 0));
        assertFalse(hand(ACTION_MOVE, 1, 0, 5));
        assertFalse(hand(ACTION_POINTER_DOWN, 2, 0, 0));
        assertFalse(hand(ACTION_MOVE, 2, 0, 5));
        assertFalse(hand(ACTION_POINTER_DOWN, 3, 0, 0));
        // Moves are swallowed once three fingers are down, even before the threshold; after the
        // swipe is detected they pass on again.
        assertTrue(hand(ACTION_MOVE, 3, 0, 5));
        hand(ACTION_MOVE, 3, 0, mThreshold);
        assertFalse(hand(ACTION_MOVE, 3, 0, 2 * mThreshold));
    }

    @Test
    public void noRequestWithoutThreeFingersSwipingFarEnoughVertically() {
        fingersDown(3);
        // Sideways travel of 2 * mThreshold outweighs the vertical mThreshold, so neither the down
        // move nor the up move counts.
        hand(ACTION_MOVE, 3, 2 * mThreshold, mThreshold);
        hand(ACTION_MOVE, 3, 2 * mThreshold, -mThreshold);
        assertNull("mostly sideways", nextRequest());

        fingersDown(2);
        hand(ACTION_MOVE, 2, 0, 2 * mThreshold);
        assertNull("two fingers", nextRequest());

        fingersDown(4);
        hand(ACTION_MOVE, 4, 0, 2 * mThreshold);
        assertNull("four fingers", nextRequest());

        fingersDown(3);
        hand(ACTION_CANCEL, 3, 0, 0);
        hand(ACTION_MOVE, 3, 0, 2 * mThreshold);
        assertNull("cancelled", nextRequest());

        fingersDown(3);
        hand(ACTION_MOVE, 3, 0, mThreshold - 1);
        assertNull("short of twice the status bar height", nextRequest());
        hand(ACTION_MOVE, 3, 0, mThreshold);
        assertNotNull(nextRequest());
    }

    @Test
    public void failedStartIsSwallowedAndNotRetriedInTheSameGesture() {
        int[] starts = {0};
        // startService counts each call and then throws SecurityException; the test would fail if
        // that exception escaped handleGestureEvent.
        mSwipe = new ThreeFingerSwipe(new ContextWrapper(mApplication) {
            @Override
            public ComponentName startService(Intent service) {
                starts[0]++;
                throw new SecurityException("no screenshot app");
            }
        });
        fingersDown(3);
        hand(ACTION_MOVE, 3, 0, mThreshold);
        hand(ACTION_MOVE, 3, 0, 2 * mThreshold);
        // The second move is past the threshold again, yet only the first attempt may reach
        // startService.
        assertEquals(1, starts[0]);
    }

    @Test
    public void releaseDropsTheGestureInProgress() {
        fingersDown(3);
        mSwipe.release();
        // After release the three fingers are forgotten, so this move belongs to no three-finger
        // gesture.
        hand(ACTION_MOVE, 3, 0, 2 * mThreshold);
        assertNull(nextRequest());
    }
}
