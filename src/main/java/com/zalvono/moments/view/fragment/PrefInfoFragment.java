/*
 * Shows login information as preferences and hands logout to the hosting activity. onAttach
 * requires the activity to implement Callbacks and keeps it; onCreate then inflates the preference
 * XML, fills the entries' summaries with the server address and account from ConnectionManager and
 * the app version, and wires the logout entry to Callbacks.onLogout().
 */
package com.zalvono.moments.view.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.zalvono.moments.R;
import com.zalvono.moments.network.ConnectionManager;

import java.util.Locale;

public class PrefInfoFragment extends PreferenceFragment {

    private static final String LOG_TAG = PrefInfoFragment.class.getSimpleName();

    protected Callbacks mCallbacks;

    public interface Callbacks {
        void onLogout();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, rather than at the first logout click, when the host cannot
        // receive onLogout.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + LOG_TAG + ".Callbacks");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    protected void initView() {
        addPreferencesFromResource(R.xml.pref_login_info);

        initInfoPref();
    }

    protected void initInfoPref() {
        // The XML must define these four keys, with the first three as PreferenceScreen entries;
        // otherwise the casts or the later setSummary calls fail.
        PreferenceScreen dsAddressPref = (PreferenceScreen) findPreference("ds_address");
        PreferenceScreen accountPref = (PreferenceScreen) findPreference("account");
        PreferenceScreen versionPref = (PreferenceScreen) findPreference("version");
        Preference logoutPref = findPreference("logout");

        String address = ConnectionManager.getInstance().getAddress();
        String account = ConnectionManager.getInstance().getAccount();
        dsAddressPref.setSummary(address);
        accountPref.setSummary(account);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The version code is zero-padded to at least three digits, e.g. versionName "1.2" and
            // versionCode 7 give "1.2-007".
            String versionInfo = String.format(Locale.getDefault(), "%s-%03d", pInfo.versionName, pInfo.versionCode);
            versionPref.setSummary(versionInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Fetch Package information failed");
            versionPref.setSummary("");
        }
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mCallbacks.onLogout();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
