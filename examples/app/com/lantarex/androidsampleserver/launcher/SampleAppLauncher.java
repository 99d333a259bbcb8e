/*
 * Runs the sample app under Robolectric and saves a PNG of each screen it can reach. start
 * launches MainActivity, picks each screen through open, which goes through the action bar's menu
 * just as a tap would, and calls save after each screen appears. save first runs the paused main
 * looper for a second so that layout and tab scrolling finish, then draws the whole window into a
 * bitmap. Screens are reached in a fixed order: the overview, every tab of the screen-sharing
 * tutorial, and then the three initial-settings pages.
 */
package com.lantarex.androidsampleserver.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.lantarex.androidsampleserver.MainActivity;
import com.lantarex.androidsampleserver.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the sample app with Robolectric as its host: launches MainActivity, opens each screen
 * from the Activity's options menu, as a user would, and writes a PNG of each screen under
 * target/screenshots. Run by: mvn -B -q test -Dtest=SampleAppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleAppLauncher {

    /**
     * A relative path, so it resolves against the working directory; under Maven that is the
     * module root.
     */
    private final File dir = new File("target/screenshots");

    @Test
    public void start() throws IOException {
        // mkdirs returns false when the folder already exists, and that case is fine here, so the
        // result is ignored.
        dir.mkdirs();
        // setup() takes the Activity through create, start, resume and visible, so the decor view
        // has a size and the options menu is built before the first save.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(activity, "1-overview");

        // MainActivity commits fragments with commitNow, so the tab layout is already in the view
        // tree when findViewById runs on the next line.
        open(activity, R.id.menu_start_screen_sharing);
        TabLayout tabs = activity.findViewById(R.id.fragment_tutorial_launch_tab_layout);
        // Writes one PNG per tab; with three tabs this gives page-0, page-1 and page-2.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            save(activity, "2-start-screen-sharing-page-" + i);
        }

        open(activity, R.id.menu_initial_settings_1);
        save(activity, "3-initial-settings-1");
        open(activity, R.id.menu_initial_settings_2);
        save(activity, "4-initial-settings-2");
        open(activity, R.id.menu_initial_settings_3);
        save(activity, "5-initial-settings-3");
        System.out.println("Screenshots of the sample app: " + dir.getAbsolutePath());
    }

    /** Picks the item from the menu the Activity put in its action bar. */
    private static void open(Activity activity, int itemId) {
        // AppCompat puts its Toolbar under this id in the decor, and that Toolbar's menu holds the
        // items MainActivity inflated.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction sends the item to onOptionsItemSelected and returns false when
        // no item has that id, so a renamed menu item fails here instead of producing a screenshot
        // of the wrong screen.
        if (!bar.getMenu().performIdentifierAction(itemId, 0)) {
            throw new IllegalStateException("No menu item " + itemId);
        }
    }

    /** Lets the main looper run for a second (layout, page scroll), then draws the window. */
    private void save(Activity activity, String name) throws IOException {
        // Robolectric's main looper is paused, so posted layout and animation work only runs when
        // its clock is moved forward by idleFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a width or height of zero, which would
        // happen if the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing produces real pixels only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect; the
            // try-with-resources closes the stream even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
