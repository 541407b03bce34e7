/*
 * Turns LaTeX source into a run of tagged text blocks. convertDocument cuts the input at blank
 * lines, drops % comments, takes known environments out whole and passes each paragraph to
 * appendParagraph. appendParagraph tidies spaces and swaps symbol and accent commands. parseTokens
 * then rewrites the buffer in place: $...$ becomes <math> spans, font groups become [!style!...]
 * runs, and sections, \\, \vskip and \end become markers that close and reopen the block tags.
 * Most lookups use slash-delimited /key:value/ tables. Unknown commands are counted in the static
 * listHead, which persists across calls.
 */
package app.layout;

import app.text.Log;
import app.text.StringUtils;

// Converts LaTeX text into tagged paragraphs: paragraphs are wrapped with the
// LocaleSettings tags, formulas with <math> tags and tabular/array
// environments with the row/cell separators below.

public class LatexConverter {
	/**
	 * Each table here is a run of /key:value/ entries read by lookupSymbol, so a value cannot
	 * contain a slash. replaceCommands applies mathSymbols to whole command names before parsing.
	 * A value starting with a backslash is left for parseTokens, and \null is then dropped by
	 * handleCommand.
	 */
	private static String mathSymbols = "/calr:\\mathcal{R}/classe:\\mathcal{cl}/ii:i/ee:e/dd:d/UU:U/BB:B/II:I/ka:K/eps:\u03b5/item:\\\\ /itemf:\\\\ /itemv:\\\\ /smallskip:\\\\/medskip:\\\\\\\\/bigskip:\\\\\\\\\\\\\\\\/qquad:    /quad:  / : /;: /,: /!:\\null/noindent:\\null/hrule:\\null/i:i/ast:*/circ:\u00b0/alpha:\u03b1/beta:\u03b2/gamma:\u03b3/delta:\u03b4/epsilon:\u03b5/varepsilon:\u03b5/zeta:\u03b6/eta:\u03b7/theta:\u03b8/vartheta:\u03b8/iota:\u03b9/kappa:\u03ba/varkappa:\u03ba/lambda:\u03bb/mu:\u03bc/nu:\u03bd/xi:\u03be/varpi:\u03c0/rho:\u03c1/varrho:\u03c1/sigma:\u03c3/varsigma:\u03c3/tau:\u03c4/upsilon:\u03c5/phi:\u03c6/varphi:\u03c6/chi:\u03c7/psi:\u03c8/omega:\u03c9/Alpha:\u0391/Beta:\u0392/Gamma:\u0393/Delta:\u0394/Epsilon:\u0395/Zeta:\u0396/Eta:\u0397/Theta:\u0398/Iota:\u0399/Kappa:\u039a/Lambda:\u039b/Mu:\u039c/Nu:\u039d/Xi:\u039e/Pi:\u03a0/Rho:\u03a1/Sigma:\u03a3/Tau:\u03a4/Upsilon:\u03a5/Phi:\u03a6/Chi:\u03a7/Psi:\u03a8/Omega:\u03a9/ell:\\mathcal{l}/";
	/**
	 * Lets parseTokens turn the declaration form {\bf ...} into the textbf command.
	 */
	private static String boldCommand = "/bf:textbf/";
	/**
	 * Keys are an accent character plus a letter. replaceAccents reads only the single character
	 * at offset 4 of a matched entry, so each value here must be one character long.
	 */
	private static String accentChars = "/`A:\u00c0/'A:\u00c1/^A:\u00c2/~A:\u00c3/\"A:\u00c4/.A:\u00c5/cC:\u00c7/`E:\u00c8/'E:\u00c9/^E:\u00ca/\"E:\u00cb/`I:\u00cc/'I:\u00cd/^I:\u00ce/\"I:\u00cf/~N:\u00d1/`O:\u00d2/'O:\u00d3/^O:\u00d4/~O:\u00d5/\"O:\u00d6/`U:\u00d9/'U:\u00da/^U:\u00db/\"U:\u00dc/'Y:\u00dd/`a:\u00e0/'a:\u00e1/^a:\u00e2/~a:\u00e3/\"a:\u00e4/.a:\u00e5/cc:\u00e7/`e:\u00e8/'e:\u00e9/^e:\u00ea/\"e:\u00eb/`i:\u00ec/'i:\u00ed/^i:\u00ee/\"i:\u00ef/~n:\u00f1/`o:\u00f2/'o:\u00f3/^o:\u00f4/~o:\u00f5/\"o:\u00f6/`u:\u00f9/'u:\u00fa/^u:\u00fb/\"u:\u00fc/'y:\u00fd/\"y:\u00ff/=A:\u0100/=a:\u0101/uA:\u0102/ua:\u0103/'C:\u0106/'c:\u0107/^C:\u0108/^c:\u0109/.C:\u010a/.c:\u010b/uC:\u010c/uc:\u010d/uD:\u010e/=E:\u0112/=e:\u0113/uE:\u0114/ue:\u0115/.E:\u0116/.e:\u0117/uE:\u011a/ue:\u011b/^G:\u011c/^g:\u011d/uG:\u011e/ug:\u011f/.G:\u0120/.g:\u0121/cG:\u0122/^H:\u0124/^h:\u0125/~I:\u0128/~i:\u0129/=I:\u012a/=i:\u012b/uI:\u012c/ui:\u012d/.I:\u0130/^J:\u0134/'L:\u0139/'l:\u013a/cL:\u013b/cl:\u013c/'N:\u0143/'n:\u0144/cN:\u0145/cn:\u0146/uN:\u0147/un:\u0148/=O:\u014c/=o:\u014d/uO:\u014e/uo:\u014f/'R:\u0154/'r:\u0155/cR:\u0156/cr:\u0157/uR:\u0158/ur:\u0159/'S:\u015a/'s:\u015b/^S:\u015c/^s:\u015d/cS:\u015e/cs:\u015f/uS:\u0160/us:\u0161/cT:\u0162/t:\u0163/uT:\u0164/~U:\u0168/~u:\u0169/=U:\u016a/=u:\u016b/uU:\u016c/uu:\u016d/.U:\u016e/.u:\u016f/^W:\u0174/^w:\u0175/^Y:\u0176/^y:\u0177/\"Y:\u0178/'Z:\u0179/'z:\u017a/.Z:\u017b/.z:\u017c/uZ:\u017d/uz:\u017e/uK:\u01e8/uk:\u01e9/uj:\u01f0/'G:\u01f4/'g:\u01f5/`N:\u01f8/`n:\u01f9/uH:\u021e/uh:\u021f/";
	/**
	 * Read by handleCommand and handleSimpleCommand. lookupSymbol gives only this table a fallback
	 * to OperatorNames, and it checks by reference, so an equal copy of this string would not get
	 * it.
	 */
	private static String specialChars = "/#:#/$:$/%:%/&:&/_:_/{:\\{/}:\\}/~:~/og:\u00ab/fg:\u00bb/ae:\u00e6/AE:\u00c6/oe:\u0153/OE:\u0152/";
	/**
	 * applyMathTables applies these to the raw document with the word-end rule, so a key followed
	 * by a letter is left alone.
	 */
	private static String operatorSymbols = "/\\not\\in:\\notin/\\PPCM:\\operatorname{ppcm}/\\PPCM:\\operatorname{ppcm}/\\PGCD:\\operatorname{pgcd}/\\pgcd:\\operatorname{pgcd}/";
	/**
	 * Applied after operatorSymbols and without the word-end rule.
	 */
	private static String bulletSymbol = "/[$\\bullet$]:$\\bullet$/\\not=:\\neq/";
	/**
	 * Used only by rewriteExpression, for one-letter formula variables.
	 */
	private static String letterSymbols = "/B:\u212c/C:\u212d/e:\u212f/g:\u210a/H:\u210b/h:\u210c/l:\u2113/L:\u2112/M:\u2133/o:\u2134/P:\u2118/R:\u211b/";
	/**
	 * The value becomes the format attribute of the section block. handleCommand also centers
	 * title and gives title, h1 and h2 their own size code.
	 */
	private static String sectionCommands = "/chapitre:title/section:h1/subsection:h2/";
	/**
	 * handleEnvironment inserts the value after \begin{name}, and it is then parsed as normal
	 * text. The leading \\ breaks the paragraph and \textbf sets the style.
	 */
	private static String theoremNames = "/document: /rm: /defi:\\\\ \\textbf{D\u00e9finition}/lemm:\\\\ \\textbf{Lemme}/prop:\\\\ \\textbf{Proposition}/coro:\\\\ \\textbf{Corollaire}/theo:\\\\ \\textbf{Th\u00e9or\u00e8me}/nota:\\\\ \\textbf{Notation}/exem:\\\\ \\textbf{Exemple}/exo:\\\\ \\textbf{Exercice}/";
	/**
	 * convertDocument takes these environments out whole. tabular and array become grids; the
	 * others become a marker carrying this label.
	 */
	private static String environmentNames = "/figure:FIGURE/tabular:TABULAR/array:ARRAY/";
	/**
	 * Entries are /name/ with no value, matched by isIgnoredCommand. The brace arguments of such a
	 * command are deleted as well.
	 */
	private static String ignoredCommands = "/documentclass/input/";
	/**
	 * Same /name/ format, matched by isMathCommand.
	 */
	private static String mathCommands = "/qquad/quad/,/;/!/mathrm/mathbb/mathbf/mathfrak/cal/Big/big/left/right/rm/displaystyle/hline/multicolumn/";

