/*
 * Builds and maintains an editing panel for two kinds of quiz exercise: Tetris ('T', ctx.locked)
 * and Aplusix ('A', ctx.pinned). Their data live in ctx.leftTarget as an exercise object, phase
 * objects listed under its phases label and, for some Tetris exercises, target objects named after
 * their phase. rebuildWidgetList turns these into ctx.upTarget, a list of field lists that
 * buildObjectFields creates and buildExerciseWidget hands to ChoiceBuilder to draw. Edits flow
 * back in two steps: syncTargetValues copies values from the displayed arrays into ctx.upTarget,
 * then updateWidgetObjects writes them into ctx.leftTarget, and each action that restructures the
 * data runs this refresh first. Count and number changes then add, remove or swap phases and
 * targets, rebuild the field list and redraw the panel, while the view flag and sizes are static
 * and shared by every editor.
 */
package app.exercise.builder;

import app.algebra.factor.ParamGenerator;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.calc.WidgetTemplates;
import app.command.ChoiceBuilder;
import app.command.ParamEditor;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.exercise.ExerciseChecker;
import app.exercise.TetrisQuizExporter;
import app.exercise.WidgetModels;
import app.export.DocumentExporter;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.PropertyList;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.Dialogs;
import app.text.Log;

/** Builds the quiz editing widget for Tetris and Aplusix exercises and writes the widget's
 *  edits back into the exercise data. */
public class ExerciseBuilder {

  /** Whether the widget shows all fields (developpe) or the compact view. */
  private static boolean hiddenFieldsExpanded = false;

  /**
   * Width of each of the six columns of the blank element table from buildColumnWidthTable.
   */
  private static int columnWidth = 150;

  /**
   * Passed with tableWidth and widgetHeight to ChoiceBuilder.buildPanel as the panel sizes.
   */
  private static int widgetWidth = 200;

  /**
   * Also split into the two columns of buildParagraphTable: (500 - 10) / 2 gives 245 per column.
   */
  private static int tableWidth = 500;

  private static int widgetHeight = 500;

  /** Creates a new Tetris or Aplusix exercise from a "nouveau..." menu item. */
  public static MathNode createExercise(EditorBlock ctx, String menuCat, String item) {
    // Any other menu category yields null, as does any item of these two categories that does not
    // start with "nouveau".
    if (!(menuCat.equals("aplusix") || menuCat.equals("tetris")))
      return null;
    // Only the aplusix category maps to 'A'; tetris maps to 'T'.
    if (item.startsWith("nouveau"))
      return createExerciseOfType(ctx, item, menuCat.equals("aplusix") ? 'A' : 'T');
    else
      return null;
  }

  private static MathNode createExerciseOfType(EditorBlock ctx, String item, char exType) {
    // A null data tree makes buildExerciseTree create fresh data, so its validation path, the only
    // one returning null, is not taken here.
    MathNode createdTree = buildExerciseTree(ctx, item, null, exType);
    // The result is (panel, nothing, nothing), so its first element, the panel array, is what
    // savedPrimary keeps.
    ctx.savedPrimary = Cell.car(createdTree);
    return createdTree;
  }

  /** Creates the exercise data (or takes the given data), builds the widget field list
   *  and returns the widget. Returns null if the given data are not valid. */
  public static MathNode buildExerciseTree(EditorBlock ctx, String item,
      MathNode cargoTree, char exType) {
    // locked marks a Tetris exercise and pinned an Aplusix one; the rest of the class tests these
    // flags rather than mode.
    ctx.mode = exType;
    ctx.locked = exType == 'T';
    ctx.pinned = exType == 'A';

    // Models are initialized before any of them is copied below.
    WidgetModels.initModels();
    if (cargoTree == null) {
      ctx.leftTarget = new PropertyList();

      if (exType == 'T') {
        MathNode TetrisQuizInstance = copyObjectWithNames(
          WidgetModels.tetrisModele, LabelKeys.labelTetris);
        // Only the item "nouveau_cc" gives a Tetris exercise with changing targets; every other
        // "nouveau..." item gives durable targets.
        MathNode.setAttribute(TetrisQuizInstance, Symbol.ofEscaped(item.equals("nouveau_cc") ? "cibles_changeantes" : "cibles_durables"), "type_tetris");
        MathNode.setAttribute(ctx.leftTarget, TetrisQuizInstance, LabelKeys.labelTetris);
      }

      else if (exType == 'A') {
        MathNode AplusixQuizInstance = copyObjectWithNames(
          WidgetModels.aplusixModele, LabelKeys.labelAplusix);
        MathNode.setAttribute(ctx.leftTarget, AplusixQuizInstance, LabelKeys.labelAplusix);
      }

      // The new exercise has no phases yet, so this creates as many phases as the model's count, 1
      // when no count is set.
      adjustPhaseCount(ctx);
    } else {
      // Loaded data must carry the model flag of the current mode; validation runs after the flags
      // are set because it reads ctx.locked.
      if (!validateModelEntities(ctx, cargoTree)) {
        Dialogs.showErrorAndFail(ctx.rootElement, "");
        // Both flags are reset so a rejected load leaves the editor in neither exercise mode.
        ctx.locked = false;
        ctx.pinned = false;
        return null;
      }
      ctx.leftTarget = cargoTree;
      if (ctx.pinned) {
        final MathNode field = WidgetModels.leftTargetOf(ctx);
        // The Aplusix exercise's calculation domain sets the display mode: only
        // "nombres_complexes" turns on the two-dimensional mode.
        boolean mode_deuxdim = MathNode.getAttributeString(
          MathNode.getAttributeNode(field, LabelKeys.labelAplusix), "domaine_calcul")
          .equals("nombres_complexes");
        DocumentExporter.applyMode(ctx, mode_deuxdim, false, true);
      }
    }
    rebuildWidgetList(ctx);
    return buildExerciseWidget(ctx);
  }

  /** Checks that every entity of the given data (images excepted) has the model flag of the
   *  current mode, and copies the model's noms_prop into each entity. */
  private static boolean validateModelEntities(EditorBlock ctx, MathNode model) {
    // The flag checked depends on ctx.locked, so buildExerciseTree must set the mode flags before
    // calling this.
    String expected = ctx.locked ? "est_modele_entite_tetris" : "est_modele_entite_aplusix";
    for (MathNode names = PropertyList.getKeys(model); names != null; names = Cell.cdr(names)) {
      MathNode name = Cell.car(names);
      // Image entries have no model and are skipped.
      if (!MathNode.toTrimmedString(name).equals("image")) {
        MathNode value = MathNode.getAttributeNode(model, name);
        MathNode field = MathNode.getAttributeNode(value, LabelKeys.labelModel);
        MathNode names_prop = MathNode.getAttributeNode(field, expected);
        // The first entity lacking the flag stops validation; entities visited before it have
        // already had their noms_prop replaced.
        if (names_prop == null) {
          Log.logError(new StringBuilder("corriger_les_donnees, n'a pas de ").append(expected)
            .append(" : ").append(name).toString());
          return false;
        }
        // The entity takes its model's field order, so the widget built later follows the model's
        // field list, not the one saved with the data.
        MathNode.setAttribute(value, MathNode.getAttributeNode(field, "noms_prop"), "noms_prop");
        String typeName = MathNode.toTrimmedString(field);
        // Phase entities of either Tetris phase model go through WidgetModels.ensureDureeChute.
        if (typeName.equals("tetris_phase_modele") || typeName.equals("tetris_phase_cc_modele"))
          WidgetModels.ensureDureeChute(value);
      }
    }
    return true;
  }

