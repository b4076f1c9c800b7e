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
        // 3 is the value getItemViewType returns for an inactive rule. Every other type uses the
        // notification layout.
        if (viewType == 3) {
            v = LayoutInflater.from(context).inflate(R.layout.v_offer_list_inactive_item, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.v_notification_list_item, parent, false);
        }
        RulesViewHolder result = new RulesViewHolder(v);
        return result;
    }

    // 3 marks an inactive rule, 1 a regular notification item
    @Override
    public int getItemViewType(int position) {
        // A null or empty list yields 1 without calling get, so the view type is never read from
        // an empty list.
        return rules != null && !rules.isEmpty()
                && !rules.get(position).isActive() ? 3 : 1;
    }
}
