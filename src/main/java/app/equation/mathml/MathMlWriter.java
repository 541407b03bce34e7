/*
 * Serializes a MathNode formula tree into Office Math (m: namespace) markup appended to a
 * StringBuffer, with a few HTML tags for italics and color. appendMsEquation is the guarded entry
 * point: if rendering a subtree throws, it removes what that call appended and leaves " ERROR "
 * instead. appendNode dispatches on a node's left label or its tag attribute, then writes an
 * opening code, the arguments recursively joined by a separator, and a closing code. xs resolves
 * those codes from label attributes, appendDelimiterStart opens <m:d> blocks, and appendMatrix
 * writes lists of rows. Indices, limits and radicand parts go through toMsEquation, each in its
 * own buffer, so a failure inside one is replaced only there.
 */
package app.equation.mathml;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.text.StringUtils;

public class MathMlWriter {
	public static void appendMsEquation(MathNode phantomOwner, StringBuffer sb) {
		int[] pos = { 0 };
		// Both mt entries start as the normalized code of the root node's text, and pos starts at
		// 0.
		String[] mtbd = new String[2];
		mtbd[0] = mtbd[1] = StyleCodes.normalizeCode(phantomOwner.getText());
		// oldCountSb marks where this call's output begins, so a failure cuts back only this
		// call's text and keeps earlier content of a shared buffer.
		int oldCountSb = sb.length();
		try {
			appendNode(phantomOwner, mtbd, sb, pos);
		} catch (Exception exc) {
			System.out.print("error toMsEquation : " + phantomOwner);
			sb.delete(oldCountSb, sb.length());
			sb.append(" ERROR ");
		}
	}

	private static String escapeText(String codeAnything) {
		return StringUtils.escapeXmlDefault(codeAnything);
	}

	private static String xs(MathNode exprBaseChars, MathNode exprFirstIndexChars, MathNode exprSecondIndexChars, MathNode summit1, MathNode summit2, MathNode summit3, MathNode summit4) {
		String codeBaseChars = "";
		if (codeBaseChars.equals("")) {
			codeBaseChars = MathNode.toTextOrEmpty(MathNode.getAttributeNode(exprBaseChars, summit1), '0', false);
		}
		if (codeBaseChars.equals(""))
			codeBaseChars = MathNode.toTextOrEmpty(MathNode.getAttributeNode(exprBaseChars, summit2), '0', false);
		// summit3 is consulted only when summit1 and summit2 both gave empty text. Otherwise the
		// non-empty result is compared with summit4's own text and, when equal, replaced by
		// exprBaseChars' summit4 attribute.
		if (codeBaseChars.equals(""))
			codeBaseChars = MathNode.toTextOrEmpty(MathNode.getAttributeNode(exprBaseChars, summit3), '0', false);
		else if (codeBaseChars.equals(MathNode.toTextOrEmpty(summit4, '0', false)))
			codeBaseChars = MathNode.toTextOrEmpty(MathNode.getAttributeNode(exprBaseChars, summit4), '0', false);

		// With index expressions, the resolved code becomes the base, e.g.
		// <m:sSub><m:e>code</m:e><m:sub>index</m:sub></m:sSub>, each index rendered separately
		// through toMsEquation.
		if (exprFirstIndexChars != null && exprSecondIndexChars != null)
			codeBaseChars = "<m:sSubSup><m:e>" + codeBaseChars + "</m:e><m:sub>" + toMsEquation(exprFirstIndexChars) + "</m:sub><m:sup>" + toMsEquation(exprSecondIndexChars) + "</m:sup></m:sSubSup>";
		else if (exprFirstIndexChars != null)
			codeBaseChars = "<m:sSub><m:e>" + codeBaseChars + "</m:e><m:sub>" + toMsEquation(exprFirstIndexChars) + "</m:sub></m:sSub>";
		else if (exprSecondIndexChars != null)
			codeBaseChars = "<m:sSup><m:e>" + codeBaseChars + "</m:e><m:sup>" + toMsEquation(exprSecondIndexChars) + "</m:sup></m:sSup>";
		else if (FormulaParser.getOperandCount(exprBaseChars) > 0 && FormulaParser.isMatchingType(exprBaseChars)) {// like "sin(x+1)"
			// For function-like operators the prefix call opens <m:func> with the name and an
			// <m:e>, and the postfix call returns only the closers, so arguments written in
			// between become the function argument. The infix call keeps its resolved code.
			if (summit1 == LabelKeys.labelPrefixMsEquation)
				codeBaseChars = "<m:func><m:funcPr></m:funcPr><m:fName>" + codeBaseChars + "</m:fName><m:e>";
			else if (summit1 == LabelKeys.labelPostfixMsEquation)
				codeBaseChars = "</m:e></m:func>";
		} else if (StringUtils.isAllLetters(codeBaseChars))
			codeBaseChars = ' ' + codeBaseChars + ' ';
		return codeBaseChars;
	}

