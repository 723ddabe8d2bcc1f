/*
 * Drives the app's start under Robolectric and writes a PNG of each screen it reaches: the login
 * screen, the user agreement dialog, the three home tabs and a live camera. The single test walks
 * these screens in order, and each step uses the activity or dialog that the previous step opened,
 * so the steps cannot be reordered. Every capture goes through save(Activity), which lets time
 * pass first, then save(View), which ends animations, draws the view into a bitmap and writes the
 * file.
 */
package com.tellelin.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.player.PlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric against the stand-in server on its default address, signs in and
 * saves a PNG of each screen it shows in target/screens. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    /**
     * A path relative to the working directory the test runs in, created on the first save if it
     * is absent.
     */
    private static final File SCREENS = new File("target/screens");

    @Rule
    public final Host host = new Host().onPort(8443);

    private static void save(View view, String name) throws Exception {
        endAnimations(view);
        // The bitmap takes the view's laid-out size, so a view that has not been laid out has a
        // zero width or height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs runs on every save and simply returns false when the directory already exists.
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }

    /** Animations that had time to run end, as they would have on the device's screen. */
    private static void endAnimations(View view) {
        // The method recurses over the whole tree because clearAnimation acts only on the view it
        // is called on.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Gives the screen 300 ms through Host.pass, then draws the whole window including its
        // decor.
        Host.pass(300);
        save(activity.getWindow().getDecorView(), name);
    }

    @Test
    public void start() throws Exception {
        // With nobody signed in, HomeActivity forwards to the login screen, as SignInTest shows,
        // and launchNext builds that screen.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<Activity> login = Host.launchNext();
        save(login.get(), "1-login");

        // Uses the app's own default server string, so the run follows the path that a fresh
        // install would take.
        host.signIn(login.get(), login.get().getString(R.string.default_server));
        // The dialog is captured before its positive button is clicked, because the click
        // dismisses it and leads on to the home screen.
        Dialog agreement = Host.awaitAgreement();
        save(agreement.getWindow().getDecorView(), "2-user-agreement");
        ((android.app.AlertDialog) agreement).getButton(Dialog.BUTTON_POSITIVE).performClick();

        HomeActivity home = Host.<HomeActivity>launchNext().get();
        ViewPager pager = home.findViewById(R.id.homeViewPager);
        // The pager has no adapter until the home screen is ready, and until then its child 0 does
        // not exist.
        Host.await(() -> pager.getAdapter() != null);
        RecyclerView cameras = pager.getChildAt(0).findViewById(R.id.recycler_view);
        // The deadline is fixed 1500 ms ahead, so the wait asks both for the first rows and for
        // time for their thumbnails before the capture.
        long thumbnailsLoaded = System.currentTimeMillis() + 1500;
        Host.await(() -> cameras.getChildCount() > 0 && System.currentTimeMillis() > thumbnailsLoaded);
        save(home, "3-cameras");
        // Tabs 1 and 2 are captured after switching, with no wait beyond save's own pause.
        pager.setCurrentItem(1);
        save(home, "4-records");
        pager.setCurrentItem(2);
        save(home, "5-alarm-zones");

        // Returns to the camera tab so that the first camera row is on screen to be clicked.
        pager.setCurrentItem(0);
        cameras.getChildAt(0).performClick();
        // Under Robolectric the click only records the started intent, so launch builds
        // PlayerActivity from it.
        Intent camera = Host.nextStartedActivity();
        PlayerActivity player = Host.<PlayerActivity>launch(camera).get();
        Host.showSurfaces(player.getWindow().getDecorView());
        // The live view counts as ready when the loading indicator is gone and the timeline is
        // visible, and 1500 ms more then pass before the capture.
        Host.await(() -> player.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE
                && player.findViewById(R.id.timeline_layout).getVisibility() == View.VISIBLE);
        Host.pass(1500);
        save(player, "6-live-camera");
    }
}
