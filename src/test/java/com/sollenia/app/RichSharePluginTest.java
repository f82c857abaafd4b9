/*
 * Tests the RichShare plugin's share call, which is expected to start an ACTION_CHOOSER titled
 * 分享文章 around an ACTION_SEND and to report in data.withImage whether the cover was attached. With
 * a cover served by LocalSite, the send is image/png and the cover is cached under rich-share in
 * the cache dir. That cached cover is shared through the app's FileProvider with read permission
 * granted. Otherwise the send falls back to text/plain. The shared text is built from the trimmed
 * title, the summary and the article URL.
 */
package com.sollenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichSharePluginTest {

    private static JSObject article(String title, String summary, String imageUrl) {
        JSObject options = new JSObject();
        options.put("title", title);
        options.put("summary", summary);
        // Every share uses this one article URL, which is always the last line of the expected
        // text.
        options.put("url", "https://app-site.example/a/1");
        options.put("imageUrl", imageUrl);
        return options;
    }

    /** The ACTION_SEND inside the chooser that the last share started. */
    private static Intent sharedIntent(MainActivity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each share's chooser
        // is read once and in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享文章", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTheArticleWithItsCover() throws Exception {
        byte[] cover = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String imageUrl = LocalSite.serve("/cover.png", "image/png; charset=binary", cover);
        MainActivity activity = AppBridge.start();

        // The title is padded with spaces, and subject, title and text are all expected to hold it
        // trimmed.
        JSObject answer = AppBridge.call(activity, "RichShare", "share", article(" 标题 ", "摘要", imageUrl));

        assertTrue(answer.getBool("success"));
        assertTrue(answer.getJSObject("data").getBool("withImage"));
        Intent send = sharedIntent(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_TITLE));
        // Title, a blank line, the summary, then the URL: the expected layout when the summary
        // differs from the title.
        assertEquals("标题\n\n摘要\nhttps://app-site.example/a/1", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sollenia.app.fileprovider/rich-share/article-cover.png", stream.toString());
        // The stream URI is also expected as the intent's ClipData, where the read-grant flag
        // applies to the receiving app.
        assertEquals(stream, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file behind that URI is expected at rich-share/article-cover.png in the cache dir,
        // holding exactly the served bytes.
        File cached = new File(activity.getCacheDir(), "rich-share/article-cover.png");
        assertArrayEquals(cover, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void sharesTextOnlyWhenTheCoverCannotBeUsed() throws Exception {
        MainActivity activity = AppBridge.start();

        // A host off the list: the cover is dropped, and a summary equal to the title is left out.
        JSObject answer = AppBridge.call(activity, "RichShare", "share", article("标题", "标题", "https://other-site.example/c.png"));
        assertFalse(answer.getJSObject("data").getBool("withImage"));
        Intent send = sharedIntent(activity);
        assertEquals("text/plain", send.getType());
        // Title, then the URL with no blank line, since the summary equal to the title is dropped.
        assertEquals("标题\nhttps://app-site.example/a/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The site answers with a page, not an image.
        String pageUrl = LocalSite.serve("/page", "text/html", "<html></html>".getBytes());
        // An empty summary and a page instead of an image; only the fallback to text/plain is
        // checked here.
        answer = AppBridge.call(activity, "RichShare", "share", article("标题", "", pageUrl));
        assertFalse(answer.getJSObject("data").getBool("withImage"));
        assertEquals("text/plain", sharedIntent(activity).getType());
    }
}
