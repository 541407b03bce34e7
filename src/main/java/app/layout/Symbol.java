/*
 * Interns symbol texts in a fixed-size hash table, so that each distinct text maps to one Symbol
 * object and symbols can be compared by reference. initialize must run before any of, ofEscaped or
 * intern call, since intern indexes the table directly; it also pre-interns the digit symbols held
 * in zero to four. Each bucket is a chain linked through the inherited parent field, and each
 * symbol's bucket index is kept in rows. parseFrom reads a possibly quoted or escaped token and
 * returns a numeric node or an interned symbol, while appendQuoted and escape write text back with
 * backslashes and quotes.
 */
package app.layout;

import app.text.Dialogs;
import app.text.StringUtils;

public final class Symbol extends Value {

	protected java.lang.String text;

// ***********************************************************************
//				MEMBRES STATIQUES
// ***********************************************************************

	private static int tableSize = 1339; // taille de la table de hachage
	private static Symbol[] table;
	private static boolean initialized = false;

	public static String textOf(MathNode expr) {
		if (expr instanceof Symbol) return ((Symbol)expr).text;
		return "";
	}

	public static java.lang.String specialChars = "\\\" '({[]})`";
	public static java.lang.String escapeChars = "\\\"{[]}`";

	public static boolean warnOnGuillemet = true;

// ***********************************************************************
//				MISE EN ORDRE
// ***********************************************************************

@Override
public boolean isLessThan(MathNode x) {
	// Order across node kinds: a CachedNumber never sorts after a symbol, and a symbol sorts
	// before a FormulaParser or any other non-symbol node.
	if (x instanceof CachedNumber) return false;
	if (x instanceof FormulaParser) return true;
	if (!(x instanceof Symbol)) return true;
	return naturalLess(text, ((Symbol)x).text);
}

/** compares texts case-insensitively; runs of digits are compared
* by their numeric value, then by their number of digits.
*/
public static boolean naturalLess(java.lang.String s, java.lang.String t) {
	java.lang.String s1 = s.toLowerCase();
	java.lang.String t1 = t.toLowerCase();
	int i = 0, j = 0;
	int s_len = s1.length(), t_len = t1.length();
	int numericValueS, numericValueT;
	int digitCountS, digitCountT;
	while (i < s_len && j < t_len) {
	// compare digits
	if (Character.isDigit(s1.charAt(i)) && Character.isDigit(t1.charAt(j))) {
	// Each digit run's value comes from parseIntOrDefault at the run start; the loop below then
	// only advances past the run and counts its digits.
	numericValueS = StringUtils.parseIntOrDefault(s1, i, 0);
	digitCountS = 0;
	while (i < s_len && Character.isDigit(s1.charAt(i))) {
		i++;
		digitCountS++;
	}
	numericValueT = StringUtils.parseIntOrDefault(t1, j, 0);
	digitCountT = 0;
	while (j < t_len && Character.isDigit(t1.charAt(j))) {
		j++;
		digitCountT++;
	}
	// Differing values decide the order by value, so with a lower-case common prefix "a2" sorts
	// before "a10".
	if (numericValueS != numericValueT) {
		if (numericValueS < numericValueT) return true;
		return false;
	}
	// Equal values but different widths, as in "7" against "07", put the shorter run first.
	if (digitCountS != digitCountT) {
		if (digitCountS < digitCountT) return true;
		return false;
	}
// end of compare digits with numeric values
} else {
		if (s1.charAt(i) == t1.charAt(j)) { i++; j++; }
		else {
			if (s1.charAt(i) < t1.charAt(j)) return true;
			else return false;
		}
	}
} // end of while
// Both texts consumed together means they compare equal, which is not "less".
if (i >= s_len && j >= t_len) return false;
// Leftover characters in s make t a prefix of s, so s is not less; otherwise s is a proper prefix
// of t and is less.
if (i < s_len) return false;
return true;
}

// end of MISE EN ORDRE

// ***********************************************************************

	private Symbol(java.lang.String s, int hashCode) {
		text = s;
		// rows records the bucket index; parent starts null and later becomes the link to the next
		// symbol in the same bucket.
		rows = hashCode;
		cols = CachedNumber.sentinelBInt;
		parent = null;
		owner = null;
	}

	public static MathNode ofEscaped(java.lang.String s) {
		return intern(s, true);
	}

	public static MathNode of(java.lang.String s) {
		return intern(s, false);
	}

	public static MathNode ofNonEmpty(java.lang.String s) {
		// Unlike of, an empty text yields null here rather than the "_" symbol.
		if (s.equals("")) return null;
		return intern(s, false);
	}