	/**
	 * Renders a subtree into a fresh buffer so its output, or its " ERROR " replacement, can be
	 * embedded as a string.
	 */
	public static String toMsEquation(MathNode n) {
		StringBuffer sb = new StringBuffer();
		appendMsEquation(n, sb);
		return sb.toString();
	}

	/**
	 * Opens <m:d> and its <m:e> using begin and end characters stored on the left label; the
	 * caller must write </m:e></m:d>. labelNothing gives an empty val, an absent attribute omits
	 * the element, and <m:dPr> appears only when at least one is set.
	 */
	private static void appendDelimiterStart(MathNode phantomOwner, StringBuffer sb) {
		MathNode n = phantomOwner.getLeft();
		sb.append("<m:d>");
		MathNode start = MathNode.getAttributeNode(n, LabelKeys.labelPrefixMsEquation);
		MathNode end = MathNode.getAttributeNode(n, LabelKeys.labelPostfixMsEquation);
		if (start != null || end != null) {
			sb.append("<m:dPr>");
			String c = "";
			if (start != null) {
				if (start == LabelKeys.labelNothing)
					c = "";
				else
					c = MathNode.toTextOrEmpty(start, '0', false);
				sb.append("<m:begChr m:val=\"" + c + "\"/>");
			}
			if (end != null) {
				if (end == LabelKeys.labelNothing)
					c = "";
				else
					c = MathNode.toTextOrEmpty(end, '0', false);
				sb.append("<m:endChr m:val=\"" + c + "\"/>");
			}
			sb.append("</m:dPr>");
		}
		sb.append("<m:e>");
	}

	private static void appendMatrix(MathNode n, String[] mt, StringBuffer sb, int[] pos) {
		appendDelimiterStart(n, sb); // like <m:d><m:e> , phantomNode is a delimiter like "(...)"
		// n's parent holds the rows, and each row's cells sit one level deeper, behind getParent
		// of that row's car.
		MathNode l = n.getParent(); // List<List<MathNode>>
		MathNode parts0 = Cell.car(l);// List<MathNode>
		// The column count comes from the first row only and is declared as a single centered
		// column group.
		int columnCount = FormulaParser.getChildCount(parts0);
		sb.append("<m:m><m:mPr><m:mcs><m:mc><m:mcPr><m:count m:val=\"" + columnCount + "\"/><m:mcJc m:val=\"center\"/></m:mcPr></m:mc></m:mcs></m:mPr>");
		while (l != null) {
			sb.append("\r\n<m:mr>");
			// pos[0] follows the buffer end after each row opens, after it closes, and after the
			// matrix ends.
			pos[0] = sb.length();
			MathNode parts = Cell.car(l);
			parts = parts.getParent(); // the row's cells are nested one level deeper
			while (parts != null) {
				MathNode part = Cell.car(parts);
				sb.append("<m:e>");
				appendNode(part, mt, sb, pos);
				sb.append("</m:e>");
				parts = Cell.cdr(parts);
			}
			sb.append("</m:mr>");
			pos[0] = sb.length();
			l = Cell.cdr(l);
		}
		sb.append("</m:m></m:e></m:d>");
		pos[0] = sb.length();
	}

