/*
 * Stand-in for the servers that the app calls and that can't be had here: the EasyLesson service
 * (/easylesson/), the agenda (/agenda/) and the university sign-in (/easylesson/login). A plain
 * com.sun.net.httpserver server on localhost answering from stubs/easylesson-data.json, which it
 * reads at each start; what is posted is kept in memory and changes later answers.
 * Alone, from the project folder, with org.json from the android-all jar that the build fetched:
 * java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubs/EasyLessonServer.java 8765
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every path from one synchronized handler that picks a service from the second and third
 * path segments. The agenda config path and login need no header; any other service needs an
 * Authorizations header equal to some user's hash, or it gets 401. Writes change the loaded JSON,
 * so later answers depend on them. For example, the presence count answers status 201 until
 * salva_utente marks the profile saved, and 200 after that. An unknown service gives 404, and any
 * thrown exception gives 400 with its text.
 */
public class EasyLessonServer implements HttpHandler {

    private final JSONObject dati;

    private EasyLessonServer(JSONObject dati) {
        this.dati = dati;
    }

    public static HttpServer start(int port) throws IOException, JSONException {
        String testo = new String(Files.readAllBytes(Paths.get("stubs", "easylesson-data.json")), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new EasyLessonServer(new JSONObject(testo)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("EasyLessonServer: http://localhost:" + port + "/");
    }

    @Override
    public synchronized void handle(HttpExchange scambio) throws IOException {
        int stato = 200;
        Object risposta;
        try {
            // "", "easylesson" or "agenda", the service, its arguments
            String[] p = scambio.getRequestURI().getPath().split("/");
            String testo = new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject corpo = testo.isEmpty() ? new JSONObject() : new JSONObject(testo);
            if (p[1].equals("agenda") && String.join("/", p).endsWith("App/easylesson_config.json")) {
                risposta = dati.getJSONObject("config");
            } else if (p[2].equals("login")) {
                JSONObject utente = trova("utenti", "email", corpo.optString("email"));
                if (utente == null || !utente.getString("password").equals(corpo.optString("password"))) {
                    stato = 401;
                    risposta = new JSONObject().put("errore", "credenziali errate");
                } else {
                    risposta = copia(utente).put("password", null);
                }
            } else if (trova("utenti", "hash", scambio.getRequestHeaders().getFirst("Authorizations")) == null) {
                stato = 401;
                risposta = new JSONObject().put("errore", "Authorizations mancante o errato");
            } else {
                switch (p[2]) {
                    case "salva_insegnamenti_eventi_prenotazione":
                        trova("utenti", "codiceFiscale", corpo.getString("CodiceFiscale")).put("iscrizione", corpo);
                        risposta = corpo;
                        break;
                    case "salva_utente":
                        trova("utenti", "codiceFiscale", corpo.getString("CodiceFiscale")).put("profiloSalvato", true);
                        risposta = new JSONObject().put("esito", "ok");
                        break;
                    case "autocertificazioni_presenti": {
                        // Lessons held where the student's presence is not recorded yet.
                        JSONObject studente = trova("utenti", "codiceFiscale", p[3]);
                        int daDichiarare = 0;
                        for (JSONObject lezione : lista("lezioni")) {
                            if (lezione.getString("matricola").equals(studente.getString("matricola"))
                                    && lezione.getString("svolta").equals("1") && lezione.getString("Presenza").equals("0")) {
                                daDichiarare++;
                            }
                        }
                        stato = studente.optBoolean("profiloSalvato") ? 200 : 201;
                        risposta = daDichiarare;
                        break;
                    }
                    case "corsi_badge": {
                        JSONObject corsi = new JSONObject();
                        for (JSONObject corso : lista("corsi")) {
                            if (corso.getString("matricola").equals(p[3])) corsi.append(corso.getString("titolo"), corso);
                        }
                        risposta = corsi;
                        break;
                    }
                    case "presenze_badge": {
                        JSONArray lezioni = new JSONArray();
                        for (JSONObject lezione : lista("lezioni")) {
                            if (lezione.getString("matricola").equals(p[3]) && lezione.getString("codice").equals(p[4])) lezioni.put(lezione);
                        }
                        risposta = lezioni;
                        break;
                    }
                    case "eventi_prenotabili": {
                        // Events of the student's courses in the asked booking mode, once enrolled.
                        JSONObject studente = trova("utenti", "codiceFiscale", p[3]);
                        JSONArray eventi = new JSONArray();
                        for (JSONObject evento : lista("eventi")) {
                            boolean delCorso = false;
                            for (JSONObject corso : lista("corsi")) {
                                delCorso |= corso.getString("matricola").equals(studente.getString("matricola"))
                                        && corso.getString("codice").equals(evento.getString("codice"));
                            }
                            if (delCorso && studente.has("iscrizione") && evento.getString("a_slot").equals(p[4])) {
                                eventi.put(prenotato(evento, p[3]));
                            }
                        }
                        risposta = new JSONObject().put("eventi", eventi);
                        break;
                    }
                    case "prenota_evento": {
                        JSONObject evento = trova("eventi", "id", corpo.getInt("id"));
                        String codiceFiscale = corpo.getString("CodiceFiscale");
                        if (!prenotato(evento, codiceFiscale).getBoolean("prenotato")) evento.getJSONArray("prenotati").put(codiceFiscale);
                        risposta = prenotato(evento, codiceFiscale);
                        break;
                    }
                    case "insegnamenti": {
                        JSONArray insegnamenti = new JSONArray();
                        for (JSONObject insegnamento : lista("insegnamenti")) {
                            if (insegnamento.getString("codiceFiscale").equals(p[3])
                                    && (insegnamento.getInt("extracurricolare") == 0 || p[4].equals("1"))) insegnamenti.put(insegnamento);
                        }
                        risposta = new JSONObject().put("insegnamenti", insegnamenti);
                        break;
                    }
                    default:
                        stato = 404;
                        risposta = new JSONObject().put("errore", "servizio sconosciuto");
                }
            }
        } catch (Exception e) {
            stato = 400;
            risposta = "{\"errore\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] uscita = risposta.toString().getBytes(StandardCharsets.UTF_8);
        scambio.getResponseHeaders().set("Content-Type", risposta instanceof Integer ? "text/plain" : "application/json");
        scambio.sendResponseHeaders(stato, uscita.length);
        scambio.getResponseBody().write(uscita);
        scambio.close();
    }

    private Iterable<JSONObject> lista(String nome) throws JSONException {
        List<JSONObject> elementi = new ArrayList<>();
        JSONArray array = dati.getJSONArray(nome);
        for (int i = 0; i < array.length(); i++) elementi.add(array.getJSONObject(i));
        return elementi;
    }

    private JSONObject trova(String nome, String campo, Object valore) throws JSONException {
        for (JSONObject elemento : lista(nome)) {
            if (String.valueOf(valore).equals(elemento.optString(campo))) return elemento;
        }
        return null;
    }

    private static JSONObject copia(JSONObject oggetto) throws JSONException {
        return new JSONObject(oggetto.toString());
    }

    /** A copy of the event that says whether the student has booked it. */
    private static JSONObject prenotato(JSONObject evento, String codiceFiscale) throws JSONException {
        return copia(evento).put("prenotato", evento.getJSONArray("prenotati").toString().contains("\"" + codiceFiscale + "\""));
    }
}
