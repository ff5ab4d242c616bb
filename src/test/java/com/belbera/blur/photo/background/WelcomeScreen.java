package com.belbera.blur.photo.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @description : the start: runs WelcomeActivity as Android does, draws its window into
 * target/welcome.png and prints that path. Run alone: mvn -q test -Dtest=WelcomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreen {

    @Test
    public void start() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/welcome.png").getAbsoluteFile();
        FileOutputStream output = new FileOutputStream(file);
        screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println(file);
    }
}
