package app.layout;

import app.calc.Translator;
import app.text.Log;

/**
 * All state is static and shared; a null list field means an empty list.
 */
public final class OperatorNames extends Expr
{
	/** Decimal separator used in display and parsing. */
	public static Expr decimalSeparator = Symbol.of(".");

	/** Nodes whose text attributes are translated when a language is loaded. */
	public static Expr id_lst = null;

	public static Expr secondaryCharPositions = null;

	public static Expr S_pos = null;

	/** Language entries: each holds the text, its key at index 4 and its node at index 5. */
	public static Expr languageEntries = null;

	/**
	 * Find the original text of a language entry from its key.
	 * 
	 * @param key key of the entry.
	 * @return the entry's text, or the key itself if no entry matches.
	 */
	private static String findOriginalText(String key)
	{
		for (Expr entries = languageEntries; entries != null; entries = Cell.rest(entries))
		{
			Expr entry = Cell.first(entries);

			// First matching key wins. The text returned is whatever index 0 holds now, which
			// applyFilter may already have replaced.
			if (Expr.rawText(Cell.nth(entry, 4), '0', false).equals(key))
				return Expr.rawText(Cell.first(entry), '0', false);
		}

		return key;
	}

	/** Replace the text of every language entry with its translation from the given document. **/
	public static void applyFilter(Expr document)
	{
		for (Expr entries = languageEntries; entries != null; entries = Cell.rest(entries))
		{
			Expr entry = Cell.first(entries);
			String translated = Translator.translateText(document, Expr.text(Cell.nth(entry, 4), '0', false));
			// An empty translation keeps the current text. The key at index 4 is never changed, so
			// a later call with another document translates from the key again.
			if (!translated.equals(""))
				Cell.setCar(entry, Symbol.of(translated));
		}
	}

	/**
	 * Translate the text attributes of the registered nodes and pick up the decimal separator.
	 * @param document Document root node.
	 */
	public static void loadDecimalSeparator(Expr document)
	{
		String separatorKey = "decimalSeparator";

		for (Expr lst = id_lst; lst != null; lst = Cell.rest(lst))
		{
			Expr node = Cell.first(lst);
			Expr keyNode = Expr.getAttributeNode(node, Constants.languageKey);
			String key = Expr.text(keyNode, '0', false);

			if (keyNode != null)
			{
				String translated = Translator.translateText(document, key);
				Expr value = Symbol.of(translated);
				if (key.equals(separatorKey))
				{
					// only a single character is accepted as separator
					if (translated.length() != 1)
					{
						value = Symbol.of(".");
						// A result equal to the key itself also falls back to "." but is not
						// logged; only other wrong lengths, such as "" or ",,", are reported.
						if (!translated.equals(separatorKey))
							Log.logError("Loading language, decimalSeparator is " + translated.length() + " characters: " + translated);
					}
					// Set on every load whose id list holds the key; the same checked value is
					// then written into the node's text attributes below.
					decimalSeparator = value;
				}

				if (Expr.getAttributeNode(node, Constants.labelText) != null)
					Expr.setAttribute(node, value, Constants.labelText);
				if (Expr.getAttributeNode(node, Constants.inputText) != null)
					Expr.setAttribute(node, value, Constants.inputText);
				if (Expr.getAttributeNode(node, Constants.outputText) != null)
					Expr.setAttribute(node, value, Constants.outputText);
			}
		}

		// Runs after the loop, so the "decimal" node gets this load's separator, or the earlier
		// one if no node in id_lst carried the key.
		Expr decimalNode = LanguageUtil.find("decimal");
		if (decimalNode != null)
		{
			Expr.setAttribute(decimalNode, decimalSeparator, Constants.displayForm);
			Expr.setAttribute(decimalNode, decimalSeparator, Constants.inputForm);
		}
	}

	/**
	 * Create the open tag of a matrix environment.
	 * @return the open tag.
	 */
	public static String openMatrixTag() { return wrapOpenTag(Constants.matrixTag); }

	/**
	 * Create the open tag of an array environment.
	 * @return the open tag.
	 */
	public static String openArrayTag() { return wrapOpenTag(Constants.arrayTag); }

	/**
	 * Create the open tag of a grid environment.
	 * @return the open tag.
	 */
	public static String openGridTag()
	{
		return wrapOpenTag(Constants.gridTag);
	}

	/**
	 * Create the open tag of the tabular environment.
	 * @return the open tag.
	 */
	public static String openTabularTag() { return wrapOpenTag(Symbol.lookup("tabular")); }

