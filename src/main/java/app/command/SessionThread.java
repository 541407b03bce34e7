/*
 * Runs on a background thread to re-check the server session. checkLogout reads the server alert
 * for the block's language and sets AppConfig.isSynced and lastSessionId. run compares isSynced
 * before and after that check: when the flag turns on it runs the "deconnexion" command, and when
 * the flag changes either way it refreshes the home block or reloads the explorer. It clears
 * isGuest in every case.
 */
package app.command;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.remote.ServerApi;

public class SessionThread extends Thread {

	private EditorBlock app;

	public SessionThread(EditorBlock app) {
		this.app = app;
	}

	@Override
	public void run() {
		boolean sync = AppConfig.isSynced;
		EditorBlock current = app.context.getSelection();
		checkLogout(current);
		if (!sync && AppConfig.isSynced) {
			new CommandHandler(current, "deconnexion", "", "", 0, 0).processCommand();
		}
		// True exactly when the flag changed, in either direction.
		if ((!sync && AppConfig.isSynced) || (sync && !AppConfig.isSynced)) {
			if (current.isBlockElement())  {
				HomePanel.refreshHome(current, false, true);
			} else if (current.elementName.equals("explorateur")) {
				Explorer.reload(current);
			}
		}
		AppConfig.isGuest = false;
	}
	

	public static boolean checkLogout(EditorBlock appBloc) {
		String response = ServerApi.getAlert(CalcResolver.evaluateString(appBloc, "langue_iso")).trim();
		String logoutURLPrefix = "deconnexion|";
		
		// An alert such as "deconnexion|abc" sets lastSessionId to "abc" and marks the session
		// synced; any other reply clears both.
		if (response.startsWith(logoutURLPrefix)) {
			AppConfig.lastSessionId = response.substring(logoutURLPrefix.length());
			AppConfig.isSynced = true;
		} else {
			AppConfig.lastSessionId = "";
			AppConfig.isSynced = false;
		}
		return AppConfig.isSynced;
	}

}
