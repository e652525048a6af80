/*
 * Drives the app's activities under Robolectric through a whole session, using helpers inherited
 * from ConServer. A guest start shows FragmentDaLoggare, and a login through ActivityLoginAll
 * fills the static fields of Common, the shared preferences and the Store. The home then shows
 * FragmentEasyLesson, the service message dialog and the pending-presence banner, and logout
 * empties all of them again. Common's statics, the preferences file and the Store carry state from
 * step to step, so each test's later checks depend on what its own earlier steps left there.
 */
package com.beltatro.university.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.store.Store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Start, log in, the Badge of Honour home, log out. */
public class SessioneTest extends ConServer {

    /**
     * Opens the same preferences file in which Modalita, MatricolaBadge, Credenziali and UserId
     * are checked, so the tests can see what login and logout wrote.
     */
    private static SharedPreferences preferenze() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.beltatro.university", Context.MODE_PRIVATE);
    }

    /**
     * Counts only AlertDialogs among all dialogs shown in the test, so repeated home starts can be
     * checked for whether the service message appeared again.
     */
    private static int messaggiMostrati() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) n++;
        }
        return n;
    }

    @Test
    public void senzaUtenteSalvatoMostraLoSchermoOspite() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentDaLoggare);
    }

    @Test
    public void ilLoginDalloSchermoOspiteApreLaHome() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        home.findViewById(R.id.button_login).performClick();
        // The request code and intent are kept because the result is handed back to the home by
        // hand further down.
        ShadowActivity.IntentForResult avvio = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, avvio.requestCode);

        ActivityLoginAll login = Robolectric.buildActivity(ActivityLoginAll.class, avvio.intent).setup().get();
        login.email.setText(MARIO);
        login.password.setText(PASSWORD_MARIO);
        login.findViewById(R.id.button_login).performClick();
        attendi(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Common.credenziali holds email and password joined by a colon, Base64-encoded; decoding
        // it here checks both the order and the separator.
        assertEquals(MARIO + ":" + PASSWORD_MARIO, new String(Base64.decode(Common.credenziali, Base64.DEFAULT)));
        assertEquals("501", Common.userId);
        assertEquals("100200", Common.matricola);
        assertEquals("Studente", preferenze().getString("Modalita", null));
        assertEquals("100200", preferenze().getString("MatricolaBadge", null));
        assertEquals("RSSMRA02A01H501U", Store.loadUtente(home).getCodiceFiscale());

        // Robolectric does not pass the login's result to the home by itself, so it is delivered
        // by hand, and the looper is idled so the fragment swap runs before the check.
        shadowOf(home).receiveResult(avvio.intent, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentEasyLesson);
    }

    @Test
    public void unLoginRifiutatoLoDiceEResta() throws Exception {
        ActivityLoginAll login = accedi(MARIO, "sbagliata");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_errato), login.errore.getText().toString());
        assertNull(Store.loadUtente(login));
    }

    @Test
    public void laHomeSalvaIlProfiloMostraIlMessaggioEIlBanner() throws Exception {
        ActivityController<ActivityHome> controller = home(MARIO, PASSWORD_MARIO);
        FragmentEasyLesson home = fragment(controller.get());
        assertEquals("Badge of Honour", controller.get().getSupportActionBar().getTitle());
        // On the first home start exactly one AlertDialog, the service message, has appeared, and
        // its text begins with the maintenance notice.
        assertEquals(1, messaggiMostrati());
        TextView messaggio = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(messaggio.getText().toString().startsWith("Manutenzione: sabato"));
        // The count first answers 201, which saves the profile; then it answers 200.
        attendi(() -> leggi("autocertificazioni_presenti/RSSMRA02A01H501U", "7f3a9c21e4").equals("200 3"));

        // Pausing and resuming makes the fragment ask for the count again; with 3 lessons pending,
        // the banner text names 3.
        controller.pause().resume();
        attendi(() -> home.text_da_gestire.getVisibility() == View.VISIBLE);
        assertEquals("ATTENZIONE: devi ancora dichiarare la tua presenza in aula per 3 lezioni", home.text_da_gestire.getText().toString());
    }

    @Test
    public void ilMessaggioSiMostraUnaVoltaPerGiornoDiAggiornamento() throws Exception {
        home(MARIO, PASSWORD_MARIO);
        // A restart on the same day adds no dialog, so the count stays 1.
        riavvia();
        assertEquals(1, messaggiMostrati());

        ServiceMessage vecchio = Store.loadELMessage(RuntimeEnvironment.getApplication());
        // Moving the stored message timestamp back by 86400 makes the next start treat it as a
        // newer day, so a second dialog appears and the count becomes 2.
        vecchio.setServiceTimestamp(vecchio.getServiceTimestamp() - 86400);
        Store.storeELMessage(vecchio, RuntimeEnvironment.getApplication());
        riavvia();
        assertEquals(2, messaggiMostrati());
    }

    @Test
    public void senzaLezioniDaDichiarareIlBannerSiNascondeAlResume() throws Exception {
        ActivityController<ActivityHome> controller = home(ANNA, PASSWORD_ANNA);
        FragmentEasyLesson home = fragment(controller.get());
        // The banner is made visible first, so the wait below proves the resume hides it rather
        // than that it started hidden.
        home.text_da_gestire.setVisibility(View.VISIBLE);
        controller.pause().resume();
        attendi(() -> home.text_da_gestire.getVisibility() == View.GONE);
    }

    @Test
    public void ilLogoutCancellaLaSessioneETornaAlloSchermoOspite() throws Exception {
        ActivityHome home = home(MARIO, PASSWORD_MARIO).get();
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Idling the looper lets the fragment replacement from logout finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(Common.utenteLoggato);
        assertNull(Common.credenziali);
        assertNull(Common.userId);
        assertNull(Common.matricola);
        assertNull(Store.loadUtente(home));
        // Logout sets Modalita to Ospite and MatricolaBadge to an empty string instead of removing
        // them, while Credenziali and UserId are removed.
        assertEquals("Ospite", preferenze().getString("Modalita", null));
        assertFalse(preferenze().contains("Credenziali"));
        assertFalse(preferenze().contains("UserId"));
        assertEquals("", preferenze().getString("MatricolaBadge", null));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentDaLoggare);
    }

    @Test
    public void unConteggioNonNumericoAlResumeNonFermaLaHome() throws Exception {
        ActivityController<ActivityHome> controller = home(ANNA, PASSWORD_ANNA);
        rispondi("autocertificazioni_presenti/", 200);
        // The listener is attached between pause and resume, so only requests made by the resume
        // are recorded.
        controller.pause();
        // The count that the resume asks for, and every request whose answer has been handled.
        List<Request<?>> conteggio = new CopyOnWriteArrayList<>();
        List<Request<?>> finite = new CopyOnWriteArrayList<>();
        fragment(controller.get()).queue.addRequestEventListener((richiesta, evento) -> {
            // Only StringRequests are taken as the count request, and exactly one must be queued
            // when resume returns.
            if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED && richiesta instanceof StringRequest) conteggio.add(richiesta);
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) finite.add(richiesta);
        });
        controller.resume();
        assertEquals(1, conteggio.size());
        // Waiting until that same request is finished shows its answer went through the queue's
        // handling while the home kept running.
        attendi(() -> finite.contains(conteggio.get(0)));
    }

    @Test
    public void laHomeSenzaUtenteLasciaIlPostoAlloSchermoOspite() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Forcing FragmentEasyLesson in while no user is saved checks that the fragment itself
        // gives the container back to FragmentDaLoggare once the looper runs.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentEasyLesson()).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentDaLoggare);
    }
}
