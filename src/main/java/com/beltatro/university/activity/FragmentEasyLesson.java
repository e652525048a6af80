/*
 * Shows the Badge of Honour screen, whose two cards open the event booking and the attendance
 * history activities, and talks to the EasyLesson backend through one Volley queue per view. When
 * a user is known, onCreateView posts the student's data, reads the remote configuration that
 * fills the flag and message fields, and asks how many attendance declarations are still pending.
 * onResume repeats that count so the warning label stays current. A 201 answer to the count
 * request triggers salvaProfilo, and the count and profile requests hide the shared progress
 * dialog when they finish. The options menu offers either login or logout, and with no user, or
 * after Logout, the fragment replaces itself with FragmentDaLoggare.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FragmentEasyLesson extends Fragment {

    CardView card_view_top;
    CardView card_view_bottom;
    Button occupa_libera;
    TextView text_occupata_up;
    TextView nome;
    TextView sede;
    TextView orario_settimanale;
    TextView text_up;
    TextView text_down;
    ImageView image_up;
    AulaStudio aula_occupata;
    TextView text_da_gestire;
    RequestQueue queue;
    /**
     * Set from the configuration's PrenotazioneSlot value and handed to
     * ActivityPrenotabiliEasyStudy when the top card is tapped; a tap before the configuration
     * arrives passes false.
     */
    Boolean a_slot;
    Boolean EventiOnly;
    UtenteLoggato ul;
    /**
     * Pending declaration count from the last autocertificazioni_presenti response; a non-zero
     * count together with RilevaPresenzaAula shows the warning label.
     */
    int lezioni_da_gestire;
    Boolean RilevaPresenzaAula;
    Boolean RilevaPostoAula;
    String id_unico;
    /**
     * Created only when a user is present, so it stays null for guests; onDestroyView checks for
     * that before dismissing.
     */
    private ProgressDialog progressDialog;
    int ScadenzaDichiarazionePresenza;
    /**
     * Read from the configuration and forwarded by OpenInsegnamenti; as an int field it stays 0
     * until the configuration is parsed.
     */
    int InsegnamentiExtracurricolari;
    String MessaggioAppAgenda;
    String MessaggioAppAgendaDataUpdate;
    String EasylessonPreavvisoCancellazione;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh queue for each created view, stopped again in onDestroyView.
        queue = Volley.newRequestQueue(getActivity());
        View v = inflater.inflate(R.layout.fragment_easy_lesson, container, false);
        super.onCreate(savedInstanceState);
        card_view_top = (CardView) v.findViewById(R.id.card_view_top);
        card_view_bottom = (CardView) v.findViewById(R.id.card_view_bottom);
        a_slot = false;
        RilevaPresenzaAula = false;
        RilevaPostoAula = false;
        EventiOnly = false;
        ScadenzaDichiarazionePresenza = 0;
        MessaggioAppAgenda = "";
        MessaggioAppAgendaDataUpdate = "";

        // The in-memory user is used first and the stored one is the fallback when Common holds
        // none; both can be null for a guest.
        ul=Common.utenteLoggato;
        if(ul==null) ul=Store.loadUtente(getActivity());

        text_da_gestire=(TextView)v.findViewById(R.id.textView12);
        ImageView imageUp=(ImageView)v.findViewById(R.id.image_up);
        ImageView image_down=(ImageView)v.findViewById(R.id.image_down);
        // Requires the host to be ActivityHome; the cast fails in any other activity.
        ActionBar actionBar = ((ActivityHome) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.Prenota_il_tuo_posto));
        setHasOptionsMenu(true);
        text_down=(TextView)v.findViewById(R.id.text_down);
        text_up=(TextView)v.findViewById(R.id.text_up);
        text_up.setText("Prenota un evento");
        text_down.setText("Le tue presenze agli eventi");
        imageUp.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.easylesson_aggiungi));
        image_down.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.easylesson_gestisci));
        // This title replaces the string resource title set just above, so the bar shows this
        // text.
        actionBar.setTitle("Badge of Honour");

        card_view_top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivityPrenotabiliEasyStudy.class);
                i.putExtra("a_slot", a_slot);
                startActivity(i);
            }
        });

        card_view_bottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivityBadgeOfHonour.class);
                startActivity(i);
            }
        });

        // With no user there is nothing to ask: onCreateOptionsMenu hands over to FragmentDaLoggare.
        if(ul==null) return v;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        progressDialog.show();

        String url = getResources().getString(R.string.url_easy_lesson) + "salva_insegnamenti_eventi_prenotazione";
        final JSONObject obj = new JSONObject();
        // Common.credenziali holds Base64 of colon-separated credentials; element 0, the part
        // before the first colon, is sent as EmailStudente.
        byte[] valueDecoded = Base64.decode(Common.credenziali, Base64.DEFAULT);
        String[] cred = new String(valueDecoded).split(":");
        // A JSONException leaves the remaining keys out, and the request still goes out with
        // whatever was put before it.
        try {
            obj.put("CodiceFiscale", ul.getCodiceFiscale());
            obj.put("Matricola", ul.getMatricola());
            obj.put("NomeStudente", ul.getNome());
            obj.put("CognomeStudente", ul.getCognome());
            obj.put("EmailStudente", cred[0]);
            obj.put("struttura", "");
            obj.put("cdl","");
            obj.put("modalita_boh", 1);
        } catch (Exception e) {
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only logged; no field or view depends on this save.
                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The backend reads the session hash from a header named Authorizations, the same
                // header every request here sends.
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };

        // 100 s first timeout, one retry, backoff multiplier 1: Volley adds timeout times
        // multiplier on retry, so the retry waits up to 200 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(jsonObjReq);

        String url_config = getResources().getString(R.string.url_agenda)+"App/easylesson_config.json";
        JsonObjectRequest configReq = new JsonObjectRequest(Request.Method.GET, url_config, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Flags arrive as strings; only exactly "1" turns them on, so "0",
                            // "true" or "" leave them false.
                            a_slot = response.getString("PrenotazioneSlot").equals("1");
                            RilevaPresenzaAula = response.getString("RilevaPresenzaAula").equals("1");
                            RilevaPostoAula = response.getString("RilevaPostoAula").equals("1");
                            // A non-numeric value throws here and the catch below skips every
                            // later key, leaving the message fields and EventiOnly at their
                            // defaults.
                            ScadenzaDichiarazionePresenza = Integer.parseInt(response.getString("ScadenzaDichiarazionePresenza"));
                            InsegnamentiExtracurricolari = Integer.parseInt(response.getString("InsegnamentiExtracurricolari"));

                            MessaggioAppAgenda = response.getString("MessaggioAppAgenda");
                            MessaggioAppAgendaDataUpdate = response.getString("MessaggioAppAgendaDataUpdate");
                            EasylessonPreavvisoCancellazione = response.getString("EasylessonPreavvisoCancellazione");
                            // An empty message means nothing to announce, and the stored message
                            // is left as it is.
                            if(!MessaggioAppAgenda.equals("")) {
                                ServiceMessage oldMessage = Store.loadELMessage(getActivity());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                // The update day is taken at local midnight and turned into whole
                                // seconds; for example a getTime() of 1,700,000,000,000 ms becomes
                                // 1,700,000,000. A malformed date throws a ParseException, caught
                                // below, so no dialog appears.
                                Date dataUpdate = sdf.parse(MessaggioAppAgendaDataUpdate + " 00:00");
                                int newTimeStamp = (int) (dataUpdate.getTime() / 1000);
                                // Show the message only if it is newer than the last one stored
                                if (oldMessage == null || oldMessage.getServiceTimestamp() < newTimeStamp) {
                                    ServiceMessage newMessage = new ServiceMessage();
                                    newMessage.setServiceMessage(MessaggioAppAgenda);
                                    newMessage.setServiceTimestamp(newTimeStamp);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        // Html.fromHtml with flags needs API 24 (N); older devices
                                        // use the one-argument form.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            builder.setMessage(Html.fromHtml(MessaggioAppAgenda, Html.FROM_HTML_MODE_COMPACT));
                                        } else {
                                            builder.setMessage(Html.fromHtml(MessaggioAppAgenda));
                                        }
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(getString(R.string.ok), null);
                                        AlertDialog alert = builder.create();
                                        alert.show();

                                        // The message is stored after it is shown, so next time an
                                        // equal timestamp fails the strict less-than test and the
                                        // same message appears once per update date.
                                        newMessage.setShown(true);
                                        Store.storeELMessage(newMessage, getActivity());
                                }
                            }

                            // Optional key, read as a real JSON boolean rather than a "1" string;
                            // if absent, EventiOnly keeps false.
                            if (response.has("EventiOnly")) {
                                EventiOnly = response.getBoolean("EventiOnly");
                            }
                        } catch (Exception e) {
                            Log.d(VolleyLog.TAG, "Exception: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Exception: " + error.toString());

            }
        });
        queue.add(configReq);

        // Same count endpoint as onResume; the path ends with the fiscal code.
        String url_conteggio = getResources().getString(R.string.url_easy_lesson) + "autocertificazioni_presenti/" + ul.getCodiceFiscale();
        StringRequest conteggioReq = new StringRequest(Request.Method.GET, url_conteggio,
                new Response.Listener<String>() {
                    public void onResponse(String s) {
                        try {
                            // The body must be a bare integer such as "3"; anything else lands in
                            // the NumberFormatException branch, which only hides the dialog.
                            lezioni_da_gestire = Integer.parseInt(s);
                            // With a body of "3" and the flag on, the label says 3 lessons still
                            // need a declaration. RilevaPresenzaAula is true only once the
                            // configuration response has been handled; before that it keeps its
                            // false default and the label stays hidden.
                            if(lezioni_da_gestire!=0 && RilevaPresenzaAula) {
                                String temp = "<b>ATTENZIONE</b>: devi ancora dichiarare la tua presenza in aula per " + s + " lezioni";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    text_da_gestire.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_COMPACT));
                                } else {
                                    text_da_gestire.setText(Html.fromHtml(temp));
                                }
                                text_da_gestire.setVisibility(View.VISIBLE);
                            }
                            progressDialog.hide();
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            progressDialog.hide();
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.hide();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorizations", ul.getHash());
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before delivery; a 201 status also starts the
                // profile save, while the body is still parsed and reaches onResponse.
                if (response.statusCode == 201) {
                    salvaProfilo(queue, ul);
                }
                return super.parseNetworkResponse(response);
            }
        };
        conteggioReq.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(conteggioReq);

        return v;
    }

    public void onResume() {
        super.onResume();
        // Guests have no fiscal code or hash, so nothing is requested.
        if(ul==null) return;

        // onResume follows onCreateView, so on first display this count is fetched twice; unlike
        // the first request, this one also hides the label when the count is 0 or the flag is off.
        String url = getResources().getString(R.string.url_easy_lesson) + "autocertificazioni_presenti/" + ul.getCodiceFiscale();
        StringRequest conteggioReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    public void onResponse(String s) {
                        try {
                            lezioni_da_gestire=Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            progressDialog.hide();
                            // Returns before touching the label, so a bad body keeps whatever the
                            // last valid count showed.
                            return;
                        }
                        if(lezioni_da_gestire!=0 && RilevaPresenzaAula) {
                            String temp = "<b>ATTENZIONE</b>: devi ancora dichiarare la tua presenza in aula per " + s + " lezioni";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                text_da_gestire.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_COMPACT));
                            } else {
                                text_da_gestire.setText(Html.fromHtml(temp));
                            }
                            text_da_gestire.setVisibility(View.VISIBLE);
                        }
                        else text_da_gestire.setVisibility(View.GONE);

                        progressDialog.hide();

                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.hide();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorizations", ul.getHash());
                return headers;
            }};
        conteggioReq.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(conteggioReq);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view makes its own queue and dialog, so both go with it.
        queue.stop();
        if(progressDialog!=null) progressDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_easy_lesson, menu);
        // The teaching list entry is hidden in every case, though onOptionsItemSelected still
        // handles it.
        menu.findItem(R.id.action_insegnamenti).setVisible(false);
        if(Common.utenteLoggato!=null) {
            menu.findItem(R.id.action_login).setVisible(false);
            menu.findItem(R.id.action_logout).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_login).setVisible(true);
            menu.findItem(R.id.action_logout).setVisible(false);
            // With no logged user the back stack is emptied before the swap, so Back cannot return
            // to this screen.
            FragmentDaLoggare fraghome=new FragmentDaLoggare();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container,fraghome).commit();

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_insegnamenti:
                OpenInsegnamenti();
                return true;
            case R.id.action_login:
                doLogin();
                return true;
            case R.id.action_logout:
                Logout();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public Bundle doLogin() {
        Intent intent=new Intent(getActivity(),ActivityLoginAll.class);
        intent.putExtra("Modalita", "Studente");
        // Started through the activity, so the result with code 101 goes to the activity's
        // onActivityResult rather than to this fragment.
        getActivity().startActivityForResult(intent,101);
        // Leaves openAulaStudio as the only one of these three flags set to true, for the code
        // that handles the login result.
        Common.openLibretto = false;
        Common.openRilevazione = false;
        Common.openAulaStudio = true;
        // Always returns null; the menu handler ignores the value.
        return null;
    }


    public void Logout() {
        // Clears the in-memory session, then the stored user, so later checks of
        // Common.utenteLoggato and Store.loadUtente both find no user.
        Common.userId = null;
        Common.matricola = null;
        Common.utenteLoggato = null;
        Store.storeUtente(null,getActivity());
        Common.credenziali = null;
        // clearCache(true) acts on the application-wide WebView cache, disk files included, so a
        // throwaway WebView is enough.
        WebView webView = new WebView(getActivity());
        webView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // The callback is empty; removal runs asynchronously and its result is not awaited.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

            }
        });

        // Preferences file named after the package; the mode goes back to Ospite, stored
        // credentials and user id are removed and the badge number is emptied.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("Modalita", "Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge", "");
        editor.apply();
        // Rebuilds the menu so login shows instead of logout.
        getActivity().invalidateOptionsMenu();
        FragmentDaLoggare fraghome = new FragmentDaLoggare();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container, fraghome).commit();

    }

    public void OpenInsegnamenti() {
        Intent intent=new Intent(getActivity(),ActivityInsegnamentiEasyLesson.class);
        // 0 when the configuration has not been parsed yet.
        intent.putExtra("InsegnamentiExtracurricolari", InsegnamentiExtracurricolari);
        startActivity(intent);

    }


    /**
     * Called from the count request's parse step when the backend answers 201; posts the profile
     * to salva_utente with the same header and retry policy as the other requests.
     */
    private void salvaProfilo(RequestQueue queue, final UtenteLoggato ul) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("matricola", ul.getMatricola());
            obj.put("NomeStudente", ul.getNome());
            obj.put("CognomeStudente", ul.getCognome());
            // The e-mail comes from the user object here, unlike the credentials-derived one sent
            // by onCreateView.
            obj.put("EmailStudente", ul.getMail());
            obj.put("CodiceFiscale", ul.getCodiceFiscale());
        } catch (Exception e) {
        }
        String url = getResources().getString(R.string.url_easy_lesson) + "salva_utente";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                        // Hides the dialog again; the count response may already have hidden it.
                        progressDialog.hide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());
                progressDialog.hide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorizations", ul.getHash());

                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(jsonObjReq);

    }

}
