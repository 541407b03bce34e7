/*
 * Copies the editor's current selection to the system clipboard and pastes clipboard content back
 * into the editor's expression tree. A copy renders the selection as an XML document, MathML or
 * plain text, keeps the node itself in pendingExpression and installs up to three flavors at once;
 * a cut deletes the selection only once that install worked. A paste reads the clipboard in a
 * fixed priority and turns tagged markup, plain text or an image into a node. It then inserts that
 * node at the cursor through pasteNode, pasteRepeated or pasteSplittingWord, which split the word
 * under the cursor and merge neighbours. In justified mode, plain text is first scanned token by
 * token so that formula-like runs get wrapped in $ before LaTeX-style parsing, and clipboardHtml,
 * stored while reading, is consulted again when alt texts are marked.
 */
package app.clipboard;

import algebra.dynamic.rules.StepGenerator;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.command.HomePanel;
import app.command.ParamEditor;
import app.dialog.AppFiles;
import app.editor.actions.DeleteOperations;
import app.editor.actions.MathInserter;
import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.exercise.builder.ExerciseBuilder;
import app.export.DocumentExporter;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LatexConverter;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.MetaHelper;
import app.layout.Negator;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.quiz.report.QuizReportBuilder;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * All state lives in static fields, so a copy followed by a paste works through the same
 * pendingExpression and clipboardHtml; successive calls are not independent of each other.
 */
public class ClipboardPaste {

  /**
   * Holds the node of the last copy, or the node just built from the clipboard during a paste; a
   * paste with isList set skips reading the clipboard and inserts whatever is left here.
   */
  public static MathNode pendingExpression       = null;
  /**
   * HTML flavor of the last clipboard read; set to "" by email or "as" copies without "html" in
   * their command, and by reads that find no HTML flavor. markAltText and the paused branch of
   * copyOrPaste read it.
   */
  public static String   clipboardHtml         = null;
  /**
   * Plain-text flavor last built by copyOrPaste, passed on as the text flavor when installing.
   */
  public static String   clipboardPlainText    = "";
  /**
   * CRLF used for the lines of the email text; processLines also uses it as the set of line-break
   * characters.
   */
  private static String newLine        = "\r\n";
  /**
   * Characters that make classifyToken count a token as math.
   */
  private static String mathSymbols    = "+*/_^<>={}|";
  /**
   * Punctuation counted apart by classifyToken, so a single punctuation mark is classed 0 rather
   * than 1.
   */
  private static String punctuationChars = ",.:;?";

  /**
   * Dispatches by command name: paste and duplicate commands go to pasteExpression, every other
   * command copies the selection between oCour and oFin, and "couper" also deletes it. Returns the
   * edited tree entry for a paste or a cut, and null after a plain copy or when nothing is
   * selected.
   */
  public static MathNode copyOrPaste(EditorBlock ps,MathNode oCour,MathNode oDeb,MathNode oFin,String comm){

  // A paste can yield a couple (marker, normal result, alternative); only the normal result is
  // handed back here.
  if(comm.startsWith("coller") || comm.startsWith("dupliquer")){
    MathNode res = pasteExpression(ps, comm, oCour, oDeb, oFin, LabelKeys.labelNothing, false);
    if(Cell.car(res) == Symbol.ofEscaped("couple")) { res = Cell.second(res); }
    return res;
  }

    // labelNothing as the end of the selection means no selection, so there is nothing to copy.
    if(oFin == LabelKeys.labelNothing){ return null; }

    // ouiDate flags a paragraph ending in a CachedNumber and is passed to the XML writer; Oui is
    // the processed copy used only for the plain-text flavor.
    MathNode extensible = ExprOps.normalize(oFin,oCour);
    boolean ouiDate = (extensible.getLeft() == LabelKeys.labelParagraph && Cell.lastElement(oFin) instanceof CachedNumber);
    MathNode Oui = QuizReportBuilder.processWithReset(ps,extensible,-2);

    StringBuffer sb1copier = new StringBuffer();
    StringBuffer sb2copier2 = new StringBuffer();

    // MathML copy: both buffers get the same markup, so the rich and plain flavors match.
    if(comm.startsWith("copier_mathml")) {
      sb1copier.append(MathNode.MATHML_OPEN_TAG);
      MathHtmlExporter.appendDisplay(ps,extensible,false,sb1copier);
      sb1copier.append("</math>");
      sb2copier2.append(sb1copier);
    }
    else {

      // A text node is copied as its bare text in both buffers.
      if(extensible.getLeft() == LabelKeys.labelText) {
        sb1copier.append(MathNode.toTextOrEmpty(extensible,'0', false));
        sb2copier2.append(sb1copier);
      } else {

        String style = "write";

        // For email and "as" copies the part after the first underscore names the style, so
        // "copiercomme_html" writes with style "html" and leaves clipboardHtml as it is, while a
        // command without "html" clears it.
        if(comm.startsWith("copierpouremail") || comm.startsWith("copiercomme")) {
          if(comm.indexOf("html") < 0)
        	  ClipboardPaste.clipboardHtml = "";
          int rangde = comm.indexOf("_");
          if(rangde >= 0) {
            style = comm.substring(rangde+1,comm.length());
          }
        }
        // A positive color code gets the paragraph reformatted with "citer" before writing.
        if(StyleAttrs.getColorCode(extensible) > 0)
          extensible = DeleteOperations.formatParagraph(extensible,null,"citer", false, false);
        // A word is written in a paragraph, as only the paragraph writer quotes text and its style codes.
        if(extensible instanceof TextBox)
          extensible = LayoutBlock.appendParagraph(null, extensible);

        // The source copy wraps the selection in a page level; this command also passes false as
        // the last argument of buildXmlDocument, every other command true.
        if(comm.equals("copier_eplw_source")) {
          extensible = LayoutBlock.wrapWithLevel(extensible,LayoutBlock.defaultPage,false);
        }

        String doc = AppFiles.buildXmlDocument(ps, '1', false, 1, style, extensible, 'F', false, true, false, ouiDate, !(comm.equals("copier_eplw_source")));
        sb2copier2.append(doc);

        // The email text is made of translated notice lines, an English notice when the UI
        // language is not "en", a line of stars and then the full XML document, so one pasted
        // message carries both readable text and reloadable content.
        if(comm.indexOf("copierpouremail") == 0) {
          String messagesEnAnglais;
          sb1copier.append(newLine);

          messagesEnAnglais = Translator.translateText(ps.rootElement, "message_epsilon1") + newLine;
          sb1copier.append(messagesEnAnglais);
          messagesEnAnglais = "    " + Translator.translateEntry(ps.rootElement,"message_epsilon2") + newLine;
          sb1copier.append(messagesEnAnglais);

          messagesEnAnglais = "    " + Translator.translateWithParam(ps.rootElement, "message_epsilon4", "https://downloads.example/") + newLine + newLine;
          sb1copier.append(messagesEnAnglais);

          if(!CalcResolver.evaluateString(ps, "langue_iso").equals("en")) {
            messagesEnAnglais = "READ THIS MESSAGE WITH FORMULAPAD, application or applet (free)."+newLine;
            sb1copier.append(messagesEnAnglais);
            messagesEnAnglais = "    Select and copy all (Ctrl+A then Ctrl+C) then paste in formulapad (Ctrl+V)."+newLine;
            sb1copier.append(messagesEnAnglais);
            messagesEnAnglais = "    To download the formulapad application, go to https://downloads.example/"+newLine+newLine;
            sb1copier.append(messagesEnAnglais);
          }

          sb1copier.append("***********************************************"+newLine);

          sb1copier.append(sb2copier2);
        } else {
          // Any other copy puts the readable rendering of Oui in the plain flavor, while
          // sb2copier2 keeps the XML document.
          sb1copier.append(MathNode.toDisplayText(Oui));
        }
      }
    }

    // The selection is kept as a node, so a later paste with isList can reuse it without parsing.
    ClipboardPaste.pendingExpression = extensible;

    // With AppConfig.isPaused the plain flavor carries the current clipboardHtml and the HTML
    // flavor is emptied; the source copy puts the XML document in the plain flavor.
    if(AppConfig.isPaused) {
      ClipboardPaste.clipboardPlainText = ClipboardPaste.clipboardHtml;
      ClipboardPaste.clipboardHtml = "";
    } else if(comm.equals("copier_eplw_source")) {
      ClipboardPaste.clipboardPlainText = sb2copier2.toString();
    }
    else {
      ClipboardPaste.clipboardPlainText = sb1copier.toString();
    }

    // sb2copier2 goes in as the first, rich argument of installClipboardContents, whatever format
    // it holds.
    boolean installe = installClipboardContents(sb2copier2.toString(),ClipboardPaste.clipboardPlainText,ClipboardPaste.clipboardHtml);

    // A cut removes the selection only after the clipboard took the content, so a failed install
    // loses nothing.
    if(comm.equals("couper") && installe) {
      return DeleteOperations.deleteAtPosition(ps,oCour,oFin,true);
    }
    return null;
  }

  /**
   * When the edited element carries labelWithAnswer, each result entry's tree is replaced in place
   * by its processWithReset form with -1; other cases and a null result pass through untouched.
   * Each entry of res is a list whose first element is the new tree.
   */
  private static MathNode refreshNodes(EditorBlock ps,MathNode oCour,MathNode res){
    if(res != null && MathNode.getAttributeNode(oCour,(Object)LabelKeys.labelWithAnswer) != null)
    {
      MathNode pos = res;
      while(pos != null) {
        MathNode entry = Cell.car(pos);
        Cell.setCar(entry,QuizReportBuilder.processWithReset(ps,Cell.car(entry),-1));
        pos = Cell.cdr(pos);
      }
    }
    return res;
  }

