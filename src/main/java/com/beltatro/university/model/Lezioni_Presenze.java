package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Holds one lesson's attendance record in public fields, and being Serializable lets instances go
 * through Java serialization.
 */
public class Lezioni_Presenze implements Serializable {

    public String inizio, fine;
    public boolean svolta;
    public boolean presente;
    public String timestamp,modulo, nota, OreAsincrone;

    public boolean isPresente() {
        return presente;
    }

    public boolean isSvolta() {
        return svolta;
    }

    /**
     * The parameters take presente before svolta, the reverse of the field order, so callers must
     * pass the booleans in this order; ore_asincrone is stored in OreAsincrone.
     */
    public Lezioni_Presenze(String inizio, String fine, boolean presente, boolean svolta, String timestamp,String modulo,String nota, String ore_asincrone) {
        this.fine = fine;
        this.inizio = inizio;
        this.svolta = svolta;
        this.presente = presente;
        this.timestamp = timestamp;
        this.modulo = modulo;
        this.nota = nota;
        this.OreAsincrone = ore_asincrone;
    }

}
