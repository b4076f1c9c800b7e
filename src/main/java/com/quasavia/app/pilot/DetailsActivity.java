/*
 * Shows one CMS rule on its own screen. parseIntent takes the rule from the launching intent,
 * stamps the matching stored notification as opened and, on a first open from the offer list,
 * reports the view to the CMS. parseRule then fills the views: an image load whose kind depends on
 * the rule type, a CODE_128 barcode, price, sticker, title and a favorite star backed by Realm.
 * The rule last parsed is kept in lastRule, which the image tap and the map button pass on to
 * other screens. onNewIntent reuses the screen for a new rule, and onDestroy cancels loads still
 * running.
 */
package com.quasavia.app.pilot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.network.thumbnail.DownloadListener;
import com.quasavia.app.pilot.network.thumbnail.ThumbnailLoader;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.venue.VenuePlanActivity;
import com.quasavia.wibeat.sdk.cloud.ApplicationCmsClient;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DetailsActivity extends TransparentStatusBarActivity {
    private static final String TAG = DetailsActivity.class.getSimpleName();
    private View playButton;
    private View urlButton;
    private ImageView image;
    private TextView title;
    private TextView sticker;
    private TextView price;
    private CheckBox star;
    private ImageButton share;
    /**
     * Type of the rule last parsed; parseRule sets it and switches on it to choose which image
     * loader runs.
     */
    private CMSRule.RuleType mContentType;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the listener alive
     * until its load ends; parseRule and onDestroy also use it to cancel that load.
     */
    private Target target;
    /**
     * Built on the first IMAGE rule and reused for later ones; it is only ever non-null together
     * with target.
     */
    private Picasso picasso;
    /**
     * Null until a rule has been parsed; the image tap and showOfferOnMap both read it.
     */
    private Rule lastRule;
    private boolean isFavorite;
    private Button showOnMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_details);
        thumbnailLoader = new ThumbnailLoader();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setStatusBarTranslucent(true);

        image = (ImageView) findViewById(R.id.content_image);
        // Tapping the image opens UrlContentActivity for URL rules and ContentActivity for any
        // other type, passing the current rule. Before a rule is parsed the tap does nothing.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastRule != null) {
                    Intent intent;
                    if (lastRule.getRuleType() == CMSRule.RuleType.URL) {
                        intent = new Intent(DetailsActivity.this, UrlContentActivity.class);
                    } else {
                        intent = new Intent(DetailsActivity.this, ContentActivity.class);
                    }
                    intent.putExtra(ContentActivity.CONTENT, new RuleWrapper(lastRule));
                    startActivity(intent);
                }
            }
        });
        playButton = findViewById(R.id.play_button);
        urlButton = findViewById(R.id.url_button);
        share = (ImageButton) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        title = (TextView) findViewById(R.id.content_title);
        showOnMap = (Button) findViewById(R.id.show_on_map);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOfferOnMap();
            }
        });
        star = (CheckBox) findViewById(R.id.star);
        sticker = (TextView) findViewById(R.id.sticker);
        price = (TextView) findViewById(R.id.price);

        // The saved state is passed on so the CMS view report goes out only on a first creation,
        // not when the screen is recreated.
        parseIntent(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent in parseIntent must return the new intent. Passing null treats the new intent
        // as a fresh open, so the view may be reported again.
        setIntent(intent);
        parseIntent(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as back; super is still called and its result returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null target means picasso was built too, because both are set only in the IMAGE
        // branch.
        if (target != null) {
            picasso.cancelRequest(target);
            picasso.shutdown();
        }
        if (thumbnailLoader != null && image != null) {
            thumbnailLoader.cancelDownloading(image);
        }
    }

    /**
     * A RuleWrapper under CONTENT is used first; without one, a raw CMSRule under "cms_rule" is
     * wrapped. A rule from "cms_rule" always stamps its notification as opened, while a CONTENT
     * rule does so only when FROM_OFFER_LIST is false. Without extras nothing is shown.
     */
    private void parseIntent(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean fromOfferList = bundle.getBoolean(ContentActivity.FROM_OFFER_LIST, false);
            Rule cmsRule = bundle.getParcelable(ContentActivity.CONTENT);
            if (cmsRule == null) {
                cmsRule = new RuleWrapper((CMSRule) bundle.getParcelable("cms_rule"));
                updateNotification(cmsRule);
            } else if (!fromOfferList) {
                updateNotification(cmsRule);
            }
            parseRule(cmsRule);

            // Report the view to the CMS only once, when opened from the offer list
            if (savedInstanceState == null && fromOfferList) {
                ApplicationCmsClient cmsClient = CmsClientFactory.createApplicationCmsClient(this);
                // The response and any failure are both ignored, and the report is not retried.
                cmsClient.sendViewFromOfferList(cmsRule.getCmsRuleId(), new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * Called again for every new intent, so each view and listener it touches is reset here rather
     * than only in onCreate.
     */
    private void parseRule(final Rule rule) {
        lastRule = rule;
        mContentType = rule.getRuleType();

        // A load still running for the rule shown before would land over this rule's image
        if (target != null) {
            picasso.cancelRequest(target);
        }
        thumbnailLoader.cancelDownloading(image);

        switch (mContentType) {
            // The image stays hidden until the video thumbnail arrives; if it fails, only the play
            // button shows.
            case VIDEO:
                playButton.setVisibility(View.VISIBLE);
                urlButton.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                thumbnailLoader.loadVideoThumbnail(rule.getUrl(), image, new DownloadListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        setUpBitmapToImage(bitmap);
                        image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail() {

                    }
                });

                break;
            // Same pattern as VIDEO, with a page thumbnail and the URL button in place of the play
            // button.
            case URL:
                playButton.setVisibility(View.GONE);
                urlButton.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                thumbnailLoader.loadSiteThumbnail(rule.getUrl(), image, new DownloadListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        setUpBitmapToImage(bitmap);
                        image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail() {
                    }
                });
                break;
            case IMAGE:
                playButton.setVisibility(View.GONE);
                urlButton.setVisibility(View.GONE);
                // A video or page rule shown before may have hidden it
                image.setVisibility(View.VISIBLE);

                // A separate Picasso instance is built so load failures get logged through the
                // listener; the screen keeps one and shuts it down with it.
                if (picasso == null) {
                    picasso = Utils.buildLoggingPicasso(this);
                }
                // Only a successful load changes the image; a failed load leaves whatever the view
                // already shows.
                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        setUpBitmapToImage(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                };
                picasso.load(rule.getUrl()).into(target);
                break;
        }

        // The map button is shown only for the EVERYWHERE and AS_NOTIFICATION display policies;
        // any other policy hides it.
        if (rule.getDisplayPolicy() == CMSRule.DisplayPolicies.EVERYWHERE || rule.getDisplayPolicy() == CMSRule.DisplayPolicies.AS_NOTIFICATION) {
            showOnMap.setVisibility(View.VISIBLE);
        } else {
            showOnMap.setVisibility(View.GONE);
        }

        // Any exception from drawing the barcode, such as the one from encoding an empty text, is
        // only printed, so the price, sticker, title and star below are still set.
        try {
            drawBarcode(rule.getBarcode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(rule.getPrice())) {
            price.setText(rule.getPrice());
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rule.getSticker())) {
            sticker.setText(rule.getSticker());
            sticker.setVisibility(View.VISIBLE);
        } else {
            sticker.setVisibility(View.GONE);
        }

        // The long text is preferred; the short notification text is used when the long one is
        // null or empty.
        String notification = !TextUtils.isEmpty(rule.getNotificationLong()) ? rule.getNotificationLong() : rule.getNotification();
        title.setText(notification);

        // The star starts checked only when a Favorite row with this rule's id already exists.
        Favorite favorite = RealmHelper.getInstance(this).where(Favorite.class).equalTo("cmsRuleId", rule.getCmsRuleId()).findFirst();
        isFavorite = favorite != null;
        star.setChecked(isFavorite);
        // The listener is replaced on every parse so that it captures the rule now shown, not an
        // earlier one.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click has already toggled the box, so isChecked gives the new state.
                isFavorite = ((CheckBox) view).isChecked();
                Log.d(TAG, "onCheckedChanged: " + isFavorite);

                Realm realm = RealmHelper.getInstance(DetailsActivity.this);
                Favorite favoriteFromDb = realm.where(Favorite.class).equalTo("cmsRuleId", rule.getCmsRuleId()).findFirst();

                if (isFavorite) {
                    // A row is inserted only when none exists for this id, so repeated checks
                    // never create duplicates. The rule's fields are copied into the row, and it
                    // starts active.
                    if (favoriteFromDb == null) {
                        realm.beginTransaction();
                        Favorite f = realm.createObject(Favorite.class);
                        f.setCmsRuleId(rule.getCmsRuleId());
                        f.setUrl(rule.getUrl());
                        f.setNotification(rule.getNotification());
                        f.setRuleType(rule.getRuleType());
                        f.setDisplayPolicy(rule.getDisplayPolicy());
                        f.setActive(true);
                        f.setBarcode(rule.getBarcode());
                        f.setSticker(rule.getSticker());
                        f.setPrice(rule.getPrice());
                        f.setNotificationLong(rule.getNotificationLong());
                        f.setItemNumber(rule.getItemNumber());
                        realm.commitTransaction();
                    }
                } else {
                    // Unchecking deletes the stored row only if one is there.
                    if (favoriteFromDb != null) {
                        realm.beginTransaction();
                        favoriteFromDb.removeFromRealm();
                        realm.commitTransaction();
                    }
                }
                // Tells the caller that the favorites changed
                setResult(ContentActivity.FAVORITE_WAS_CHANGED);
            }
        });
    }

    /**
     * Sets the caption to the raw text and shows or hides the barcode block depending on whether
     * that text is empty. It then encodes the URI-escaped text as a CODE_128 matrix one pixel high
     * at the image view's width, and paints each module as a full-height column.
     */
    private void drawBarcode(final String string) {
        final TextView barcode = (TextView) findViewById(R.id.barcode);
        final ImageView barcodeImage = (ImageView) findViewById(R.id.barcode_image);

        barcode.setText(string);
        // Set before encoding, which throws on an empty string
        View barcodeLayout = findViewById(R.id.barcode_layout);
        if (TextUtils.isEmpty(string)) {
            barcodeLayout.setVisibility(View.GONE);
        } else {
            barcodeLayout.setVisibility(View.VISIBLE);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        // Uri.encode escapes characters outside the unreserved set, so a space becomes %20. The
        // bars carry the escaped form while the caption shows the raw string.
        String finalData = Uri.encode(string);
        BitMatrix bm = null;

        // Layout params are used directly as pixel sizes, so the layout must give the barcode
        // image fixed positive dimensions.
        int scaledWidth = barcodeImage.getLayoutParams().width;
        int scaledHeight = barcodeImage.getLayoutParams().height;

        try {
            bm = writer.encode(finalData, BarcodeFormat.CODE_128, scaledWidth, 1);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // The barcode is encoded as a single row and stretched to the full view height
        int imageWidth = bm.getWidth();
        Bitmap imageBitmap = Bitmap.createBitmap(imageWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        // Each column i is filled with black or white from bm.get(i, 0) and written at x = i. For
        // example, a 300 by 80 image gets 300 one-pixel-wide columns of 80 pixels.
        for (int i = 0; i < imageWidth; i++) {
            int[] column = new int[scaledHeight];
            Arrays.fill(column, bm.get(i, 0) ? Color.BLACK : Color.WHITE);
            imageBitmap.setPixels(column, 0, 1, i, 0, 1, scaledHeight);
        }
        barcodeImage.setImageBitmap(imageBitmap);
    }

    /**
     * The image is sized to the container's width, with a height from the bitmap's aspect ratio
     * held between the min and max dimensions. Example: a 1080 px container and a 400x300 bitmap
     * give k = 0.75 and a height of 810, which is then clamped if it lies outside the range.
     */
    private void setUpBitmapToImage(Bitmap bitmap) {
        float width = findViewById(R.id.detail_content).getWidth();
        float height;

        float minHeight = getResources().getDimensionPixelSize(R.dimen.min_height_image);
        float maxHeight = getResources().getDimensionPixelSize(R.dimen.max_height_image);
        float k = bitmap.getHeight() / (float) bitmap.getWidth();
        height = k * width;

        if (height > maxHeight) {
            height = maxHeight;
        } else if (height < minHeight) {
            height = minHeight;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        image.setLayoutParams(layoutParams);

        image.setImageBitmap(bitmap);
    }

    /**
     * Stamps the current time as the opened time on the stored notification row with this rule's
     * id. When there is no such row, nothing is written.
     */
    private void updateNotification(Rule rule) {
        Log.d(TAG, "updateNotification: " + rule);
        Realm realm = RealmHelper.getInstance(this);
        Notifications notification = realm.where(Notifications.class).equalTo("cmsRuleId", rule.getCmsRuleId()).findFirst();
        if (notification != null) {
            realm.beginTransaction();
            notification.setOpenedTime(System.currentTimeMillis());
            realm.commitTransaction();
        }
    }

    /**
     * The button is hidden unless a parsed rule has a matching display policy, so lastRule is set
     * whenever this runs from the button.
     */
    private void showOfferOnMap() {
        Intent intent = new Intent(this, VenuePlanActivity.class);
        intent.putExtra(ContentActivity.CONTENT, new RuleWrapper(lastRule));
        startActivity(intent);
    }
}
