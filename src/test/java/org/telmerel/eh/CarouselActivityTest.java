package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

        carousel.findViewById(R.id.button_skip).performClick();
        Intent next = shadowOf(carousel).getNextStartedActivity();
        assertEquals("sync", next.getStringExtra("action"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(FragmentTag.SYNC) instanceof SyncFragment);
    }
}