	public static MathNode intern(java.lang.String s, boolean isLiteral) {
// replace special chars by '_'
		String t;
		int n;
		// An empty text is stored as "_"; in literal mode each special character, space included,
		// becomes '_', so "a b" is interned as "a_b".
		if (s.length() == 0)
			t = "_";
		else if (isLiteral) {
			StringBuffer text2 = new StringBuffer(s);
			n = text2.length();
			for (int i = 0; i < n; i++) {
				char ch = text2.charAt(i);
				if (specialChars.indexOf(ch) >= 0)
					text2.setCharAt(i, '_');
			}
			t = text2.toString();
		} else
			t = s;
		// String.hashCode may be negative and % keeps its sign, so abs brings the index into
		// 0..1338.
		n = Math.abs(t.hashCode() % tableSize);

// find interned symbol
		Symbol interned1, interned2;
		// Walks the bucket chain; interned2 trails one link behind so a new symbol can be attached
		// at the tail.
		for (interned1 = table[n], interned2 = null;
			 interned1 != null && !interned1.text.equals(t); ) {
			interned2 = interned1;
			interned1 = (Symbol)interned1.parent;
		}

// create symbol if it does not exist in table
		if (interned1 == null) {
			interned1 = new Symbol(t, n);
			if (interned2 == null)
				table[n] = interned1;
			else
				interned2.parent = interned1;
		}
		return interned1;
	}

/** parses a symbol or an integer starting at pos[0] and stores the new parsing position in pos[0];
* returns null if the symbol is empty */
	protected static MathNode parseFrom (StringBuffer text, int[] pos, boolean isLeft, java.lang.String parent) {
		char ch;
		boolean endOfSym = false;
		boolean canBeNum = true;
		StringBuffer symText = new StringBuffer();

		int ii = pos[0];
		int i0 = ii;
		int signe = 1;
		int numericVal = 0;
		int length = text.length();
		boolean doubleQuote;
		// An opening quote switches to quoted mode, where only the matching quote ends the token
		// and special characters are kept as text.
		boolean singleQuote = (ii < length && text.charAt(ii) == '\'');
		doubleQuote = (ii < length && text.charAt(ii) == '"');
		if (singleQuote || doubleQuote) ii++; // skip quote
	
		if (ii < length && warnOnGuillemet && text.charAt(ii) == '"') {
		System.out.println("guillemet en debut de symbole");
		}
	
		while (!endOfSym && ii < length) {
			ch = text.charAt(ii);
			// A backslash copies the following character literally and rules out a numeric result.
			if (ch == '\\') {
				ii++;
				if (ii < length) {
					symText.append(text.charAt(ii));
					canBeNum = false;
					ii++;
				}
		} else if (singleQuote && ch == '\'') {
			ii++; // skip quote
			endOfSym = true;
		} else if (doubleQuote && ch == '"') {
			ii++; // skip quote
			endOfSym = true;
		} else if (!singleQuote && !doubleQuote && specialChars.indexOf(ch) >= 0) {
			endOfSym = true;
		} else {
			symText.append(ch);
			if (!canBeNum) {}
			else if (ch == '-') {
				// A '-' counts as a sign only at the very start position; with a leading quote the
				// first character sits at i0+1, so a quoted "-5" is read as a symbol.
				if (ii == i0)
					signe = -1;
				else
					canBeNum = false;
			} else if (ch >= '0' && ch <= '9') {
				numericVal = 10*numericVal + ch - '0';
			} else
				canBeNum = false;

			ii++;
		}
	}
	pos[0] = ii;
	if (symText.length() == 0)
		return null;

	// "-12" gives signe -1, value 12 and ii 3 > i0+1, so nodeForCode(-12); a lone "-" fails both
	// tests and becomes the symbol "-".
	if (canBeNum && (ii > i0 && signe == 1 || ii > i0+1))
		return nodeForCode(signe*numericVal);
	else {
	if (ii == i0)
		return null;
	else {
		return Symbol.of(symText.toString());
	}
}
}

@Override
public void appendText(char c, boolean geometricTeX, StringBuffer buf) {
	appendQuoted(false, text, c, geometricTeX, buf);
}

/** @param verbatim if true, the text is never surrounded by quotes */
public static void appendQuoted(boolean verbatim, java.lang.String text, char targetSys,
			boolean geometricTeX, StringBuffer buf) {
	int i, n = text.length();
	int startIndex = buf.length();
	// For targets '0', 'U' and 'V' the text is copied unchanged; every other target escapes
	// special characters.
	boolean contourQuote = (targetSys != '0' && targetSys != 'U' && targetSys != 'V');
	boolean canUseQuote = true;

for (i = 0; i < n; i++) {
	char ch = text.charAt(i);
	if (contourQuote) {
		boolean isSpecialChar = (specialChars.indexOf(ch) >= 0);
		if (isSpecialChar) canUseQuote = false;
		// A space still forces quoting but gets no backslash, so "a(b c" is written as 'a\(b c'.
		if (isSpecialChar && ch != ' ') // don't escape ' '
			buf.append('\\');
	}
	buf.append(ch);
} // end of for i
// verbatim only suppresses the surrounding quotes; the backslash escapes are added in any case.
if (!verbatim && contourQuote && !canUseQuote) {
	buf.insert(startIndex, '\'');
	buf.append('\'');
	}
}

/** true if the text of the symbol contains no special char */
public static boolean isPlain(Symbol term) {
	int n = term.text.length();
	for (int i = 0; i < n; i++) {
		char ch = term.text.charAt(i);
		if (specialChars.indexOf(ch) >= 0) return false;
	}
	return true;
}


// ****************************************************************

	public static void initialize() {
		// A second call is reported through Dialogs.showFatal.
		if (initialized) Dialogs.showFatal("Symbole.init() CALLED TWICE");
		initialized = true;
		table = allocateTable();
		// allocateTable hands back an already existing array, so the buckets are cleared
		// explicitly.
		for (int i = 0; i < tableSize; i++) {
			table[i] = null;
		}
		zero = of("0");
		one = of("1");
		two = of("2");
		three = of("3");
		four = of("4");
	}

	private static Symbol[] allocateTable() {
		if (table == null) {
		synchronized (Symbol.class) {
			table = new Symbol[tableSize];
		}
		}
		return table;
	}

	public static java.lang.String escape(java.lang.String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Only the characters of escapeChars get a backslash, so "{x}" becomes "\{x\}" while
			// spaces, single quotes and parentheses pass through.
			if (escapeChars.indexOf(ch) >= 0) buf.append('\\');
			buf.append(ch);
		}
		return buf.toString();
	}

	public static MathNode zero, one, two, three, four;

}