	/** listHead holds (commandName . occurrenceCount) pairs for unrecognized
	commands, accumulated across the whole document. */
	public static MathNode listHead = null;

	/** String placed between the cells of a table row. */
	public static String cellSeparator = "|&&&&|";

	/** String placed after each table row. */
	public static String rowSeparator = "|&||&|";

	/**
	 * Font commands known to handleCommand: textit and textsl set italic, textbf and bf set bold,
	 * and emph toggles italic.
	 */
	private static String cmdBf = "bf";
	private static String cmdTextit = "textit";
	private static String cmdTextsl = "textsl";
	private static String cmdTextbf = "textbf";
	private static String cmdEmph = "emph";

	/**
	 * Converts a LaTeX document: splits it into paragraphs at blank lines,
	 * drops comments, replaces the known environments by a marker and
	 * converts tabular/array environments into rows and cells.
	 */
	public static StringBuffer convertDocument(StringBuffer document) {
		// The two newlines end the last paragraph through the blank-line rule. They also keep
		// document.charAt(pos+1) and the name scan below inside the buffer.
		document.append("\n\n");
		// Operator rewrites run on the whole text first, so they also reach formulas and tables.
		applyMathTables(document);

		StringBuffer para = new StringBuffer();
		StringBuffer xml = new StringBuffer();
		// The whole result sits inside one matrix tag and one array tag, closed after the loop.
		xml.append(OperatorNames.openMatrixTag());
		xml.append(" ");
		xml.append(OperatorNames.openArrayTag());

		int len = document.length();
		int pos = 0;
		char prev = ' ';
		int newlines = 0;
		// inMath follows the $ toggles only to choose how markers and tables are wrapped; the
		// dollars themselves stay in para.
		boolean inComment = false;
		boolean inMath = false;
		String beginTag = "\\begin{";

		while (pos < len) {
			char cur = document.charAt(pos);

			// A single newline becomes a space, and the next newline flushes para as a paragraph
			// if only ignored characters came between. Example: a\n\nb gives the paragraphs a and
			// b.
			if (cur == '\n') {
				inComment = false;
				if (newlines != 0) {
					appendParagraph(para, false, xml);
					para.setLength(0);
					newlines = 0;
				}else {
					para.append(' ');
					newlines = 1;
				}
			}else if ((cur >= ' ') && (!inComment)) {
				// An unescaped % starts a comment that lasts to the newline. Resetting newlines
				// stops a line holding only a comment from counting as a blank line.
				if ((cur=='%') && (prev != '\\')) {
					inComment = true;
					newlines = 0;
				}else {
					boolean consumed = false;
					if (cur == '$') {
						// A doubled $$ counts as one toggle: the second $ is skipped, so para
						// receives a single $.
						if (document.charAt(pos+1) == '$') pos++;
						inMath = !inMath;
					}
					// Reads the letters after \begin{. Only a closing brace right after them makes
					// it an environment name.
					if (StringUtils.startsWithAt(beginTag, document, pos)) {
						int end;
						for (end = pos + beginTag.length(); StringUtils.isAsciiLetter(document.charAt(end)); end++) {}
						if (document.charAt(end) == '}') {
							String envName = document.substring(pos + beginTag.length(), end);
							String endTag = "\\end{" + envName + "}";
							// The first \end{name} found closes the environment, so nested
							// environments of the same name are not paired.
							int endPos = document.indexOf(endTag, end);
							String envLabel = lookupSymbol(envName, environmentNames);
							if ((!envLabel.equals("")) && (endPos >= 0)) {
								consumed = true;
								// pos lands on the last character of the \end tag, and the pos++
								// below steps past it. The whole environment thus leaves the
								// normal text flow.
								pos = endPos + endTag.length() - 1;
								if (!envName.equalsIgnoreCase("tabular") && !envName.equalsIgnoreCase("array")) {
									// Outside math the marker is wrapped in dollars, so
									// parseTokens treats it as a formula.
									if (!inMath) para.append("$");
									para.append("\\rougeSpecial ");
									para.append(envLabel);
									if (!inMath) para.append("$");
									newlines = 0;
								}else {
									// The text before the table is flushed as its own paragraph.
									// An open formula is closed first so the table does not sit
									// inside it.
									if (para.length() > 0) {
										if (inMath) closeMathDollar(para);
										appendParagraph(para, false, xml);
										para.setLength(0);
									}
									// If conversion throws, pos is already past the environment,
									// so the loop goes on after it.
									try {
										// The grid is built into para and appended without quote
										// wrapping, since it carries its own tags.
										convertTabular(document, end, endPos, inMath, para);
										appendParagraph(para, true, xml);
										para.setLength(0);
										// Math reopens after the \end tag. openMathDollar may
										// insert a $ that lengthens document, so len is read
										// again.
										if (inMath) {
											openMathDollar(document, endPos + endTag.length());
											len = document.length();
										}
										inMath = false;
										newlines = 0;
									} catch (Exception e) {}
								}
							}
						}
					}
					// Unknown environments and every other character are kept for parseTokens.
					if (!consumed) {
						para.append(cur);
						newlines = 0;
					}
				}
			}
			pos++;
			prev = cur;
		}

		xml.append(" ");
		xml.append(OperatorNames.closeArrayTag());
		xml.append(" ");
		xml.append(OperatorNames.closeMatrixTag());
		return xml;
	}

