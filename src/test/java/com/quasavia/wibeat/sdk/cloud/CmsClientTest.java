/*
 * Exercises the SDK's CMS clients against the stub server. It covers content, categories and the
 * two statistic posts; a wrong client secret; renewal of an unknown cookie or a revoked token; and
 * equality of rules that share an id and checksum. Asynchronous clients are driven through
 * SdkTestSupport.call, which waits for the single response. CmsClient's getContents returns its
 * response directly. The stub's request log, statistics and issued-token count show what reached
 * the server.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Category;
import com.quasavia.wibeat.sdk.cloud.model.Contents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CmsClientTest {
    @Rule
    public CmsRule cms = new CmsRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void applicationClientReachesTheServer() throws Exception {
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        ApplicationCmsClient client = CmsClientFactory.createApplicationCmsClient(mApp);

        // The method reference turns the client's enqueue-style method into a Request for the
        // waiting helper.
        Contents contents = SdkTestSupport.<Contents>call(client::getContents).body();
        // no gender or age set: every rule but 12 (for women of 18-45)
        assertEquals(4, contents.getRules().size());
        // The limit of ten comes from the stub's contents, not from the client.
        assertEquals(10, contents.getMaxNotificationsPerDay());
        List<Category> categories = SdkTestSupport.<List<Category>>call(client::getCategories).body();
        assertEquals("Food & drinks", categories.get(2).getName());
        // The lambdas pass the extra rule arguments so that each two-argument method fits Request.
        assertTrue(SdkTestSupport.<ResponseBody>call(callback -> client.sendViewFromOfferList(new int[]{11, 12}, callback)).isSuccessful());
        assertTrue(SdkTestSupport.<ResponseBody>call(callback -> client.sendDeliveryFromOfferList(14, callback)).isSuccessful());

        List<CmsServer.Statistic> views = cms.server().getStatistics(CmsServer.STATISTIC_VIEW);
        assertArrayEquals(new int[]{11, 12}, views.get(0).getRules());
        assertEquals("offer-list", views.get(0).getChannel());
        List<CmsServer.Statistic> deliveries = cms.server().getStatistics(CmsServer.STATISTIC_DELIVERY);
        assertArrayEquals(new int[]{14}, deliveries.get(0).getRules());
        assertEquals("offer-list", deliveries.get(0).getChannel());
        // One statistic per post: a view of rules 11 and 12 and a delivery of rule 14, both from
        // the offer list.
        assertEquals(2, cms.server().getStatistics().size());
    }

    @Test
    public void wrongSecretIsRefusedAndReported() throws Exception {
        SdkTestSupport.RecordingLogger logger = new SdkTestSupport.RecordingLogger();
        QuasaviaSDK.setLogger(logger);
        // Initializing with the wrong secret makes every token request fail.
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, "wrong-secret");
        List<Intent> synced = SdkTestSupport.receiveLocal(SyncService.SYNC_SUCCESSFUL_EVENT);

        // runRuleSynchronization only starts SyncService; runStartedService then runs it as
        // Android would.
        QuasaviaSDK.runRuleSynchronization(mApp);
        SdkTestSupport.runStartedService(SyncService.class);

        // The sync stops at the refused token request; no content request follows it.
        assertEquals(Arrays.asList("POST /api/public/token 401"), cms.server().getRequestLog());
        assertTrue(logger.has("error Rule sync error:"));
        // A failed sync sends no success broadcast.
        assertTrue(synced.isEmpty());
        // The application client gets the 401 as a response, not as a failure.
        assertEquals(401, SdkTestSupport.<List<Category>>call(CmsClientFactory.createApplicationCmsClient(mApp)::getCategories).code());
    }

    @Test
    public void unknownCookieAndTokenAreRenewedOnce() throws Exception {
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        CmsClient client = new CmsClient(mApp);
        assertTrue(client.getContents().isSuccessful());

        cms.server().revokeCookies();
        // Clearing the log leaves only the requests made by the retry that follows.
        cms.server().clearReceived();
        assertTrue(client.getContents().isSuccessful());
        // Renewing the cookie does not need a new token, so only the first token has been issued.
        assertEquals(1, cms.server().getIssuedTokenCount());
        // The unknown cookie gives 404; the client creates a cookie and retries once.
        assertEquals(Arrays.asList("GET 404", "POST /api/mobile-sdk/cookies 200", "GET 200"), requests());

        cms.server().revokeTokens();
        cms.server().clearReceived();
        assertTrue(client.getContents().isSuccessful());
        assertEquals(2, cms.server().getIssuedTokenCount());
        // The revoked token gives 401; the client fetches a token and retries once.
        assertEquals(Arrays.asList("GET 401", "POST /api/public/token 200", "GET 200"), requests());
    }

    @Test
    public void rulesOfOneIdAndChecksumAreOneInAHashSet() throws Exception {
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        ApplicationCmsClient client = CmsClientFactory.createApplicationCmsClient(mApp);
        ObjectNode rule11 = (ObjectNode) cms.server().getData().get("rules").get(0);
        // Index 0 holds rule 11, which is given a fixed checksum.
        rule11.put("checksum", "rule-11");
        CMSRule rule = SdkTestSupport.<Contents>call(client::getContents).body().getRules().get(0);
        // edited text under the same checksum
        rule11.put("notification", "20% off headphones");
        CMSRule edited = SdkTestSupport.<Contents>call(client::getContents).body().getRules().get(0);

        // Equality and hashing go by id and checksum, so the edited text does not make the rules
        // differ.
        assertEquals(rule, edited);
        assertEquals(1, new HashSet<>(Arrays.asList(rule, edited)).size());
    }

    /** The request log, with the content calls (whose path names the cookie) shortened to method and status. */
    private List<String> requests() {
        List<String> requests = new ArrayList<>();
        for (String line : cms.server().getRequestLog()) {
            // The greedy pattern replaces everything from the first space to the last one, so "GET
            // /api/mobile-sdk/cookies/abc/content 404" becomes "GET 404".
            requests.add(line.matches("GET /api/mobile-sdk/cookies/[^/]+/content \\d+") ? line.replaceAll(" .* ", " ") : line);
        }
        return requests;
    }
}
