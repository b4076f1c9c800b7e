/*
 * Feeds a list of Rule objects into a RecyclerView. It picks one of two row layouts per position
 * from whether the rule is active and where it sits, and fills only the active rows with a
 * thumbnail, price, sticker and favorite checkbox. The list is swapped in whole through
 * updateRules and read back by index through getRuleByPosition, which the listener uses after a
 * click reports a position. Every click on an active row's card, play or URL button goes to the
 * same listener with the holder's current adapter position. The favorite checkbox reads and writes
 * Favorite records in Realm directly, matched on the rule's cmsRuleId.
 */
package com.quasavia.app.pilot.ruleslist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.network.thumbnail.ThumbnailLoader;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.List;

public class RulesListAdapter extends RecyclerView.Adapter<RulesViewHolder> {

    public static final String TAG = RulesListAdapter.class.getSimpleName();

    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder maps the first two to the
     * normal row layout and the last two to the inactive row layout, and onBindViewHolder fills
     * content only for the first two.
     */
    public static final int NORMAL_ITEM = 1;
    public static final int FIRST_ITEM = 2;
    public static final int INACTIVE_ITEM = 3;
    public static final int LAST_INACTIVE_ITEM = 4;

    /**
     * Receives every row click and may be null, in which case clicks do nothing; only the position
     * argument carries information.
     */
    private AdapterView.OnItemClickListener mListener;
    /**
     * Held as the caller's list itself, not a copy. It is null until updateRules is first called,
     * which getItemCount treats as zero rows.
     */
    protected List<Rule> rules;
    private final ThumbnailLoader mThumbnailLoader;

    public RulesListAdapter(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
        this.mThumbnailLoader = new ThumbnailLoader();
    }

    @Override
    public RulesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = null;
        switch (viewType) {
            case NORMAL_ITEM:
            case FIRST_ITEM:
                v = LayoutInflater.from(context).inflate(R.layout.v_offer_list_item, parent, false);
                break;
            case INACTIVE_ITEM:
            case LAST_INACTIVE_ITEM:
                v = LayoutInflater.from(context).inflate(R.layout.v_offer_list_inactive_item, parent, false);
                break;
        }

