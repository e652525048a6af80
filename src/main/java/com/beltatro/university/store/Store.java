/*
 * Keeps two things in the preferences file named after the package, which ActivityLoginAll and
 * ActivityHome also use: the profile as one JSON string under "UtenteLoggato", and a service
 * message split over three keys. Writes use apply, so they take effect in memory at once and reach
 * disk in the background.
 */
package com.beltatro.university.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.UtenteLoggato;

import org.json.JSONObject;

/**
 * Keeps the user and the last service message in the preferences file named after the package.
 */
public class Store {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A null user removes the stored one.
     */
    public static void storeUtente(UtenteLoggato utente, Context context) {
        // putString with null removes the key, so a later loadUtente returns null.
        preferences(context).edit().putString("UtenteLoggato", utente == null ? null : utente.toString()).apply();
    }

    public static UtenteLoggato loadUtente(Context context) {
        String utente = preferences(context).getString("UtenteLoggato", null);
        // A stored string that is not valid JSON gives null, as if no user had been stored.
        try {
            return utente == null ? null : new UtenteLoggato(new JSONObject(utente));
        } catch (Exception e) {
            return null;
        }
    }

    public static void storeELMessage(ServiceMessage message, Context context) {
        preferences(context).edit()
                .putString("ELMessage", message.getServiceMessage())
                .putInt("ELMessageTimestamp", message.getServiceTimestamp())
                .putBoolean("ELMessageShown", message.isShown())
                .apply();
    }

    /**
     * Returns null when no message has been stored yet.
     */
    public static ServiceMessage loadELMessage(Context context) {
        SharedPreferences preferences = preferences(context);
        // The timestamp key decides, because storeELMessage writes it every time, while ELMessage
        // is removed when the text being stored is null.
        if (!preferences.contains("ELMessageTimestamp")) return null;
        ServiceMessage message = new ServiceMessage();
        // A missing text, for example one stored as null, comes back as an empty string.
        message.setServiceMessage(preferences.getString("ELMessage", ""));
        message.setServiceTimestamp(preferences.getInt("ELMessageTimestamp", 0));
        message.setShown(preferences.getBoolean("ELMessageShown", false));
        return message;
    }
}
