package app.layout;

import app.text.Trace;
import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.calc.AppConfig;
import app.calc.Translator;
import app.text.Log;
import app.text.StringUtils;

/**
 * Métadonnées des pages y compris la classification
 */
public class MetaHelper {
  private static String[] metaKeys = {"meta", "statut", "titre", "auteur", "langage", "description", "discipline",
      "theme", "age", "niveau", "mots_cles", "fiche_pedago", "licence", "mode", "domaine", "niv_calcul", "niv_alg_dyn"};
  private static String[] exportKeys = {"titre", "statut", "auteur", "langage", "description", "discipline", "theme",
      "age", "niveau", "mots_cles", "fiche_pedago", "mode", "domaine", "niv_calcul", "niv_alg_dyn"};
  private static String[] classifyKeys = {"discipline", "theme", "age", "niveau", "mots_cles"};
  private static String[] pageInfoKeys = {"titre", "auteur", "description", "mots_cles", "fiche_pedago"};
  private static String openMarker = "||Wq8_9Ky||";
  private static String closeMarker = "--Wq8_9Ky--";

  /** Lit le texte d'une métadonnée (clé) */
  public static String getMetaText(MathNode expr, String key) {
    return FormulaParser.toTextWithMode(findMetaNode(expr, key), 'V').trim();
  }

  public static MathNode findMetaNode(MathNode expr, String key) {
    return findMetaChild(expr, key, 1);
  }

  /** Trouve la clé métadonnée key et retourne le fils numéro childNumber du nœud de la métadonnée */
  public static MathNode findMetaChild(MathNode expr, String key, int childNumber) {
    MathNode e = findKeyNode(expr, key);
    if (e == null) {
      return null;
    }
    return FormulaParser.getArgAt(e, childNumber);
  }

  public static MathNode findKeyNode(MathNode expr, String key) {
    if (expr == null || expr.getLeft() != LabelKeys.labelArray) {
      return null;
    }
    MathNode p = Cell.cdr(expr.getParent());
    while (p != null) {
      MathNode e = Cell.car(p);
      String s = MathNode.toTrimmedString(LayoutBlock.validationError(FormulaParser.getFirstChild(e)));
      if (!s.equals("") && s.charAt(0) == '%' && key.equalsIgnoreCase(s.substring(1, s.length()))) {
        return e;
      }
      p = Cell.cdr(p);
    }
    return null;
  }

  /** Retourne la dernière valeur insérée. */
  public static MathNode getLastCursorNode(EditorBlock editorBlock) {
    return editorBlock.getLastCursor();
  }

  /** Insère la valeur de la métadonnée key dans expr */
  public static MathNode insertMetaText(MathNode expr, String rawValue, String key) {
    MathNode value;
    if (rawValue.indexOf("<Eps8Sec-1") >= 0) {
      value = MathNode.parseWithDefaults(rawValue, true, expr.getRight());
    }
    else {
      value = MathNode.parseWrapped(null, rawValue, true, true, "", expr.getRight());
    }
    return updateMeta(expr, value, key);
  }

  /**
   * Remplace la valeur correspondant à key dans le bloc meta de expr.
   * N'a pas d'effet si key n'est pas dans le bloc.
   */
  public static MathNode updateMeta(MathNode expr1, MathNode value, String key) {
    MathNode node = findMetaNode(expr1, key);
    if (node == null || value == null || value.getLeft() != LabelKeys.labelSection) {
      return expr1;
    }
    return replaceMetaValue(expr1, key, value);
  }

  /** Corps de {@link #updateMeta(MathNode, MathNode, String)} */
  public static MathNode replaceMetaValue(MathNode p1, String key, MathNode value) {
    if (p1 == null || p1.getLeft() != LabelKeys.labelArray || value.getLeft() != LabelKeys.labelSection) {
      return p1;
    }
    MathNode p2 = p1.getParent();
    MathNode rows = new Cell(Cell.car(p2));
    MathNode p = Cell.cdr(p2);
    while (p != null) {
      MathNode e = Cell.car(p);
      String s = MathNode.toTextOrEmpty(LayoutBlock.validationError(FormulaParser.getFirstChild(e)),
          '0', false);
      if (!s.equals("") && s.charAt(0) == '%' && key.equalsIgnoreCase(s.substring(1, s.length()))) {
        MathNode r1 = Cell.copy(e.getParent());
        r1 = Cell.setAt(r1, 1, value);
        e = FormulaParser.replaceChildren(e, r1);
      }
      rows = Cell.cons(e, rows);
      p = Cell.cdr(p);
    }
    MathNode newMetaArray = Cell.reverse(rows);
    MathNode result = FormulaParser.replaceChildren(p1, newMetaArray);
    return result;
  }