  /** Rebuilds the widget field list from the phase model, its phases and, for changing
   *  targets, the targets of each phase. */
  private static void rebuildWidgetList(EditorBlock ctx) {
    // Reads the exercise object; its phases list fixes the order of the phase field lists.
    MathNode phase_M = WidgetModels.widgetParams(ctx);
    // Target field lists are only considered for Tetris; for Aplusix this is always false.
    boolean cc_aplusix = ctx.locked ? WidgetModels.hasChangingTargets(phase_M) : false;
    // ctx.upTarget is replaced entirely: the exercise's field list comes first, then each phase's,
    // each followed by its targets' when targets are separate objects. Example: two phases with
    // two targets each give seven field lists.
    ctx.upTarget = new Cell(buildObjectFields(ctx, WidgetModels.widgetLabel(ctx), phase_M));
    MathNode phases = MathNode.getAttributeNode(phase_M, LabelKeys.labelPhases);
    for (; phases != null; phases = Cell.cdr(phases)) {
      MathNode name = Cell.car(phases);
      MathNode phase_node = MathNode.getAttributeNode(ctx.leftTarget, name);
      ctx.upTarget = Cell.append2(ctx.upTarget, buildObjectFields(ctx, name, phase_node));
      if (cc_aplusix) {
        for (MathNode cibles = MathNode.getAttributeNode(phase_node, "cibles"); cibles != null; cibles = Cell.cdr(cibles)) {
          MathNode cible_name = Cell.car(cibles);
          MathNode cible_data = MathNode.getAttributeNode(ctx.leftTarget, cible_name);
          ctx.upTarget = Cell.append2(ctx.upTarget,
            buildObjectFields(ctx, cible_name, cible_data));
        }
      }
    }
  }

  /** Adds a header row (element, explication, cible...) on top of the target elements table
   *  for display. */
  private static MathNode buildElementsTarget(EditorBlock ct, MathNode ttt, boolean cc_bool) {
    // Values that are not an array, such as a paragraph, are shown as they are, without a header.
    MathNode err = LayoutBlock.validationError(ttt);
    if (!FormulaParser.isPowerOperator(err))
      return ttt;
    MathNode pairs = err.getParent();
    MathNode paraLi = null;
    // The header gets one cell per column of the first row.
    int longueur = FormulaParser.getChildCount(Cell.car(pairs));

    String cible = Translator.translate("cible");
    // Example: a first row of four cells with cc_bool true gives element, explication, cible,
    // cible; with cc_bool false the last two headers are blank.
    for (int i = 1; i <= longueur; i++) {
      String cm = i == 1 ? Translator.translate("element")
        : i == 2? Translator.translate("explication") : cc_bool ? cible : " ";
      paraLi = Cell.append2(paraLi, StyleCodes.centerAll(LayoutBlock.parseDefaultWidth(ct, cm)));
    }
    MathNode miniTable = FormulaParser.build(LabelKeys.labelMatrixLi, null, paraLi, "");
    // The header row is consed in front of the existing rows, which dropFirstTargetElement relies
    // on when it removes the first row.
    miniTable = FormulaParser.replaceChildren(err, Cell.cons(miniTable, pairs));
    // The width tag selects the wide setting for cc_bool and the narrow one otherwise.
    miniTable = FormulaParser.buildOperator(miniTable, StyleAttrs.withLineColInsert(miniTable.getText(), new Cell(CachedNumber.widthTag, cc_bool ? CachedNumber.wideTag : CachedNumber.narrowTag)));
    miniTable = LayoutBlock.wrapNode(miniTable, LayoutBlock.narrowPage, false);
    return miniTable;
  }

  /** Removes the header row added by buildElementsTarget. */
  private static MathNode dropFirstTargetElement(EditorBlock ct, MathNode ttt) {
    // The first row is dropped whatever it holds, so this must only see values that went through
    // buildElementsTarget; updateWidgetObjects applies it to the same two element fields that
    // buildObjectFields decorates.
    MathNode err = LayoutBlock.validationError(ttt);
    if (!FormulaParser.isPowerOperator(err))
      return ttt;
    MathNode tail = Cell.cdr(err.getParent());
    // A table with a single row is returned unchanged rather than emptied.
    if (tail == null)
      return ttt;
    return LayoutBlock.wrapNode(
      FormulaParser.replaceChildren(err, tail), LayoutBlock.narrowPage, false);
  }

  /** Creates an instance of a model: the object field takes the given name, the other
   *  fields get their default values. */
  private static MathNode copyObjectWithNames(MathNode Modele, final MathNode object) {
    PropertyList obj = new PropertyList();

    // The instance keeps its model and the model's field order, which buildObjectFields and
    // validateModelEntities read back.
    MathNode.setAttribute(obj, Modele, LabelKeys.labelModel);
    MathNode l_noms = MathNode.getAttributeNode(Modele, "noms_prop");
    MathNode.setAttribute(obj, l_noms, "noms_prop");

    MathNode value;
    for (; l_noms != null; l_noms = Cell.cdr(l_noms)) {
      MathNode nomm = Cell.car(l_noms);
      MathNode prop = MathNode.getAttributeNode(Modele, nomm);
      // The object field is matched by identity with LabelKeys.labelObject and takes the passed
      // name; the non-choice target text starts as the placeholder paragraph "???"; every other
      // field gets its model default.
      if (nomm == LabelKeys.labelObject)
        value = object;
      else if (MathNode.toTrimmedString(nomm).equals("texte_cible_non_choix"))
        value = LayoutBlock.parseDefaultWidth((EditorBlock) null, "???");
      else
        value = CalcResolver.findValue(prop, true);
      // Each field named in noms_prop is stored under that name.
      MathNode.setAttribute(obj, value, nomm);
    }
    return obj;
  }

