/*
 * Shows the lessons of one course for one student. onCreate reads course codes, student number,
 * minute totals and percentages from the launching Intent, fills the summary labels and starts a
 * load. UpdateLezioni opens a blocking progress dialog and runs LoadLezioniTask: its background
 * step calls ThreadDownloadPresenzeBadge, and its UI-thread step reads the student's array from
 * Common.lezioni, builds one Lezioni_Presenze per JSON object, counts held and attended lessons
 * and installs a fresh AdapterLezioni. The adapter draws each row either as asynchronous hours or
 * as a dated time slot, and tapping a dated row opens ActivityDettaglioLezioneBadge.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Lezioni_Presenze;
import com.beltatro.university.synchronization.ThreadDownloadPresenzeBadge;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityListLezioni extends AppCompatActivity {

    /**
     * Course codes from the "Corso_Codice" extra; the first becomes codice_corso, and the whole
     * list is handed to the download.
     */
    ArrayList<String> corsi;
    String codice_corso;
    String nome_corso;
    String matricola;
    LoadLezioniTask task;
    ArrayList<Lezioni_Presenze> lezioni;
    ListView tab_lezioni;
    ArrayAdapter<Lezioni_Presenze> lezioneArrayAdapter;
    /**
     * Counts of held and attended lessons, reset and recounted from scratch on every completed
     * load.
     */
    int svolte,presenze;
    /**
     * Totals in minutes, as StringFromMinutes treats them, taken from the "fatte" and
     * "frequentate" extras.
     */
    private Integer ore_fatte;
    private Integer ore_frequentate;
    private Double percentuale;
    private Double precentuale_conseguimento;
    private ProgressDialog loadingDialog;
    private SwipeRefreshLayout swipeContainer;
    /**
     * When true, the whole hours panel (new_ore) is hidden, though its labels are still filled.
     */
    private boolean NascondiConteggiAlloStudente;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lezioni);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        corsi = (ArrayList<String>) getIntent().getSerializableExtra("Corso_Codice");
        codice_corso=corsi.get(0);
        nome_corso= (String) getIntent().getSerializableExtra("Corso_Nome");
        matricola= (String) getIntent().getSerializableExtra("Matricola");
        ore_fatte= (Integer) getIntent().getSerializableExtra("fatte");
        ore_frequentate= (Integer) getIntent().getSerializableExtra("frequentate");
        percentuale= (Double) getIntent().getSerializableExtra("precentuale");
        precentuale_conseguimento= (Double) getIntent().getSerializableExtra("precentuale_conseguimento");
        NascondiConteggiAlloStudente=(Boolean) getIntent().getSerializableExtra("NascondiConteggiAlloStudente");
        if(NascondiConteggiAlloStudente)//nascondi i conteggi delle ore
            findViewById(R.id.new_ore).setVisibility(LinearLayout.GONE);
        TextView percentuale_frequenza=(TextView) findViewById(R.id.percentuale_frequenza);
        TextView percentuale_conseguimento=(TextView) findViewById(R.id.percentuale_conseguimento_label);
        TextView o_sv=(TextView) findViewById(R.id.ore_svolte);
        TextView o_fa=(TextView) findViewById(R.id.ore_fatte);

        // The ore_fatte view receives the "frequentate" minutes and ore_svolte receives the
        // "fatte" minutes; each is appended to the label text already in the layout.
        o_fa.setText(o_fa.getText()+" "+this.StringFromMinutes(ore_frequentate));
        o_sv.setText(o_sv.getText()+" "+this.StringFromMinutes(ore_fatte));
        // A Double is concatenated with Java's default formatting, so 75.0 shows as "75.0%", not
        // "75%".
        percentuale_frequenza.setText(percentuale_frequenza.getText()+" "+percentuale+"%");
        percentuale_conseguimento.setText(percentuale_conseguimento.getText()+" "+precentuale_conseguimento+"%");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // Each of the three columns gets one third of the screen width, e.g. 360 px on a 1080 px
        // display.
        TableRow.LayoutParams params = new TableRow.LayoutParams(width/3, TableRow.LayoutParams.MATCH_PARENT);
        TextView t1=(TextView) findViewById(R.id.nome_corso);
        LinearLayout l1=(LinearLayout) findViewById(R.id.Layout_svolte);
        LinearLayout l2=(LinearLayout) findViewById(R.id.Layout_presenze);
        t1.setLayoutParams(params);
        l1.setLayoutParams(params);
        l2.setLayoutParams(params);
        // The column header starts hidden; onPostExecute shows it again only when at least one
        // lesson was loaded.
        t1.setVisibility(View.GONE);
        findViewById(R.id.layout_nome_colonne).setVisibility(View.GONE);
        tab_lezioni=(ListView) findViewById(R.id.listView_lezioni);
        lezioni=new ArrayList<Lezioni_Presenze>();
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeLezioni);
        
        // A swipe runs the same load as the first start; the spinner is stopped in onPostExecute
        // on both the success and error paths.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UpdateLezioni();
            }
        });
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright
                );
        
        UpdateLezioni();
        
        toolbar.setTitle(nome_corso);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        this.getSupportActionBar().setHomeActionContentDescription("Back");
        this.getWindow().setStatusBarColor (getResources().getColor (R.color.main_darker));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    public void onClickBack(View v) {
        finish();
    }

    /**
     * Returns null for null input, and this ParsePosition overload of parse also returns null
     * instead of throwing when the text does not match the pattern.
     */
    private Date stringToDate(String datedb,String input) {

        if(datedb==null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(input);

        return simpledateformat.parse(datedb, pos);

    }
    
    /**
     * Draws one row per lesson from a private snapshot of the list it was built with, so later
     * changes to the activity's lezioni list do not change the rows shown.
     */
    private class AdapterLezioni extends ArrayAdapter<Lezioni_Presenze> {
        private ArrayList<Lezioni_Presenze> listToShow;

        public AdapterLezioni(Context context, int textViewResourceId,ArrayList<Lezioni_Presenze> objects) {
            super(context, textViewResourceId, objects);
            listToShow=new ArrayList<Lezioni_Presenze>(objects);
        }

        @Override
        public int getCount() {
            return listToShow.size();
        }

        @Override
        public Lezioni_Presenze getItem(int i)
        {
            return listToShow.get(i);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v=convertView;
            if(v==null)
            {
                LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=vi.inflate(R.layout.list_cell_presenza_lezione, null);
            }
            // Reads the row through the lezioneArrayAdapter field, which onPostExecute sets to
            // this same adapter just before attaching it to the list.
            Lezioni_Presenze l =lezioneArrayAdapter.getItem(position);

            /*
            Estraiamo le ore asincrone per i singoli moduli
             */
            if(l.OreAsincrone!=null) {
                String oreAsincroneString = getString(R.string.ore_asincrone);

                TextView dataText = (TextView) v.findViewById(R.id.textView_lezione);
                dataText.setText(oreAsincroneString);

                int ore = 0;
                int minuti = 0;
                // Expects "hours/minutes". With limit -1, empty trailing parts are kept: "2/30"
                // gives 2 h 30 min, "2" gives 2 h 0 min, "/45" gives 0 h 45 min, and non-numeric
                // parts fall back to 0.
                String[] oreSplit=l.OreAsincrone.split("/",-1);
                if(oreSplit.length>=1 && !oreSplit[0].trim().isEmpty())
                {
                    try{
                        ore= Integer.parseInt(oreSplit[0].trim());
                    }catch (NumberFormatException e)
                    {
                        ore = 0;
                    }
                }
                if(oreSplit.length>=2)
                {
                    if(!oreSplit[1].trim().isEmpty())
                    {
                        try{
                            minuti= Integer.parseInt(oreSplit[1].trim());
                        }catch (NumberFormatException e)
                        {
                            minuti = 0;
                        }
                    }
                }

                oreAsincroneString = getString(R.string.ore_asincrone_segutie,ore,minuti);
                TextView dettaglioText = (TextView) v.findViewById(R.id.textView_orario);
                dettaglioText.setText(oreAsincroneString);
            }//fine sezione ore asincrone
            else
            {

                // Parses stored values such as "2015-11-16 09:00:00". The weekday and date are
                // then written in the device's default locale, e.g. "Monday 16 November 2015" in
                // English.
                Date Data_inizio = stringToDate(l.inizio,"yyyy-MM-dd HH:mm:ss");
                Date Data_fine =stringToDate(l.fine,"yyyy-MM-dd HH:mm:ss");


                SimpleDateFormat UFormatOrario =new SimpleDateFormat("HH:mm");

                SimpleDateFormat UFormatGiornoSettimana =new SimpleDateFormat("EEEE");
                SimpleDateFormat UFormatData =new SimpleDateFormat("dd MMMM yyyy");



                String giornoAttuale = UFormatGiornoSettimana.format(Data_inizio);

                String dataAttuale = UFormatData.format(Data_inizio);

                // costruzione stringa giorno della settimana e data completa
                // del tipo "Lunedì 16 Novembre 2015"
                String testodata = giornoAttuale + " " + dataAttuale;
                TextView dataText=(TextView) v.findViewById(R.id.textView_lezione);
                dataText.setText(testodata);

                // The added " - Nota" ends in exactly four letters, so
                // coloraUltimiQuattroCaratteri colours just the word "Nota" blue.
                if (!l.nota.equals("")){
                    dataText.setText(testodata + " - Nota");
                    coloraUltimiQuattroCaratteri(dataText);
                }
                String orario = "Dalle "+UFormatOrario.format(Data_inizio)+""

                        + " alle "+UFormatOrario.format(Data_fine);
                TextView orarioText=(TextView) v.findViewById(R.id.textView_orario);
                orarioText.setText(orario);
            }

            // The first icon shows whether the lesson was held and the second whether the student
            // attended: a checkmark for true, a cross image otherwise.
            if(l.isSvolta())
                ((ImageView) v.findViewById(R.id.immagine_presenza_1)).setImageResource(R.drawable.checkmark);
            else
                ((ImageView) v.findViewById(R.id.immagine_presenza_1)).setImageResource(R.drawable.delete);

            if(l.isPresente())
                ((ImageView) v.findViewById(R.id.immagine_presenza_2)).setImageResource(R.drawable.checkmark);
            else
                ((ImageView) v.findViewById(R.id.immagine_presenza_2)).setImageResource(R.drawable.delete);

            // Re-registered on every getView call, each time replacing the previous listener with
            // the same behaviour; taps on asynchronous-hours rows do nothing.
            tab_lezioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent,  View view,  int position,  long id) {
                    Lezioni_Presenze mTempLezione = lezioneArrayAdapter.getItem(position);

                    if(mTempLezione.OreAsincrone==null) {
                        Intent i = new Intent(ActivityListLezioni.this, ActivityDettaglioLezioneBadge.class);
                        i.putExtra("Presenza", lezioneArrayAdapter.getItem(position));
                        startActivity(i);
                    }
                }
            });

            return v;
        }
    }

    public void UpdateLezioni()
    {
        // The dialog cannot be dismissed by the user. It is closed at the start of onPostExecute's
        // try block, so it also closes when parsing fails later on.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.attendere2));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        task=new LoadLezioniTask();
        task.execute((Void[]) null);

    }

    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * requires; it repeats the full load.
     */
    public void AggiornaDati(View v)
    {
        UpdateLezioni();
    }

    /**
     * Whole hours print alone and otherwise the remainder is added: 120 gives "2 ore", 90 gives "1
     * ore e 30 minuti".
     */
    private String StringFromMinutes(Integer minuti)
    {
        if ((minuti % 60)==0) {
            return String.valueOf((minuti / 60)) + " ore";
        } else {
            return ((minuti / 60) + " ore e " + (minuti%60) + " minuti");
        }
    }

    /**
     * Downloads on a background thread, then rebuilds the list and counters on the UI thread;
     * working is true only while doInBackground runs.
     */
    private class LoadLezioniTask extends AsyncTask<Void, Void, Boolean> {

        private boolean working = false;
        @Override
        protected Boolean doInBackground(Void... params) {
            working = true;

            // Uses the application context, which does not depend on this activity's lifetime.
            ThreadDownloadPresenzeBadge mThreadDownloadPresenzeBadge = new ThreadDownloadPresenzeBadge(getApplicationContext(),matricola,corsi);

            try {
                // Any exception becomes false, but onPostExecute never reads success and parses
                // Common.lezioni either way.
                return mThreadDownloadPresenzeBadge.execute();


            } catch (Exception e) {
                return false;
            }
        }
        protected boolean isWorking() {
            return working;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            working = false;

            // Cleared before parsing, so the counters and list reflect only this load.
            presenze=0;
            svolte=0;
            lezioni.clear();

            try {
                if(loadingDialog!=null)
                    loadingDialog.dismiss();
                // Rows are read from the shared Common.lezioni object under the student's
                // matricola key. A missing key or any missing required field below throws and goes
                // to the catch.
                JSONArray jlezioni = Common.lezioni.getJSONArray(matricola);
                for (int j = 0; j < jlezioni.length(); j++) {
                    JSONObject temp = jlezioni.getJSONObject(j);
                    boolean svolta=false;
                    boolean presente =false;
                    // Only the exact string "1" counts. Each row can add to both counters, e.g. a
                    // held lesson the student attended raises svolte and presenze by one each.
                    if (temp.getString("svolta").equals("1")) {
                        svolte++;
                        svolta = true;
                    }
                    if (temp.getString("Presenza").equals("1")) {
                        presenze++;
                        presente=true;
                    }

                    // Optional field. When it is absent the value stays null, and the adapter then
                    // draws the row with dates and allows opening its detail.
                    String evento_minuti_asincroni=null;
                    if(temp.has("evento_minuti_asincroni"))
                        evento_minuti_asincroni=temp.getString("evento_minuti_asincroni");
                    Lezioni_Presenze lezione_pres = new Lezioni_Presenze(
                        temp.getString("inizio"),
                        temp.getString("fine"),
                        presente,
                        svolta,
                        temp.getString("Timestamp"),
                        temp.getString("Modulo"),
                        temp.getString("Nota"),
                        evento_minuti_asincroni);

                    lezioni.add(lezione_pres);
                }

            } catch (Exception e) {
                // Any missing key or parse error leaves this method before the adapter is rebuilt.
                // The adapter currently shown keeps its own earlier copy of the rows; the user is
                // told, and a swipe's indicator stops.
                swipeContainer.setRefreshing(false);
                Toast.makeText(ActivityListLezioni.this, R.string.errore_lezioni, Toast.LENGTH_LONG).show();
                return;
            }

            // A new adapter is built on every successful load. Its constructor copies lezioni, so
            // the next load's clear() does not empty the rows on screen.
            lezioneArrayAdapter=new AdapterLezioni(getApplicationContext(),R.layout.list_cell_presenza_lezione,lezioni);

            tab_lezioni.setAdapter(lezioneArrayAdapter);
            TextView np= (TextView) findViewById(R.id.n_lezioni_presenza);
            TextView sv= (TextView) findViewById(R.id.n_lezioni_svolte);
            np.setText(Integer.toString(presenze));
            sv.setText(Integer.toString(svolte));
            RelativeLayout rl=(RelativeLayout) findViewById(R.id.layout_nome_colonne);
            swipeContainer.setRefreshing(false);
            // With no rows the header is hidden and both counters are explicitly shown as 0.
            if(lezioni.size()>0)
                rl.setVisibility(View.VISIBLE);
            else
            {
                rl.setVisibility(View.GONE);
                np.setText("0");
                sv.setText("0");
            }
        }
    }

    /**
     * Replaces the view's text with a spanned copy whose last four characters are blue; text
     * shorter than four characters is left unchanged.
     */
    public static void coloraUltimiQuattroCaratteri(TextView textView) {
        // Ottieni il testo della TextView
        String text = textView.getText().toString();

        // Ottieni la lunghezza del testo
        int length = text.length();

        if (length < 4) {
            // Il testo è troppo corto per colorare gli ultimi 4 caratteri
            return;
        }

        // Crea un oggetto SpannableString con il testo
        SpannableString spannableString = new SpannableString(text);

        // Definisci un ForegroundColorSpan con il colore blu
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLUE);

        // Applica il ForegroundColorSpan alla parte del testo che vuoi colorare (ultimi 4 caratteri)
        spannableString.setSpan(foregroundColorSpan, length - 4, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Setta il testo colorato nella TextView
        textView.setText(spannableString);
    }
}
