/*
 * Robolectric tests of the offer details screen, run against the CMS server that CmsRule starts
 * for each test. They cover how each rule type is shown, favourites, marking notifications opened,
 * reuse through onNewIntent, shutdown of the image loader, and page thumbnails. The details are
 * opened either through TestSupport.openDetails from the signed-in list, or directly with tap,
 * which builds a notification tap's intent around a CMSRule read from the server's data by index.
 * In that data, index 0 is rule 11, index 1 is rule 12 and index 2 is rule 13. LoadingWebView
 * makes every load finish with success callbacks, and its static hook sBeforeFinish can first
 * inject errors or an extra finish; tearDown clears that hook.
 */
package com.quasavia.app.pilot;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.network.thumbnail.DownloadListener;
import com.quasavia.app.pilot.network.thumbnail.ThumbnailLoader;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.notifications.NotificationsFragment;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import io.realm.Realm;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetailsActivityTest.LoadingWebView.class)
public class DetailsActivityTest {
    /** Page rule 13 */
    private static final String PAGE = "https://cms.quasavia.test/api/media/offer-13.html";

    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void detailsShowTheOfferByItsType() throws Exception {
        // Runs before sign-in, so rule 12 is in the list that openDetails picks from and its
        // thumbnail can be taken from the added frame.
        listTheVideo(cms.server());
        MainActivity main = TestSupport.signIn();

        // Image rule with long text, price, sticker and barcode, offered everywhere
        DetailsActivity details = TestSupport.openDetails(main, 11);
        assertEquals("Show this coupon at the till and get 10% off any headphones.", text(details, R.id.content_title));
        assertShown(details, R.id.price, "49.90");
        assertShown(details, R.id.sticker, "-10%");
        // Rule 11 is offered everywhere, so the show-on-map button appears; rule 13 below is
        // offered in the list only and hides it.
        assertEquals(View.VISIBLE, details.findViewById(R.id.show_on_map).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.barcode_layout).getVisibility());
        assertEquals("4006381333931", text(details, R.id.barcode));
        // Decoding the drawn barcode with ZXing checks that the image encodes the same digits the
        // text shows, not merely that some image exists.
        assertEquals("4006381333931", readBarcode((ImageView) details.findViewById(R.id.barcode_image)));
        ImageView image = (ImageView) details.findViewById(R.id.content_image);
        TestSupport.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // The view statistic reaches the server asynchronously, so the test waits until at least
        // one is recorded before it reads the first.
        TestSupport.idleUntil(() -> !cms.server().getStatistics(CmsServer.STATISTIC_VIEW).isEmpty());
        CmsServer.Statistic view = cms.server().getStatistics(CmsServer.STATISTIC_VIEW).get(0);
        // The details were opened from the list, so the view is reported on the offer-list
        // channel, with rule 11 first among its rules.
        assertEquals("offer-list", view.getChannel());
        assertEquals(11, view.getRules()[0]);

        // Video rule: play button, and the image once the thumbnail arrives
        details = TestSupport.openDetails(main, 12);
        // The play button marks a video rule; the image appears once a thumbnail is taken from the
        // frame that listTheVideo registered.
        assertEquals(View.VISIBLE, details.findViewById(R.id.play_button).getVisibility());
        View videoImage = details.findViewById(R.id.content_image);
        TestSupport.idleUntil(() -> videoImage.getVisibility() == View.VISIBLE);

