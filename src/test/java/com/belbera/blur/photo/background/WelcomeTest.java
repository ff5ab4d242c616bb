/*
 * Checks the welcome screen's two entries, gallery and camera, under permission and
 * external-storage states set through Robolectric shadows. It checks which intent each button
 * starts, where the temporary photo lives, and that each result opens the editor on that file.
 * Request code 112 belongs to the gallery path and 113 to the camera path. It also covers the
 * share screen's chooser and runs both screens through pause, resume and destroy.
 */
package com.belbera.blur.photo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The welcome screen, the permission and storage rules it rests on, sharing and ads.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Grants READ before the activity is built, so the permission is already held when the screen
     * starts. The camera argument sets whether the device reports camera hardware.
     */
    private static WelcomeActivity welcome(boolean granted, boolean camera) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensEditorWithTempFile(Intent intent) {
        assertEquals(EraserActivity.class.getName(), intent.getComponent().getClassName());
        // Both the gallery copy and the camera capture reach the editor through the path of the
        // static tempPhotoFile.
        assertEquals(WelcomeActivity.tempPhotoFile.getPath(), intent.getStringExtra("mImageUri"));
    }

    @Test
    public void startShowsButtonsBannerAndPreparesTempFile() {
        WelcomeActivity activity = welcome(false, false);
        assertTrue(activity.findViewById(R.id.btn_camera).isShown());
        assertTrue(activity.findViewById(R.id.btn_gallery).isShown());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // With storage not mounted, the temporary photo is files/temp_photo.png, the same file
        // TempPhotoProvider opens.
        assertEquals(new File(activity.getFilesDir(), "temp_photo.png"), WelcomeActivity.tempPhotoFile);
    }

    @Test
    public void galleryPickIsCopiedAndOpensEditor() throws Exception {
        WelcomeActivity activity = welcome(true, false);
        Intent pick = clickAndGetStarted(activity, R.id.btn_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing.
        assertNull(shadow.getNextStartedActivity());
        Uri picked = Uri.parse("content://media/external/images/1");
        // Three bytes are registered. The copy is checked by length, not decoded, so they need not
        // form an image.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertOpensEditorWithTempFile(shadow.getNextStartedActivity());
        assertEquals(3, WelcomeActivity.tempPhotoFile.length());
    }

    @Test
    public void cameraWritesThroughProviderAndOpensEditor() throws Exception {
        WelcomeActivity activity = welcome(true, false);
        // Without the camera feature, the button only shows a toast.
        assertNull(clickAndGetStarted(activity, R.id.btn_camera));
        assertEquals("No Camera Hardware available in your device!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent capture = clickAndGetStarted(activity, R.id.btn_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // With storage unmounted, the capture output is the provider Uri, so the camera app writes
        // into private storage through openFile.
        assertEquals(TempPhotoProvider.CONTENT_URI, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // openOutputStream asks for mode w, so these bytes land in files/temp_photo.png.
        OutputStream output = activity.getContentResolver().openOutputStream(TempPhotoProvider.CONTENT_URI);
        output.write(Files.readAllBytes(EditorTest.stripes(320, 200, 4).toPath()));
        output.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertOpensEditorWithTempFile(editor);
        EraserActivity eraser = EditorTest.editor(editor);
        // The editor built from that file shows one child in its zoom layout.
        assertEquals(1, ((ViewGroup) eraser.findViewById(R.id.zoomLayout)).getChildCount());
    }

    @Test
    public void deniedPermissionShowsDialogThatOpensSettings() {
        WelcomeActivity activity = welcome(false, false);
        clickAndGetStarted(activity, R.id.btn_gallery); // the system's permission request
        // Without the permission, the gallery click asks for it with code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(112, new String[]{READ},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing and shows the permission dialog instead. Its settings button
        // closes the dialog and opens this app's details page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_permission_dialog_setting).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedRequestsGoOnAndRationaleShowsDialog() {
        WelcomeActivity activity = welcome(false, true);
        clickAndGetStarted(activity, R.id.btn_camera);
        assertEquals(113, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant for either code carries on with that code's action, capture for 113 and pick for
        // 112, without another click.
        activity.onRequestPermissionsResult(113, new String[]{READ}, granted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(112, new String[]{READ}, granted);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());

        // When a rationale should be shown, the gallery click shows the dialog instead. Cancel
        // closes it with nothing started.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        activity.findViewById(R.id.btn_gallery).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_permission_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The media store, which Android asks to scan a file:// capture output; it keeps the Uri. */
    public static class MediaScanProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The rest of the provider contract does nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mountedStorageKeepsTempFileInDcim() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered under the media store authority before the activity is built,
        // so calls to that authority reach it.
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        WelcomeActivity activity = welcome(true, true);
        // With storage mounted, the temporary photo lives on external storage under Blur Photo
        // Editor/DCIM. The capture output is then its plain file Uri.
        File temp = new File(Environment.getExternalStorageDirectory(), "Blur Photo Editor/DCIM/temp_photo.png");
        assertEquals(temp, WelcomeActivity.tempPhotoFile);
        Intent capture = clickAndGetStarted(activity, R.id.btn_camera);
        assertEquals(Uri.fromFile(temp), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertOpensEditorWithTempFile(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareShowsAndSendsTheSavedPicture() throws Exception {
        File saved = EditorTest.stripes(32, 20, 4);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                        .putExtra("mImageUri", saved.getPath())).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        Intent chooser = clickAndGetStarted(activity, R.id.btnShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The shared stream is the file Uri of the path passed in the extra.
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void adsRunThroughBothScreensLifecycles() {
        // There are no assertions. The test passes when the lifecycles of both screens run without
        // throwing.
        Robolectric.buildActivity(WelcomeActivity.class).setup().pause().resume().destroy();
        Robolectric.buildActivity(EraserActivity.class).setup().pause().resume().destroy();
    }
}