	/**
	 * Checks run in order and the first match wins, e.g. a var-labelled node is never treated as a
	 * color group.
	 */
	public static void appendNode(MathNode n, String[] mt, StringBuffer sb, int[] pos) {
		// A simple superscript-one node is replaced by a var-unification node carrying the inner
		// variable's text, and the rest of the method renders that new node.
		if (MathHtmlExporter.isSimpleSuperscriptOne(n)) {
			MathNode var = FormulaParser.getFirstChild(FormulaParser.getFirstChild(n));
			n = FormulaParser.build(LabelKeys.labelVarUnification, null, new Cell(var), var.getText());
		}
		MathNode left = n.getLeft();
		MathNode parts = n.getParent();
		if (FormulaParser.isNullOrNeutral(n))
			return;
		if (FormulaParser.isTaggedWrapper(n)) {
			sb.append(' ');
		} else if (left == LabelKeys.labelVar) {
			String c = MathNode.toTextOrEmpty(n, 'V', false);
			boolean isUpper = c.length() > 0 && Character.isUpperCase(c.charAt(0));
			// Names whose first character is not uppercase, including empty text, are wrapped in
			// <i>. Uppercase-initial names are written plain.
			if (!isUpper)
				sb.append("<i>");
			sb.append(escapeText(c));
			if (!isUpper)
				sb.append("</i>");
		} else if (left == LabelKeys.labelNat || left == LabelKeys.labelDec)
			sb.append(FormulaParser.toTextWithMode(n, 'V'));
		else if (left == LabelKeys.labelMText) {
			// Text nodes concatenate each child's escaped text with no separator.
			while (parts != null) {
				MathNode part = Cell.car(parts);
				sb.append(escapeText(MathNode.toTextOrEmpty(part, 'V', false)));
				parts = Cell.cdr(parts);
			}
		} else if (FormulaParser.isAdditiveOperator(n)) {
			appendMatrix(n, mt, sb, pos);
		} else if (FormulaParser.isCompoundOperator(left)) {
			MathNode defaultPhantom = LabelKeys.labelMsEquation;
			MathHtmlExporter.appendTable(EditorBlock.homeInstance, n, null, defaultPhantom, mt, sb, pos);
		} else if (MathNode.getAttributeNode(left, LabelKeys.labelGroup) == LabelKeys.labelColor) {
			String color = StyleAttrs.lineColorName(left);
			sb.append(("<span style=\"color: " + color + ";\">"));
			MathNode part = FormulaParser.getFirstChild(n);
			appendNode(part, mt, sb, pos);
			sb.append("</span>");
		} else {
			// The general branch builds codeBigX to open, codeY to go between arguments and codeYS
			// to close.
			String codeY = "", codeYS = "", codeBigX = ""; // separator, end and start codes
			int argCount = FormulaParser.getArgumentCount(n); // number of children
			MathNode sx0 = FormulaParser.getOptionalArg(n);
			MathNode sx1 = FormulaParser.getSecondOptionalArg(n);
			// The first argument is the base, sx0 the subscript and sx1 the superscript. Returning
			// here skips the argument loop.
			if (left == LabelKeys.labelIndexExponent) {
				sb.append("<m:sSubSup><m:e>");
				sb.append(toMsEquation(Cell.car(parts)));
				sb.append("</m:e><m:sub>");
				sb.append(toMsEquation(sx0));
				sb.append("</m:sub><m:sup>");
				sb.append(toMsEquation(sx1));
				sb.append("</m:sup></m:sSubSup>");
				return;
			}
			String tag = MathNode.toTextOrEmpty(MathNode.getAttributeNode(left, LabelKeys.labelTagMsEquation), '0', false);
			// limLow becomes a function whose name is the Prefix2D text, with sx0 as lower limit
			// (empty if absent) and the first argument as body.
			if (tag.equals("limLow")) {
				String s = MathNode.toTextOrEmpty(MathNode.getAttributeNode(left, LabelKeys.labelPrefix2D), '0', false);
				String c = "";
				if (sx0 != null)
					c = toMsEquation(sx0);
				sb.append("<m:func><m:fName><m:limLow><m:e>" + s + "</m:e><m:lim>" + c + "</m:lim></m:limLow></m:fName><m:e>");
				sb.append(toMsEquation(Cell.car(parts)));
				sb.append("</m:e></m:func>");
				return;
			} else if (tag.equals("d")) {// delimiter
				appendDelimiterStart(n, sb);
				// An and-brace turns the arguments into rows of an equation array, split by
				// </m:e><m:e> and closed before the delimiter.
				if (left == LabelKeys.labelAndBrace) {
					sb.append("<m:eqArr><m:e>");
					codeY += "</m:e><m:e>";
					codeYS += "</m:e></m:eqArr>";
				}
				codeYS += "</m:e></m:d>";
			} else if (tag.equals("acc")) {
				MathNode s = MathNode.getAttributeNode(left, LabelKeys.labelPrefixMsEquation);
				sb.append("<m:acc><m:accPr>");
				if (s != null)
					sb.append("<m:chr m:val=\"" + MathNode.toTextOrEmpty(s, '0', false) + "\"/>");
				sb.append("</m:accPr><m:e>");
				codeYS += "</m:e></m:acc>";
			} else if (tag.equals("nary")) {
				codeBigX += "<m:nary><m:naryPr>";
				MathNode summit1 = MathNode.getAttributeNode(left, LabelKeys.labelPrefixMsEquation);
				if (summit1 != null)
					codeBigX += "<m:chr m:val=\"" + MathNode.toTextOrEmpty(summit1, '0', false) + "\"/>";
				if (MathNode.getAttributeNode(left, LabelKeys.labelUnderOver) != null)
					codeBigX += "<m:limLoc m:val=\"undOvr\"/>"; // undOvr = Under Over
				// Absent limits are hidden. With only sx0 present, this writes supHide on, one
				// <m:sub>, then <m:e> for the body arguments.
				if (sx0 == null)
					codeBigX += "<m:subHide m:val=\"on\"/>";
				if (sx1 == null)
					codeBigX += "<m:supHide m:val=\"on\"/>";
				codeBigX += "</m:naryPr>";
				if (sx0 != null)
					codeBigX += ("<m:sub>" + toMsEquation(sx0) + "</m:sub>");
				if (sx1 != null)
					codeBigX += ("<m:sup>" + toMsEquation(sx1)) + "</m:sup>";
				codeBigX += "<m:e>";
				codeYS += "</m:e></m:nary>";
			} else if (left == LabelKeys.labelRoot) {
				if (sx1 == null)
					codeBigX = "<m:rad><m:radPr><m:degHide m:val=\"on\"/></m:radPr><m:e>";
				else {
					// The degree is prepended as the first part and argCount is forced to 2, so
					// the loop writes degree, separator and radicand:
					// <m:rad><m:deg>D</m:deg><m:e>R</m:e></m:rad>.
					parts = new Cell(sx1, Cell.car(parts));
					argCount = 2;
					codeBigX = "<m:rad><m:deg>";
					codeY = "</m:deg><m:e>";
				}
				codeYS = "</m:e></m:rad>";
			} else {
				// common wrapper like plus
				codeBigX = xs(left, sx0, sx1, LabelKeys.labelPrefixMsEquation, LabelKeys.labelPrefixMathMl, LabelKeys.labelPrefix1D, LabelKeys.labelPrefix2D);
				codeY = xs(left, null, null, LabelKeys.labelInfixMsEquation, LabelKeys.labelInfixMathMl, LabelKeys.labelInfix1D, LabelKeys.labelInfix2D);
				codeYS = xs(left, null, null, LabelKeys.labelPostfixMsEquation, LabelKeys.labelPostfixMathMl, LabelKeys.labelPostfix1D, LabelKeys.labelPostfix2D);
			}
			sb.append(codeBigX);
			// sepLeft walks the node's right list in step with parts, and its elements supply
			// per-position separators for multiply and compare. A non-Cell right side gives null.
			MathNode sepLeft = n.getRight();
			if (!(sepLeft instanceof Cell))
				sepLeft = null;
			// This turns true after the first position even if that part was neutral and skipped,
			// so the next written part still gets a separator.
			boolean isNotFirstInChain = false;
			String sep = codeY;
			while (argCount > 0) {
				MathNode part = Cell.car(parts);
				if (!FormulaParser.isNullOrNeutral(part)) {
					// A separator goes only before non-first parts, and only when codeY is
					// non-empty or the operator is multiply or compare.
					if (isNotFirstInChain && (!codeY.equals("") || left == LabelKeys.labelMultiply || left == LabelKeys.labelCompare)) {
						// For a + (-3) the separator is emptied before the minus-headed part,
						// which writes its own sign.
						if (left == LabelKeys.labelPlus && FormulaParser.stripGroups(part).getLeft() == LabelKeys.labelMinus) {
							// "+-3" and "+-a" avoiding "+{-3}" or "+{-a}".
							sep = "";
						} else if (left == LabelKeys.labelMultiply || left == LabelKeys.labelCompare) {
							// The separator is the element's MathMl infix text, falling back to
							// its 1D infix. A null element gives no separator.
							MathNode epsiSep = Cell.car(sepLeft);
							if (epsiSep == null)
								sep = "";
							else {
								MathNode z = MathNode.getAttributeNode(epsiSep, LabelKeys.labelInfixMathMl);
								sep = MathNode.toTextOrEmpty(z, '0', false);
								if (sep.equals(""))
									sep = MathNode.toTextOrEmpty(MathNode.getAttributeNode(epsiSep, LabelKeys.labelInfix1D), '0', false);
							}
						}
						sb.append(sep);
						// Only plus restores sep here. Multiply and compare recompute it for each
						// part, and other operators keep codeY throughout.
						if (left == LabelKeys.labelPlus)
							// for multiplication, "<" or "=" and also division, the separator does not change
							sep = codeY;
					}
					appendNode(part, mt, sb, pos);
				}
				parts = Cell.cdr(parts);
				sepLeft = Cell.cdr(sepLeft);
				isNotFirstInChain = true;
				argCount--;
			}
			sb.append(codeYS);
		}
	}
}
