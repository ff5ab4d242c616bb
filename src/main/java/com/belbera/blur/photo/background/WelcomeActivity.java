/*
 * Runs the start screen where the user picks a camera photo or a gallery image to blur. On Android
 * 6.0 and later, either path first checks read-storage permission, then sets the static
 * tempPhotoFile through prepareTempFile. The camera writes straight into that file, while a
 * gallery pick is copied into it in onActivityResult. Once the file holds the image, openEraser
 * starts EraserActivity with its path. Permission results are routed by request code back to the
 * camera or gallery action, and a denial or rationale case shows a dialog that can open the app's
 * settings.
 */
package com.belbera.blur.photo.background;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.belbera.blur.photo.background.utils.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * @function 主界面入口，选择导入图片
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int GALLERY_REQUEST = 2;
    /**
     * Permission request codes that onRequestPermissionsResult uses to decide which action to
     * resume.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 111;
    private static final int REQUEST_GALLERY_PERMISSION = 112;
    private static final int REQUEST_CAMERA_STORAGE_PERMISSION = 113;

    private AdView adView;

    private AdManager adManager;
    /**
     * Static, so it holds the path most recently set by prepareTempFile; openCamera, the gallery
     * copy and openEraser all read it.
     */
    static File tempPhotoFile;

    /**
     * @description : 创建缓存文件夹
     */
    private void prepareTempFile() {
        // mkdirs creates the app folder and its DCIM subfolder together, which also gives
        // EraserActivity a parent for its temp folder and its saved files.
        String storagePath = Environment.getExternalStorageDirectory().toString();
        File mediaStorageDir = new File(storagePath + "/" + getString(R.string.app_name)
                + "/DCIM");
        mediaStorageDir.mkdirs();

        // Checking for SD card
        String storageState = Environment.getExternalStorageState();
        // Only the path is chosen here; the file itself is written by the camera app or by the
        // gallery copy.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            tempPhotoFile = new File(storagePath + "/"
                    + getString(R.string.app_name)
                    + "/DCIM/", "temp_photo.png");
        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.png");
        }
    }

    /**
     * @description : 复制流数据
     * @param : input 原始数据
     * @param : output 目标复制数据
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        // Copies until read returns -1 and leaves both streams open, so the caller closes them.
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * @description : 判断是否包含摄像头
     * @param : context 原始数据
     */
    private boolean hasCameraFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        // True when the device reports a camera feature; otherwise onClick shows a toast instead.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @description : 检查存储权限后拍照
     */
    private void checkCameraPermission() {
        // Below Android 6.0, permissions are granted at install, so the camera opens without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks storage read access, not camera access. The request uses
            // REQUEST_CAMERA_STORAGE_PERMISSION so that the callback resumes with openCamera rather
            // than the gallery.
            if (ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the custom dialog is shown instead of a new request,
                // leaving the user to grant the permission in settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog();
                } else {
                    ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA_STORAGE_PERMISSION);
                }
            } else {
                prepareTempFile();
                openCamera();
            }
        } else {
            prepareTempFile();
            openCamera();
        }
    }

    /**
     * Works like checkCameraPermission but requests with REQUEST_GALLERY_PERMISSION, so a grant
     * resumes with pickFromGallery.
     */
    private void checkGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog();
                } else {
                    ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY_PERMISSION);
                }
            } else {
                prepareTempFile();
                pickFromGallery();
            }
        } else {
            prepareTempFile();
            pickFromGallery();
        }
    }

    private void pickFromGallery() {
        // ACTION_PICK with an image type lets the user choose an image; the result comes back as a
        // content URI in onActivityResult.
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        startActivityForResult(gallery, GALLERY_REQUEST);
    }

    /**
     * @description : 拍照
     */
    private void openCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final String storageState = Environment.getExternalStorageState();
            // The camera app writes the full photo to the given output: the file URI when external
            // storage is mounted, otherwise TempPhotoProvider's URI. tempPhotoFile must already be
            // set.
            camera.putExtra(MediaStore.EXTRA_OUTPUT,
                    Environment.MEDIA_MOUNTED.equals(storageState)
                            ? Uri.fromFile(tempPhotoFile)
                            : TempPhotoProvider.CONTENT_URI
            );
            camera.putExtra("return-data", true);
            startActivityForResult(camera, CAMERA_REQUEST);
        } catch (ActivityNotFoundException e) {
            // If no camera app handles the intent, nothing opens and only a trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * @description : 打开本应用的设置界面
     */
    private void openAppSettings() {
        // Opens this app's own details page in system settings, where the user can grant the
        // permission by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * @description : 显示权限设置的对话框
     */
    private void showPermissionDialog() {
        final Dialog dialog = new Dialog(WelcomeActivity.this, R.style.alert_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        // Back and outside taps cannot close it, so one of the two buttons must.
        dialog.setCancelable(false);

        dialog.findViewById(R.id.btn_permission_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
        dialog.findViewById(R.id.btn_permission_dialog_setting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Settings opens before the dialog is cancelled.
                        openAppSettings();
                        dialog.cancel();
                    }
                });

        dialog.show();
    }

    private void openEraser() {
        Intent intent = new Intent(WelcomeActivity.this, EraserActivity.class);
        // The path goes in the extra key EraserActivity reads; the ad is shown after the editor is
        // started.
        intent.putExtra("mImageUri", tempPhotoFile.getPath());
        startActivity(intent);
        adManager.showAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing and leave any earlier temp file in place.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case CAMERA_REQUEST:
                    // The camera already wrote the photo into tempPhotoFile, so the editor can
                    // open directly.
                    openEraser();
                    break;
                case GALLERY_REQUEST:
                    try { // File from selected image
                        // Copies the picked content into tempPhotoFile so the editor gets a plain
                        // file path; each stream is closed in its own finally.
                        InputStream input = getContentResolver().openInputStream(
                                data.getData());
                        try {
                            FileOutputStream output = new FileOutputStream(tempPhotoFile);
                            try {
                                copyStream(input, output);
                            } finally {
                                output.close();
                            }
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                        }

                        openEraser();
                    } catch (Exception e) {
                        // Any failure, including a missing result URI, is only logged, and the
                        // editor is not opened.
                        e.printStackTrace();
                    }
                    break;
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera:
                // The camera check comes before the permission check, so devices without a camera
                // get only the toast.
                if (hasCameraFeature(this)) {
                    checkCameraPermission();
                } else {
                    Toast.makeText(this, "No Camera Hardware available in your device!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_gallery:
                checkGalleryPermission();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        adManager = new AdManager(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);

        // Sets tempPhotoFile early, so it is non-null even before a button is pressed.
        prepareTempFile();
    }

    /**
     * @description : 退出应用删除缓存文件，删除后不可恢复
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Only schedules deletion for when the VM exits; the file remains for the rest of the
        // process.
        if (tempPhotoFile != null && tempPhotoFile.exists()) {
            tempPhotoFile.deleteOnExit();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * @description : 权限检测回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Integer> permissionsResults = new HashMap<>();
        // The storage entry is pre-set to PERMISSION_GRANTED. Real results then overwrite it, but
        // an empty result array leaves it counting as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionsResults.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        }
        for (int i = 0; i < permissions.length; i++) {
            permissionsResults.put(permissions[i], grantResults[i]);
        }
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // REQUEST_CAMERA_PERMISSION checks the CAMERA entry, while the two storage-based
                // codes check READ_EXTERNAL_STORAGE; each then runs the same action its request
                // started from.
                if (permissionsResults.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    prepareTempFile();
                    openCamera();
                    break;
                } else {
                    // A denial shows the settings dialog rather than asking again.
                    showPermissionDialog();
                    break;
                }
            case REQUEST_GALLERY_PERMISSION:
                if (permissionsResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    prepareTempFile();
                    pickFromGallery();
                    break;
                } else {
                    showPermissionDialog();
                    break;
                }
            case REQUEST_CAMERA_STORAGE_PERMISSION:
                if (permissionsResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    prepareTempFile();
                    openCamera();
                    break;
                } else {
                    showPermissionDialog();
                }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (adManager != null) {
            // AdManager.loadAd runs on each resume, before any later showAd call in openEraser.
            adManager.loadAd();
        }
    }
}
