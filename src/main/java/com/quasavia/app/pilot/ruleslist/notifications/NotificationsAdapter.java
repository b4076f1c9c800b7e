package com.quasavia.app.pilot.ruleslist.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.RulesViewHolder;

public class NotificationsAdapter extends RulesListAdapter {
    public NotificationsAdapter(AdapterView.OnItemClickListener listener) {
        super(listener);
    }

    @Override
    public RulesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        final View v;
        // Every type other than an inactive rule uses the notification layout.
        if (viewType == INACTIVE_ITEM) {
            v = LayoutInflater.from(context).inflate(R.layout.v_offer_list_inactive_item, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.v_notification_list_item, parent, false);
        }
        return new RulesViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty list yields NORMAL_ITEM without calling get, so the view type is never
        // read from an empty list.
        return rules != null && !rules.isEmpty()
                && !rules.get(position).isActive() ? INACTIVE_ITEM : NORMAL_ITEM;
    }
}