	/**
	 * Closes the math mode at the end of <b>sb</b>: a trailing $ (or $$) is
	 * blanked out, otherwise a $ is appended.
	 */
	private static void closeMathDollar(StringBuffer sb) {
		// Scans back over blanks. A trailing $ means the formula had nothing in it yet, so it is
		// blanked instead of closed. Example: 'x $ ' becomes 'x   ', while 'x $y' becomes 'x $y$'.
		int i = sb.length() - 1;
		while (i >= 0) {
			char c = sb.charAt(i);
			if (c <= ' ') {
				i--;
				continue;
			}
			if (c == '$') {
				sb.setCharAt(i, ' ');
				if ((i > 0) && (sb.charAt(i-1) == '$')) sb.setCharAt(i-1, ' ');
				return;
			}
			break;
		}
		sb.append("$");
	}

	/**
	 * Reopens the math mode at <b>pos</b>: a following $ (or $$) is blanked
	 * out, otherwise a $ is inserted.
	 */
	private static void openMathDollar(StringBuffer sb, int pos) {
		// Scans forward over blanks from pos. If a $ comes first, the formula ended right after
		// the table, so that $ is blanked. Otherwise a $ goes in at the first non-blank character
		// and reopens math for the text that follows.
		int len = sb.length();
		while (pos < len) {
			char c = sb.charAt(pos);
			if (c <= ' ') {
				pos++;
				continue;
			}
			if (c == '$') {
				sb.setCharAt(pos, ' ');
				if ((pos+1 < len) && (sb.charAt(pos+1) == '$')) sb.setCharAt(pos+1, ' ');
				return;
			}
			break;
		}
		sb.insert(pos, "$");
	}

	/**
	 * Removes up to four consecutive delimited groups (at most 60 characters
	 * each) found at <b>pos</b>.
	 */
	private static void removeDelimited(StringBuffer sb, int pos, char starDel, char endDel) {
	   // n runs from 1 to 4, so at most four groups go. The first endDel ends a group, and nesting
	   // is not tracked. A group whose end lies more than 60 characters past pos is kept. An
	   // unclosed group within that limit runs to the end of sb and is deleted whole. Example:
	   // with '[' and ']', [h]{x} loses [h], then stops at the brace.
	   for (int n=1; n<5; n++) {
		  int len = sb.length();
		  if ((pos>=len) || (sb.charAt(pos)!=starDel)) return;
		  int i;
		  for (i=pos+1; (i<len) && ((sb.charAt(i)!=endDel) || (sb.charAt(i)=='\\')); i++) {}
		  if ((i-pos)>60) return;
		  if (i==len) i--;
		  sb.delete(pos,i+1);
	   }
	}

