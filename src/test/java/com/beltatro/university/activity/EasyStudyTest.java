/*
 * Logs in a student with courses, restarts into the home and follows a card or a fragment method
 * to the list screens. Robolectric only records each started intent, so every screen is then built
 * from that intent by hand. One test books an event by tapping its row; the other expects the
 * teachings to include those that the test name ties to the config.
 */
package com.beltatro.university.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltatro.university.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Booking an event and the teachings. */
public class EasyStudyTest extends ConServer {

    @Test
    public void laCardInAltoElencaGliEventiASlotEPrenotaQuelloToccato() throws Exception {
        ActivityHome home = home(MARIO, PASSWORD_MARIO).get();
        // The home's enrolment is what makes the events bookable.
        attendi(() -> leggi("eventi_prenotabili/RSSMRA02A01H501U/1", "7f3a9c21e4").contains("Laboratorio"));
        // The top card only records an intent, so the screen built from it gets the extras that
        // the home chose.
        home.findViewById(R.id.card_view_top).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityPrenotabiliEasyStudy prenotabili = Robolectric.buildActivity(ActivityPrenotabiliEasyStudy.class, intent).setup().get();
        // The rows arrive with the Volley answer, not during setup, hence the wait.
        attendi(() -> prenotabili.righe.size() == 2);
        assertEquals(Arrays.asList("Laboratorio di fisica (2026-12-21 10:00)", "Tutorato di analisi (2026-12-22 15:00) - prenotato"),
                prenotabili.righe);

        // Tapping row 0 posts its booking, and the row text changes only once the answer runs on
        // the main looper.
        prenotabili.lista.performItemClick(null, 0, 0);
        attendi(() -> prenotabili.righe.get(0).equals("Laboratorio di fisica (2026-12-21 10:00) - prenotato"));
    }

    @Test
    public void gliInsegnamentiComprendonoGliExtracurricolariSeLaConfigLiChiede() throws Exception {
        ActivityHome home = home(MARIO, PASSWORD_MARIO).get();
        // Called directly instead of through a click; the intent it starts carries the
        // extracurricular flag that the fragment chose.
        fragment(home).OpenInsegnamenti();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityInsegnamentiEasyLesson insegnamenti = Robolectric.buildActivity(ActivityInsegnamentiEasyLesson.class, intent).setup().get();
        // Three rows are expected, in the order the service lists them.
        attendi(() -> insegnamenti.righe.size() == 3);
        assertEquals(Arrays.asList("Analisi Matematica I", "Fisica Generale", "Laboratorio di scrittura"), insegnamenti.righe);
    }
}
