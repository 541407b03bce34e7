package app.command;

import app.calc.Translator;
import app.calc.WidgetTemplates;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.Log;
import app.text.StringUtils;

/**
 * Holds one choice panel at a time in static fields: configure stores the inputs, refreshPanel
 * builds and shows the panel, and handleCommand reacts to its buttons. A second configure call
 * replaces the first panel's state.
 */
public class ChoiceBuilder {
    private static EditorBlock window = null;
    private static MathNode choices = null;
    private static MathNode choicesDetail = null;
    private static MathNode choiceList = null;
    private static String primaryLabel = "";
    private static String secondaryLabel = "";
    private static String cancelLabel = "";
    private static boolean allowDisabled = true;
    public static MathNode selection = null;
    /**
     * Kept across configure calls, so a panel opens in whichever layout, compact or expanded, was
     * chosen last. Only handleCommand changes it.
     */
    private static boolean developed = true;
    private static int defaultWidth = 300;
    private static int wideWidth = 300;
    private static int narrowWidth = 200;
    /**
     * Both sizes stay null until the first buildSizedTable call creates them. They are then shared
     * by every later panel.
     */
    private static MathNode cellSize = null;
    private static MathNode smallCellSize = null;

    /**
     * Configures and displays the choice panel.
     *
     * @param editorWindow        the editor window associated with the choice panel
     * @param choicesList         the title of the panel
     * @param choiceDetail        the details of the panel
     * @param initialChoiceValues the list of choice groups to display
     * @param allowDisabledSelect flag indicating whether the free value can be selected
     * @param primaryActionName   the name of the command run by the ok button
     * @param secondaryActionName the second argument of that command
     * @param cancelActionName    the name of the cancel command (if empty, there is no cancel button)
     */
    public static void configure(EditorBlock editorWindow, MathNode choicesList,
			  MathNode choiceDetail, MathNode initialChoiceValues,
			  boolean allowDisabledSelect, String primaryActionName,
			  String secondaryActionName, String cancelActionName) {
        window = editorWindow;
        choices = choicesList;
        choicesDetail = choiceDetail;
        choiceList = initialChoiceValues;
        primaryLabel = primaryActionName;
        secondaryLabel = secondaryActionName;
        cancelLabel = cancelActionName;
        allowDisabled = allowDisabledSelect;
        // Uses the stored layout flag rather than a parameter, so the user's compact/expanded
        // choice survives a new configure.
        refreshPanel(editorWindow, developed);
    }