	private static String wrapOpenTag(Expr node) {
		// For example, a tagName of "x" gives "<x>", and wrapCloseTag gives "</x>".
		return "<" + Expr.text(Expr.getAttributeNode(node, Constants.tagName), '0', false) + ">";
	}

	/**
	 * Create the close tag of a matrix environment.
	 * @return the close tag.
	 */
	public static String closeMatrixTag() { return wrapCloseTag(Constants.matrixTag); }

	/**
	 * Create the close tag of an array environment.
	 * @return the close tag.
	 */
	public static String closeArrayTag() { return wrapCloseTag(Constants.arrayTag); }

	/**
	 * Create the close tag of a grid environment.
	 * @return the close tag.
	 */
	public static String closeGridTag() { return wrapCloseTag(Constants.gridTag); }

	/**
	 * Create the close tag of the tabular environment.
	 * @return the close tag.
	 */
	public static String closeTabularTag() { return wrapCloseTag(Symbol.lookup("tabular")); }

	private static String wrapCloseTag(Expr node) {
		return "</" + Expr.text(Expr.getAttributeNode(node, Constants.tagName), '0', false) + ">";
	}

	/** Find the node stored under a key in the primary list. */
	public static Expr findInPrimary(String key) { return findNodeByKey(S_pos, key); }

	/** Find the node stored under a key in the secondary list. */
	public static Expr findInSecondary(String key) { return findNodeByKey(secondaryCharPositions, key); }

	/** Find the node stored under a key in the given list of key/node pairs. */
	public static Expr findNodeByKey(Expr root, String key)
	{
		for (Expr lst = root; lst != null; lst = Cell.rest(lst))
		{
			Expr node = Cell.first(lst);
			// Each pair holds the key first and the node second; the first matching key wins, and
			// a null list yields null.
			if (key.equals(Expr.text(Cell.first(node), '0', false)))
				return Cell.second(node);
		}

		return null;
	}

	/**
	 * Collect the nodes of all language entries whose text matches, ignoring case.
	 * 
	 * @param text text to search for.
	 * @return the matching nodes, or null if none match.
	 * @see Cell#addUnique
	 */
	public static Expr findLastMatch(String text)
	{
		Expr matches = null;
		for (Expr entries = languageEntries; entries != null; entries = Cell.rest(entries))
		{
			Expr entry = Cell.first(entries);
			Expr entryText = Cell.first(entry);
			if (entryText != null)
			{
				String entryString = Expr.text(entryText, '0', false);
				Expr node = Cell.nth(entry, 5);
				// A node with a replacement attribute is collected as that replacement. addUnique
				// keeps one copy when several entries lead to the same node.
				Expr replacement = Expr.getAttributeNode(node, Constants.replacement);
				if (replacement != null)
					node = replacement;

				if (entryString.equalsIgnoreCase(text))
					matches = Cell.addUnique(matches, node);
			}
		}
		return matches;
	}
	
	/**
	 * Find the language symbol for a name, either the symbol itself or the one found from it.
	 * 
	 * @param arg name of the symbol.
	 * @return the matching symbol, or null.
	 */
	public static Expr findLanguageNode(String arg)
	{
		Expr symbol = Symbol.of(arg);

		// The symbol is returned directly only when both kind and class match; otherwise the
		// looked-up result must still be of the special class.
		if (Expr.getAttributeNode(symbol, Constants.kindKey) == Constants.symbolKind)
			if (Expr.getAttributeNode(symbol, Constants.classKey) == Constants.specialClass)
				return symbol;
			
		Expr found = findPosition(symbol);

		if (Expr.getAttributeNode(found, Constants.classKey) == Constants.specialClass)
			return found;
		else
			return null;
	}

	/**
	 * Find the "square" variant of a symbol, either the symbol itself or the one found from it.
	 * 
	 * @param name base name of the symbol; "square" is appended to it.
	 * @return the matching symbol, or null.
	 */
	public static Expr findSquareNode(String name)
	{
		// For example, "sum" is looked up as "sumsquare".
		Expr symbol = Symbol.of(name + "square");

		if (Expr.getAttributeNode(symbol, Constants.kindKey) == Constants.symbolKind)
			if (Expr.getAttributeNode(symbol, Constants.specialClass) != null)
				return symbol;
			
		Expr found = findPosition(symbol);

		if (Expr.getAttributeNode(found, Constants.classKey) == Constants.specialClass)
			return found;
		else
			return null;
	}
}
