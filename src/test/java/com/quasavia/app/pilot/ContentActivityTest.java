/*
 * Robolectric tests of the full-content screen, reached the way a user reaches it: sign in, open
 * an offer's details from the list, wait for its image, tap it, and build the activity that the
 * tap asks for. The CMS server from CmsRule supplies rule 11 (image), rule 12 (video) and rule 13
 * (page). LoadingWebView replaces the WebView shadow, so every page finishes loading.
 * contentIntent also asserts which screen the tap starts, so each test first checks that the tap
 * opens the right screen.
 */
package com.quasavia.app.pilot;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetailsActivityTest.LoadingWebView.class)
public class ContentActivityTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void tapOnTheImageShowsItFull() throws Exception {
        ContentActivity content = openContent(11, ContentActivity.class);
        ImageView image = (ImageView) content.findViewById(R.id.content_image);
        // The image arrives asynchronously from the image loader, so the test waits for a drawable
        // before checking that the progress view gave way to it.
        TestSupport.idleUntil(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.content_progress).getVisibility());
    }

    @Test
    public void touchPausesAndResumesTheVideo() throws Exception {
        // Called before the screen opens, so the video rule is in the list and its URL has a frame
        // to decode; the returned URL is the one the player must receive.
        String url = DetailsActivityTest.listTheVideo(cms.server());
        ContentActivity content = openContent(12, ContentActivity.class);
        VideoView player = (VideoView) content.findViewById(R.id.content_video);
        assertEquals(url, shadowOf(player).getVideoURIString());
        assertTrue(player.isPlaying());
        // Each touch-down toggles playback: the first one pauses and the second one resumes.
        player.dispatchTouchEvent(down());
        assertFalse(player.isPlaying());
        player.dispatchTouchEvent(down());
        assertTrue(player.isPlaying());
    }

    @Test
    public void pageRuleOpensInUrlContentAndReportsAFailedLoad() throws Exception {
        ContentActivity content = openContent(13, UrlContentActivity.class);
        WebView page = (WebView) content.findViewById(R.id.content_web_view);
        // The page rule's URL is loaded into the WebView exactly as given.
        assertEquals("https://cms.quasavia.test/api/media/offer-13.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());

        // The client's error callback is called directly, as a failed host lookup for the loaded
        // URL, because LoadingWebView always reports a successful load.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(content.getString(R.string.error_no_connecting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyShutsDownTheImageLoaderOfEveryImageShown() throws Exception {
        Intent intent = contentIntent(11, ContentActivity.class);
        // These are the Picasso threads that were alive before the screen existed; the wait below
        // ends once no Picasso thread beyond these remains.
        Set<Thread> before = TestSupport.picassoThreads();
        ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        // Delivering the same intent again shows the image a second time, so destroy has to shut
        // down the loader of both showings, not only the latest.
        content.newIntent(intent);
        content.destroy();
        TestSupport.idleUntil(() -> before.containsAll(TestSupport.picassoThreads()));
    }

    /** Opens the offer's details from the list, taps its image once shown, and opens the screen it starts. */
    private static ContentActivity openContent(int ruleId, Class<? extends ContentActivity> screen) throws Exception {
        return Robolectric.buildActivity(screen, contentIntent(ruleId, screen)).setup().visible().get();
    }

    /** The intent of that tap on the details' image. */
    private static Intent contentIntent(int ruleId, Class<? extends ContentActivity> screen) throws Exception {
        DetailsActivity details = TestSupport.openDetails(TestSupport.signIn(), ruleId);
        View image = details.findViewById(R.id.content_image);
        // The image becomes visible only after its asynchronous load, so the test waits before
        // clicking it.
        TestSupport.idleUntil(() -> image.getVisibility() == View.VISIBLE);
        image.performClick();
        // Under Robolectric the click starts nothing; the shadow records the intent, and the
        // caller builds the activity from it.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MotionEvent down() {
        // A single touch-down at (10, 10) with no meta state, whose down time and event time are
        // both the current uptime.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
    }
}