  /**
   * Builds the node to paste and inserts it at the cursor, replacing the selection from oCour to
   * oFin if there is one. The source is the clipboard text, a clipboard image, a status icon for
   * "coller-icone" commands, or pendingExpression when isList is set. Returns result entries or a
   * couple, or null when nothing could be pasted.
   */
  public static MathNode pasteExpression(EditorBlock ps, String comm, MathNode oCour,MathNode oDeb,MathNode oFin,MathNode oPos2, boolean isList){
    boolean sansEps8 = false;
    boolean ouiIcone = comm.startsWith("coller-icone");
    StringBuffer sb1 = new StringBuffer();
    String langue1 = oCour.getText();
    String domaine = "";
    MathNode accessoires = oCour.getRight();
    MathNode resf = null;
    MathNode par = null;
    // Reading the text also refreshes clipboardHtml, which the plain-text parser may use later.
    if(!isList && !ouiIcone) {
      sb1.append(readClipboardText());
      if(sb1.length() > 0) {
        // A leading tag recognised by parseAnyTag gives in Cell.carInt(resT) the length of its
        // prefix; that prefix is cut, and exportSource converts the rest in place and returns the
        // header attributes kept as domaine.
        MathNode resT = MathNode.parseAnyTag(sb1);
        char origin = MathNode.detectEncodingType(sb1);
        if(resT != null) {
          sb1.delete(0,Cell.carInt(resT));
          domaine = DocumentExporter.exportSource(ps,false,sb1,true,oCour);
          if(sb1.length() == 0) { return null; }
        } else {
          // Without a leading tag, markup counts only when its opening tag has a closing tag later
          // on; the earlier of the two complete kinds marks the start, and text before it is
          // dropped. With "abc <math>x</math>", rangEnt is 4 and rangEps -1, so rangEps becomes 4
          // and "abc " is cut.
          int rangEps = sb1.indexOf("<Eps8");
          if(rangEps >= 0){
            if(sb1.indexOf("</Eps8",rangEps + 1) < 0) rangEps = -1;
          }
          int rangEnt = sb1.indexOf("<math");
          if(rangEnt >= 0){
            if(sb1.indexOf("</math",rangEnt + 1) < 0) rangEnt = -1;
          }
          sansEps8 = (rangEps < 0 && rangEnt < 0);
          if(rangEps < 0 || (rangEnt >= 0 && rangEnt < rangEps) ) rangEps = rangEnt;
          if(!sansEps8) {
            sb1.delete(0,rangEps);
          }
        }
        if(sansEps8) {
          // No usable markup: the text goes through the plain-text parser.
          ClipboardPaste.pendingExpression = parseClipboardText(ps,sb1,accessoires,langue1);
          // Text read as a document of one paragraph is pasted in the line: the paragraph without
          // the blank that closes it.
          MathNode lu = ClipboardPaste.pendingExpression;
          // lignes is the child list of the document's first child; mots is set only when that
          // list holds one paragraph, and its children minus the last one then replace the result.
          MathNode lignes = lu instanceof LayoutBlock && lu.getLeft() == LabelKeys.labelDocument ? FormulaParser.getFirstChild(lu).getParent() : null;
          MathNode mots = Cell.car(lignes) != null && Cell.cdr(lignes) == null && Cell.car(lignes).getLeft() == LabelKeys.labelParagraph ? Cell.car(lignes).getParent() : null;
          if(Cell.cdr(mots) != null) {
            ClipboardPaste.pendingExpression = FormulaParser.replaceChildren(Cell.car(lignes), Cell.dropLastN(mots, 1));
          }
        }
        else {
          // Image data is parsed from the image marker to the end and then cut off, so the markup
          // parser sees only the text before the marker.
          boolean avecImage = sb1.indexOf(ImageElement.IMAGE_REFERENCE_KEY) >= 0;
          MathNode listeEntites = null;
          int rangImage = sb1.indexOf(ImageElement.IMAGE_MARKER);
          if(rangImage >= 0){
            listeEntites = ImageElement.parseImageMarkers(ps,sb1, rangImage,sb1.length());
            sb1.setLength(rangImage);
          }
          DocumentExporter.convertMathDelimiters(sb1, listeEntites, 0, sb1.length());

          // The mode is read before and after parsing because parsing the markup can change
          // ps.getRules().mode; the two values decide the student-mode case further down.
          String modeAnc = ps.getRules().mode;
          MathNode res2 = MathNode.parseBuffer(ps, sb1, true, StyleCodes.emptyCode(), accessoires);
          if (avecImage)
            res2 = ImageElement.resolveImage(ps,"",res2);
          if(AppConfig.isJustified) {
            res2 = simplifyNode(res2);
          }
          if(res2 == null) {
            return null;
          }
          String modeNouv = ps.getRules().mode;
          // Any origin other than 'E' is turned into an exercise tree, and the block gets a
          // placeholder made of one of two fixed words, chosen by whether origin is 'T', followed
          // by the incremented instance counter.
          if(origin != 'E'){
            res2 = Cell.car(ExerciseBuilder.buildExerciseTree(ps,"",res2,origin));
            EditorBlock.instanceCount++;
            String mot = origin == 'T' ? "Tetris" : "Aplusix";
            ps.placeholder = mot + EditorBlock.instanceCount;
            ps.caption  = "";
          }
          // getMetaAndParams splits the parse into metadata, parameters and body, read here as its
          // first, second and third elements.
          MathNode tmp888 = MetaHelper.getMetaAndParams(res2);
          resf = Cell.car(tmp888);
          if(resf != null) {
            String titreMeta = MetaHelper.getMetaText(resf,"titre");
            if(!titreMeta.isEmpty())
            {
                ps.argument = titreMeta;
            }
            // Metadata statut "2" in a named mode offers, through a confirm dialog, to switch the
            // rules to "write" instead.
            if(LayoutBlock.isModeName(modeNouv) && MetaHelper.getMetaText(resf,"statut").contentEquals("2") &&
              Dialogs.confirm(ps.getRootElement(), LayoutBlock.modeLabel(ps.getRootElement(),modeNouv,"") + ":\n" +
                     Translator.translateText(ps.getRootElement(),"ouvre_mode_auteur"))) {
              modeNouv = "write";
              ps.getRules().setMode(modeNouv,LayoutBlock.firstLabel);
            }
          }
          par = Cell.second(tmp888);
          if(par != null) {
            par = ParamEditor.collectParamValues(ps,par);
          }
          res2 = LayoutBlock.factorCommon(Cell.third(tmp888),accessoires);
          if(res2 == null) {
            return null;
          }
          // Content from origin 'E' that moved the editor out of "write" is not inserted: its
          // choice result is returned as a single paste entry instead.
          boolean pbModeEntreEleve =
            ((origin == 'E') && (modeAnc.equals("write"))  && (!modeNouv.equals("write")));
          if(pbModeEntreEleve){
            MathNode rapport = QuizReportBuilder.processWithReset(ps,res2,-1);
            MathNode choix = MathInserter.expandList(ps,QuizReportBuilder.computeChoiceResult(ps.rootElement,rapport,ps.getRules().choiceMode));
            return refreshNodes(ps,oCour,new Cell(new Cell(choix,LabelKeys.labelNothing,LabelKeys.labelNothing,LabelKeys.labelPaste,CachedNumber.endMarkerA)));
          }
          ClipboardPaste.pendingExpression = MathInserter.expandList(ps,res2);
        }
      } else {
        // An empty text read falls back to a clipboard image, wrapped in a labelImage node.
        MathNode image = readClipboardImage(ps);
        if(image == null) {
          return null;
        }
        ClipboardPaste.pendingExpression = FormulaParser.build(LabelKeys.labelImage,(MathNode)null,new Cell(image),"");
      }
    }

    if(ouiIcone) {
      ClipboardPaste.pendingExpression = statusPlaceholder(comm);
    }

    MathNode resT1 = ClipboardPaste.pendingExpression;
    // Sums are expanded except in the block tagged "principal".
    if (resT1 != null && !ps.getTagName().equals("principal")) {
      resT1 = FormulaParser.expandSums(resT1);
    }
    if(resT1 == null) { return null; }
    // Alt+V (coller_sansMEF) pastes without the bold and italic of the copied text.
    if(comm.equals("coller_sansMEF")) { resT1 = StyleCodes.applyStyleValues(resT1, 0, 0, -1); }

    // A selection is handled first: it is replaced directly when neither it nor the pasted node is
    // a LayoutBlock, otherwise it is deleted and the paste continues at the cursor the deletion
    // returns.
    if (!comm.equals("dupliquer") && oFin != LabelKeys.labelNothing){
      // A power operator cannot be pasted over a selection whose chain rest is a math node.
      if(FormulaParser.isPowerOperator(resT1) && ExprOps.chainRest(oFin,oCour) instanceof MathUtils) {
        return null;
      }
      if(!(ExprOps.simplify(oFin,oCour) instanceof LayoutBlock) && !(resT1 instanceof LayoutBlock)) {
        showPasteWarnings(ps, domaine, resf, par);
        return pasteNode(ps, resT1, oCour, oFin, isList);
      }
      MathNode res = DeleteOperations.deleteAtPosition(ps,oCour,oFin,true);
      if(res == null) {
        return null;
      }
      MathNode pair = Cell.car(res);
      // The deletion result is either a list of entries or one entry; pair is that entry, whose
      // first two elements are the new tree and cursor.
      if (!(pair instanceof Cell)) pair = res;
      oCour = Cell.car(pair);
      oDeb = Cell.second(pair);
      oFin = LabelKeys.labelNothing;
      CursorMovement.adjustPosition(oCour,oDeb);
    }

    // From here oDeb is the cursor; with labelNothing there is no place to paste and null is
    // returned.
    if(oDeb != LabelKeys.labelNothing){

      if(ExprOps.hasLocation(oCour,oDeb,LabelKeys.labelText)){
          return null;
        }

      if(oCour instanceof LayoutBlock) {
        CursorMovement.adjustPosition(oCour,oDeb);
        // A LayoutBlock other than a paragraph is inserted as whole children at the depth of the
        // cursor path; anything else is merged into the word at the cursor.
        if(resT1 instanceof LayoutBlock && resT1.getLeft() != LabelKeys.labelParagraph) {
          MathNode res3 = pasteRepeated(ps, Cell.length(ExprOps.positionFromLeft(oCour, oDeb)), oCour, oDeb, resT1);

          if(res3 != null){
            res3 = new Cell(Cell.append2(res3,LabelKeys.labelNothing));
          }
          showPasteWarnings(ps, domaine, resf, par);
          if(MathNode.getAttributeNode(oCour,(Object)LabelKeys.labelWithAnswer) == null){
            return res3;
          }
          else {
            return refreshNodes(ps,oCour,res3);
          }
        }
        showPasteWarnings(ps, domaine, resf, par);
        return pasteSplittingWord(ps, resT1, oCour, oDeb, oPos2, isList);
      }
      Log.logError("coller : l'expression globale n'est pas mixte");
    }
    return null;
  }