	/**
	 * Converts the body of a tabular/array environment into cells and rows
	 * appended to <b>lignes</b>.
	 */
	private static void convertTabular(StringBuffer tex, int firstPos, int lastPos, boolean mathMode, StringBuffer lignes) {
		StringUtils.replaceControlChars(tex, firstPos, lastPos);
		int pos = StringUtils.skipChars(tex, StringUtils.skipChars(tex, firstPos, '}', 1), ' ', 1000);
		// column format argument
		if ((pos < tex.length()) && (tex.charAt(pos) == '{')) {
			// Only the first } closes the specification, and the specification is skipped only if
			// that } lies inside the environment.
			int close = tex.indexOf("}", pos);
			if ((close >= 0) && (close < lastPos)) pos = close + 1;
		}
		lignes.append(OperatorNames.openGridTag());
		int rowEnd;
		// A row ends at the next \\ or at lastPos, and pos = rowEnd + 2 steps over the two
		// backslashes. Every row, the last one too, is followed by rowSeparator.
		for (; pos < lastPos; pos = rowEnd + 2) {
			rowEnd = tex.indexOf("\\\\", pos);
			if ((rowEnd < 0) || (rowEnd >= lastPos)) rowEnd = lastPos;
			while (pos < rowEnd) {
				boolean found = false;
				int cellEnd = pos;
				// Finds the next & before rowEnd that is not preceded by a backslash. If there is
				// none, the cell runs to rowEnd.
				while (!found) {
					cellEnd = tex.indexOf("&", cellEnd);
					if ((cellEnd >= 0) && (cellEnd < rowEnd)) {
						if ((cellEnd > pos) && (tex.charAt(cellEnd-1) == '\\')) {
							cellEnd++; // escaped \&
							continue;
						}
						found = true;
						continue;
					}
					cellEnd = rowEnd;
					found = true;
				}
				String cell = tex.substring(pos, cellEnd);
				// In math each cell becomes its own formula: an empty cell becomes one space, and
				// ' x+1 ' becomes '$x+1$'.
				if (mathMode) {
					String trimmed = cell.trim();
					if (trimmed.equals("")) cell = " ";
					else if (trimmed.charAt(0) != '$') cell = "$" + trimmed + "$";
					else cell = trimmed;
				}
				lignes.append(cell);
				pos = cellEnd + 1;
				// A separator goes only between cells. So 'a & b &' yields the cells 'a ' and ' b
				// ' with no empty third cell.
				if (pos < rowEnd) lignes.append(cellSeparator);
			}
			lignes.append(rowSeparator);
		}
		lignes.append(OperatorNames.closeGridTag());
	}


	/**
	 * Converts a paragraph, wraps it in its CC tags and appends it to lignes.
	 */
	public static void appendParagraph(StringBuffer para, boolean bWithoutParen, StringBuffer lignes) {
		// The trailing space lets every later scan for a non-letter, in replaceCommands and
		// parseTokens, stop before the end.
		para.append(' ');
		collapseSpaces(para);

		// Order matters: symbol commands are rewritten first, then accents. Only after that does
		// translateText parse the remaining braces, commands and dollars.
		replaceCommands(para);
		replaceAccents(para);
		translateText(para, bWithoutParen);

		lignes.append(" ");
		lignes.append(OperatorNames.openTabularTag());
		// Unless bWithoutParen is set, the text is written as a quoted string inside the tabular
		// tags. The markers from parseTokens close and reopen both the quote and the tag pair.
		if (!bWithoutParen) lignes.append("\"");
		lignes.append(para.toString());
		// A space always comes before the closing quote or tag.
		if (lignes.charAt(lignes.length()-1)!=' ') lignes.append(' ');
		if (!bWithoutParen) lignes.append("\" ");
		lignes.append(OperatorNames.closeTabularTag());
	}

	/**
	 * Translates the LaTeX markup of a paragraph.
	 */
	private static void translateText(StringBuffer texte, boolean bWithoutParen) {
	   // The cursor is a one-element array, so nested parseTokens and handleCommand calls share
	   // and advance one position.
	   int i[] = new int[1]; i[0] = 0;
	   try {
		  parseTokens(texte, i, 0, bWithoutParen, "");
	   } catch (Exception ex) {
		  System.out.println("para="+texte);
		  Log.logError("Latex.traiterTexte : " + ex.getMessage());
		  ex.printStackTrace();
	   }
	}

