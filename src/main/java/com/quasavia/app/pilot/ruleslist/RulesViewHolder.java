/*
 * Looks up the row's child views once when the holder is created, so each bind in RulesListAdapter
 * reuses these references instead of searching the view tree again. The same class serves both row
 * layouts. Any id missing from the inflated layout leaves its field null, which is why the adapter
 * null-checks price and sticker before use.
 */
package com.quasavia.app.pilot.ruleslist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavia.app.pilot.R;

public class RulesViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView image;
    public View play;
    public View urlButton;
    public CheckBox favorite;
    public TextView price;
    public TextView sticker;
    public View stickerShadow;
    public View card;

    public RulesViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.offer_list_title);
        image = (ImageView) itemView.findViewById(R.id.offer_list_image);
        play = itemView.findViewById(R.id.offer_list_play);
        urlButton = itemView.findViewById(R.id.offer_list_url);
        favorite = (CheckBox) itemView.findViewById(R.id.offer_list_favorite);

        price = (TextView) itemView.findViewById(R.id.price);
        sticker = (TextView) itemView.findViewById(R.id.sticker);
        stickerShadow = itemView.findViewById(R.id.sticker_shadow);
        card = itemView.findViewById(R.id.cardView);
    }
}
