/*
 * Checks the offer list against the CMS server kept up by CmsRule. This covers row contents,
 * refresh, connection alerts, the category filter, the sort and the delivery statistic. Most tests
 * start with signInAndLoad, which sets mActivity, mView and mAdapter. Tests about ordering between
 * answers wrap a server array in Held, which blocks sending that answer until its latch is counted
 * down. Those tests release the latch at the chosen moment and then wait with idleUntil for the
 * list to catch up.
 */
package com.quasavia.app.pilot.ruleslist.offerlist;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.RulesViewHolder;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.cloud.model.Category;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferListFragmentTest {
    @Rule
    public CmsRule cms = new CmsRule();

    private MainActivity mActivity;
    /**
     * The root view of the list fragment; listView sets it together with mAdapter and must run
     * again whenever navigation puts a new fragment in content_main.
     */
    private View mView;
    private RulesListAdapter mAdapter;

    @Test
    public void listsOfferRulesWithTitleImagePriceStickerAndRefreshes() throws Exception {
        signInAndLoad();
        // Row 0 has no price, so both the price and the sticker with its shadow are hidden.
        RulesViewHolder first = holder(0);
        assertEquals("Thanks for visiting", first.title.getText().toString());
        assertEquals(View.GONE, first.price.getVisibility());
        assertEquals(View.GONE, first.stickerShadow.getVisibility());
        RulesViewHolder coffee = holder(1);
        assertEquals("Free coffee with any cake", coffee.title.getText().toString());
        // A price of 0.00 shows the price and the "Free" sticker.
        assertEquals("0.00", coffee.price.getText().toString());
        assertEquals(View.VISIBLE, coffee.price.getVisibility());
        assertEquals("Free", coffee.sticker.getText().toString());
        assertEquals(View.VISIBLE, coffee.stickerShadow.getVisibility());
        // The image is loaded asynchronously; its arrival shows as a BitmapDrawable in the view.
        TestSupport.idleUntil(() -> coffee.image.getDrawable() instanceof BitmapDrawable);

        CmsServer server = cms.server();
        synchronized (server.getData()) {
            // Jackson's putArray replaces "rules" with an empty array, so the next refresh returns
            // no offers at all.
            server.getData().putArray("rules");
        }
        TestSupport.pullToRefresh((SwipeRefreshLayout) mView);
        TestSupport.idleUntil(() -> mAdapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, mView.findViewById(R.id.no_offers_yet).getVisibility());
        // An empty answer shows the empty-state text, and the progress bar is hidden once loading
        // ends.
        assertEquals(View.GONE, mView.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void unreachableServerShowsConnectionAlert() throws Exception {
        signInAndLoad();
        // The stopped server makes the refresh fail, which must end in the connection alert.
        cms.server().stop();
        TestSupport.pullToRefresh((SwipeRefreshLayout) mView);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertAlert(R.string.error_no_connecting);
    }

    @Test
    public void unreachableServerAfterLeavingTheListShowsNoAlert() throws Exception {
        signInAndLoad();
        // The fragment is kept before navigating away so that its isLoading field can still be
        // read after it is replaced.
        Fragment list = mActivity.getFragmentManager().findFragmentById(R.id.content_main);
        cms.server().stop();
        TestSupport.pullToRefresh((SwipeRefreshLayout) mView);
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        mActivity.getFragmentManager().executePendingTransactions();
        // Waits for the failed load to finish; only after that does the lack of a dialog show that
        // the left list raises none.
        TestSupport.idleUntil(() -> !ReflectionHelpers.<Boolean>getField(list, "isLoading"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkShowsConnectionAlert() {
        // Without a sign-in the SDK is not initialised, so the list checks the network first
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertAlert(R.string.error_no_connecting);
    }

    @Test
    public void withoutTheSdkTheListAsksNothing() {
        // Without a sign-in the SDK is not initialised, and with a network there is still no client
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // With a network but no sign-in the list stays empty and no alert appears.
        assertEquals(0, ((RecyclerView) mActivity.findViewById(R.id.offer_list)).getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void filterPanelFiltersByCategoriesLatestFirst() throws Exception {
        signInAndLoad();
        assertArrayEquals(new int[]{15, 14, 13, 11}, ruleIds());
        shadowOf(mActivity).clickMenuItem(R.id.filter);
        ViewGroup panel = (ViewGroup) mView.findViewById(R.id.rule_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The categories row is added only once the categories arrive, giving the panel its second
        // child.
        TestSupport.idleUntil(() -> panel.getChildCount() == 2);
        assertEquals(mActivity.getString(R.string.latest_first), filterName(panel.getChildAt(0)));

        AlertDialog dialog = openCategories(panel);
        ListView choices = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            names.add(choices.getItemAtPosition(i).toString());
            // On first opening every category is ticked.
            assertTrue(choices.isItemChecked(i));
        }
        assertEquals(Arrays.asList("Electronics", "Fashion", "Food & drinks", "Other"), names);
        // Unticking row 0 (Electronics) leaves three categories and the two offers 15 and 14.
        chooseCategories(dialog, 0);

        assertEquals("Fashion, Food & drinks, Other", filterName(panel.getChildAt(1)));
        assertArrayEquals(new int[]{15, 14}, ruleIds());

        // Other alone has no offers; ticking all again brings the rows back without the empty-state text
        TextView noOffers = (TextView) mView.findViewById(R.id.no_offers_yet);
        // Unticking Fashion and Food & drinks leaves only Other, which has no offers, so the
        // category-specific empty text is shown.
        chooseCategories(openCategories(panel), 1, 2);
        assertEquals(0, mAdapter.getItemCount());
        assertEquals(View.VISIBLE, noOffers.getVisibility());
        assertEquals(mActivity.getString(R.string.no_offers_in_category), noOffers.getText().toString());
        // Ticking all three back restores the four rows and hides the empty-state text.
        chooseCategories(openCategories(panel), 0, 1, 2);
        assertEquals(4, mAdapter.getItemCount());
        assertEquals(View.GONE, noOffers.getVisibility());
    }

    @Test
    public void reopenedListShowsOffersWhenCategoriesAnswerLast() throws Exception {
        CountDownLatch release = reopenWithCategoriesHeld();
        // no categories yet: every offer, as the categories row's "show all" says
        TestSupport.idleUntil(() -> mAdapter.getItemCount() == 4);
        // A static field; the reference is kept so the arrival of a new list can be seen as a
        // change of reference.
        List<Category> lastList = OfferListFragment.lastLoadedCategories;
        release.countDown();
        TestSupport.idleUntil(() -> OfferListFragment.lastLoadedCategories != lastList);
        // The late categories answer must leave all four offers in place.
        assertEquals(4, mAdapter.getItemCount());
    }

    @Test
    public void reopenedListSaysCategoriesAreNotLoadedUntilTheyAnswer() throws Exception {
        CountDownLatch release = reopenWithCategoriesHeld();
        shadowOf(mActivity).clickMenuItem(R.id.filter);
        // the row of the categories the last list loaded
        ((ViewGroup) mView.findViewById(R.id.rule_layout)).getChildAt(1).performClick();
        assertAlert(R.string.categories_not_loaded);
        // Releasing lets the held server answer finish instead of leaving it blocked.
        release.countDown();
    }

    @Test
    public void nearestFirstBeforeTheOffersAnswerShowsThemOnArrival() throws Exception {
        CountDownLatch release = signInWithOffersHeld();
        shadowOf(mActivity).clickMenuItem(R.id.filter);
        ((ViewGroup) mView.findViewById(R.id.rule_layout)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        release.countDown();
        // Even with no beacon heard, the offers must appear once their answer arrives under the
        // nearest-first sort.
        TestSupport.idleUntil(() -> mAdapter.getItemCount() == 4);
    }

    @Test
    public void categoriesChosenBeforeTheOffersAnswerFilterThemOnArrival() throws Exception {
        CountDownLatch release = signInWithOffersHeld();
        shadowOf(mActivity).clickMenuItem(R.id.filter);
        // Electronics is unticked before the offers arrive, so they must be filtered as they
        // arrive: 15 and 14 are left.
        chooseCategories(openCategories((ViewGroup) mView.findViewById(R.id.rule_layout)), 0);
        release.countDown();
        TestSupport.idleUntil(() -> mAdapter.getItemCount() == 2);
        assertArrayEquals(new int[]{15, 14}, ruleIds());
    }

    @Test
    public void deliveryReportReachesServer() throws Exception {
        signInAndLoad();
        // The delivery statistic is sent asynchronously after loading, so wait until the server
        // has recorded one.
        TestSupport.idleUntil(() -> !cms.server().getStatistics(CmsServer.STATISTIC_DELIVERY).isEmpty());
        CmsServer.Statistic delivery = cms.server().getStatistics(CmsServer.STATISTIC_DELIVERY).get(0);
        assertEquals("offer-list", delivery.getChannel());
        // The report lists the delivered rules in ascending id order, not in the list's
        // latest-first order.
        assertArrayEquals(new int[]{11, 13, 14, 15}, delivery.getRules());
    }

    /** Signs in (the offer list is the first screen) and waits for the stand-in's four offer rules. */
    private void signInAndLoad() throws Exception {
        mActivity = TestSupport.signIn();
        listView();
        // The server's data has four offer rules; the list counts as loaded once all four are in
        // the adapter.
        TestSupport.idleUntil(() -> mAdapter.getItemCount() == 4);
    }

    /** The view and adapter of the list shown now. */
    private void listView() {
        mView = mActivity.getFragmentManager().findFragmentById(R.id.content_main).getView();
        mAdapter = (RulesListAdapter) ((RecyclerView) mView.findViewById(R.id.offer_list)).getAdapter();
    }

    /** Makes the stand-in hold each answer that carries the array, set at key of parent, until released. */
    private CountDownLatch hold(ObjectNode parent, String key, ArrayNode array) {
        // A single count releases the answer; until then, every answer that serializes this node
        // blocks.
        CountDownLatch release = new CountDownLatch(1);
        synchronized (cms.server().getData()) {
            // The tree is changed under the data object's monitor, as every change to the server's
            // data here is.
            parent.set(key, new Held(array, release));
        }
        return release;
    }

    /** Opens favourites and then the offer list again, whose categories the stand-in holds until released. */
    private CountDownLatch reopenWithCategoriesHeld() throws Exception {
        signInAndLoad();
        ObjectNode data = cms.server().getData();
        // The same categories are put back wrapped in Held, so the content is unchanged and only
        // the timing differs.
        CountDownLatch release = hold(data, "categories", (ArrayNode) data.get("categories"));
        NavigationView navigation = (NavigationView) mActivity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        // Leaving for favourites and coming back builds a new list fragment, which asks for
        // categories again.
        navigation.getMenu().performIdentifierAction(R.id.nav_offerlist, 0);
        shadowOf(getMainLooper()).idle();
        // The new fragment replaced the old one, so its view and adapter are read again.
        listView();
        return release;
    }

    /**
     * Signs in while the stand-in holds the offers until released (an extra array in the contents,
     * which the app ignores); waits for the categories row.
     */
    private CountDownLatch signInWithOffersHeld() throws Exception {
        // An extra empty array in the contents, which the app ignores, is enough to hold the whole
        // offers answer.
        CountDownLatch release = hold((ObjectNode) cms.server().getData().get("contents"), "held",
                JsonNodeFactory.instance.arrayNode());
        mActivity = TestSupport.signIn();
        listView();
        // The categories are not held, so the panel still gets its second row while the offers are
        // blocked.
        TestSupport.idleUntil(() -> ((ViewGroup) mView.findViewById(R.id.rule_layout)).getChildCount() == 2);
        assertEquals(0, mAdapter.getItemCount());
        return release;
    }

    private RulesViewHolder holder(int position) {
        return (RulesViewHolder) ((RecyclerView) mView.findViewById(R.id.offer_list)).findViewHolderForAdapterPosition(position);
    }

    private int[] ruleIds() {
        int[] ids = new int[mAdapter.getItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mAdapter.getRuleByPosition(i).getCmsRuleId();
        }
        return ids;
    }

    /** Opens the categories dialog from the filter panel's second row. */
    private static AlertDialog openCategories(ViewGroup panel) {
        panel.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /** Ticks or unticks the given rows of the categories dialog and confirms it. */
    private static void chooseCategories(AlertDialog dialog, int... rows) {
        ListView choices = dialog.getListView();
        for (int row : rows) {
            // Each click toggles its row, so a row passed once is unticked if it was ticked and
            // ticked if it was not.
            choices.performItemClick(choices.getChildAt(row), row, row);
        }
        // The choice takes effect only on the positive button, and the looper then runs the
        // resulting list update.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String filterName(View row) {
        return ((TextView) row.findViewById(R.id.filter_name)).getText().toString();
    }

    /** An array that the stand-in sends only once released (its data is a tree of JSON nodes). */
    private static final class Held extends ArrayNode {
        private final CountDownLatch mRelease;

        /**
         * The node starts empty and copies in the given array's elements, so it sends the same
         * content.
         */
        Held(ArrayNode array, CountDownLatch release) {
            super(JsonNodeFactory.instance);
            addAll(array);
            mRelease = release;
        }

        @Override
        public ArrayNode deepCopy() {
            return this;
        }

        @Override
        public void serialize(JsonGenerator generator, SerializerProvider provider) throws IOException {
            // Blocks the serializing thread until the latch is released; an interrupt becomes an
            // InterruptedIOException because only IOException may be thrown here.
            try {
                mRelease.await();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            super.serialize(generator, provider);
        }
    }

    private void assertAlert(int message) {
        // The latest dialog must be showing and hold exactly the given message string.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(mActivity.getString(message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