  /**
   * Applies or reports the pasted metadata and parameters, only inside a "document" element. The
   * "domaine" attribute of the pasted header decides the mode, true for "C"; retour1 is set when
   * that attribute exists and disagrees with FormulaParser.hasActiveChar. On an empty page the
   * meta becomes the last cursor, the parameters the next cursor and the mode is applied; on a
   * non-empty page nothing is applied and a message lists what was left out.
   */
  private static void showPasteWarnings(EditorBlock ps, String domaine, MathNode resf, MathNode par) {
		if(!ps.elementName.equals("document")) {
		  return;
		}
		String rep = "";
		String modeNouvOld = StringUtils.getAttributeValueWithSep(domaine,' ',"domaine",'=');
		boolean modeSou = modeNouvOld.equalsIgnoreCase("C");
		boolean retour1 = !modeNouvOld.isEmpty() && FormulaParser.hasActiveChar() != modeSou;
		if(LayoutBlock.isEmptyNode2(ps.current)) {
		  if(resf != null) ps.setLastCursor(resf);
		  if(par != null) ps.nextCursor = par;
		  DocumentExporter.applyMode(ps,modeSou,false,true);
		}
		else {
		  if(resf != null || retour1) rep += "\n"+Translator.translate("pas_meta");
		  if(par != null) rep += "\n"+Translator.translate("pas_param");
		  if(!rep.isEmpty())
		    Dialogs.showMessage(null,Translator.translate("page_non_vide")+rep);
		}
	}

  /**
   * Picks the icon from the command suffix, "-ok" or "-erreur", scaled with 100; any other suffix
   * pastes LayoutBlock.space.
   */
  private static MathNode statusPlaceholder(String comm){
      MathNode icon = null;
      if(comm.endsWith("-ok")) {
        icon = HomePanel.okIcon;
      } else if(comm.endsWith("-erreur")) {
        icon = HomePanel.badRedIcon;
      }
      if(icon == null) {
        return LayoutBlock.space;
      }
      return Negator.scaleWithText(icon,"",100);
    }

  /**
   * Pastes resT1 at cursor oDeb inside oCour without a selection. Returns a one-entry result list,
   * or null when the cursor is in text, or when the chain rest is math and the pasted node is not.
   */
  public static MathNode pasteNode(EditorBlock ps, MathNode resT1, MathNode oCour,MathNode oDeb, boolean isList){

    if(resT1 == null) { return null; }
    // A paragraph of one child is pasted as that child.
    if(resT1.getLeft() == LabelKeys.labelParagraph && FormulaParser.getChildCount(resT1) == 1) {
      resT1 = FormulaParser.getFirstChild(resT1);
    }
    if(ExprOps.hasLocation(oCour, oDeb, LabelKeys.labelText)) {return null; }

    MathNode res1 = ExprOps.negateOrWrap(oDeb,oCour);
    MathNode res2 = ExprOps.chainRest(oDeb,oCour);
    boolean versBloc = !(res1 instanceof LayoutBlock) && res2 instanceof LayoutBlock;
    if(res2 instanceof MathUtils && !(resT1 instanceof MathUtils)) { return null; }
    // Math pasted onto math where DeleteOperations.canMergeAt allows it is tried as table rows.
    if(res1 instanceof MathUtils && resT1 instanceof MathUtils && DeleteOperations.canMergeAt(oCour, oDeb)) {
      return refreshNodes(ps, oCour, pasteIntoTable(ps, resT1, oCour, oDeb));
    }
    // take the style of the element the paste lands next to
    int[] codes = StyleCodes.readFormatOverride("", res1 instanceof MathUtils ? res1 : FormulaParser.firstLeaf(res1));
    // Index 1 of the style codes is cleared whenever math is involved, as restyleAll also does for
    // math items.
    if(res1 instanceof MathUtils || resT1 instanceof MathUtils) {
      codes[1] = 0;
    }
    MathNode styled = StyleCodes.applyFormat(resT1, codes);
    // Pairs of the same kind (math with math, word with word, space with space, and math next to a
    // word when the cursor moves into a block) are inserted as a node by TreeCursorEdit;
    // everything else goes through the word-splitting paste.
    if(res1 instanceof MathUtils && styled instanceof MathUtils
        || versBloc && res1.getLeft() == LabelKeys.labelWord && styled instanceof MathUtils
        || versBloc && res1 instanceof MathUtils && styled.getLeft() == LabelKeys.labelWord
        || res1.getLeft() == LabelKeys.labelWord && styled.getLeft() == LabelKeys.labelWord
        || res1.getLeft() == LabelKeys.labelSpace && styled.getLeft() == LabelKeys.labelSpace) {
      MathNode inserted = TreeCursorEdit.insertNode(oCour, oDeb, styled, true);
      return refreshNodes(ps, oCour, new Cell(new Cell(Cell.car(inserted), Cell.second(inserted), LabelKeys.labelNothing)));
    }
    return pasteAtPosition(ps, styled, oCour, oDeb, LabelKeys.labelNothing, isList);
  }

  /**
   * Runs pasteSplittingWord and keeps only its normal result; when that is a list of entries, only
   * the first entry is kept, which is the restyled variant when one was built.
   */
  public static MathNode pasteAtPosition(EditorBlock ps, MathNode resT1, MathNode oCour, MathNode oDeb, MathNode oPos2, boolean isList) {
    MathNode res = pasteSplittingWord(ps, resT1, oCour, oDeb, oPos2, isList);
    if(Cell.car(res) == Symbol.ofEscaped("couple")) {
      res = Cell.second(res);
    }
    if(Cell.car(res) instanceof Cell) {
      Cell.setCdr(res, null);
    }
    return res;
  }