	/**
	 * Rewrites para in place from refPosition[0] and leaves the cursor after what it handled. When
	 * inParen is above 0 it returns after deleting the matching }, which ends the group for
	 * handleCommand. At depth 0 a stray } is just deleted. bFirstLetter means a command name is
	 * being read, starting at lettresDebut.
	 */
	private static void parseTokens(StringBuffer para, int[] refPosition, int inParen, boolean bWithoutParen, String style) {
	   boolean bFirstLetter = false;
	   int lettresDebut = 0;
	   char prev = ' ';
	   while (refPosition[0] < para.length()) {
		  char cur = para.charAt(refPosition[0]);
		  if ((bFirstLetter) && (StringUtils.isAsciiLetter(cur))) {
			 refPosition[0]++;
		  }else if (bFirstLetter) { // on est a la fin du nom de la commande
			 boolean bEtoile = false; // commande d'un seul signe (\\, \{ ...)
			 // If no letter followed the backslash, the single next character is the name. So \\
			 // gives the name \ and \% gives %.
			 if (para.charAt(refPosition[0]-1)=='\\') {
				bEtoile = true;  refPosition[0]++;
			 }
			 bFirstLetter = false;
			 String nomCommande = para.substring(lettresDebut+1,refPosition[0]); // sans le \
			 // The backslash and name are deleted, and the cursor goes back to where they stood.
			 para.delete(lettresDebut,refPosition[0]);
			 refPosition[0] = lettresDebut;
			 if (!bEtoile) skipSpaces(para, refPosition[0]);
			 // After a lettered command, spaces and up to four short [..] optional arguments are
			 // removed.
			 if (!bEtoile) removeDelimited(para, refPosition[0],'[',']');
			 if (isIgnoredCommand(nomCommande)) {
				// "documentclass" , ... : on detruit aussi son argument
				removeDelimited(para, refPosition[0],'{','}');
			 }else {
				if (!bEtoile) skipSpaces(para, refPosition[0]);
				// If nothing is left after the command, parsing ends.
				if (refPosition[0]>=para.length()) return;
				handleCommand(nomCommande, para, refPosition, inParen+1, bWithoutParen, style);
			 }
		  }else if (cur=='\\') {
			 bFirstLetter = true;
			 lettresDebut = refPosition[0];
			 refPosition[0]++;
		  }else if ((cur=='{') && (prev!='\\')) {
			 String nomCommande = "";
			 // {\bf text} becomes the textbf command: \bf is removed and the brace stays for
			 // handleCommand. Any other group is passed to handleCommand with an empty name.
			 if (para.charAt(refPosition[0]+1)=='\\') {
				int i; // pos des lettres dans la commande
				for (i = refPosition[0]+2; StringUtils.isAsciiLetter(para.charAt(i)); i++) {}
				if (i>(refPosition[0]+2)) { // il y avait effectivement des lettres
				   String autreCommande = lookupSymbol(para.substring(refPosition[0]+2,i), boldCommand);
				   if (!autreCommande.equals("")) {
					  nomCommande = autreCommande;
					  para.delete(refPosition[0]+1,i); // suppression de \bf dans {\bf
					  skipSpaces(para, refPosition[0]+1);
				   }
				}
			 }
			 handleCommand(nomCommande, para, refPosition, inParen+1, bWithoutParen, style);
		  }else if ((cur=='}') && (prev!='\\')) {
			 para.deleteCharAt(refPosition[0]);
			 if (inParen>0) return;
		  }else if ((cur=='$') && (prev!='\\')) {
			 // $..$ becomes a <math> span. With $$ the formula is also set off by paragraph
			 // markers, and its block is centered.
			 String balEqu = ""; // separation de paragraphe pour $$..$$
			 para.deleteCharAt(refPosition[0]);
			 if (para.charAt(refPosition[0])=='$') { // cas de $$..$$
				para.deleteCharAt(refPosition[0]);
				balEqu = paragraphMarker();
				if ((refPosition[0]==0) || (para.charAt(refPosition[0]-1)!=' ')) {
				   para.insert(refPosition[0],' ');  refPosition[0]++;
				}
				para.insert(refPosition[0],balEqu);  refPosition[0] += balEqu.length();
				String centre = StyleAttrs.replaceStyleAttr(style, "center", "align");
				String attrStyle = " style=\"" + centre + "\"";
				// The marker ends with a space and a quote, so refPosition[0]-3 is the last
				// character of its opening tag. The centering style attribute is inserted just
				// before it.
				para.insert(refPosition[0]-3,attrStyle);
				refPosition[0] += attrStyle.length();
			 }

			 // Looks for the closing $, skipping any escaped \$.
			 int fin = refPosition[0]-1; // pos du dollar de sortie de mode math
			 while ((fin = para.indexOf("$",fin+1))>=0) {
				if (para.charAt(fin-1) != '\\') break;
			 }
			 if (fin>=0) { // s'il y a effectivement un deuxieme dollar
				// Spaces before the closing $ are deleted, then one unescaped comma, semicolon or
				// period right before it. Example: '$x,$' leaves only x inside the span.
				while ((fin>0) && (para.charAt(fin-1)==' ')) { // les espaces avant $
				   fin--; para.deleteCharAt(fin);
				}
				if ((fin>0)
					&& (((para.charAt(fin-1)==',')
						|| (para.charAt(fin-1)==';')
						|| (para.charAt(fin-1)=='.')))
					&& ((fin-2<0) || (para.charAt(fin-2)!='\\'))) {
				   fin--; para.deleteCharAt(fin);
				}
				// Unless bWithoutParen is set, the quoted text is closed before <math> and
				// reopened after </math>. Example: a $x$ b becomes a " <math>x</math> " b.
				String debMath = " <math>";
				if (!bWithoutParen) debMath = "\"" + debMath;
				para.insert(refPosition[0], debMath); // debut mode math
				// The cursor jumps past the inserted end tag, so the formula body is not parsed
				// here and its commands stay as written.
				refPosition[0] = fin+debMath.length();
				String finMath = "</math> ";
				if (!bWithoutParen) finMath += "\"";
				para.insert(refPosition[0], finMath);  // fin mode math
				refPosition[0] += finMath.length();

				// Removes the closing $. For $$ it removes the second one too and ends the display
				// with another marker.
				para.deleteCharAt(refPosition[0]);
				if (para.charAt(refPosition[0])=='$') { // cas de $$..$$
				   para.deleteCharAt(refPosition[0]);
				   para.insert(refPosition[0],balEqu);
				   refPosition[0] += balEqu.length();
				}
			 }
		  }else if ((cur=='~') && (prev!='\\')) {
			 // An unescaped ~ becomes a plain space.
			 para.setCharAt(refPosition[0], ' ');
		  }else if ((Symbol.escapeChars.indexOf(cur)) >= 0) {
			 // Characters listed in Symbol.escapeChars get a backslash, and the cursor steps over
			 // both.
			 para.insert(refPosition[0], '\\'); // on ajoute un '\'
			 refPosition[0] += 2;
		  }else refPosition[0]++;
		  prev = cur;
	   }
	}

