package com.quasavia.app.pilot.network.thumbnail;

import android.graphics.Bitmap;

/**
 * Use this interface for listening the downloading events
 */
public interface DownloadListener {

    /**
     * This method will be called as a result of successful download of a thumbnail
     */
    void onSuccess(Bitmap imageBmp);

    /**
     * This method will be called if any errors occurred during the download process
     */
    void onFail();
}
