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
        mServer.stop();
    }

    public CmsServer server() {
        return mServer;
    }
}
