/*
 * Shows the disclaimer layout under a toolbar titled with the disclaimer string, and treats the
 * toolbar's up arrow as a back press so the screen closes.
 */
package com.quasavia.app.pilot.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quasavia.app.pilot.R;

public class DisclaimerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_disclaimer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundResource(R.color.colorPrimary);
		toolbar.setTitle(R.string.disclaimer);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate arrives with this id, and returning true here keeps
			// the superclass from handling it too.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
