/*
 * Tests the PosterSave plugin through the same bridge the page uses. loadRemoteImage is expected
 * to turn a cover served by LocalSite into a data URL. save takes a base64 PNG data URL and writes
 * it through MediaStore, or, with SDK_INT forced to P, as a file after a storage permission
 * prompt. Every check reads the answer JSON: {success, data}, or {success: false, error:
 * {message}} whose message is compared as exact text. The shadow content resolver, the shadow
 * activity's permission requests and the media scanner shadow hold the records the tests inspect.
 */
package com.sollenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PosterSavePluginTest {

    /**
     * The bytes every test image uses; loads, saves and the expected data URL all come from this
     * one array, so round trips are compared byte for byte.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 42 };
    /**
     * The image/png prefix plus standard base64 with padding, the form save accepts and
     * loadRemoteImage is expected to return.
     */
    private static final String PNG_DATA_URL = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);

    private static JSObject poster(String dataUrl, String filename) {
        return new JSObject().put("dataUrl", dataUrl).put("filename", filename);
    }

    /**
     * A rejected answer has success false and carries its reason in error.message.
     */
    private static void assertRejected(String message, JSObject answer) {
        assertFalse(answer.getBool("success"));
        assertEquals(message, answer.getJSObject("error").getString("message"));
    }

    @Test
    public void loadsACoverAsADataUrl() throws Exception {
        // The content type carries a parameter after image/png, and the test still expects
        // success.
        String imageUrl = LocalSite.serve("/poster-cover.png", "image/png; charset=binary", PNG);

        JSObject answer = AppBridge.call(AppBridge.start(), "PosterSave", "loadRemoteImage", new JSObject().put("url", imageUrl));

        // Compared with PNG_DATA_URL, so the returned prefix is expected to be plain image/png
        // with the parameter dropped.
        assertEquals(PNG_DATA_URL, answer.getJSObject("data").getString("dataUrl"));
    }

    @Test
    public void rejectsCoversOffTheSiteOrNotImages() throws Exception {
        MainActivity activity = AppBridge.start();
        String page = LocalSite.serve("/poster-page", "text/html", "<html></html>".getBytes());
        String empty = LocalSite.serve("/poster-empty.png", "image/png", new byte[0]);

        // Three refusals, all expected with the same message: a host other than app-site.example,
        // a text/html body from the site, and an image/png response with no body.
        for (String imageUrl : new String[] { "https://other-site.example/c.png", page, empty }) {
            JSObject options = new JSObject().put("url", imageUrl);
            assertRejected("读取文章封面失败", AppBridge.call(activity, "PosterSave", "loadRemoteImage", options));
        }
    }

    @Test
    public void savesThePosterThroughMediaStore() throws Exception {
        MainActivity activity = AppBridge.start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the plugin's insert to come back as row 1 of the images table;
        // registering a stream on that URI captures the bytes the plugin writes.
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, written);

        // The slash in the name is expected to become a dash, with digits and a hyphen in front
        // and .png after, e.g. 123-语录-第1期.png.
        JSObject answer = AppBridge.call(activity, "PosterSave", "save", poster(PNG_DATA_URL, "语录/第1期"));

        assertEquals(row.toString(), answer.getJSObject("data").getString("uri"));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("\\d+-语录-第1期\\.png"));
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/示例应用", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1 and written, then an update sets it to 0, which
        // keeps the image hidden until its bytes are complete.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        ContentValues updated = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) updated.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(PNG, written.toByteArray());
    }

    @Test
    public void asksForStorageBeforeAndroid10() throws Exception {
        MainActivity activity = AppBridge.start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to P for the older storage path and put back
        // in finally; otherwise tests run after this one would still see P.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Granted: the file lands in Pictures/示例应用 and goes to the media scanner.
            Uri saved = Uri.parse(saveAnsweringPrompt(activity, true).getJSObject("data").getString("uri"));
            assertEquals("file", saved.getScheme());
            File file = new File(saved.getPath());
            assertEquals("示例应用", file.getParentFile().getName());
            assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
            // The media scanner shadow records every path it was asked to scan.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));

            // The same activity is reused; saveAnsweringPrompt denies the permission again first,
            // so this save prompts anew and is refused.
            assertRejected("没有相册写入权限", saveAnsweringPrompt(activity, false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rejectsBadDataUrls() throws Exception {
        MainActivity activity = AppBridge.start();

        // A JPEG data URL is refused for its format, while a PNG prefix with empty base64 passes
        // that check and fails later with a different message.
        assertRejected("图片数据格式不正确", AppBridge.call(activity, "PosterSave", "save", poster("data:image/jpeg;base64,AAAA", "a")));
        assertRejected("保存图片失败", AppBridge.call(activity, "PosterSave", "save", poster("data:image/png;base64,", "a")));
    }

    /** Saves a poster, waits for the storage prompt that the save raises and answers it. */
    private static JSObject saveAnsweringPrompt(MainActivity activity, boolean grant) throws Exception {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Denied first so the save must ask, even after an earlier grant on the same application.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        ShadowActivity prompts = shadowOf(activity);
        // The request recorded before sending; the wait below ends only once a different request
        // object appears.
        ShadowActivity.PermissionsRequest earlier = prompts.getLastRequestedPermission();
        String callbackId = AppBridge.send(activity, "PosterSave", "save", poster(PNG_DATA_URL, "poster"));
        // send is used instead of call because the answer comes only after the prompt is answered
        // below.
        ShadowActivity.PermissionsRequest request = AppBridge.idleUntil(() -> {
            ShadowActivity.PermissionsRequest last = prompts.getLastRequestedPermission();
            return last == earlier ? null : last;
        });
        assertArrayEquals(new String[] { permission }, request.requestedPermissions);
        if (grant) {
            // Also granted in the shadow application, so a permission check made after the
            // callback sees the grant too.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Delivers the result as Android would, with the request code the plugin used, which
        // routes it back to the pending save.
        activity.onRequestPermissionsResult(request.requestCode, new String[] { permission }, new int[] { result });
        return AppBridge.answer(activity, callbackId);
    }
}
