package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Downloads the lessons of every course in corsi ("codice--@--nome") into Common.lezioni under the
 * matricola, as one array. It blocks, so it is run off the main thread.
 */
public class ThreadDownloadPresenzeBadge {

    private Context context;
    private String matricola;
    private ArrayList<String> corsi;

    public ThreadDownloadPresenzeBadge(Context context, String matricola, ArrayList<String> corsi) {
        this.context = context;
        this.matricola = matricola;
        this.corsi = corsi;
    }

    /**
     * Returns false on any failure, removing the matricola's lessons: they belong to the course
     * downloaded before, not to these.
     */
    public Boolean execute() {
        try {
            JSONArray lezioni = new JSONArray();
            for (String corso : corsi) {
                String codice = corso.split("--@--")[0];
                JSONArray lezioniCorso = new JSONArray(ThreadDownloadCorsiBadge.get(context, "presenze_badge/" + matricola + "/" + codice));
                for (int i = 0; i < lezioniCorso.length(); i++) {
                    lezioni.put(lezioniCorso.get(i));
                }
            }
            Common.lezioni.put(matricola, lezioni);
            return true;
        } catch (Exception e) {
            Common.lezioni.remove(matricola);
            return false;
        }
    }
}
