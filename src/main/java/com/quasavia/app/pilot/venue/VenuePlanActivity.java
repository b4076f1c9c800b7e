/*
 * Hosts a venue plan fragment and, each time the activity resumes or receives a new intent, reads
 * a Rule from the intent extras and asks the fragment to show the matching CMS rule. The match is
 * looked up first in the application CMS client's rules cache, and only an empty cache leads to
 * fetching the contents from the server and searching them the same way. The fragment is found by
 * its class simple name, the same tag it is added under in onCreate.
 */
package com.quasavia.app.pilot.venue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quasavia.app.pilot.ContentActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.wibeat.sdk.cloud.ApplicationCmsClient;
import com.quasavia.wibeat.sdk.cloud.CacheCallback;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Contents;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VenuePlanActivity extends AppCompatActivity {

	private Rule rule;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_venue_plan);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(R.string.venue_plan);
		// A restored instance already has the fragment back under its tag, so it is added only on
		// first creation to avoid a second copy.
		if (savedInstanceState == null) {
			VenuePlanFragment venuePlanFragment = new VenuePlanFragment();
			getFragmentManager().beginTransaction().replace(R.id.content_main, venuePlanFragment, VenuePlanFragment.class.getSimpleName()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		parseIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets parseIntent, and the onResume call that follows, read
		// the new extras instead of those the activity started with.
		setIntent(intent);
		parseIntent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void parseIntent() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Rule rule = extras.getParcelable(ContentActivity.CONTENT);
			if (rule != null) {
				this.rule = rule;
				final Fragment venuePlanFragment = getFragmentManager().findFragmentByTag(VenuePlanFragment.class.getSimpleName());
				// Without the tagged fragment there is nothing to show the rule in, so no lookup
				// is started.
				if (venuePlanFragment != null && venuePlanFragment instanceof VenuePlanFragment) {
					final ApplicationCmsClient cmsClient = CmsClientFactory.createApplicationCmsClient(this);
					cmsClient.getRulesCache(new CacheCallback<List<CMSRule>>() {
						@Override
						public void onSuccessful(List<CMSRule> cmsRules) {
							for (int i = 0, n = cmsRules.size(); i < n; i++) {
								// A CMS rule matches when its getRule() value equals the Rule's
								// getCmsRuleId(), and the first match in list order is shown.
								if (cmsRules.get(i).getRule() == rule.getCmsRuleId()) {
									((VenuePlanFragment) venuePlanFragment).showRule(cmsRules.get(i));
									return;
								}
							}
							// nothing cached yet, load the rules from the server
							if (cmsRules.isEmpty()) {
								cmsClient.getContents(new Callback<Contents>() {
									@Override
									public void onResponse(Call<Contents> call, Response<Contents> response) {
										Contents contents = response.body();
										if (contents != null) {
											List<CMSRule> rules = contents.getRules();
											if (rules != null) {
												for (CMSRule cmsRule : rules) {
													if (cmsRule.getRule() == rule.getCmsRuleId()) {
														((VenuePlanFragment) venuePlanFragment).showRule(cmsRule);
														return;
													}
												}
											}
										}
									}

									@Override
									public void onFailure(Call<Contents> call, Throwable t) { }
								});
							}
						}

						@Override
						public void onFail(Throwable throwable) { }
					});
				}
			}
		}
	}
}
