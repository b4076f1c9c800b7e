package com.quasavia.app.pilot;

import com.quasavia.stubs.cms.CmsServer;

import org.junit.rules.ExternalResource;

/**
 * Runs the CMS stand-in (stubs/cms) on port 443 of this machine for each test, from its data file.
 */
public class CmsRule extends ExternalResource {
    private CmsServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = new CmsServer();
        mServer.start(443);
    }

    @Override
    protected void after() {
        // A call still running would reach the next test's server and post its answer into the next
        // test; OkHttp names a thread after the URL while it runs a call.
        for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("OkHttp http")); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        mServer.stop();
    }

    public CmsServer server() {
        return mServer;
    }
}
