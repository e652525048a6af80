/*
 * Shows one lesson as plain rows: the day, the time span, the module, whether it was held, whether
 * the student was present, the registration timestamp and the note, all read from the
 * Lezioni_Presenze extra.
 */
package com.beltatro.university.activity;

import android.os.Bundle;

import com.beltatro.university.model.Lezioni_Presenze;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The lesson passed as "Presenza", a field a row.
 */
public class ActivityDettaglioLezioneBadge extends ActivityEasyLesson {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // creaLista binds the adapter to righe, so the rows added below appear only after the
        // notifyDataSetChanged at the end.
        creaLista("Dettaglio lezione");
        Lezioni_Presenze l = (Lezioni_Presenze) getIntent().getSerializableExtra("Presenza");
        SimpleDateFormat formatoDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatoOrario = new SimpleDateFormat("HH:mm");
        // Both times come as "yyyy-MM-dd HH:mm:ss"; a start of 09:00:00 and an end of 11:30:00
        // give the row "Dalle 09:00 alle 11:30".
        Date inizio = formatoDb.parse(l.inizio, new ParsePosition(0));
        Date fine = formatoDb.parse(l.fine, new ParsePosition(0));
        // Full weekday and month names follow the default locale, which is why PresenzeTest
        // compares only the rows after this one.
        righe.add(new SimpleDateFormat("EEEE dd MMMM yyyy").format(inizio));
        righe.add("Dalle " + formatoOrario.format(inizio) + " alle " + formatoOrario.format(fine));
        righe.add("Modulo: " + l.modulo);
        righe.add("Lezione svolta: " + (l.isSvolta() ? "sì" : "no"));
        righe.add("Presente: " + (l.isPresente() ? "sì" : "no"));
        righe.add("Presenza registrata: " + l.timestamp);
        righe.add("Nota: " + l.nota);
        adapter.notifyDataSetChanged();
    }
}
