/*
 * Posts the typed email and password as JSON to the service's login path. A successful answer
 * becomes the logged-in profile: it goes into Common and into Store, and the credentials, user id,
 * matricola and the caller's "Modalita" extra go to the package's preferences before the screen
 * closes with RESULT_OK. A failed request only shows the login error and keeps the screen open.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.json.JSONObject;

/**
 * Signs the student in with the university credentials; on success the result is RESULT_OK.
 */
public class ActivityLoginAll extends AppCompatActivity {

    /**
     * Package-visible so the tests can type into the fields and read the error text.
     */
    EditText email;
    EditText password;
    TextView errore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_all);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        errore = (TextView) findViewById(R.id.login_errore);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed, so spaces inside or around a password are sent as
                // typed.
                login(email.getText().toString().trim(), password.getText().toString());
            }
        });
    }

    private void login(final String mail, final String pwd) {
        final JSONObject obj = new JSONObject();
        // With literal keys and string values put does not fail here; the catch only satisfies the
        // checked JSONException.
        try {
            obj.put("email", mail);
            obj.put("password", pwd);
        } catch (Exception e) {
        }
        String url = getResources().getString(R.string.url_easy_lesson) + "login";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        UtenteLoggato ul = new UtenteLoggato(response);
                        Common.utenteLoggato = ul;
                        // Base64 without line breaks of "email:password"; for example "a:b"
                        // becomes "YTpi".
                        Common.credenziali = Base64.encodeToString((mail + ":" + pwd).getBytes(), Base64.NO_WRAP);
                        // optString gives an empty string when the answer has no userId.
                        Common.userId = response.optString("userId");
                        Common.matricola = ul.getMatricola();
                        Store.storeUtente(ul, ActivityLoginAll.this);
                        // Same file that Store and ActivityHome use, so Credenziali is read back
                        // on the next start; a null Modalita extra removes that key instead of
                        // storing it.
                        getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
                                .putString("Modalita", getIntent().getStringExtra("Modalita"))
                                .putString("Credenziali", Common.credenziali)
                                .putString("UserId", Common.userId)
                                .putString("MatricolaBadge", Common.matricola)
                                .apply();
                        // ActivityHome acts on request 101 only when the result is RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure shows the same message, whether the credentials were
                // refused or the service could not be reached.
                errore.setText(R.string.login_errato);
            }
        });
        // Each tap builds its own RequestQueue, so two quick taps send two login requests.
        Volley.newRequestQueue(this).add(jsonObjReq);
    }
}
