/*
 * Inflates the guest layout, whose login button opens ActivityLoginAll in "Studente" mode as
 * request 101 of the host activity and leaves only openAulaStudio set among the three open flags.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * The guest screen: the student has to log in first.
 */
public class FragmentDaLoggare extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_da_loggare, container, false);
        v.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As FragmentEasyLesson.doLogin: the host gets the result of request 101.
                Intent intent = new Intent(getActivity(), ActivityLoginAll.class);
                intent.putExtra("Modalita", "Studente");
                getActivity().startActivityForResult(intent, 101);
                // The flags are set before the login can answer, since the result comes back
                // later; ActivityHome checks openAulaStudio before it shows FragmentEasyLesson.
                Common.openLibretto = false;
                Common.openRilevazione = false;
                Common.openAulaStudio = true;
            }
        });
        return v;
    }
}
