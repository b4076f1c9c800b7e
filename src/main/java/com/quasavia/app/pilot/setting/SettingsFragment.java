package com.quasavia.app.pilot.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.quasavia.app.pilot.CredentialsManager;
import com.quasavia.app.pilot.QuasaviaPilotApplication;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.login.LoginActivity;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

/**
 * User settings: push notifications, age, gender, the server to use, and logout. Every change is
 * stored in CredentialsManager as soon as it is made.
 */
public class SettingsFragment extends Fragment {
    private EditText mAge;
    private EditText mServerAddress;
    private EditText mClientId;
    private EditText mClientSecret;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_settings, container, false);
        final CredentialsManager credentialsManager = CredentialsManager.getInstance();

        Switch push = (Switch) view.findViewById(R.id.push_notification);
        push.setChecked(credentialsManager.isPushNotificationEnable());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                credentialsManager.setPushNotificationEnable(isChecked);
                // Notifications come from beacon scanning, so the switch starts or stops it.
                QuasaviaPilotApplication application = (QuasaviaPilotApplication) getActivity().getApplication();
                if (isChecked) {
                    application.startScan();
                } else {
                    application.stopScan();
                }
            }
        });

        RadioGroup gender = (RadioGroup) view.findViewById(R.id.gender);
        // The buttons follow the GenderPolicies order, so a button's index is the stored ordinal.
        ((RadioButton) gender.getChildAt(credentialsManager.getGender())).setChecked(true);
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                credentialsManager.setGender(CMSRule.GenderPolicies.values()[index]);
            }
        });

        mAge = (EditText) view.findViewById(R.id.age);
        int age = credentialsManager.getAge();
        // An unknown age shows as an empty field.
        if (age != CredentialsManager.DEFAULT_AGE) {
            mAge.setText(String.valueOf(age));
        }
        mServerAddress = (EditText) view.findViewById(R.id.server_address);
        mServerAddress.setText(credentialsManager.getServerAddress());
        mClientId = (EditText) view.findViewById(R.id.client_id);
        mClientId.setText(credentialsManager.getClientId());
        mClientSecret = (EditText) view.findViewById(R.id.client_secret);
        mClientSecret.setText(credentialsManager.getClientSecret());

        // Added after the fields are filled, so filling them stores nothing.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                saveFields(credentialsManager);
            }
        };
        mAge.addTextChangedListener(watcher);
        mServerAddress.addTextChangedListener(watcher);
        mClientId.addTextChangedListener(watcher);
        mClientSecret.addTextChangedListener(watcher);

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                credentialsManager.logout();
                // The next login builds a new SDK manager, which picks up the server settings.
                ((QuasaviaPilotApplication) getActivity().getApplication()).releaseSdk();
                startActivity(LoginActivity.createReloginIntent(getActivity()));
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * An empty age field is stored as DEFAULT_AGE. The server fields are stored as typed.
     */
    private void saveFields(CredentialsManager credentialsManager) {
        String age = mAge.getText().toString();
        credentialsManager.setAge(TextUtils.isEmpty(age) ? CredentialsManager.DEFAULT_AGE : Integer.parseInt(age));
        credentialsManager.setServerAddress(mServerAddress.getText().toString());
        credentialsManager.setClientId(mClientId.getText().toString());
        credentialsManager.setClientSecret(mClientSecret.getText().toString());
    }
}
