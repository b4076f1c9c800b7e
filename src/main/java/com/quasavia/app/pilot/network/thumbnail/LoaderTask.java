/*
 * Lets a caller stop a running thumbnail download through one call.
 */
package com.quasavia.app.pilot.network.thumbnail;

public interface LoaderTask {

    void cancelDownloading();
}
