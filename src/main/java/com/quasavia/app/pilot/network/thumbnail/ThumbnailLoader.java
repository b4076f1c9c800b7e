/*
 * Shows thumbnails in ImageViews, taken either from a video frame or from a web page drawn
 * off-screen, and keeps the results in one LRU cache keyed by URL. On a cache hit the bitmap is
 * set at once. On a miss a task is started and recorded in mDownloadTasksMap against its
 * ImageView. The listener wrapped around each task sets the image and removes the view's entry; on
 * success it also caches the bitmap, then forwards the result to the caller's listener.
 * cancelDownloading uses the same map to stop whichever task a view currently has.
 */
package com.quasavia.app.pilot.network.thumbnail;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for downloading video, site thumbnails. Supports LRU cache pooling
 */
public class ThumbnailLoader {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = ThumbnailLoader.class.getSimpleName();

    /**
     * The budget is 20 MiB, and sizeOf charges each entry its byte count: a 1000x500 ARGB_8888
     * bitmap costs 2,000,000 bytes, so about ten such bitmaps fit before the least recently used
     * are evicted.
     */
    private static final int BMP_LRU_CACHE_SIZE = 20 * 1024 * 1024; // in bytes

    private LruCache<String, Bitmap> mThumbnailLruCache = new LruCache<String, Bitmap>(BMP_LRU_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed in bytes to match BMP_LRU_CACHE_SIZE; without this override
            // LruCache counts each entry as 1, and the limit would become 20 million bitmaps.
            return value.getByteCount();
        }
    };

    /**
     * Pair (List item image view; async task of it's downloading)
     */
    private Map<ImageView, LoaderTask> mDownloadTasksMap
            = new HashMap<>(Runtime.getRuntime().availableProcessors() + 1);

    /**
     * A null view or URL makes this a no-op. Unlike loadSiteThumbnail, a cache hit sets the image
     * without calling the caller's listener.
     */
    @SuppressWarnings("ConstantConditions")
    public void loadVideoThumbnail(final String videoUrl, final ImageView imageView, final DownloadListener downloadListener) {
        if (imageView != null && videoUrl != null) {
            if (mThumbnailLruCache.get(videoUrl) == null) {
                final ThumbnailLoaderTask thumbnailLoaderTask = new ThumbnailLoaderTask(
                        new DownloadListener() {
                            @Override
                            public void onSuccess(Bitmap imageBmp) {
                                // Reached from onPostExecute, so the view and the map are touched
                                // on the UI thread.
                                imageView.setImageBitmap(imageBmp);
                                mDownloadTasksMap.remove(imageView);
                                mThumbnailLruCache.put(videoUrl, imageBmp);

                                if (downloadListener != null) {
                                    downloadListener.onSuccess(imageBmp);
                                }
                            }

                            @Override
                            public void onFail() {
                                Log.e(LOG_TAG, "Fail to load video thumbnail:" + videoUrl);
                                // A colour resource serves as the placeholder when no frame could
                                // be read.
                                imageView.setImageResource(R.color.background_item);
                                mDownloadTasksMap.remove(imageView);

                                if (downloadListener != null) {
                                    downloadListener.onFail();
                                }
                            }
                        }
                );
                // Uses the thread pool, so several videos are read in parallel instead of queueing
                // on AsyncTask's default serial executor.
                thumbnailLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
                mDownloadTasksMap.put(imageView, thumbnailLoaderTask);
            } else {
                imageView.setImageBitmap(mThumbnailLruCache.get(videoUrl));
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void loadSiteThumbnail(final String siteUrl, final ImageView imageView, final DownloadListener downloadListener) {
        if (imageView != null && siteUrl != null) {
            if (mThumbnailLruCache.get(siteUrl) == null) {

                // The capture is the screen width less 40 dp by 200 dp, in pixels: on a 1080 px
                // screen where 40 dp is 120 px, that is a 960 px wide bitmap.
                int width = Utils.screenWidth() - (int) Utils.pxFromDp(40);
                int height = (int) Utils.pxFromDp(200);

                final SiteThumbnailLoaderTask thumbnailLoaderTask = new SiteThumbnailLoaderTask(
                        width,
                        height,
                        new DownloadListener() {
                            @Override
                            public void onSuccess(Bitmap imageBmp) {
                                imageView.setImageBitmap(imageBmp);
                                mDownloadTasksMap.remove(imageView);
                                mThumbnailLruCache.put(siteUrl, imageBmp);

                                if (downloadListener != null) {
                                    downloadListener.onSuccess(imageBmp);
                                }
                            }

                            @Override
                            public void onFail() {
                                Log.e(LOG_TAG, "Fail to load site thumbnail:" + siteUrl);
                                imageView.setImageResource(R.color.background_item);
                                mDownloadTasksMap.remove(imageView);

                                if (downloadListener != null) {
                                    downloadListener.onFail();
                                }
                            }
                        }
                );
                // The WebView needs a Context, which is taken from the view; execute throws if it
                // is null.
                thumbnailLoaderTask.execute(imageView.getContext(), siteUrl);
                mDownloadTasksMap.put(imageView, thumbnailLoaderTask);
            } else {
                // Cache hits here also report success, so a caller waiting on the listener hears
                // back on either path.
                imageView.setImageBitmap(mThumbnailLruCache.get(siteUrl));

                if (downloadListener != null) {
                    downloadListener.onSuccess(mThumbnailLruCache.get(siteUrl));
                }
            }
        }
    }

    /**
     * The entry is removed here because a cancelled task does not reach the callbacks that would
     * otherwise remove it. A view with no recorded task is ignored.
     */
    public void cancelDownloading(ImageView imageView) {
        if (mDownloadTasksMap.containsKey(imageView)) {
            mDownloadTasksMap.get(imageView).cancelDownloading();
            mDownloadTasksMap.remove(imageView);
        }
    }

}
