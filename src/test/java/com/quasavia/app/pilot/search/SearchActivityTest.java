/*
 * Checks the search screen over the offers loaded after a sign-in. The screen is opened from the
 * intent the main menu records. Text set in the field filters the results at once, checked case by
 * case for the short text, the long text, no match and clearing. A result then opens its details.
 * Without a sign-in there are no offers, so typing finds nothing.
 */
package com.quasavia.app.pilot.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void typingFiltersTheOffersAndAResultOpensItsDetails() throws Exception {
        MainActivity main = TestSupport.signIn();
        RecyclerView offers = (RecyclerView) main.findViewById(R.id.offer_list);
        // Waits for the offer list to fill before searching; the search runs over those loaded
        // offers.
        TestSupport.idleUntil(() -> offers.getAdapter().getItemCount() > 0);
        shadowOf(main).clickMenuItem(R.id.search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the search activity is built from it
        // here.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        EditText field = (EditText) search.findViewById(R.id.search_view);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.offer_list);
        RulesListAdapter results = (RulesListAdapter) list.getAdapter();
        View noResults = search.findViewById(R.id.no_offers_yet);

        // The short text, case aside
        field.setText("COFFEE");
        // Matching ignores case: "COFFEE" finds rule 14 through its short text.
        assertEquals(1, results.getItemCount());
        assertEquals(14, results.getRuleByPosition(0).getCmsRuleId());
        assertEquals(View.GONE, noResults.getVisibility());
        // The long text only
        field.setText("watches");
        // "watches" appears only in rule 13's long text and still matches.
        assertEquals(1, results.getItemCount());
        assertEquals(13, results.getRuleByPosition(0).getCmsRuleId());

        field.setText("umbrella");
        assertEquals(0, results.getItemCount());
        // No match hides the list's rows and shows the no-results view.
        assertEquals(View.VISIBLE, noResults.getVisibility());

        shadowOf(search).clickMenuItem(R.id.remove);
        assertEquals("", field.getText().toString());
        // The remove item clears the field, and an empty query lists nothing rather than every
        // offer.
        assertEquals(0, results.getItemCount());

        field.setText("headphones");
        // The row's view holder exists only after layout, so wait until position 0 is bound before
        // tapping.
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The details screen shows the rule's long text as its content title.
        assertEquals("Show this coupon at the till and get 10% off any headphones.",
                ((TextView) details.findViewById(R.id.content_title)).getText().toString());
    }

    @Test
    public void withoutOffersTypingAndClearingFindsNothing() {
        // Built without a sign-in, so no offers are loaded and any query returns an empty list.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        EditText field = (EditText) search.findViewById(R.id.search_view);
        field.setText("coffee");
        field.setText("");
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.offer_list)).getAdapter().getItemCount());
    }
}