        // Page rule without barcode or sticker, offered in the list only
        details = TestSupport.openDetails(main, 13);
        assertEquals(View.VISIBLE, details.findViewById(R.id.url_button).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.barcode_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.sticker).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.show_on_map).getVisibility());
        assertShown(details, R.id.price, "199.00");
        View pageImage = details.findViewById(R.id.content_image);
        TestSupport.idleUntil(() -> pageImage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void starSavesTheFavoriteAndRefreshesTheList() throws Exception {
        MainActivity main = TestSupport.signIn();
        DetailsActivity details = TestSupport.openDetails(main, 14);
        details.findViewById(R.id.star).performClick();
        // Toggling the star sets result 222 straight away, and the favorite is then read back from
        // Realm by rule id.
        assertEquals(222, shadowOf(details).getResultCode());
        Favorite favorite = favorite(details, 14);
        assertEquals("Free coffee with any cake", favorite.getNotification());
        assertEquals("5901234123457", favorite.getBarcode());

        // Back on the list, which rebinds on result 222: the offer shows as a favourite
        details.finish();
        // The result is handed to MainActivity by hand, together with the intent that started the
        // details.
        shadowOf(main).receiveResult(details.getIntent(), 222, null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.offer_list);
        // The list may rebind or lay out later, so the check is retried until the row for rule 14
        // shows a checked star.
        TestSupport.idleUntil(() -> listStarred(list, 14));

        details = TestSupport.openDetails(main, 14);
        CheckBox star = (CheckBox) details.findViewById(R.id.star);
        assertTrue(star.isChecked());
        // A second click unstars the offer: the favorite row is deleted and result 222 is set
        // again.
        star.performClick();
        assertNull(favorite(details, 14));
        assertEquals(222, shadowOf(details).getResultCode());
    }

    @Test
    public void openingANotificationMarksItOpened() throws Exception {
        MainActivity main = TestSupport.signIn();
        // Both rules are read from the server's data rather than fetched, and are then written to
        // Realm as active notifications.
        CMSRule push = cmsRule(cms.server(), 1);
        CMSRule offer = cmsRule(cms.server(), 2);
        // Both were detected, as the application stores them
        Realm realm = RealmHelper.getInstance(main);
        // Both rows are written in one transaction, so they are committed together before any
        // details screen opens.
        realm.beginTransaction();
        for (CMSRule rule : new CMSRule[]{push, offer}) {
            Notifications notification = realm.createObject(Notifications.class);
            notification.setCmsRuleId(rule.getRule());
            notification.setActive(true);
            notification.setUrl(rule.getUrl());
            notification.setRuleType(rule.getType());
            notification.setDisplayPolicy(rule.getDisplayPolicy());
            notification.setNotification(rule.getNotification());
            // No opened time is set, so it reads 0 until the details screen marks it.
            notification.setAddedTime(System.currentTimeMillis());
        }
        realm.commitTransaction();

        // A tap on the system notification of rule 12 opens the details with the rule itself
        Robolectric.buildActivity(DetailsActivity.class, tap(push)).setup();
        // Building the activity from the tap intent alone sets rule 12's opened time, while rule
        // 13 stays at 0.
        assertTrue(notification(realm, 12).getOpenedTime() > 0);
        assertEquals(0, notification(realm, 13).getOpenedTime());

        // Rule 13 is opened from the history
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // The menu action swaps in the history pages through a fragment transaction; idling lets
        // it run before the pages are looked up.
        shadowOf(getMainLooper()).idle();
        // Rule 13 is opened from the "all" page, because it has not been opened yet.
        TestSupport.openDetails(main, history(main, false), 13);
        assertTrue(notification(realm, 13).getOpenedTime() > 0);

        // Both show under "recently opened", the latest first
        RulesListAdapter opened = (RulesListAdapter) history(main, true).getAdapter();
        // The "recently opened" page fills asynchronously, so the test waits for both rows before
        // it checks their order.
        TestSupport.idleUntil(() -> opened.getItemCount() == 2);
        assertEquals(13, opened.getRuleByPosition(0).getCmsRuleId());
        assertEquals(12, opened.getRuleByPosition(1).getCmsRuleId());
    }

    @Test
    public void newIntentShowsTheImageOfAnImageOfferAlone() throws Exception {
        // Rule 13's page hides the image, and its thumbnail is still being drawn when rule 11's
        // image arrives
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, tap(cmsRule(cms.server(), 2))).setup();
        details.newIntent(tap(cmsRule(cms.server(), 0)));
        ImageView image = (ImageView) details.get().findViewById(R.id.content_image);
        TestSupport.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, image.getVisibility());
        Drawable shown = image.getDrawable();
        // The pause gives rule 13's late thumbnail time to complete and post its result, and the
        // idle then runs whatever it posted; the drawable must still be the one rule 11 showed.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertSame(shown, image.getDrawable());
    }

    @Test
    public void newIntentHidesThePriceAndStickerTheOfferLacks() throws Exception {
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, tap(cmsRule(cms.server(), 0))).setup();
        // Rule 11 has a price and a sticker, so the rule at index 4 must hide views that the first
        // intent made visible.
        details.newIntent(tap(cmsRule(cms.server(), 4)));
        assertEquals(View.GONE, details.get().findViewById(R.id.price).getVisibility());
        assertEquals(View.GONE, details.get().findViewById(R.id.sticker).getVisibility());
    }

    @Test
    public void destroyShutsDownTheImageLoaderOfEveryImageShown() throws Exception {
        Intent image = tap(cmsRule(cms.server(), 0));
        // These are the Picasso threads that existed before the activity; the wait below ends once
        // none beyond them remains.
        Set<Thread> before = TestSupport.picassoThreads();
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, image).setup();
        // The same intent is delivered a second time and shows a second image, so destroy must
        // shut down the loaders of both.
        details.newIntent(image);
        details.destroy();
        TestSupport.idleUntil(() -> before.containsAll(TestSupport.picassoThreads()));
    }

    @Test
    public void pageWithAFailedPartGivesOneThumbnailAndReleasesItsWebView() throws Exception {
        List<LoadingWebView> pages = new ArrayList<>();
        // Before each load finishes, the hook records the WebView and reports an error for a part
        // of the page, with a null view and a null error.
        LoadingWebView.sBeforeFinish = page -> {
            pages.add(page);
            page.getWebViewClient().onReceivedError(null, partOfPage(), null);
        };
        // The listener hears exactly one success and no fail: an error on a part of the page does
        // not fail the thumbnail.
        assertEquals(Collections.singletonList("success"), loadPageThumbnail());
        // The WebView that drew the thumbnail is destroyed after it has delivered its bitmap.
        assertTrue(pages.get(0).wasDestroyCalled());
    }

    @Test
    public void pageFinishedTwiceGivesOneThumbnail() throws Exception {
        // as after a redirect
        LoadingWebView.sBeforeFinish = page -> page.getWebViewClient().onPageFinished(null, PAGE);
        // The injected onPageFinished and the one from the load make two finishes, and they must
        // still give a single success.
        assertEquals(Collections.singletonList("success"), loadPageThumbnail());
    }

    @After
    public void tearDown() {
        // sBeforeFinish is static and shared by every LoadingWebView, so clearing it keeps one
        // test's hook out of the next test.
        LoadingWebView.sBeforeFinish = null;
    }

    /** The rule at this index of the stand-in's data. */
    private static CMSRule cmsRule(CmsServer server, int index) throws Exception {
        // Fields in the data that CMSRule does not map are skipped instead of failing the read.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The rule is built from the same data the server holds, so the intent carries the values
        // the server would send.
        return mapper.treeToValue(server.getData().path("rules").get(index), CMSRule.class);
    }

    /** What a tap on the rule's system notification opens. */
    private static Intent tap(CMSRule rule) {
        // The rule travels as the "cms_rule" extra, just as a tap on a system notification
        // delivers it.
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("cms_rule", rule);
    }

    /**
     * Loads the thumbnail of page rule 13 as the details do, and returns what its listener heard
     * by a second after the first success.
     */
    private static List<String> loadPageThumbnail() throws InterruptedException {
        List<String> heard = new ArrayList<>();
        // A fresh ImageView is the target; the test checks only the listener's calls, not what is
        // drawn.
        new ThumbnailLoader().loadSiteThumbnail(PAGE, new ImageView(RuntimeEnvironment.getApplication()), new DownloadListener() {
            @Override
            public void onSuccess(Bitmap imageBmp) {
                heard.add("success");
            }

            @Override
            public void onFail() {
                heard.add("fail");
            }
        });
        // After the first success the test waits one more second and idles again, so a late second
        // callback would also be recorded in the returned list.
        TestSupport.idleUntil(() -> heard.contains("success"));
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        return heard;
    }

    /** A request for a part of a page (an image of it), not for the page itself. */
    private static WebResourceRequest partOfPage() {
        // isForMainFrame returns false, which marks this error as belonging to a part of the page
        // rather than to the page itself.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("https://cms.quasavia.test/api/media/missing.png");
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Rule 12 (video) is a push rule: offers it in the list too, and gives its video a frame
     * (Robolectric decodes no video). Returns its URL.
     */
    static String listTheVideo(CmsServer server) {
        // Index 1 of the rules is rule 12; its node is edited in place, so the server serves the
        // change for the rest of this test only, because each test gets a new server.
        ObjectNode video = (ObjectNode) server.getData().path("rules").get(1);
        // "Everywhere" puts the push rule into the offer list as well.
        video.put("display", "Everywhere");
        String url = video.path("url").asText();
        // Registers a 64x48 ARGB frame at time 1 for the video URL, so retrieving a frame of that
        // URL gives a bitmap.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<String, String>(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return url;
    }

    private static Favorite favorite(DetailsActivity details, int ruleId) {
        // findFirst returns null when no favorite has that rule id, and the unstar check depends
        // on that.
        return RealmHelper.getInstance(details).where(Favorite.class).equalTo("cmsRuleId", ruleId).findFirst();
    }

    /** Whether the list shows the offer with its star checked (false while the list is not laid out). */
    private static boolean listStarred(RecyclerView list, int ruleId) {
        // positionOf gives the rule's adapter position, and findViewHolderForAdapterPosition
        // returns null until that row is laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(
                TestSupport.positionOf((RulesListAdapter) list.getAdapter(), ruleId));
        return holder != null && ((CheckBox) holder.itemView.findViewById(R.id.offer_list_favorite)).isChecked();
    }

    private static Notifications notification(Realm realm, int ruleId) {
        return realm.where(Notifications.class).equalTo("cmsRuleId", ruleId).findFirst();
    }

    /** The list of the history page "all" or "recently opened". */
    private static RecyclerView history(MainActivity main, boolean opened) {
        for (Fragment page : main.getFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager().getFragments()) {
            // SHOW_ONLY_OPENED in each page's arguments tells the "all" page from the "recently
            // opened" page.
            if (page.getArguments().getBoolean(NotificationsFragment.SHOW_ONLY_OPENED) == opened) {
                return (RecyclerView) page.getView().findViewById(R.id.offer_list);
            }
        }
        // Reached when the content fragment has no matching child page, for example before the
        // history menu action has run.
        throw new AssertionError("no history page");
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static void assertShown(DetailsActivity details, int id, String text) {
        assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        assertEquals(text, text(details, id));
    }

    private static String readBarcode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row into one array, with the stride equal to
        // the width, which is the form RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white, and MultiFormatReader tries
        // the formats it supports, throwing NotFoundException if none of them decodes.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A WebView that finishes loading every page (Robolectric's loads nothing), for page thumbnails. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /** What happens to a page before it finishes, if a test says (reset after each test). */
        static Consumer<LoadingWebView> sBeforeFinish;

        /**
         * Order matters here: the test's hook runs first, then the client's success callbacks,
         * then the shadow's own recording of the URL.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (sBeforeFinish != null) {
                sBeforeFinish.accept(this);
            }
            // Sends the client the callbacks of a successful load, so onPageFinished fires for
            // every URL and the page thumbnail can be taken.
            performSuccessfulPageLoadClientCallbacks();
            // The shadow records the URL, and getLastLoadedUrl returns it.
            super.loadUrl(url);
        }
    }
}
