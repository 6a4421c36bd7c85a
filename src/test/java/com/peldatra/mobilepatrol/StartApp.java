/*
 * The launcher activity is built visible so its decor view is measured and laid out, then the same
 * view tree is walked depth-first to print its texts and drawn into a bitmap for the PNG.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the patrol server stand-in, launches
 * the launcher activity in Robolectric, prints the texts of its first screen and writes
 * target/launcher.png. Its name keeps it out of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // visible() attaches the window so the root has a non-zero width and height;
        // Bitmap.createBitmap throws on a zero size.
        FlashScreenActivity flash = Robolectric.buildActivity(FlashScreenActivity.class).setup().visible().get();
        View root = flash.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
        // The first screen must show the login form.
        assertEquals(View.VISIBLE, flash.findViewById(R.id.login_form).getVisibility());
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is also a TextView; it prints its hint in brackets,
        // other TextViews print only non-empty text.
        if (v instanceof EditText) {
            System.out.println("[" + ((EditText) v).getHint() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
