/*
 * The start command's host (not the app, not a test): Robolectric plays the phone, set to
 * Simplified Chinese. It starts the stand-in server, opens the launcher activity the way a new
 * user does (the terms first, then the main screen), lets the main screen load, saves a PNG of
 * it as target/main-screen.png and prints what the screen shows. Run through the README's start command; the test suite leaves it out.
 */
package com.veltera.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.AppItem;
import com.veltera.app.MainActivity;
import com.veltera.app.R;
import com.veltera.app.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN")
public class StartMain {

    @Test
    public void start() throws Exception {
        StandInServer.shared();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && TermsActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
            final TextView body = terms.findViewById(R.id.tv_terms_body);
            waitUntil(() -> body.getText().length() > 20);
            System.out.println("== terms shown first: " + ((TextView) terms.findViewById(R.id.tv_terms_title)).getText());
            ((CheckBox) terms.findViewById(R.id.cb_terms_agree)).setChecked(true);
            terms.findViewById(R.id.btn_terms_agree).performClick();
            next = shadowOf(terms).getNextStartedActivity();
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        final ListView list = main.findViewById(R.id.lv_apps);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        idle(1500);

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== main screen saved to " + png.getAbsolutePath());
        System.out.println("== the screen shows:");
        printTexts(root, "  ");
        System.out.println("== the app list holds:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppItem item = (AppItem) list.getAdapter().getItem(i);
            System.out.println("  " + item.getName() + " | " + item.getSystem() + " | " + item.getSize());
        }
    }

    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(20);
        }
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not load");
            idle(20);
        }
    }
}
