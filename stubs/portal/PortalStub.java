/*
 * StoreData verbs write base64 chunks at an offset into files in the output folder. Ticket hands
 * out a list's rows once, and the other commands need a logon obtained from getlogon. Work lists
 * load from data files whose middle name part is 1 to 4, and new or finished exams change them
 * only in memory.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the dictation portal (portail.iz over HTTP) and its recognition server (TCP 8990
 * and 8991), written from the app's calls; it is not the real server. Users, configuration and
 * work lists come from plain files in a data folder; uploads are written to an output folder.
 * No speech recogniser is at hand: the "recognised" text tells the length of the audio received.
 *
 * Run: java stubs/portal/PortalStub.java PORT stubs/data OUTPUT_FOLDER
 */
public class PortalStub {

    final File data;
    final File out;
    final HttpServer http;
    final List<ServerSocket> recoSockets = new ArrayList<>();
    /** false: an older portal without StoreData2 and createtmp2, which answers them with 501 */
    public volatile boolean storeData2 = true;
    /** true: recognises in the background, reco answers with its progress and reqt with the text */
    public volatile boolean background = false;
    /** a slow recogniser: milliseconds before reco answers */
    public volatile long recoDelay = 0;

    final Map<String, String> logons = new HashMap<>();          // logon -> user
    final Map<String, List<String>> lists = new HashMap<>();     // "user.N" -> rows
    final Map<String, String> tickets = new HashMap<>();         // p1 -> "user.N"
    final Map<String, ByteArrayOutputStream> audio = new HashMap<>();
    String newText = "";
    int counter;
    int nextId;