  /**
   * Pastes resT1 at cursor oDeb by splitting the word under the cursor, inserting the pasted
   * children and merging words or spaces that meet at the boundaries. Returns a couple whose slot
   * 1 holds the result entries and slot 2 an optional alternative; it stays empty when nothing
   * could be inserted, including after an exception.
   */
  public static MathNode pasteSplittingWord(EditorBlock ps, MathNode resT1, MathNode oCour, MathNode oDeb, MathNode oPos2, boolean isList) {
    // slot 1 holds the normal result, slot 2 an optional alternative
    MathNode couple = new Cell(Symbol.ofEscaped("couple"), null, null);
    try {
      // versTexte holds when the cursor path ends in a Symbol rather than a child index.
      boolean versTexte = Cell.lastElement(oDeb) instanceof Symbol;
      boolean puissance = FormulaParser.isPowerOperator(resT1);
      if(versTexte) {
        CursorMovement.adjustPosition(oCour, oDeb);
      }
      MathNode chemin = ExprOps.positionFromLeft(oCour, oDeb);
      MathNode parent = ExprOps.simplify(chemin, oCour);
      // A power pasted into an empty paragraph joins a power that opens the element one level up:
      // its children are appended to that power's children, and the cursor path gets the former
      // child count nb.
      if(versTexte && puissance && !isList && parent.getLeft() == LabelKeys.labelParagraph && LayoutBlock.isEmptyNode2(parent)) {
        int rangPrec = Cell.length(chemin) - 1;
        if(rangPrec >= 0) {
          MathNode cheminPrec = Cell.takeFirst(Cell.copy(chemin), rangPrec);
          MathNode prec = ExprOps.simplify(cheminPrec, oCour);
          MathNode enfants = prec.getParent();
          if(Cell.car(enfants).getLeft() == LabelKeys.labelSpace) {
            enfants = Cell.cdr(enfants);
          }
          if(enfants != null) {
            MathNode premier = Cell.car(enfants);
            if(FormulaParser.isPowerOperator(premier)) {
              int nb = FormulaParser.getChildCount(premier);
              MathNode nouveau = TreeCursorEdit.replaceBasic(oCour, cheminPrec, FormulaParser.replaceChildren(prec,
                  Cell.cons(FormulaParser.replaceChildren(premier, Cell.concatInPlace(premier.getParent(), resT1.getParent())), Cell.cdr(enfants))));
              MathNode pos = Cell.concatInPlace(cheminPrec, new Cell(CachedNumber.zero, CachedNumber.intern(nb), CachedNumber.zero, LabelKeys.labelBefore));
              return new Cell(nouveau, pos, LabelKeys.labelNothing);
            }
          }
        }
      }
      // posRel is the part of the cursor path below the parent; its head is either a range cell, a
      // selection of children debut..fin, or a single child index.
      MathNode enfants = parent.getParent();
      MathNode posRel = Cell.nthCell(oDeb, Cell.length(chemin));
      MathNode avant = null;
      MathNode apres = null;
      MathNode tete = Cell.car(posRel);
      int debut;
      int fin;
      if(tete instanceof Cell) {
        MathNode finSel = Cell.cdr(tete);
        debut = Cell.carInt(finSel);
        fin = CachedNumber.toInt(Cell.lastElement(finSel));
      } else {
        debut = Cell.carInt(posRel);
        fin = debut;
        MathNode mot = Cell.nth(enfants, debut);
        int nbMot = FormulaParser.getChildCount(mot);
        int cote = -1;
        MathNode suite = Cell.second(posRel);
        boolean motPuissance = FormulaParser.isPowerOperator(mot);
        boolean motMath = mot instanceof MathUtils;
        boolean collageMath = resT1 instanceof MathUtils;
        // Math into math, neither being a power: the formula goes into the math node itself; in
        // list mode with spacing an alternative insert is also stored in slot 2.
        if(isList && CalcResolver.hasSpacing(ps) && motMath && collageMath && !motPuissance && !puissance) {
          couple = Cell.setAt(couple, 2, refreshNodes(ps, oCour, pasteFormula(ps, true, resT1, oCour, oDeb, oPos2, true)));
        }
        if(motMath && collageMath && !motPuissance && !puissance) {
          return Cell.setAt(couple, 1, refreshNodes(ps, oCour, pasteFormula(ps, false, resT1, oCour, oDeb, oPos2, true)));
        }
        int finAvant;
        int debutApres;
        // The second element gives the split point inside the word. For character offset 3,
        // labelBefore keeps chars 0..2 before and 3.. after, labelBehind keeps 0..3 and 4.., and
        // anything else keeps 0..2 and 4.., so char 3 is replaced.
        if(suite instanceof CachedNumber) {
          finAvant = CachedNumber.toInt(suite) - 1;
          MathNode sens = Cell.lastElement(posRel);
          if(sens == LabelKeys.labelBefore) {
            debutApres = finAvant + 1;
          } else if(sens == LabelKeys.labelBehind) {
            finAvant++;
            debutApres = finAvant + 1;
          } else {
            debutApres = finAvant + 2;
          }
        } else if(suite instanceof Cell) {
          // A character range keeps what lies before its start and after its end.
          MathNode finSel = Cell.cdr(suite);
          finAvant = Cell.carInt(finSel) - 1;
          debutApres = CachedNumber.toInt(Cell.lastElement(finSel)) + 1;
        } else {
          // No split point: labelBefore puts the whole word after the paste (cote 2), labelBehind
          // before it (cote 1), and otherwise the word is replaced (cote 0).
          int nb = FormulaParser.getChildCount(mot);
          if(suite == LabelKeys.labelBefore) {
            finAvant = -1;
            debutApres = 0;
            cote = 2;
          } else if(suite == LabelKeys.labelBehind) {
            finAvant = nb - 1;
            debutApres = nb;
            cote = 1;
          } else {
            finAvant = -1;
            debutApres = nb;
            cote = 0;
          }
        }
        // A math node cannot be split at a character, so with cote -1 the empty couple is
        // returned.
        if(motMath && cote == -1 && puissance) {
          return couple;
        }
        if(motMath) {
          if(cote == -1) {
            return couple;
          }
          if(cote == 1) {
            avant = mot;
          }
          if(cote == 2) {
            apres = mot;
          }
        } else {
          // Text words are cut into the kept ranges with labelM index lists; an empty range, such
          // as finAvant -1, adds no piece.
          if(finAvant >= 0) {
            avant = ExprOps.negateOrWrap(new Cell(Cell.cons(LabelKeys.labelM, Cell.range(0, finAvant))), mot);
          }
          if(debutApres <= nbMot - 1) {
            apres = ExprOps.negateOrWrap(new Cell(Cell.cons(LabelKeys.labelM, Cell.range(debutApres, nbMot - 1))), mot);
          }
        }
      }
      // gauche takes the children before debut and droite a copy of those after fin, each then
      // extended with its split piece.
      MathNode gauche = Cell.takeFirst(enfants, debut);
      MathNode droite = Cell.copy(Cell.nthCell(enfants, fin + 1));
      MathNode modele = null;
      int[] codes = null;
      String langue = "";
      if(avant != null) {
        gauche = Cell.append2(gauche, avant);
        modele = avant;
      }
      if(apres != null) {
        droite = Cell.cons(apres, droite);
        // The style and language model is the after piece, unless that is a space and a before
        // piece exists.
        if(apres.getLeft() != LabelKeys.labelSpace || avant == null) {
          modele = apres;
        }
      }
      if(modele != null) {
        langue = StyleCodes.normalizeFull(modele.getText());
        codes = StyleCodes.readFormatOverride("", modele);
      }
      MathNode dernierGauche = Cell.lastElement(gauche);
      MathNode premierDroite = Cell.car(droite);
      MathNode colle;
      if(resT1.getLeft() == LabelKeys.labelParagraph) {
        colle = Cell.copy(resT1.getParent());
      } else {
        colle = new Cell(resT1);
      }
      MathNode premierColle = Cell.car(colle);
      MathNode dernierColle = Cell.lastElement(colle);
      int nbColle = Cell.length(colle);
      // At each boundary, a math element next to anything other than a space gets a space in the
      // model language inserted between them.
      if(dernierGauche != null && premierColle != null
          && (dernierGauche instanceof MathUtils && premierColle.getLeft() != LabelKeys.labelSpace
              || dernierGauche.getLeft() != LabelKeys.labelSpace && premierColle instanceof MathUtils)) {
        dernierGauche = TextBox.space(langue);
        gauche = Cell.append2(gauche, dernierGauche);
      }
      if(dernierColle != null && premierDroite != null
          && (dernierColle.getLeft() != LabelKeys.labelSpace && premierDroite instanceof MathUtils
              || dernierColle instanceof MathUtils && premierDroite.getLeft() != LabelKeys.labelSpace)) {
        premierDroite = TextBox.space(langue);
        droite = Cell.cons(premierDroite, droite);
      }
      int nbGauche = Cell.length(gauche);
      // When each boundary has a missing side or exactly one space, no merging is needed and the
      // children are simply joined. The new position is index nbGauche, or a labelM range for
      // several pasted children; the cursor shifts right when versTexte holds, and then pos is
      // cleared, and left otherwise.
      if((dernierGauche == null || premierColle == null
          || dernierGauche.getLeft() != LabelKeys.labelSpace && premierColle.getLeft() == LabelKeys.labelSpace
          || dernierGauche.getLeft() == LabelKeys.labelSpace && premierColle.getLeft() != LabelKeys.labelSpace)
          && (dernierColle == null || premierDroite == null
          || dernierColle.getLeft() != LabelKeys.labelSpace && premierDroite.getLeft() == LabelKeys.labelSpace
          || dernierColle.getLeft() == LabelKeys.labelSpace && premierDroite.getLeft() != LabelKeys.labelSpace)) {
        MathNode nouveau = TreeCursorEdit.replaceBasic(oCour, chemin, FormulaParser.replaceChildren(parent, Cell.concatInPlace(gauche, Cell.concatInPlace(colle, droite))));
        MathNode pos;
        if(nbColle == 1) {
          pos = Cell.append2(Cell.copy(chemin), CachedNumber.intern(nbGauche));
        } else {
          pos = Cell.append2(Cell.copy(chemin), Cell.cons(LabelKeys.labelM, Cell.range(nbGauche, nbGauche + nbColle - 1)));
        }
        MathNode curseur;
        if(versTexte) {
          curseur = ExprOps.shiftSide(nouveau, pos, "droite");
          pos = LabelKeys.labelNothing;
        } else {
          curseur = ExprOps.shiftSide(nouveau, pos, "gauche");
        }
        return Cell.setAt(couple, 1, refreshNodes(ps, oCour, new Cell(new Cell(nouveau, curseur, pos, TextBox.stringOf("B", ""), CachedNumber.endMarkerB))));
      }
      // words or spaces on both sides of a boundary are merged into one element
      MathNode avecModele;
      // Two lines are built: ligne keeps the pasted style, while ligneStyle takes the model codes
      // through restyleAll.
      MathNode sansModele;
      if(dernierGauche != null && premierColle != null
          && (dernierGauche.getLeft() == LabelKeys.labelWord || dernierGauche.getLeft() == LabelKeys.labelSpace)
          && premierColle.getLeft() == dernierGauche.getLeft()) {
        MathNode fusion = Cell.concatCopies(dernierGauche.getParent(), restyleAll(codes, Cell.copy(premierColle.getParent())));
        avecModele = Cell.replaceLast(Cell.copy(gauche), FormulaParser.replaceChildren(dernierGauche, fusion));
        sansModele = Cell.replaceLast(gauche, FormulaParser.replaceChildren(dernierGauche, Cell.concatCopies(dernierGauche.getParent(), premierColle.getParent())));
        colle = Cell.cdr(colle);
      } else {
        sansModele = gauche;
        avecModele = Cell.copy(gauche);
      }
      // nbReste counts the pasted children left after a merge at the left boundary.
      int nbReste = Cell.length(colle);
      MathNode ligne = Cell.concatInPlace(sansModele, colle);
      MathNode ligneStyle = Cell.concatInPlace(avecModele, restyleAll(codes, Cell.copy(colle)));
      MathNode dernier = Cell.lastElement(ligne);
      int nbDernier = FormulaParser.getChildCount(dernier);
      // The right boundary merges the last pasted element with the first element on the right, in
      // both lines.
      if(dernier != null && premierDroite != null
          && (dernier.getLeft() == LabelKeys.labelWord || dernier.getLeft() == LabelKeys.labelSpace)
          && premierDroite.getLeft() == dernier.getLeft()) {
        MathNode fusion = Cell.concatCopies(dernier.getParent(), premierDroite.getParent());
        MathNode fusionStyle = Cell.concatCopies(Cell.lastElement(ligneStyle).getParent(), premierDroite.getParent());
        ligne = Cell.replaceLast(ligne, FormulaParser.replaceChildren(dernier, fusion));
        ligneStyle = Cell.replaceLast(ligneStyle, FormulaParser.replaceChildren(dernier, fusionStyle));
        droite = Cell.cdr(droite);
      }
      // The cursor lands behind the last pasted character: with 3 children on the left, 2 pasted
      // and the first of them merged left, nbReste is 1 and the index is 3 + 1 - 1 = 3. nbDernier
      // is taken before the right merge, so characters of the right word are not counted.
      MathNode pos = Cell.appendListOf3(Cell.copy(chemin), CachedNumber.intern(nbGauche + nbReste - 1), CachedNumber.intern(nbDernier - 1), LabelKeys.labelBehind);
      MathNode nouveau = TreeCursorEdit.replaceBasic(oCour, chemin, FormulaParser.replaceChildren(parent, Cell.concatInPlace(ligne, droite)));
      MathNode resultats = new Cell(new Cell(nouveau, pos, LabelKeys.labelNothing, TextBox.stringOf("B", ""), CachedNumber.endMarkerB));
      // A restyled entry marked "A" is put before the plain "B" entry only when the pasted
      // language differs from the model's.
      if(premierColle != null && !premierColle.getText().equals(langue)) {
        MathNode nouveauStyle = TreeCursorEdit.replaceBasic(oCour, chemin, FormulaParser.replaceChildren(parent, Cell.concatInPlace(ligneStyle, droite)));
        resultats = Cell.cons(new Cell(nouveauStyle, pos, LabelKeys.labelNothing, TextBox.stringOf("A", ""), CachedNumber.endMarkerA), resultats);
      }
      return Cell.setAt(couple, 1, refreshNodes(ps, oCour, resultats));
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Erreur collerCeciExploseMotOuBlancSiBesoin");
      return couple;
    }
  }

