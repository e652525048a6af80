/*
 * Drives the attendance screens: from the home's bottom card to the course list, from a course row
 * to ActivityListLezioni, and from a lesson row to ActivityDettaglioLezioneBadge. Each step reads
 * the intent that the previous screen started and builds the next activity from it. The tests
 * check the course figures, the lesson rows and their colours, a student without courses, the
 * third course row, a failed lesson download, and leaving the course list before its data arrive.
 */
package com.beltatro.university.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltatro.university.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Courses, lessons and a lesson's detail. */
public class PresenzeTest extends ConServer {

    /**
     * Text of the TextView with that id inside a row or a whole window.
     */
    private static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    /** The course list, opened from the home's bottom card. */
    private static ListView corsi(String email, String password) throws Exception {
        ActivityHome home = home(email, password).get();
        // The bottom card opens ActivityBadgeOfHonour, which is built below from the recorded
        // intent.
        home.findViewById(R.id.card_view_bottom).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityBadgeOfHonour badge = Robolectric.buildActivity(ActivityBadgeOfHonour.class, intent).setup().get();
        assertEquals("Le tue presenze agli eventi", badge.getSupportActionBar().getTitle());
        ListView corsi = badge.findViewById(R.id.list_corsi);
        // Waits until the fragment gives the list an adapter; only then can rows be counted or
        // drawn.
        attendi(() -> corsi.getAdapter() != null);
        return corsi;
    }

    /** The lessons of the course at that row, as its tap opens them. */
    private static ActivityListLezioni lezioni(ListView corsi, int posizione) throws Exception {
        // The view is null because the listener uses only the position; the intent is then taken
        // from Robolectric's record of started activities.
        corsi.performItemClick(null, posizione, posizione);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityListLezioni lezioni = Robolectric.buildActivity(ActivityListLezioni.class, intent).setup().get();
        // The adapter stays null when loading fails, as the failure test asserts, so a non-null
        // one marks a successful load.
        attendi(() -> lezioni.lezioneArrayAdapter != null);
        return lezioni;
    }

    private static View riga(ActivityListLezioni lezioni, int posizione) {
        // A null convertView makes the adapter build a fresh row each time, parented to
        // tab_lezioni.
        return lezioni.lezioneArrayAdapter.getView(posizione, null, lezioni.tab_lezioni);
    }

    @Test
    public void leLezioniDiUnCorsoEIlDettaglio() throws Exception {
        ListView corsi = corsi(MARIO, PASSWORD_MARIO);
        // The student with courses has three course rows; the first shows its frequency as
        // "75.0%".
        assertEquals(3, corsi.getAdapter().getCount());
        View corso = corsi.getAdapter().getView(0, null, corsi);
        assertEquals("75.0%", testo(corso, R.id.percentuale));
        assertEquals("Analisi Matematica I", testo(corso, R.id.textView_group_name));

        ActivityListLezioni lezioni = lezioni(corsi, 0);
        assertEquals("Analisi Matematica I", lezioni.getSupportActionBar().getTitle());
        // "frequentate" (150) fills ore_fatte, "fatte" (240) fills ore_svolte.
        assertEquals("Ore frequentate: 2 ore e 30 minuti", testo(lezioni.getWindow().getDecorView(), R.id.ore_fatte));
        assertEquals("Ore svolte: 4 ore", testo(lezioni.getWindow().getDecorView(), R.id.ore_svolte));
        assertEquals("Frequenza: 75.0%", testo(lezioni.getWindow().getDecorView(), R.id.percentuale_frequenza));
        assertEquals("Conseguimento: 80.0%", testo(lezioni.getWindow().getDecorView(), R.id.percentuale_conseguimento_label));
        // The list has four rows, while the counts report three lessons held and two attended.
        assertEquals("3", testo(lezioni.getWindow().getDecorView(), R.id.n_lezioni_svolte));
        assertEquals("2", testo(lezioni.getWindow().getDecorView(), R.id.n_lezioni_presenza));
        assertEquals(View.VISIBLE, lezioni.findViewById(R.id.layout_nome_colonne).getVisibility());
        assertEquals(4, lezioni.lezioneArrayAdapter.getCount());

        View nota = riga(lezioni, 1);
        assertEquals("Dalle 09:00 alle 11:30", testo(nota, R.id.textView_orario));
        Spanned giorno = (Spanned) ((TextView) nota.findViewById(R.id.textView_lezione)).getText();
        // The day text ends with " - Nota", and the blue span covers only the last four
        // characters: for a text of length 30 it starts at 26.
        assertTrue(giorno.toString().endsWith(" - Nota"));
        ForegroundColorSpan colore = giorno.getSpans(0, giorno.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.BLUE, colore.getForegroundColor());
        assertEquals(giorno.length() - 4, giorno.getSpanStart(colore));
        assertEquals("2 ore e 30 minuti seguiti", testo(riga(lezioni, 3), R.id.textView_orario));

        lezioni.tab_lezioni.performItemClick(null, 1, 1);
        Intent intent = shadowOf(lezioni).getNextStartedActivity();
        ActivityDettaglioLezioneBadge dettaglio = Robolectric.buildActivity(ActivityDettaglioLezioneBadge.class, intent).setup().get();
        // subList(1, 7) skips the day row, whose names depend on the locale; the empty value after
        // "Presenza registrata: " is the lesson's timestamp as given.
        assertEquals(Arrays.asList("Dalle 09:00 alle 11:30", "Modulo: Derivate", "Lezione svolta: sì", "Presente: no",
                "Presenza registrata: ", "Nota: Lezione spostata in aula B"), dettaglio.righe.subList(1, 7));

        // Row 3 is shown as minutes followed, not as a lesson, and tapping it starts no activity.
        lezioni.tab_lezioni.performItemClick(null, 3, 3);
        assertNull(shadowOf(lezioni).getNextStartedActivity());
    }

