/*
 * Builds an identifier from the current time and date as HHmmssddMMyyyy digits, followed by a
 * random number from 1 to 10000.
 */
package app.remote;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UniqueIdGenerator {

    private static int counter = 0;

    public static String generateId() {
        String maintenant = (new SimpleDateFormat("HHmmssddMMyyyy")).format(new Date());
        final int hasard = (int) ((Math.random() * 10000) + 1);
        String id = maintenant + hasard;
        return id;
    }

}