	/**
	 * pos[0] is on the character after the command name. Without a following { the command takes
	 * no argument. Otherwise each round deletes the {, writes out what the command stands for and
	 * parses up to the matching }.
	 */
	private static void handleCommand(String cmd, StringBuffer tex, int[] pos, int parenDepth, boolean ins, String style) {
		// replaceCommands turns entries such as noindent and hrule into \null; they are dropped
		// here and nothing else happens.
		if (cmd.equals("null")) return;
		if (tex.charAt(pos[0]) != '{') {
			handleSimpleCommand(cmd, tex, pos, parenDepth+1, style);
			return;
		}
		if (!cmd.equals("begin") && !cmd.equals("end")) {
			boolean again = true;
			int rounds = 0;
			int maxRounds = 3;
			while (again) {
				again = false;
				rounds++;
				tex.deleteCharAt(pos[0]);
				boolean closeFont = false;
				boolean closeSection = false;
				String special = lookupSymbol(cmd, specialChars);
				String section = lookupSymbol(cmd, sectionCommands);
				if (!special.equals("")) {
					tex.insert(pos[0], special);
				}else if (!section.equals("")) {
					// A title is centered and other sections are left-aligned. The size code is
					// rewritten from the current style, and the result becomes the style attribute
					// of a new paragraph block.
					String align = "left";
					if (section.equals("title")) {
						align = "center";
						style = StyleCodes.rewriteCode(style, 1, 0, -160);
					}else if (section.equals("h1")) {
						style = StyleCodes.rewriteCode(style, 1, 0, -160);
					}else if (section.equals("h2")) {
						style = StyleCodes.rewriteCode(style, 1, 0, -125);
					}
					String sectionStyle = StyleAttrs.replaceStyleAttr(StyleAttrs.replaceStyleAttr(style, section, "format"), align, "align");
					if ((pos[0]==0) || (tex.charAt(pos[0]-1)!=' ')) {
						tex.insert(pos[0], ' ');  pos[0]++;
					}
					String marker = paragraphMarker();
					tex.insert(pos[0], marker);  pos[0] += marker.length();
					String attrStyle = " style=\"" + sectionStyle + "\"";
					tex.insert(pos[0]-3, attrStyle); // avant le ">" du tag ouvrant
					pos[0] += attrStyle.length();
					closeSection = true;
				}else if (!cmd.equals(cmdTextit) && !cmd.equals(cmdTextsl) && !cmd.equals(cmdTextbf)
						&& !cmd.equals(cmdBf) && !cmd.equals(cmdEmph)) {
					// Unknown commands are counted, but their argument is still parsed as text.
					if (!cmd.equals("")) recordOccurrence(cmd);
				}else {
					// font[0] : gras, font[1] : italique
					int[] font = StyleCodes.parseFormat(style);
					if (cmd.equals(cmdTextit) || cmd.equals(cmdTextsl)) font[1] = 1;
					else if (cmd.equals(cmdTextbf) || cmd.equals(cmdBf)) font[0] = 1;
					else if (cmd.equals(cmdEmph)) font[1] = 1 - font[1];
					// The font run is written as [!style! ... ] with the updated style code. The
					// closing ] is added once the group has been parsed.
					style = StyleCodes.rewriteCode(style, font[0], font[1], font[2]);
					tex.insert(pos[0], "[!");  pos[0] += 2;
					tex.insert(pos[0], style);  pos[0] += style.length();
					tex.insert(pos[0], "!");  pos[0]++;
					closeFont = true;
				}
				// parseTokens returns just after the matching }, because parenDepth is above 0
				// here.
				parseTokens(tex, pos, parenDepth, ins, style);
				if (closeFont) {
					tex.insert(pos[0], "]");  pos[0]++;
				}
				// At most four adjacent groups are taken, each round repeating the same handling.
				// After the last one, a marker closes the section block so the text after it
				// starts a new block.
				if (closeSection) {
					// a following {...} group belongs to the same title
					if ((rounds <= maxRounds) && (pos[0] < tex.length()) && (tex.charAt(pos[0]) == '{')) {
						again = true;
						continue;
					}
					if ((pos[0]==0) || (tex.charAt(pos[0]-1)!=' ')) {
						tex.insert(pos[0], ' ');  pos[0]++;
					}
					String marker = paragraphMarker();
					tex.insert(pos[0], marker);  pos[0] += marker.length();
				}
			}
			return;
		}
		// begin and end followed by a brace go to handleEnvironment.
		handleEnvironment(cmd, tex, pos, parenDepth, style);
	}

	/**
	 * Handles \begin{...} and \end{...}: the environment name is removed, an
	 * \end closes the paragraph and a known \begin is replaced by its title.
	 */
	private static void handleEnvironment(String envCmd, StringBuffer tex, int[] pos, int parenDepth, String style) {
		// The name runs from after the { to the first }, and the whole {name} is deleted.
		int close = tex.indexOf("}", pos[0]);
		if (close < 0) return;
		String envName = tex.substring(pos[0]+1, close);
		tex.delete(pos[0], close+1);
		// Any \end{name} only breaks the paragraph, whatever the name.
		if (envCmd.equals("end")) {
			String marker = paragraphMarker();
			tex.insert(pos[0], marker);
			pos[0] += marker.length();
		}else {
			String title = lookupSymbol(envName, theoremNames);
			if (title.equals("")) {
				// An unknown \begin is counted under begin{name}, and nothing is inserted.
				recordOccurrence("begin{" + envName + "}");
				return;
			}
			// The title is inserted without moving the cursor, so parseTokens parses it next.
			tex.insert(pos[0], title + " ");
		}
	}

	/**
	 * Closes the current quoted text and block tag and opens the next pair. Sections, \\, \vskip,
	 * \end and $$ use it to split a paragraph.
	 */
	private static String paragraphMarker() {
	  return "\" " + OperatorNames.closeTabularTag() + " " + OperatorNames.openTabularTag() + " \"";
	}

