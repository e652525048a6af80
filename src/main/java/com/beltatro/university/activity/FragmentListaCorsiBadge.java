/*
 * Shows the courses of the student's registration number in a list and opens the lessons screen
 * for the tapped row. On view creation and on each swipe-to-refresh, UpdateCorsi shows a blocking
 * progress dialog and starts LoadCorsiTask. The task stores the number in preferences and runs
 * ThreadDownloadCorsiBadge off the main thread. It then reads Common.corsi for that number and
 * rebuilds shared parallel lists, one entry per title key, plus a flat list of every course
 * object. The eb_percentuale resource picks the display: titles through AdapterCorsi, or single
 * courses through AdapterCorsiJSONObject, and the click handler reads the matching list.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadCorsiBadge;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentListaCorsiBadge extends Fragment {

	/**
	 * Titolo, Codice and the Percentuale, NascondiConteggiAlloStudente, Percentuale_Conseguimento,
	 * Ore_Svolte and Ore_Frequentate lists are parallel: index i in each describes the i-th title
	 * key read in onPostExecute, and the click handler uses the row position as that index.
	 */
	ArrayList<String> Titolo;
	ArrayList<ArrayList<String>> Codice;
	ArrayAdapter<String> corsiArrayAdapter;

	ArrayAdapter<JSONObject> corsiArrayAdapterJSONObject;
	/**
	 * Every course object of every title, flattened in reading order; with eb_percentuale the row
	 * position indexes this list instead of the parallel ones.
	 */
	ArrayList<JSONObject> corsiJSONObject;
	private ListView list_corsi;

	ArrayList<Double> Percentuale;
	ArrayList<Boolean> NascondiConteggiAlloStudente;
	ArrayList<Double> Percentuale_Conseguimento;
	ArrayList<Integer> Ore_Svolte;
	ArrayList<Integer> Ore_Frequentate;
	private String matricola;

	private UtenteLoggato ul;
	private SwipeRefreshLayout swipeContainer;
	private LoadCorsiTask load_corsi;
	private String codice;
	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The shared logged user takes priority and the stored copy is loaded only when none is
		// set; one of them must yield a user, since its registration number is read at once.
		ul = Common.utenteLoggato;
		if(ul==null)
		{
			ul = Store.loadUtente(getActivity());
		}
		matricola = ul.getMatricola();

		// The lists are created here, once per view, because onPostExecute clears and refills
		// these same instances in place.
		Titolo = new ArrayList<String>();
		Codice = new ArrayList<ArrayList<String>>();
		Percentuale = new ArrayList<Double>();
		Percentuale_Conseguimento = new ArrayList<Double>();
		NascondiConteggiAlloStudente = new ArrayList<Boolean>();
		Ore_Svolte = new ArrayList<Integer>();
		Ore_Frequentate = new ArrayList<Integer>();

		corsiJSONObject = new ArrayList<JSONObject>();

		View v = inflater.inflate(R.layout.view_corsi_studenti, container, false);
		list_corsi = (ListView) v.findViewById(R.id.list_corsi);

		// al click su un corso si apre la lista delle lezioni
		list_corsi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				Intent intent = new Intent(getActivity(),
						ActivityListLezioni.class);

				intent.putExtra("Matricola", matricola);
				// With eb_percentuale a row is one course of corsiJSONObject, not a title, so the
				// course's own values go with it.
				if (getActivity().getResources().getBoolean(R.bool.eb_percentuale)) {
					JSONObject c = corsiJSONObject.get(position);
					ArrayList<String> codice_corso = new ArrayList<String>();
					// Builds the same "codice--@--nome" form that onPostExecute uses, as a
					// one-entry list.
					codice_corso.add(c.optString("codice") + "--@--" + c.optString("nome"));
					intent.putExtra("Corso_Codice", codice_corso);
					intent.putExtra("Corso_Nome", c.optString("nome"));
					intent.putExtra("frequentate", c.optInt("Frequentate"));
					intent.putExtra("fatte", c.optInt("OreFatte"));
					intent.putExtra("precentuale", c.optDouble("Percentuale"));
					// The field is a fraction, so 0.75 is sent as 75.0, the same scaling
					// onPostExecute applies to the title list.
					intent.putExtra("precentuale_conseguimento", c.optDouble("percentuale_conseguimento") * 100);
					intent.putExtra("NascondiConteggiAlloStudente", c.optInt("NascondiConteggiAlloStudente") == 1);
					startActivity(intent);
					return;
				}
				// Without eb_percentuale the row is a title, so it passes the title's whole code
				// list and the values onPostExecute kept for that title.
				intent.putExtra("Corso_Codice", Codice.get(position));
				intent.putExtra("Corso_Nome", Titolo.get(position));
				intent.putExtra("frequentate", Ore_Frequentate.get(position));
				intent.putExtra("fatte", Ore_Svolte.get(position));
				intent.putExtra("precentuale", Percentuale.get(position));
				intent.putExtra("precentuale_conseguimento",
						Percentuale_Conseguimento.get(position));

				intent.putExtra("NascondiConteggiAlloStudente", NascondiConteggiAlloStudente.get(position));
				startActivity(intent);
			}
		});

		swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				UpdateCorsi();
			}
		});
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

		// The first load runs at once, so the list fills without a swipe.
		UpdateCorsi();

		return v;
	}

	/**
	 * A new task is made on each call, since an AsyncTask instance executes only once. The
	 * registration number changes only when the shared user holds one; otherwise the earlier value
	 * stays.
	 */
	public void UpdateCorsi() {

		ul = Common.utenteLoggato;
		if(ul!=null)
		{
			if (ul.getMatricola() != null) {
				matricola = ul.getMatricola();
			}
		}

		load_corsi = new LoadCorsiTask();
		// show() already displays the dialog; being non-cancelable, it stays up until
		// onPostExecute dismisses it.
		loadingDialog = ProgressDialog
				.show(this.getActivity(), "",
						getString(R.string.attendere2));
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		load_corsi.execute();
	}

	/**
	 * Downloads the courses in the background, then rebuilds the rows on the main thread; working
	 * is true only from the download start to onPostExecute.
	 */
	private class LoadCorsiTask extends
			AsyncTask<Void, Void, Boolean>  {

		private boolean working = false;
		protected boolean isWorking() {
			return working;
		}

		public LoadCorsiTask() {
		};

		@Override
		protected Boolean doInBackground(Void... params) {

			// salvo matricola in preferences
			SharedPreferences preferences = getActivity().getSharedPreferences(
					getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

			// The number goes under "Matricola" in a private preferences file named after the
			// package, before the download starts.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Matricola", matricola);
			editor.apply();

			working = true;

			// The download's boolean becomes the task result and any exception becomes false;
			// onPostExecute rebuilds from Common.corsi whatever the result.
			ThreadDownloadCorsiBadge download = new ThreadDownloadCorsiBadge(
					getActivity().getApplicationContext(), matricola);
			try{
				return download.execute();
			}catch(Exception e)
			{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			working = false;

			// Everything is emptied first so a refresh replaces the rows instead of appending to
			// them.
			Titolo.clear();
			Codice.clear();
			Ore_Svolte.clear();
			Ore_Frequentate.clear();
			Percentuale.clear();
			Percentuale_Conseguimento.clear();
			NascondiConteggiAlloStudente.clear();
			corsiJSONObject.clear();

			try {
				// spegnere il progress dialog
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// The swipe indicator is stopped on every completion, including the first load,
				// which no swipe started.
				swipeContainer.setRefreshing(false);
				// Common.corsi must map the registration number to an object whose keys are titles
				// and whose values are arrays of course objects; if the number is absent the catch
				// below leaves every list empty.
				JSONObject JSONcorsi = Common.corsi.getJSONObject(matricola);
				Iterator<?> keys = JSONcorsi.keys();

				while (keys.hasNext()) {
					Object key = keys.next();

					JSONArray jsonArray = JSONcorsi.getJSONArray(key
							.toString());

					// Per title, the code list collects every course, but percentuale,
					// frequentate, fatte and percentuale_conseguimento are overwritten on each
					// pass, so the last course's values are kept; an empty array leaves them 0.
					ArrayList<String> corsi_frequentante = new ArrayList<String>();
					double percentuale = 0;
					double percentuale_conseguimento = 0;
					int frequentate = 0;
					int fatte = 0;

					Boolean NascondiConteggiAlloStudenteTMP = false;
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject objectInArray = jsonArray.getJSONObject(i);

						corsiJSONObject.add(objectInArray);
						corsi_frequentante.add(objectInArray.getString("codice")
								+ "--@--" + objectInArray.getString("nome"));

						percentuale = objectInArray.getDouble("Percentuale");

						frequentate = objectInArray.getInt("Frequentate");
						fatte = objectInArray.getInt("OreFatte");
						percentuale_conseguimento = objectInArray.getDouble("percentuale_conseguimento");
						// The hide flag changes only for courses that carry the field, so the last
						// course having it decides; if none has it, false is kept.
						if(objectInArray.has("NascondiConteggiAlloStudente")) {
							if (objectInArray.getInt("NascondiConteggiAlloStudente") == 1) {
								NascondiConteggiAlloStudenteTMP = true;
							}else{
								NascondiConteggiAlloStudenteTMP = false;
							}
						}
					}

					Percentuale.add(percentuale);
					Ore_Svolte.add(fatte);
					Ore_Frequentate.add(frequentate);
					// Scaled to a percentage here, e.g. 0.4 gives 40.0.
					Percentuale_Conseguimento.add(percentuale_conseguimento*100);
					NascondiConteggiAlloStudente.add(NascondiConteggiAlloStudenteTMP);
					Codice.add(corsi_frequentante);
					// Added last, with the others, so that a title whose course lacks a field is in none of them.
					Titolo.add(key.toString());

					System.out.print(key.toString() + " ");
				}
			} catch (Exception e) {
				// Any missing key or wrong type ends the whole loop: titles already read stay in
				// the lists, and corsiJSONObject can also hold courses of the title that failed,
				// since they are added before their fields are read.
				System.out.print(e.getMessage());
			}

			// The user left the screen while loading: there is no activity to show the rows in.
			if (getActivity() == null) return;

			// Both adapters are built on every load, but only the one chosen by eb_percentuale is
			// attached.
			corsiArrayAdapter = new AdapterCorsi(
					getActivity(), R.layout.list_cell_badge, Titolo);

			corsiArrayAdapterJSONObject = new AdapterCorsiJSONObject(
					getActivity(), R.layout.list_cell_badge,
					corsiJSONObject);

			// con eb_percentuale si mostra la lista con le percentuali dei singoli corsi
			if(!getActivity().getResources()
					.getBoolean(
							R.bool.eb_percentuale)){
				list_corsi.setAdapter(corsiArrayAdapter);
			}else{
				list_corsi.setAdapter(corsiArrayAdapterJSONObject);
			}
		}
	}

		/**
		 * One row per title, with the percentage area hidden.
		 */
		private class AdapterCorsi extends ArrayAdapter<String> {

			private ArrayList<String> listToShow;

			public AdapterCorsi( Context context, int textViewResourceId,
								ArrayList<String> objects) {
				super(context, textViewResourceId, objects);
				// The copy fixes the rows shown, since getCount and getItem read it; clearing
				// Titolo on the next load does not change this adapter until a new one is
				// attached.
				listToShow = new ArrayList<>(objects);

			}

			@Override
			public View getView(final int position, View convertView,
								ViewGroup parent) {

				View v = convertView;

				if (v == null) {

					LayoutInflater vi = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.list_cell_badge, null);

				}

				// Reads through the fragment's corsiArrayAdapter field, which onPostExecute sets
				// to the newest AdapterCorsi before attaching it.
				final String c = corsiArrayAdapter.getItem(position);

				View percentuale_layout = v
						.findViewById(R.id.layout_percentuale);
				percentuale_layout.setVisibility(View.GONE);

				TextView corso_nome = (TextView) v
						.findViewById(R.id.textView_group_name);

				corso_nome.setText(c);

				return v;
			}
		@Override
		public int getCount() {
			return listToShow.size();
		}

		@Override
		public String getItem(int position) {
			return listToShow.get(position);
		}
	}

	/**
	 * One row per course, with its percentage and a coloured status dot.
	 */
	private class AdapterCorsiJSONObject extends
			ArrayAdapter<JSONObject> {

		private ArrayList<JSONObject> listToShow;

		public AdapterCorsiJSONObject(Context context, int textViewResourceId,
									  ArrayList<JSONObject> objects) {
			super(context, textViewResourceId, objects);
			// Same snapshot as in AdapterCorsi, so clearing corsiJSONObject leaves the attached
			// rows unchanged.
			listToShow = new ArrayList<>(objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.list_cell_badge, null);

			}

			JSONObject c = corsiArrayAdapterJSONObject.getItem(position);
			try {

				// leggiamo i dati del corso
				double percentuale = c.getDouble("Percentuale");
				int frequentate_tmp = c.getInt("Frequentate");
				int fatte_tmp = c.getInt("OreFatte");
				// getString throws on a missing field, so a course without Stato, codice or nome
				// skips the rest of this block.
				String stato = c.getString("Stato");
				String codice_corso = c.getString("codice");
				String nome_corso = c.getString("nome");

				TextView txt_percentuale = (TextView) v
						.findViewById(R.id.percentuale);
				// The value is shown as stored, with no scaling, e.g. 82.5 gives "82.5%".
				txt_percentuale.setText("" + percentuale + "%");

				TextView corso_nome = (TextView) v
						.findViewById(R.id.textView_group_name);

				corso_nome.setText(c.getString("nome"));


				ImageView pallino = (ImageView) v
						.findViewById(R.id.stato_frequenza);

				// di default rosso
				pallino
						.setColorFilter(getContext()
								.getResources().getColor(
										R.color.red_libretto));
				// Green for frequentante, yellow for in_frequenza, red for any other state.
				if (stato.equals("frequentante")) {
					pallino.setColorFilter(getContext().getResources()
							.getColor(R.color.green_libretto));
				} else if (stato.equals("in_frequenza")) {
					pallino.setColorFilter(Color
							.parseColor("#ffdb00"));
				}

				// The dot is coloured even when this resource then hides it.
				if(!getActivity().getResources()
						.getBoolean(
								R.bool.eb_con_pallino_colorato)){
					pallino.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// On failure the row keeps whatever its views held before the failing read.
				Log.d("JSONCorsi", e.getMessage());
			}

			return v;
		}
		/**
		 * Count and items come from the snapshot copied in the constructor.
		 */
		@Override
		public int getCount() {
			return listToShow.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return listToShow.get(position);
		}
	}
}