    @Test
    public void unCorsoCheNascondeIConteggiEUnaRigaAsincronaSoloMinuti() throws Exception {
        ActivityListLezioni lezioni = lezioni(corsi(MARIO, PASSWORD_MARIO), 1);
        // In the second course new_ore is hidden, and its row 1 is an asynchronous-hours row where
        // 45 minutes read as "0 ore e 45 minuti seguiti", with the zero hours written out.
        assertEquals(View.GONE, lezioni.findViewById(R.id.new_ore).getVisibility());
        assertEquals("Ore asincrone", testo(riga(lezioni, 1), R.id.textView_lezione));
        assertEquals("0 ore e 45 minuti seguiti", testo(riga(lezioni, 1), R.id.textView_orario));
    }

    @Test
    public void unoStudenteSenzaCorsiNonHaRigheNeLezioni() throws Exception {
        // The student without courses gets an empty course list.
        assertEquals(0, corsi(ANNA, PASSWORD_ANNA).getAdapter().getCount());

        // The intent is built by hand with the extras a course row passes, for a matricola and
        // course that yield no lessons, as the zero count below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityListLezioni.class)
                .putExtra("Matricola", "100300")
                .putExtra("Corso_Codice", new ArrayList<>(Arrays.asList("AM1--@--Analisi Matematica I")))
                .putExtra("Corso_Nome", "Analisi Matematica I")
                .putExtra("frequentate", 0).putExtra("fatte", 0)
                .putExtra("precentuale", 0.0).putExtra("precentuale_conseguimento", 0.0)
                .putExtra("NascondiConteggiAlloStudente", false);
        ActivityListLezioni lezioni = Robolectric.buildActivity(ActivityListLezioni.class, intent).setup().get();
        attendi(() -> lezioni.lezioneArrayAdapter != null);
        assertEquals(0, lezioni.lezioneArrayAdapter.getCount());
        assertEquals("0", testo(lezioni.getWindow().getDecorView(), R.id.n_lezioni_svolte));
        assertEquals("0", testo(lezioni.getWindow().getDecorView(), R.id.n_lezioni_presenza));
        // With no rows, the column headers are hidden too.
        assertEquals(View.GONE, lezioni.findViewById(R.id.layout_nome_colonne).getVisibility());
    }

    @Test
    public void laRigaDiUnSecondoCorsoDelloStessoTitoloApreQuelCorso() throws Exception {
        // Row 2 opens its own course, with its own title, frequency and a visible new_ore.
        ActivityListLezioni laboratorio = lezioni(corsi(MARIO, PASSWORD_MARIO), 2);
        assertEquals("Laboratorio di Fisica", laboratorio.getSupportActionBar().getTitle());
        assertEquals("Frequenza: 60.0%", testo(laboratorio.getWindow().getDecorView(), R.id.percentuale_frequenza));
        assertEquals(View.VISIBLE, laboratorio.findViewById(R.id.new_ore).getVisibility());
    }

    @Test
    public void unaLetturaFallitaDelleLezioniLoDiceENonMostraQuelleDiUnAltroCorso() throws Exception {
        ListView corsi = corsi(MARIO, PASSWORD_MARIO);
        // Opening the first course loads lessons for the matricola, so lessons of another course
        // already exist when the next download fails.
        lezioni(corsi, 0);
        // From here every lesson download gets 503, including the refresh below.
        rispondi("presenze_badge/", 503);
        corsi.performItemClick(null, 1, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityListLezioni fisica = Robolectric.buildActivity(ActivityListLezioni.class, intent).setup().get();
        // A single toast for the failed first load.
        attendi(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(fisica.getString(R.string.errore_lezioni), ShadowToast.getTextOfLatestToast());
        // A null adapter means no rows at all, so none of the first course's lessons are shown.
        assertNull(fisica.lezioneArrayAdapter);

        // A swipe refresh that fails stops its indicator.
        SwipeRefreshLayout swipe = fisica.findViewById(R.id.swipeLezioni);
        swipe.setRefreshing(true);
        // Called directly, as a swipe would; the second toast shows that it failed again.
        fisica.UpdateLezioni();
        attendi(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void lasciareICorsiPrimaCheArrivinoNonFermaLApp() throws Exception {
        ActivityHome home = home(MARIO, PASSWORD_MARIO).get();
        CountDownLatch uscito = new CountDownLatch(1);
        // The handler holds the course download until the latch opens, so the screen can be
        // destroyed while the request is still open.
        server.createContext("/easylesson/corsi_badge/", scambio -> {
            try {
                uscito.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            scambio.sendResponseHeaders(503, -1);
            scambio.close();
        });
        home.findViewById(R.id.card_view_bottom).performClick();
        ActivityController<ActivityBadgeOfHonour> badge =
                Robolectric.buildActivity(ActivityBadgeOfHonour.class, shadowOf(home).getNextStartedActivity()).setup();
        // The loading dialog shown while the courses download.
        Dialog caricamento = ShadowDialog.getLatestDialog();
        // The activity is torn down before any answer arrives.
        badge.pause().stop().destroy();
        uscito.countDown();
        // Still showing because the answer has not come yet; once the 503 arrives the dialog must
        // close without stopping the app.
        assertTrue(caricamento.isShowing());
        attendi(() -> !caricamento.isShowing());
    }
}