  /**
   * Returns a new list of each item restyled with codes[0] and codes[2]; codes[1] applies only to
   * non-math items, and math items get 0.
   */
  private static MathNode restyleAll(int[] codes, MathNode items) {
    MathNode res = null;
    for(; items != null; items = Cell.cdr(items)) {
      MathNode item = Cell.car(items);
      int code = item instanceof MathUtils ? 0 : codes[1];
      res = Cell.append2(res, StyleCodes.applyStyleValues(item, codes[0], code, codes[2]));
    }
    return res;
  }

  /**
   * Inserts the math node resT1 at the cursor; a non-math node yields null. With alternative and a
   * second position, StepGenerator.insertInto takes both positions; at a text position
   * insertAtSelection is tried, and when that gives nothing and completer is set, a "collermath"
   * text insert is appended. Otherwise the node is inserted directly and index 1 of the entry set
   * to labelNothing, wrapped as a one-entry list.
   */
  public static MathNode pasteFormula(EditorBlock ps, boolean alternative, MathNode resT1, MathNode oCour, MathNode oDeb, MathNode oPos2, boolean completer) {
    if(!(resT1 instanceof MathUtils)) {
      return null;
    }
    if(alternative && oPos2 != LabelKeys.labelNothing) {
      return StepGenerator.insertInto(ps, oCour, oPos2, oDeb, resT1);
    }
    if(Cell.lastElement(oDeb) instanceof Symbol) {
      MathNode res = TreeCursorEdit.insertAtSelection(oCour, oDeb, resT1, null, null, true);
      if(res != null) {
        return res;
      }
      if(!completer) {
        return null;
      }
      MathNode ajout = MathInserter.addTextAt(ps, oCour, oDeb, LabelKeys.labelNothing, "collermath", false, false, false, false, 0);
      if(ajout != null) {
        MathNode tete = Cell.car(ajout);
        if(tete instanceof Cell) {
          ajout = tete;
        }
        res = Cell.append2(res, ajout);
      }
      return res;
    }
    MathNode res = TreeCursorEdit.insertNode(oCour, oDeb, resT1, true);
    return new Cell(Cell.setAt(res, 1, LabelKeys.labelNothing));
  }

  /**
   * Pastes the rows of a tabular node into the tabular node at the cursor; both must have
   * labelTabular as their kind, otherwise null. It follows oDeb one step at a time and lifts each
   * result back with TreeCursorEdit.liftResult.
   */
  public static MathNode pasteIntoTable(EditorBlock ps, MathNode resT1, MathNode oCour, MathNode oDeb) {
    if(MathNode.getAttributeNode(resT1.getLeft(), (Object)LabelKeys.labelSortOf) != LabelKeys.labelTabular) {
      return null;
    }
    if(Cell.cdr(oDeb) != null) {
      int rang = Cell.carInt(oDeb);
      return TreeCursorEdit.liftResult(oCour, rang, pasteIntoTable(ps, resT1, FormulaParser.getArgAt(oCour, rang), Cell.cdr(oDeb)));
    }
    MathNode typ = oCour.getLeft();
    if(MathNode.getAttributeNode(typ, (Object)LabelKeys.labelSortOf) != LabelKeys.labelTabular) {
      return null;
    }
    // sel is the table that deleteRowOrColumn returns, with any wrapping entry list removed.
    MathNode sel = Cell.car(DeleteOperations.deleteRowOrColumn(ps, oCour, null, oDeb, 'L'));
    if(sel instanceof Cell) {
      sel = Cell.car(sel);
    }
    MathNode lignes = Cell.copy(sel.getParent());
    MathNode rangSel = Cell.car(oDeb);
    int rang;
    if(rangSel instanceof Cell) {
      rang = Cell.lastInt(rangSel);
    } else {
      rang = CachedNumber.toInt(rangSel);
    }
    // Rows are spliced at rang: rows r0 r1 r2 with rang 1 and pasted p0 p1 give r0 p0 p1 r1 r2,
    // and the cursor goes before row 1.
    MathNode enfants = Cell.concat3(Cell.takeFirst(lignes, rang), Cell.copy(resT1.getParent()), Cell.copy(Cell.nthCell(lignes, rang)));
    MathNode tableau = FormulaParser.build(typ, oCour.getRight(), enfants, oCour.getText());
    Cell res = new Cell(tableau, new Cell(CachedNumber.intern(rang), CachedNumber.zero, LabelKeys.labelBefore), LabelKeys.labelNothing, LabelKeys.labelPaste, CachedNumber.endMarkerC);
    return new Cell(res);
  }

  /**
   * Inserts the children of a block as siblings at cursor depth rangeCour, going down oCour one
   * path step at a time, rebuilding each level with replaceChild and prepending the step to the
   * returned cursor. A document is first replaced by its first child. Only a labelSection at the
   * bottom takes the paste; other nodes give null.
   */
  public static MathNode pasteRepeated(EditorBlock ps,int rangeCour,MathNode oCour,MathNode oDeb,MathNode oFin){

    if(oFin.getLeft() == LabelKeys.labelDocument) {
      oFin = FormulaParser.getFirstChild(oFin);
    }
    int N = Cell.carInt(oDeb);
    if(rangeCour > 1){
      MathNode res2 = pasteRepeated(ps, rangeCour-1,
              FormulaParser.getArgAt(oCour,N),Cell.cdr(oDeb),oFin);
      if(res2 == null) {
        return null;
      }
      return new Cell(TreeCursorEdit.replaceChild(oCour,N,Cell.car(res2)), Cell.cons(Cell.car(oDeb),Cell.second(res2)));
    }

    if(oCour.getLeft() == LabelKeys.labelSection) {
      // A cursor inside the section, not at a begin or end marker, first splits it with a newline,
      // and the paste goes at the new cursor.
      if(!ExprOps.beginsWithMarker(oDeb,oCour) && !ExprOps.endsWithMarker(oDeb,oCour)) {
        MathNode CoColl2 = MathInserter.addTextAt(ps,oCour,oDeb,LabelKeys.labelNothing,"\n",false,false,false,false,0);
        if(CoColl2 == null){
          return null;
        }
        MathNode ceci = Cell.car(CoColl2);
        if(!(ceci instanceof Cell)) {
          ceci = CoColl2;
        }
        oCour = Cell.car(ceci);
        oDeb = Cell.second(ceci);
        CursorMovement.adjustPosition(oCour,oDeb);
        N = Cell.carInt(oDeb);
      }
      // labelBehind puts the paste after child N instead of before it.
      if(Cell.lastElement(oDeb) == LabelKeys.labelBehind){
        N++;
      }
      MathNode accessoires = oCour.getRight();
      MathNode lastCell = oFin.getParent();
      MathNode reversed = null;
      // Each pasted child is rebuilt with the section's attributes; the list is built reversed and
      // reversed back, so order is kept.
      while(lastCell != null) {
        MathNode item = Cell.car(lastCell);
        reversed = Cell.cons(FormulaParser.build(item.getLeft(),accessoires,Cell.copy(item.getParent()),item.getText()),reversed);
        lastCell = Cell.cdr(lastCell);
      }
      MathNode listelabOpens = Cell.concatInPlace(Cell.takeFirst(oCour.getParent(),N),Cell.reverse(reversed));
      // rapportCour is the index of the last pasted child: with N 2 and 3 pasted children it is 4,
      // and the cursor goes behind it.
      int rapportCour = Cell.length(listelabOpens) - 1;
      listelabOpens = Cell.concatInPlace(listelabOpens,Cell.copy(Cell.nthCell(oCour.getParent(),N)));
      return new Cell(FormulaParser.replaceChildren(oCour,listelabOpens),new Cell(CachedNumber.intern(rapportCour),LabelKeys.labelBehind));
    }
    return null;
  }

