/*
 * Full-screen viewer that shows one rule's content as a zoomable image, a video or a web page,
 * chosen by the rule's type. onCreate wires the three views, then parseIntent reads the rule from
 * the launch intent, may stamp the matching Realm notification as opened, and hands the rule to
 * parseRule, which shows one view and hides the others. onNewIntent repeats that path for a new
 * intent. The video position and a was-playing flag are shared by the touch handlers and the
 * pause, resume and saved-state callbacks so playback continues where it stopped.
 */
package com.quasavia.app.pilot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ContentActivity extends TransparentStatusBarActivity {
    public static final String TAG = ContentActivity.class.getSimpleName();
    /**
     * Bundle keys for the rule extra, the saved video position, the saved playing flag and the
     * offer-list origin flag.
     */
    public static final String CONTENT = "ce9dc69a";
    public static final String SEEK_TO = "b0b1bacb";
    public static final String WAS_PLAYING = "42c80b78";
    public static final String FROM_OFFER_LIST = "07d2f824";
    public static final int FAVORITE_WAS_CHANGED = 222;
    /**
     * Milliseconds the toolbar stays up after a touch during video before it hides.
     */
    public static final int HIDE_DELAY = 3000;
    /**
     * MAX_SCALE caps pinch zoom on the image; MAX_SIZE bounds the decoded image's width and height
     * in pixels.
     */
    public static final int MAX_SCALE = 5;
    public static final int MAX_SIZE = 1920;

    private Toolbar mToolbar;
    private PhotoView mImage;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private VideoView mVideoView;
    private CMSRule.RuleType mContentType;
    /**
     * Last known playback position in milliseconds, reused when playback restarts after a pause, a
     * suspend or recreation.
     */
    private int mVideoPlayPosition;

    private PhotoViewAttacher mAttacher;
    private Picasso mPicasso;
    private Timer mHideTimer;
    /**
     * Set by onPause when video was playing, so onResume and onSaveInstanceState know there is
     * playback to restore.
     */
    private boolean wasPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_content);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setStatusBarTranslucent(true);

        mImage = (PhotoView) findViewById(R.id.content_image);
        // Tapping the image toggles the toolbar by hand, whereas video content hides it on a
        // timer.
        mAttacher = new PhotoViewAttacher(mImage);
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                showHideControls();
            }
        });
        mImage.setMaximumScale(MAX_SCALE);

        mVideoView = (VideoView) findViewById(R.id.content_video);
        initVideoView();

        mWebView = (WebView) findViewById(R.id.content_web_view);
        initWebView();

        mProgressBar = (ProgressBar) findViewById(R.id.content_progress);
        // Must run last, because parseRule touches the image, video, web and progress views
        // assigned above.
        parseIntent(savedInstanceState);
    }

    /**
     * Flips the toolbar between visible and gone on each call.
     */
    private void showHideControls() {
        if (mToolbar != null) {
            mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the toolbar now and hides it after delay ms. Cancelling the previous timer first makes
     * repeated touches restart the countdown instead of stacking hides; for example, touches at 0
     * ms and 2000 ms give one hide at 5000 ms.
     */
    private void showAndHideControlsWithDelay(long delay) {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.VISIBLE);
        }

        if (mHideTimer != null) {
            mHideTimer.cancel();
        }
        mHideTimer = new Timer();
        mHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on a background thread, so the view change is posted to the UI
                // thread, and it is skipped if the activity was destroyed in the meantime.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isDestroyed() && mToolbar != null) {
                            mToolbar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, delay);
    }

    /**
     * Takes the rule from CONTENT, or else wraps a CMSRule from the cms_rule extra. The wrapped
     * path always updates the notification; the CONTENT path does so only when not opened from the
     * offer list. With no extras at all, a bundled placeholder image is shown and no rule is
     * parsed.
     */
    private void parseIntent(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final boolean fromOfferList = bundle.getBoolean(FROM_OFFER_LIST, false);
            Rule rule = bundle.getParcelable(CONTENT);
            if (rule == null) {
                rule = new RuleWrapper((CMSRule) bundle.getParcelable("cms_rule"));
                updateNotification(rule);
            } else if (!fromOfferList) {
                updateNotification(rule);
            }
            parseRule(rule);
        } else {
            mImage.setVisibility(View.VISIBLE);
            mImage.setImageResource(R.drawable.offerlist_1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press that starts a gesture restarts the hide timer, and only for video; the
        // event still goes on to the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mContentType == CMSRule.RuleType.VIDEO) {
                showAndHideControlsWithDelay(HIDE_DELAY);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so parseIntent reads the new extras rather than the original
        // launch ones.
        setIntent(intent);
        parseIntent(null);
    }

    /**
     * Looks up the first stored notification with this rule's cmsRuleId and records the current
     * time as its opened time; if there is no such record, nothing is written.
     */
    private void updateNotification(Rule rule) {
        Log.d(TAG, "updateNotification: " + rule);
        Realm realm = RealmHelper.getInstance(this);
        Notifications notification = realm.where(Notifications.class).equalTo(
                "cmsRuleId", rule.getCmsRuleId()).findFirst();
        if (notification != null) {
            // Realm objects may only be changed inside a write transaction.
            realm.beginTransaction();
            notification.setOpenedTime(System.currentTimeMillis());
            realm.commitTransaction();
        }
    }

    private void initVideoView() {
        // A touch toggles play and pause, saving the position on pause and seeking back to it on
        // resume; returning false leaves the event unconsumed.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mVideoView.isPlaying()) {
                    mVideoPlayPosition = mVideoView.getCurrentPosition();
                    mVideoView.pause();
                } else {
                    mVideoView.seekTo(mVideoPlayPosition);
                    mVideoView.start();
                }
                return false;
            }
        });
        // The spinner shown by parseRule goes away once the video is ready to play.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void initWebView() {
        mWebView.setVisibility(View.GONE);
        // The view stays hidden until a page finishes loading; pages may run JavaScript.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_no_connecting), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page load hides the view and shows the spinner again until
                // onPageFinished runs.
                mWebView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the spinner, then shows the one view that matches the type and stops any running video
     * when switching away from it; the loader callbacks in each branch hide the spinner again. Any
     * other type changes nothing else.
     */
    private void parseRule(Rule rule) {
        mContentType = rule.getRuleType();
        mProgressBar.setVisibility(View.VISIBLE);
        switch (mContentType) {
            case IMAGE:
                mWebView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                // One Picasso per screen, shut down with it
                if (mPicasso == null) {
                    mPicasso = Utils.buildLoggingPicasso(this);
                }
                // Decodes no larger than 1920 px per side and never upscales, then fits the result
                // inside the view: a 3840x2160 image loads as 1920x1080, while an 800x600 one
                // stays as it is.
                mPicasso.load(rule.getUrl()).resize(MAX_SIZE, MAX_SIZE).onlyScaleDown().centerInside().into(mImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "LoadImage.onSuccess");
                        mImage.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        // PhotoView must recompute its zoom bounds for the newly set drawable.
                        mAttacher.update();
                    }

                    @Override
                    public void onError() {
                        Log.i(TAG, "LoadImage.onError");
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                break;
            case VIDEO:
                mImage.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoURI(Uri.parse(rule.getUrl()));
                // Resumes from the stored position, which is 0 on first open.
                mVideoView.seekTo(mVideoPlayPosition);

                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mToolbar != null) {
                            mToolbar.setVisibility(View.VISIBLE);
                        }
                        // Reset so the next start begins at the beginning; the toolbar stays
                        // visible after the video ends.
                        mVideoPlayPosition = 0;
                    }
                });
                mVideoView.start();
                showAndHideControlsWithDelay(HIDE_DELAY);
                break;
            case URL:
                mImage.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                mWebView.loadUrl(rule.getUrl());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending hide, releases the zoom attacher, and cancels and shuts down this
        // screen's Picasso if an image was ever loaded.
        if (mHideTimer != null) {
            mHideTimer.cancel();
        }
        mAttacher.cleanup();
        if (mPicasso != null) {
            mPicasso.cancelRequest(mImage);
            mPicasso.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // suspend releases the player, so the position is captured first for onResume to seek to.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoPlayPosition = mVideoView.getCurrentPosition();
            mVideoView.suspend();
            wasPlaying = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPlaying) {
            wasPlaying = false;
            // A position of 0, or the -1 restore default, skips the restart.
            if (mVideoPlayPosition > 0) {
                mVideoView.seekTo(mVideoPlayPosition);
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores state only while a suspended video needs resuming. onRestoreInstanceState runs
        // after onCreate, so the restored position replaces the 0 used by parseRule and is applied
        // in onResume.
        if (outState != null && wasPlaying) {
            outState.putInt(SEEK_TO, mVideoPlayPosition);
            outState.putBoolean(WAS_PLAYING, wasPlaying);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key yields -1, which onResume treats as nothing to resume.
            mVideoPlayPosition = savedInstanceState.getInt(SEEK_TO, -1);
            wasPlaying = savedInstanceState.getBoolean(WAS_PLAYING, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button; super still runs
                // afterwards.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