  /** Adds or removes phases so that their number matches the count set in the phase model. */
  private static void adjustPhaseCount(EditorBlock ctx) {
    MathNode phase_M = WidgetModels.widgetParams(ctx);
    // The wanted phase count is read from the exercise object under the mode's count label, 1 when
    // absent; d below is the number of phases that exist now.
    int n = MathNode.getAttributeIntOr(phase_M, WidgetModels.phaseCountLabel(ctx), 1);
    boolean cc_aplusix = false;
    String nom_phase = "";
    // Separate target objects are only possible for Tetris; new phases are named Tetris_PhaseK or
    // Aplusix_PhaseK.
    if (ctx.locked) {
      cc_aplusix = WidgetModels.hasChangingTargets(phase_M);
      nom_phase = "Tetris_Phase";
    } else
      nom_phase = "Aplusix_Phase";
    MathNode names_prop = MathNode.getAttributeNode(phase_M, LabelKeys.labelPhases);
    int d = Cell.length(names_prop);
    if (n < d) {
      // remove the phases after the n-th one, with their targets
      MathNode retenu = Cell.nthCell(names_prop, n);
      for (MathNode nomm = retenu; nomm != null; nomm = Cell.cdr(nomm)) {
        MathNode prop = MathNode.getAttributeNode(ctx.leftTarget, Cell.car(nomm));
        if (cc_aplusix) {
          for (MathNode c = MathNode.getAttributeNode(prop, "cibles"); c != null; c = Cell.cdr(c)) {
            MathNode elt = Cell.car(c);
            MathNode.setAttribute(ctx.leftTarget, null, elt);
          }
        }
        MathNode.setAttribute(ctx.leftTarget, null, Cell.car(nomm));
      }
      retenu = Cell.takeFirst(names_prop, n);
      MathNode.setAttribute(phase_M, retenu, LabelKeys.labelPhases);
    }

    else if (n == d && cc_aplusix) {
      // With an unchanged phase count only the target counts are applied; phases are numbered by
      // their position in the list, starting at 1.
      int truc = 1;
      MathNode nomm = names_prop;
      for (; nomm != null; nomm = Cell.cdr(nomm)) {
        adjustTargetsForPhase(ctx, Cell.car(nomm), truc);
        truc++;
      }
    } else {
      // Reached when the count grew, or when it is unchanged without separate targets, in which
      // case the loop does nothing and the same list is stored again. Example: d = 2, n = 4
      // creates Tetris_Phase3 and Tetris_Phase4.
      for (int truc = d + 1; truc <= n; truc++) {
        MathNode nom2 = Symbol.of(
          new StringBuilder().append(nom_phase).append(truc).toString());
        MathNode new_phase;
        // Aplusix phases use the Aplusix phase model; Tetris phases with separate targets use
        // tetrisPhaseModele, and the other Tetris phases use tetrisPhaseCcModele plus a blank
        // element table under elements_cible_cc.
        if (ctx.pinned)
          new_phase = copyObjectWithNames(WidgetModels.aplusixPhaseModele, nom2);
        else if (cc_aplusix)
          new_phase = copyObjectWithNames(WidgetModels.tetrisPhaseModele, nom2);
        else {
          new_phase = copyObjectWithNames(WidgetModels.tetrisPhaseCcModele, nom2);
          MathNode.setAttribute(new_phase, LayoutBlock.wrapNode(buildColumnWidthTable(ctx), LayoutBlock.narrowPage, false), "elements_cible_cc");
        }

        // The phase number is the 1-based position of the new phase.
        MathNode newNumero = CachedNumber.intern(truc);

        MathNode.setAttribute(new_phase, newNumero, "numero_phase");
        if (!ctx.pinned)
          WidgetModels.ensureDureeChute(new_phase);
        // The phase must be stored before adjustTargetsForPhase, which looks it up in
        // ctx.leftTarget by name.
        MathNode.setAttribute(ctx.leftTarget, new_phase, nom2);
        if (cc_aplusix)
          adjustTargetsForPhase(ctx, nom2, truc);
        names_prop = Cell.append2(names_prop, nom2);
      }
      // The list is stored back because Cell.append2 returns it, and a new list is created when no
      // phases existed.
      MathNode.setAttribute(phase_M, names_prop, LabelKeys.labelPhases);
    }
  }

  /** Builds an empty table of 10 rows and 6 columns with fixed column widths. */
  private static MathNode buildColumnWidthTable(EditorBlock ctx) {
    MathNode ret = null;
    MathNode CurrentLiNull = null;
    String col_width = "%col-width:(";
    // Each pass adds one blank narrow cell and one width, giving "%col-width:(150 150 150 150 150
    // 150 )" with the default width.
    for (int i = 1; i <= 6; i++) {
      ret = Cell.append2(ret, LayoutBlock.narrowPara);
      col_width = new StringBuilder().append(col_width).append(columnWidth).append(" ").toString();
    }
    col_width = new StringBuilder().append(col_width).append(")").toString();
    // Ten rows are built, each from the same cell list ret.
    for (int i = 1; i <= 10; i++)
      CurrentLiNull = Cell.append2(CurrentLiNull,
        FormulaParser.build(LabelKeys.labelMatrixLi, null, ret, ""));
    ret = FormulaParser.build(LabelKeys.labelArray, null, CurrentLiNull, col_width);
    return ret;
  }

  /** For changing targets, adds or removes targets of a phase so that their number matches
   *  the phase's target count. A "don't know" target is added if the phase has none. */
  private static void adjustTargetsForPhase(EditorBlock ct, MathNode nom_phase, int numero) {
    // The phase is read by name from ctx.leftTarget, so it must already be stored there.
    MathNode prp = MathNode.getAttributeNode(ct.leftTarget, nom_phase);
    MathNode compteur = LabelKeys.labelPhaseTargetCount;
    MathNode cibleModele = LabelKeys.labelDefault;
    // The fallback count comes from labelDefault on the target-count label itself, 1 when absent;
    // a count stored on the phase overrides it. d is the number of targets the phase lists now.
    int n = MathNode.getAttributeIntOr(compteur, cibleModele, 1);
    int m = MathNode.getAttributeIntOr(prp, compteur, n);
    MathNode names_prop = MathNode.getAttributeNode(prp, "cibles");
    int d = Cell.length(names_prop);
    if (m < d) {
      // Extra targets have their entries set to null and the list is cut to the first m names; for
      // example m = 1 with three targets keeps only the first listed name.
      MathNode retenu = Cell.nthCell(names_prop, m);
      for (MathNode nomm = retenu; nomm != null; nomm = Cell.cdr(nomm))
        MathNode.setAttribute(ct.leftTarget, null, Cell.car(nomm));
      retenu = Cell.takeFirst(names_prop, m);
      MathNode.setAttribute(prp, retenu, "cibles");
      // After shrinking, the kept list is checked with TetrisQuizExporter.indexOfPhase; a negative
      // result only shows a two-part translated message and adds nothing.
      int num = TetrisQuizExporter.indexOfPhase(ct, retenu);
      if (num < 0) {
        Dialogs.showMessage(ct.getRootElement(),
          new StringBuilder()
          .append(
            Translator.translateText(ct.getRootElement(), "cible_non_choix_absente"))
          .append("\n")
          .append(Translator.translateText(ct.getRootElement(), "ajout_cible_non_choix"))
          .toString());
      }
    }

    else if (m == d) {
    } else {
      // num is tested inside the loop; once a non-choice target has been added num becomes 1, so
      // at most one is added per call, and never as the first target.
      int num = TetrisQuizExporter.indexOfPhase(ct, names_prop);
      for (int truc = d + 1; truc <= m; truc++) {
        // Names come from the numero argument, not the phase's stored name: numero 2 and target 3
        // give Tetris_Phase2_Cible3.
        MathNode nom2 = Symbol.of(
          new StringBuilder().append("Tetris_Phase".toString()).append(numero).append("_Cible")
            .append(truc).toString());
        MathNode new_cible;
        if ((num < 0) && truc > 1) {
          new_cible = copyObjectWithNames(WidgetModels.tetrisPhaseCibleNonChoixModele, nom2);
          MathNode.setAttribute(new_cible,
            LayoutBlock.wrapNode(MathNode.parseParagraph(ct, Translator.translate("ne_sais_pas"), true, false, "", LayoutBlock.narrowPage), LayoutBlock.narrowPage, false), "texte_cible");
          num = 1;
        } else {
          new_cible = copyObjectWithNames(WidgetModels.tetrisPhaseCibleModele, nom2);
          // The first ordinary target gets the "autre_cas" text. Example with num negative, d = 0
          // and m = 3: Cible1 ordinary with autre_cas, Cible2 non-choice with ne_sais_pas, Cible3
          // ordinary with its default text.
          if (truc == 1) {
            MathNode.setAttribute(new_cible,
              LayoutBlock.wrapNode(MathNode.parseParagraph(ct, Translator.translate("autre_cas"), true, false, "", LayoutBlock.narrowPage), LayoutBlock.narrowPage, false), "texte_cible");
          }
        }

        MathNode newNumero = CachedNumber.intern(truc);
        MathNode.setAttribute(new_cible, newNumero, "numero_cible");
        MathNode.setAttribute(ct.leftTarget, new_cible, nom2);
        names_prop = Cell.append2(names_prop, nom2);
      }
      // Stored back for the same reason as the phase list: append2 may have created a new list.
      MathNode.setAttribute(prp, names_prop, "cibles");
    }
  }