  // 0: text, 1: probably text, 2: math, 4: closed $...$, 5: single $
  private static int classifyToken(StringBuffer sb ,int [] ctrl){
    // Classifies the token starting at ctrl[0] and advances ctrl[0] to the first character at or
    // below a space. It counts letters, x/y letters, digits, hyphens, parentheses, math signs,
    // punctuation and dollars, then decides in order: URL, odd or even dollar count, math signs,
    // then ratios. Examples: "xy" gives 2, "ab" 1, "hello" 0, "12-3" 2, and "(a)" 2 because
    // hyphens and parentheses doubled reach the length.
    int head = ctrl[0];
    int cur = head;
    int sbLen = sb.length();
    int lit = 0;
    int xyy = 0;
    int num = 0;
    int autres = 0;
    int tiret = 0;
    int parens = 0;
    int math = 0;
    int dolls = 0;
    // Only the first ten characters are tested for a URL, and a URL makes the whole token text.
    boolean http = StringUtils.isHttpUrl(sb.substring(head,Math.min(head+10,sb.length())));

    boolean termine = false;
    while(cur < sbLen && !termine) {
      char c = sb.charAt(cur);
      if (c <= ' ') {
    	  termine = true;
      }
      else if(c == '\\') {
        // A backslash counts as a math sign.
        math++;
        if(!StringUtils.isAsciiAlpha(c)) {
          cur++;
        } else {
          while(cur < sbLen && StringUtils.isAsciiAlpha(sb.charAt(cur))) {
            cur++;
          }
        }
      }
      else if(c == '$') {
        dolls++;
        cur++;
      }
      else if (StringUtils.isAsciiAlpha(c)) {
        if((c == 'x') || (c == 'y') || (c == 'X') || (c == 'Y')){
          xyy++;
        }
        lit++;
        cur++;
      }
      else if(Character.isDigit(c)){
        num++;
        cur++;
      }
      else if(c == '-'){
        tiret++;
        cur++;
      }
      else if((c == '(') || (c == ')')){
        parens++;
        cur++;
      }
      else if (mathSymbols.indexOf(c) >= 0){
        math++;
        cur++;
      }
      else if (punctuationChars.indexOf(c) >= 0){
        autres++;
        cur++;
      } else {
        cur++;
      }
    }
    int eaLen = cur - ctrl[0];
    int res;
    ctrl[0] = cur;
    if(http) {
      res = 0;
    }
    else if(dolls > 0 && dolls % 2 == 1) {
      res = 5;
    }
    else if(dolls > 0 && dolls % 2 == 0) {
      res = 4;
    }
    else if(math > 0) {
      res = 2;
    } else if((tiret + parens)*2 >= eaLen) {
      res = 2;
    }
    else if(eaLen == lit)   {
      if(xyy >= ((eaLen+1)/2)) {
        res = 2;
      }   else if(eaLen <= 2) {
        res = 1;
      } else {
        res = 0;
      }
    }
    else if(eaLen == num+tiret) {
      res=2;
    }
    else if((tiret+parens)*3 >= eaLen) {
      res = 1;
    }
    else if(eaLen > 1 && (num+xyy+tiret >= eaLen/2)) {
      res = 1;
    }
    else if(eaLen == 1 && sb.charAt(head) == '-') {
      res = 2;
    }
    else if(eaLen == 1 && autres == 0) {
      res = 1;
    }
    else {
      res = 0;
    }
    return res;
  }

