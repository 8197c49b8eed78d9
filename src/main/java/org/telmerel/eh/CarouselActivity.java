/*
 * Builds a swipeable slide carousel from the main-menu topics stored in the database, seeding the
 * topics first and blocking if none exist yet. Each topic's image, title and description are
 * placed into layout views looked up by resource names derived from the topic name. A ViewFlipper
 * cycles the slides on a timer; a fling steps forward or back and stops the timer, while a tap
 * toggles it. Two buttons open MainActivity, asking it to log in or, when the first sync has not
 * finished, to sync.
 */
package org.telmerel.eh;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;

public class CarouselActivity extends AppCompatActivity {

    private Animation.AnimationListener mAnimationListener;
    /**
     * Minimum horizontal travel, in pixels, between the start and end of a fling for it to change
     * slides.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed, in pixels per second, as reported by GestureDetector.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private ViewFlipper mViewFlipper;
    /**
     * One detector instance is fed both by the flipper's touch listener and by dispatchTouchEvent,
     * so both paths share its gesture state.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        List<Topic> items = DatabaseHelper.getMainMenu(getApplicationContext());
        // If the seeded reload still returns no topics, the loop below does nothing and the slides
        // keep their layout defaults.
        if (items.size() == 0) {
            //Seed the database but block
            DataSynchronizer.getInstance(this).loadInitialTopics();
            items = DatabaseHelper.getMainMenu(this);
        }

        for (Topic topic : items) {
            // Spaces and hyphens become underscores, so "Pre-Trip Check" gives "pre_trip_check"
            // and the views looked up are carousel_image_pre_trip_check, title_pre_trip_check and
            // text_pre_trip_check.
            String topicName = topic.getName().toLowerCase().replace(" ", "_").replace("-", "_");

            //IMAGE
            //Android checks that drawable resource names can only contain [a-z0-9._]
            String drawableResourceName = topicName + "_carousel";
            // In landscape the image name gains a suffix, e.g. "pre_trip_check_carousel_land", so
            // a separate drawable is used per orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                drawableResourceName = drawableResourceName + "_land";
            }
            // Identifiers are resolved by name in the package given by the app_id string, so every
            // topic needs matching drawable and view names in the layout.
            int drawableResourceId = getResources().getIdentifier(drawableResourceName, "drawable", getString(R.string.app_id));
            ((ImageView) findViewById(getResources().getIdentifier("carousel_image_" + topicName, "id", getString(R.string.app_id)))).setImageResource(drawableResourceId);

            ((TextView) findViewById(getResources().getIdentifier("title_" + topicName, "id", getString(R.string.app_id)))).setText(topic.getName());
            // This topic has no text view of its own; its slide shows its child topics' titles and
            // descriptions instead.
            if (topic.getName().toLowerCase().equals("getting ready")){
                //Show the sub-menu topics
                List<Topic> topics = DatabaseHelper.getHelper(getApplicationContext()).getTopicDao().getChildTopics(topic.getId());
                for (Topic childTopic : topics) {
                    // Only spaces are replaced here, unlike the parent names, so a child "First
                    // Aid" maps to title_first_aid and text_first_aid.
                    String childTopicName = childTopic.getName().toLowerCase().replace(" ", "_");
                    ((TextView) findViewById(getResources().getIdentifier("title_" + childTopicName, "id", getString(R.string.app_id)))).setText(childTopic.getName());
                    ((TextView) findViewById(getResources().getIdentifier("text_" + childTopicName, "id", getString(R.string.app_id)))).setText(childTopic.getDescription());
                }

            } else {
                ((TextView) findViewById(getResources().getIdentifier("text_" + topicName, "id", getString(R.string.app_id)))).setText(topic.getDescription());
            }
        }

        mViewFlipper = findViewById(R.id.view_flipper);
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees the whole gesture and consumes a fling; anything else goes on
                // to the flipper, whose click listener takes a tap.
                return detector.onTouchEvent(event);
            }
        });

        // Five seconds, in milliseconds, between automatic slide changes.
        mViewFlipper.setFlipInterval(5000);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));

        // Starts flipping automatically once the flipper is attached to the window, without an
        // explicit startFlipping call.
        mViewFlipper.setAutoStart(true);


        TextView signInButton = findViewById(R.id.button_sign_in);
        if (User.getUserLoggedIn(this)) {
            //User as signed in, don't show sigin button
            signInButton.setVisibility(View.GONE);
        } else {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // The "action" extra tells MainActivity which flow to open.
                    intent.putExtra("action", "login");
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag defaults to false when never stored, so a fresh install always requests
                // a sync.
                boolean initialSyncDone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getApplicationContext().getString(R.string.initial_sync_done), false);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                if (!initialSyncDone) {
                    intent.putExtra("action", "sync");
                }

                startActivity(intent);

            }
        });

        // A tap pauses a running carousel or resumes a stopped one.
        mViewFlipper.setOnClickListener(toggleFlipperOnClick);
    }

    View.OnClickListener toggleFlipperOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mViewFlipper.isFlipping()) {
                //Stop the animation
                mViewFlipper.stopFlipping();
            } else {
                // Flip!
                mViewFlipper.startFlipping();
            }
        }
    };


    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        // Method for Swipe detection
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // deltaX is start minus end, so a leftward swipe from x=400 to x=200 gives 200, above
            // 120, and with a speed of 800 shows the next slide.
            try {

                // Get swipe delta value in x axis.
                float deltaX = e1.getX() - e2.getX();

                // Decide if the swipe is swipe left or swipe right
                // and do the needful task.
                if (deltaX > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // The animations are set again on each swipe because a rightward swipe
                    // replaces them with the right-hand pair.
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));
                    mViewFlipper.showNext();

                } else if (-deltaX > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
                    mViewFlipper.showPrevious();
                }

                // Any fling, even one below both thresholds, stops automatic flipping and counts
                // as handled.
                mViewFlipper.stopFlipping();
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                // An exception while handling is printed and the fling is reported as not handled.
                return false;
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event first goes through normal dispatch, then to the detector, so flings anywhere
        // on the screen change slides; only the detector's result is returned.
        super.dispatchTouchEvent(event);
        return detector.onTouchEvent(event);
    }


}