  /** Converts the target elements to a table or to a paragraph. Returns false if the user
   *  refused the conversion. */
  private static boolean updateElementsCell(EditorBlock ct1, MathNode ttt, MathNode paraTable) {
    // ttt names the target object whose elements_cible is converted.
    final MathNode cible = MathNode.getAttributeNode(ct1.leftTarget, ttt);
    MathNode choicePara = LayoutBlock.needsBracketing(MathNode.getAttributeNode(cible, "elements_cible"));
    MathNode mode_table = paraTable;
    MathNode para;
    // Only "tableau", in any letter case, picks the table form; any other mode value gives a
    // paragraph.
    if (MathNode.toTrimmedString(mode_table).equalsIgnoreCase("tableau")) {
      para = buildParagraphTable(choicePara);

    } else {
      para = buildParagraphChoice(ct1, choicePara);
      // A refusal leaves the stored elements unchanged.
      if (para == null)
        return false;
    }
    MathNode trs_par = LayoutBlock.wrapNode(para, LayoutBlock.narrowPage, false);
    MathNode.setAttribute(cible, trs_par, "elements_cible");
    return true;
  }

  /** Joins the first cells of the table rows into one list of terms. */
  private static MathNode collectParagraphs(MathNode ppp) {
    // ppp is an array; its children are the rows, and only each row's first cell is used.
    MathNode parent = ppp.getParent();
    MathNode li_list = null;
    final MathNode sr = TextBox.ensureCache();
    for (; parent != null; parent = Cell.cdr(parent)) {
      MathNode ligne = Cell.car(parent);
      MathNode termes = Cell.car(ligne.getParent());
      MathNode liste = LayoutBlock.distributeTerms(termes, true);
      int trooc = Cell.length(liste);
      // First cells giving more than two terms are framed by the cached sr marker and a space on
      // each side.
      if (trooc > 2)
        liste = Cell.appendPair(Cell.listOf3(sr, LayoutBlock.space, liste), sr, LayoutBlock.space);
      // concatInPlace joins each row's terms onto the growing list.
      li_list = Cell.concatInPlace(li_list, liste);
    }
    return li_list;
  }

  /** Checks that the given column of every table row is empty. */
  private static boolean allItemsMatch(MathNode ppp, int prop) {
    // Also true for an array with no rows; prop is the column index handed to
    // FormulaParser.getArgAt, and buildParagraphChoice passes 1.
    MathNode parent = ppp.getParent();
    for (; parent != null; parent = Cell.cdr(parent)) {
      MathNode ligne = Cell.car(parent);
      MathNode ligneType2 = FormulaParser.getArgAt(ligne, prop);
      if (!LayoutBlock.isEmptyNode2(ligneType2))
        return false;
    }
    return true;
  }

  /** Turns the target elements into a single paragraph. If the table's second column is
   *  not empty, asks the user first; returns null if the user refuses. */
  private static MathNode buildParagraphChoice(EditorBlock ct2, MathNode paras) {
    MathNode para = null;
    MathNode ppp = null;
    // Items before the first array become words separated by spaces; setting paras to null ends
    // the walk at that array, so later items are not read.
    for (; paras != null; paras = Cell.cdr(paras)) {
      MathNode cp = Cell.car(paras);
      if (FormulaParser.isPowerOperator(cp)) {
        ppp = cp;
        paras = null;
      } else
        para = Cell.appendPair(para, cp, LayoutBlock.space);
    }
    if (ppp != null) {
      // The question is asked only when the array's second column holds something the paragraph
      // form would drop.
      if (!allItemsMatch(ppp, 1) && !Dialogs.confirm(ct2.rootElement,
          new StringBuilder().append(Translator.translateText(ct2.rootElement, "en_paragraphe"))
            .append("\n").append(Translator.translateText(ct2.rootElement, "en_paragraphe_q")).toString()))
        return null;
      MathNode boucle = collectParagraphs(ppp);
      para = Cell.concatInPlace(para, boucle);
    }

    // An empty result still yields a paragraph holding one space.
    if (para == null)
      para = new Cell(LayoutBlock.space);
    MathNode table = FormulaParser.build(LabelKeys.labelParagraph, null, para, "");
    return table;
  }

  /** Turns the target elements into a two-column table, one element per row, followed by
   *  two empty rows. */
  private static MathNode buildParagraphTable(MathNode ppp) {
    MathNode lispLi = null;
    for (; ppp != null; ppp = Cell.cdr(ppp)) {
      MathNode ligne = Cell.car(ppp);
      // Items that are not already paragraphs are wrapped in one, followed by a space.
      if (ligne.getLeft() != LabelKeys.labelParagraph)
        ligne = FormulaParser.build(LabelKeys.labelParagraph, null, new Cell(ligne, LayoutBlock.space), "");
      ligne = LayoutBlock.wrapNode(ligne, LayoutBlock.narrowPage, false);
      // Each row holds the element in the first column and a blank second column.
      MathNode pull = new Cell(ligne, LayoutBlock.narrowPara);
      lispLi = Cell.append2(lispLi, FormulaParser.build(LabelKeys.labelMatrixLi, null, pull, ""));
    }
    // Two blank rows follow the elements, so an empty input still gives a two-row table.
    for (int d = 1; d <= 2; d++) {
      MathNode pull = new Cell(LayoutBlock.narrowPara, LayoutBlock.narrowPara);
      lispLi = Cell.append2(lispLi, FormulaParser.build(LabelKeys.labelMatrixLi, null, pull, ""));
    } 
    // With tableWidth 500 each column is (500 - 10) / 2 = 245, giving "%col-width:(245 245)".
    int col_width_dim = (tableWidth - 10) / 2;
    String col_width0 = new StringBuilder().append("%col-width:(")
      .append(col_width_dim).append(" ").append(col_width_dim).append(")").toString();
    MathNode array = FormulaParser.build(LabelKeys.labelArray, null, lispLi, col_width0);
    return array;
  }

