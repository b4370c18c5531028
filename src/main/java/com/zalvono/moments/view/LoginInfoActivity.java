/*
 * Hosts PrefInfoFragment full screen and, through its Callbacks, turns Log out into ending backup
 * and the NAS session before closing.
 */
package com.zalvono.moments.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.moments.photobackup.PBConfig;
import com.zalvono.moments.photobackup.PBService;
import com.zalvono.moments.util.SchedulerProvider;
import com.zalvono.moments.view.fragment.PrefInfoFragment;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

/**
 * The login info screen: the NAS address, the account and the app's version, and Log out.
 */
public class LoginInfoActivity extends Activity implements PrefInfoFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so one is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefInfoFragment())
                    .commit();
        }
    }

    /**
     * Logs out of the NAS, forgets the login, stops backup and closes.
     */
    @Override
    public void onLogout() {
        // Backup is marked off and its service stopped first, so that no upload starts against a
        // session that is closing.
        PBConfig.setBackupActivatedpref(false);
        stopService(new Intent(this, PBService.class));
        // Logout runs on the io scheduler, off the main thread; finish then runs on the main
        // thread once it completes.
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                ConnectionManager.getInstance().logout();
            }
        }).subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui()).subscribe(new Action() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
