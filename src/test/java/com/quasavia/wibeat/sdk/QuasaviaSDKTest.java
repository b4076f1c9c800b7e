/*
 * Sets every user setting on the SDK, makes one content request through the application client and
 * reads back what the stub CMS received when the cookie was created. It checks how each setting is
 * encoded there and what the recording logger kept. It then shows that changing a segment makes
 * the next content request create a new cookie that carries it.
 */
package com.quasavia.wibeat.sdk;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.cloud.ApplicationCmsClient;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Contents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuasaviaSDKTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void settingsReachTheServerInTheCookieRequest() throws Exception {
        // The logger is installed before initialize so that the initialization message is
        // recorded.
        SdkTestSupport.RecordingLogger logger = new SdkTestSupport.RecordingLogger();
        QuasaviaSDK.setLogger(logger);
        QuasaviaSDK.initialize(RuntimeEnvironment.getApplication(), SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        QuasaviaSDK.setServerAddress("cms.quasavia.test");
        QuasaviaSDK.setThirdPartyId("crm-42");
        QuasaviaSDK.setAppVersion("2.3.4");
        QuasaviaSDK.setUserAge(30);
        QuasaviaSDK.setGenderPolicy(CMSRule.GenderPolicies.FEMALE);
        QuasaviaSDK.addSegment("vip");
        ApplicationCmsClient client = CmsClientFactory.createApplicationCmsClient(RuntimeEnvironment.getApplication());

        // This content request makes the SDK create a cookie, which produces the cookie request
        // checked below.
        assertTrue(SdkTestSupport.<Contents>call(client::getContents).isSuccessful());

        List<CmsServer.CookieRequest> requests = cms.server().getCookieRequests();
        assertEquals(1, requests.size());
        CmsServer.CookieRequest request = requests.get(0);
        // The age is sent as a birthdate: January first of the year thirty years before the
        // current one.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 30) + "-01-01", request.getBirthdate());
        // The FEMALE policy is sent as the text "Female".
        assertEquals("Female", request.getGender());
        assertEquals(Arrays.asList("vip"), request.getSegments());
        assertEquals("2.3.4", request.getAppVersion());
        assertEquals("crm-42", request.getBody().path("thirdPartyId").asText());
        // An advertising id is sent although the test never sets one.
        assertNotNull(request.getBody().path("advertisingId").textValue());
        assertTrue(logger.messages.contains("config SDK was initialized"));
        // The logged URL uses the host given to setServerAddress and the cookie id the server
        // issued.
        assertTrue(logger.messages.contains("info Request successful:https://cms.quasavia.test/api/mobile-sdk/cookies/"
                + request.getCookieId() + "/content"));

        // A changed setting ties the next call to a new cookie that carries it
        QuasaviaSDK.addSegment("students");
        assertTrue(SdkTestSupport.<Contents>call(client::getContents).isSuccessful());
        requests = cms.server().getCookieRequests();
        assertEquals(2, requests.size());
        // Sets are compared so that the order of the segments does not matter.
        assertEquals(new HashSet<>(Arrays.asList("vip", "students")), new HashSet<>(requests.get(1).getSegments()));
    }
}