    public PortalStub(int port, File data, File out) throws IOException {
        this.data = data;
        this.out = out;
        out.mkdirs();
        for (File f : data.listFiles()) {
            String[] name = f.getName().split("\\.");
            if (name.length == 3 && name[1].matches("[1-4]")) {
                List<String> rows = new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
                rows.removeIf(String::isEmpty);
                for (String row : rows) nextId = Math.max(nextId, Integer.parseInt(field(row, 5)));
                lists.put(name[0] + "." + name[1], rows);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/portail.iz", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The recognition server, on the ports the app uses. */
    public void startReco() throws IOException {
        for (int port : new int[] {8990, 8991}) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            recoSockets.add(server);
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = server.accept()) {
                            recognise(s);
                        }
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() throws IOException {
        http.stop(0);
        for (ServerSocket s : recoSockets) s.close();
    }

    static String field(String row, int n) {
        String[] f = row.split("\\|", -1);
        return n <= f.length ? f[n - 1] : "";
    }

    static String between(String s, String from, String to) {
        int a = s.indexOf(from) + from.length();
        int b = s.indexOf(to, a);
        return b < 0 ? s.substring(a) : s.substring(a, b);
    }

    static Map<String, String> params(String query, boolean decode) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            p.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return p;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String verb = query.contains("?") ? query.substring(0, query.indexOf('?')) : query;
        String reply;
        int code = 200;
        if (verb.startsWith("StoreData")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (verb.equals("StoreData2") && !storeData2) {
                code = 501;
                reply = "(StoreData2 inconnu)";
            } else {
                reply = store(verb, body);
            }
        } else {
            Map<String, String> p = params(query.substring(verb.length() + 1), true);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            if ("createtmp2".equals(p.get("command")) && !storeData2) {
                code = 501;
                reply = "(createtmp2 inconnu)";
            } else {
                reply = verb.equals("Ticket") ? ticket(p.get("p1")) : command(p, host);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    String command(Map<String, String> p, String host) throws IOException {
        String command = p.get("command");
        String head = "||command=" + command + "||\n";
        String p2 = p.getOrDefault("p2", "");
        String p3 = p.getOrDefault("p3", "");
        if (command.equals("getlogon")) {
            String user = p2;
            boolean known = Files.readAllLines(new File(data, "users.txt").toPath()).contains(user + "|" + p3 + "|");
            if (!known && !user.startsWith("__UUID__"))
                return head + "(Identifiant ou mot de passe refusé pour " + user + ")\n";
            String logon = Integer.toHexString(user.hashCode()) + "-" + (++counter);
            logons.put(logon, user);
            return head + logon + "\n";
        }
        String user = logons.get(p.get("logon"));
        if (user == null)
            return head + "(Session " + p.get("logon") + " inconnue)\n";
        switch (command) {
            case "configuration":
                return head + configuration();
            case "1": case "2": case "3": case "4":
                String t = String.valueOf(++counter);
                tickets.put(t, user + "." + command);
                return "<html><a target=\"" + host + "/portail.iz?Ticket?p1=" + t + "\">Liste " + command + " en cours</a></html>\n";
            case "createtmp2":
                int comma = p2.indexOf(',');
                if (comma < 0) return head + "(Demande incomplète : " + p2 + ")\n";
                return head + create(user, p2.substring(0, comma)) + p2.substring(comma) + "\n";
            case "createtmp":
                return head + create(user, p2) + "\n";
            case "finished":
                for (List<String> rows : lists.values())
                    rows.replaceAll(row -> field(row, 5).equals(p2) ? sent(row, p2) : row);
                return head + p2 + "\n";
            default:
                return head + p2 + "\n";
        }
    }

    String configuration() throws IOException {
        return new String(Files.readAllBytes(new File(data, "configuration.txt").toPath()), StandardCharsets.UTF_8);
    }

    String ticket(String p1) {
        String list = tickets.remove(p1);
        if (list == null) return "(Ticket " + p1 + " inconnu)";
        StringBuilder sb = new StringBuilder("||command=" + list.substring(list.lastIndexOf('.') + 1) + "||\n");
        for (String row : lists.getOrDefault(list, new ArrayList<>())) sb.append(row).append('\n');
        return sb.toString();
    }

    // The new exam is to be dictated (R) in the user's list 1, under its document type's label
    String create(String user, String docType) throws IOException {
        String label = "";
        for (String row : configuration().split("\n"))
            if (field(row, 2).equals(docType)) label = field(row, 4);
        String id = String.valueOf(++nextId);
        Date now = new Date();
        lists.computeIfAbsent(user + ".1", k -> new ArrayList<>()).add("||" + new SimpleDateFormat("yyyy-MM-dd").format(now)
                + "|R:" + label + "&nbsp;" + new SimpleDateFormat("HH:mm").format(now) + "|" + id + "|" + docType + "|");
        return id;
    }

    // Status V, and the patient's names from the uploaded .uri when there is one
    String sent(String row, String id) {
        String[] f = row.split("\\|", -1);
        f[3] = "V" + f[3].substring(1);
        File uri = new File(out, id + ".uri");
        try {
            if (uri.exists()) {
                String[] u = new String(Files.readAllBytes(uri.toPath()), StandardCharsets.ISO_8859_1).split("_", -1);
                f[0] = u.length > 1 ? u[1] : "";
                f[1] = u.length > 3 ? u[3] : "";
            }
        } catch (IOException e) {
            // names stay as they were
        }
        return String.join("|", f);
    }

    // Writes one base64 chunk at its offset; replies with the body's length (and offset for StoreData2)
    String store(String verb, String body) throws IOException {
        Map<String, String> p = params(body, false);
        String offset = p.get("offset");
        byte[] chunk = Base64.getDecoder().decode(p.get("data"));
        try (RandomAccessFile f = new RandomAccessFile(new File(out, p.get("idexamen") + p.get("extension")), "rw")) {
            f.seek(Long.parseLong(offset.split(",")[0]));
            f.write(chunk, 0, Integer.parseInt(p.get("length")));
        }
        return verb.equals("StoreData2") ? body.length() + "," + offset : String.valueOf(body.length());
    }

    void recognise(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) line.write(c);
        String request = line.toString(StandardCharsets.UTF_8.name()).trim();
        OutputStream o = s.getOutputStream();
        if (request.startsWith("reco_")) {
            try {
                Thread.sleep(recoDelay);
            } catch (InterruptedException e) {
                // answers at once
            }
        }
        synchronized (this) {
            if (request.startsWith("reci_")) {
                audio.put(between(request, "_ID_", "("), new ByteArrayOutputStream());
            } else if (request.startsWith("data_")) {
                byte[] bytes = in.readNBytes(Integer.parseInt(request.substring(request.lastIndexOf(' ') + 1)));
                audio.computeIfAbsent(between(request, "_ID_", "_END_"), k -> new ByteArrayOutputStream()).write(bytes);
            } else if (request.startsWith("reco_")) {
                ByteArrayOutputStream received = audio.put(between(request, "_ID_", "("), new ByteArrayOutputStream());
                int n = received == null ? 0 : received.size();
                String text = String.format(Locale.ROOT, "[%.1f s de dictée] ", n / 22050.0);
                if (background) newText = text;
                o.write((background ? "100%" : text).getBytes(StandardCharsets.UTF_8));
            } else if (request.equals("reqt")) {
                o.write(("#" + newText).getBytes(StandardCharsets.UTF_8));
                newText = "";
            }
        }
        o.flush();
    }

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        stub.startReco();
        System.out.println("portal on http://127.0.0.1:" + stub.getPort() + ", recognition on 8990 and 8991");
    }
}
