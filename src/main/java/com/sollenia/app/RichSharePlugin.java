/*
 * Opens the system share sheet for an article with its title, summary and link, attaching the
 * cover image when one can be fetched. The share call downloads the cover on a worker thread into
 * the app cache, turns it into a FileProvider content URI, then switches to the UI thread to build
 * and launch the chooser intent. Any download failure only drops the image, so text is always
 * shared. The result tells the web layer whether an image went along.
 */
package com.sollenia.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@CapacitorPlugin(name = "RichShare")
public class RichSharePlugin extends Plugin {

    /**
     * 8 MiB (8,388,608 bytes), the largest cover accepted for attaching.
     */
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    @PluginMethod
    public void share(PluginCall call) {
        // Missing values become empty strings here, so the text building below needs no null
        // checks.
        String title = trimmed(call.getString("title"));
        String summary = trimmed(call.getString("summary"));
        String url = trimmed(call.getString("url"));
        String imageUrl = trimmed(call.getString("imageUrl"));

        new Thread(() -> {
            Uri imageUri = null;
            String mimeType = "image/jpeg";
            try {
                // downloadImage returns null for an image it skips and throws on hard errors; both
                // paths leave imageUri null.
                DownloadedImage image = downloadImage(imageUrl);
                if (image != null) {
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws and the share falls back to text only.
                    imageUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        image.file
                    );
                    mimeType = image.mimeType;
                }
            } catch (Exception ignored) {
                // 封面图可选；失败时仍分享标题、摘要和链接。
            }

            // Copies into effectively final locals so the UI-thread lambda can capture them.
            final Uri finalImageUri = imageUri;
            final String finalMimeType = mimeType;
            // Starting an activity from the chooser is done on the UI thread.
            getActivity().runOnUiThread(() -> {
                try {
                    // With title "T", summary "S" and url "U" the text is "T\n\nS\nU"; a summary
                    // equal to the title is left out to avoid repeating it.
                    StringBuilder text = new StringBuilder(title);
                    if (!summary.isEmpty() && !summary.equals(title)) {
                        text.append("\n\n").append(summary);
                    }
                    if (!url.isEmpty()) {
                        text.append("\n").append(url);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The intent type follows the attachment: plain text when no image was
                    // fetched, otherwise the image's MIME type.
                    shareIntent.setType(finalImageUri == null ? "text/plain" : finalMimeType);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    if (finalImageUri != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, finalImageUri);
                        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the app the
                        // user picks read the cache file through the content URI.
                        shareIntent.setClipData(ClipData.newUri(getContext().getContentResolver(), title, finalImageUri));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    Intent chooser = Intent.createChooser(shareIntent, "分享文章");
                    getActivity().startActivity(chooser);

                    JSObject result = new JSObject();
                    // withImage reports whether the cover was attached, so the web layer can tell
                    // a text-only share apart.
                    result.put("withImage", finalImageUri != null);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("无法打开系统分享", error);
                }
            });
        }).start();
    }

    /**
     * Downloads the cover into the cache and returns it with its MIME type, or null when there is
     * no URL, the URL is outside the allowed HTTPS hosts, the response is not 2xx or not an image,
     * the folder cannot be made, or the body is empty.
     */
    private DownloadedImage downloadImage(String imageUrl) throws Exception {
        if (imageUrl.isEmpty()) {
            return null;
        }

        URL source = new URL(imageUrl);
        String host = trimmed(source.getHost()).toLowerCase(Locale.ROOT);
        // Same host rule as the poster plugin: HTTPS only, and the site domain or a dot-separated
        // subdomain of it.
        if (!"https".equalsIgnoreCase(source.getProtocol()) || !(host.equals("app-site.example") || host.endsWith(".app-site.example"))) {
            return null;
        }

        HttpURLConnection conn = (HttpURLConnection) source.openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ExampleApp-Android/1.0");
            conn.connect();
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                return null;
            }

            // A missing content type becomes an empty string and fails the image/ test below.
            String mimeType = trimmed(conn.getContentType()).split(";")[0].toLowerCase(Locale.ROOT);
            if (!mimeType.startsWith("image/")) {
                return null;
            }
            // PNG maps to .png and WebP to .webp; every other image type, GIF included, is stored
            // as .jpg.
            String extension = mimeType.contains("png") ? ".png" : mimeType.contains("webp") ? ".webp" : ".jpg";
            File dir = new File(getContext().getCacheDir(), "rich-share");
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }

            // The name is fixed per extension, so each share overwrites the previous cover instead
            // of piling up files in the cache.
            File output = new File(dir, "article-cover" + extension);
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;
            try (InputStream input = conn.getInputStream(); FileOutputStream destination = new FileOutputStream(output)) {
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Exceeding the cap throws instead of returning null; share catches it and
                    // sends text only.
                    if (total > MAX_IMAGE_BYTES) {
                        throw new IllegalStateException("Cover image is too large");
                    }
                    destination.write(buffer, 0, read);
                }
            }
            // A zero-byte body counts as no image.
            return total > 0 ? new DownloadedImage(output, mimeType) : null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Turns null into an empty string and trims everything else.
     */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Pairs the cached cover file with the MIME type from the response, which later becomes the
     * share intent's type.
     */
    private static final class DownloadedImage {
        final File file;
        final String mimeType;

        DownloadedImage(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }
}