        return new RulesViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Inactivity is tested before position 0, so an inactive first rule is INACTIVE_ITEM, not
        // FIRST_ITEM. Example with rules [active, inactive, inactive]: position 0 gives
        // FIRST_ITEM, 1 gives INACTIVE_ITEM and 2 gives LAST_INACTIVE_ITEM. A one-rule inactive
        // list gives LAST_INACTIVE_ITEM, and a null or empty list falls through to NORMAL_ITEM.
        if (rules != null && !rules.isEmpty()) {
            if (position == rules.size() - 1 && !rules.get(position).isActive()) {
                return LAST_INACTIVE_ITEM;
            } else if (!rules.get(position).isActive()) {
                return INACTIVE_ITEM;
            } else if (position == 0) {
                return FIRST_ITEM;
            }
        }
        return NORMAL_ITEM;
    }

    @Override
    public void onBindViewHolder(final RulesViewHolder holder, int position) {
        final Rule cmsRule = rules.get(position);
        holder.title.setText(cmsRule.getNotification());

        final Context context = holder.itemView.getContext();

        // Inactive rows get only the title; everything below applies to the two active view types.
        if (holder.getItemViewType() == NORMAL_ITEM || holder.getItemViewType() == FIRST_ITEM) {
            // Holders are recycled, so any Picasso request still pending on this image view is
            // cancelled and mThumbnailLoader is asked to cancel as well. The view is then reset to
            // the background color before a new load starts.
            Picasso.with(context).cancelRequest(holder.image);
            mThumbnailLoader.cancelDownloading(holder.image);
            holder.image.setImageResource(R.color.background_item);

            // The width is only logged; it can be 0 when the view has not been laid out yet.
            int width = holder.image.getWidth();
            Log.d(RulesListFragment.LOG_TAG, "onBindViewHolder: " + width);

            // The listener calls getAdapterPosition at click time instead of capturing position,
            // so it reports the row's current place even after items move without a rebind.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onItemClick(null, null, holder.getAdapterPosition(), 0L);
                    }
                }
            });

            // Each branch sets the play and URL buttons' visibility itself, because a recycled
            // holder keeps whatever the previous rule left. IMAGE loads the URL through Picasso,
            // fitted and center-cropped to the view, while URL and VIDEO pass the URL to
            // mThumbnailLoader.
            switch (cmsRule.getRuleType()) {
                case IMAGE:
                    Log.d(RulesListFragment.LOG_TAG, "onBindViewHolder: IMAGE " + cmsRule.getUrl());
                    holder.play.setVisibility(View.GONE);
                    holder.urlButton.setVisibility(View.GONE);

                    Picasso.with(context).load(cmsRule.getUrl())
                            .tag(context)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                    break;

                case URL:
                    Log.d(RulesListFragment.LOG_TAG, "onBindViewHolder: URL " + cmsRule.getUrl());
                    holder.play.setVisibility(View.GONE);
                    holder.urlButton.setVisibility(View.VISIBLE);
                    holder.urlButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.onItemClick(null, null, holder.getAdapterPosition(), 0L);
                            }
                        }
                    });
                    mThumbnailLoader.loadSiteThumbnail(cmsRule.getUrl(), holder.image, null);
                    break;

                case VIDEO:
                    Log.d(RulesListFragment.LOG_TAG, "onBindViewHolder: VIDEO " + cmsRule.getUrl());
                    holder.play.setVisibility(View.VISIBLE);
                    holder.play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.onItemClick(null, null, holder.getAdapterPosition(), 0L);
                            }
                        }
                    });
                    holder.urlButton.setVisibility(View.GONE);
                    mThumbnailLoader.loadVideoThumbnail(cmsRule.getUrl(), holder.image, null);
                    break;
            }

            // price and sticker are null-checked because findViewById returns null when the
            // inflated layout lacks those views. The text is always set, even when empty, and the
            // view is shown only for a non-empty value.
            if (holder.price != null) {
                holder.price.setText(cmsRule.getPrice());
                if (!TextUtils.isEmpty(cmsRule.getPrice())) {
                    holder.price.setVisibility(View.VISIBLE);
                } else {
                    holder.price.setVisibility(View.GONE);
                }
            }
            if (holder.sticker != null) {
                // The text goes on sticker, but visibility is switched on stickerShadow, not on
                // sticker itself.
                holder.sticker.setText(cmsRule.getSticker());
                if (!TextUtils.isEmpty(cmsRule.getSticker())) {
                    holder.stickerShadow.setVisibility(View.VISIBLE);
                } else {
                    holder.stickerShadow.setVisibility(View.GONE);
                }
            }

            // The checkbox state comes from Realm on every bind: it is checked exactly when a
            // Favorite with this rule's cmsRuleId exists. This lets a full rebind pick up
            // favorites changed elsewhere.
            boolean isChecked = false;
            Favorite favorite = RealmHelper.getInstance(context)
                    .where(Favorite.class)
                    .equalTo("cmsRuleId", cmsRule.getCmsRuleId())
                    .findFirst();
            if (favorite != null) {
                isChecked = true;
            }
            holder.favorite.setChecked(isChecked);
            // Because this is a click listener rather than a checked-change listener, the
            // setChecked call above does not fire it during binding. When onClick runs, the
            // CheckBox has already toggled, so isChecked holds the new state.
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       boolean isChecked = ((CheckBox) v).isChecked();
                                                       Log.d(TAG, "onCheckedChanged: " + isChecked);

                                                       Realm realm = RealmHelper.getInstance(context);

                                                       Favorite favoritesFromDb = realm.where(Favorite.class)
                                                               .equalTo("cmsRuleId", cmsRule.getCmsRuleId())
                                                               .findFirst();

                                                       // Both branches look the record up first, so a
                                                       // repeated click neither creates a second Favorite
                                                       // nor deletes a missing one. Checked with no record
                                                       // creates one, copying the rule's fields and marking
                                                       // it active. Unchecked with a record removes it, and
                                                       // the other two cases do nothing. Each write runs in
                                                       // its own transaction.
                                                       if (isChecked) {
                                                           if (favoritesFromDb == null) {
                                                               realm.beginTransaction();
                                                               Favorite newFavorite = realm.createObject(Favorite.class);
                                                               newFavorite.setCmsRuleId(cmsRule.getCmsRuleId());
                                                               newFavorite.setUrl(cmsRule.getUrl());
                                                               newFavorite.setNotification(cmsRule.getNotification());
                                                               newFavorite.setRuleType(cmsRule.getRuleType());

                                                               newFavorite.setDisplayPolicy(cmsRule.getDisplayPolicy());
                                                               newFavorite.setActive(true);
                                                               newFavorite.setBarcode(cmsRule.getBarcode());
                                                               newFavorite.setSticker(cmsRule.getSticker());
                                                               newFavorite.setPrice(cmsRule.getPrice());
                                                               newFavorite.setNotificationLong(cmsRule.getNotificationLong());
                                                               newFavorite.setItemNumber(cmsRule.getItemNumber());

                                                               realm.commitTransaction();
                                                           }
                                                       } else {
                                                           if (favoritesFromDb != null) {
                                                               realm.beginTransaction();
                                                               favoritesFromDb.removeFromRealm();
                                                               realm.commitTransaction();
                                                           }
                                                       }
                                                   }
                                               }
            );
        }
    }

    @Override
    public int getItemCount() {
        // Zero when no list has been set, so the RecyclerView draws nothing before the first
        // updateRules.
        return rules != null ? rules.size() : 0;
    }

    /**
     * Replaces the whole list and rebinds every row; with notifyDataSetChanged there is no
     * per-item change, so no insert or remove animations run.
     */
    public void updateRules(List<Rule> rules) {
        this.rules = rules;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null list or an index outside 0..size-1, such as the -1 that
     * getAdapterPosition reports for a row no longer in the adapter.
     */
    public Rule getRuleByPosition(int position) {
        if (rules != null && position >= 0 && position < rules.size()) {
            return rules.get(position);
        } else {
            return null;
        }
    }
}
