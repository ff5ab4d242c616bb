/*
 * Runs the blur editing screen. It loads the image whose file path arrives in the "mImageUri"
 * extra, downsamples it, fits it to the canvas and shows it in a BlurDrawView inside a ZoomLayout,
 * together with a blurred copy made by StackBlur. Three AsyncTasks do the work: LoadImageTask
 * decodes the image and then starts BlurTask, BlurTask blurs originalBitmap again each time the
 * blur seek bar is released, and SaveImageTask writes the canvas to a temp PNG, copies it to a
 * numbered file and passes that path to ShareActivity. The bottom-bar buttons switch between
 * erase, undo/restore and zoom by toggling the zoom layout's touch handling and the view's eraser
 * flags.
 */
package com.belbera.blur.photo.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbera.blur.photo.background.utils.AdManager;
import com.belbera.blur.photo.background.utils.BitmapUtils;
import com.belbera.blur.photo.background.utils.ZoomLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Acts as the one click listener for every bottom-bar button and the change listener for both seek
 * bars, telling them apart by view id.
 */
public class EraserActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private BlurDrawView paintView;
    private ZoomLayout zoomLayout;

    /**
     * Screen height minus 180 dip, used as the height of both the zoom layout and the paint view;
     * for example, a 1920 px screen at density 3 loses 540 px and gets 1380.
     */
    private int canvasHeight; // Canvas height
    private int screenWidth;
    private int screenHeight;

    /**
     * Holds pixels after onCreate but the raw seek bar progress in dip after the brush seek bar
     * moves; each path converts the value to pixels before calling setBrushSize.
     */
    private float brushSize; // Eraser brush size
    private String storagePath; // Storage dir path
    /**
     * Read once in initTempFile and reused by SaveImageTask, so the temp file and the saved file
     * always land on the same side of the mounted/not-mounted choice.
     */
    private String storageState; // Storage state types

    /**
     * Receives the PNG of the canvas in SaveImageTask.onPreExecute before it is copied to
     * savedFile.
     */
    private File tempFile;   // Temp file
    /**
     * Assigned in SaveImageTask.doInBackground and read in onPostExecute for the media scan and
     * the ShareActivity extra.
     */
    private File savedFile;  // Storage file

    /**
     * The downsampled, fitted source image; BlurTask blurs it and the refresh button puts it back
     * on the canvas.
     */
    private Bitmap originalBitmap;

    /**
     * Blur radius passed to StackBlur; 30 is also the starting seek bar position and label.
     */
    private int blurProgress = 30;
    private TextView blurProgressText;
    private SeekBar blurSeekBar;

    /**
     * @description : 初始化目标文件夹
     */
    private void initTempFile() {
        storagePath = Environment.getExternalStorageDirectory().toString();
        // File.mkdir creates only the last folder, so temp is made only when the app folder
        // already exists, as it does after WelcomeActivity's mkdirs of its DCIM folder; the result
        // is not checked.
        File mediaStorageDir = new File(storagePath + "/" + getString(R.string.app_name)
                + "/temp");
        //create dir if not exit
        mediaStorageDir.mkdir();

        // Checking for SD card
        storageState = Environment.getExternalStorageState();
        // When external storage is not mounted, falls back to the app's private files directory
        // with the same file name.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            tempFile = new File(storagePath + "/"
                    + getString(R.string.app_name)
                    + "/temp", "PaintImage_1.png");
        } else {
            tempFile = new File(getFilesDir(), "PaintImage_1.png");
        }

        // createNewFile returns false without error when the file already exists; an IOException
        // only prints a trace and tempFile stays assigned, so the later write decides whether
        // saving works.
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Copies the content of src into dst
    private void copyFile(File src, File dst) throws IOException {
        // The output is opened inside the input's try, so if opening dst throws, src is still
        // closed; each finally closes its own stream even when the copy fails partway.
        InputStream inStream = new FileInputStream(src);
        try {
            OutputStream outStream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read reports no more bytes.
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * @description : 初始化所有bottom bar的背景
     */
    private void resetButtonBackgrounds() {
        // Puts all three mode buttons back to their plain images so that only the button chosen
        // next shows its hover image.
        findViewById(R.id.btnEraser).setBackgroundResource(R.mipmap.btn_blur);
        findViewById(R.id.btnUndo).setBackgroundResource(R.mipmap.btn_undo);
        findViewById(R.id.btnZoom).setBackgroundResource(R.mipmap.btn_zoom);
    }

    /**
     * @description : 退出确认框
     */
    private void showExitDialog() {
        // Yes finishes the activity and No only dismisses the dialog; because it is cancelable,
        // back or an outside tap also closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Exit");
        alertDialogBuilder.setMessage("Are you sure you want to Exit?").setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first, the blur panel before the settings panel. Only when
        // both are hidden does it leave: directly once a save was requested, otherwise through the
        // exit dialog.
        if (findViewById(R.id.panelBlur).getVisibility() == View.VISIBLE) {
            findViewById(R.id.panelBlur).setVisibility(View.GONE);
        } else if (findViewById(R.id.panelSetting).getVisibility() == View.VISIBLE) {
            findViewById(R.id.panelSetting).setVisibility(View.GONE);
        } else if (saveRequested) {
            finish();
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    /**
     * Set when save is tapped and never cleared here, so after any save attempt back skips the
     * exit dialog, even if the save failed.
     */
    private boolean saveRequested = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Erase mode shows the blur panel, stops the zoom layout from taking touches so
            // strokes reach the paint view, and turns eraser mode on with restoreMode off.
            case R.id.btnEraser:
                resetButtonBackgrounds();
                findViewById(R.id.btnEraser).setBackgroundResource(R.mipmap.btn_blur_hover);
                findViewById(R.id.btnEraser).setSelected(true);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                findViewById(R.id.panelBlur).setVisibility(View.VISIBLE);
                zoomLayout.setTouchListenerEnabled(false);
                paintView.setEraserMode(true);
                paintView.restoreMode = false;
                break;
            case R.id.btnUndo:
                resetButtonBackgrounds();
                findViewById(R.id.btnUndo).setBackgroundResource(R.mipmap.btn_undo_hover);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                findViewById(R.id.panelBlur).setVisibility(View.GONE);
                // Undo runs before the mode change; afterwards the view stays in eraser mode with
                // restoreMode on and zoom touches off.
                paintView.undo();
                zoomLayout.setTouchListenerEnabled(false);
                paintView.setEraserMode(true);
                paintView.restoreMode = true;
                break;

            // Zoom mode hands touches to the zoom layout and turns eraser mode off; the panels
            // keep whatever visibility they had.
            case R.id.btnZoom:
                resetButtonBackgrounds();
                findViewById(R.id.btnZoom).setBackgroundResource(R.mipmap.btn_zoom_hover);
                zoomLayout.setTouchListenerEnabled(true);
                paintView.setEraserMode(false);
                paintView.restoreMode = false;
                break;
            case R.id.btnRefresh:
                resetButtonBackgrounds();
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                findViewById(R.id.panelBlur).setVisibility(View.GONE);
                // Puts the loaded image back on the canvas and leaves the mode flags as they were.
                paintView.setBitmap(originalBitmap);
                break;
            case R.id.btnSetting:
                findViewById(R.id.panelSetting).setVisibility(View.VISIBLE);
                findViewById(R.id.panelBlur).setVisibility(View.GONE);
                break;
            // A successful save finishes this activity in SaveImageTask.onPostExecute.
            case R.id.saveBtn:
                // Set before the task starts, so pressing back during saving finishes without the
                // exit dialog.
                saveRequested = true;
                //Save current canvas
                new SaveImageTask().execute();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The try guards only the metric reads; if it fails, both sizes stay zero, and that zero
        // feeds canvasHeight and the bitmap scaling.
        try {
            //Get device width and height
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before any save, since SaveImageTask relies on tempFile, storagePath and
        // storageState set here.
        initTempFile();

        adManager = new AdManager(this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        zoomLayout = findViewById(R.id.zoomLayout);
        // Zoom touches start enabled, matching the paint view being created with eraser mode off.
        zoomLayout.setTouchListenerEnabled(true);

        SeekBar brushSizeSeekbar = findViewById(R.id.brushSizeSeekbar);
        brushSizeSeekbar.setOnSeekBarChangeListener(this);

        blurSeekBar = findViewById(R.id.blurSeekbar);
        blurSeekBar.setOnSeekBarChangeListener(this);
        blurSeekBar.setProgress(blurProgress);

        blurProgressText = findViewById(R.id.blurProgTextView);
        blurProgressText.setText(String.format("%d", blurProgress));


        findViewById(R.id.btnEraser).setOnClickListener(this);
        findViewById(R.id.btnUndo).setOnClickListener(this);
        findViewById(R.id.btnRefresh).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        findViewById(R.id.btnZoom).setOnClickListener(this);
        findViewById(R.id.saveBtn).setOnClickListener(this);

        // Canvas height
        canvasHeight = (int) (screenHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                180, getResources().getDisplayMetrics()));
        // Created here but added to zoomLayout only in LoadImageTask.onPostExecute, so without an
        // image path it never appears.
        paintView = new BlurDrawView(this);
        paintView.setEraserMode(false);

        // Default brush of 20 dip, for example 60 px at density 3; the brush seek bar overrides it
        // later.
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                .getDisplayMetrics());
        paintView.setBrushSize(brushSize);

        // The extra carries a file path; with no extra nothing loads and originalBitmap stays
        // null.
        String imagePath = getIntent().getStringExtra("mImageUri");
        if (imagePath != null) {
            new LoadImageTask(imagePath).execute();
        }

        // Set paint image layout param
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, canvasHeight);
        // Centers the zoom layout, which is as wide as its content and canvasHeight tall.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.END_OF);

        zoomLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // deleteOnExit only schedules removal for when the VM exits; the reference is cleared in
        // either case.
        if (tempFile.exists()) {
            tempFile.deleteOnExit();
            tempFile = null;
        }
        // Recycle bitmaps
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * @description : 监听seekbar的移动
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A blur change only records the value here; the blur itself runs once, in
        // onStopTrackingTouch. A brush change takes effect at once, converting the progress from
        // dip to pixels, so 10 becomes 30 px at density 3.
        switch (seekBar.getId()) {
            case R.id.blurSeekbar:
                blurProgress = progress;
                blurSeekBar.setProgress(blurProgress);
                break;
            case R.id.brushSizeSeekbar:
                brushSize = progress;
                paintView.setBrushSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, brushSize, getResources().getDisplayMetrics()));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AdManager.loadAd runs on every resume, ahead of the showAd call made after a successful
        // save.
        if (adManager != null) {
            adManager.loadAd();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * @description : 监听seekbar的移动
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Blurs again only when the user lets go of the blur seek bar, so dragging does not start
        // a task for every step.
        switch (seekBar.getId()) {
            case R.id.blurSeekbar:
                new BlurTask().execute();
                break;
        }
    }

    /**
     * @description : 保存到目标图片
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Taken from the paint view's drawing cache and recycled in onPostExecute after the cache
         * is turned off.
         */
        Bitmap drawingBitmap = null;
        private ProgressDialog progressDialog;
        /**
         * Base of the saved file name; on external storage the preference counter is appended to
         * it.
         */
        private String blurFileName = "image_blur";
        // Set only once the canvas is in the temp file and, later, in the saved file.
        private boolean saved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Saving...");
            progressDialog.show();

            // Runs on the UI thread, so the canvas is captured and written to tempFile before the
            // background step; PNG is lossless, so the quality value 90 has no effect.
            paintView.setDrawingCacheEnabled(true);
            drawingBitmap = paintView.getDrawingCache(true);

            // Write to received temp file reference
            try {
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                boolean written = drawingBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                outputStream.close();
                // saved becomes true only if compress reports success and close does not throw.
                saved = written;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Save image to file
            int count = prefs.getInt("count", 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            count++;
            prefsEditor.putInt("count", count);
            prefsEditor.apply();

            // Without mounted external storage, the bare base name in private files is used, so
            // each such save overwrites the previous one.
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                savedFile = new File(storagePath + "/"
                        + getString(R.string.app_name)
                        + "/DCIM/"
                        + blurFileName + count + ".png");
            } else {
                savedFile = new File(getFilesDir(), blurFileName);
            }
            // Copy the temp image into the saved file
            try {
                // The copy runs only when the temp write succeeded; a copy failure clears saved so
                // that onPostExecute reports the failure.
                if (saved) {
                    copyFile(tempFile, savedFile);
                }
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Turns the cache off before recycling the bitmap it produced.
            paintView.setDrawingCacheEnabled(false);

            //recyce the drawing bitmap
            if (drawingBitmap != null) {
                drawingBitmap.recycle();
                drawingBitmap = null;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A failed save keeps the editor open instead of sharing a missing or stale file.
            if (!saved) {
                Toast.makeText(EraserActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Asks the media scanner to index the new file; the completion callback does
                // nothing and any exception is only logged.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{savedFile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passes the saved path under the same extra key this activity reads, then shows an ad
            // and closes the editor.
            Intent intent = new Intent(EraserActivity.this, ShareActivity.class);
            intent.putExtra("mImageUri", savedFile.getPath());
            startActivity(intent);
            adManager.showAd();
            finish();
        }
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Void> {

        String imagePath = null;
        Animation fadeAnimation;

        /**
         * Loads the fade-in animation when the task is constructed, on the UI thread, before it is
         * executed.
         */
        LoadImageTask(String path) {
            this.imagePath = path;
            fadeAnimation = AnimationUtils.loadAnimation(EraserActivity.this.getBaseContext(), R.anim.fade_in1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Bitmap bitmap = null;
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions into options, without allocating pixels, so the sample
            // size can be chosen first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // Calculate sampling
            int inSample = 1;
            // Keeps the decoded size to about 600 px per side.
            int reqHeight = 600;
            int reqWidth = 600;
            // These start at the full dimensions and are halved until both fit within 600 px.
            // Example: 4000x3000 goes to 2000x1500, then 1000x750, then 500x375, giving
            // inSample 8.
            int sampledHeight = options.outHeight;
            int sampledWidth = options.outWidth;
            while (sampledWidth > reqWidth || sampledHeight > reqHeight) {
                sampledWidth /= 2;
                sampledHeight /= 2;
                inSample *= 2;
            }

            // Decode bitmap with sample size
            final BitmapFactory.Options optionsOut = new BitmapFactory.Options();
            optionsOut.inSampleSize = inSample;
            // Decodes with the power-of-two sample size found above; BitmapFactory returns null
            // for a file it cannot decode, and the result is then fitted to screenWidth by
            // canvasHeight.
            bitmap = BitmapFactory.decodeFile(imagePath, optionsOut);

            //original image
            originalBitmap = BitmapUtils.scaleBitmap(bitmap, screenWidth, canvasHeight, BitmapUtils.ScaleMode.FIT);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Animate eraser drawing view
            paintView.startAnimation(fadeAnimation);

            // Gives the view the fitted image, then adds it to zoomLayout sized to screenWidth by
            // canvasHeight and centered.
            paintView.setBitmap(originalBitmap);

            // Set paint image layout param
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    screenWidth, canvasHeight);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            zoomLayout.addView(paintView);
            paintView.setLayoutParams(layoutParams);
            // Builds the first blurred layer at the starting radius of 30.
            new BlurTask().execute();
        }
    }

    /**
     * Banner ad in the layout, paused, resumed and destroyed along with the activity.
     */
    private AdView adView;
    private AdManager adManager;
    private SharedPreferences prefs;//for getting & setting Shared Preferences

    /**
     * @description : 图片模糊
     */
    private class BlurTask extends AsyncTask<Void, Void, Bitmap> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog covers the screen while the blur runs and is dismissed in onPostExecute.
            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();

        }

        /**
         * Runs off the UI thread and blurs originalBitmap at the current blurProgress, returning a
         * new bitmap for the view's blur layer.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Fast Blurry
            return StackBlur.blur(originalBitmap, blurProgress, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Hands the blurred bitmap to the view before updating the label, so the label shows
            // the radius of the last finished blur.
            paintView.setBlurBitmap(bitmap);
            // Display blur progress
            blurProgressText.setText(String.format("%d", blurProgress));

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
