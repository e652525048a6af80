/*
 * Lists teaching names from a GET to insegnamenti/<codice fiscale>/<flag>, with the flag taken
 * from the intent.
 */
package com.beltatro.university.activity;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The student's teachings; extracurricular ones only when "InsegnamentiExtracurricolari" is 1.
 */
public class ActivityInsegnamentiEasyLesson extends ActivityEasyLesson {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creaLista("Insegnamenti");
        // A missing extra counts as 0, and the number goes into the path as is, so 1 asks for the
        // extracurricular teachings too.
        int extracurricolari = getIntent().getIntExtra("InsegnamentiExtracurricolari", 0);
        richiesta(Request.Method.GET, "insegnamenti/" + ul.getCodiceFiscale() + "/" + extracurricolari, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each entry adds its "nome" as one row after any rows already in righe,
                        // and the adapter is told once, after the loop.
                        JSONArray insegnamenti = response.optJSONArray("insegnamenti");
                        for (int i = 0; i < insegnamenti.length(); i++) {
                            righe.add(insegnamenti.optJSONObject(i).optString("nome"));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