  /** Handles a widget action: display mode, hints, verification, or a change of a field
   *  value (phase/target numbers and counts, calculation domain, target element display). */
  public static MathNode applyWidgetAction(final EditorBlock ct, MathNode expr, MathNode sim) {
    MathNode name = Cell.car(sim);
    String name0 = MathNode.toTrimmedString(name);
    // The view flag is static, so the new view applies to every editor; current values are saved
    // first because the panel is rebuilt from ctx.upTarget.
    if (name0.equals("compact") || name0.equals("developpe")) {
      hiddenFieldsExpanded = name0.equals("developpe");
      refreshWidgetState(ct);
      return buildExerciseWidget(ct);
    } else if (name0.startsWith("ajout_suppr_")) {
      // Hint and explanation actions only show a message and return the document unchanged.
      return showHint(ct, null, false, true, false);
    }

    else if (name0.equals("indication_bonne_rep")) {
      return showHint(ct, null, false, true, true);
    }

    else if (name == LabelKeys.labelAddExplanations) {
      return showHint(ct, Cell.second(sim), true, true, false);

    } else if (name == LabelKeys.labelRemoveExplanations) {
      return showHint(ct, null, true, false, false);
    }

    // verification buttons
    if (name == LabelKeys.labelVerify) {
      // Values are written into the data before checking, so the check sees the latest edits.
      refreshWidgetState(ct);
      MathNode caca = Cell.second(sim);
      // For Tetris the action's second element (all, phase, generation, compilation or reset) goes
      // to verifyExercise; Aplusix checks all exercises and returns null.
      if (ct.locked)
        return verifyExercise(ct, caca);
      else if (ct.pinned) {
        ExerciseChecker.checkExercises(ct, caca, false, 2, new String[] {""});
      }
      return null;
    }

    MathNode result0 = null;
    MathNode[] mmm = new MathNode[1];
    MathNode[] dbp = new MathNode[1];
    // mmm[0] is then read as the edited entry, with the field name first and the new value second;
    // dbp[0] is read as the value before the edit.
    result0 = ChoiceBuilder.executeButton(ct, expr, sim, hiddenFieldsExpanded, mmm, dbp);
    MathNode prop = Cell.car(mmm[0]);
    MathNode newValue = Cell.second(mmm[0]);

    // A missing or non-integer previous value gives -1, which blocks the renumbering and count
    // branches below.
    int antecedent = CachedNumber.intOrDefault(dbp[0], -1);

    int dix = CachedNumber.intOrDefault(newValue, -1);

    if (prop == LabelKeys.labelPhaseNumber || prop == LabelKeys.labelTargetNumber) {
      // renumbering: swap the edited phase or target with the one at the new number
      expr = Cell.nth(Cell.car(Cell.second(sim)), 3);
      MathNode echo0 = null;
      MathNode egl = MathNode.getAttributeNode(ct.leftTarget, expr);
      MathNode lapin = null;
      MathNode model0 = null;
      // A phase is renumbered within the exercise object and bounded by its phase count; a target
      // within its phase, named by the part before _Cible, bounded by that phase's target count.
      if (prop == LabelKeys.labelPhaseNumber) {
        echo0 = WidgetModels.widgetLabel(ct);
        lapin = MathNode.getAttributeNode(ct.leftTarget, echo0);
        model0 = WidgetModels.phaseCountLabel(ct);
      } else {
        String caninou = MathNode.toTrimmedString(expr);
        int truc = caninou.indexOf("_Cible");
        if (truc >= 0) {
          String miou = caninou.substring(0, truc);
          echo0 = Symbol.of(miou);
          lapin = MathNode.getAttributeNode(ct.leftTarget, echo0);
        }
        model0 = LabelKeys.labelPhaseTargetCount;
      }
      int yxx = MathNode.getAttributeIntOr(lapin, model0, -1);
      // Applied only for a new number from 1 to the count. Example: with three phases, setting
      // Phase2 to 3 swaps Phase2 and Phase3, while setting it to 5 restores 2.
      if (lapin != null && antecedent != -1 && dix >= 1 && dix <= yxx) {
        refreshWidgetState(ct);
        // Swapping leaves null entries that removeNullEntries clears; the edit history is emptied
        // along with the structural change before the list is rebuilt.
        swapPhasesOrTargets(ct, prop, expr, egl, echo0, lapin, antecedent, dix);
        PropertyList.removeNullEntries(ct.leftTarget);
        ct.history = HistoryEntry.clear(ct.history);
        rebuildWidgetList(ct);
      } else
        Cell.setAt(mmm[0], 1, dbp[0]); // restore the previous value

    }

    else if (prop == LabelKeys.labelAplusixPhaseCount || prop == LabelKeys.labelTetrisPhaseCount || prop == LabelKeys.labelPhaseTargetCount) {
      // The confirmation reports how many items are lost: lowering 5 to 3 reports 2. Raising or
      // keeping a count needs no question, and an unknown old or new value restores the old one.
      String yyz = prop != LabelKeys.labelPhaseTargetCount ? "suppr_phases" : "suppr_cibles";
      // a smaller count deletes phases or targets: ask for confirmation
      if (antecedent != -1 && dix != -1 && ((dix >= antecedent)
          || Dialogs.confirm(ct.rootElement, Translator.translateWithInt(ct.rootElement, yyz, antecedent - dix)))) {
        // The refresh writes the new count into the data before adjustPhaseCount reads it; a
        // changed target count is applied through its unchanged-phase-count branch when targets
        // are separate objects.
        refreshWidgetState(ct);
        adjustPhaseCount(ct);
        PropertyList.removeNullEntries(ct.leftTarget);
        ct.history = HistoryEntry.clear(ct.history);
        rebuildWidgetList(ct);

      } else
        Cell.setAt(mmm[0], 1, dbp[0]); // restore the previous value
    }

    else if (MathNode.toTrimmedString(prop).equalsIgnoreCase("domaine_calcul")) {
      refreshWidgetState(ct);
      boolean mode_notifys = MathNode.toTrimmedString(newValue).equalsIgnoreCase("nombres_complexes");
      // Changing the domain passes true, false to applyMode, whereas loading in buildExerciseTree
      // passes false, true.
      DocumentExporter.applyMode(ct, mode_notifys, true, false);
    }

    else if (MathNode.toTrimmedString(prop).equalsIgnoreCase("affichage_elem_cible")) {
      refreshWidgetState(ct);
      // Index 3 of the edited entry is the owning object's name, as buildObjectFields lays entries
      // out.
      MathNode widget = Cell.nth(mmm[0], 3);
      if (updateElementsCell(ct, widget, newValue))
        rebuildWidgetList(ct);
      else
        Cell.setAt(mmm[0], 1, dbp[0]); // restore the previous value
    }

    else
      return result0;

    // Handled field changes redraw the panel from the rebuilt field list; unhandled fields
    // returned ChoiceBuilder's result above.
    return buildExerciseWidget(ct);
  }

  /** Finds the field list whose object name equals the given text. */
  private static MathNode findChildByType(MathNode data, String typP) {
    if (data == null)
      return null;
    MathNode object = Cell.car(data);
    // Each field list starts with its object field, whose value is the object name; that name's
    // text is compared, one recursion level per field list.
    String trot2 = MathNode.toTrimmedString(Cell.second(Cell.headOfHead(object)));
    if (typP.equals(trot2))
      return object;
    else
      return findChildByType(Cell.cdr(data), typP);
  }

  /** Copies the values shown in the widget back into the field list, then into the data.
   *  Returns true if a phase or target count changed. */
  private static boolean refreshWidgetState(EditorBlock ctx) {
    // The arrays must be read into ctx.upTarget before ctx.upTarget is written into the data.
    syncTargetValues(ctx);
    boolean temp = updateWidgetObjects(ctx);
    return temp;
  }

