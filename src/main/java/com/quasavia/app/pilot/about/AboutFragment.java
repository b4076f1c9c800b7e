/*
 * Builds the about screen. The disclaimer row opens DisclaimerActivity, and the web-site row opens
 * the address held in the web_site string resource with an ACTION_VIEW intent. The version line is
 * filled from the company_info format string.
 */
package com.quasavia.app.pilot.about;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.Version;
import com.quasavia.app.pilot.setting.DisclaimerActivity;

public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.f_about, container, false);
        view.findViewById(R.id.about_disclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment.this.startActivity(new Intent(AboutFragment.this.getActivity(), DisclaimerActivity.class));
            }
        });
        view.findViewById(R.id.web_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_site)));
                AboutFragment.this.startActivity(browserIntent);
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.sdk_version);
        // The format arguments go in this order: the app version from Version, then the literal
        // 1.6.1.
        tv.setText(getString(R.string.company_info, Version.getAppVersion(), "1.6.1"));

        return view;
    }

}