  /** Retourne l'expression sans la métadonnée ni le paramètre */
  public static MathNode getMetaFlat(MathNode expr) {
    return Cell.third(extractMetaParam(expr, false, false, false));
  }

  /** Récupère la métadonnée, le paramètre et l'expression restante de expr. */
  public static MathNode getMetaAndParams(MathNode expr) {
    return extractMetaParam(expr, false, false, false);
  }

  /** Récupère seulement la métadonnée; si optional = true expr est un argument optionnel. */
  public static MathNode getMetaAndParamsOpt(MathNode expr, boolean optional) {
    return extractMetaParam(expr, optional, true, false);
  }

  /** Récupère seulement le paramètre. */
  public static MathNode getParamNode(MathNode expr) {
    return extractMetaParam(expr, false, false, true);
  }

  private static MathNode findNodeByKey(MathNode p1, MathNode p2, String key) {
    MathNode e1 = matchKey(p1, key);
    if (e1 == null) {
      e1 = matchKey(p2, key);
    }
    return e1;
  }

  /** Si expr est le nœud de la métadonnée key retourne expr sinon retourne nil */
  private static MathNode matchKey(MathNode expr, String key) {
    if (expr == null || expr.getLeft() != LabelKeys.labelArray) {
      return null;
    }
    MathNode e = ExprOps.simplify(MathNode.textZ, expr);
    if (MathNode.toTrimmedString(e).equalsIgnoreCase(key)) {
      return expr;
    }
    return null;
  }

  /** Passe les éléments dont le premier fils est du type donné */
  private static MathNode skipToType(MathNode p, MathNode type) {
    MathNode p1 = p;
    while (p1 != null && FormulaParser.getFirstChild(Cell.car(p1)).getLeft() == type) {
      p1 = Cell.cdr(p1);
    }
    return p1;
  }

  /**
   * Donne la métadonnée, le paramètre et l'expression sous forme d'un triplet.
   * S'il n'y a pas de section, donne le triplet (nil, nil, expr), ou nil si justeMeta ou justeParam.
   *
   * @param isOpt      =t si e est un argument optionnel (donc on peut avoir e vide).
   * @param justeMeta  =t si l'on veut que la métadonnée.
   * @param justeParam =t si l'on veut que le paramètre.
   */
  private static MathNode extractMetaParam(MathNode expr, boolean isOpt,
                                           boolean justeMeta, boolean justeParam) {
    MathNode e = expr, pos = null;
    if (justeMeta && justeParam) {
      Log.logError("Meta, justeMeta=true && justeParam=true");
      return expr;
    }
    MathNode notFound = !justeMeta && !justeParam ? new Cell(null, null, expr) : null;
    for (; (e instanceof LayoutBlock) && e.getLeft() != LabelKeys.labelSection; e = FormulaParser.getFirstChild(e)) {
      pos = Cell.append2(pos, CachedNumber.placeholder);
    }
    MathNode meta = null;
    MathNode p = null;
    if (e.getLeft() != LabelKeys.labelSection) {
      return notFound;
    }
    MathNode needle = e.getParent();
    if (isOpt) {
      // The meta page's document buttons (HomePanel.openDocumentsButton) are bouton nodes.
      needle = skipToType(skipToType(skipToType(needle, LabelKeys.labelBlank), LabelKeys.labelUnaryButton), LabelKeys.labelButton);
    }
    MathNode needle1 = needle;
    MathNode p1 = skipToType(needle, LabelKeys.labelBlank);
    if (p1 != null) {
      MathNode b = Cell.car(p1); // le bloc
      int nargs = FormulaParser.getChildCount(b);
      MathNode r1 = FormulaParser.getFirstChild(b); // l'expression de la métadonnée du bloc
      if (nargs >= 3) {
        p = FormulaParser.getArgAt(b, 2);
      }
      meta = findNodeByKey(r1, p, "%meta");
      p = findNodeByKey(r1, p, "%param");
      if (meta != null && FormulaParser.getChildCount(FormulaParser.getFirstChild(meta)) > 2) {
        meta = buildMetaBlock(meta);
      }
      needle = p1;
    } else {
      needle = needle1;
    }
    if (justeMeta) {
      return meta;
    }
    if (justeParam) {
      return p;
    }
    if (!isOpt && (meta != null || p != null)) {
      e = FormulaParser.replaceChildren(e, Cell.cdr(needle));
      MathNode result = e;
      return new Cell(meta, p, TreeCursorEdit.replaceBasic(expr, pos, result));
    }
    MathNode result = new Cell(meta, p, expr);
    return result;
  }

