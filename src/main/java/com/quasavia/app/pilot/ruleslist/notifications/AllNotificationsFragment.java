/*
 * Hosts two NotificationsFragment pages in a ViewPager, the first listing all notifications and
 * the second only opened ones, with a TabLayout placed in the activity's app bar. The tabs and
 * pager are linked in both directions, so swiping selects the matching tab and tapping a tab moves
 * the pager. Because the tabs view lives in the activity's app bar rather than in this fragment's
 * layout, onDestroyView removes it again; without that each recreated view would add another row
 * of tabs.
 */
package com.quasavia.app.pilot.ruleslist.notifications;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavia.app.pilot.R;

public class AllNotificationsFragment extends Fragment {
    private FragmentPagerAdapter mFragmentAdapter;
    private AppBarLayout mAppBarLayout;
    private TabLayout mTabs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.f_all_notification, container, false);

        // Requires an attached activity whose layout contains app_bar_layout; the tabs are
        // inflated with the app bar as parent for layout params but are only added at the end of
        // this method.
        mAppBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar_layout);
        mTabs = (TabLayout) inflater.inflate(R.layout.v_tabs, mAppBarLayout, false);
        // Tab order must match pager positions: "all" is position 0 and "recently opened" is
        // position 1.
        mTabs.addTab(mTabs.newTab().setText(R.string.all));
        mTabs.addTab(mTabs.newTab().setText(R.string.recently_opened));

        final ViewPager viewPager = (ViewPager) result.findViewById(R.id.pager);
        // Uses the child fragment manager, so the page fragments belong to this fragment.
        mFragmentAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Positions other than 0 and 1 yield null; getCount of 2 keeps the pager from
                // asking for them.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = NotificationsFragment.create(false);
                        break;
                    case 1:
                        fragment = NotificationsFragment.create(true);
                        break;
                }
                return fragment;
            }
        };
        viewPager.setAdapter(mFragmentAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        mAppBarLayout.addView(mTabs);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tabs are removed from the app bar only when an app bar was found.
        if (mAppBarLayout != null) {
            mAppBarLayout.removeView(mTabs);
        }
    }
}
