/*
 * Turns a name entry into display text. The get methods read each field either by position from a
 * Cell list or by attribute lookup on other nodes. formatLabel and formatDetailed pass those
 * fields into compose, which orders two name parts by the shared firstNameFirst flag and adds
 * optional bracketed and status parts.
 */
package app.command;

import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;

/**
 * Formats the names of the persons found in a name entry.
 */
public class NameFormatter {
    /**
     * Read by every compose call: when true the firstName argument comes first, e.g. ("Ann","Lee")
     * gives "Ann Lee", otherwise "Lee Ann".
     */
    public static boolean firstNameFirst = true;

    /**
     * Formats the name of an entry without prefix, e-mail and status.
     */
    public static String formatLabel(MathNode intitule) {
        String lastName = getLastName(intitule);
        // An empty last name falls back to the first field, so an entry with only that field still
        // shows a name.
        if (lastName.equals("")) {
            lastName = getFirstName(intitule);
        }
        String email = "";
        final String prefix = "";
        // With empty prefix and status, compose adds no bracket or status suffix, leaving just the
        // two name parts.
        return compose(prefix, lastName, getSubtitle(intitule),
            email, "");
    }

    /**
     * Formats full names, i.e., including prefix and status.
     */
    public static String compose(String prefix, String firstName, String lastName,
                   String emailTree, String status) {
        // trim drops the joining space when one part is empty, e.g. ("Ann","") gives "Ann".
        String r = (firstNameFirst ?
            (firstName + " " + lastName).trim()
            : (lastName + " " + firstName).trim());
        if (!prefix.equals("")) {
            String Email = emailTree.trim();
            r += " (" + prefix + " - " + Email + ")";
        }
        // Only "0", "1" and "2" add a suffix; any other status, empty included, adds nothing.
        if (status.equals("0")) {
            r += " - Inscrit";
        } else if (status.equals("1")) {
            r += " - En ligne";
        } else if (status.equals("2")) {
            r += " - Non inscrit";
        }
        return r.trim();
    }

    public static String formatDetailed(MathNode intitule) {
        // The first field goes in as prefix and the status as emailTree, so a non-empty first
        // field gives "last subtitle (first - status)".
        return compose(
            getFirstName(intitule),
            getLastName(intitule),
            getSubtitle(intitule),
            getStatus(intitule),
            "");
    }

    public static MathNode getFirstField(MathNode intitule) {
        if (intitule instanceof Cell) {
            // Cell entries are read by position: 1 first field, 2 last name, 3 subtitle, 5 status.
            return Cell.nth(intitule, 1);
        } else {
            return MathNode.getAttributeNode(intitule, (Object) LabelKeys.labelUsername);
        }
    }
    public static String getFirstName(MathNode intitule) {
        return MathNode.toTrimmedString(getFirstField(intitule)).trim();
    }
    public static String getLastName(MathNode intitule) {
        if (intitule instanceof Cell) {
            return MathNode.toTrimmedString(Cell.nth(intitule, 2)).trim();
        } else {
            return MathNode.getAttributeString(intitule, (Object) LabelKeys.labelLastName).trim();
        }
    }
    public static String getSubtitle(MathNode intitule) {
        if (intitule instanceof Cell) {
            String mail = MathNode.toTrimmedString(Cell.nth(intitule, 3)).trim();
            // A value ending in "---" counts as no subtitle.
            if (mail.endsWith("---")) return "";
            return mail;
        } else {
            return MathNode.getAttributeString(intitule, (Object) LabelKeys.labelFirstName).trim();
        }
    }
    public static String getStatus(MathNode intitule) {
        if (intitule instanceof Cell) {
            return MathNode.toTrimmedString(Cell.nth(intitule, 5)).trim();
        } else {
            return MathNode.getAttributeString(intitule, (Object) LabelKeys.labelEmail).trim();
        }
    }
}