  /** Insère param puis meta en tête de la section de e0 */
  public static MathNode putMetaParamIntoExpression(MathNode aParam, MathNode aMeta, MathNode e0) {
    try {
      if (e0 == null) {
        Log.logError("mettreMetaEtParamDansExpression, e0=null");
      }
      e0 = getMetaFlat(e0);
      MathNode pos1 = null;
      MathNode e = e0;
      for (; (e instanceof LayoutBlock) && e.getLeft() != LabelKeys.labelSection; e = FormulaParser.getFirstChild(e)) {
        pos1 = Cell.append2(pos1, CachedNumber.placeholder);
      }
      if (!(e instanceof LayoutBlock)) {
        return e0;
      }
      if (aParam == null && aMeta == null) {
        return e0;
      }
      MathNode namedArg = null;
      if (aParam != null) {
        namedArg = Cell.appendPair(namedArg, aParam, TextBox.repeatWord(1, ""));
      }
      if (aMeta != null) {
        namedArg = Cell.appendPair(namedArg, aMeta, TextBox.repeatWord(1, ""));
      }
      MathNode arg = FormulaParser.build(LabelKeys.labelParagraph, e.getRight(), namedArg, "");
      MathNode s = Cell.cons(arg, e.getParent());
      MathNode result = FormulaParser.replaceChildren(e, s);
      return TreeCursorEdit.replaceBasic(e0, pos1, result);
    } catch (Exception ex) {
      Log.logError("mettreMetaEtParamDansExpression");
      return e0;
    }
  }

