/*
 * Gives the web layer two bridge calls: one fetches a cover image from the site's own HTTPS hosts
 * and returns it as a base64 data URL, the other writes a PNG data URL into the device's Pictures
 * collection. On Android versions before 10, saving first asks for the storage write permission
 * and resumes in the permission callback; later versions write through MediaStore without it. Both
 * calls do their network or disk work on a new thread and settle the PluginCall from that thread.
 * Both also cap image size at MAX_IMAGE_BYTES.
 */
package com.sollenia.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@CapacitorPlugin(
    name = "PosterSave",
    permissions = {
        @Permission(
            alias = "storage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class PosterSavePlugin extends Plugin {

    // 15 MiB (15,728,640 bytes), the limit for both downloaded and decoded images.
    private static final int MAX_IMAGE_BYTES = 15 * 1024 * 1024;

    @PluginMethod
    public void save(PluginCall call) {
        // Below Android 10 a direct file write into public Pictures needs WRITE_EXTERNAL_STORAGE;
        // from 10 on, MediaStore inserts need no permission, so the check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
            // The call is kept and handed to storagePermissionCallback once the user answers.
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
            return;
        }
        saveImage(call);
    }

    @PluginMethod
    public void loadRemoteImage(PluginCall call) {
        // An empty or missing url makes new URL throw below, so the call is rejected rather than
        // resolved.
        String imageUrl = call.getString("url", "");
        // Network access runs off the main thread, which Android forbids for sockets.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL source = new URL(imageUrl);
                // The host check runs before any connection is opened, so only HTTPS URLs on the
                // site domain or its subdomains are ever requested.
                if (!isAllowedImageUrl(source)) {
                    throw new IllegalArgumentException("不允许读取该图片地址");
                }
                conn = (HttpURLConnection) source.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "ExampleApp-Android/1.0");
                conn.connect();

                if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                    throw new IllegalStateException("封面请求失败");
                }
                // getURL reflects the final address after followed redirects, so a redirect off
                // the allowed hosts is rejected even though the first URL passed.
                if (!isAllowedImageUrl(conn.getURL())) {
                    throw new IllegalArgumentException("封面跳转地址不受信任");
                }

                // Parameters such as a charset are cut at the first semicolon, e.g. "Image/PNG;
                // q=1" becomes "image/png".
                String mimeType = conn.getContentType() == null
                    ? ""
                    : conn.getContentType().split(";")[0].toLowerCase(Locale.ROOT);
                if (
                    !mimeType.equals("image/jpeg") &&
                    !mimeType.equals("image/jpg") &&
                    !mimeType.equals("image/png") &&
                    !mimeType.equals("image/webp") &&
                    !mimeType.equals("image/gif")
                ) {
                    throw new IllegalArgumentException("封面格式不支持");
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                int total = 0;
                try (InputStream input = conn.getInputStream()) {
                    // The running total is checked on every chunk, so a body over the cap is
                    // rejected after at most one 16 KiB chunk past the limit instead of being
                    // buffered whole.
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_IMAGE_BYTES) {
                            throw new IllegalArgumentException("封面文件过大");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // A 2xx response with no body still fails, so the web layer never gets a data URL
                // with an empty payload.
                if (total == 0) {
                    throw new IllegalStateException("封面内容为空");
                }

                JSObject ret = new JSObject();
                // NO_WRAP keeps the base64 on one line, as a data URL needs; the prefix reuses the
                // normalized MIME type from the response.
                ret.put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                call.resolve(ret);
            } catch (Exception error) {
                // Any failure above, including the checks' own exceptions, ends up here as one
                // rejection carrying the cause.
                call.reject("读取文章封面失败", error);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // Capacitor calls this with the saved call after the permission prompt; a denial rejects
    // without touching storage.
    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            saveImage(call);
        } else {
            call.reject("没有相册写入权限");
        }
    }

    // Validation of the data URL prefix happens on the calling thread so a malformed request is
    // rejected at once; decoding and writing run on a worker thread.
    private void saveImage(PluginCall call) {
        String dataUrl = call.getString("dataUrl", "");
        String filename = call.getString("filename", "示例应用-企业家语录.png");
        // Only PNG data URLs are accepted, matching the image/png type and .png name used when
        // writing.
        String prefix = "data:image/png;base64,";
        if (!dataUrl.startsWith(prefix)) {
            call.reject("图片数据格式不正确");
            return;
        }

        new Thread(() -> {
            Uri resultUri = null;
            try {
                // Everything after the first comma is the base64 payload; the prefix check above
                // guarantees that comma exists.
                String base64 = dataUrl.substring(dataUrl.indexOf(',') + 1);
                // Invalid base64 makes decode throw IllegalArgumentException, which the catch
                // below turns into a rejection.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Empty and oversized payloads are both refused before any file is created.
                if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) {
                    throw new IllegalArgumentException("图片文件过大");
                }
                String safeFilename = safeFilename(filename);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, safeFilename);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/示例应用");
                    // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                    // fully written.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    // insert returns the content URI that is both written to and returned to the
                    // caller.
                    resultUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (resultUri == null) {
                        throw new IllegalStateException("无法创建相册文件");
                    }

                    // openOutputStream may return null, which is treated as a failure so the
                    // pending entry gets deleted in the catch.
                    try (OutputStream output = resolver.openOutputStream(resultUri)) {
                        if (output == null) {
                            throw new IllegalStateException("无法写入相册文件");
                        }
                        output.write(bytes);
                    }

                    values.clear();
                    // Clearing the values and setting IS_PENDING to 0 publishes the finished image
                    // to the gallery.
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(resultUri, values, null, null);
                } else {
                    // The legacy path writes straight into a subfolder of the public Pictures
                    // directory, creating it on first use.
                    File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "示例应用"
                    );
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("无法创建图片目录");
                    }
                    File file = new File(dir, safeFilename);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }
                    // The scan makes the gallery index the new file; without it the image may not
                    // appear until a later media scan.
                    MediaScannerConnection.scanFile(
                        getContext(),
                        new String[] { file.getAbsolutePath() },
                        new String[] { "image/png" },
                        null
                    );
                    // Here the caller gets a file URI, while the Android 10+ branch returns a
                    // content URI.
                    resultUri = Uri.fromFile(file);
                }

                JSObject result = new JSObject();
                result.put("uri", resultUri.toString());
                call.resolve(result);
            } catch (Exception error) {
                // Only on Android 10+ does a failure leave a pending MediaStore row to remove;
                // resultUri is null there if insert itself failed.
                if (resultUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getContext().getContentResolver().delete(resultUri, null, null);
                }
                call.reject("保存图片失败", error);
            }
        }).start();
    }

    // Sanitizes a caller-supplied name and prefixes it with the current time in milliseconds so
    // repeated saves get distinct names.
    private static String safeFilename(String filename) {
        // Characters not allowed in common file names are replaced with dashes, e.g. "a/b:c"
        // becomes "a-b-c".
        String cleaned = (filename == null ? "" : filename).replaceAll("[\\\\/:*?\"<>|]", "-").trim();
        if (cleaned.isEmpty()) {
            cleaned = "示例应用-企业家语录.png";
        }
        // The .png suffix check ignores case, so "Quote.PNG" keeps its name while "quote" becomes
        // "quote.png".
        if (!cleaned.toLowerCase().endsWith(".png")) {
            cleaned += ".png";
        }
        // The result looks like "<millis>-quote.png".
        return System.currentTimeMillis() + "-" + cleaned;
    }

    // Accepts only HTTPS URLs whose host is the site domain or one of its subdomains, compared in
    // lowercase.
    private static boolean isAllowedImageUrl(URL url) {
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        // The subdomain test includes the leading dot, so a host that merely ends with the domain
        // text without a dot before it is rejected.
        return "https".equalsIgnoreCase(url.getProtocol())
            && (host.equals("app-site.example") || host.endsWith(".app-site.example"));
    }
}
