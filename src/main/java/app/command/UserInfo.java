package app.command;

import app.layout.MathNode;

/**
 * Labels of the connected user, from the user entry of the server's reply.
 */
public class UserInfo {
    /** The name shown for the user. */
    public static String displayName(MathNode user) {
        return NameFormatter.formatLabel(user);
    }

    /** The banner text of the explorer header; empty before a user is known. */
    public static String title(MathNode user) {
        if (user == null) {
            return "";
        }
        return NameFormatter.formatLabel(user);
    }
}