  /** Prépare le tableau des clés et des valeurs de la métadonnée. */
  public static MathNode buildMetaBlock(MathNode expr) {
    int i = 0;
    MathNode result = null;
    for (; i < metaKeys.length; i++) {
      MathNode r, a1;
      String key = metaKeys[i];
      if (i == 0) {
        r = MathNode.parseWrapped(null, "%" + key + " ", true, true, "", LayoutBlock.narrowPage);
        a1 = LayoutBlock.wrapNode(StyleCodes.centerAfterBold(MathNode.parseParagraph(null,
                Translator.translate("valeur") + " ", true, true, "", LayoutBlock.narrowPage)),
            LayoutBlock.narrowPage, false);
      } else {
        r = MathNode.parseWrapped(null, "%" + key + " ", true, true, "", LayoutBlock.narrowPage);
        a1 = findMetaChild(expr, key, 2);
        if (LayoutBlock.isEmptyNode2(a1)) {
          a1 = LayoutBlock.wrapTextSection(LayoutBlock.narrowPage, "");
        }
      }
      MathNode e = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(r, a1), "");
      result = Cell.cons(e, result);
    }
    result = Cell.reverse(result);
    return FormulaParser.build(LabelKeys.labelArray, null, result, "");
  }

  /** Traduit la clé, sans le "%" initial. */
  public static String stripPercent(String key) {
    if (key.startsWith("%")) {
      key = key.substring(1);
    }
    return Translator.translate(key);
  }

  /**
   * Construit la table des valeurs de métadonnées.
   */
  public static MathNode buildMetaTable(MathNode expr, MathNode pageSize) {
    int w = Cell.carInt(pageSize) * 8 / 10;
    int h = Cell.secondInt(pageSize);
    Cell tinyCol = new Cell(w / 8, h);
    Cell wideCol = new Cell(3 * w / 8, h);
    MathNode i1 = LayoutBlock.wrapTextSection(wideCol, "");
    int i = 0;
    MathNode result = null;
    for (; i < metaKeys.length; i++) {
      MathNode r, a, b, c, d;
      String key = metaKeys[i];
      r = MathNode.parseWrapped(null, "%" + key + " ", true, true, "", tinyCol);
      if (i == 0) {
        String s = Translator.translate("nom_attribut");
        b = StyleCodes.centerAfterBold(MathNode.parseParagraph(null, s + " ", true, true, "", tinyCol));
        Trace.print("creerMeta, the value of text key \"nom_attribut\" is:" + s);
      } else {
        // le nom de la métadonnée pour ce champ
        b = StyleCodes.centerAfterBold(MathNode.parseParagraph(null, stripPercent(key + "_nom") + " ", true, true, "",
            tinyCol));
      }
      if (b == null) {
        b = i1;
      } else {
        b = LayoutBlock.wrapNode(b, pageSize, false);
      }
      // la valeur de la métadonnée pour ce champ
      if (i == 0) {
        c = LayoutBlock.wrapNode(StyleCodes.centerAfterBold(MathNode.parseParagraph(null,
                Translator.translate("valeur") + " ", true, true, "", tinyCol)), pageSize, false);
      } else {
        c = findMetaNode(expr, key);
        if (LayoutBlock.isEmptyNode2(c)) {
          if (key.equals("auteur")) {
            String authorName = getAuthorName();
            if (!authorName.isEmpty()) {
              c = MathNode.parseWrapped(null, authorName + " ", true, true, "", tinyCol);
            }
          } else if (key.equals("statut")) {
            c = MathNode.parseWrapped(null, "1 ", true, true, "", tinyCol);
          }
        }
        if (LayoutBlock.isEmptyNode2(c)) {
          c = i1;
        }
      }
      // la définition de la métadonnée pour ce champ
      if (i == 0) {
        d = StyleCodes.centerAfterBold(MathNode.parseParagraph(null,
            Translator.translate("explication") + " ", true, true, "", tinyCol));
      } else {
        d = MathNode.parseParagraph(null, Translator.translate(key + "_explication") + " ", true, true, "",
            wideCol);
      }
      d = LayoutBlock.wrapNode(d, pageSize, false);
      // les 4 colonnes du texte
      MathNode e = new Cell(r, b, c, d);
      e = FormulaParser.build(LabelKeys.labelMatrixLi, null, e, "");
      result = Cell.cons(e, result);
    }
    result = Cell.reverse(result);
    String narrow = " " + Math.min(Math.max(w / 10, 50), 100);
    String widths = narrow + narrow
      + " " + Math.min(Math.max(3 * w / 10, 50), 300)
      + " " + Math.min(Math.max(5 * w / 10, 50), 300);
    return FormulaParser.build(LabelKeys.labelArray, null, result, "%col-width:(" + widths + ");");
  }

  public static String getAuthorName() {
    return ("" + MathNode.toTextOrEmpty(Cell.nth(AppConfig.getExerciseSettings(), 3), 'V', false).trim()
      + " " + MathNode.toTextOrEmpty(Cell.nth(AppConfig.getExerciseSettings(), 2), 'V', false).trim()).trim();
  }

  public static String getTextOrSpace(String str, String key) {
    String s = extractBetweenMarkers(str, key);
    if (s.equals("")) {
      s = " ";
    }
    return s;
  }

  /** Retourne le texte entre les marqueurs */
  public static String extractBetweenMarkers(String str, String key) {
    return StringUtils.getValueBetween(str, key, openMarker, closeMarker);
  }

  /** Produit une représentation de la métadonnée sous forme d'une chaîne entre les marqueurs */
  public static String serializeMeta(MathNode expr) {
    if (expr == null) {
      return "";
    }
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < exportKeys.length; i++) {
      String key = exportKeys[i];
      MathNode e = findMetaNode(expr, key);
      if (!LayoutBlock.isEmptyNode2(e)) {
        appendField(str, key, MathNode.toTextOrEmpty(LayoutBlock.simplifyEmpty(e), 'F', true));
      }
    }
    // marqueur de fin
    str.append(openMarker);
    return str.toString();
  }

  private static void appendField(StringBuffer str, String key, String value) {
    str.append(openMarker);
    str.append(key);
    str.append(closeMarker);
    str.append(value);
  }

  /** Restaure une métadonnée à partir d'une chaîne entre des marqueurs */
  public static void restoreMeta(EditorBlock editorBlock, String input) {
    MathNode meta = buildMetaBlock(null);
    int openLen = openMarker.length();
    int closeLen = closeMarker.length();
    int pos = input.indexOf(openMarker);
    for (int end = 0; pos >= 0 && end >= 0; ) {
      end = input.indexOf(closeMarker, pos + openLen);
      if (end >= 0) {
        String key = input.substring(pos + openLen, end);
        int next = input.indexOf(openMarker, end + closeLen);
        if (next >= 0) {
          meta = insertMetaText(meta, input.substring(end + closeLen, next), key);
        }
        pos = next;
      }
    }
    editorBlock.setLastCursor(meta);
  }

  /** Donne la valeur de la métadonnée key après splitComments. */
  public static MathNode getMetaNode(MathNode expr, String key) {
    MathNode node = findMetaNode(expr, key);
    return LayoutBlock.splitComments(node);
  }

  public static MathNode getNonCommentNode(MathNode expr, String key) {
    MathNode argMeta = findMetaNode(expr, key);
    if (LayoutBlock.isEmptyNode2(argMeta)) {
      return null;
    } else if (MathNode.toTrimmedString(LayoutBlock.validationError(argMeta)).startsWith("//")) {
      return null;
    } else {
      return argMeta;
    }
  }

  /** Produit un arbre d'affichage à partir d'un texte (strXml) */
  public static MathNode buildMetaNode(String strXml, String key) {
    MathNode node = MathNode.parseOrRaw(null, extractBetweenMarkers(strXml, key), true, "",
        LayoutBlock.narrowPage);
    return LayoutBlock.splitComments(node);
  }

  /** Donne la valeur de métadonnée en enlevant les codes de mise en page */
  public static String getMetaStringValue(String strXml, String key) {
    return FormulaParser.toTextWithMode(buildMetaNode(strXml, key), 'V').trim();
  }

  /** Joint les valeurs des clés de classification, séparées par des virgules */
  public static String joinKeywords(MathNode expr, String xml) {
    String result = "";
    for (int i = 0; i < classifyKeys.length; i++) {
      String key = classifyKeys[i];
      MathNode e;
      if (expr != null) {
        e = findMetaNode(expr, key);
      }
      else {
        e = MathNode.parseOrRaw(null, extractBetweenMarkers(xml, key), true, "", LayoutBlock.defaultPage);
      }
      String value = MathNode.toTextOrEmpty(e, 'V', true).trim();
      if (!value.isEmpty()) {
        if (!result.isEmpty()) {
          result += ", ";
        }
        result += value;
      }
    }
    return result;
  }

  /**
   * Ajoute la métadonnée en HTML à output, avec le lien vers la fiche pédagogique.
   */
  public static void appendMetaHtml(EditorBlock editorBlock, MathNode expr, StringBuffer output) {
    for (int i = 0; i < pageInfoKeys.length; i++) {
      String key = pageInfoKeys[i];
      String name = "<h3>" + Translator.translate(key + "_nom") + "</h3>";
      MathNode e = findMetaNode(expr, key);
      if (key.equals("mots_cles")) {
        String value = escapeHtml(joinKeywords(expr, ""));
        if (!value.isEmpty()) {
          value += ", ";
        }
        if (editorBlock.locked) {
          value += "TQuiz TetrisQuiz Tetris";
        }
        else if (editorBlock.pinned) {
          value += "Aplusix";
        }
        else {
          value += " EpsilonWriter";
        }
        output.append(name + "<p>" + value + "</p>");
      } else if (key.equals("fiche_pedago")) {
        String value = LayoutBlock.labelOf(e);
        if (!value.isEmpty()) {
          // échappement pour rester dans l'attribut href
          String href = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
          output.append("<p><b><a href=\"" + href + "\" target=\"_blank\">"
                        + Translator.translate("fiche_pedago_nom")
                        + "</a></b></p>");
        }
      }
      else {
        output.append(name);
        MathHtmlExporter.appendExpression(editorBlock, findMetaNode(expr, key), output);
      }
    }
  }

  /** Encode le texte brut pour l'insérer dans du HTML */
  private static String escapeHtml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }


  /** Le paragraphe en titre de niveau level (format h1, h2) */
  public static MathNode highlight(MathNode paragraph, int level) {
    return FormulaParser.buildOperator(paragraph, StyleAttrs.replaceStyleAttr(paragraph.getText(), "h" + level, "format"));
  }
}
