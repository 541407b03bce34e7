/*
 * Background thread that posts a fixed version number and an application name to the server once;
 * in kiosk mode the name is always "dme".
 */
package app.remote;

import app.calc.AppConfig;

public class ConnectionPinger extends Thread {

    String appName;

    public ConnectionPinger(String appName) {
        if (AppConfig.isKioskMode) {
            this.appName = "dme";
        } else {
            this.appName = appName;
        }
    }

    @Override
    public void run() {
        ServerApi.postParams(
                "https://server.example/prog/epsi_connexion.php",
                new String[]{"version", "appli"},
                new String[]{"1", appName});
    }

}
