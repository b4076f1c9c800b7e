/*
 * After sign-in, waits for the app's venue plan file to reach the size of osm/1.osm in the
 * server's directory, then compares the two byte for byte.
 */
package com.quasavia.app.pilot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class OsmMapDownloadTest {

    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void appStartStoresTheVenuePlan() throws Exception {
        MainActivity main = TestSupport.signIn();
        File plan = Utils.getOsmMapFile(main);
        File served = new File(cms.server().getDirectory(), "osm/1.osm");
        // Equal length alone could hide different content, so the bytes are compared next.
        TestSupport.idleUntil(() -> plan.length() == served.length());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(plan.toPath()));
    }
}
