package cn.obtara.liuguang.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.obtara.liuguang.standin.StandIn;

/**
 * The README's start command: with the stand-in servers up, Robolectric creates Main as the
 * launcher does and the first screen is written to target/start.png. Its name keeps it out of
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        System.out.println("stand-in servers at " + StandIn.start().origin);
        Main main = Ui.launch().get();
        View screen = main.findViewById(android.R.id.content);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2340);
        Bitmap picture = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/start.png");
        try (FileOutputStream file = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, file); }
        System.out.println("first screen written to " + out.getAbsolutePath());
    }
}
