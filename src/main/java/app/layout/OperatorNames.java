package app.layout;

import app.calc.Preferences;
import app.calc.Translator;
import app.text.Log;

/**
 * All state is static and shared; a null list field means an empty list.
 */
public final class OperatorNames extends MathNode
{
	/** Decimal separator used in display and parsing. */
	public static MathNode decimalSeparator = Symbol.of(".");

	/** Nodes whose text attributes are translated when a language is loaded. */
	public static MathNode id_lst = null;

	public static MathNode secondaryCharPositions = null;

	public static MathNode S_pos = null;

	/** Language entries: each holds the text, its key at index 4 and its node at index 5. */
	public static MathNode languageEntries = null;

	/**
	 * Find the original text of a language entry from its key.
	 * 
	 * @param key key of the entry.
	 * @return the entry's text, or the key itself if no entry matches.
	 */
	public static String findOriginalText(String key)
	{
		for (MathNode entries = languageEntries; entries != null; entries = Cell.cdr(entries))
		{
			MathNode entry = Cell.car(entries);

			// First matching key wins. The text returned is whatever index 0 holds now, which
			// applyFilter may already have replaced.
			if (MathNode.toText(Cell.nth(entry, 4), '0', false).equals(key))
				return MathNode.toText(Cell.car(entry), '0', false);
		}

		return key;
	}

