package com.quasavia.app.pilot.network.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SiteThumbnailLoaderTask implements LoaderTask {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = SiteThumbnailLoaderTask.class.getSimpleName();

    private WebView mWebView;

    private AsyncTask<WebView, Void, Bitmap> mAsyncTask;

    private DownloadListener mDownloadListener;

    private int mWidth;

    private int mHeight;

    private boolean mCanceled;

    /**
     * Width and height are in pixels and size both the off-screen layout and the resulting bitmap.
     */
    public SiteThumbnailLoaderTask(int width, int height, DownloadListener downloadListener) {
        mWidth = width;
        mHeight = height;
        mDownloadListener = downloadListener;
    }

    @Override
    public void cancelDownloading() {
        // Once the page has finished, cancelling the AsyncTask means onPostExecute is never
        // called, so the listener hears nothing.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        } else {
            // Before the page finishes there is no AsyncTask yet, so the flag stops the
            // WebViewClient callbacks from reporting or starting one.
            mCanceled = true;
        }
        mWebView.destroy();
    }

    /**
     * Loads the webpage in an off-screen {@link WebView} and draws it into a bitmap
     * once the page has finished loading
     *
     * @param context Context for creating {@link WebView}
     * @param siteUrl webpage site url
     */
    public void execute(Context context, String siteUrl) {

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (siteUrl == null) {
            throw new NullPointerException("siteUrl == null");
        }

        mWebView = new WebView(context);
        mWebView.setDrawingCacheEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView is never attached to a window, so it gets an explicit size here; without
        // layout it would draw nothing.
        mWebView.measure(mWidth, mHeight);
        mWebView.layout(0, 0, mWidth, mHeight);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // After a cancel, errors are dropped so the listener gets no callback. Only the
                // page itself failing fails the thumbnail, and it ends the load through a cancel,
                // which also stops a capture already started; the flag drops any later error.
                if (!mCanceled && request.isForMainFrame()) {
                    mCanceled = true;
                    cancelDownloading();
                    mDownloadListener.onFail();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The capture task is created only after the page has finished, so mAsyncTask
                // stays null until then; a page that finishes again (a redirect) starts no second one.
                if (!mCanceled && mAsyncTask == null) {
                    mAsyncTask = getAsyncTask();
                    mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mWebView);
                }
            }
        });

        mWebView.loadUrl(siteUrl);
    }

    private AsyncTask<WebView, Void, Bitmap> getAsyncTask() {
        return new AsyncTask<WebView, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(WebView... params) {
                // Give the WebView a moment to render the page before drawing it
                try {
                    synchronized (this) {
                        // Fixed 500 ms pause before drawing; a cancel(true) interrupt is caught,
                        // and onPostExecute, which draws, is then not called.
                        wait(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // ARGB_8888 uses 4 bytes per pixel, so 960 x 600 takes 2,304,000 bytes.
                return Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // A WebView is drawn on the UI thread only; it is done with once drawn
                    mWebView.draw(new Canvas(bitmap));
                    mWebView.destroy();
                    mDownloadListener.onSuccess(bitmap);
                } else {
                    mDownloadListener.onFail();
                }
            }
        };
    }
}
