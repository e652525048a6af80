package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Downloads the courses of a student into Common.corsi under the matricola. It blocks, so it is
 * run off the main thread.
 */
public class ThreadDownloadCorsiBadge {

    private Context context;
    private String matricola;

    public ThreadDownloadCorsiBadge(Context context, String matricola) {
        this.context = context;
        this.matricola = matricola;
    }

    /**
     * Returns false on any failure, leaving Common.corsi as it was.
     */
    public Boolean execute() {
        try {
            Common.corsi.put(matricola, new JSONObject(get(context, "corsi_badge/" + matricola)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * GETs a path of the EasyLesson service with the user hash in "Authorizations".
     */
    static String get(Context context, String percorso) throws IOException {
        UtenteLoggato ul = Common.utenteLoggato;
        if (ul == null) ul = Store.loadUtente(context);
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.url_easy_lesson) + percorso).openConnection();
        connection.setRequestProperty("Authorizations", ul.getHash());
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(percorso + ": " + connection.getResponseCode());
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
