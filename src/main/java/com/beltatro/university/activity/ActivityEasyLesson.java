package com.beltatro.university.activity;

import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A screen opened from the Badge of Honour home: a Toolbar that goes back, and for the list
 * screens plain rows, filled from the EasyLesson service.
 */
public class ActivityEasyLesson extends AppCompatActivity {

    ListView lista;
    ArrayList<String> righe = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    RequestQueue queue;
    UtenteLoggato ul;

    /**
     * Sets the Toolbar of the current layout as action bar; its arrow closes the screen.
     */
    void creaToolbar(String titolo) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(titolo);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    void creaLista(String titolo) {
        setContentView(R.layout.activity_lista);
        creaToolbar(titolo);
        lista = (ListView) findViewById(R.id.lista);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, righe);
        lista.setAdapter(adapter);
        ul = Common.utenteLoggato;
        if (ul == null) ul = Store.loadUtente(this);
    }

    /**
     * Sends a request to the EasyLesson service with the user hash in "Authorizations".
     */
    void richiesta(int metodo, final String percorso, JSONObject corpo, Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(metodo, getString(R.string.url_easy_lesson) + percorso, corpo, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(VolleyLog.TAG, percorso + ": " + error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        // Made at the first request, so the lesson detail, which sends none, starts no threads.
        if (queue == null) queue = Volley.newRequestQueue(this);
        queue.add(request);
    }
}
