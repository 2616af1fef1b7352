/*
 * Runs the app start end to end as a single JUnit method that makes no assertions. It starts the
 * stub servers and the cloud service, then starts SplashActivity and idles the main looper four
 * seconds so the splash starts CarControlActivity. It builds that activity from the started intent
 * and clicks each tab in ControlUtils.pageIds. After each screen, show prints the visible texts to
 * standard output and saves a numbered PNG of the decor view.
 */
package com.car.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.car.stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (surefire runs it only when named: mvn test -Dtest=StartApp): the stand-in
 * servers up, the launcher started through the manifest's application, the clock advanced through
 * the splash, then each tab of the main screen shown, printed and saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CarControlApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Counts screenshots so file names sort in capture order: 01-splash first, then one file per
     * tab.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        StubServers.start();
        // Done before any activity starts, so their bindService calls receive the service's
        // binder.
        TestCarControlApplication.startCloudService(RuntimeEnvironment.getApplication());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        // Four seconds of main-looper time carry the splash through to the intent for the main
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class, next).setup().get();
        for (int id : ControlUtils.pageIds) {
            main.findViewById(R.id.main_tabs).findViewById(id).performClick();
            // One second lets work posted by the tab switch run before the screen is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(main, main.getResources().getResourceEntryName(id));
        }
    }

    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " [" + name + "] title=\""
                + activity.getTitle() + "\" texts=" + texts);
        // The bitmap takes the decor view's size, which the qualifiers make a 360x640 dp screen at
        // xhdpi density; NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // ++shots runs before formatting, so the first file is numbered 01.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skips hidden subtrees and views with no on-screen area, so only text a user could see is
        // collected.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
