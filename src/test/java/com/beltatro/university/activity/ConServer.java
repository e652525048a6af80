package com.beltatro.university.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against a fresh stand-in server (stubs/EasyLessonServer.java) on the port that
 * values/strings.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServer {

    static final String MARIO = "mario.rossi@studenti.beltatro.it";
    static final String PASSWORD_MARIO = "Rossi.2026";
    static final String ANNA = "anna.bianchi@studenti.beltatro.it";
    static final String PASSWORD_ANNA = "Bianchi.2026";

    HttpServer server;

    @Before
    public void avviaServer() throws Exception {
        // The stand-in lies in the unnamed package, which can't be imported.
        server = (HttpServer) Class.forName("EasyLessonServer").getMethod("start", int.class).invoke(null, 8765);
        Common.corsi = new JSONObject();
        Common.lezioni = new JSONObject();
    }

    @After
    public void fermaServer() {
        server.stop(0);
    }

    /** Makes the stand-in answer every request under that path with the status and no body. */
    void rispondi(String percorso, int stato) {
        server.createContext("/easylesson/" + percorso, scambio -> {
            scambio.sendResponseHeaders(stato, -1);
            scambio.close();
        });
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void attendi(Callable<Boolean> condizione) throws Exception {
        for (int i = 0; i < 200 && !condizione.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condizione.call());
    }

    /** Logs in through ActivityLoginAll, as the guest screen opens it. */
    static ActivityLoginAll accedi(String email, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLoginAll.class).putExtra("Modalita", "Studente");
        ActivityLoginAll login = Robolectric.buildActivity(ActivityLoginAll.class, intent).setup().get();
        login.email.setText(email);
        login.password.setText(password);
        login.findViewById(R.id.button_login).performClick();
        attendi(() -> login.isFinishing() || login.errore.length() > 0);
        return login;
    }

    /** Starts the app with a stored user and waits for the config that the home reads. */
    static ActivityController<ActivityHome> home(String email, String password) throws Exception {
        accedi(email, password);
        return riavvia();
    }

    /** Starts the app again, as after a restart, and waits for the config that the home reads. */
    static ActivityController<ActivityHome> riavvia() throws Exception {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        attendi(() -> fragment(home.get()).a_slot);
        return home;
    }

    static FragmentEasyLesson fragment(ActivityHome home) {
        return (FragmentEasyLesson) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Status and body of a GET to the stand-in, as the given user. */
    static String leggi(String percorso, String hash) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/easylesson/" + percorso).openConnection();
        connection.setRequestProperty("Authorizations", hash);
        return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes());
    }
}