  // each entry of resultCodes is (code, start, end); math runs get surrounded by $
  private static boolean insertDollarMarkers(MathNode resultCodes,StringBuffer sb){
      // Walks the token list and inserts $ around each run of code-2 tokens when a code-0 token
      // ends it; a code-1 neighbour right after or right before the run is pulled in. A code-5
      // token skips everything up to the next code-5 token, and the method returns true when it
      // saw one; code-4 tokens are left alone. latinNeutre stays true, so code 1 never ends a run.
      boolean etendre = true;
      boolean latinNeutre = true;
      boolean ouiDollar = false;
      int lenTotal = Cell.length(resultCodes);
      int posMin = -1;
      int posMax = -1;
      int index = 0;
      int delta = 0;
      MathNode resPos = resultCodes;
      while(resPos != null){
        MathNode ent = Cell.car(resPos);
        resPos = Cell.cdr(resPos);
        int type = Cell.carInt(ent);
        if(type != 4) {
          if(type == 5){
            ouiDollar = true;
            boolean dolProcess = false;
            while(!dolProcess && resPos != null){
              MathNode suivant = Cell.car(resPos);
              resPos = Cell.cdr(resPos);
              dolProcess = Cell.carInt(suivant) == 5;
              index++;
            }
            posMin = -1;
            posMax = -1;
          } else if(type == 2){
            if(posMin == -1){
              posMin = index;
            }
            posMax = index;
          } else if(type == 0 || !latinNeutre && type == 1) {
            int ajout = 0;
            if(posMin > -1) {
              // The closing $ goes in first, so the opening position, lower in the buffer, is not
              // shifted by it; delta then carries both insertions into later offsets. For "let x+1
              // be", $ goes in at 7 and then at 4, giving "let $x+1$ be" and delta 2.
              if(etendre && posMax < lenTotal - 1 && Cell.carInt(Cell.nth(resultCodes,posMax + 1)) == 1) {
                posMax++;
              }
              int aprLim = Cell.intAt(Cell.nth(resultCodes,posMax),2) + delta;
              // A backslash just before the end becomes the closing $ instead of getting one
              // inserted, so delta grows by one less.
              if(aprLim > 0 && sb.charAt(aprLim-1) == '\\'){
                sb.setCharAt(aprLim-1,'$');
              } else {
                sb.insert(aprLim,'$');
                ajout++;
              }
              if(etendre && posMin > 0 && Cell.carInt(Cell.nth(resultCodes,posMin - 1)) == 1) {
                posMin--;
              }
              sb.insert(Cell.intAt(Cell.nth(resultCodes,posMin),1) + delta,'$');
              ajout++;
              delta += ajout;
            }
            posMin = -1;
            posMax = -1;
          }
        }
        index++;
      }
      return ouiDollar;
  }

private static boolean processTokenRange(StringBuffer sb1,int before, int after){
  // Splits sb1 between before and after into tokens separated by characters at or below a space,
  // and records each as (code, start, end) before marking math runs. The final (0,0,0) entry acts
  // as a text token, so a run reaching the end still gets closed.
  int[] ctrl = new int[1];
  ctrl[0] = before;
  MathNode res = null;
  while(ctrl[0] < after){
    while(ctrl[0] < after && sb1.charAt(ctrl[0]) <= ' ') {
      ctrl[0] = ctrl[0]+1;
    }
    if(ctrl[0] < after){
      int matchBeg = ctrl[0];
      int cod1 = classifyToken(sb1,ctrl);
      int matchEnd = ctrl[0];
      res = Cell.append2(res,new Cell(cod1,matchBeg,matchEnd));
    }
  }
  return insertDollarMarkers(Cell.append2(res,new Cell(0,0,0)),sb1);
}

// handles the text block by block, blocks being separated by empty lines
private static boolean processLines(StringBuffer sb1){
  // Processes blocks from the end of the buffer backwards, so $ inserted in a later block never
  // shifts the offsets of blocks still to come. A block ends where two or more line feeds meet,
  // counted across any \r; a single line break keeps the block together. Returns true when any
  // block held a lone $.
  int last = sb1.length();
  int pos = last - 1;
  boolean retour = false;
  while(last > 0){
    int posDeb = StringUtils.lastIndexOfAnyFrom(newLine,sb1,pos);
    int posDeb2 = posDeb;
    int car = 0;
    boolean exit = false;
    while(posDeb2 >= 0 && !exit){
      if(sb1.charAt(posDeb2) == '\r'){
        posDeb2 = posDeb2 - 1;
      } else if(sb1.charAt(posDeb2) == '\n'){
        posDeb2 = posDeb2 - 1;
        car = car + 1;
      } else {
        exit = true;
      }
    }
    if(posDeb > -1 && car < 2){
      pos = posDeb2;
    } else {
      // When no break is left, posDeb is -1 and the block reaches the start; last then becomes 0
      // and the loop ends.
      boolean ouidollar = processTokenRange(sb1,posDeb+1,last);
      retour = retour || ouidollar;
      last = posDeb2 + 1;
      pos = last - 1;
    }
  }
  return retour;
}

/**
 * Each line feed gets a second one after it, so every line later counts as its own block in
 * processLines; a line feed at index 0 is not doubled.
 */
private static void doubleNewlines(StringBuffer sb1){
  for(int posDeb = sb1.length()-1; posDeb > 0; posDeb--){
    if(sb1.charAt(posDeb) == '\n') {
      sb1.insert(posDeb+1,'\n');
    }
  }
}

// escapes $ that do not enclose a short enough formula
private static void escapeDollars(StringBuffer sb1){
  // Keeps $ pairs whose content looks like a formula and escapes the opening $ of the others with
  // a backslash. Content under 5 characters is always kept; otherwise it is escaped when math
  // characters are under a tenth and under a seventh of its length, lengths of 200 or more
  // skipping the tenth test and 400 or more skipping both. Example: 20 characters with 1 math sign
  // are escaped, with 3 kept. A $ without a partner is escaped and ends the scan.
  int posDeb = 0;
  int last = sb1.length();
  int finPorte;
  boolean trouve;
  while(posDeb < last) {
     if(sb1.charAt(posDeb) == '$'
    	&& (posDeb == 0 || sb1.charAt(posDeb-1) != '\\')) {
        finPorte = posDeb+1;
        trouve = false;
        while(finPorte < last && !trouve) {
          trouve = sb1.charAt(finPorte) == '$' && sb1.charAt(finPorte-1) != '\\';
          if (!trouve) {
            finPorte++;
          }
        }
        if(!trouve) {
          sb1.insert(posDeb,'\\');
          return;
        } else {
          int delta = finPorte - posDeb;
          delta--;
          if (delta >= 5) {
        	int totMath = StringUtils.countCharsInRange("\\^*/+-=<>√(){}",sb1,posDeb+1,finPorte-1);
            boolean ouiDuretteDuMoment = (delta >= 200) || totMath*10 < delta;
            ouiDuretteDuMoment = ouiDuretteDuMoment && ((delta >= 400) || totMath*7  < delta);
            if(ouiDuretteDuMoment) {
              sb1.insert(posDeb,'\\');last++;
              // After the inserted backslash the closing $ sits one further on, so the scan
              // resumes two past its old index.
              posDeb = finPorte+2;
            } else {
              posDeb = finPorte + 1;
            }
          } else {
            posDeb = finPorte + 1;
          }
        }
      } else {
        posDeb++;
      }
    }
}

// surrounds with $ the alt texts of the clipboard HTML that look like formulas
private static void markAltText(StringBuffer sb1){
  // Reads each alt attribute of clipboardHtml, finds its text in sb1 after the previous match, and
  // wraps it in $ when it holds no $ but at least one listed math character. The search position
  // moves past the match plus two, the width of the pair.
  StringBuffer doublet = new StringBuffer(ClipboardPaste.clipboardHtml);
  StringBuffer altText = new StringBuffer();
  StringUtils.replaceControlChars(doublet,0,doublet.length()-1);
  String altAttr = " alt=\"";
  int posAlt1 = doublet.indexOf(altAttr);

  int posAlt2;
  int posAls ;
  int posAlts ;
  int posFinAlt;
  String alt1 ;

  int posDeb2 = 0;
  while(posAlt1 >= 0){
    posAlt2 = posAlt1+altAttr.length();
    posAlts = doublet.indexOf("\"",posAlt2);
    if(posAlts >= 0){
      alt1 = doublet.substring(posAlt2,posAlts);
      posAls = sb1.indexOf(alt1,posDeb2);
      if(posAls >= 0){
        altText.setLength(0);
        altText.append(alt1);
        posFinAlt = posAls + alt1.length();
        if(StringUtils.countCharsIn("$",altText) == 0 &&
          StringUtils.countCharsIn("\\^+=<>√π",altText) > 0){
          sb1.insert(posFinAlt,"$");
          sb1.insert(posAls,"$");
        }
        posDeb2 = posFinAlt + 2;
      }
      posAlt1 = posAlts + 1;
    } else {
      posAlt1 = posAlt2;
    }
    posAlt1 = doublet.indexOf(altAttr,posAlt1);
  }
}

/**
 * Returns exp with URL texts turned into links, or exp itself when nothing changed.
 */
public static MathNode simplifyNode(MathNode exp) {
  MathNode tmp = simplifyNodeOrNull(exp);
  if(tmp == null) {
    return exp;
  } else {
    return tmp;
  }
}

// turns texts that are URLs into links; null when nothing changed
public static MathNode simplifyNodeOrNull(MathNode res){
  // A text whose 'V' rendering is an http URL becomes a makeCharger node with the URL as both
  // arguments. Only nodes carrying labelWithParagraph are searched below, and their children are
  // rebuilt only when at least one changed; otherwise null is returned.
  if(res instanceof TextBox){
    String chainr = FormulaParser.toTextWithMode(res,'V');
    if(StringUtils.isHttpUrl(chainr)){
      return Negator.makeCharger(chainr,chainr);
    }
    return null;
  }
  if(MathNode.getAttributeNode(res,(Object)LabelKeys.labelWithParagraph) == null){
    return null;
  }
  MathNode bloc = res.getParent();
  MathNode   res2 = null;
  boolean ouiChaine = true;
  MathNode reso;
  while(bloc != null){
    reso = Cell.car(bloc);
    MathNode resSimplifie = simplifyNodeOrNull(reso);
    if(resSimplifie == null) {
      resSimplifie = reso;
    } else {
      ouiChaine = false;
    }
    res2 = Cell.append2(res2,resSimplifie);
    bloc = Cell.cdr(bloc);
  }
  if(ouiChaine) { return null; }
  else {
    return FormulaParser.replaceChildren(res,res2);
  }
}

/**
 * Turns clipboard text into a node. With AppConfig.isJustified the text is prepared for formula
 * detection and parsed after LaTeX conversion, with AppConfig.isDateChecked raised only around
 * that parse; otherwise it is split by hand into words, margins and paragraphs.
 */
public static MathNode parseClipboardText(EditorBlock ps, StringBuffer sb1,MathNode accessoires,String langue){
  int len = sb1.length();
  if(AppConfig.isJustified) {
    // Order matters: doubled newlines make each line a block, escaping runs before any $ is added
    // so only clipboard dollars are judged, alt texts are marked only with AppConfig.isCentered,
    // and then processLines wraps formula runs.
    doubleNewlines(sb1);
    escapeDollars(sb1);
    if(AppConfig.isCentered){
      markAltText(sb1);
    }
    processLines(sb1);
    AppConfig.isDateChecked = true;
      MathNode tmp1 = simplifyNode(MathNode.parseBuffer(ps,LatexConverter.convertDocument(sb1), false, langue,accessoires));
      AppConfig.isDateChecked = false;
      return tmp1;
  } else {
  StringBuffer frag = new StringBuffer();
  char c;
  int margin = 0;
  MathNode parag1 = null;
  MathNode parag = null;
  // Characters below a space other than tab and line feed are dropped, blanks build up margin (tab
  // 4, space 1) that becomes one repeatWord node before the next visible character, words end at
  // any blank, and each line feed closes a paragraph, an empty line getting repeatWord(1).
  // Example: "ab cd" yields ab, repeatWord(1), cd as one paragraph, which is returned alone.
  for(int i = 0;i<len;i++){
    c = sb1.charAt(i);
    if(c >= ' ' || c == '\t' || c == '\n'){
      if(c != ' ' && c != '\t' && margin > 0) {
        parag1 = Cell.append2(parag1,TextBox.repeatWord(margin,langue));
        margin = 0;
      }
      if(c <= ' ' && frag.length() > 0) {
        parag1 = Cell.append2(parag1,textNode(frag.toString()));
        frag.setLength(0);
      }
      if(c == '\n'){
        if(parag1 == null){
          parag1 = Cell.append2(parag1,TextBox.repeatWord(1,langue));
        }
        parag = Cell.append2(parag,FormulaParser.build(LabelKeys.labelParagraph,
                 accessoires,parag1,langue));
        parag1 = null;
      }
      if(c == '\t'){ margin += 4;
        } else if(c == ' ') { margin++;
        } else if(c >= ' ') { frag.append(c); }
    }
  }
  if(margin > 0){
    parag1 = Cell.append2(parag1,TextBox.repeatWord(margin,langue));
  }
  if(frag.length() > 0){
    parag1 = Cell.append2(parag1,textNode(frag.toString()));
  }
  // Without any line feed, an empty text gives repeatWord(1) and a single element is returned
  // bare.
  if(parag == null) {
    if(parag1 == null){
      return TextBox.repeatWord(1,langue);
    } else if(Cell.length(parag1) == 1){
      return Cell.car(parag1);
    }
  }
  // The last paragraph gets an empty language, unlike those closed by a line feed; several
  // paragraphs are wrapped in a labelSection.
  if(parag1 != null) {
    parag = Cell.append2(parag,FormulaParser.build(LabelKeys.labelParagraph,
             accessoires,parag1,""));
  }
  if(parag == null) {
    return TextBox.repeatWord(1,langue);
  } else if(Cell.length(parag) == 1){
    return Cell.car(parag);
  } else {
    parag1 = FormulaParser.build(LabelKeys.labelSection,accessoires,parag,"");
    return parag1;
  }
  }
}

/**
 * In justified mode a numeric word is parsed as math; every other word becomes a plain text box.
 */
private static MathNode textNode(String s) {
  if(AppConfig.isJustified && StringUtils.isNumeric(s)) {
    return MathNode.parseStrForced(null,s,false,"");
  } else {
    return TextBox.stringOf(s,"");
  }
}

/**
 * Public form of installClipboardContents that drops its success flag.
 */
public static void setClipboardContents(String mathml, String textePresPlac,String texteHTML){
  installClipboardContents(mathml, textePresPlac, texteHTML);
}

/**
 * Installs the three flavors through ClipboardSelection, whose constructor takes plain text, then
 * rich content, then HTML. Logs and returns false when the system clipboard cannot be reached or
 * set, as in a headless environment.
 */
private static boolean installClipboardContents(String mathml, String textePresPlac,String texteHTML){
 try {
      ClipboardSelection mySelection = new ClipboardSelection(textePresPlac,mathml,texteHTML);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(mySelection,null);
      return true;
    } catch (Exception s){
      // Failures are logged and reported to the caller.
      Log.logError("installePressePapierSysteme " + s.getMessage());
      return false;
    }
}

/**
 * Copies text as an XML document of one parsed paragraph and as plain text, with empty HTML.
 */
public static void copyToClipboard(EditorBlock ps, String dataTexte) {

    String sb = AppFiles.buildXmlDocument(ps, '1', false, 1, "write", MathNode.parseParagraph(ps, dataTexte, true, false, "", new Cell(600, 65)), 'F', false, true,
            false, true, true);
    setClipboardContents(sb, dataTexte, "");
}

/**
 * Returns the first flavor whose primary and sub types equal the given names, or null.
 */
private static DataFlavor findFlavor(DataFlavor[] dat,String mime,String fltype) {
  DataFlavor res = null;
  for(int i = 0;i < dat.length; i++) {

    DataFlavor eltDat = dat[i];
    if(eltDat.getPrimaryType().equals(mime) &&
    		eltDat.getSubType().equals(fltype)) {
    	res = eltDat;
      break;
    }
  }
  return res;
}

/**
 * Reads clipboard text in priority order: the application's own text flavor when non-empty, then
 * the string flavor, returned at once when it holds the encrypt processing instruction, then the
 * HTML flavor. The HTML is stored in clipboardHtml and replaces the text in fullscreen mode, or,
 * when it carries data attributes, its decoded payloads do. Any exception gives "".
 */
public static String readClipboardText() {
  String eplwTag = "text";

  try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      String s = "";
      Transferable o = clipboard.getContents(null);
      // With no content, or when the own flavor answers, clipboardHtml keeps its earlier value.
      if(o == null) {
    	  return s;
      }

      DataFlavor[] dat = clipboard.getAvailableDataFlavors();

      DataFlavor df = findFlavor(dat, eplwTag, "eplw");
      if(df != null) {
        if(o.isDataFlavorSupported(df)) {
          s = readFlavorText(o.getTransferData(df));
          if(!s.equals(""))
        	  return s;
        }
      }

      s = "";
      if(o.isDataFlavorSupported(DataFlavor.stringFlavor))
          s = (String)(o.getTransferData(DataFlavor.stringFlavor));
        if(s.indexOf("<?epsilon encrypt=") >= 0)
        	return s;
        df = findFlavor(dat,"text","html");
      if(df != null && o.isDataFlavorSupported(df)){
          ClipboardPaste.clipboardHtml = readHtmlFlavorText(o.getTransferData(df));
	        if(AppConfig.isFullscreen) {
	          s = ClipboardPaste.clipboardHtml;
	        }
	        else {
	          if(ClipboardPaste.clipboardHtml.indexOf("data-eplw=") >= 0) {
	        	  s = extractText(ClipboardPaste.clipboardHtml);
	          }
	        }
      } else {
        // No HTML flavor clears clipboardHtml, so alt-text marking sees nothing from an earlier
        // read.
        ClipboardPaste.clipboardHtml = "";
      }
      return s;
    }
    catch(Exception gs) {
      System.out.println("erreur recuperePressePapier");
    }
	return "";
}

