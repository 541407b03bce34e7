/*
 * Stand-in for the product's web server, for local runs and tests only (JDK only).
 * It answers the addresses the program reaches (app.remote.ServerApi, VersionChecker, ConnectionPinger,
 * TranslationFiles, Explorer) with the fields and replies that ServerApi writes and parses, does the work
 * of each request itself and keeps its whole state in DATA_DIR. Sign-in is a plain stand-in checked
 * against DATA_DIR/accounts.txt (copied from stubs/server/accounts.txt at first start), not a real
 * authentication service.
 *
 *   java -cp target/classes stubs/server/StubServer.java PORT DATA_DIR
 *   then start the program with -Dapp.serverBase=http://localhost:PORT/
 *
 * The program sends paths and user names through its own encoders (MathNode.encodeSimple,
 * StringUtils.encodeNibbles). This file holds no decoder: it calls the program's own decodeSimple and
 * decodeNibbles found on the class path, and takes values as given when they are absent.
 *
 * DATA_DIR layout: site.txt (site info, megaversion), alerte.txt, accounts.txt, www/ (web spaces,
 * one folder per account, served under /site/), meta/ (file meta), spaces/ (space attributes and
 * users), mail/ (one file per mail), depot/ (image depot, served under /depot/), files/ (every other
 * GET: version file, language lists and files), sessions.txt, reception.txt, pings.txt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Stream;

public class StubServer {

    static Path data, www;
    static final String OPEN = "||Wq8_9Ky||", CLOSE = "--Wq8_9Ky--"; // meta markers of MetaHelper
    static Method decodeSimple, decodeNibbles;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage: StubServer PORT DATA_DIR"); System.exit(2); }
        data = Paths.get(args[1]).toAbsolutePath();
        www = data.resolve("www");
        for (String d : new String[]{"www", "meta", "spaces", "mail", "depot", "files"}) Files.createDirectories(data.resolve(d));
        Path acc = data.resolve("accounts.txt"), shipped = Paths.get("stubs/server/accounts.txt");
        if (!Files.exists(acc) && Files.exists(shipped)) Files.copy(shipped, acc);
        if (!Files.exists(data.resolve("site.txt"))) Files.writeString(data.resolve("site.txt"), "megaversion=2\npath_php_site=../\ntype=public\n");
        for (String[] a : accounts()) Files.createDirectories(www.resolve(a[0]));
        try { decodeSimple = Class.forName("app.layout.MathNode").getMethod("decodeSimple", String.class); } catch (Throwable t) { }
        try { decodeNibbles = Class.forName("app.text.StringUtils").getMethod("decodeNibbles", String.class); } catch (Throwable t) { }
        if (decodeSimple == null || decodeNibbles == null)
            System.out.println("program classes not on the class path: encoded fields are taken as given");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stand-in server on http://localhost:" + args[0] + "/, state in " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if (ex.getRequestMethod().equals("POST")) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String reply = name.endsWith(".php") ? php(name, p, base) : null;
            if (reply != null) out = reply.getBytes(StandardCharsets.UTF_8);
            else {
                Path f = get(path);
                if (f != null && Files.isRegularFile(f)) out = Files.readAllBytes(f);
                else if (f != null && name.equals("langues.txt") && Files.isDirectory(f.getParent())) out = languageList(f.getParent()).getBytes(StandardCharsets.UTF_8);
                else { code = 404; out = "not found".getBytes(StandardCharsets.UTF_8); }
            }
        } catch (Exception e) {
            code = 500; out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** GET: /site/... is the web space, /depot/... the image depot, anything else files/. */
    static Path get(String path) {
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.startsWith("site/")) return inside(www, rel.substring(5));
        if (rel.startsWith("depot/")) return inside(data.resolve("depot"), rel.substring(6));
        return inside(data.resolve("files"), rel);
    }

    /** The endpoints, named as ServerApi names them; null for an unknown name. */
    static String php(String name, Map<String, String> p, String base) throws Exception {
        if (name.endsWith("info.php")) return siteInfo(base);
        if (name.equals("alerte_V1.php")) {
            Path a = data.resolve("alerte_" + p.getOrDefault("lang", "") + ".txt");
            if (!Files.exists(a)) a = data.resolve("alerte.txt");
            return Files.exists(a) ? Files.readString(a).trim() : "ok";
        }
        if (name.startsWith("login") && name.endsWith("_V3.php")) return login(user(p.get("_username")), user(p.get("_password")));
        if (name.equals("maj_user_V1.php"))
            return updateAccount(user(p.get("_username")), 2, p.get("lastname"), p.get("firstname"), p.get("description"));
        if (name.equals("maj_pass_V1.php")) return updateAccount(user(p.get("_username")), 1, user(p.get("_password")));
        if (name.equals("isLogin_V1.php")) return "" + (account(user(p.get("_username"))) != null);
        if (name.endsWith("connexion.php")) { append("pings.txt", now() + "\t" + p.get("version") + "\t" + p.get("appli")); return "ok"; }
        if (name.equals("mailer_V1.php")) return mail(p);
        if (name.equals("writeImageDepot.php")) {
            String file = safe(dec(p.get("num1"))) + "_" + safe(dec(p.get("num2"))) + "_" + Integer.toHexString(p.get("contenu").hashCode()) + ".png";
            Files.write(data.resolve("depot").resolve(file), Base64.getMimeDecoder().decode(p.get("contenu")));
            return base + "depot/" + file;
        }
        if (name.equals("mailReponse.php")) {
            Path r = inside(data.resolve("replies"), safe(p.getOrDefault("doc_id", "")) + ".txt");
            return r != null && Files.exists(r) ? Files.readString(r) : "";
        }
        if (name.equals("updateLastReception_V1.php")) {
            append("reception.txt", user(p.get("userId")) + "\t" + user(p.get("conId")) + "\t" + p.get("date"));
            return "ok";
        }
        if (name.equals("get_session_number_V1.php")) return "" + sessionNumber(dec(p.get("chemin")) + dec(p.get("fichier")));
        // Workspaces: a space is a top folder of www/, owned by the account of that name.
        String space = top(dec(p.getOrDefault("chemin", "")));
        switch (name) {
            case "workspaceInfo_V1.php": return Files.isDirectory(www.resolve(space)) ? ownerInfo(space) : "false";
            case "ownerInfo_V1.php": { String id = top(p.getOrDefault("id", "")); return id.isEmpty() ? "false" : location(id, "r"); }
            case "getWorkspaceAttributes_V1.php": {
                if (!Files.isDirectory(www.resolve(space)) || space.isEmpty()) return "false";
                Properties s = spaceProps(space);
                return meta("titre", s.getProperty("titre", space), "published", s.getProperty("published", "0"),
                        "domaine", s.getProperty("domaine", ""), "langue", s.getProperty("langue", ""));
            }
            case "workspaceAttributes_V1.php": {
                if (!Files.isDirectory(www.resolve(space)) || space.isEmpty()) return "false";
                Properties s = spaceProps(space);
                s.setProperty("titre", p.get("titre")); s.setProperty("published", p.get("published"));
                s.setProperty("domaine", p.get("domaine")); s.setProperty("langue", p.get("langue"));
                saveSpace(space, s);
                return "true";
            }
            case "getWorkspaceUsers_V1.php": {
                StringBuilder b = new StringBuilder("(");
                if (!space.isEmpty()) b.append("(").append(q(space)).append(" w)");
                for (Map.Entry<Object, Object> e : spaceProps(space).entrySet())
                    if (e.getKey().toString().startsWith("user.")) b.append("(").append(q(e.getKey().toString().substring(5))).append(" ").append(e.getValue()).append(")");
                return b.append(")").toString();
            }
            case "addWorkspaceUser_V1.php": case "delWorkspaceUser_V1.php": {
                String u = user(p.get("_username"));
                if (space.isEmpty() || account(u) == null || u.equals(space)) return "false";
                Properties s = spaceProps(space);
                if (name.startsWith("add")) s.setProperty("user." + u, p.getOrDefault("role", "r").startsWith("w") ? "w" : "r");
                else if (s.remove("user." + u) == null) return "false";
                saveSpace(space, s);
                return "true";
            }
        }
        // Web-space files; chemin is the folder (or file) path under www/.
        String chemin = dec(p.getOrDefault("chemin", ""));
        Path dir = inside(www, chemin);
        if (dir == null) return "false";
        switch (name) {
            case "listFilesAndDir_V1.php": {
                if (!Files.isDirectory(dir)) return "";
                StringBuilder b = new StringBuilder();
                try (Stream<Path> s = Files.list(dir)) {
                    s.sorted().forEach(f -> b.append(f.getFileName()).append(Files.isDirectory(f) ? "/" : "").append("|")); // each name ends with '|', as Cell.split reads it
                }
                return b.toString();
            }
            case "mkdir_V1.php": if (Files.exists(dir)) return "false"; Files.createDirectories(dir); return "true";
            case "fileExists_V1.php": return "" + Files.isRegularFile(dir);
            case "directoryExists_V1.php": return "" + Files.isDirectory(dir);
            case "deleteFile_V1.php": return "" + (Files.isRegularFile(dir) && Files.deleteIfExists(dir));
            case "deleteDir_V1.php": if (!Files.isDirectory(dir) || dir.equals(www)) return "false"; deleteTree(dir); deleteTree(metaDir(chemin)); return "true";
            case "fileCount_V1.php": if (!Files.isDirectory(dir)) return "0"; try (Stream<Path> s = Files.walk(dir)) { return "" + s.filter(Files::isRegularFile).count(); }
            case "directorySize_V1.php": return "" + (size(dir) + 1023) / 1024;
            case "writeFile_V1.php": {
                Path f = inside(dir, dec(p.get("fichier")));
                if (f == null || Files.isDirectory(f)) return "false";
                Files.createDirectories(f.getParent());
                Files.writeString(f, p.get("contenu"));
                return "true";
            }
            case "writeImage_V1.php": {
                Path f = inside(dir, dec(p.get("repertoireimage")) + "/" + p.get("fichier"));
                if (f == null) return "false";
                Files.createDirectories(f.getParent());
                byte[] bytes;
                try { bytes = Base64.getMimeDecoder().decode(p.get("contenu")); } catch (IllegalArgumentException e) { bytes = p.get("contenu").getBytes(StandardCharsets.UTF_8); }
                Files.write(f, bytes);
                return "true";
            }
            case "setMeta_V2.php": {
                Properties m = new Properties();
                for (String k : new String[]{"taille", "titre", "appli", "statut", "arg"}) m.setProperty(k, p.getOrDefault(k, ""));
                Path f = metaFile(chemin, p.get("fichier"));
                if (f == null) return "false";
                Files.createDirectories(f.getParent());
                try (OutputStream o = Files.newOutputStream(f)) { m.store(o, null); }
                return "true";
            }
            case "getMeta_V1.php": return readMeta(chemin, p.get("fichier")).getProperty("arg", "");
            case "getFileInfo_V2.php": {
                Path f = inside(dir, p.get("fichier"));
                if (f == null || !Files.exists(f)) return "";
                Properties m = readMeta(chemin, p.get("fichier"));
                String taille = m.getProperty("taille", "");
                if (taille.isEmpty()) taille = "" + (size(f) + 1023) / 1024;
                return meta("taille", taille, "date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Files.getLastModifiedTime(f).toMillis())),
                        "titre", m.getProperty("titre", ""), "appli", m.getProperty("appli", ""), "statut", m.getProperty("statut", ""));
            }
            case "deleteMeta_V1.php": { Path f = metaFile(chemin, p.get("fichier")); return "" + (f != null && Files.deleteIfExists(f)); }
            case "deleteMetaDir_V1.php": deleteTree(metaDir(chemin)); return "true";
        }
        return null;
    }

    // ---- site, accounts, login ----

    static String siteInfo(String base) throws IOException {
        Properties s = new Properties();
        try (var r = Files.newBufferedReader(data.resolve("site.txt"))) { s.load(r); }
        s.putIfAbsent("url_php", base + "php/");
        s.putIfAbsent("url_site", base + "site/");
        s.putIfAbsent("url_start", base + "site/index.html");
        StringBuilder b = new StringBuilder();
        for (String k : new TreeSet<>(s.stringPropertyNames())) b.append("|").append(k).append("=").append(s.getProperty(k));
        return b.append("|").toString();
    }

    /** accounts.txt: login:password:lastname:firstname:description:max size in Ko, one per line. */
    static List<String[]> accounts() throws IOException {
        List<String[]> l = new ArrayList<>();
        Path acc = data.resolve("accounts.txt");
        if (Files.exists(acc)) for (String line : Files.readAllLines(acc))
            if (!line.isBlank() && !line.startsWith("#")) l.add(Arrays.copyOf(line.split(":", -1), 6));
        return l;
    }

    static String[] account(String login) throws IOException {
        for (String[] a : accounts()) if (a[0].equals(login)) return a;
        return null;
    }

    static synchronized String updateAccount(String login, int from, String... values) throws IOException {
        Path acc = data.resolve("accounts.txt");
        List<String> lines = Files.readAllLines(acc);
        for (int i = 0; i < lines.size(); i++) {
            String[] a = Arrays.copyOf(lines.get(i).split(":", -1), 6);
            if (!lines.get(i).startsWith("#") && a[0].equals(login)) {
                for (int k = 0; k < values.length; k++) a[from + k] = values[k] == null ? "" : values[k].replace(":", " ").replace("\n", " ");
                for (int k = 0; k < a.length; k++) if (a[k] == null) a[k] = "";
                lines.set(i, String.join(":", a));
                Files.write(acc, lines);
                return "true";
            }
        }
        return "false";
    }

    /** The user, then one location per space the user owns or shares; "" refuses the login. */
    static String login(String login, String password) throws IOException {
        String[] a = account(login);
        if (a == null || !a[1].equals(password)) return "";
        StringBuilder b = new StringBuilder("((").append(q(a[0])).append(" ").append(q(a[0])).append(" ")
                .append(q(a[2])).append(" ").append(q(a[3])).append(" ").append(q(a[4])).append(")");
        b.append(location(a[0], "w"));
        try (Stream<Path> s = Files.list(www)) {
            for (Path d : (Iterable<Path>) s.sorted()::iterator) {
                String role = spaceProps(d.getFileName().toString()).getProperty("user." + login);
                if (role != null) b.append(location(d.getFileName().toString(), role));
            }
        }
        return b.append(")").toString();
    }

    /** (space type folder/ published size-Ko title share-count access); type "public" unless the space's properties say otherwise; the title is a paragraph, as the explorer shows it */
    static String location(String space, String access) throws IOException {
        Properties s = spaceProps(space);
        long shares = 1 + s.values().stream().filter("w"::equals).count();
        return "(" + q(space) + " " + q(s.getProperty("type", "public")) + " " + q(space + "/") + " " + s.getProperty("published", "0") + " "
                + (size(www.resolve(space)) + 1023) / 1024 + " <Eps8Par-1>\"" + s.getProperty("titre", space).replace("\\", "\\\\").replace("\"", "\\\"") + "\"</Eps8Par-1> " + shares + " " + access + ")";
    }

    /** (id owner lastname firstname description max-Ko size-Ko): the owner info, and the space info of the space named as its owner */
    static String ownerInfo(String id) throws IOException {
        String[] a = account(id);
        if (a == null) return "false";
        return "(" + q(a[0]) + " " + q(a[0]) + " " + q(a[2]) + " " + q(a[3]) + " " + q(a[4]) + " "
                + (a[5] == null || a[5].isEmpty() ? "0" : a[5]) + " " + (size(www.resolve(a[0])) + 1023) / 1024 + ")";
    }

    static Properties spaceProps(String space) throws IOException {
        Properties s = new Properties();
        Path f = data.resolve("spaces").resolve(safe(space) + ".properties");
        if (Files.exists(f)) try (var r = Files.newBufferedReader(f)) { s.load(r); }
        return s;
    }

    static void saveSpace(String space, Properties s) throws IOException {
        try (OutputStream o = Files.newOutputStream(data.resolve("spaces").resolve(safe(space) + ".properties"))) { s.store(o, null); }
    }

    // ---- mail, sessions, languages ----

    static synchronized String mail(Map<String, String> p) throws IOException {
        if (p.getOrDefault("destinataire", "").isBlank()) return "erreur_envoi";
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"destinataire", "cc", "bcc", "expediteur", "auteur", "sujet", "frontiere"})
            b.append(k).append(": ").append(p.getOrDefault(k, "")).append("\n");
        b.append("\n").append(p.getOrDefault("message_t", "")).append("\n\n--- html ---\n").append(p.getOrDefault("message_h", "")).append("\n");
        Path f = data.resolve("mail").resolve(new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt");
        Files.writeString(f, b.toString());
        return "ok";
    }

    static synchronized int sessionNumber(String key) throws IOException {
        Properties s = new Properties();
        Path f = data.resolve("sessions.txt");
        if (Files.exists(f)) try (var r = Files.newBufferedReader(f)) { s.load(r); }
        int n = Integer.parseInt(s.getProperty(key, "0")) + 1;
        s.setProperty(key, "" + n);
        try (OutputStream o = Files.newOutputStream(f)) { s.store(o, null); }
        return n;
    }

    /** langues.txt made from the language files present in the folder, when none is stored. */
    static String languageList(Path dir) throws IOException {
        StringBuilder b = new StringBuilder();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : (Iterable<Path>) s.sorted()::iterator) {
                String n = f.getFileName().toString();
                if (Files.isRegularFile(f) && !n.startsWith("langues"))
                    b.append("|nom=").append(n.replaceFirst("\\.[^.]*$", "")).append("|fichier=").append(n).append("|appli=").append(dir.getParent().getFileName()).append("|\n");
            }
        }
        return b.toString();
    }

    // ---- helpers ----

    static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String dec(String v) {
        if (v == null) return "";
        try { return decodeSimple == null ? v : (String) decodeSimple.invoke(null, v); } catch (Exception e) { return ""; }
    }

    static String user(String v) {
        try { return decodeNibbles == null ? dec(v) : (String) decodeNibbles.invoke(null, dec(v)); } catch (Exception e) { return ""; }
    }

    /** A path below root, leading "../", "./" and "/" dropped; null if it would leave root. */
    static Path inside(Path root, String rel) {
        if (rel == null) return null;
        rel = rel.replace('\\', '/');
        while (rel.startsWith("../") || rel.startsWith("./") || rel.startsWith("/")) rel = rel.substring(rel.indexOf('/') + 1);
        Path f = root.resolve(rel).normalize();
        return f.startsWith(root) ? f : null;
    }

    static String top(String chemin) {
        Path f = inside(www, chemin);
        return f == null || f.equals(www) ? "" : www.relativize(f).getName(0).toString();
    }

    static Path metaDir(String chemin) {
        Path d = inside(www, chemin);
        return d == null ? null : data.resolve("meta").resolve(www.relativize(d));
    }

    static Path metaFile(String chemin, String fichier) {
        Path d = metaDir(chemin);
        return d == null || fichier == null ? null : d.resolve(safe(fichier) + ".properties");
    }

    static Properties readMeta(String chemin, String fichier) throws IOException {
        Properties m = new Properties();
        Path f = metaFile(chemin, fichier);
        if (f != null && Files.exists(f)) try (var r = Files.newBufferedReader(f)) { m.load(r); }
        return m;
    }

    static String meta(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) b.append(OPEN).append(kv[i]).append(CLOSE).append(kv[i + 1]);
        return b.append(OPEN).toString();
    }

    static long size(Path d) throws IOException {
        if (!Files.exists(d)) return 0;
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum(); }
    }

    static void deleteTree(Path d) throws IOException {
        if (d == null || !Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) { for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f); }
    }

    static String safe(String s) { return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    static String q(String s) { return "'" + (s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'")) + "'"; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static synchronized void append(String file, String line) throws IOException {
        Files.writeString(data.resolve(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
