package org.telmerel.eh.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telmerel.cmsstub.CmsStub;
import org.telmerel.eh.CarouselActivity;
import org.telmerel.eh.api.adapter.TelmerelApiAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way it runs here: Robolectric is its host. It starts the CMS stand-in on a
 * loopback port (-Dstub.port, else a free one), points the app's endpoint setting at it, starts
 * the launcher activity, lets it draw and writes the window to target/carousel.png. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        CmsStub stub = new CmsStub(Paths.get("stubs/data"), Integer.getInteger("stub.port", 0));
        System.out.println("CMS stand-in at " + stub.base());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TelmerelApiAdapter.ENDPOINT_SETTING, stub.base()).commit();
        try {
            CarouselActivity activity = Robolectric.buildActivity(CarouselActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(activity.getWindow().getDecorView(), new File("target/carousel.png"));
        } finally {
            stub.stop();
        }
    }

    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