  /** Updates the data from the widget and, if asked, exports the Tetris quiz. */
  public static MathNode buildResult(EditorBlock ctx, boolean entrer) {
    refreshWidgetState(ctx);
    // Only a Tetris exercise confirmed with entrer outside kiosk mode is exported; errors collect
    // in erreurs and are not reported here.
    if (entrer && !AppConfig.isKioskMode) {
      String[] erreurs = new String[] {""};
      if (ctx.locked)
        TetrisQuizExporter.exportTetris(ctx, LabelKeys.labelAll, 0, 2, erreurs, '0', null);
    }
    // The data are returned whether or not anything was exported.
    return ctx.leftTarget;
  }

  /** Copies the values of the editable lines of each displayed array into the field list. */
  private static void syncTargetValues(EditorBlock ctx) {
    // Each displayed choice array is matched to a field list by the object name shown at its
    // shared node.
    for (MathNode expr = ExprOps.findAll(ctx.current, LabelKeys.labelArrayChoice, false); expr != null; expr = Cell.cdr(expr)) {
      MathNode ssici = ExprOps.simplify(Cell.car(expr), ctx.current);
      MathNode locatePos = ExprOps.simplify(MathNode.sharedNodeV2, ssici);
      String nomptype = FormulaParser.toTextWithMode(locatePos, 'V')
        .trim();
      MathNode object = findChildByType(ctx.upTarget, nomptype);
      if (object != null) {
        MathNode capa = StyleAttrs.getEditableLines(ssici);
        // alo counts rows from 0 while object moves one entry per row, so rows and field entries
        // must line up in order; only editable rows have their second cell copied into the entry's
        // value slot.
        int alo = 0;
        MathNode parent = ssici.getParent();
        for (; parent != null; parent = Cell.cdr(parent)) {
          if (Cell.memberInt(alo, capa) != null) {
            MathNode value = FormulaParser.getSecondChild(Cell.car(parent));
            MathNode poi = Cell.car(Cell.car(object));
            Cell.setAt(poi, 1, value);
          }
          object = Cell.cdr(object);
          alo++;
        }
      } else
        Log.logError(new StringBuilder().append("widget, data_de_cet_id non trouv\u00e9 : ")
          .append(nomptype).toString());
    }
  }

  /** Writes the field list values into the data objects. Returns true if a phase or target
   *  count changed. */
  private static boolean updateWidgetObjects(final EditorBlock ctx) {
    MathNode compareEdit = null;
    boolean temp = false;

    for (MathNode elt = ctx.upTarget; elt != null; elt = Cell.cdr(elt)) {
      MathNode object = Cell.car(elt);
      // The first entry of each field list must be the object field; its value names the data
      // object that receives the values.
      MathNode object_data = Cell.headOfHead(object);
      if (Cell.car(object_data) == LabelKeys.labelObject) {
        MathNode objectname = Cell.second(object_data);
        compareEdit = MathNode.getAttributeNode(ctx.leftTarget, objectname);
        for (; object != null; object = Cell.cdr(object)) {
          MathNode element = Cell.headOfHead(object);
          MathNode nomptype = Cell.car(element);
          String nomptypestr = MathNode.toParenString(nomptype);
          MathNode value = Cell.second(element);

          // Element tables lose the header row added for display before they are stored.
          if (nomptypestr.equals("elements_cible_cc") || nomptypestr.equals("elements_cible")) {
            value = dropFirstTargetElement(ctx, value);
          }

          // A count field counts as changed when its value is not the identical node already
          // stored.
          if ((nomptype == LabelKeys.labelAplusixPhaseCount || nomptype == LabelKeys.labelTetrisPhaseCount || nomptype == LabelKeys.labelPhaseTargetCount)
            && (value != MathNode.getAttributeNode(compareEdit, nomptype)))
            temp = true;

          // Every entry, the object field included, is written into the data object.
          MathNode.setAttribute(compareEdit, value, nomptype);
        }
      } else
        Log.logError(
          new StringBuilder().append("mise_a_jour_des_objets_widget, n'est pas (objet xx) : ")
            .append(object_data).toString());
    }
    return temp;
  }

  /** Builds the widget panel from the field list. */
  private static MathNode buildExerciseWidget(EditorBlock ctx) {
    MathNode left = null;
    // The title is "TQUIZ" for Tetris and "APLUSIX" otherwise; only Tetris shows its translated
    // exercise type on the left.
    MathNode title = MathNode.parseParagraph(
      null, ctx.locked ? "TQUIZ" : "APLUSIX", true, false, "", null);

    if (ctx.locked)
      left = MathNode.parseParagraph(null,
          Translator.translate(WidgetModels.widgetTypeTetris(ctx)), true, false, "", null);
    else
      left = LayoutBlock.emptyParagraph;
    
    MathNode array = ChoiceBuilder.buildPanel(
      ctx, ctx.upTarget, title, left, false, true, hiddenFieldsExpanded, widgetWidth, tableWidth,
      widgetHeight);

    // Two nothing markers follow the panel, the same shape verifyExercise and showHint return.
    return new Cell(array, LabelKeys.labelNothing, LabelKeys.labelNothing);
  }

  /** Renames the given targets after their new phase and stores them under the new names. */
  private static void renameTargets(EditorBlock ctx, MathNode previous, MathNode old_phase_name,
      MathNode new_phase) {
    MathNode new_cibles = null;
    for (MathNode cibles = previous; cibles != null; cibles = Cell.cdr(cibles)) {
      MathNode cible = Cell.car(cibles);
      // A target without a number is logged and still renamed with -1.
      int n = MathNode.getAttributeIntOr(cible, LabelKeys.labelTargetNumber, -1);
      if (n == -1)
        Log.logError("renommer_cibles_et_remettre");
      // old_phase_name receives the name the phase now has, so each target is named after its
      // phase's new name plus _Cible and its number.
      MathNode new_name = Symbol.of(old_phase_name + "_Cible" + n);
      new_cibles = Cell.append2(new_cibles, new_name);
      MathNode.setAttribute(cible, new_name, LabelKeys.labelObject);
      MathNode.setAttribute(ctx.leftTarget, cible, new_name);
    }
    MathNode.setAttribute(new_phase, new_cibles, "cibles");
  }

  /** Collects the targets of a phase and removes them from the data. */
  private static MathNode collectTargetNodes(EditorBlock ctx, MathNode phase_n) {
    MathNode phase_data = null;
    MathNode cible_parent = MathNode.getAttributeNode(phase_n, "cibles");
    for (; cible_parent != null; cible_parent = Cell.cdr(cible_parent)) {
      MathNode cible_name = Cell.car(cible_parent);
      // Targets are returned in list order and their entries in ctx.leftTarget are set to null.
      MathNode cible_prop = MathNode.getAttributeNode(ctx.leftTarget, cible_name);
      phase_data = Cell.append2(phase_data, cible_prop);
      MathNode.setAttribute(ctx.leftTarget, null, cible_name);
    }
    return phase_data;
  }

