package app.command;

import app.calc.Translator;
import app.text.Dialogs;
import java.awt.Desktop;
import java.net.URI;

/**
 * The class of actions that open the user's mail client.
 */
public class MailLauncher {
    private static String emailScript = "Get40emailsEtab.php";

    /**
     * Opens the mail client with the given subject and body.
     */
    public static void sendMail(String sujet, String body) {
        // Subject and body are inserted as they are. An "&" inside either one would start a new
        // field of the mailto query.
        openMailClient("?subject=" + sujet + "&body=" + body);
    }

    /**
     * Opens the mail client with a mailto URI built from the given part; shows a message if
     * the client cannot be opened.
     */
    public static void openMailClient(String comment) {
        Object e = null;
        // When mail is unsupported, nothing happens and no message is shown. The message appears
        // only when opening the client fails.
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            try {
                URI uri = new URI("mailto", comment, null);
                Desktop.getDesktop().mail(uri);
            } catch (Exception ex) {
                Dialogs.showMessage(null, Translator.translate("CollerDansMailer"));
            }
        }
    }

}