/**
 * Decodes the data attributes of clipboard HTML into document markup wrapped in section and
 * paragraph tags.
 */
public static String extractText(String s) {
	  return convertEpsilonTags(s,false).toString();
}

/**
 * Collects the quoted values of the meta or data attribute, each optionally prefixed by "index|",
 * base64-decodes them and joins them with spaces. A value whose index was already seen is skipped,
 * so repeated fragments appear once; a prefix whose parsed value is negative counts as no index,
 * and empty values are skipped.
 */
public static StringBuffer convertEpsilonTags(String s,boolean preambuleVer) {
  MathNode a0 = null;
  String att = preambuleVer?MathHtmlExporter.metaAttrName:MathHtmlExporter.dataAttrName;
  StringBuffer res = new StringBuffer();
  int posCrochet = s.indexOf(att);
  int posDeb;
  while(posCrochet >= 0) {
    posDeb = s.indexOf("\"",posCrochet);
    int posFin;
    if(posDeb >= 0) {
      posFin = s.indexOf("\"",posDeb + 1);
      if(posFin > posDeb + 1 ) {
        String eltDat = s.substring(posDeb + 1,posFin);
        MathNode a1 = null;
        int posSp = eltDat.indexOf("|");
        if(posSp >= 0) {
            int ind = StringUtils.parseIntOrDefault(eltDat.substring(0, posSp),0,-1);
            if(ind >= 0) {
              a1 =  CachedNumber.intern(ind);
            }
          eltDat = eltDat.substring(posSp+1);
        }
        // an entry carrying an already seen index is skipped
        if(a1 == null || Cell.memberCell(a1,a0) == null) {
          eltDat = StringUtils.base64Decode(eltDat);
          res = res.append(eltDat + " ");
          if(a1 != null) {
            a0 = Cell.cons(a1,a0);
          }
        }
        }
    }
    posCrochet = s.indexOf(att,posCrochet+5);
  }
  // Without the preamble, missing wrappers are added: plain "x " becomes section open, paragraph
  // open, "x ", paragraph close, section close; a paragraph tag already at the start or end gets
  // only the section tag around it.
  if(preambuleVer) {
    return res;
  } else {
    boolean debSec = startsWithOnlySpaces(res,"<Eps8Sec-1");
    boolean finSec = endsWithOnlySpaces(res,"</Eps8Sec-1>");
    boolean debPar = startsWithOnlySpaces(res,"<Eps8Par-1");
    boolean finPar = endsWithOnlySpaces(res,"</Eps8Par-1>");
    if(!debSec && !debPar) {
      res.insert(0,"<Eps8Par-1> ");
    }
    if(!debSec) {
      res.insert(0,"<Eps8Sec-1> ");
    }
    if(!finSec && !finPar) {
      res.append("</Eps8Par-1> ");
    }
    if(!finSec) {
      res.append("</Eps8Sec-1> ");
    }
    return res;
  }
}

/**
 * True when the last occurrence of chaine is followed only by spaces.
 */
private static boolean endsWithOnlySpaces(StringBuffer sb1,String chaine) {
  int posFin = sb1.lastIndexOf(chaine);
  if (posFin < 0){
    return false;
  }
  else {
    posFin = posFin + chaine.length();
    while (posFin < sb1.length()) {
      if (sb1.charAt(posFin) != ' ') {
        return false;
      }
      posFin++;
    }
    return true;
  }
}

/**
 * True when the first occurrence of chaine is preceded only by spaces.
 */
private static boolean startsWithOnlySpaces(StringBuffer sb1,String chaine) {
  int posFin = sb1.indexOf(chaine);
  if(posFin < 0){
    return false;
  }
  else {
    posFin--;
    while (posFin >= 0) {
      if (sb1.charAt(posFin) != ' ') {
        return false;
      }
      posFin--;
    }
    return true;
  }
}

/**
 * Returns the clipboard image as an image element, or null when there is none or reading fails.
 */
public static MathNode readClipboardImage(EditorBlock ps){

  try {
      Transferable o = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      if(o == null || !o.isDataFlavorSupported(DataFlavor.imageFlavor)) {
        return null;
      }
      return ImageElement.forImage(ps,(BufferedImage) o.getTransferData(DataFlavor.imageFlavor));
    }
    catch(Exception s) {
      return null;
    }
}

/**
 * Reads the flavor data as a UTF-8 byte stream. A failing reset is ignored, so a stream without
 * mark support is read from where it stands; reading stops at end of stream or at a NUL character,
 * for which read returns 0.
 */
private static String readFlavorText(Object o) {
	try {
  StringBuffer sb1 = new StringBuffer();
  int n;
  InputStream ins2 = (InputStream) o;
  try {
    ins2.reset();
  } catch (Exception t){
  }
  BufferedReader bfr = new BufferedReader(new InputStreamReader(ins2,"utf-8"));
  n = bfr.read();
  while(n > 0){
    sb1.append((char) n);
    n = bfr.read();
  }
  return sb1.toString();
} catch(Exception r){
  System.out.println("erreur litDataFlavor : " + r.getMessage());
}
return "";
}

/**
 * Reads the HTML flavor the same way, but it arrives as a character reader, so its own decoding is
 * used; a reset failure is ignored likewise.
 */
private static String readHtmlFlavorText(Object o) {
	try {
  StringBuffer sb1 = new StringBuffer();
  int n;
  InputStreamReader ins2 = (InputStreamReader) o;
  BufferedReader bfr = new BufferedReader(ins2);
  try {
    ins2.reset();
  } catch (Exception t){
  }
  n = bfr.read();
  while(n > 0){
    sb1.append((char) n);
    n = bfr.read();
  }
  return sb1.toString();
} catch(Exception r){
  System.out.println("erreur litDataFlavorHTML : " + r.getMessage());
}
return "";
}
}