    /**
     * Creates a row in the table of choices.
     *
     * @param window    the editor window
     * @param choix     the choice to be placed in this row
     * @param number    the number of this choice in the table
     * @param withList  false for the compact display as a single button
     * @param isListOfChoices true if all values are shown as a list of buttons
     * @param outStyle  single-element array; the numbers of input rows are appended to its element
     * @return the row, or null if the choice type is unknown
     */
    public static MathNode buildChoiceRow(EditorBlock window, MathNode choix,
		       int number, boolean withList, boolean isListOfChoices, MathNode[] outStyle) {
        MathNode ligne;

        // A row entry has the shape ((id value type) target-label). The type is optional.
        MathNode dernier_choix = Cell.car(choix);
        MathNode intitule_cible = Cell.second(choix);

        MathNode idchoix = Cell.car(dernier_choix);
        MathNode type_choix = Cell.third(dernier_choix);
        MathNode label_type;

        MathNode value_choix;
        // With no explicit type, the type comes from the id's choice-type attribute. An unknown
        // type gives a null row, which buildSizedTable leaves out of the table.
        if (type_choix == null) {
            label_type = MathNode.getAttributeNode(idchoix, (Object) LabelKeys.labelChoiceType);
            type_choix = WidgetTemplates.wrapWidget(label_type);
            if (type_choix == null) {
                Log.logError("calculerChoix, type_choix inconnu : " + type_choix);
                return null;
            }
        } else {
            label_type = MathNode.getAttributeNode(type_choix, (Object) LabelKeys.labelLastName);
        }

        // Label shown for the current value
        MathNode value_choice = null;
        MathNode list_value_choice = null;
        MathNode drawings = null;
        Object drawing = null;
        MathNode click_choice = Symbol.of(Translator.translate("cliquer_choix"));
        MathNode next_choice = Symbol.of(Translator.translate("suivant"));
        MathNode previous_choice = Symbol.of(Translator.translate("precedent"));
        int position = 0;
        int nb = 0;

        value_choix = Cell.second(dernier_choix);
        boolean translate = false;
        // Text and input rows have no value list. Only their text is translated, and only when the
        // id is not labelObject.
        if (label_type == LabelKeys.labelText || label_type == LabelKeys.labelInput) {
            translate = (idchoix != LabelKeys.labelObject);
        } else {
            list_value_choice =
                    MathNode.getAttributeNode(type_choix, (Object) LabelKeys.labelValue);
            nb = Cell.length(list_value_choice);

            drawings =
                    MathNode.getAttributeNode(type_choix, (Object) LabelKeys.labelDrawing);

            position = Cell.indexOfCar(value_choix, list_value_choice);
            // A current value missing from the list is shown as the first value at position 0.
            // Only the local copy is replaced, not the value stored in the entry.
            if (position == -1) {
                Log.logError(
                        "calculerChoix, type_choix "
                                + label_type
                                + ", valeur inconnue : "
                                + value_choix);
                position = 0;
                value_choix = Cell.car(list_value_choice);
            }

            MathNode value_drawing =
                    MathNode.getAttributeNode(type_choix, (Object) LabelKeys.labelDrawing);
            // The label for the value is the drawing at the same index. When there is no drawing
            // there, the raw value is shown (below).
            value_choice = Cell.nth(value_drawing, position);
        }
        if (value_choice == null) {
            value_choice = value_choix;
        }

        if (label_type == LabelKeys.labelText) {
            // A descriptive text field
            String texte = MathNode.toTrimmedString(value_choix);
            if (translate) {
                texte = Translator.translateText(window.getRootElement(), texte);
            }
            MathNode formule = null;
            formule =
                    MathNode.parseWrapped(
                            window,
                            texte,
                            true,
                            false,
                            "",
                            smallCellSize);
            String Style = MathNode.getAttributeString(idchoix, "style");
            // Any "B" anywhere in the style string makes the text bold.
            int i = Style.indexOf("B"); // Is the text in bold?
            if (i >= 0) {
                formule = StyleCodes.boldStyle(formule);
            }
            ligne = new Cell(intitule_cible, formule);
        } else if (label_type == LabelKeys.labelInput) {
            // Input field
            if (value_choix == null || value_choix.getLeft() != LabelKeys.labelSection) {
                value_choix = LayoutBlock.narrowPara;
            }
            ligne = new Cell(intitule_cible, value_choix);
            // Records this row's number so that buildSizedTable can mark the row as editable.
            // Numbers accumulate across all input rows of one table.
            outStyle[0] =
                    Cell.append2(outStyle[0], CachedNumber.intern(number));
        } else if (!withList) {
            // Compact display
            MathNode button = null;
            // Yes and no reuse the shared green and red buttons. Other values get a white
            // headline.
            if (value_choix == LabelKeys.labelYes) {
                button = HomePanel.okButton;
            } else if (value_choix == LabelKeys.labelNot) {
                button = HomePanel.badRedButton;
            } else {
                // Replace the spaces of the label with non-breaking spaces
                String label =
                        StringUtils.replaceChar(
                                Translator.translate(
                                        MathNode.toParenString(value_choice)),
                                ' ',
                                '\u00A0');

                button =
                        LayoutBlock.textButton(
                                label,
                                new Cell(null, null, LabelKeys.labelWhiteButton, CachedNumber.sentinelB),
                                "",
                                100,
                                smallCellSize);
            }
            // Centrer le mtd dans button
            MathNode mtd = FormulaParser.getFirstChild(button);
            MathNode formule = StyleCodes.centerOnly(mtd);

            MathNode new_mtd = FormulaParser.replaceChildren(button, new Cell(formule));
            ligne = new Cell(intitule_cible, new_mtd);
        } else {
            if (isListOfChoices) {
                // Radio buttons
                MathNode mathLine = null;
                MathNode choix_list = list_value_choice; // Source of values
                MathNode noms_list = drawings; // Source of labels
                MathNode mathnode;
                MathNode script;
                while (
                        choix_list != null
                ) { // choix_list and noms_list progress in parallel
                    MathNode choice = Cell.car(choix_list);
                    // The free value is listed only when allowDisabled, set by configure, permits
                    // it. The name list still advances, so names stay paired with their values.
                    if (choice != LabelKeys.labelFree || allowDisabled) {
                        MathNode name = Cell.car(noms_list);
                        // A value with no matching name is shown by the value itself.
                        if (name == null) name = choice;
                        // Compared by reference, not by text.
                        if (choice
                                == value_choix) { // Green for the current value, yellow otherwise
                            script = LabelKeys.labelGreenButton;
                        } else {
                            script = LabelKeys.labelYellowButton;
                        }
                        // Action shape read by executeButton: the value to set, then the whole row
                        // entry. In expanded mode the clicked value becomes the new value
                        // directly.
                        MathNode script_action =
                                new Cell(
                                        choice,
                                        choix,
                                        script,
                                        CachedNumber.sentinelB,
                                        click_choice);

                        mathnode =
                                Negator.makeTextScript(
                                        Translator.translate(
                                                MathNode.toTrimmedString(name)),
                                        script_action,
                                        "",
                                        100);
                        mathLine = Cell.appendPair(mathLine, mathnode, LayoutBlock.space);
                    }
                    choix_list = Cell.cdr(choix_list); // Follows the next choice
                    noms_list = Cell.cdr(noms_list); // Follows the next name
                }
                MathNode mth =
                        FormulaParser.build(
                                LabelKeys.labelParagraph,
                                null,
                                mathLine,
                                "");
                mth = LayoutBlock.wrapNode(mth, cellSize, false);
                ligne = new Cell(intitule_cible, mth);
            } else {
                MathNode formule = null;
                // The arrows appear only where a step is possible. With 3 values, position 0 shows
                // only "next", position 2 only "previous", and position 1 shows both.
                if (position > 0) {
                    // Previous button
                    MathNode script_action =
                            new Cell(
                                    Symbol.ofEscaped("moins"),
                                    choix,
                                    LabelKeys.labelWhiteButton,
                                    CachedNumber.sentinelB,
                                    previous_choice);
                    MathNode icon;
                    icon = Negator.scaleWithScript(HomePanel.decrementIcon,
                                    script_action,
                                    "",
                                    100);
                    formule = Cell.appendPair(formule, icon, LayoutBlock.space);
                }

                // Then the value
                String s = Translator.translate(MathNode.toTrimmedString(value_choice));
                MathNode mth = TextBox.stringOf(s, "");
                formule = Cell.appendPair(formule, mth, LayoutBlock.space);

                if (position < nb - 1) {
                    // Next button
                    MathNode script_action =
                            new Cell(
                                    Symbol.ofEscaped("plus"),
                                    choix,
                                    LabelKeys.labelWhiteButton,
                                    CachedNumber.sentinelB,
                                    next_choice);
                    MathNode icon;
                    icon = Negator.scaleWithScript(HomePanel.incrementIcon,
                                    script_action, "", 100);
                    formule =
                            Cell.appendPair(
                                    formule,
                                    icon,
                                    LayoutBlock.space);
                }

                formule = FormulaParser.build(LabelKeys.labelParagraph,
                                null, // no attrs
                                formule,
                        "");
                formule = LayoutBlock.wrapNode(formule, cellSize, false);
                ligne = new Cell(intitule_cible, formule);
            }
        }

        // Every kind of row ends up as one matrix line.
        ligne = FormulaParser.build(LabelKeys.labelMatrixLi,
                        null, //no attrs
                        ligne, "");
        return ligne;
    }

