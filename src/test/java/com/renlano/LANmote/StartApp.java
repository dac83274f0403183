/*
 * Builds MyActivity through its lifecycle and prints its title, start button, address text and the
 * state of three check boxes. It then draws the laid-out window into a bitmap and saves that as a
 * PNG. NATIVE graphics mode is what makes the draw call produce real pixels.
 */
package com.renlano.LANmote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renlano.LANmote.Lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: launches the main screen, prints what it shows and writes target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through to resumed and visible, so the decor view is laid out
        // and has the width and height the bitmap uses below.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Start button: " + ((TextView) activity.findViewById(R.id.butStart)).getText());
        System.out.println("Address: " + ((TextView) activity.findViewById(R.id.textIp)).getText());
        for (int id : new int[] {R.id.checkBootStart, R.id.checkCpuLock, R.id.checkUseAltPointer}) {
            CheckBox box = activity.findViewById(id);
            // Each box prints as "[x]" when checked and "[ ]" when not, followed by its label.
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