	/**
	 * Removes the spaces found at the given position (the last character of
	 * <b>sb</b> is kept).
	 */
	private static void skipSpaces(StringBuffer sb, int pos) {
	   // Stopping before the last character keeps pos a valid index for callers that read
	   // sb.charAt(pos) next.
	   while (pos<(sb.length()-1)) {
		  if (sb.charAt(pos)!=' ') break;
		  sb.deleteCharAt(pos);
	   }
	}

	private static void collapseSpaces(StringBuffer sb) {
	   // Walks backward, and each space followed by a space loses the later one, so 'a   b'
	   // becomes 'a b'. Tabs and newlines are left as they are.
	   for (int i=sb.length()-2; i>=0; i--) {
		  if ((sb.charAt(i)==' ') && (sb.charAt(i+1)==' ')) sb.deleteCharAt(i+1);
	   }
	}

	/**
	 * Removes a dimension (number and unit, as in \vskip 5cm) at the current position.
	 */
	private static void skipDimension(StringBuffer para, int[] refPosition) {
		// Removes spaces, then digits and dots, then spaces, then letters, then spaces. Example:
		// after \vskip, ' 1.5cm x' leaves 'x'.
		skipSpaces(para, refPosition[0]);
		while ((refPosition[0] < para.length())
			&& (Character.isDigit(para.charAt(refPosition[0])) || (para.charAt(refPosition[0]) == '.'))) {
			para.deleteCharAt(refPosition[0]);
		}
		skipSpaces(para, refPosition[0]);
		while ((refPosition[0] < para.length()) && Character.isLetter(para.charAt(refPosition[0]))) {
			para.deleteCharAt(refPosition[0]);
		}
		skipSpaces(para, refPosition[0]);
	}

	/**
	 * Handles a command without argument: \\ and \vskip close the paragraph,
	 * special characters are inserted, anything else is recorded.
	 */
	private static void handleSimpleCommand(String command, StringBuffer tex, int[] pos, int parenDepth, String style) {
		if (!command.equals("\\") && !command.equals("vskip")) {
			String special = lookupSymbol(command, specialChars);
			if (!special.equals("")) {
				tex.insert(pos[0], special);
				// The cursor moves past the inserted text, so it is not parsed again.
				pos[0] += special.length();
			}else if (!command.equals("")) {
				recordOccurrence(command);
			}
			return;
		}
		// \vskip also loses its dimension before the marker is placed.
		if (command.equals("vskip")) skipDimension(tex, pos);
		String marker = paragraphMarker();
		tex.insert(pos[0], marker);
		pos[0] += marker.length();
	}

	/**
	 * Stores occurrences of unrecognized commands.
	 */
	public static void recordOccurrence(String commandName) {
	  // listHead is a list of (name . count) pairs, newest first. A pair matches only when its car
	  // is the same object Symbol.of returned, compared with ==.
	  MathNode compteurs = listHead;
	  MathNode commande = Symbol.of(commandName);

	  while (compteurs!=null) {
		 MathNode compteur = Cell.car(compteurs);
		 if (Cell.car(compteur)==commande) {
			// Slot 1 of the pair is replaced by the CachedNumber for count + 1.
			Cell.setAt(compteur, 1, CachedNumber.intern(Cell.secondInt(compteur) + 1));
			return;
		 }
		 compteurs = Cell.cdr(compteurs);
	  }
	  // A new name is pushed to the front with CachedNumber.initialCount.
	  listHead = Cell.cons(new Cell(commande, CachedNumber.initialCount), listHead);
	}

	/**
	 * Finds a symbol in <b>table</b> and returns its replacement.
	 * For the special characters table, the symbol is also looked up in the
	 * LocaleSettings entries.
	 */
	public static String lookupSymbol(String symbol, String table) {
	   // The key is matched with its slash and colon, so section does not match subsection.
	   // Example: lookupSymbol("section", sectionCommands) gives h1. The value runs to the next
	   // slash or the end of the table. An empty result means either not found or an empty value.
	   String nomModele = "/"+symbol+":";
	   int deb = table.indexOf(nomModele);

	   if (deb>=0) {
		  deb += nomModele.length();
		  int pos2 = table.indexOf("/",deb);
		  if (pos2<0) pos2 = table.length();
		  return table.substring(deb,pos2);
	   }

	   // The == test passes only when the specialChars field itself is passed in. The symbol is
	   // then searched in the primary OperatorNames list, then the secondary one, and the LaTeX
	   // label text of the match is returned.
	   if (table!=specialChars) return "";
	   MathNode me = OperatorNames.findInPrimary(symbol);
	   if (me==null) me = OperatorNames.findInSecondary(symbol);
	   if (me==null) return "";
	   return MathNode.toTextOrEmpty(MathNode.getAttributeNode(me, LabelKeys.labelTextLatex), '0',false);
	}

	/**
	 * Says if <b>commandName</b> must be ignored.
	 */
	public static boolean isIgnoredCommand(String commandName) {
	   // The name must match a whole entry between slashes, so input matches but inputs does not.
	   if (ignoredCommands.indexOf("/"+commandName+"/")>=0) return true;
	   return false;
	}

	/**
	 * Says if <b>commandName</b> is a math command.
	 */
	public static boolean isMathCommand(String commandName) {
	   if (mathCommands.indexOf("/"+commandName+"/")>=0) return true;
	   return false;
	}