    /**
     * Creates a table of choices.
     *
     * @param window   the editor window
     * @param choixcourant the current list of choices to be processed
     * @param withList false for the compact display as single buttons
     * @return the table
     */
    public static MathNode buildTable(EditorBlock window,
                          MathNode choixcourant, boolean withList) {
        // The target-type result is not needed here and is dropped. The stored layout flag selects
        // the list display.
        int[] typeCible = new int[1];
        MathNode mtab =
                buildSizedTable(
                        window,
                        choixcourant,
                        withList,
                        developed,
                        defaultWidth,
                        wideWidth,
                        narrowWidth,
                        typeCible);
        return mtab;
    }

    /**
     * Creates a table of choices with a command setting the column widths.
     *
     * @param window        the editor window
     * @param choiceList    the current list of choices to be processed
     * @param withList      false for the compact display as single buttons
     * @param isMultiList   true if all values are shown as a list of buttons
     * @param value_small   width of the left column
     * @param value_s1      width of the right column when withList and isMultiList are both true
     * @param value_s2      width of the right column otherwise
     * @param typeCible     (output) 1 if the "type_cible" choice is "normal", 4 if it is something else,
     *                      0 if there is no such choice
     * @return the table, or null on error
     */
    public static MathNode buildSizedTable(EditorBlock window,
                               MathNode choiceList, boolean withList, boolean isMultiList,
                               int value_small, int value_s1, int value_s2, int[] typeCible) {
        try {
            // The two cell sizes
            final int dx = 600;
            final int dy = 65;
            final int smallDx = 80;
            // 600×65 for full-width cells and 80×65 for small cells. They are created once, on the
            // first table built.
            if (cellSize == null) {
                cellSize = new Cell(dx, dy);
                smallCellSize = new Cell(smallDx, dy);
            }

            String s = "";

            int i = 0;

            MathNode[] styleAttribute = new MathNode[1];
            MathNode available_choices = null;
            // Stays 0 when no "type_cible" entry exists. When several exist, the last one wins.
            typeCible[0] = 0;

            // Build the rows of the table
            while (choiceList != null) {
                MathNode dernier_choix = Cell.car(choiceList);
                MathNode intitule_cible = Cell.car(dernier_choix);

                // Put typeCible to the correct value
                MathNode tcible = Cell.car(intitule_cible);
                String lastlabel = MathNode.toTrimmedString(tcible);
                // The id name is matched case-insensitively, and its value is lowercased before
                // the comparison. "Normal" therefore gives 1 and any other value gives 4.
                if (lastlabel.equalsIgnoreCase("type_cible")) {
                    // The current value of target type
                    tcible = Cell.second(intitule_cible);
                    s = MathNode.toTrimmedString(tcible);
                    s = s.toLowerCase();
                    if (s.equals("normal")) {
                        typeCible[0] = 1;
                    } else {
                        typeCible[0] = 4;
                    }
                }

                // Build the row
                MathNode ligne;
                // i counts every entry, including those that produce no row. Input row numbers
                // therefore follow positions in choiceList.
                ligne =
                        buildChoiceRow(
                                window,
                                dernier_choix,
                                i++,
                                withList,
                                isMultiList,
                                styleAttribute);

                if (ligne != null) { // Add that line to the matrix
                    // Rows are consed in reverse and reversed back below, so the table keeps the
                    // list order.
                    available_choices = Cell.cons(ligne, available_choices);
                }

                choiceList = Cell.cdr(choiceList);
            }
            MathNode mtab;
            // Set the column widths
            String attrsTable;
            // Example with the refreshPanel widths 300, 300 and 200: the expanded list gives
            // "%col-width:(300 300)" and the compact form gives "%col-width:(300 200)".
            if ((withList) && (isMultiList)) {
                attrsTable =
                        "%col-width:(" + value_small + " " + value_s1 + ")";
            } else {
                attrsTable =
                        "%col-width:(" + value_small + " " + value_s2 + ")";
            }

            mtab = FormulaParser.build(LabelKeys.labelArrayChoice,
                            null,
                            Cell.reverse(
                                    available_choices),
                            attrsTable);

            // The array is always allocated above, so the editable-line attributes are always
            // applied. Its element is null when the table has no input row.
            if (styleAttribute != null) {
                mtab =
                        FormulaParser.buildOperator(
                                mtab,
                                StyleAttrs.withEditableLines(
                                        mtab.getText(),
                                        styleAttribute[0]));
            }
            return mtab;
        } catch (Exception e) {
            Log.logError("calculerUnTabChoix : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the choice panel according to the chosen layout.
     *
     * @param window      the editor window
     * @param choixcourant the list of choice groups to be processed
     * @param intitulePanneau the title of the panel
     * @param details     details of the panel
     * @param withOk      true if there is an ok button and possibly a cancel button
     * @param withList    false for the compact display as single buttons
     * @param isFullList  true if all values are shown as a list of buttons
     * @param value_small width of the left column
     * @param value_s1    width of the right column when withList and isFullList are both true
     * @param value_s2    width of the right column otherwise
     * @return the panel, or null on error
     */
    public static MathNode buildPanel(EditorBlock window,
                          MathNode choixcourant, MathNode intitulePanneau, MathNode details, boolean withOk,
                          boolean withList, boolean isFullList, int value_small, int value_s1, int value_s2) {
        try {
            // The panel starts as an empty paragraph. Each wrapSection call wraps the next line
            // together with the panel built so far, in the order title, details, layout toggle,
            // tables, buttons.
            MathNode finpanneau = LayoutBlock.wrapTextParagraph(cellSize, "");
            MathNode ligne;

            // Title
            if (intitulePanneau != null) {
                ligne = StyleCodes.centerStyle(intitulePanneau);
                finpanneau = LayoutBlock.wrapSection(ligne, finpanneau, cellSize, false);
            }
            // Details in bold, followed by a new line
            if (details != null) {
                details = StyleCodes.boldStyle(details);
                ligne = LayoutBlock.wrapSection(details, finpanneau, cellSize, true);
                finpanneau = LayoutBlock.wrapSection(LayoutBlock.newline, ligne, cellSize, true);
            }

            // Add a "compact / expanded" option
            MathNode couleurdev = LabelKeys.labelYellowButton;
            MathNode couleurcpt = LabelKeys.labelYellowButton;
            if (isFullList) {
                couleurdev = LabelKeys.labelGreenButton;
            } else {
                couleurcpt = LabelKeys.labelGreenButton;
            }

            // handleCommand recognises this action by the trimmed text of its first element,
            // "compact" or "developpe".
            MathNode cpt =
                    Negator.makeTextScript(
                            " "
                                    + Translator.translate(
                                    "compact")
                                    + " ",
                            new Cell(
                                    Symbol.ofEscaped("compact"),
                                    null,
                                    couleurcpt,
                                    CachedNumber.sentinelF),
                            "",
                            85);

            MathNode dev =
                    Negator.makeTextScript(
                            " "
                                    + Translator.translate(
                                    "developpe")
                                    + " ",
                            new Cell(
                                    Symbol.ofEscaped("developpe"),
                                    null,
                                    couleurdev,
                                    CachedNumber.sentinelF),
                            "",
                            85);

            ligne = Cell.appendPair(new Cell(cpt, LayoutBlock.space), dev, LayoutBlock.space);
            ligne = FormulaParser.build(LabelKeys.labelParagraph,
                            cellSize,
                            ligne, "");

            ligne = LayoutBlock.wrapSection(ligne, finpanneau, cellSize, true);

            finpanneau =
                    LayoutBlock.wrapSection(
				    LayoutBlock.newline,
                                    ligne,
                                    cellSize,
                                    true);

            // Create and add the tables of choices
            int typeCible[] = new int[1];
            // Each element of choixcourant is a group that gets its own table. Each table is
            // followed by a default-width spacer line.
            while (choixcourant != null) {
                ligne =
                        buildSizedTable(
                                window,
                                Cell.car(choixcourant),
                                withList,
                                isFullList,
                                value_small,
                                value_s1,
                                value_s2,
                                typeCible);

                ligne =
                        FormulaParser.build(
                                LabelKeys.labelParagraph,
                                cellSize,
                                new Cell(ligne, LayoutBlock.space),
                                "");
                // A table that has a "type_cible" entry gets the large style, with 1 for "normal"
                // and 4 otherwise.
                if (typeCible[0] > 0) {
                    ligne =
                            StyleAttrs.sizedStyleLarge(ligne, typeCible[0]);
                }
                finpanneau =
                        LayoutBlock.wrapSection(ligne, finpanneau, cellSize, true);
                ligne = LayoutBlock.parseDefaultWidth(cellSize, "");
                finpanneau =
                        LayoutBlock.wrapSection(ligne, finpanneau, cellSize, true);

                choixcourant = Cell.cdr(choixcourant);
            }

			if (withOk) {
                // The ok and cancel buttons
                MathNode mathnode =
                        Negator.makeTextScript(
                                " ok ",
                                new Cell( //action
                                        LabelKeys.labelOk,
                                        null,
                                        LabelKeys.labelBlueButton),
                                "",
                                100);

                mathnode = new Cell(mathnode, LayoutBlock.space);

                // The cancel button depends on the label stored by configure, not on a parameter.
                // An empty label means there is no cancel button.
                if (!cancelLabel.equals("")) {
                    // Add a cancel button
                    MathNode mathnode2 =
                            Negator.makeTextScript(
                                    " "
                                            + Translator.translate(
                                            "annuler")
                                            + " ",
                                    // action
                                    new Cell(
                                            LabelKeys.labelCancel,
                                            null,
                                            LabelKeys.labelGrayButton),
                                    "",
                                    100);
                    mathnode =
                            Cell.appendPair(
                                    mathnode,
                                    mathnode2,
                                    LayoutBlock.space);
                }

                ligne = FormulaParser.build(LabelKeys.labelParagraph,
                		cellSize,
                		mathnode, "");

                finpanneau =
                        LayoutBlock.wrapSection(ligne, finpanneau, cellSize, true);
            }
            return finpanneau;
        } catch (Exception e) {
            Log.logError("calculerChoix : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Displays or updates the choice panel.
     *
     * @param editorWindow the editor window
     * @param fullList     true if all values are shown as a list of buttons
     */
    private static void refreshPanel(EditorBlock editorWindow, boolean fullList) {
        // Replace the previous choice panel with a new one
        EditorBlock editorPanel = editorWindow.context.findNode("choixGen");
        editorWindow.context.removeModel(editorPanel);

        // Build the panel
        MathNode mathnode =
                ChoiceBuilder.buildPanel(
                        editorWindow,
                        choiceList,
                        choices,
                        choicesDetail,
                        true,
                        true,
                        fullList,
                        defaultWidth,
                        wideWidth,
                        narrowWidth);

        if (mathnode != null) {
            editorPanel.current = mathnode;
            editorPanel.history = null;

            new CommandHandler(
                    editorPanel,
                    "afficherPanneau",
                    "",
                    "",
                    0,
                    0).processCommand();
        } else {
            // The panel could not be built
            CommandHandler.openPanel(window);
        }
    }

    /**
     * Collects the current value of each choice of the first choice group.
     */
    private static void collectSelection() {
        selection = null;
        MathNode liste = Cell.car(choiceList);
        while (liste != null) {
            MathNode mtc = Cell.car(liste);
            selection =
                    Cell.append2(
                            selection,
                            Cell.car(mtc));
            liste = Cell.cdr(liste);
        }
    }

    /**
     * Executes the commands associated with the buttons of the choice panel.
     *
     * @param window  the editor window
     * @param current the current element
     * @param choice  the choice executed by the button
     * @return the change to apply for a value button, null otherwise
     */
    public static MathNode handleCommand(EditorBlock window,
                                 MathNode current, MathNode choice) {
        MathNode cluster = Cell.car(choice);
        String clusterSt = MathNode.toTrimmedString(cluster);

        if (cluster == LabelKeys.labelOk) {
            // The selection is filled before the ok command runs, so that command can read it. The
            // command runs on the window stored by configure, with the secondary label as its
            // argument.
            collectSelection();
            new CommandHandler(
                    ChoiceBuilder.window,
                    primaryLabel,
                    secondaryLabel,
                    "",
                    0,
				0).processCommand();

        } else if (cluster == LabelKeys.labelCancel) {
            // Annulation
            selection = null;
            new CommandHandler(
                    ChoiceBuilder.window,
                    cancelLabel,
                    "annuler",
                    "",
                    0,
				0).processCommand();
        } else if (clusterSt.equals("compact")) {
            // Switching layout rebuilds the whole panel and keeps the choice for later panels.
            developed = false;
            refreshPanel(window, developed);
        } else if (clusterSt.equals("developpe")) {
            developed = true;
            refreshPanel(window, developed);
        } else {
            // Any other action is a value button. The arrays receive details of the change, which
            // are not used here.
            MathNode style[] = new MathNode[1];
            MathNode[] old = new MathNode[1];
            return executeButton(
                    window,
                    current,
                    choice,
                    developed,
                    style,
                    old);
        }
        return null;
    }

    /**
     * Changes the value of the chosen row and rebuilds that row.
     *
     * @param window      the editor window
     * @param current     the current element
     * @param buttonValue the choice executed by the button
     * @param developed   true if the clicked button holds the new value itself
     * @param outStyle    (output) single-element array receiving the changed choice, or null if
     *                    the value did not change
     * @param oldStyle    (output) single-element array receiving the value before the change
     * @return the replaced row in the form (&lt;tree&gt; &lt;nothing&gt; &lt;nothing&gt;)
     */
    public static MathNode executeButton(EditorBlock window,
                             MathNode current, MathNode buttonValue,
                             boolean developed, MathNode[] outStyle, MathNode oldStyle[]) {
        // buttonValue is (value-or-direction row ...). rowValue is the row entry, and
        // rowChoiceValue is its (id value type) record.
        MathNode cluster = Cell.car(buttonValue);
        MathNode rowValue = Cell.second(buttonValue);
        MathNode rowChoiceValue = Cell.car(rowValue);
        MathNode tab_styles_engendrees_par_souris[] = oldStyle;
        MathNode formule, styleAttribute[] = outStyle;
        MathNode editableStyle = Cell.second(rowChoiceValue);
        // Saves the value before the change. It is used later to detect whether anything changed.
        tab_styles_engendrees_par_souris[0] = editableStyle;
        formule = editableStyle;
        int move = 1;
        if (developed) {
            formule = cluster;
        } else {
            // In compact mode the first element only gives a direction: labelMinus steps back and
            // anything else steps forward.
            if (cluster == LabelKeys.labelMinus) {
                move = -1;
            } else {
                move = 1;
            }

            MathNode label_type =
                    MathNode.getAttributeNode(Cell.car(rowChoiceValue), (Object) LabelKeys.labelChoiceType);

            MathNode type_choix = Cell.third(rowChoiceValue);
            if (type_choix == null) {
                type_choix = WidgetTemplates.wrapWidget(label_type);
            }

            // With an unknown type, the value stays unchanged.
            if (type_choix == null) {
                Log.logError(
                        "executerBouton, type_choix inconnu : "
                                + type_choix);
            } else {
                MathNode list_value_choice =
                        MathNode.getAttributeNode(type_choix, (Object) LabelKeys.labelValue);

                MathNode value_choice = editableStyle;
                int position = Cell.indexOfCar(editableStyle, list_value_choice);
                if (position == -1) {
                    Log.logError(
                            "executerBouton, type_choix "
                                    + label_type
                                    + ", valeur inconnue : "
                                    + editableStyle);
                } else {
                    int nb = Cell.length(list_value_choice);
                    // Example: with values (a b c) and current value b, a forward step gives index
                    // 2 and selects c. From c, a forward step gives 3, which equals nb, so move
                    // becomes 0 and the value stays.
                    position += move;
                    if (position == nb
                            || position < 0) { // previous index=0 or next index = nb
                        move = 0;
                    } else {
                        value_choice = Cell.nth(list_value_choice, position);
                    }

                    // When the value reached by the step is labelFree and free values are not
                    // selectable, a second step of the same size is taken. If the first step
                    // already hit an end, move is 0 and the second step does nothing.
                    if (value_choice == LabelKeys.labelFree) {
                        // jump
                        if (!allowDisabled) {
                            position += move;
                            if (position == nb
                                    || position < 0) { // previous index=0 or next index = nb
                                move = 0;
                            } else {
                                value_choice =
                                        Cell.nth(list_value_choice, position);
                            }
                        }
                    }

                    if (move != 0) {
                        formule = value_choice;
                    }
                }
            }
        }
        // Writes the new value into the row's record in place.
        Cell.setAt(rowChoiceValue, 1, formule);

        // Compare with the value before the change
        if (tab_styles_engendrees_par_souris[0] == formule) {
            styleAttribute[0] = null;
        } else {
            styleAttribute[0] = rowChoiceValue;
        }

            // Path of the selected row inside the choice table
            MathNode selectedPath = Cell.cdr(window.selectedElement);

            // Keeps one step more than the path ExprOps.locate returns for the choice table. The
            // last kept step is used as the row number.
            int i = Cell.length(ExprOps.locate(window.current, selectedPath, LabelKeys.labelArrayChoice));
            selectedPath = Cell.takeFirst(selectedPath, i + 1);

            i = Cell.lastInt(selectedPath);

            // A fresh array, so that rebuilding the row cannot overwrite the old value already
            // handed back in oldStyle.
            tab_styles_engendrees_par_souris = new MathNode[1];

            // The row is rebuilt with its list shown and in the current layout.
            MathNode formule_tab =
                    buildChoiceRow(
                            window,
                            rowValue,
                            i,
                            true,
                            developed,
                            tab_styles_engendrees_par_souris);

            // Replace the row in the tree
            MathNode formule_tab_orig = TreeCursorEdit.replaceBasic(window.current, selectedPath, formule_tab);

            // The replaced row, with no further action.
            MathNode mccommande =
                    new Cell(
                            formule_tab_orig,
                            LabelKeys.labelNothing,
                            LabelKeys.labelNothing);

            return mccommande;
    }
}