	/** Replace the text of every language entry with its translation from the given document. **/
	public static void applyFilter(MathNode document)
	{
		for (MathNode entries = languageEntries; entries != null; entries = Cell.cdr(entries))
		{
			MathNode entry = Cell.car(entries);
			String translated = Translator.translateText(document, MathNode.toTextOrEmpty(Cell.nth(entry, 4), '0', false));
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
	public static void loadDecimalSeparator(MathNode document)
	{
		String separatorKey = "decimalSeparator";

		for (MathNode lst = id_lst; lst != null; lst = Cell.cdr(lst))
		{
			MathNode node = Cell.car(lst);
			MathNode keyNode = MathNode.getAttributeNode(node, LabelKeys.languageKey);
			String key = MathNode.toTextOrEmpty(keyNode, '0', false);

			if (keyNode != null)
			{
				String translated = Translator.translateText(document, key);
				MathNode value = Symbol.of(translated);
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

				if (MathNode.getAttributeNode(node, LabelKeys.labelText) != null)
					MathNode.setAttribute(node, value, LabelKeys.labelText);
				if (MathNode.getAttributeNode(node, LabelKeys.inputText) != null)
					MathNode.setAttribute(node, value, LabelKeys.inputText);
				if (MathNode.getAttributeNode(node, LabelKeys.outputText) != null)
					MathNode.setAttribute(node, value, LabelKeys.outputText);
			}
		}

		// No node of id_lst carries the key: the separator is read from the language itself, and
		// the parser and the typed ',' or '.' (Preferences) take it.
		String separator = Translator.translateText(document, separatorKey);
		if (separator.length() == 1)
			decimalSeparator = Symbol.of(separator);
		LocaleSettings.decimalSeparator = decimalSeparator;
		Preferences.commaAsDecimal = Symbol.textOf(decimalSeparator).equals(",");
		Preferences.dotAsDecimal = Symbol.textOf(decimalSeparator).equals(".");

		// Runs after the loop, so the decimal operator is drawn with this load's separator.
		MathNode decimalNode = LabelKeys.labelDec;
		if (decimalNode != null)
		{
			MathNode.setAttribute(decimalNode, decimalSeparator, LabelKeys.labelInfix2D);
			MathNode.setAttribute(decimalNode, decimalSeparator, LabelKeys.inputForm);
		}
	}

	/**
	 * Create the open tag of a matrix environment.
	 * @return the open tag.
	 */
	public static String openMatrixTag() { return wrapOpenTag(LabelKeys.labelDocument); }

	/**
	 * Create the open tag of an array environment.
	 * @return the open tag.
	 */
	public static String openArrayTag() { return wrapOpenTag(LabelKeys.labelSection); }

	/**
	 * Create the open tag of a grid environment.
	 * @return the open tag.
	 */
	public static String openGridTag()
	{
		return wrapOpenTag(LabelKeys.gridTag);
	}

	/**
	 * Create the open tag of the tabular environment.
	 * @return the open tag.
	 */
	public static String openTabularTag() { return wrapOpenTag(LabelKeys.labelParagraph); }

	private static String wrapOpenTag(MathNode node) {
		// For example, a tagName of "x" gives "<x>", and wrapCloseTag gives "</x>".
		return "<" + MathNode.toTextOrEmpty(MathNode.getAttributeNode(node, LabelKeys.labelTagEps8), '0', false) + ">";
	}

	/**
	 * Create the close tag of a matrix environment.
	 * @return the close tag.
	 */
	public static String closeMatrixTag() { return wrapCloseTag(LabelKeys.labelDocument); }

	/**
	 * Create the close tag of an array environment.
	 * @return the close tag.
	 */
	public static String closeArrayTag() { return wrapCloseTag(LabelKeys.labelSection); }

	/**
	 * Create the close tag of a grid environment.
	 * @return the close tag.
	 */
	public static String closeGridTag() { return wrapCloseTag(LabelKeys.gridTag); }

	/**
	 * Create the close tag of the tabular environment.
	 * @return the close tag.
	 */
	public static String closeTabularTag() { return wrapCloseTag(LabelKeys.labelParagraph); }

	private static String wrapCloseTag(MathNode node) {
		return "</" + MathNode.toTextOrEmpty(MathNode.getAttributeNode(node, LabelKeys.labelTagEps8), '0', false) + ">";
	}

	/** Find the node stored under a key in the primary list. */
	public static MathNode findInPrimary(String key) { return findNodeByKey(LocaleSettings.primaryRoot, key); }

	/** Find the node stored under a key in the secondary list. */
	public static MathNode findInSecondary(String key) { return findNodeByKey(secondaryCharPositions, key); }

	/** Find the node stored under a key in the given list of key/node pairs. */
	public static MathNode findNodeByKey(MathNode root, String key)
	{
		for (MathNode lst = root; lst != null; lst = Cell.cdr(lst))
		{
			MathNode node = Cell.car(lst);
			// Each pair holds the key first and the node second; the first matching key wins, and
			// a null list yields null.
			if (key.equals(MathNode.toTextOrEmpty(Cell.car(node), '0', false)))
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
	public static MathNode findLastMatch(String text)
	{
		MathNode matches = null;
		for (MathNode entries = languageEntries; entries != null; entries = Cell.cdr(entries))
		{
			MathNode entry = Cell.car(entries);
			MathNode entryText = Cell.car(entry);
			if (entryText != null)
			{
				String entryString = MathNode.toTextOrEmpty(entryText, '0', false);
				MathNode node = Cell.nth(entry, 5);
				// A node with a replacement attribute is collected as that replacement. addUnique
				// keeps one copy when several entries lead to the same node.
				MathNode replacement = MathNode.getAttributeNode(node, LabelKeys.replacement);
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
	public static MathNode findLanguageNode(String arg)
	{
		MathNode symbol = Symbol.of(arg);

		// The symbol is returned directly only when both kind and class match; otherwise the
		// looked-up result must still be of the special class.
		if (MathNode.getAttributeNode(symbol, LabelKeys.kindKey) == LabelKeys.symbolKind)
			if (MathNode.getAttributeNode(symbol, LabelKeys.classKey) == LabelKeys.specialClass)
				return symbol;
			
		MathNode found = LocaleSettings.findPosition(symbol);

		if (MathNode.getAttributeNode(found, LabelKeys.classKey) == LabelKeys.specialClass)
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
	public static MathNode findSquareNode(String name)
	{
		// For example, "sum" is looked up as "sumsquare".
		MathNode symbol = Symbol.of(name + "square");

		if (MathNode.getAttributeNode(symbol, LabelKeys.kindKey) == LabelKeys.symbolKind)
			if (MathNode.getAttributeNode(symbol, LabelKeys.classKey) == LabelKeys.specialClass)
				return symbol;
			
		MathNode found = LocaleSettings.findPosition(symbol);

		if (MathNode.getAttributeNode(found, LabelKeys.classKey) == LabelKeys.specialClass)
			return found;
		else
			return null;
	}
}
