/*
 * Wraps the sign-in answer and reads each field by name with optString, so a missing field gives
 * an empty string, never null; toString returns the whole JSON, which Store saves and later parses
 * back into a profile.
 */
package com.beltatro.university.model;

import org.json.JSONObject;

/**
 * The profile that the sign-in answers; toString gives it back as JSON for Store.
 */
public class UtenteLoggato {

    /**
     * The object passed in is kept as it is, not copied, so later changes to it show through the
     * getters.
     */
    private final JSONObject profilo;

    public UtenteLoggato(JSONObject profilo) {
        this.profilo = profilo;
    }

    public String getCodiceFiscale() {
        return profilo.optString("codiceFiscale");
    }

    public String getMatricola() {
        return profilo.optString("matricola");
    }

    public String getNome() {
        return profilo.optString("nome");
    }

    public String getCognome() {
        return profilo.optString("cognome");
    }

    public String getMail() {
        return profilo.optString("mail");
    }

    public String getHash() {
        return profilo.optString("hash");
    }

    @Override
    public String toString() {
        return profilo.toString();
    }
}
