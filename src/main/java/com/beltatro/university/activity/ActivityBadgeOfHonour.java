/*
 * Shows FragmentListaCorsiBadge under a Toolbar whose arrow closes the screen; creaToolbar must
 * come after setContentView, since it looks the toolbar up in the current layout.
 */
package com.beltatro.university.activity;

import android.os.Bundle;

import com.beltatro.university.R;

/**
 * "Le tue presenze agli eventi": the student's courses, in FragmentListaCorsiBadge.
 */
public class ActivityBadgeOfHonour extends ActivityEasyLesson {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        creaToolbar("Le tue presenze agli eventi");
        // On recreation the fragment manager restores the fragment on its own, so replacing only
        // on first creation avoids building a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentListaCorsiBadge()).commit();
        }
    }
}
