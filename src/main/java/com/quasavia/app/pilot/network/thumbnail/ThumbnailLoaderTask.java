/*
 * Reads one frame of a video URL on a background thread with MediaMetadataRetriever and reports it
 * on the UI thread: a frame goes to onSuccess, and a failed read or a null frame goes to onFail.
 */
package com.quasavia.app.pilot.network.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Async task for downloading video thumbnails
 */
public class ThumbnailLoaderTask extends AsyncTask<String, Void, Bitmap> implements LoaderTask {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = ThumbnailLoaderTask.class.getSimpleName();

    private DownloadListener mDownloadListener;

    public ThumbnailLoaderTask(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Only the first URL in the varargs is used. The empty header map selects the setDataSource
     * overload meant for network sources, and getFrameAtTime with no argument lets the retriever
     * pick a representative frame.
     */
    @Override
    protected Bitmap doInBackground(String... videoUrl) {
        MediaMetadataRetriever retriever = null;

        Bitmap thumbnailBmp = null;

        try {
            retriever = new MediaMetadataRetriever();

            // RuntimeException will be thrown if the video can not be downloaded
            retriever.setDataSource(videoUrl[0], new HashMap<String, String>());
            thumbnailBmp = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Fail to create thumbnail for video URL: " + videoUrl[0]);
        } finally {
            // Released in every case, including after a failed setDataSource.
            // release() declares IOException on newer Android versions.
            try {
                if (retriever != null) retriever.release();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Fail to release the retriever");
            }
        }

        return thumbnailBmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (isCancelled()) {
            bitmap = null;
        }

        if (bitmap != null) {

            mDownloadListener.onSuccess(bitmap);
        } else {
            mDownloadListener.onFail();
        }
    }

    /**
     * cancel(true) also interrupts the background thread if the retrieval is still running.
     */
    @Override
    public void cancelDownloading() {
        this.cancel(true);
    }
}