	/**
	 * Transforms <b>me</b> recursively, replacing single-letter variables by
	 * their script letters (letterSymbols).
	 */
	public static MathNode rewriteExpression(MathNode me) {
		// A variable node is rebuilt from the letterSymbols entry for its text, keeping
		// me.getText(). A name not in the table returns me itself.
		if (me.getLeft()== LabelKeys.labelVar) {
			String texte = lookupSymbol(MathNode.toText(FormulaParser.getFirstChild(me), '0',false),
				letterSymbols);
			if (texte.equals("")) return me;
			return FormulaParser.build(LabelKeys.labelVar, null, new Cell(Symbol.ofEscaped(texte)),
				me.getText());
		}

		// Otherwise each node in the list from getParent() is rewritten in turn. cons builds the
		// new list in reverse, hence the Cell.reverse below.
		MathNode noeuds = me.getParent();
		MathNode nouveaux = null;
		boolean ileDesNoeuds = false;
		while (noeuds!=null) {
			 MathNode noeudc = Cell.car(noeuds);
			 MathNode t = rewriteExpression(noeudc);
			 if (t!=noeudc) ileDesNoeuds = true;
			 nouveaux = Cell.cons(t, nouveaux);
			 noeuds = Cell.cdr(noeuds);
		}
		// If no child changed, the same object is returned. The t != noeudc test above relies on
		// this one level up.
		if (!ileDesNoeuds) return me;
		return FormulaParser.replaceChildren(me, Cell.reverse(nouveaux));
	}

	private static void applyMathTables(StringBuffer sb) {
		// Operator names get the word-end rule, so \pgcd followed by a letter is not rewritten.
		// The bullet and \not= entries do not get it.
		applyReplacementTable(sb, operatorSymbols, true);
		applyReplacementTable(sb, bulletSymbol, false);
	}

	/**
	 * Replaces in <b>sb</b> every oldText of the /oldText:newText/ table by
	 * newText followed by a space. With bMustEndWord, oldText must not be
	 * followed by a letter.
	 */
	private static void applyReplacementTable(StringBuffer sb, String substDef, boolean bMustEndWord) {
	   // Entries are read from a copy of the table, one key and value at a time, and the copy is
	   // used up as it goes.
	   StringBuffer entree = new StringBuffer(substDef);
	   int pos1 = 0, pos2 = entree.indexOf("/");

	   if (pos2<0) return;
	   entree.delete(0,pos2+1);

	   while (entree.length()>0) {
		  int pos3; char cf;
		  pos2 = entree.indexOf(":");
		  if (pos2<0) return;
		  String oldText = entree.substring(0,pos2); entree.delete(0,pos2+1);
		  pos1 = entree.indexOf("/");
		  if (pos1<0) pos2 = entree.length(); else pos2 = pos1;
		  String newText = entree.substring(0,pos2);
		  entree.delete(0,pos2+1);

		  if (oldText.equals("")) continue;

		  // Each match becomes newText plus a space, and the search resumes after the insertion,
		  // so a newText that contains oldText is not replaced again. Example: '\not\in x' becomes
		  // '\notin  x'.
		  pos1 = 0;
		  while (pos1>=0) {
			 int debut = sb.indexOf(oldText,pos1); // oldText dans <sb, pos1>
			 if (debut<0) { pos1 = -1; continue; }
			 pos3 = debut + oldText.length();
			 if (pos3<sb.length()) cf = sb.charAt(pos3);
			 else cf = ' ';
			 // With bMustEndWord, a match followed by a letter is skipped. The end of sb counts as
			 // a space.
			 if (bMustEndWord && StringUtils.isAsciiLetter(cf)) { pos1 = pos3; continue; }
			 sb.delete(debut,pos3);
			 sb.insert(debut, newText+" ");
			 pos1 = debut + newText.length()+1;
		  }
	   }
	}

	private static void replaceAccents(StringBuffer para) {
	  int len = para.length();
	  for (int i=0; i<len; i++) {
		 // An accent is a backslash followed by a non-letter, or by one letter that is itself
		 // followed by a non-letter. The letter being accented may sit in braces. Example: \'e
		 // becomes one accented e, and \c{c} keeps its braces around the new letter.
		 if (para.charAt(i)!='\\') continue;
		 char c = para.charAt(i+1);
		 if (!StringUtils.isAsciiLetter(c) || ((i+2<len) && !StringUtils.isAsciiLetter(para.charAt(i+2)))) {
			int nxt = i+2;
			if ((nxt<len) && (para.charAt(nxt)=='{')) nxt++;
			if (nxt<len) {
			   String pattern = "/"+c+para.charAt(nxt)+":";
			   int rno = accentChars.indexOf(pattern);
			   // The key sits at rno+1 and rno+2 and the colon at rno+3, so rno+4 is the
			   // replacement. The backslash and accent character are then deleted, and len is
			   // updated.
			   if (rno>=0) {
				  // on remplace 2 caracteres Latex par 1 accentue
				  para.setCharAt(nxt,accentChars.charAt(rno+4));
				  para.delete(i,i+2);
				  len = para.length();
			   }
			}
		 }
	  }
	}

	private static void replaceCommands(StringBuffer para) {
	  int i = 0;
	  while (i<para.length()) {
		 // A name is a run of letters, or the single character after the backslash. The trailing
		 // space added by appendParagraph stops the letter scan.
		 if (para.charAt(i)!='\\') { i++; continue; }
		 int finCommande;
		 if (StringUtils.isAsciiLetter(para.charAt(i+1))) {
			for (finCommande = i+1; StringUtils.isAsciiLetter(para.charAt(finCommande)); finCommande++) {}
		 }else finCommande = i+2;
		 String approxi = lookupSymbol(para.substring(i+1,finCommande),mathSymbols);
		 // Unknown names are skipped and left for parseTokens.
		 if (approxi.equals("")) { i = finCommande; continue; }

		 para.delete(i, finCommande);
		 para.insert(i, approxi);
		 // The cursor moves past the replacement so it is not looked up again.
		 i += approxi.length();
		 // A plain replacement swallows the spaces that follow it: a\, b becomes a b. A
		 // replacement starting with a backslash keeps them.
		 if ((!approxi.equals("")) && (approxi.charAt(0)!='\\')) {
			while ((i<para.length()) && (para.charAt(i)==' ')) para.deleteCharAt(i);
		 }
	  }
	}
}
