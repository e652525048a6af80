package com.beltatro.university;

import com.beltatro.university.model.UtenteLoggato;

import org.json.JSONObject;

/**
 * State shared by the screens. corsi and lezioni are keyed by matricola and are never null.
 */
public class Common {

    public static JSONObject corsi = new JSONObject();
    public static JSONObject lezioni = new JSONObject();
    public static UtenteLoggato utenteLoggato;
    // Base64 text of "email:password".
    public static String credenziali;
    public static String userId;
    public static String matricola;
    public static boolean openLibretto;
    public static boolean openRilevazione;
    public static boolean openAulaStudio;
}
