package app.calc;

import app.editor2.EditorBlock;
import app.i18n.Messages;
import app.layout.Cell;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.StyleCodes;
import app.text.StringUtils;

import java.util.ArrayList;

public class Translator {

// Translates interface strings by key, either from the loaded language lines in "settings"
// or, when no language file is set, from the built-in Messages.

public static String frenchName = "Français (incorporé)";
public static String englishName = "English (built-in)";

public static int counter;

/**
 * Lines of the loaded language file, each "key=value". findSettingValue scans them in order, so
 * for a duplicated key the first line wins.
 */
public static ArrayList settings;
static {
	Translator.counter = 0;
	Translator.settings = new ArrayList();
}

public static String languageFileName(final MathNode mathNode) {
	// Get the name of the language file set in the parameters
	return MathNode.toTrimmedString(CalcResolver.applyParam(mathNode, "fichier_langue"));
}

/**
 * When isValApp holds, the label drops the built-in suffix.
 */
public static String frenchLabel(final MathNode mathNode) {
	if (AppConfig.isValApp(mathNode)) return "Français"; else
	return frenchName;
}

/**
 * When isValApp holds, the label drops the built-in suffix.
 */
public static String englishLabel(final MathNode mathNode) {
	if (AppConfig.isValApp(mathNode)) return "English"; else
	return englishName;
}

/**
 * With no home editor instance, the lookup runs with a null node.
 */
public static String translate(final String key) {
	// Build messages from the given keys
	return translateText(((EditorBlock.homeInstance == null) ? null : EditorBlock.homeInstance.rootElement), key);
}

public static String translateText(final MathNode mathNode, final String s) {
	// Parse the key, build each message, and then separates them with 'space'
	return translateFormatted(mathNode, s, false);
}

public static String translateCompact(final String s) {
	// Like translate(), but a ctrl+ shortcut label is only removed when the text holds another one after it
	return translateFormatted(((EditorBlock.homeInstance == null) ? null : EditorBlock.homeInstance.rootElement), s, true);
}

/**
 * b is the compact mode of translateCompact, and is only passed on to removeCtrlShortcut.
 */
private static String translateFormatted(final MathNode mathNode, String s, final boolean b) {
	// Establish the basic value depending on whether the keys are separated or not
	if (s == null) return "";
	String parseSplit;
	// A key holding '¤' is a list of keys, each translated on its own.
	if (s.indexOf('¤') < 0) parseSplit = translateEntry(mathNode, s); else
	parseSplit = translateSplit(mathNode, s, '¤');

	// Finding and replacing ctrl+ shortcut labels, except for the "ctrl_clic" key
	if (!s.equals("ctrl_clic")) parseSplit = removeCtrlShortcut(parseSplit, b);

	return parseSplit;
}

public static String translateSplit(final MathNode mathNode, final String s, final char c) {
	// If null, return an empty string
	if (s == null) return "";

	String trim = s.trim();
	String s2 = "";
	// Only the whole string is trimmed, so pieces keep their inner spaces. Each result gets a
	// trailing space, the last one included: "a¤b" gives the translation of a, a space, the
	// translation of b and a space. An empty piece between two '¤' adds just a space.
	while (trim.length() > 0) {
		final int index = trim.indexOf(c);
		String s3;
		if (index < 0) {
			s3 = translateEntry(mathNode, trim);
			trim = "";
		} else {
			s3 = translateEntry(mathNode, trim.substring(0, index));
			trim = trim.substring(index + 1);
		}
		s2 = s2 + s3 + " ";
	}

	return s2;
}

public static String translateEntry(final MathNode mathNode, final String s) {
	// If what is provided is already what we need
	if (s == null || s.equals("")) return "";
	// A leading '!' marks literal text: "!Hello" returns "Hello" untranslated.
	if (s.charAt(0) == '!') return s.substring(1);

	// Retrieve current message value
	String s2 = lookupText(mathNode, s);

	// Removes the first remaining "^1"
	int index = s2.indexOf("^1");
	// Only the first "^1" is dropped. translateWithParam is the path that fills it instead.
	if (index >= 0) s2 = s2.substring(0, index) + s2.substring(index + 2, s2.length());

	// If string empty, then return initial s with Ctrl+ replaced
	if (s2.equals("")) return replaceCtrlWithCmd(s);

	// Else return the built message
	return s2;
}

public static String lookupText(final MathNode mathNode, final String s) {
	// Look up the loaded translation, falling back to Messages when a language file is set
	String fetchRawText = fetchRawText(mathNode, s);
	// When a language file is set but lacks the key, the built-in message is used. With no file,
	// fetchRawText has already read Messages.
	if (fetchRawText.equals("") && !languageFileName(mathNode).equals("")) fetchRawText = Messages.getMessage(s);

	// Replace the upcoming ctrl shortcut
	fetchRawText = replaceCtrlWithCmd(fetchRawText);

	// Return the built message with ctrl+ replaced where needed
	return fetchRawText;
}

private static String replaceCtrlWithCmd(String s) {
	// If the flag is set, replace "ctrl" of "ctrl+" with "⌘"
	if (AppConfig.isPremium) {
		final String lowerCase = s.toLowerCase();
		int index = lowerCase.indexOf("ctrl+");
		if (index >= 0) {
			String s2 = "⌘"; // unicode character
			s = s.substring(0, index) + s2 + s.substring(index + 4, s.length());
		}
	}
	return s;
}

private static String removeCtrlShortcut(final String original, final boolean removeIf2) {
	// Find if "ctrl+" (or its replacement) exists to be removed
	final String s = replaceCtrlWithCmd("ctrl+");
	String original2 = original;
	final String s2 = original2.toLowerCase();
	final int index = s2.indexOf(s);
	if (index < 0) return original2; // Ctrl not found

	// Check for remove condition and existence of another ctrl+ if yes
	if (removeIf2 && s2.indexOf(s, index + 2) < 0) return original;

	// Remove the ctrl+...
	int i = index - 1;
	// Spaces just before the marker are dropped with it.
	while (i >= 0) {
		if (original.charAt(i) != ' ') break;
		i--;
	}

	String substring;
	if (i < 0) substring = ""; else
	substring = original.substring(0, i + 1);

	// Cuts the marker plus the one character after it, the shortcut key: "Copy ctrl+C now" becomes
	// "Copy now".
	String substring2 = original.substring(index + s.length() + 1, original.length());
	return substring + substring2;
}

private static String fetchRawText(final MathNode mathNode, final String s) {
	// Parse the setting value for the key and return its text, trimmed
	if (s == null || s.equals("")) return ""; else {
		MathNode mathNode2 = parseComponent(mathNode, s);
		if (mathNode2 == null) return "";

		return MathNode.toTrimmedString(mathNode2).trim();
	}
}

public static MathNode parseComponent(final MathNode mathNode, final String s) {
	// Get initial setting value
	final String trim = findSettingValue(mathNode, s).trim();
	// An empty setting gives null, which fetchRawText turns into "".
	if (trim.equals("")) return null;

	// Plain text is parsed as a paragraph, "<Eps8" or "<math>" content directly
	if (trim.indexOf("<Eps8") < 0 && trim.indexOf("<math>") < 0)
		return MathNode.parseParagraph(null, trim, true, true, "", new Cell(200, 65));
	return MathNode.parseDefault(trim, true);
}

public static String stripLabelMarkers(String substring) { // Drop a short prefix ending in '|' and anything from '¶' on
	// If "|" in the first 10 characters, then cut the string with it and keep the string on the right
	final int index = substring.indexOf("|");
	// Only a '|' at index 0 to 10 counts: "ab|Hello¶note" gives "Hello".
	if (index >= 0 && index <= 10) substring = substring.substring(index + 1);

	// Keep only what comes before "¶" if it exists
	final int index2 = substring.indexOf("¶");
	if (index2 >= 0) substring = substring.substring(0, index2);

	return substring;
}

public static String findSettingValue(final MathNode mathNode, final String str) { // Look for line "str=" and return that part of the line
	// Without a language file, use the built-in messages
	if (languageFileName(mathNode).equals("")) return Messages.getMessage(str);

	// Search and display value after "="
	final String s = str + "=";
	for (int i = 0; i < Translator.settings.size(); i++) {
		final String s2 = (String) Translator.settings.get(i);
		// The line must start with "key=", so "key" does not match a "keyX=" line. Double quotes
		// become single quotes after the markers are stripped.
		if (s2.startsWith(s)) return StringUtils.replaceChar(stripLabelMarkers(s2.substring(s.length())), '\"', '\'');
	}
	return "";
}

public static String translateWithInt(final MathNode mathNode, final String key, final int i) {
	// Build message with ^1 replaced by an integer
	return translateWithParam(mathNode, key, "" + i);
}

public static String translateWithComponent(final MathNode mathNode, final String key, final MathNode mathNode2) {
	// Build message with ^1 replaced by a MathNode
	return translateWithParam(mathNode, key, MathNode.toParenString(mathNode2));
}

public static String translateWithParam(final MathNode mathNode, final String key, final String str) {
	// Build message by replacing ^1 with given param
	return replacePlaceholder(lookupText(mathNode, key), "^1", str);
}

public static String replacePlaceholder(String s, final String s2, final String s3) { // Replace marker s2 by s3 at most 6 times
	// Replace s2 with s3 in the given string s
	for (int i = 0; i < 6; i++) {
		final int index = s.indexOf(s2);
		if (index < 0) return s;
		s = s.substring(0, index) + s3 + s.substring(index + 2, s.length());
	}
	return s;
}

public static MathNode buildLabel(final MathNode mathNode, final MathNode mathNode2, final MathNode mathNode3, final boolean b, final boolean b2) {
	// Wrap the label built by buildLabelComponent()
	return LayoutBlock.wrapNode(buildLabelComponent(mathNode, mathNode2, mathNode3, b, b2), LayoutBlock.defaultPage, false);
}

public static MathNode buildLabelComponent(final MathNode mathNode, final MathNode mathNode2, final MathNode mathNode3, final boolean b, final boolean b2) {
	// Retrieve last message value
	String s = lookupText(mathNode, MathNode.toTrimmedString(mathNode2)).trim();
	// A missing translation shows as "???" rather than as an empty label.
	if (s.isEmpty()) s = "???";

	// Parse the built message
	MathNode modifiedParagraph = MathNode.parseParagraph(null, s, true, true, "", LayoutBlock.defaultPage);

	// Replace ^1 with the given node
	modifiedParagraph = LayoutBlock.replaceChild(modifiedParagraph, "^1", mathNode3);

	// Apply the requested styles
	if (b) modifiedParagraph = StyleCodes.boldStyle(modifiedParagraph);
	if (b2) modifiedParagraph = StyleCodes.centerOnly(modifiedParagraph);
	return modifiedParagraph;
}

public static String getSpecialValue(final MathNode mathNode, final String s) { // Retrieve the settings that need a computation depending on existing ones
	if (s.equals("@site")) return translateEntry(mathNode, "site") + " : " + AppConfig.profileDirectory;
	if (s.equals("@nomOuPseudo")) {
		if (AppConfig.hasPrimaryLogin()) return translateEntry(mathNode, "je_suis") + " " + AppConfig.sessionToken + " (" + translateEntry(mathNode, "pseudo") + ")"; else
		if (AppConfig.hasSecondaryLogin()) return translateEntry(mathNode, "je_suis") + " " + AppConfig.serverId;
	}

	return "";
}
}