  /** Swaps two phases or two targets: exchanges their numbers and names, and for phases
   *  renames their targets. */
  private static void swapPhasesOrTargets(EditorBlock ctx, MathNode prop, MathNode msg, MathNode egl,
      MathNode echo0, MathNode phase_modele, int antecedent, int dix) {
    // Both names are built from echo0's text, the suffix and a number. Example for targets: echo0
    // Tetris_Phase2 with numbers 1 and 3 swaps Tetris_Phase2_Cible1 and Tetris_Phase2_Cible3.
    String nomp = new StringBuilder()
      .append(MathNode.toTrimmedString(echo0)).append(prop == LabelKeys.labelTargetNumber ? "_Cible" : "_Phase")
      .toString();
    MathNode name_n = Symbol.of(new StringBuilder().append(nomp).append(antecedent).toString());
    MathNode obj2_n = MathNode.getAttributeNode(ctx.leftTarget, name_n);
    MathNode name_m = Symbol.of(new StringBuilder().append(nomp).append(dix).toString());
    MathNode obj2_m = MathNode.getAttributeNode(ctx.leftTarget, name_m);
    // Each object takes the other's number and name and is stored under the other's key, so the
    // two entries exchange places.
    MathNode.setAttributeAt(obj2_n, dix, prop);
    MathNode.setAttribute(obj2_n, name_m, LabelKeys.labelObject);
    MathNode.setAttributeAt(obj2_m, antecedent, prop);
    MathNode.setAttribute(obj2_m, name_n, LabelKeys.labelObject);
    MathNode.setAttribute(ctx.leftTarget, obj2_n, name_m);
    MathNode.setAttribute(ctx.leftTarget, obj2_m, name_n);

    if (prop == LabelKeys.labelPhaseNumber) {
      // Both target lists are collected before either is renamed, because each phase's targets
      // move to the names the other phase's targets held.
      MathNode nn_prop_sp = collectTargetNodes(ctx, obj2_n);
      MathNode nm_prop_sp = collectTargetNodes(ctx, obj2_m);

      renameTargets(ctx, nn_prop_sp, name_m, obj2_n);
      renameTargets(ctx, nm_prop_sp, name_n, obj2_m);
    }
  }

  /**
   * Reads the trimmed text at the shared node position of the array as an escaped symbol;
   * verifyExercise uses it to name the array when resetting compilation variants.
   */
  private static MathNode elementText(MathNode possmall) {
    MathNode locatePos = ExprOps.simplify(MathNode.sharedNodeV2, possmall);
    return Symbol.ofEscaped(
      MathNode.toTextOrEmpty(locatePos, 'V', false).trim());
  }

