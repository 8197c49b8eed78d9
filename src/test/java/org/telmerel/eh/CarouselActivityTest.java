/*
 * Drives the launcher carousel under Robolectric against the stub server that StubTest starts. It
 * checks the four slides and their texts, then feeds built touch events to show that swipes change
 * slide and stop auto-flipping while taps toggle flipping. Last, it shows that Skip starts
 * MainActivity with the "sync" action, which shows the sync screen.
 */
package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telmerel.eh.ui.adapter.SyncFragment;

@RunWith(RobolectricTestRunner.class)
public class CarouselActivityTest extends StubTest {

    /**
     * Builds a motion event at height 200 and passes it through dispatchTouchEvent, so the
     * activity's own gesture handling sees it. The event is recycled because obtain takes it from
     * a pool.
     */
    private static void touch(CarouselActivity activity, long downTime, long time, int action, float x) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 200, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Sends a down, five evenly spaced moves and an up 60 ms after the down: from 300 to 20 the
     * moves land at 244, 188, 132, 76 and 20. The looper is then idled so that posted work runs
     * before the asserts.
     */
    private static void swipe(CarouselActivity activity, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        touch(activity, start, start, MotionEvent.ACTION_DOWN, fromX);
        for (int step = 1; step <= 5; step++) {
            touch(activity, start, start + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5);
        }
        touch(activity, start, start + 60, MotionEvent.ACTION_UP, toX);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A down and an up at one x, 50 ms apart, with no moves between them, unlike swipe.
     */
    private static void tap(CarouselActivity activity, float x, float y) {
        long start = SystemClock.uptimeMillis();
        touch(activity, start, start, MotionEvent.ACTION_DOWN, x);
        touch(activity, start, start + 50, MotionEvent.ACTION_UP, x);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnEmptyDatabaseWithSlidesAndSkipOpensSyncScreen() {
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class).setup().get();

        ViewFlipper flipper = carousel.findViewById(R.id.view_flipper);
        assertEquals(4, flipper.getChildCount());
        assertEquals("Frameworks", ((TextView) carousel.findViewById(R.id.title_frameworks)).getText().toString());
        assertEquals("The rules and standards that every response follows.",
                ((TextView) carousel.findViewById(R.id.text_frameworks)).getText().toString());
        assertEquals("Follow-Up", ((TextView) carousel.findViewById(R.id.title_follow_up)).getText().toString());
        assertEquals("First Steps", ((TextView) carousel.findViewById(R.id.title_first_steps)).getText().toString());
        assertEquals("The first hours after you arrive.",
                ((TextView) carousel.findViewById(R.id.text_first_steps)).getText().toString());
        assertNotNull(((ImageView) carousel.findViewById(R.id.carousel_image_getting_ready)).getDrawable());
        assertTrue(flipper.isAutoStart());
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.button_sign_in).getVisibility());

        assertTrue(flipper.isFlipping());
        // A right-to-left swipe moves to slide 1, and the left-to-right one below goes back to 0.
        swipe(carousel, 300, 20);
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse("a swipe stops the flipping", flipper.isFlipping());
        swipe(carousel, 20, 300);
        assertEquals(0, flipper.getDisplayedChild());
        tap(carousel, 150, 200);
        assertTrue("a tap starts it again", flipper.isFlipping());
        // Each tap toggles flipping, so this second tap at the same point stops it again.
        tap(carousel, 150, 200);
        assertFalse(flipper.isFlipping());

        carousel.findViewById(R.id.button_skip).performClick();
        // The shadow records the started intent without starting anything, so that intent is used
        // to build MainActivity by hand.
        Intent next = shadowOf(carousel).getNextStartedActivity();
        assertEquals("sync", next.getStringExtra("action"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idles so that the fragment transaction is committed before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(FragmentTag.SYNC) instanceof SyncFragment);
    }
}
