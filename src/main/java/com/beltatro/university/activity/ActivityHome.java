/*
 * Puts the stored profile and saved credentials into Common, then shows FragmentEasyLesson when a
 * profile was stored and FragmentDaLoggare otherwise. After the login screen answers request 101,
 * it swaps in FragmentEasyLesson when openAulaStudio is set.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.store.Store;

/**
 * The start: restores the saved session and shows the Badge of Honour home to a stored user,
 * the guest screen otherwise.
 */
public class ActivityHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Read on every creation, so Common is filled again even after the process restarts and
        // its static fields start empty.
        Common.utenteLoggato = Store.loadUtente(this);
        // Credenziali is written by ActivityLoginAll to this same preferences file; it is null
        // until a login succeeds.
        Common.credenziali = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE)
                .getString("Credenziali", null);
        // On recreation the fragment manager restores the fragment shown before, so a new one is
        // chosen only on first creation.
        if (savedInstanceState == null) {
            mostra(Common.utenteLoggato != null ? new FragmentEasyLesson() : new FragmentDaLoggare());
        }
    }

    private void mostra(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Request 101 is the login started by FragmentEasyLesson.doLogin or FragmentDaLoggare.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentDaLoggare sets openAulaStudio when it starts the login; a cancelled login, or
        // any result other than RESULT_OK, leaves the current screen in place.
        if (requestCode == 101 && resultCode == RESULT_OK && Common.openAulaStudio) {
            mostra(new FragmentEasyLesson());
        }
    }
}