  /**
   * Checks all phases, or handles a phase button (reset, generation, compilation) for the
   * array under the cursor.
   *
   * @return the tree to display, followed by two "nothing" markers
   */
  public static MathNode verifyExercise(final EditorBlock ctx, MathNode lefttree) {
    boolean generate = false;
    boolean error = false;
    MathNode nouvelle_tree = null;
    // The context is invalidated before the work and laid out again afterwards, also when an
    // exception was caught.
    ctx.context.invalidate();
    try {
      String[] Multibase_erreurs = new String[] { "" };
      // labelAll checks every phase; any other argument works on the choice array holding the
      // cursor target.
      if (lefttree == LabelKeys.labelAll) {
        TetrisQuizExporter.exportTetris(ctx, LabelKeys.labelAll, 0, 2, Multibase_erreurs, '0', null);
      } else {
        MathNode expr = ctx.current;
        MathNode truc = ctx.resolveTarget();
        MathNode dddrow_sim = ExprOps.locate(ctx.current, truc, LabelKeys.labelArrayChoice);
        // Nothing is done when the cursor is not inside a choice array.
        if (dddrow_sim != LabelKeys.labelNothing) {
          MathNode locatePos = ExprOps.simplify(dddrow_sim, expr);
          // location is the cursor path cut one step below the array, with 1 appended.
          MathNode location = Cell.appendInt(Cell.takeFirst(truc, Cell.length(dddrow_sim) + 1), 1);
          if (lefttree == LabelKeys.labelLeft) {
            // Reset acts only when WidgetModels.reservePhaseIndex is set and the reserved row's
            // second cell contains a labelFor node; that content then replaces the cell at
            // location.
            if (WidgetModels.reservePhaseIndex >= 0) {
              MathNode currentPosition = FormulaParser.getSecondChild(
                FormulaParser.getArgAt(locatePos, WidgetModels.reservePhaseIndex));
              if (ExprOps.findFirst(currentPosition, LabelKeys.labelFor, true) != LabelKeys.labelNothing) {
                MathNode replaced = TreeCursorEdit.replaceBasic(expr, location, currentPosition);
                nouvelle_tree = new Cell(replaced, LabelKeys.labelNothing, LabelKeys.labelNothing);
                MathNode str = elementText(locatePos);
                TetrisQuizExporter.setCompilationVariants(str, false);
              }
            }
          }

          else {
            // m is the export mode character: 48 is '0', the plain verification mode also used
            // when exporting everything; 71 is 'G' and 67 is 'C'.
            int m = 48;
            MathNode cloju = ExprOps.simplify(location, ctx.current);
            // A labelSubst in the cell marks an error; generation or compilation of a cell without
            // labelFor marks generation instead of exporting.
            if (ExprOps.findFirst(cloju, LabelKeys.labelSubst, true) != LabelKeys.labelNothing)
              error = true;
            else if ((lefttree == LabelKeys.labelExpansion || lefttree == LabelKeys.labelCompilation)
              && ExprOps.findFirst(cloju, LabelKeys.labelFor, true) == LabelKeys.labelNothing)
              generate = true;
            if (!generate && !error) {
              MathNode par = LayoutBlock.validationError(
                ExprOps.simplify(MathNode.sharedNodeV2, locatePos));

              MathNode[] newTree = new MathNode[1];
              if (lefttree == LabelKeys.labelExpansion)
                m = 71;
              else if (lefttree == LabelKeys.labelCompilation)
                m = 67;
              else
                newTree = null;
              // Plain verification passes no result holder, so only generation and compilation can
              // return a replacement tree.
              TetrisQuizExporter.exportTetris(ctx, par, 0, 2, Multibase_erreurs, (char) m, newTree);
              if (newTree != null && newTree[0] != null) {
                nouvelle_tree = new Cell(newTree[0], LabelKeys.labelNothing, LabelKeys.labelNothing);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Log.logError("verifier");
      e.printStackTrace();
    }
    ctx.context.layoutNow();
    // The generation or substitution-error notice is logged after layout.
    if (generate)
      ParamGenerator.logGenerationMode(ctx, true);
    else if (error)
      ParamGenerator.logSubstitutionError(ctx, true);
    // Without a new tree the current document is returned unchanged.
    if (nouvelle_tree == null)
      nouvelle_tree = new Cell(ctx.current, LabelKeys.labelNothing, LabelKeys.labelNothing);
    return nouvelle_tree;
  }

  /** Builds the widget fields of one object: one entry per property, the first one being
   *  the object name. Adds the action buttons to the Aplusix exercise and Tetris target
   *  element fields. Returns null if the first property is not the object name. */
  private static MathNode buildObjectFields(EditorBlock ctx, MathNode name, MathNode object) {
    // Field definitions come from the object's model and the field order from its noms_prop, as
    // set by copyObjectWithNames or validateModelEntities.
    MathNode p_model = MathNode.getAttributeNode(object, LabelKeys.labelModel);
    MathNode names_prop = MathNode.getAttributeNode(object, "noms_prop");
    MathNode liste = null;
    MathNode mode = null;
    MathNode nomm;
    boolean headline = true;
    while (names_prop != null) {
      nomm = Cell.car(names_prop);
      String nammstr = MathNode.toTrimmedString(nomm);
      MathNode prop = MathNode.getAttributeNode(p_model, nomm);
      MathNode elt = ParamEditor.fixCalculationHints(ctx.rootElement, prop);
      MathNode ObjectButton = null;
      // Buttons go only on section fields: Aplusix exercices_aplusix gets verify-all; Tetris
      // elements_cible fields get row editing, explanation or hint and column buttons, phase and
      // full verification and, for elements_cible_cc, generation, compilation and reset.
      if (ctx.pinned && nammstr.startsWith("exercices_aplusix") && elt.getLeft() == LabelKeys.labelSection) {
        // Each action list holds the action, its argument, the button color and
        // CachedNumber.noAction; the verify arguments are the values applyWidgetAction and
        // verifyExercise compare.
        MathNode applescripted = new Cell(LabelKeys.labelVerify, LabelKeys.labelAll, LabelKeys.labelGreenButton, CachedNumber.noAction);

        ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("verifier_tout"), applescripted, "", 80), LayoutBlock.space);
      } else if (ctx.locked && nammstr.startsWith("elements_cible") && elt.getLeft() == LabelKeys.labelSection) {
        boolean cc_tetris = nammstr.equals("elements_cible_cc");
        if (cc_tetris) {
          MathNode scriptOne = new Cell(Symbol.of("indication_bonne_rep"), CachedNumber.kindTag, LabelKeys.labelGrayButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("indication_bonne_rep"), scriptOne, "", 80), LayoutBlock.space);
          MathNode program = new Cell(Symbol.of("ajout_suppr_colonnes"), CachedNumber.kindTag, LabelKeys.labelGrayButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("ajout_suppr_colonnes"), program, "", 80), LayoutBlock.space);
        }
        MathNode tree = new Cell(Symbol.of("ajout_suppr_lignes"), CachedNumber.kindTag, LabelKeys.labelGrayButton, CachedNumber.noAction);
        ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("ajout_suppr_lignes"), tree, "", 80), LayoutBlock.space);
        if (!cc_tetris) {
          MathNode iuty = new Cell(LabelKeys.labelRemoveExplanations, null, LabelKeys.labelRedButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("enlever_explications"), iuty, "", 80), LayoutBlock.space);
          MathNode trioo = new Cell(LabelKeys.labelAddExplanations, null, LabelKeys.labelGrayButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(new StringBuilder()
            .append(Translator.translate("ajouter_explications")).append(" :").toString(), trioo, "", 80), LayoutBlock.space);
        }

        MathNode jllmmm = new Cell(LabelKeys.labelVerify, LabelKeys.labelPhase, LabelKeys.labelGreenButton, CachedNumber.noAction);
        ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("verifier_phase"), jllmmm, "", 80), LayoutBlock.space);

        jllmmm = new Cell(LabelKeys.labelVerify, LabelKeys.labelAll, LabelKeys.labelGreenButton, CachedNumber.noAction);
        ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("verifier_tout"), jllmmm, "", 80), LayoutBlock.space);

        if (cc_tetris) {
          jllmmm = new Cell(LabelKeys.labelVerify, LabelKeys.labelExpansion, LabelKeys.labelBlueButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("generation"), jllmmm, "", 80), LayoutBlock.space);

          jllmmm = new Cell(LabelKeys.labelVerify, LabelKeys.labelCompilation, LabelKeys.labelYellowButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript(Translator.translate("compilation"), jllmmm, "", 80), LayoutBlock.space);

          jllmmm = new Cell(LabelKeys.labelVerify, LabelKeys.labelLeft, LabelKeys.labelRedButton, CachedNumber.noAction);
          ObjectButton = Cell.appendPair(ObjectButton, Negator.makeTextScript("Reset", jllmmm, "", 80), LayoutBlock.space);

        }
      }
      if (ObjectButton != null) { // append the buttons as a paragraph to the field definition
        MathNode miniTable = FormulaParser.build(LabelKeys.labelParagraph, null, ObjectButton, "");
        // The button paragraph is appended after a copy of the definition's children.
        elt = FormulaParser.replaceChildren(elt,
          Cell.append2(Cell.copy(elt.getParent()), miniTable));
      }

      MathNode value;
      // The first field must be named objet and takes the object's name; otherwise the whole list
      // is rejected with null.
      if (headline) {
        value = MathNode.getAttributeNode(object, nomm);
        if (!MathNode.toTrimmedString(nomm).equals("objet")) {
          Log.logError("liste_data_un_objet, pas de champ objet");
          return null;
        }
        headline = false;
      } else {
        mode = MathNode.getAttributeNode(prop, LabelKeys.labelChoiceType);
        // Text fields show the model's value, not the object's.
        if (mode == LabelKeys.labelText)
          value = MathNode.getAttributeNode(prop, LabelKeys.labelValue);
        else {
          // Choices come from the widget template of the field's choice type.
          MathNode Modele = WidgetTemplates.wrapWidget(mode);
          MathNode choices = MathNode.getAttributeNode(Modele, LabelKeys.labelValue);
          value = MathNode.getAttributeNode(object, nomm);
          // Element tables get their display header here; input fields then accept any non-null
          // value.
          if (nammstr.equals("elements_cible_cc") || nammstr.equals("elements_cible"))
            value = buildElementsTarget(ctx, value, nammstr.equals("elements_cible_cc"));
          // fall back to the default when the value is missing or not one of the choices
          if ((value == null) || !((mode == LabelKeys.labelInput) || (Cell.memberCell(value, choices) != null)))
            value = CalcResolver.findValue(prop, true);
        }
      }
      MathNode paaccuum = null;

      // The choice type is recorded in the entry only when it is a property list.
      if (mode instanceof PropertyList)
        paaccuum = MathNode.getAttributeNode(prop, LabelKeys.labelChoiceType);
      // Each entry is ((name value choice-type object-name) definition); syncTargetValues and
      // updateWidgetObjects read the name and value, and applyWidgetAction reads index 3 as the
      // object name.
      liste = Cell.append2(liste, new Cell(new Cell(nomm, value, paaccuum, name), elt));

      names_prop = Cell.cdr(names_prop);
    }
    return liste;
  }

  /** Shows a message about editing the table under the cursor, or asks to place the cursor
   *  in a table. */
  private static MathNode showHint(EditorBlock ctx, MathNode arg, boolean explanations, boolean adding,
      boolean hintMode) {
    MathNode current = ctx.current;
    MathNode path = Cell.cdr(ctx.cursorPath);
    // The cursor counts as inside a table when the path to one step below the enclosing choice
    // array, extended with the width tag and noAction, leads to an array.
    if (!FormulaParser.isPowerOperator(LayoutBlock.validationError(ExprOps.simplify(
        Cell.append2(Cell.append2(Cell.takeFirst(path,
          Cell.length(ExprOps.locate(current, path, LabelKeys.labelArrayChoice)) + 1),
          CachedNumber.widthTag), CachedNumber.noAction), current)))) {
      Dialogs.showMessage(ctx.rootElement, Translator.translate("se_mettre_tableau"));
    } else if (!explanations) {
      if (hintMode)
        Dialogs.showMessage(ctx.rootElement, Translator.translate("taper_zok"));
      else
        Dialogs.showMessage(ctx.rootElement, Translator.translate("utiliser_menu_tableau"));
    }
    // The document is returned unchanged with the two nothing markers.
    return new Cell(current, LabelKeys.labelNothing, LabelKeys.labelNothing);
  }
}
