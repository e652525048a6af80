/*
 * Loads the bookable events from eventi_prenotabili/<codice fiscale>/<1 or 0> into rows of title,
 * date and a booked mark. A tap posts that event's id and the codice fiscale to prenota_evento and
 * replaces the tapped row with one built from the answer. The events array is kept so that a
 * tapped position can be mapped back to its id.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Prenota un evento": the events bookable by the student in the "a_slot" booking mode; a tap
 * books one.
 */
public class ActivityPrenotabiliEasyStudy extends ActivityEasyLesson {

    /**
     * Replaced by the service's array on load; rows are added in array order, so a row position is
     * also the index of its event here.
     */
    JSONArray eventi = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creaLista("Prenota un evento");
        // A missing extra counts as false and is sent as 0.
        boolean a_slot = getIntent().getBooleanExtra("a_slot", false);
        richiesta(Request.Method.GET, "eventi_prenotabili/" + ul.getCodiceFiscale() + "/" + (a_slot ? 1 : 0), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        eventi = response.optJSONArray("eventi");
                        for (int i = 0; i < eventi.length(); i++) {
                            righe.add(riga(eventi.optJSONObject(i)));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                JSONObject prenotazione = new JSONObject();
                try {
                    prenotazione.put("id", eventi.getJSONObject(position).getInt("id"));
                    prenotazione.put("CodiceFiscale", ul.getCodiceFiscale());
                } catch (Exception e) {
                }
                richiesta(Request.Method.POST, "prenota_evento", prenotazione, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The answer is read as an event too, so once it reports prenotato the row
                        // gains the booked mark; position is final because this listener runs
                        // later.
                        righe.set(position, riga(response));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * An event with titolo "Lab", data "10:00" and prenotato true gives "Lab (10:00) - prenotato";
     * a missing prenotato counts as false and adds nothing.
     */
    private String riga(JSONObject evento) {
        return evento.optString("titolo") + " (" + evento.optString("data") + ")"
                + (evento.optBoolean("prenotato") ? " - prenotato" : "");
    }
}
