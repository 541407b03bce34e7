/*
 * Client side of the application's server: each public method packs its arguments into form fields
 * and posts them through postForm, or reads an address through readUrl, then turns the reply into
 * a string, boolean, number or image. postForm URL-encodes the fields, adds an ip field and
 * rewrites the address through localUrl. Its one-element erreur array is both input and output:
 * the input chooses which failures raise a dialog, and the output holds the status. connectToSite
 * fills AppConfig.backupPath and profileDirectory, which many file, account and image requests use
 * as their base address. Requests do not throw on network failure: postForm answers with an empty
 * string, and readUrl answers with text starting with an error marker.
 */
package app.remote;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.text.StringUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class ServerApi {

    /**
     * Adds a codeapp field to the mail fields. It holds ten random letters, each from A to Y
     * because 65 is added to a floor of at most 24, and it is passed through
     * MathNode.encodeSimple. The request goes through postParams, so a server error is shown in a
     * dialog and the caller gets an empty string.
     */
    public static String sendMail(String destinataire, String sujet, String message_t, String message_h,
                                  String expediteur,String cc, String bcc, String frontiere, String auteur) {
        StringBuffer codeapp = new StringBuffer();
        for (int i = 1; i <= 10; i++) {
            codeapp.append((char) (65 + Math.floor(Math.random() * 25)));
        }
        String urlString = "https://server.example/prog/mailer_V1.php";
        String[] keynames = {"codeapp", "destinataire", "sujet", "message_t", "message_h", "expediteur", "cc", "bcc", "frontiere", "auteur"};
        String[] values = {MathNode.encodeSimple(codeapp.toString()), destinataire, sujet, message_t, message_h, expediteur, cc, bcc, frontiere, auteur};
        return postParams(urlString, keynames, values);
    }

    /**
     * With AppConfig.serverBase set, the scheme and host of an http or https address are replaced
     * by that base: "https://host/prog/a.php" becomes "<base>prog/a.php". Addresses already under
     * the base, other addresses, and every address while the base is empty are returned as given.
     */
    public static String localUrl(String url) {
        String base = AppConfig.serverBase;
        if (base.isEmpty() || url.startsWith(base) || !(url.startsWith("http://") || url.startsWith("https://"))) return url;
        if (!base.endsWith("/")) base = base + "/";
        // The host ends at the first slash after "//". In the example above the search starts at
        // index 8, finds the slash at 12 and keeps "prog/a.php". An address with no path after the
        // host keeps nothing and yields the base alone.
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return base + (slash < 0 ? "" : url.substring(slash + 1));
    }

    /*
     * simule l'envoi d'un formulaire avec les parametres keynames=values
     */
    public static String postParams(String urlString, String[] keynames, String[] values) {
        // Always uses mode 2. A network failure gives an empty string with no dialog. A reply
        // carrying the server's error marker is shown to the user in a dialog and also becomes an
        // empty string.
        return postForm(urlString, "UTF-8", keynames, values, new int[]{2});
    }

    /*
     * simule l'envoi d'un formulaire avec les parametres keynames=values
     * analyse le resultat et affiche une boite de dialogue si besoin
     */
    public static String postForm(String urlString, String charset, String[] keynames, String[] values, int[] erreur) {
        // Start time, printed with the elapsed milliseconds when AppConfig.isHighContrast is set.
        Date date1 = new Date();

        // On entry, erreur[0] picks the dialogs: 1 shows one when the server cannot be reached, 2
        // shows the server's own error message, and any other value shows none. The slot is then
        // reset and reused for the outcome: 0 for success, 1 for network failure, 2 for an error
        // marker in the reply.
        boolean pasreseau = (erreur[0] == 1);
        boolean paserrorresulat = (erreur[0] == 2);
        erreur[0] = 0;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        URLConnection connection;

        InetAddress inetAddress = null;
        StringBuffer data = new StringBuffer();
        StringBuffer resu = new StringBuffer();

        try {
            // The local host address is sent as the ip field. If it cannot be resolved, the status
            // becomes 1 but the request still goes ahead. A later success does not clear that
            // status, so the call returns an empty string.
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            erreur[0] = 1;
            if (pasreseau) JOptionPane.showMessageDialog(null, Translator.translate("serveur_inconnu"));
        }
        try {
            // values must be at least as long as keynames. Each pair is URL-encoded as UTF-8, and
            // the pairs are joined with "&".
            if (keynames.length > 0) {
                data.append(URLEncoder.encode(keynames[0], "UTF-8") + "=" + URLEncoder.encode(values[0], "UTF-8"));
                for (int i = 1; i < keynames.length; i++) {
                    data.append("&" + URLEncoder.encode(keynames[i], "UTF-8") + "=" + URLEncoder.encode(values[i], "UTF-8"));
                }
            }
            // The ip field is always appended with a leading "&", so with no keys the body starts
            // with "&ip=". inetAddress + "" gives "null" when the lookup failed.
            data.append("&" + URLEncoder.encode("ip", "UTF-8") + "=" + URLEncoder.encode(inetAddress + "", "UTF-8"));
            // The address goes through localUrl first, so a configured server base redirects every
            // form post.
            URL url = new URL(localUrl(urlString));
            connection = url.openConnection();
            connection.setDoOutput(true);
            // Connecting is bounded at 30 seconds.
            connection.setConnectTimeout(30000);
            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(data.toString());
            writer.flush();

            // The reply is decoded with the caller's charset, while the request body is always
            // written as UTF-8. The reply is read one character at a time until end of stream.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            int val = reader.read();

            while (val >= 0) {
                resu.append((char) val);
                val = reader.read();
            }

        } catch (Exception e) {
            // Any exception, including an HTTP error status raised by getInputStream, counts as a
            // network failure and discards any partial reply text.
            erreur[0] = 1;
            if (pasreseau) JOptionPane.showMessageDialog(null, Translator.translate("serveur_inconnu"));
            resu.setLength(0);
        } finally {
            try {
                // Either stream is still null if the failure came before it was opened; the empty
                // catches absorb that and any close error.
                writer.close();
            } catch (Exception e) {
            }
            try {
                reader.close();
            } catch (Exception e) {
            }
        }

        // le serveur signale une erreur par ce marqueur suivi du message
        int indend0 = resu.indexOf("epsilonwriterspaceerror");
        // Status 2 is set unless a network failure was already recorded. Everything up to and
        // including the marker is dropped, leaving the server's message, which is then wrapped
        // into 100-character lines. For a 250-character message, newlines go in at index 100 and
        // then 201, giving lines of 100, 100 and 50 characters.
        if (indend0 >= 0) {
            if (erreur[0] == 0) erreur[0] = 2;
            resu.delete(0, indend0 + "epsilonwriterspaceerror".length());
            int cpt = 100;
            while (cpt < resu.length()) {
                resu.insert(cpt, '\n');
                cpt += 101;
            }
        }
        String resuString = resu.toString().trim();
        if (AppConfig.isHighContrast) {
            Date date2 = new Date();;
            System.out.println(urlString + " : " + (date2.getTime() - date1.getTime()) + "ms");
            System.out.println("resu=" + resuString);
        }
        // A network failure returns an empty string whatever the mode.
        if (erreur[0] == 1) return "";

        // Outside mode 2, a server error also returns an empty string, silently.
        if (!paserrorresulat) if (erreur[0] != 0) return "";

        // In mode 2 the server's message is shown in a dialog. A message starting with "#" is a
        // translation key and is looked up without its "#". The caller still gets an empty string.
        if ((paserrorresulat) && (indend0 >= 0)) {
            if ((resuString.startsWith("#"))) resuString = Translator.translate(resuString.substring(1));
            JOptionPane.showMessageDialog(null, Translator.translate("erreur").toUpperCase() + "\n" + resuString);
            return "";
        }
        // Only reached with status 0, so this is the trimmed reply of a successful request.
        return resuString;
    }

    /**
     * Maps a request name to its server script address. An unknown name prints a notice and yields
     * an empty string, which then cannot be opened as a URL, so postForm returns an empty string.
     */
    private static String endpointUrl(String requestname) {
        String urlString = "";
        if (requestname.equals("affichage")) urlString = "https://server.example/IoWriter/fluxxml/genereXMLIoW.php";
        else if (requestname.equals("mailrep")) urlString = "https://server.example/IoWriter/mailler/mailReponse.php";
        else if (requestname.equals("post")) urlString = "https://server.example/IoWriter/posterBD.php";
        else if (requestname.equals("recupAdresse"))
            urlString = "https://server.example/IoWriter/mailler/recupAdresse.php";
        else if (requestname.equals("verifUser"))
            urlString = "https://server.example/IoWriter/mailler/verifUser.php";
        else if (requestname.equals("usage")) urlString = "https://server.example/IoWriter/usage.php";
        else System.out.println("serveur non defini");
        return urlString;
    }

    public static String fetchReply(String idfichier) {
        String[] keynames = {"doc_id"};
        String[] values = {idfichier};
        // Asks the reply script about one document id; uses postParams, so a server error shows a
        // dialog.
        return ServerApi.postParams(endpointUrl("mailrep"), keynames, values);
    }

    public static void startPing(MathNode appli) {
        // The request runs on its own thread, so the caller does not wait for it; the
        // application's download address is passed as the name.
        new ConnectionPinger(AppConfig.buildDownloadUrl(appli)).start();
    }

    public static String fetchText(String urlString) {
        // Returns readUrl's text, so a failure also comes back as a string, starting with "µqError
        // ".
        return readUrl(urlString).toString();
    }

    /**
     * Reads a whole address as UTF-8 after localUrl rewriting. On any failure it does not throw:
     * the partial text is replaced by "µqError " and the exception message. VersionChecker tests
     * for that prefix.
     */
    public static StringBuffer readUrl(String urlString) {
        StringBuffer sbreponse = new StringBuffer();
        try (InputStream ins = new URL(localUrl(urlString)).openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "utf-8"))) {
            int charCode = reader.read();
            while (charCode >= 0) {
                sbreponse.append((char) charCode);
                charCode = reader.read();
            }
        } catch (Exception e) {
            sbreponse.setLength(0);
            sbreponse.append("µqError " + e.getMessage());
        }
        return sbreponse;
    }

    /**
     * The path sent is AppConfig.getBasePath() plus the relative chemin, encoded with
     * MathNode.encodeSimple. The answer counts as yes only when the reply starts with "true", so
     * the empty reply after any failure reads as false.
     */
    public static boolean fileExists(String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getBasePath() + chemin)};
        String resu = postParams(AppConfig.backupPath + "fileExists_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    public static boolean directoryExists(String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getBasePath() + chemin)};
        String resu = postParams(AppConfig.backupPath + "directoryExists_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    /**
     * Returns the server's raw reply, which is empty on failure.
     */
    public static String deleteFile(String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getBasePath() + chemin)};
        String resu = postParams(AppConfig.backupPath + "deleteFile_V1.php", keynames, values);
        return resu;
    }

    public static String countFiles(String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getBasePath() + chemin)};
        String resu = postParams(AppConfig.backupPath + "fileCount_V1.php", keynames, values);
        return resu;
    }

    public static int directorySize(String repRelatif, int borne) {
        String chemin;
        // repRelatif picks the path. "$%racine" means the user name alone, a "$%:" prefix means
        // the rest of the string as given, and anything else is appended to
        // AppConfig.getDefaultFileName().
        if (repRelatif.equals("$%racine")) {
            chemin = AppConfig.getUserName();
        }
        else if (repRelatif.startsWith("$%:")) {
            chemin = repRelatif.substring(3);
        }
        else{
            chemin = AppConfig.getDefaultFileName() + repRelatif;
        }
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(chemin)};
        String resu = postParams(AppConfig.backupPath + "directorySize_V1.php", keynames, values);
        return StringUtils.parseIntOrDefault(resu, 0, borne);
    }

    /**
     * Workspace requests take their base address from the caller rather than from
     * AppConfig.backupPath, and send the folder without the base path prefix.
     */
    public static String getWorkspaceAttributes(String base, String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(chemin)};
        String resu = postParams(base + "getWorkspaceAttributes_V1.php", keynames, values);
        return resu;
    }

    public static boolean setWorkspaceAttributes(String base, String rep, String titre, String published, String domain, String lang) {
        String[] keynames = {"chemin", "titre", "published", "domaine", "langue"};
        // Only the folder is encoded; title, published flag, domain and language go as plain form
        // text.
        String[] values = {MathNode.encodeSimple(rep), titre, published, domain, lang};
        String resu = postParams(base + "workspaceAttributes_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    /**
     * Calls postForm directly. With autonome the mode is 2 and a server error is shown in a
     * dialog; otherwise the mode is 0, which keeps every failure silent. Docroot goes through
     * AppConfig.withBasePath before rep is appended.
     */
    public static String deleteDir(String Docroot, String rep, boolean autonome) {
        String chemin = AppConfig.withBasePath(Docroot);
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(chemin + rep)};
        int[] erreur = new int[1];
        if (autonome) erreur[0] = 2;
        String resu = postForm(AppConfig.backupPath + "deleteDir_V1.php", "UTF-8", keynames, values, erreur);
        return resu;
    }

    public static String deleteMeta(String fichier) {
        String[] keynames = {"chemin", "fichier"};
        // Names the file's folder by AppConfig.getDefaultFileName(); the file name itself is sent
        // unencoded.
        String[] values = {MathNode.encodeSimple(AppConfig.getDefaultFileName()), fichier};
        String resu = postParams(AppConfig.backupPath + "deleteMeta_V1.php", keynames, values);
        return resu;
    }

    public static String deleteMetaDir(String chemin) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getDefaultFileName() + chemin)};
        String resu = postParams(AppConfig.backupPath + "deleteMetaDir_V1.php", keynames, values);
        return resu;
    }

    public static String writeFile(String dossier, String nom, String contenu) {

        // The folder goes through AppConfig.withBasePath. Folder and name are encoded, while the
        // content is sent as plain form text.
        String chemin = AppConfig.withBasePath(dossier);
        String[] keynames = {"chemin", "fichier", "contenu"};
        String[] values = {MathNode.encodeSimple(chemin), MathNode.encodeSimple(nom), contenu};
        String resu = postParams(AppConfig.backupPath + "writeFile_V1.php", keynames, values);
        return resu;
    }

    public static int getSessionNumber(String chemin, String nom, String user) {
        String[] keynames = {"chemin", "fichier", "userId"};
        // chemin and nom are sent as given, without the base path prefix that writeFile adds.
        String[] values = {MathNode.encodeSimple(chemin), MathNode.encodeSimple(nom), user};
        String res = postParams(AppConfig.backupPath + "get_session_number_V1.php", keynames, values);
        return StringUtils.parseIntOrDefault(res, 0, 0);
    }

    public static String listFilesAndDirs(String chemin) {
        String chemins = AppConfig.withBasePath(chemin);
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(chemins)};
        int[] erreur = new int[1];
        // Mode 0: neither network nor server errors raise a dialog, and both return an empty
        // string.
        String resu = postForm(AppConfig.backupPath + "listFilesAndDir_V1.php", "UTF-8", keynames, values, erreur);
        return resu;
    }

    public static boolean makeDir(String repertoire) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(AppConfig.getBasePath() + repertoire)};
        String resu = ServerApi.postParams(AppConfig.backupPath + "mkdir_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    public static String writeImage(EditorBlock bloc, String nom, String contenu) {
        String chemin = AppConfig.withBasePath(bloc.name);
        // The current theme names the image subfolder inside the block's folder. The image name
        // and content go unencoded.
        String repertoireimage = AppConfig.currentTheme;
        String[] keynames = {"chemin", "repertoireimage", "fichier", "contenu"};
        String[] values = {MathNode.encodeSimple(chemin), MathNode.encodeSimple(repertoireimage), nom, contenu};
        String resu = postParams(AppConfig.backupPath + "writeImage_V1.php", keynames, values);
        return resu;
    }

    public static String setMeta(boolean longueurfixe, String chemin, String fichier, String taille, String titre, String appli, String statut, String arg) {
        // chemin is resolved by AppConfig.fileNameOrDefault, and that resolved value is what the
        // method returns; the server's reply is discarded. Unless longueurfixe is set, a drive
        // prefix is stripped from fichier.
        chemin = AppConfig.fileNameOrDefault(chemin);
        if (!longueurfixe) fichier = StringUtils.stripDrivePrefix(fichier);
        String[] keynames = {"chemin", "fichier", "taille", "titre", "appli", "statut", "arg"};
        String[] values = {
                MathNode.encodeSimple(chemin),
                fichier,
                taille,
                titre,
                appli,
                statut,
                arg};
        postParams(AppConfig.backupPath + "setMeta_V2.php", keynames, values);
        return chemin;
    }

    public static String getMeta(String chemin, String fichier) {
        chemin = AppConfig.fileNameOrDefault(chemin);

        String[] keynames = {"chemin", "fichier"};
        String[] values = {
                MathNode.encodeSimple(chemin),
                fichier};
        String resu = postParams(AppConfig.backupPath + "getMeta_V1.php", keynames, values);
        return resu;
    }

    public static String getFileInfo(String chemin, String fichier) {
        chemin = AppConfig.fileNameOrDefault(chemin);
        // An empty fichier asks about the folder itself. The last character of chemin, expected to
        // be a slash, is dropped. The folder then becomes fichier with a slash, and its parent
        // becomes chemin. chemin must be non-empty here, or substring throws.
        if (fichier.isEmpty()) {
            String sansslash = chemin.substring(0, chemin.length() - 1);
            fichier = StringUtils.stripDrivePrefix(sansslash) + '/';
            chemin = StringUtils.getParentPath(sansslash) + '/';
        }
        String[] keynames = {"chemin", "fichier"};
        String[] values = {
                MathNode.encodeSimple(chemin),
                fichier};
        String resu = postParams(AppConfig.backupPath + "getFileInfo_V2.php", keynames, values);
        return resu;
    }

    public static String getWorkspaceUsers(String base, String rep) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(rep)};
        String resu = postParams(base + "getWorkspaceUsers_V1.php", keynames, values);
        return resu;
    }

    public static boolean addWorkspaceUser(String base, String rep, String user, String roles) {
        String[] keynames = {"chemin", "_username", "role"};
        // User names, and in login and updatePassword also passwords, pass through
        // StringUtils.encodeNibbles and then MathNode.encodeSimple before posting. The account
        // calls below do the same.
        String[] values = {MathNode.encodeSimple(rep), MathNode.encodeSimple(StringUtils.encodeNibbles(user)), roles};
        String resu = postParams(base + "addWorkspaceUser_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    public static boolean removeWorkspaceUser(String base, String rep, String user) {
        String[] keynames = {"chemin", "_username"};
        String[] values = {MathNode.encodeSimple(rep), MathNode.encodeSimple(StringUtils.encodeNibbles(user))};
        String resu = postParams(base + "delWorkspaceUser_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    public static boolean isLogin(String base, String login) {
        String[] keynames = {"_username"};
        String[] values = {MathNode.encodeSimple(StringUtils.encodeNibbles(login))};
        String resu = postParams(base + "isLogin_V1.php", keynames, values);
        return (resu.startsWith("true"));
    }

    public static String updateLastReception(String conId, String date) {
        String[] keynames = {"userId", "conId", "date"};
        // Identifies the user by AppConfig.secondaryLogin rather than by a parameter; the date is
        // sent as given.
        String[] values = {MathNode.encodeSimple(StringUtils.encodeNibbles(AppConfig.secondaryLogin)), MathNode.encodeSimple(StringUtils.encodeNibbles(conId)), date};
        String resu = postParams(AppConfig.backupPath + "updateLastReception_V1.php", keynames, values);
        return resu;
    }

    public static String getAlert(String lang) {
        String[] keynames = {"lang"};
        String[] values = {lang};
        String resu = postParams(AppConfig.backupPath + "alerte_V1.php", keynames, values);
        // An empty reply, including the one after a failure, and the reply "ok" both mean there is
        // no alert; any other text is the alert.
        if ((resu.equals("")) || resu.equals("ok")) {
            resu = "";
        }

        return resu;
    }

    public static String login(MathNode appli, String username, String password, boolean talk) {
        String[] keynames = {"_username", "_password", "appli"};
        String[] values = {MathNode.encodeSimple(StringUtils.encodeNibbles(username)), MathNode.encodeSimple(StringUtils.encodeNibbles(password)), AppConfig.buildDownloadUrl(appli)};
        int[] erreur = {0};
        // With talk the mode is 2 and a server error is shown; otherwise failures stay silent.
        if (talk) erreur[0] = 2;
        String resu = postForm(AppConfig.backupPath + "loginEpsilon_V3.php", "UTF-8", keynames, values, erreur);
        // Any non-empty reply sets AppConfig.isAdvancedMode. The attempt and its reply are then
        // logged at level 1.
        if (!resu.equals("")) AppConfig.isAdvancedMode = true;
        AppConfig.logDebug(1, AppConfig.backupPath + "loginEpsilon_V3.php" + " login=" + username + " parle=" + talk + " resu=" + resu);
        return resu;
    }

    public static String updateUser(MathNode appli, String username, String nom, String prenom, String description) {
        String[] keynames = {"_username", "lastname", "firstname", "description"};
        String[] values = {MathNode.encodeSimple(StringUtils.encodeNibbles(username)), nom, prenom, StringUtils.escapeSingleQuotes(description)};
        // Mode 2 is fixed, so a server error always shows a dialog. Single quotes in the
        // description are escaped, while the names go unencoded.
        int[] erreur = {2};
        String resu = postForm(AppConfig.backupPath + "maj_user_V1.php", "UTF-8", keynames, values, erreur);
        return resu;
    }

    public static String updatePassword(MathNode appli, String username, String password) {
        String[] keynames = {"_username", "_password"};
        String[] values = {MathNode.encodeSimple(StringUtils.encodeNibbles(username)), MathNode.encodeSimple(StringUtils.encodeNibbles(password))};
        int[] erreur = {2};
        String resu = postForm(AppConfig.backupPath + "maj_pass_V1.php", "UTF-8", keynames, values, erreur);
        return resu;
    }

    public static String getOwnerInfo(String base, String proprio) {
        String[] keynames = {"id"};
        String[] values = {proprio};
        String resu = postParams(base + "ownerInfo_V1.php", keynames, values);
        return resu;
    }

    public static String getWorkspaceInfo(String base, String rep) {
        String[] keynames = {"chemin"};
        String[] values = {MathNode.encodeSimple(rep)};
        String resu = postParams(base + "workspaceInfo_V1.php", keynames, values);
        return resu;
    }

    public static MathNode connectToSite() {
        String[] keynames = {};
        String[] values = {};
        // No fields are passed, so the body holds only the ip field.
        String res1 = postParams(AppConfig.downloadUrl + "epsilonwriterinfo.php", keynames, values);
        String resu = AppConfig.normalizeUrl(res1);
        AppConfig.logDebug(2, "bonSite resu=" + resu);

        // An empty normalized reply, including after a network failure, clears AppConfig.cachePath
        // and yields labelFalse.
        if (resu.equals("")) {
            AppConfig.cachePath = "";
            return LabelKeys.labelFalse;
        }
        else {
            // If the reply's megaversion is at most 2, the whole reply is kept in cachePath,
            // url_php becomes AppConfig.backupPath and url_site becomes profileDirectory. In this
            // class backupPath is assigned only here. A megaversion of 3 fails 2 >= 3, so
            // cachePath is cleared and the result is labelBad.
            if (2 >= StringUtils.parseInt(StringUtils.getValueBetween(resu, "megaversion", "|", "="))) {
                AppConfig.cachePath = resu;
                AppConfig.backupPath = StringUtils.getValueBetween(resu, "url_php", "|", "=");
                AppConfig.profileDirectory = StringUtils.getValueBetween(resu, "url_site", "|", "=");
                return LabelKeys.labelTrue;
            }
        }
        AppConfig.cachePath = "";
        return LabelKeys.labelBad;
    }

    public static Image getImage(String nature, String fichier) {
        String rep = "";
        // Only "photo" and "pub" are accepted; any other nature returns null before any request is
        // made.
        if (nature.equals("photo")) {
            rep = "photo/";
        } else if (nature.equals("pub")) {
            rep = "pub/";
        } else return null;
        BufferedImage img = null;
        URLConnection connection;
        try {
            // Downloads from AppConfig.profileDirectory plus the subfolder and fichier, and
            // returns null if the image cannot be fetched or read.
            String urlString = AppConfig.profileDirectory + rep + fichier;
            connection = new URL(localUrl(urlString)).openConnection();
            try (InputStream in = connection.getInputStream()) {
                img = ImageIO.read(in);
            }
        } catch (Exception e) {
            return null;
        }
        // A copy is saved as JPEG under a local folder named after nature. If fichier would
        // resolve outside that folder, for example by climbing through "..", the image is returned
        // without being saved.
        String dossier = AppConfig.logFile + AppConfig.baseUrl + nature + AppConfig.baseUrl;
        String chemin = dossier + StringUtils.normalizeSeparators(fichier);
        if (!isInsideFolder(dossier, chemin)) return img;
        File file = new File(StringUtils.getParentPath(chemin));
        // Missing parent folders are created first. A save failure is printed, and the downloaded
        // image is still returned.
        if (!file.isDirectory()) file.mkdirs();
        file = new File(chemin);
        try {
            file.createNewFile();
            ImageIO.write(img, "jpg", file);
            if (fichier.indexOf("exist") > 0) connection.setConnectTimeout(30 * 1000);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println("chemin : " + chemin);
        }
        return img;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The separator appended to
     * the base keeps a sibling such as "photo2" from passing as inside "photo". Any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String dossier, String chemin) {
        try {
            String base = new File(dossier).getCanonicalPath();
            String cible = new File(chemin).getCanonicalPath();
            String prefixe = base.endsWith(File.separator) ? base : base + File.separator;
            return cible.startsWith(prefixe);
        } catch (IOException e) {
            return false;
        }
    }

    public static Image loadImage(String chemin) {
        BufferedImage img = null;

        InputStream is = null;
        URLConnection connection;
        try {
            // Turns off ImageIO's disk cache so the stream is decoded in memory; this setting
            // applies to ImageIO as a whole.
            ImageIO.setUseCache(false);
            connection = new URL(localUrl(chemin)).openConnection();
            is = connection.getInputStream();
            img = ImageIO.read(is);
        } catch (Exception e) {
            // Any failure prints the message and yields null; the finally block closes the stream
            // whenever it was opened.
            System.out.println("ERREUR Chargement Image" + e.getMessage());
            img = null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
        return img;
    }

    public static String uploadImage(String num1, String num2, String contenu) {
        // Content longer than AppConfig.maxTextLength is not sent: AppConfig.selectionStart is
        // incremented and an empty string is returned.
        if (contenu.length() > AppConfig.maxTextLength) {
            AppConfig.selectionStart++;
            return "";
        }
        String urlString = "https://server.example/prog/writeImageDepot.php";
        String[] keynames = {"num1", "num2", "contenu"};
        // Both numbers are encoded, while the content goes as plain text through postParams.
        String[] values = {MathNode.encodeSimple(num1), MathNode.encodeSimple(num2), contenu};
        return postParams(urlString, keynames, values);
    }

}
