/*
 * Drives the editing activity through Robolectric on striped images. Each test builds the
 * activity, waits for its background tasks, dispatches touches or clicks, then saves and checks
 * single pixels of the result. Saving clicks the save button, waits, and decodes the file named by
 * the mImageUri extra of the next started activity. Pixels are judged by their red channel alone,
 * since black, white and greys have equal channels. The last test checks StackBlur's weights
 * directly.
 */
package com.belbera.blur.photo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Editor tests: a 320x200 image of 4 px black and white stripes fits the 320x290 canvas
 * unscaled, 45 px from its top, so sharp pixels are black or white and blurred ones grey.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Each round queues a marker on AsyncTask's serial executor and waits until it runs, which
     * means every task queued before it has finished. It then idles the main looper so the results
     * of those tasks are delivered. Three rounds let tasks started from those results finish as
     * well.
     */
    static void waitForTasks() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            latch.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File stripes(int width, int height, int stripe) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Column x is black when x / stripe is even. With stripe 4, columns 0 to 3 are
                // black, 4 to 7 are white, and so on.
                bitmap.setPixel(x, y, x / stripe % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("stripes", ".png");
        FileOutputStream output = new FileOutputStream(file);
        // PNG is lossless, so the decoded pixels stay exactly 0 or 255.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        return file;
    }

    static EraserActivity editor(Intent intent) throws Exception {
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        waitForTasks();
        return activity;
    }

    private static EraserActivity editor() throws Exception {
        return editor(new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class)
                .putExtra("mImageUri", stripes(320, 200, 4).getPath()));
    }

    private static void touch(View view, int action, float x, float y) {
        // Sends a one-pointer event at (x, y) with down time and event time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A one-finger stroke over the zoom layout, from (x1, y) to (x2, y). */
    private static void stroke(EraserActivity activity, float x1, float x2, float y) {
        View zoom = activity.findViewById(R.id.zoomLayout);
        // Touches go to the zoom layout, which hands them on to its child while it does not
        // intercept.
        touch(zoom, MotionEvent.ACTION_DOWN, x1, y);
        touch(zoom, MotionEvent.ACTION_MOVE, x2, y);
        touch(zoom, MotionEvent.ACTION_UP, x2, y);
    }

    private static void click(EraserActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Saves and returns the next Intent, which carries the saved file. */
    private static Intent saveIntent(EraserActivity activity) throws Exception {
        click(activity, R.id.saveBtn);
        waitForTasks();
        // getNextStartedActivity removes the intent it returns, so each call sees a later one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Bitmap save(EraserActivity activity) throws Exception {
        return BitmapFactory.decodeFile(saveIntent(activity).getStringExtra("mImageUri"));
    }

    private static void assertSharp(Bitmap bitmap, int x, int y) {
        int red = Color.red(bitmap.getPixel(x, y));
        // Sharp means exactly black or white. Blurred, below, means a clear grey between 60 and
        // 195.
        assertTrue("sharp: " + red, red == 0 || red == 255);
    }

    private static void assertBlurred(Bitmap bitmap, int x, int y) {
        int red = Color.red(bitmap.getPixel(x, y));
        assertTrue("blurred: " + red, red > 60 && red < 195);
    }

    @Test
    public void editorStartFitsAndShowsTheImage() throws Exception {
        // 1280x960 is decoded with sample size 4 and fits 320x240, 25 px from the canvas top.
        EraserActivity activity = editor(new Intent(RuntimeEnvironment.getApplication(),
                EraserActivity.class).putExtra("mImageUri", stripes(1280, 960, 16).getPath()));
        View paint = ((ViewGroup) activity.findViewById(R.id.zoomLayout)).getChildAt(0);
        assertTrue(paint instanceof BlurDrawView);
        paint.setDrawingCacheEnabled(true);
        Bitmap shown = paint.getDrawingCache();
        // The image spans y 25 to 265 of the canvas (25 + 240). So y 20 and y 270 are outside and
        // transparent, while y 30 and y 260 are inside.
        assertEquals(0, Color.alpha(shown.getPixel(160, 20)));
        assertSharp(shown, 160, 30);
        assertEquals(255, Color.alpha(shown.getPixel(160, 260)));
        assertEquals(0, Color.alpha(shown.getPixel(160, 270)));
    }

    @Test
    public void blurBrushBlursOnlyTheStroke() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnEraser);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelBlur).getVisibility());
        stroke(activity, 20, 300, 145);
        Bitmap saved = save(activity);
        assertBlurred(saved, 160, 145);
        // Row 60 lies beyond the brush's reach from the stroke at row 145, so it stays sharp.
        assertSharp(saved, 160, 60);
    }

    @Test
    public void newBlurStrengthShowsOnPaintedArea() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnEraser);
        stroke(activity, 20, 300, 145);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.blurSeekbar);
        seekBar.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the test calls it directly. The new
        // blurred copy is made in the background, hence the wait.
        activity.onStopTrackingTouch(seekBar);
        waitForTasks();
        assertEquals("0", ((TextView) activity.findViewById(R.id.blurProgTextView)).getText().toString());
        assertSharp(save(activity), 160, 145);
    }

    @Test
    public void undoRemovesLastStrokeThenRestores() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnUndo); // no stroke yet: nothing to remove
        click(activity, R.id.btnEraser);
        stroke(activity, 20, 300, 100);
        stroke(activity, 20, 300, 145);
        click(activity, R.id.btnUndo);
        // After undo, row 145 is sharp again. At row 100 the new stroke's span over x 20 to 150 is
        // expected sharp, while x 240, covered only by the first stroke, stays blurred.
        stroke(activity, 20, 150, 100);
        Bitmap saved = save(activity);
        assertSharp(saved, 160, 145);
        assertSharp(saved, 80, 100);
        assertBlurred(saved, 240, 100);
    }

    @Test
    public void zoomPinchScalesAndDragPaintsNothing() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnEraser);
        click(activity, R.id.btnZoom);
        ViewGroup zoom = (ViewGroup) activity.findViewById(R.id.zoomLayout);
        touch(zoom, MotionEvent.ACTION_DOWN, 60, 145);
        // Finger spans in px. The second finger goes down 200 px from the first, then the pair
        // spreads to 400 px, a pinch factor of about 2 centred on x 160.
        int[] spans = {200, 200, 300, 400};
        for (int i = 0; i < spans.length; i++) {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                    new MotionEvent.PointerProperties()};
            properties[1].id = 1;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(),
                    new MotionEvent.PointerCoords()};
            coords[0].x = 160 - spans[i] / 2;
            coords[1].x = 160 + spans[i] / 2;
            coords[0].y = coords[1].y = 145;
            // The first event puts pointer index 1 into the action bits as a pointer-down. The
            // later events are moves of both pointers, 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            zoom.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 2, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(zoom, MotionEvent.ACTION_UP, 260, 145);
        View paint = zoom.getChildAt(0);
        // ZoomLayout does not pan while two pointers are down, so only the scale has changed here.
        assertTrue(paint.getScaleX() > 1.2f);
        stroke(activity, 20, 120, 145);
        // With zoom on, the stroke is a one-finger drag from x 20 to x 120. It pans by 100 px and
        // draws nothing, so row 145 stays sharp.
        assertEquals(100, paint.getTranslationX(), 0.5f);
        assertSharp(save(activity), 160, 145);
    }

    @Test
    public void refreshResetsTheDrawing() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnEraser);
        stroke(activity, 20, 300, 145);
        // Refresh removes the painted stroke, so the saved row is sharp.
        click(activity, R.id.btnRefresh);
        assertSharp(save(activity), 160, 145);
    }

    @Test
    public void brushSizeIsTakenInDp() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnSetting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSetting).getVisibility());
        ((SeekBar) activity.findViewById(R.id.brushSizeSeekbar)).setProgress(4);
        click(activity, R.id.btnEraser);
        stroke(activity, 20, 300, 145);
        Bitmap saved = save(activity);
        assertBlurred(saved, 160, 145);
        assertSharp(saved, 160, 152);
    }

    @Test
    public void saveWritesPngCountsAndOpensShare() throws Exception {
        EraserActivity activity = editor();
        Intent share = saveIntent(activity);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // In this test's storage state, the picture goes to the app's files directory as
        // image_blur, with no number and no extension.
        File saved = new File(activity.getFilesDir(), "image_blur");
        assertEquals(saved.getPath(), share.getStringExtra("mImageUri"));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, bitmap.getWidth());
        assertSharp(bitmap, 160, 145);
        // The count preference goes from 0 to 1, and the editor finishes after handing on to the
        // share screen.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("count", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mountedSavesNumberTheFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(WelcomeActivity.class).setup(); // creates the DCIM folder
        File dcim = new File(Environment.getExternalStorageDirectory(), "Blur Photo Editor/DCIM");
        for (int count = 1; count <= 2; count++) {
            // Each save builds a fresh editor. The names are numbered 1 and then 2, and both files
            // decode to a width of 320 px.
            String path = saveIntent(editor()).getStringExtra("mImageUri");
            assertEquals(new File(dcim, "image_blur" + count + ".png").getPath(), path);
            assertEquals(320, BitmapFactory.decodeFile(path).getWidth());
        }
    }

    @Test
    public void backClosesBlurPanelThenSettingsThenAsks() throws Exception {
        EraserActivity activity = editor();
        click(activity, R.id.btnEraser);
        // The settings panel is opened directly so both panels are up. Back closes the blur panel
        // first, then settings, and only then asks before exiting.
        activity.findViewById(R.id.panelSetting).setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.panelBlur).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSetting).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.panelSetting).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to Exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's positive action finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stackBlurWeightsClampsAndKeepsRadiusZero() {
        Bitmap line = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.BLACK);
        line.setPixel(4, 0, Color.WHITE);
        // Radius 0 gives divisor 1 and a sum equal to each pixel itself, so the copy equals the
        // input.
        assertTrue(StackBlur.blur(line, 0, false).sameAs(line));
        Bitmap blurred = StackBlur.blur(line, 2, false);
        assertNotSame(line, blurred);
        assertEquals(Color.WHITE, line.getPixel(4, 0));
        // Radius 2 weights the neighbours 1, 2, 3, 2, 1 over divisor 9. The white 255 gives 3 x
        // 255 / 9 = 85 at the centre, (510 + 4) / 9 = 57 next to it and (255 + 4) / 9 = 28 beyond.
        // The one-row vertical pass clamps every neighbour to the same pixel, whose weights also
        // sum to 9, so the values stay unchanged.
        int[] expected = {0, 0, 28, 57, 85, 57, 28, 0, 0};
        for (int x = 0; x < 9; x++) {
            assertEquals(expected[x], Color.red(blurred.getPixel(x, 0)));
        }
        // A radius beyond the image clamps at the edges; the weights still sum to one.
        assertEquals(28, Color.red(StackBlur.blur(line, 8, false).getPixel(4, 0)));
        // With canReuseInBitmap set, the input bitmap itself is blurred and returned.
        assertSame(line, StackBlur.blur(line, 1, true));
    }
}
