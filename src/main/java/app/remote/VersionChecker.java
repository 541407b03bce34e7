/*
 * Background thread that fetches a remote text and, unless the text is empty or carries readUrl's
 * error prefix, stores it in AppConfig.lastError and sets isModified.
 */
package app.remote;

import app.calc.AppConfig;

public class VersionChecker extends Thread{
    String versionUrl="https://server.example/download/info/DerniereVersion.txt";
    @Override
    public void run()
    {
        String localSum=ServerApi.fetchText(versionUrl);
        if ((!localSum.isEmpty()) && (!localSum.startsWith("µqError"))){
            AppConfig.lastError=localSum;
            AppConfig.isModified=true;
        }

    }
}
