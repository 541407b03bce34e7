/*
 * Assembles the editor window's menu bar and keeps its entries in step with the element the user
 * is working in. Each menu and item comes from a lazy getter that creates it once, caches it in a
 * field and wires it to the shared frame reference with a command name and an argument. The
 * constructor calls the top-level getters in display order, so every item exists before any update
 * runs. updateMenus then reads an EditorBlock and global AppConfig flags, selects a zoom step,
 * shows or hides menus and items, and finishes with updateEnabledState. reloadRecentFiles and
 * updateLanguageMenu rebuild the dynamic file, URL and language lists.
 */
package app.ui;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.StyleCodes;
import app.ui.menu.ActionMenu;
import app.ui.menu.CommandMenuItem;
import app.ui.menu.CommandRadioMenuItem;
import app.ui.palette.PalettePanel;

import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * The main menu bar of the document editor.
 * Shows context-sensitive menu states.
 */
public class MainMenuBar extends JMenuBar {

    private JPopupMenu popupMenu = null;
    private CommandMenuItem spareItem = null;
    private CommandMenuItem auxItem = null;
    private CommandMenuItem closeItem = null;

    /**
     * Cached by the first getFileMenu call. The chat-app and val-app checks made in that call only
     * shape this first build, because later calls return the cached menu without adding or
     * removing anything.
     */
    private ActionMenu fileMenu         = null;
    private ActionMenu newMenu          = null;

    // -- new document
    private CommandMenuItem documentItem        = null;
    /**
     * The New submenu holds four items: the plain document item and three variants. Each variant
     * differs from the others only in the label, command name and argument it passes to its
     * CommandMenuItem.
     */
    private CommandMenuItem quizChangingItem    = null;
    private CommandMenuItem quizDurableItem     = null;
    private CommandMenuItem aplusixItem         = null;
    /**
     * updateMenus shows this item only outside block expressions, and only when rules field four
     * is set. The recent and favourite file entries send the same readfile command, but with a
     * concrete path instead of the ? argument.
     */
    private CommandMenuItem openItem            = null;
    /**
     * To be usable this item must be both visible and enabled. updateMenus sets visibility from
     * canEdit and rules field five; updateEnabledState enables it only at the top principal level.
     * triggerSave(false) clicks this item directly.
     */
    private CommandMenuItem saveItem            = null;
    private CommandMenuItem saveAsItem          = null;
    private CommandMenuItem saveCopyItem        = null;
    private CommandMenuItem saveCopyHtmlItem    = null;
    private CommandMenuItem saveQuestionModeItem = null;
    private CommandMenuItem saveTestModeItem    = null;
    private CommandMenuItem exportHtmlItem      = null;
    private CommandMenuItem saveAsHtmlItem      = null;
    private CommandMenuItem importImageItem     = null;
    private CommandMenuItem printItem           = null;
    private CommandMenuItem quitItem            = null;

    // -- recent and favorite files
    private ActionMenu favoritesMenu      = null;
    /**
     * Filled by reloadRecentFiles from AppConfig.favoriteDirectories. addMenuEntry matches neither
     * the file menus nor the web menus for this instance, so its entries take the directory form,
     * with /?/ appended to the path.
     */
    private ActionMenu favoriteDirsMenu   = null;
    private CommandMenuItem addFavoriteItem    = null;
    private CommandMenuItem removeFavoriteItem = null;
    /**
     * Filled by reloadRecentFiles from AppConfig.recentFilesBackup. updateMenus hides it inside
     * block expressions, together with recentDirsMenu.
     */
    private ActionMenu recentFilesMenu    = null;
    /**
     * Filled from AppConfig.recentDirectories. Like favoriteDirsMenu, its entries get the /?/
     * suffix because addMenuEntry matches this instance against neither the file menus nor the web
     * menus.
     */
    private ActionMenu recentDirsMenu     = null;

    private ActionMenu editionMenu = null;
    private CommandMenuItem undoItem = null;
    private CommandMenuItem redoItem = null;

    // -- copy/paste
    private CommandMenuItem copyItem     = null;
    private CommandMenuItem pasteItem    = null;
    private CommandMenuItem pasteNoMefItem = null;
    private CommandMenuItem cutItem      = null;

    private ActionMenu copySpecialMenu = null;
    private CommandMenuItem copyMathmlWordItem  = null;
    private CommandMenuItem copyMathmlItem      = null;
    private CommandMenuItem copyWordItem        = null;
    private CommandMenuItem copyEplwSourceItem  = null;
    private CommandMenuItem copyHtmlSourceItem  = null;
    private CommandMenuItem copyQuestionItem    = null;
    private CommandMenuItem copyTestItem        = null;
    private CommandMenuItem copyImageItem       = null;

    private CommandMenuItem separateItem   = null;
    private CommandMenuItem mathItem       = null;
    private CommandMenuItem textItem       = null;
    private CommandMenuItem changeOperatorItem = null;
    private CommandMenuItem cleanItem      = null;
    private CommandMenuItem presentationMathItem = null;
    private CommandMenuItem presentationChemItem = null;
    private CommandMenuItem hideQuizItem   = null;
    private CommandMenuItem citeMoreItem   = null;
    private CommandMenuItem citeLessItem   = null;
    private CommandMenuItem searchItem     = null;
    private CommandMenuItem refreshItem    = null;
    private CommandMenuItem showMetaItem   = null;
    private CommandMenuItem insertMetaItem = null;

    private ActionMenu styleMenu    = null;
    private CommandMenuItem boldItem        = null;
    private CommandMenuItem italicItem      = null;
    private CommandMenuItem zoomInItem      = null;
    private CommandMenuItem zoomOutItem     = null;
    private CommandMenuItem zoom100Item     = null;
    private CommandMenuItem alignLeftItem   = null;
    private CommandMenuItem alignCenterItem = null;
    private CommandMenuItem normalItem      = null;
    private CommandMenuItem titleItem       = null;
    private CommandMenuItem title1Item      = null;
    private CommandMenuItem title2Item      = null;

    private ActionMenu editMenuItems = null;
    private CommandMenuItem editItem = null;

    private ActionMenu reserveMenu1 = null;

    private ActionMenu zoomMenu = null;
    /**
     * Groups the twelve zoom radio items. Selecting one item clears the others, which lets
     * selectZoom mark the current step with a single setSelected call. getZoomMenu creates the
     * group once, at the same time as the menu.
     */
    private ButtonGroup zoomGroup;
    /**
     * Radio items for zoom steps 3 to 14. Each is built by createZoomItem with the step number its
     * field name carries. selectZoom picks one of them from the editor's line height.
     */
    private CommandRadioMenuItem zoom3Item  = null;
    private CommandRadioMenuItem zoom4Item  = null;
    private CommandRadioMenuItem zoom5Item  = null;
    private CommandRadioMenuItem zoom6Item  = null;
    private CommandRadioMenuItem zoom7Item  = null;
    private CommandRadioMenuItem zoom8Item  = null;
    private CommandRadioMenuItem zoom9Item  = null;
    private CommandRadioMenuItem zoom10Item = null;
    private CommandRadioMenuItem zoom11Item = null;
    private CommandRadioMenuItem zoom12Item = null;
    private CommandRadioMenuItem zoom13Item = null;
    private CommandRadioMenuItem zoom14Item = null;

    // -- table menu
    private ActionMenu tableMenu = null;
    private CommandMenuItem tableInsertItem     = null;
    private CommandMenuItem tableInsertMathItem = null;
    private ActionMenu valueTableMenu = null;
    private CommandMenuItem newCalcXVertItem = null;
    private CommandMenuItem newCalcXHorzItem = null;
    private CommandMenuItem newCalcXYItem    = null;
    private CommandMenuItem addLineBeforeItem   = null;
    private CommandMenuItem addLineAfterItem    = null;
    private CommandMenuItem duplicateLineItem   = null;
    private CommandMenuItem addColumnLeftItem   = null;
    private CommandMenuItem addColumnRightItem  = null;
    private CommandMenuItem insertCellLineItem   = null;
    private CommandMenuItem insertCellColumnItem = null;
    private CommandMenuItem deleteLineItem     = null;
    private CommandMenuItem deleteColumnItem   = null;
    private CommandMenuItem deleteCellLineItem   = null;
    private CommandMenuItem deleteCellColumnItem = null;
    private CommandMenuItem toTableItem      = null;
    private CommandMenuItem toTableMathItem  = null;
    private CommandMenuItem changeFormItem   = null;

    // -- language menu
    private ActionMenu langMenu      = null;
    /**
     * Labels for the French and English items are taken from the root passed on first creation.
     * Later calls to getFrenchItem or getEnglishItem with another root return the cached item with
     * its original label.
     */
    private CommandMenuItem frenchItem      = null;
    private CommandMenuItem englishItem     = null;
    private CommandMenuItem otherLangItem   = null;
    private CommandMenuItem loadLocaleItem  = null;
    private CommandMenuItem translateAppItem  = null;
    private CommandMenuItem translateFileItem = null;

    // -- options menu items
    private ActionMenu optionsMenu;
    /**
     * The four popup option items and latexUnknownItem show their on/off state through the checked
     * icon that updatePopupIcons sets from Preferences.
     */
    private CommandMenuItem popupSuitItem      = null;
    private CommandMenuItem popupAltItem       = null;
    private CommandMenuItem popupNoAltItem     = null;
    private CommandMenuItem showParamsItem     = null;
    private CommandMenuItem showAppParamsItem  = null;
    private CommandMenuItem paramsTableItem    = null;
    private CommandMenuItem popupValidationItem = null;
    private CommandMenuItem latexUnknownItem   = null;

    // -- parameter editing
    private CommandMenuItem editDocParamsItem     = null;
    private CommandMenuItem editDocParamsFileItem = null;
    private CommandMenuItem editParamItem         = null;
    private CommandMenuItem noEditParamItem       = null;
    private CommandMenuItem showDocParamsItem     = null;
    private CommandMenuItem saveDocParamsItem     = null;

    // -- test menu
    private ActionMenu testMenu = null;
    private CommandMenuItem calcLimitsItem    = null;
    private CommandMenuItem globalVarTestItem = null;
    private CommandMenuItem resizeItem        = null;

    // -- forum menu
    private ActionMenu forumMenu          = null;
    private CommandMenuItem publishItem        = null;
    private CommandMenuItem cancelItem         = null;

    // -- send menu
    private ActionMenu sendMenu           = null;
    private CommandMenuItem sendDirectItem     = null;
    /**
     * Three copy-for-email items share the copiercoller command with the copy items of the edition
     * menu and differ only in argument. updateMenus always shows the first one and shows the test
     * variant only when isQuestionReady is true.
     */
    private CommandMenuItem copyEmailItem;
    private CommandMenuItem copyEmailQuestionItem;
    private CommandMenuItem copyEmailTestItem;

    /**
     * These six items are created only when getSendMenu is first built while AppConfig.isLocked is
     * true. Otherwise the fields stay null, and updateMenus never touches them.
     */
    private CommandMenuItem explainBccItem;
    private CommandMenuItem sendBccItem;
    private CommandMenuItem removeStarStartItem;
    private CommandMenuItem removeStarLinesItem;
    private CommandMenuItem getBccAddressesItem;
    private CommandMenuItem changeBccFileItem;

    // -- questionnaire menu
    private ActionMenu questionnaireMenu  = null;
    private ActionMenu changeChoiceMenu   = null;
    private CommandMenuItem insertHeaderItem       = null;
    private CommandMenuItem insertChoiceItem       = null;
    private CommandMenuItem insertCheckItem        = null;
    private CommandMenuItem insertUniqueChoiceItem = null;
    private CommandMenuItem addItemBeforeItem      = null;
    private CommandMenuItem addItemAfterItem       = null;
    private CommandMenuItem deleteItemItem         = null;
    private CommandMenuItem insertAnswerItem       = null;
    private CommandMenuItem insertIdentityAnswerItem = null;
    private CommandMenuItem insertMultiAnswerItem  = null;
    private CommandMenuItem insertInputZoneItem    = null;
    private CommandMenuItem insertMathInputZoneItem = null;
    private CommandMenuItem toUniqueChoiceItem     = null;
    private CommandMenuItem toCheckChoiceItem      = null;
    private CommandMenuItem toRadioChoiceItem      = null;
    private CommandMenuItem insertOrAnswerItem     = null;
    private CommandMenuItem compareLevelItem       = null;
    private CommandMenuItem analyseItem            = null;
    private CommandMenuItem scoreExplainItem       = null;
    /**
     * Result menu and its four items all use the resultat command. updateMenus sets visibility on
     * the score and result items separately from the menu itself.
     */
    private ActionMenu resultMenu;
    private CommandMenuItem scoreItem;
    private CommandMenuItem resultItem;

    private CommandMenuItem resetItem;
    private CommandMenuItem correctItem;

    // -- web menu
    private ActionMenu webMenu;

    /**
     * A one-item menu for link insertion. updateMenus shows it only for editable, non-tabular
     * contexts when clipboard field one is set; updateEnabledState enables it only inside a
     * principal tag.
     */
    private ActionMenu linkMenu;
    private CommandMenuItem insertLinkItem;

    /**
     * updateMenus hides both the connect and create-account items once
     * AppConfig.hasSecondaryLogin() reports a login. updateEnabledState also disables the connect
     * item when context.level is 10.
     */
    private CommandMenuItem epsilonConnectItem = null;
    private CommandMenuItem createAccountItem  = null;
    private CommandMenuItem insertTinymceItem  = null;
    private CommandMenuItem showPanInputItem   = null;
    private CommandMenuItem webOpenItem        = null;
    private CommandMenuItem enterUrlItem       = null;

    /**
     * Web-side counterparts of the file favourites and recents. reloadRecentFiles fills both with
     * the isWeb flag set, so addMenuEntry keeps only entries under the current user's profile
     * directory.
     */
    private ActionMenu favoritesWebMenu  = null;
    private CommandMenuItem webFavoriteAddItem    = null;
    private CommandMenuItem webFavoriteRemoveItem = null;
    private ActionMenu recentFilesWebMenu = null;

    /**
     * Never shown: updateMenus always hides it. triggerSave(true) still clicks it, because doClick
     * works on a hidden item.
     */
    private CommandMenuItem webWriteItem         = null;
    private CommandMenuItem webWriteAsItem       = null;
    private CommandMenuItem webWriteReadonlyItem = null;
    private CommandMenuItem webWriteAsHtmlItem   = null;
    private CommandMenuItem webWriteQuestionItem = null;
    private CommandMenuItem webWriteTestItem     = null;
    private CommandMenuItem webWriteTetrisItem   = null;
    private CommandMenuItem webWriteAplusixItem  = null;

    /**
     * Shown by updateMenus, like spaceMenu and urlMenu, only when isLegacy holds, which is on
     * explorer elements with AppConfig.isLegacyMode off.
     */
    private ActionMenu connectionMenu;
    private CommandMenuItem otherConnectItem    = null;
    private CommandMenuItem modifyAccountItem   = null;
    private CommandMenuItem logoutItem          = null;
    private CommandMenuItem passwordLostItem    = null;
    private CommandMenuItem passwordChangeItem  = null;

    // -- spaces and locations menu
    private ActionMenu spaceMenu;
    private CommandMenuItem removeSpaceItem    = null;
    private CommandMenuItem duplicateSpaceItem = null;
    private CommandMenuItem editSpaceItem      = null;
    private CommandMenuItem spaceSizeItem      = null;
    private CommandMenuItem listSharingItem    = null;
    private CommandMenuItem shareReadItem      = null;
    private CommandMenuItem shareWriteItem     = null;
    private CommandMenuItem shareNoneItem      = null;

    // -- files menu
    private ActionMenu fileMenuDoc;
    private CommandMenuItem newDirItem        = null;
    private CommandMenuItem editTitleItem     = null;
    private CommandMenuItem deleteFileItem    = null;
    private CommandMenuItem rebuildIndexItem  = null;
    private CommandMenuItem makeGalleryItem   = null;
    private CommandMenuItem listLocationsItem = null;
    private CommandMenuItem recoverFileTitleItem = null;

    // -- url menu
    private ActionMenu urlMenu;
    private CommandMenuItem urlEnterItem = null;

    // -- help menu
    private ActionMenu helpMenu;
    /**
     * The three example items use the exemples command. devExamplesItem, in the same help menu,
     * uses editer_params instead.
     */
    private CommandMenuItem examplesElemItem   = null;
    private CommandMenuItem otherExamplesItem  = null;
    private CommandMenuItem operatorsItem      = null;
    private CommandMenuItem devExamplesItem    = null;
    private CommandMenuItem manualItem;
    private CommandMenuItem tutorialItem;
    private CommandMenuItem manualTutorialItem;
    private CommandMenuItem creativeCommonsItem;
    private CommandMenuItem aboutItem;

    // -- update close menu
    private ActionMenu closeUpdateMenu;
    /**
     * A second close item for the close-update menu. It sends the same fermer command as
     * closeItem, but triggerCloseItem only clicks closeItem.
     */
    private CommandMenuItem closeItemUpd;

    // -- translation menu
    private ActionMenu translationMenu;
    /**
     * Which of the translation items are visible depends on Translator.counter. updateMenus shows
     * load and new at zero, save, merge and stats at one, and hides all five for any other value.
     */
    private CommandMenuItem loadTranslationItem;
    private CommandMenuItem newTranslationItem;
    private CommandMenuItem saveTranslationItem;
    private CommandMenuItem mergeTranslationItem;
    private CommandMenuItem findItem;
    private CommandMenuItem statsItem;

    // -- document menu (context-sensitive)
    private ActionMenu documentMenu;

    /**
     * Shared by every item built here and read back in updateMenus and updateLanguageMenu. It must
     * be assigned before any getter runs, otherwise items would be constructed with a null frame.
     */
    private FocusTracker frameRef;

    /**
     * Static and loaded on first use by getCheckedIcon, so all menu bars in the process share one
     * instance.
     */
    private static ImageIcon checkedIcon = null;
    private static ImageIcon emptyIcon   = null;

    /**
     * Creates the menu bar for the document editor frame.
     * @param root the root configuration node
     * @param frame the application window reference
     * @param palette the keyboard/math palette panel
     */
    public MainMenuBar(MathNode root, FocusTracker frame, PalettePanel palette) {
        super();
        // Sets the Swing component name, which code can use to look the bar up; it has no effect
        // on what is displayed.
        setName("barreMenu");
        // Assigned right after super() and before the first getter call below. Every
        // CommandMenuItem constructor receives this.frameRef, so reversing the order would wire
        // all items to null.
        this.frameRef = frame;
        // A non-focusable bar cannot take keyboard focus, so focus stays with the editor while the
        // bar is used.
        setFocusable(false);
        // JMenuBar shows menus left to right in the order they are added. updateMenus later hides
        // most of them, so the visible order depends on context, but the relative order is fixed
        // here.
        this.add(getForumMenu());
        // The root only decides which separators and HTML items the file menu gets on this first
        // and only build.
        this.add(getFileMenu(root));
        this.add(getWebMenu());
        this.add(getConnectionMenu());
        this.add(getSpaceMenu());
        this.add(getFileMenuDoc());
        this.add(getUrlMenu());
        // The document menu is built empty, and updateMenus always hides it. It occupies a fixed
        // slot in the bar between the URL and edition menus.
        this.add(getDocumentMenu());
        this.add(getEditionMenu());
        this.add(getStyleMenu());
        // Building the zoom menu here also creates the twelve radio items and their group.
        // selectZoom, which updateMenus calls first, dereferences them without a null check.
        this.add(getZoomMenu());
        this.add(getTableMenu());
        this.add(getLinkMenu());
        this.add(getQuestionnaireMenu());
        this.add(getEditMenuItems());
        this.add(getSendMenu());
        this.add(getResultMenu());
        this.add(getOptionsMenu());
        // The root decides whether the other-language, locale and translation items are added.
        // updateLanguageMenu later rebuilds this menu for documents and the home element.
        this.add(getLangMenu(root));
        // The root decides which of two about items the help menu gets; see getAboutItem.
        this.add(getHelpMenu(root));
        this.add(getTranslationMenuItems());
        this.add(getCloseUpdateMenu());
        // Added last, so it sits at the far right. updateMenus shows it only when
        // AppConfig.isDeveloperMode is set.
        this.add(getTestMenu());
    } // MainMenuBar

    // ------------------------------------------------------------
    private CommandMenuItem getTableInsertItem() {
        if (tableInsertItem == null) {
            // Sends the insere command with a fixed argument. It differs from tableInsertMathItem
            // only in that argument string.
            tableInsertItem = new CommandMenuItem(
                "insere_tab", this.frameRef, "insere", "taxblexaux");
        }
        return tableInsertItem;
    } // getTableInsertItem

    // ------------------------------------------------------------
    private CommandMenuItem getTableInsertMathItem() {
        if (tableInsertMathItem == null) {
            tableInsertMathItem = new CommandMenuItem(
                "insere_tab_math", this.frameRef, "insere", "taxblex");
        }
        return tableInsertMathItem;
    } // getTableInsertMathItem

    // ------------------------------------------------------------
    private ActionMenu getValueTableMenu() {
        if (valueTableMenu == null) {
            // Groups the three value-table templates. Each item sends the fonction command with a
            // TableABoutons_new argument that differs only in the number after the colon.
            valueTableMenu = new ActionMenu("tableau_de_valeurs");
            valueTableMenu.setName("mTableau_de_valeurs");
            valueTableMenu.setFocusable(false);
            valueTableMenu.add(getNewCalcXVertItem());
            valueTableMenu.add(getNewCalcXHorzItem());
            valueTableMenu.add(getNewCalcXYItem());
        }
        return valueTableMenu;
    } // getValueTableMenu

    // ------------------------------------------------------------
    private CommandMenuItem getNewCalcXVertItem() {
        if (newCalcXVertItem == null) {
            // The number after the colon, 11 here, is passed through unchanged; the horizontal and
            // XY variants use 12 and 20.
            newCalcXVertItem = new CommandMenuItem("nouv_tab_calcul_x_vert",
                this.frameRef, "fonction", "TableABoutons_new:11");
        }
        return newCalcXVertItem;
    } // getNewCalcXVertItem

    // ------------------------------------------------------------
    private CommandMenuItem getNewCalcXHorzItem() {
        if (newCalcXHorzItem == null) {
            newCalcXHorzItem = new CommandMenuItem("nouv_tab_calcul_x_hz",
                this.frameRef, "fonction", "TableABoutons_new:12");
        }
        return newCalcXHorzItem;
    } // getNewCalcXHorzItem

    // ------------------------------------------------------------
    private CommandMenuItem getNewCalcXYItem() {
        if (newCalcXYItem == null) {
            newCalcXYItem = new CommandMenuItem("nouv_tab_calcul_xy",
                this.frameRef, "fonction", "TableABoutons_new:20");
        }
        return newCalcXYItem;
    } // getNewCalcXYItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddLineBeforeItem() {
        if (addLineBeforeItem == null) {
            // Uses the six-argument constructor: a newline to insert, a side letter and true. Its
            // after-counterpart differs only in C instead of A, and duplicateLineItem uses S.
            addLineBeforeItem = new CommandMenuItem
              ("ajout_ligne_avant", this.frameRef,
               "insere", "\n", "A", true);
        }
        return addLineBeforeItem;
    } // getAddLineBeforeItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddLineAfterItem() {
        if (addLineAfterItem == null) {
            addLineAfterItem = new CommandMenuItem
              ("ajout_ligne_apres", this.frameRef,
               "insere", "\n", "C", true);
        }
        return addLineAfterItem;
    } // getAddLineAfterItem

    // ------------------------------------------------------------
    private CommandMenuItem getDuplicateLineItem() {
        if (duplicateLineItem == null) {
            // Same newline insertion as the add-line pair, with side letter S in place of A or C.
            duplicateLineItem = new CommandMenuItem
              ("dupliquer_ligne", this.frameRef,
               "insere", "\n", "S", true);
        }
        return duplicateLineItem;
    } // getDuplicateLineItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddColumnLeftItem() {
        if (addColumnLeftItem == null) {
            // Column additions reuse the line scheme with a single space instead of the newline: A
            // for left here, C for right.
            addColumnLeftItem = new CommandMenuItem
              ("ajout_colo_gauche", this.frameRef,
               "insere", " ", "A", true);
        }
        return addColumnLeftItem;
    } // getAddColumnLeftItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddColumnRightItem() {
        if (addColumnRightItem == null) {
            addColumnRightItem = new CommandMenuItem
              ("ajout_colo_droite", this.frameRef,
               "insere", " ", "C", true);
        }
        return addColumnRightItem;
    } // getAddColumnRightItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertCellLineItem() {
        if (insertCellLineItem == null) {
            // Cell shifts use the five-argument form without the trailing boolean: decaledroite
            // with C here, decalebas with A for the column variant.
            insertCellLineItem = new CommandMenuItem
              ("insere_case_ligne", this.frameRef,
               "insere", "decaledroite", "C");
        }
        return insertCellLineItem;
    } // getInsertCellLineItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertCellColumnItem() {
        if (insertCellColumnItem == null) {
            insertCellColumnItem = new CommandMenuItem
              ("insere_case_colon", this.frameRef,
               "insere", "decalebas", "A");
        }
        return insertCellColumnItem;
    } // getInsertCellColumnItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteLineItem() {
        if (deleteLineItem == null) {
            // Deletions send suppr. Line and column deletion both use bs, with C for the line and
            // A for the column; the single-cell deletions use del with the same two letters.
            deleteLineItem = new CommandMenuItem
              ("suppr_ligne", this.frameRef,
               "suppr", "bs", "C");
        }
        return deleteLineItem;
    } // getDeleteLineItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteColumnItem() {
        if (deleteColumnItem == null) {
            deleteColumnItem = new CommandMenuItem
              ("suppr_colon", this.frameRef,
               "suppr", "bs", "A");
        }
        return deleteColumnItem;
    } // getDeleteColumnItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteCellLineItem() {
        if (deleteCellLineItem == null) {
            // Same letters as the line and column deletions, but with del instead of bs.
            deleteCellLineItem = new CommandMenuItem
              ("suppr_case_ligne", this.frameRef,
               "suppr", "del", "C");
        }
        return deleteCellLineItem;
    } // getDeleteCellLineItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteCellColumnItem() {
        if (deleteCellColumnItem == null) {
            deleteCellColumnItem = new CommandMenuItem
              ("suppr_case_colon", this.frameRef,
               "suppr", "del", "A");
        }
        return deleteCellColumnItem;
    } // getDeleteCellColumnItem

    // ------------------------------------------------------------
    private CommandMenuItem getToTableItem() {
        if (toTableItem == null) {
            // Both conversions use the edite command, with the item's label string repeated as the
            // argument.
            toTableItem = new CommandMenuItem
              ("to_tableau", this.frameRef,
               "edite", "to_tableau");
        }
        return toTableItem;
    } // getToTableItem

    // ------------------------------------------------------------
    private CommandMenuItem getToTableMathItem() {
        if (toTableMathItem == null) {
            toTableMathItem = new CommandMenuItem
              ("to_table_math", this.frameRef,
               "edite", "to_table_math");
        }
        return toTableMathItem;
    } // getToTableMathItem

    // ------------------------------------------------------------
    private CommandMenuItem getChangeFormItem() {
        if (changeFormItem == null) {
            // Sends a table-specific operator change under edite. changeOperatorItem in the
            // edition menu sends the general changer_operateur argument instead.
            changeFormItem = new CommandMenuItem
              ("changer_forme", this.frameRef,
               "edite", "changer_operateur_table");
        }
        return changeFormItem;
    } // getChangeFormItem

    // ------------------------------------------------------------
    private ActionMenu getTableMenu() {
        // Separators split the menu into eight groups: insertion with the value-table submenu,
        // line additions, column additions, cell shifts, line and column deletion, cell deletion,
        // conversions, and the form change.
        if (tableMenu == null) {
            tableMenu = new ActionMenu ("tableau");
            tableMenu.setName("mTableau");
            tableMenu.setFocusable(false);
            tableMenu.add(getTableInsertItem());
            tableMenu.add(getTableInsertMathItem());
            tableMenu.add(getValueTableMenu());
            tableMenu.addSeparator();
            tableMenu.add(getAddLineBeforeItem());
            tableMenu.add(getAddLineAfterItem());
            tableMenu.add(getDuplicateLineItem());
            tableMenu.addSeparator();
            tableMenu.add(getAddColumnLeftItem());
            tableMenu.add(getAddColumnRightItem());
            tableMenu.addSeparator();
            tableMenu.add(getInsertCellLineItem());
            tableMenu.add(getInsertCellColumnItem());
            tableMenu.addSeparator();
            tableMenu.add(getDeleteLineItem());
            tableMenu.add(getDeleteColumnItem());
            tableMenu.addSeparator();
            tableMenu.add(getDeleteCellLineItem());
            tableMenu.add(getDeleteCellColumnItem());
            tableMenu.addSeparator();
            tableMenu.add(getToTableItem());
            tableMenu.add(getToTableMathItem());
            tableMenu.addSeparator();
            tableMenu.add(getChangeFormItem());
        }
        return tableMenu;
    } // getTableMenu

    // ------------------------------------------------------------
    private CommandMenuItem getLogoutItem() {
        // Empty argument; the command name alone identifies the action for the frame.
        if (logoutItem == null) {
            logoutItem = new CommandMenuItem
                 ("deconnexion",this.frameRef,
                  "deconnexion", "");
        }
        return logoutItem;
    } // getLogoutItem

    // ------------------------------------------------------------
    private ActionMenu getFileMenu(MathNode root) {
        // Both flags are evaluated on every call, but only the first call, made by the
        // constructor, builds the menu, so they only matter then.
        boolean isChatApp = app.calc.AppConfig.isChatApp(root);
        boolean isValApp = app.calc.AppConfig.isValApp(root);
        if (fileMenu == null) {
            fileMenu = new ActionMenu("fichier");
            fileMenu.setName("mFichier");
            // VK_F makes F the menu's keyboard mnemonic.
            fileMenu.setMnemonic(KeyEvent.VK_F);
            fileMenu.setFocusable(false);
            fileMenu.add(getFavoritesMenu());
            fileMenu.add(getFavoriteDirsMenu());
            fileMenu.add(getAddFavoriteItem());
            fileMenu.add(getRemoveFavoriteItem());
            // In the chat app this separator and the two below, after recent directories and after
            // close, are left out, so the favourites, recents and open/close groups run together.
            if (!isChatApp)
               fileMenu.addSeparator();
            fileMenu.add(getRecentFilesMenu());
            fileMenu.add(getRecentDirsMenu());
            if (!isChatApp)
               fileMenu.addSeparator();
            fileMenu.add(getNewMenu());
            fileMenu.add(getOpenItem());
            fileMenu.add(getCloseItem());
            if (!isChatApp)
               fileMenu.addSeparator();
            fileMenu.add(getImportImageItem());
            // In the val app this separator is dropped, so import image sits directly above the
            // save group. The two HTML items and the separator after them are dropped as well.
            if (!isValApp)
               fileMenu.addSeparator();
            fileMenu.add(getSaveItem());
            fileMenu.add(getSaveAsItem());
            fileMenu.add(getSaveCopyItem());
            fileMenu.add(getSaveCopyHtmlItem());
            fileMenu.add(getSaveQuestionModeItem());
            fileMenu.add(getSaveTestModeItem());
            // Added for every app type; it closes the save group whether or not the HTML items
            // follow.
            fileMenu.addSeparator();
            if (!isValApp)
               fileMenu.add(getSaveAsHtmlItem());
            if (!isValApp)
               fileMenu.add(getExportHtmlItem());
            if (!isValApp)
               fileMenu.addSeparator();
            // Print and quit each end up in their own group, with a separator between them in
            // every app type.
            fileMenu.add(getPrintItem());
            fileMenu.addSeparator();
            fileMenu.add(getQuitItem());
        }
        return fileMenu;
    } // getFileMenu

    // ------------------------------------------------------------
    private CommandMenuItem getSaveAsHtmlItem() {
        if (saveAsHtmlItem == null) {
            // Uses the same writefileAs command as saveAsItem. The argument differs only in the
            // middle pipe-separated field, html instead of eplw.
            saveAsHtmlItem = new CommandMenuItem
                ("enregistrer_sous¤(HTML)¤...", this.frameRef,
                    "writefileAs", "write|html|?");
            // The icon is loaded from the class path through getResource, so the image file must
            // be packaged with the application classes.
            saveAsHtmlItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-html.png")));
        }
        return saveAsHtmlItem;
    } // getSaveAsHtmlItem

    // ------------------------------------------------------------
    private CommandMenuItem getExportHtmlItem() {
        if (exportHtmlItem == null) {
            // Sends exporter with HTML. updateMenus shows it under the same canExportHtml
            // condition as saveAsHtmlItem.
            exportHtmlItem = new CommandMenuItem
                ("exporterHTML¤...", this.frameRef,
                    "exporter", "HTML");
        }
        return exportHtmlItem;
    } // getExportHtmlItem


    // ------------------------------------------------------------
    private ActionMenu getNewMenu() {
        // The four items share this submenu. updateMenus shows the submenu only when the root is
        // editable, so in other contexts all four disappear together.
        if (newMenu == null) {
            newMenu = new ActionMenu("nouveau");
            newMenu.setName("mNouveau");
            newMenu.setFocusable(false);
            newMenu.add(getDocumentItem());
            newMenu.add(getQuizChangingItem());
            newMenu.add(getQuizDurableItem());
            newMenu.add(getAplusixItem());
            newMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/document-new.png")));
        }
        return newMenu;
    } // getNewMenu

    // ------------------------------------------------------------
    private CommandMenuItem getDocumentItem() {
        if (documentItem == null) {
            // Sends nouveau with onglet.
            documentItem = new CommandMenuItem
              ("document", this.frameRef,
               "nouveau", "onglet");
        }
        return documentItem;
    } // getDocumentItem

    // ------------------------------------------------------------
    private CommandMenuItem getQuizChangingItem() {
        if (quizChangingItem == null) {
            // Shares its command with quizDurableItem. The two differ only in the _cc suffix on
            // the nouveau argument.
            quizChangingItem = new CommandMenuItem
              ("TQuiz¤(¤cibles_changeantes¤)", this.frameRef,
               "tetris", "nouveau_cc");
        }
        return quizChangingItem;
    } // getQuizChangingItem

    // ------------------------------------------------------------
    private CommandMenuItem getQuizDurableItem() {
        if (quizDurableItem == null) {
            quizDurableItem = new CommandMenuItem
              ("TQuiz¤(¤cibles_durables¤)", this.frameRef,
               "tetris", "nouveau");
        }
        return quizDurableItem;
    } // getQuizDurableItem

    // ------------------------------------------------------------
    private CommandMenuItem getAplusixItem() {
        if (aplusixItem == null) {
            aplusixItem = new CommandMenuItem
              ("Aplusix¤(¤exercices¤)", this.frameRef,
               "aplusix", "nouveau");
        }
        return aplusixItem;
    } // getAplusixItem

    // ------------------------------------------------------------
    private ActionMenu getLinkMenu() {
        // No name or focus setting is applied here, unlike most top-level menus in this bar.
        if (linkMenu == null) {
            linkMenu = new ActionMenu("lien");
            linkMenu.add(getInsertLinkItem());
        }
        return linkMenu;
    } // getLinkMenu

    // ------------------------------------------------------------
    private CommandMenuItem getInsertLinkItem() {
        if (insertLinkItem == null) {
            // Inserts a fixed link template through insere; the template text is passed verbatim
            // as the argument.
            insertLinkItem = new CommandMenuItem
              ("inserer_lien", this.frameRef,
               "insere", "{linkxx {mText \"http:\"}}");
        }
        return insertLinkItem;
    } // getInsertLinkItem

    // ------------------------------------------------------------
    private ActionMenu getEditMenuItems() {
        // A submenu holding a single item. updateMenus shows it only for documents whose rules
        // report isEditable. Because it is nested in the edition menu, hiding that menu hides it
        // too.
        if (editMenuItems == null) {
            editMenuItems = new ActionMenu("editer");
            editMenuItems.setName("mEditer");
            editMenuItems.setFocusable(false);
            editMenuItems.add(getEditItem());
        }
        return editMenuItems;
    } // getEditMenuItems

    // ------------------------------------------------------------
    private CommandMenuItem getEditItem() {
        if (editItem == null) {
            // Label, command name and argument source are all editer, with an empty argument.
            editItem = new CommandMenuItem("editer", this.frameRef,
                                            "editer", "");
        }
        return editItem;
    } // getEditItem

    // ------------------------------------------------------------
    private ActionMenu getEditionMenu() {
        // updateMenus shows this menu only for editable, non-tabular contexts, and
        // updateEnabledState enables it only inside a principal tag. Items inside are hidden
        // individually as well.
        if (editionMenu == null) {
            editionMenu = new ActionMenu ("edition");
            editionMenu.setName("mEdition");
            editionMenu.setFocusable(false);
            // The edit submenu is placed first, so it appears above undo, redo and refresh.
            editionMenu.add(getEditMenuItems());
            editionMenu.add(getUndoItem());
            editionMenu.add(getRedoItem());
            editionMenu.add(getRefreshItem());
            editionMenu.addSeparator();
            editionMenu.add(getCutItem());
            editionMenu.add(getCopyItem());
            // The copy-special submenu sits between copy and paste, so the clipboard actions stay
            // together.
            editionMenu.add(getCopySpecialMenu());
            editionMenu.add(getPasteItem());
            editionMenu.add(getPasteNoMefItem());
            editionMenu.addSeparator();
            editionMenu.add(getSearchItem());
            editionMenu.addSeparator();
            editionMenu.add(getMathItem());
            editionMenu.add(getTextItem());
            editionMenu.addSeparator();
            editionMenu.add(getChangeOperatorItem());
            editionMenu.addSeparator();
            // The four items from here down use the six-argument constructor with an empty side
            // letter and true.
            editionMenu.add(getPresentationMathItem());
            editionMenu.add(getPresentationChemItem());
            editionMenu.add(getCleanItem());
            editionMenu.add(getHideQuizItem());
            editionMenu.add(getSeparateItem());
            editionMenu.addSeparator();
            editionMenu.add(getCiteMoreItem());
            editionMenu.add(getCiteLessItem());
            editionMenu.addSeparator();
            // Both meta items are shown only outside kiosk mode on quizzes, and enabled only at
            // the top principal level.
            editionMenu.add(getShowMetaItem());
            editionMenu.add(getInsertMetaItem());
        }
        return editionMenu;
    } // getEditionMenu

    // ------------------------------------------------------------
    private CommandMenuItem getShowMetaItem() {
        // Opens the document's meta element through editer_meta. The name and disabled focus match
        // the parameter items in the options menu.
        if (showMetaItem == null) {
            showMetaItem = new CommandMenuItem
                ("editer_meta", this.frameRef,
                 "editer_meta", "meta-doc");
            showMetaItem.setName("mAfficherMeta");
            showMetaItem.setFocusable(false);
        }
        return showMetaItem;
    } // getShowMetaItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertMetaItem() {
        if (insertMetaItem == null) {
            // Empty argument; the command name alone identifies the insertion.
            insertMetaItem = new CommandMenuItem
                ("inserer_meta", this.frameRef,
                 "inserer_meta", "");
            insertMetaItem.setName("mInsererMeta");
            insertMetaItem.setFocusable(false);
        }
        return insertMetaItem;
    } // getInsertMetaItem

    // ------------------------------------------------------------
    private ActionMenu getStyleMenu() {
        // Four groups: bold and italic, the three size commands, alignment, and the heading
        // levels.
        if (styleMenu == null) {
            styleMenu = new ActionMenu("style");
            styleMenu.setName("mStyle");
            styleMenu.setFocusable(false);
            styleMenu.add(getBoldItem());
            styleMenu.add(getItalicItem());
            styleMenu.addSeparator();
            // 100% comes first, before the step commands that grow and shrink text.
            styleMenu.add(getZoom100Item());
            styleMenu.add(getZoomInItem());
            styleMenu.add(getZoomOutItem());
            styleMenu.addSeparator();
            styleMenu.add(getAlignLeftItem());
            styleMenu.add(getAlignCenterItem());
            styleMenu.addSeparator();
            styleMenu.add(getTitleItem());
            styleMenu.add(getTitle1Item());
            styleMenu.add(getTitle2Item());
            styleMenu.add(getNormalItem());
        }
        return styleMenu;
    } // getStyleMenu

    // ------------------------------------------------------------
    private CommandMenuItem getBoldItem() {
        // Sends edite with gras. Italic follows the same pattern with italique.
        if (boldItem == null) {
            boldItem = new CommandMenuItem("gras_normal",
                this.frameRef, "edite", "gras");
        }
        // Sits outside the null check, so each call loads the icon resource again and replaces the
        // item's icon. The constructor calls this getter once.
        boldItem.setIcon(new ImageIcon(
            MainMenuBar.class.getResource("/com/aristod/ressources/appicons/format-text-bold.png")));

        return boldItem;
    } // getBoldItem

    // ------------------------------------------------------------
    private CommandMenuItem getItalicItem() {
        if (italicItem == null) {
            italicItem = new CommandMenuItem(
                "italique_normal", this.frameRef,
                "edite", "italique");
        }
        // Like the bold item, runs on every call rather than only at creation.
        italicItem.setIcon(new ImageIcon(
            MainMenuBar.class.getResource("/com/aristod/ressources/appicons/format-text-italic.png")));

        return italicItem;
    } // getItalicItem

    // ------------------------------------------------------------
    private CommandMenuItem getZoomInItem() {
        // The three size items here go through edite. The radio items in the zoom menu use the
        // changezoom command with a step argument instead.
        if (zoomInItem == null) {
            zoomInItem = new CommandMenuItem("taille_plus",
                this.frameRef, "edite", "zoomPlus");
        }
        return zoomInItem;
    } // getZoomInItem

    // ------------------------------------------------------------
    private CommandMenuItem getZoomOutItem() {
        if (zoomOutItem == null) {
            zoomOutItem = new CommandMenuItem("taille_moins",
                this.frameRef, "edite", "zoomMoins");
        }
        return zoomOutItem;
    } // getZoomOutItem

    // ------------------------------------------------------------
    private CommandMenuItem getZoom100Item() {
        if (zoom100Item == null) {
            zoom100Item = new CommandMenuItem("taille_100",
                this.frameRef, "edite", "zoom100");
        }
        return zoom100Item;
    } // getZoom100Item

    // ------------------------------------------------------------
    private CommandMenuItem getAlignLeftItem() {
        if (alignLeftItem == null) {
            // Alignment sends edite with left; the centre item sends center.
            alignLeftItem = new CommandMenuItem("gauche",
                    this.frameRef, "edite", "left");
            alignLeftItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/format-justify-left.png")));
        }
        return alignLeftItem;
    } // getAlignLeftItem

    // ------------------------------------------------------------
    private CommandMenuItem getAlignCenterItem() {
        if (alignCenterItem == null) {
            alignCenterItem = new CommandMenuItem("centrer",
                    this.frameRef, "edite", "center");
            alignCenterItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/format-justify-center.png")));
        }
        return alignCenterItem;
    } // getAlignCenterItem

    // ------------------------------------------------------------
    private CommandMenuItem getNormalItem() {
        // The heading items send edite with title, h1, h2 or normal. They are added in the order
        // title, h1, h2 and normal last.
        if (normalItem == null) {
            normalItem = new CommandMenuItem("normal",
                this.frameRef, "edite", "normal");
        }
        return normalItem;
    } // getNormalItem

    // ------------------------------------------------------------
    private CommandMenuItem getTitleItem() {
        if (titleItem == null) {
            titleItem = new CommandMenuItem("titre",
                this.frameRef, "edite", "title");
        }
        return titleItem;
    } // getTitleItem

    // ------------------------------------------------------------
    private CommandMenuItem getTitle1Item() {
        if (title1Item == null) {
            title1Item = new CommandMenuItem("titre1",
                this.frameRef, "edite", "h1");
        }
        return title1Item;
    } // getTitle1Item

    // ------------------------------------------------------------
    private CommandMenuItem getTitle2Item() {
        if (title2Item == null) {
            title2Item = new CommandMenuItem("titre2",
                this.frameRef, "edite", "h2");
        }
        return title2Item;
    } // getTitle2Item

    // ------------------------------------------------------------
    private CommandMenuItem getPresentationMathItem() {
        if (presentationMathItem == null) {
            // Math and chemistry presentation differ only in the suffix of the insere argument.
            presentationMathItem = new CommandMenuItem
            ("presentation¤:¤Math", this.frameRef,
             "insere", "presentationxxmath", "", true);
        }
        return presentationMathItem;
    } // getPresentationMathItem

    // ------------------------------------------------------------
    private CommandMenuItem getPresentationChemItem() {
        if (presentationChemItem == null) {
            presentationChemItem = new CommandMenuItem
            ("presentation¤:¤chimie", this.frameRef,
             "insere", "presentationxxchimie", "", true);
        }
        return presentationChemItem;
    } // getPresentationChemItem

    // ------------------------------------------------------------
    private CommandMenuItem getCleanItem() {
        if (cleanItem == null) {
            // Clean, hide-quiz and separate each send insere with a fixed argument, an empty side
            // letter and true.
            cleanItem = new CommandMenuItem
            ("nettoyer", this.frameRef,
             "insere", "nettoyerxx", "", true);
        }
        return cleanItem;
    } // getCleanItem

    // ------------------------------------------------------------
    private CommandMenuItem getHideQuizItem() {
        if (hideQuizItem == null) {
            // updateMenus shows this item and separateItem only when the rules allow writing.
            hideQuizItem = new CommandMenuItem
            ("cacher_interro", this.frameRef,
             "insere", "interroxx", "", true);
        }
        return hideQuizItem;
    } // getHideQuizItem

    // ------------------------------------------------------------
    private CommandMenuItem getSeparateItem() {
        if (separateItem == null) {
            separateItem = new CommandMenuItem
            ("separer", this.frameRef,
             "insere", "separerxx", "", true);
        }
        return separateItem;
    } // getSeparateItem

    // ------------------------------------------------------------
    private CommandMenuItem getCiteMoreItem() {
        if (citeMoreItem == null) {
            // Quote level goes up with C and down with A; both send edite with citer.
            citeMoreItem = new CommandMenuItem
              ("citer_plus", this.frameRef,
               "edite", "citer", "C");
        }
        return citeMoreItem;
    } // getCiteMoreItem

    // ------------------------------------------------------------
    private CommandMenuItem getCiteLessItem() {
        if (citeLessItem == null) {
            citeLessItem = new CommandMenuItem
              ("citer_moins", this.frameRef,
               "edite", "citer", "A");
        }
        return citeLessItem;
    } // getCiteLessItem

    // ------------------------------------------------------------
    private CommandMenuItem getRedoItem() {
        if (redoItem == null) {
            // The shortcut text is part of the label string. Undo and redo both send undoredo,
            // differing only in argument.
            redoItem = new CommandMenuItem
              (
               "refaire¤   ¤Ctrl+Y", this.frameRef,
               "undoredo", "redo_logique");
            redoItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-redo.png")));
        }
        return redoItem;
    } // getRedoItem

    // ------------------------------------------------------------
    private CommandMenuItem getUndoItem() {
        if (undoItem == null) {
            // The undo argument mirrors the redo one. updateMenus shows both only when
            // rules.writeEnabled is set.
            undoItem = new CommandMenuItem
              ("defaire¤   ¤Ctrl+Z", this.frameRef,
               "undoredo", "undo_logique");
            undoItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-undo.png")));
        }
        return undoItem;
    } // getUndoItem

    // ------------------------------------------------------------
    private CommandMenuItem getRefreshItem() {
        if (refreshItem == null) {
            // updateMenus hides this item when AppConfig.isAutoRefresh is set.
            refreshItem = new CommandMenuItem
              ("rafraichir", this.frameRef,
               "rafraichir", "");
            refreshItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/view-refresh.png")));
        }
        return refreshItem;
    } // getRefreshItem

    // ------------------------------------------------------------
    private CommandMenuItem getSearchItem() {
        if (searchItem == null) {
            // updateMenus shows it only when the rules allow writing and the context is not a
            // block expression. findItem in the translation menu is a separate instance with the
            // same command.
            searchItem = new CommandMenuItem
              ("rechercher¤   ¤Ctrl+F", this.frameRef,
               "rechercher", "");
            searchItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-find.png")));
        }
        return searchItem;
    } // getSearchItem

    // ------------------------------------------------------------
    private CommandMenuItem getMathItem() {
        if (mathItem == null) {
            // Converts to math through insere with math; the text item does the same with texte.
            // Both carry icons.
            mathItem = new CommandMenuItem
              ("ToMath", this.frameRef,
               "insere", "math");
            mathItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/racine.png")));
        }
        return mathItem;
    } // getMathItem

    // ------------------------------------------------------------
    private CommandMenuItem getTextItem() {
        if (textItem == null) {
            textItem = new CommandMenuItem
              ("ToTexte", this.frameRef,
               "insere", "texte");
            textItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/texte.png")));
        }
        return textItem;
   } // getTextItem

    // ------------------------------------------------------------
    private CommandMenuItem getChangeOperatorItem() {
        if (changeOperatorItem == null) {
            // The general operator change. Tables use changeFormItem with a table-specific
            // argument.
            changeOperatorItem = new CommandMenuItem
              ("changer_operateur", this.frameRef,
               "edite", "changer_operateur");
        }
        return changeOperatorItem;
    } // getChangeOperatorItem

    // ------------------------------------------------------------
    private ActionMenu getZoomMenu() {
        // VK_L is this menu's mnemonic; the file menu uses VK_F.
        if (zoomMenu == null) {
            zoomMenu = new ActionMenu("zoom");
            zoomMenu.setMnemonic(KeyEvent.VK_L);
            zoomMenu.setName("mZoom");
            zoomMenu.setFocusable(false);
            // The group must exist before the items are added to it below. Because it is created
            // inside the null check, it is made only once, together with the menu.
            zoomGroup = new ButtonGroup();
            // Items are added in ascending step order, 3 to 14, which is also the order selectZoom
            // tests its thresholds in.
            zoomMenu.add(getZoom3Item());
            zoomMenu.add(getZoom4Item());
            zoomMenu.add(getZoom5Item());
            zoomMenu.add(getZoom6Item());
            zoomMenu.add(getZoom7Item());
            zoomMenu.add(getZoom8Item());
            zoomMenu.add(getZoom9Item());
            zoomMenu.add(getZoom10Item());
            zoomMenu.add(getZoom11Item());
            zoomMenu.add(getZoom12Item());
            zoomMenu.add(getZoom13Item());
            zoomMenu.add(getZoom14Item());
            // Group membership makes the twelve items mutually exclusive. Selecting one through
            // setSelected deselects the previous one.
            zoomGroup.add(this.zoom3Item);
            zoomGroup.add(this.zoom4Item);
            zoomGroup.add(this.zoom5Item);
            zoomGroup.add(this.zoom6Item);
            zoomGroup.add(this.zoom7Item);
            zoomGroup.add(this.zoom8Item);
            zoomGroup.add(this.zoom9Item);
            zoomGroup.add(this.zoom10Item);
            zoomGroup.add(this.zoom11Item);
            zoomGroup.add(this.zoom12Item);
            zoomGroup.add(this.zoom13Item);
            zoomGroup.add(this.zoom14Item);
        }
        return zoomMenu;
    } // getZoomMenu

    // ------------------------------------------------------------
    private ActionMenu getTestMenu() {
        // updateMenus shows this menu only in developer mode. The two items added last are built
        // by getters placed elsewhere in the class, but appear only here.
        if (testMenu == null) {
            testMenu = new ActionMenu ("TEST");
            testMenu.setName("mTest");
            testMenu.add(getCalcLimitsItem());
            testMenu.add(getGlobalVarTestItem());
            testMenu.add(getResizeItem());
            testMenu.add(getInsertTinymceItem());
            testMenu.add(getShowPanInputItem());
            testMenu.setFocusable(false);
        }
        return testMenu;
    } // getTestMenu

    // ------------------------------------------------------------
    private CommandMenuItem getShowPanInputItem() {
        if (showPanInputItem == null) {
            // Sends the test command with affPinput. The other test-menu items also use test,
            // except resizeItem, which uses resize.
            showPanInputItem = new CommandMenuItem
              ("AffichePanInput", this.frameRef,
               "test", "affPinput");
        }
        return showPanInputItem;
    } // getShowPanInputItem

    // ------------------------------------------------------------
    private CommandMenuItem getCalcLimitsItem() {
        if (calcLimitsItem == null) {
            // The label is passed to CommandMenuItem exactly as written; other items pass
            // lowercase keys instead.
            calcLimitsItem = new CommandMenuItem
              ("Insère tableau de calcul de limites", this.frameRef,
               "test", "CreerTabCalculLimites");
        }
        return calcLimitsItem;
    } // getCalcLimitsItem

    // ------------------------------------------------------------
    private CommandMenuItem getGlobalVarTestItem() {
        if (globalVarTestItem == null) {
            globalVarTestItem = new CommandMenuItem
              ("Test de variable globale", this.frameRef,
               "test", "globale");
        }
        return globalVarTestItem;
    } // getGlobalVarTestItem

    // ------------------------------------------------------------
    private CommandMenuItem getResizeItem() {
        if (resizeItem == null) {
            // Empty argument; the command name alone selects the action.
            resizeItem = new CommandMenuItem("Resize",
                this.frameRef, "resize", "");
        }
        return resizeItem;
    } // getResizeItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveQuestionModeItem() {
        if (saveQuestionModeItem == null) {
            // Question mode and test mode use the same writefileAs command. The first
            // pipe-separated field is question here and test in the sibling item; eplw and ? are
            // the same in both.
            saveQuestionModeItem = new CommandMenuItem
              ("enregistrer_modeQuestion¤...", this.frameRef,
               "writefileAs", "question|eplw|?");
        }
        return saveQuestionModeItem;
    } // getSaveQuestionModeItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveTestModeItem() {
        if (saveTestModeItem == null) {
            saveTestModeItem = new CommandMenuItem
              ("enregistrer_modeTest¤...", this.frameRef,
               "writefileAs", "test|eplw|?");
        }
        return saveTestModeItem;
    } // getSaveTestModeItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveAsItem() {
        if (saveAsItem == null) {
            // Visible only when canEdit holds, meaning the root is editable and clipboard field
            // one is set.
            saveAsItem = new CommandMenuItem
                ("enregistrer_sous¤...", this.frameRef,
                    "writefileAs", "write|eplw|?");
            saveAsItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-as.png")));
        }
        return saveAsItem;
    } // getSaveAsItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveCopyItem() {
        if (saveCopyItem == null) {
            // Same command and argument as saveAsItem. updateMenus shows this item only when the
            // root is not editable, exactly where saveAsItem is hidden, so at most one of the two
            // is visible.
            saveCopyItem = new CommandMenuItem
                ("enregistrer_copie¤...", this.frameRef,
                    "writefileAs", "write|eplw|?");
            saveCopyItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-as.png")));
        }
        return saveCopyItem;
    } // getSaveCopyItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveCopyHtmlItem() {
        if (saveCopyHtmlItem == null) {
            // Visible only when the context is a table element.
            saveCopyHtmlItem = new CommandMenuItem
                ("enregistrer_copie¤(HTML)...", this.frameRef,
                    "writefileAs", "write|html|?");
            saveCopyHtmlItem.setIcon(new ImageIcon(
               MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-html.png")));
        }
        return saveCopyHtmlItem;
    } // getSaveCopyHtmlItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveItem() {
        if (saveItem == null) {
            // The argument is a single ?, not the three-part form used by the writefileAs items.
            saveItem = new CommandMenuItem
                 ("enregistrer¤   ¤Ctrl+S",this.frameRef,
                    "writefile","?");
            saveItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save.png")));
        }
        return saveItem;
    } // getSaveItem

    // ------------------------------------------------------------
    private CommandMenuItem getPrintItem() {
        if (printItem == null) {
            // The shortcut is part of the label string.
            printItem = new CommandMenuItem
              ("imprimer¤   ¤Ctrl+P", this.frameRef, "imprimer", "");
            printItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/printer.png")));
        }
        return printItem;
    } // getPrintItem

    // ------------------------------------------------------------
    private CommandMenuItem getQuitItem() {
        if (quitItem == null) {
            quitItem = new CommandMenuItem
                 ("quitter",this.frameRef,
                  "quitter", "");
            quitItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/system-log-out.png")));
        }
        return quitItem;
    } // getQuitItem

    // ------------------------------------------------------------
    private CommandMenuItem getOpenItem() {
        if (openItem == null) {
            // readfile with ?. Recent and favourite entries reuse readfile with a concrete path.
            openItem = new CommandMenuItem
                ("ouvrir", this.frameRef, "readfile", "?");
            openItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/open.png")));
        }
        return openItem;
    } // getOpenItem

    // ------------------------------------------------------------
    private ActionMenu getFavoritesMenu() {
        // Only the icon is set here. Entries are added later by reloadRecentFiles, so this submenu
        // is empty until that first runs.
        if (favoritesMenu == null) {
            favoritesMenu = new ActionMenu("favoris");
            favoritesMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5.png")));
        }
        return favoritesMenu;
    } // getFavoritesMenu

    // ------------------------------------------------------------
    private ActionMenu getFavoriteDirsMenu() {
        // Same deferred filling as favoritesMenu, with directory-style entries.
        if (favoriteDirsMenu == null) {
            favoriteDirsMenu = new ActionMenu("repertoires_favoris");
            favoriteDirsMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/open-etoile5.png")));
        }
        return favoriteDirsMenu;
    } // getFavoriteDirsMenu

    // ------------------------------------------------------------
    private ActionMenu getRecentFilesMenu() {
        // Filled by reloadRecentFiles; addMenuEntry uses readfile with the plain path for it.
        if (recentFilesMenu == null) {
            recentFilesMenu = new ActionMenu("fichiers_recents");
            recentFilesMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/appointment-new.png")));
        }
        return recentFilesMenu;
    } // getRecentFilesMenu

    // ------------------------------------------------------------
    private ActionMenu getRecentDirsMenu() {
        if (recentDirsMenu == null) {
            recentDirsMenu = new ActionMenu("repertoires_recents");
            recentDirsMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/open-recent-dir.png")));
        }
        return recentDirsMenu;
    } // getRecentDirsMenu

    // ------------------------------------------------------------
    private CommandMenuItem getAddFavoriteItem() {
        if (addFavoriteItem == null) {
            // ajout_favoris with file. The web favourites add item sends the same command with
            // web.
            addFavoriteItem = new CommandMenuItem
                ("ajout_favoris", this.frameRef,
                 "ajout_favoris", "file");
            addFavoriteItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5plus.png")));
        }
        return addFavoriteItem;
    } // getAddFavoriteItem

    // ------------------------------------------------------------
    private CommandMenuItem getRemoveFavoriteItem() {
        if (removeFavoriteItem == null) {
            // suppr_favoris with file; the web counterpart uses web.
            removeFavoriteItem = new CommandMenuItem
             ("suppr_favoris", this.frameRef,
              "suppr_favoris", "file");
            removeFavoriteItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5suppr.png")));
        }
        return removeFavoriteItem;
    } // getRemoveFavoriteItem

    // ------------------------------------------------------------
    private CommandMenuItem getImportImageItem() {
        if (importImageItem == null) {
            // updateMenus shows it when the root is editable or the context is a block expression,
            // and only when writing is allowed. updateEnabledState enables it only inside a
            // principal tag.
            importImageItem = new CommandMenuItem
                ("importer_image",this.frameRef,
                    "importImage", "?");
            importImageItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/image-x-generic.png")));
        }
        return importImageItem;
    } // getImportImageItem

    // ------------------------------------------------------------
    private CommandMenuItem getCloseItem() {
        if (closeItem == null) {
            // triggerCloseItem clicks this instance, and updateMenus shows it only when the root
            // is editable.
            closeItem = new CommandMenuItem
                 ("fermer¤   ¤Ctrl+W",this.frameRef,
                  "fermer", "");
        }
        return closeItem;
    } // getCloseItem

    // ------------------------------------------------------------
    private CommandMenuItem getCutItem() {
        if (cutItem == null) {
            // Cut, copy, paste and paste without formatting all send copiercoller and differ only
            // in the argument.
            cutItem = new CommandMenuItem
                ("couper",this.frameRef, "copiercoller", "couper");
            cutItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-cut.png")));
        }
        return cutItem;
    } // getCutItem

    // ------------------------------------------------------------
    private CommandMenuItem getCopyItem() {
        if (copyItem == null) {
            // Unlike cut and paste, this item stays visible regardless of rules.writeEnabled,
            // since updateMenus never changes it.
            copyItem = new CommandMenuItem
                ("copier",this.frameRef, "copiercoller", "copier");
            copyItem.setIcon(new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-copy.png")));
        }
        return copyItem;
    } // getCopyItem

    private CommandMenuItem getPasteItem() {
      if (pasteItem == null) {
         // updateMenus shows this item and pasteNoMefItem only when writing is allowed.
         pasteItem = new CommandMenuItem("coller",this.frameRef,
            "copiercoller", "coller");
         pasteItem.setIcon(new ImageIcon(
            MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-paste.png")));
      }
      return pasteItem;
    } // getPasteItem()

    private CommandMenuItem getPasteNoMefItem() {
      if (pasteNoMefItem == null) {
         // Same command as pasteItem, with its own argument and no icon.
         pasteNoMefItem = new CommandMenuItem("coller_sansMEF",
           this.frameRef, "copiercoller", "coller_sansMEF");
      }
      return pasteNoMefItem;
    } // getPasteNoMefItem()

    // ------------------------------------------------------------
    private ActionMenu getCopySpecialMenu() {
        // Four groups: image, the two copy formats, question and test copies, then the three
        // source copies.
        if (copySpecialMenu == null) {
            copySpecialMenu = new ActionMenu("copier_special");
            copySpecialMenu.setName("mCopierSpecial");
            copySpecialMenu.add(getCopyImageItem());
            copySpecialMenu.addSeparator();
            copySpecialMenu.add(getCopyWordItem());
            copySpecialMenu.add(getCopyMathmlWordItem());
            copySpecialMenu.addSeparator();
            copySpecialMenu.add(getCopyQuestionItem());
            copySpecialMenu.add(getCopyTestItem());
            copySpecialMenu.addSeparator();
            copySpecialMenu.add(getCopyMathmlItem());
            copySpecialMenu.add(getCopyEplwSourceItem());
            copySpecialMenu.add(getCopyHtmlSourceItem());
        }
        return copySpecialMenu;
    } // getCopySpecialMenu

    private CommandMenuItem getCopyMathmlWordItem() {
        // Each copy-special item sends copiercoller with an argument equal to its label string.
        if (copyMathmlWordItem == null) {
            copyMathmlWordItem =
                new CommandMenuItem("copier_mathml_word", this.frameRef,
                                    "copiercoller", "copier_mathml_word");
        }
        return copyMathmlWordItem;
    } // getCopyMathmlWordItem

    private CommandMenuItem getCopyMathmlItem() {
        if (copyMathmlItem == null) {
            copyMathmlItem =
                new CommandMenuItem("copier_mathml", this.frameRef,
                    "copiercoller", "copier_mathml");
        }
        return copyMathmlItem;
    } // getCopyMathmlItem

    private CommandMenuItem getCopyWordItem() {
        if (copyWordItem == null) {
            copyWordItem =
                new CommandMenuItem("copier_word", this.frameRef,
                    "copiercoller", "copier_word");
        }
        return copyWordItem;
    } // getCopyWordItem

    private CommandMenuItem getCopyHtmlSourceItem() {
        if (copyHtmlSourceItem == null) {
            copyHtmlSourceItem =
                new CommandMenuItem("copier_html_source", this.frameRef,
                                    "copiercoller", "copier_html_source");
        }
        return copyHtmlSourceItem;
    } // getCopyHtmlSourceItem

    private CommandMenuItem getCopyEplwSourceItem() {
        if (copyEplwSourceItem == null) {
            copyEplwSourceItem =
                new CommandMenuItem("copier_eplw_source", this.frameRef,
                                    "copiercoller", "copier_eplw_source");
        }
        return copyEplwSourceItem;
    } // getCopyEplwSourceItem

    private CommandMenuItem getCopyQuestionItem() {
        // updateMenus never changes this item's visibility. The test variant below is shown only
        // when isQuestionReady is true.
        if (copyQuestionItem == null) {
            copyQuestionItem =
                new CommandMenuItem("copiercomme_question", this.frameRef,
                                    "copiercoller", "copiercomme_question");
        }
        return copyQuestionItem;
    } // getCopyQuestionItem

    private CommandMenuItem getCopyTestItem() {
        if (copyTestItem == null) {
            copyTestItem =
                new CommandMenuItem("copiercomme_test", this.frameRef,
                    "copiercoller", "copiercomme_test");
        }
        return copyTestItem;
    } // getCopyTestItem

    private CommandMenuItem getCopyImageItem() {
        if (copyImageItem == null) {
            copyImageItem =
                new CommandMenuItem("copiercomme_image", this.frameRef,
                    "copiercoller", "copiercomme_image");
        }
        return copyImageItem;
    } // getCopyImageItem

    // ------------------------------------------------------------
    private CommandRadioMenuItem createZoomItem(int step) {
        // Label and argument both come from StyleCodes. The label is the percentage for the step
        // followed by %, and the argument is the step value converted to a string by the +""
        // concatenation.
        return new CommandRadioMenuItem(
                StyleCodes.snapToPercent(step) + "%",
                this.frameRef, "changezoom", StyleCodes.snapToStep(step)+"");
    } // createZoomItem

    private CommandRadioMenuItem getZoom3Item() {
        // Creates the item once with the step number in the field name; zoom4Item to zoom14Item
        // follow the same pattern.
        if (zoom3Item == null) zoom3Item = createZoomItem(3); return zoom3Item;
    } // getZoom3Item

    private CommandRadioMenuItem getZoom4Item() {
        if (zoom4Item == null) zoom4Item = createZoomItem(4); return zoom4Item;
    } // getZoom4Item

    private CommandRadioMenuItem getZoom5Item() {
        if (zoom5Item == null) zoom5Item = createZoomItem(5); return zoom5Item;
    } // getZoom5Item

    private CommandRadioMenuItem getZoom6Item() {
        if (zoom6Item == null) zoom6Item = createZoomItem(6); return zoom6Item;
    } // getZoom6Item

    private CommandRadioMenuItem getZoom7Item() {
        if (zoom7Item == null) zoom7Item = createZoomItem(7); return zoom7Item;
    } // getZoom7Item

    private CommandRadioMenuItem getZoom8Item() {
        if (zoom8Item == null) zoom8Item = createZoomItem(8); return zoom8Item;
    } // getZoom8Item

    private CommandRadioMenuItem getZoom9Item() {
        if (zoom9Item == null) zoom9Item = createZoomItem(9); return zoom9Item;
    } // getZoom9Item

    private CommandRadioMenuItem getZoom10Item() {
        if (zoom10Item == null) zoom10Item = createZoomItem(10); return zoom10Item;
    } // getZoom10Item

    private CommandRadioMenuItem getZoom11Item() {
        if (zoom11Item == null) zoom11Item = createZoomItem(11); return zoom11Item;
    } // getZoom11Item

    private CommandRadioMenuItem getZoom12Item() {
        if (zoom12Item == null) zoom12Item = createZoomItem(12); return zoom12Item;
    } // getZoom12Item

    private CommandRadioMenuItem getZoom13Item() {
        if (zoom13Item == null) zoom13Item = createZoomItem(13); return zoom13Item;
    } // getZoom13Item

    private CommandRadioMenuItem getZoom14Item() {
        if (zoom14Item == null) zoom14Item = createZoomItem(14); return zoom14Item;
    } // getZoom14Item

    /**
     * Marks the zoom radio item that matches the editor's line height. It reads the twelve fields
     * directly, so getZoomMenu must have run first, which the constructor guarantees.
     */
    private void selectZoom(EditorBlock context) {
        CommandRadioMenuItem selectedItem = null;

        // Percent comes from StyleCodes.roundPercent on context.lineHeight. The chain below
        // compares it against increasing upper bounds, each strict.
        int percent = StyleCodes.roundPercent(context.lineHeight);

        // Worked example: 100 fails <65, <72, <80 and <92 and passes <105, so zoom7Item is chosen.
        // 64 picks zoom3Item, and exactly 65 moves to zoom4Item.
        if (percent < 65) {
            selectedItem = this.zoom3Item;
        } else if (percent < 72) {
            selectedItem = this.zoom4Item;
        } else if (percent < 80) {
            selectedItem = this.zoom5Item;
        } else if (percent < 92) {
            selectedItem = this.zoom6Item;
        } else if (percent < 105) {
            selectedItem = this.zoom7Item;
        } else if (percent < 117) {
            selectedItem = this.zoom8Item;
        } else if (percent < 132) {
            selectedItem = this.zoom9Item;
        } else if (percent < 167) {
            // The bands widen at the top: 132 to 166 maps to step 10, 167 to 239 to step 11, and
            // 240 to 399 to step 12.
            selectedItem = this.zoom10Item;
        } else if (percent < 240) {
            selectedItem  = this.zoom11Item;
        } else if (percent < 400) {
            selectedItem  = this.zoom12Item;
        } else if (percent < 650) {
            selectedItem  = this.zoom13Item;
        } else {
            selectedItem  = this.zoom14Item;
        }

        // selectedItem is set in every branch, so it is never null here. The ButtonGroup clears
        // the previously selected item.
        selectedItem.setSelected(true);
    } // selectZoom

    // ------------------------------------------------------------
    private CommandMenuItem getPublishItem() {
        if (publishItem == null) {
            // Publish and cancel send forum commands with empty arguments.
            publishItem = new CommandMenuItem
              ("publier",
               this.frameRef, "posteMessageForum", "");
        }
        return publishItem;
    } // getPublishItem

    // ------------------------------------------------------------
    private CommandMenuItem getCancelItem() {
        if (cancelItem == null) {
            cancelItem = new CommandMenuItem
              ("annuler",
               this.frameRef, "annuleMessageForum", "");
        }
        return cancelItem;
    } // getCancelItem

    // ------------------------------------------------------------
    private ActionMenu getForumMenu() {
        // updateMenus shows this menu only when the context is a list element and not the home
        // element.
        if (forumMenu == null) {
            forumMenu = new ActionMenu ("forum");
            forumMenu.add(getPublishItem());
            forumMenu.add(getCancelItem());
        }
        return forumMenu;
    } // getForumMenu

    // ------------------------------------------------------------
    private CommandMenuItem getSendDirectItem() {
        if (sendDirectItem == null) {
            // Empty argument; updateMenus always shows this item.
            sendDirectItem = new CommandMenuItem
                    ("envoyerDirectement", this.frameRef,
                            "affichePanneauCourrier", "");
        }
        return sendDirectItem;
    } // getSendDirectItem

    // ------------------------------------------------------------
    private CommandMenuItem getCopyEmailItem() {
        if (copyEmailItem == null) {
            // updateMenus always shows this item.
            copyEmailItem = new CommandMenuItem
                    ("CopierPourEmail", this.frameRef,
                            "copiercoller", "copierpouremail");
        }
        return copyEmailItem;
    } // getCopyEmailItem

    // ------------------------------------------------------------
    private CommandMenuItem getCopyEmailQuestionItem() {
        if (copyEmailQuestionItem == null) {
            // updateMenus never changes this item's visibility; only the test variant follows
            // isQuestionReady.
            copyEmailQuestionItem = new CommandMenuItem
                    ("CopierPourEmailQuestion", this.frameRef,
                            "copiercoller", "copierpouremail_question");
        }
        return copyEmailQuestionItem;
    } // getCopyEmailQuestionItem

    // ------------------------------------------------------------
    private CommandMenuItem getCopyEmailTestItem() {
        if (copyEmailTestItem == null) {
            copyEmailTestItem = new CommandMenuItem
                    ("CopierPourEmailTest", this.frameRef,
                            "copiercoller", "copierpouremail_test");
        }
        return copyEmailTestItem;
    } // getCopyEmailTestItem

    // ------------------------------------------------------------
    private CommandMenuItem getExplainBccItem() {
        if (explainBccItem == null) {
            // All six list-mailing items send the same envoyerEnBCC command and differ only in
            // argument. Their labels are passed as literal strings.
            explainBccItem = new CommandMenuItem
                    (
                            "Expliquer \"Envoyer \u00c3\u00a0 liste en BCC\"", this.frameRef,
                            "envoyerEnBCC", "expliquerenvoyerAListeEnBCC");
        }
        return explainBccItem;
    } // getExplainBccItem

    // ------------------------------------------------------------
    private CommandMenuItem getSendBccItem() {
        if (sendBccItem == null) {
            // Added to the send menu only when AppConfig.isLocked was true when the menu was first
            // built.
            sendBccItem = new CommandMenuItem
                    ("Envoyer \u00c3\u00a0 liste en BCC", this.frameRef,
                        "envoyerEnBCC", "envoyerAListeEnBCC");
        }
        return sendBccItem;
    } // getSendBccItem

    // ------------------------------------------------------------
    private CommandMenuItem getRemoveStarStartItem() {
        if (removeStarStartItem == null) {
            removeStarStartItem = new CommandMenuItem
                    ("Supprimer les * en d\u00c3\u00a9but de paragraphe", this.frameRef,
                            "envoyerEnBCC", "suppr_etoile_debut");
        }
        return removeStarStartItem;
    } // getRemoveStarStartItem

    // ------------------------------------------------------------
    private CommandMenuItem getRemoveStarLinesItem() {
        if (removeStarLinesItem == null) {
            removeStarLinesItem = new CommandMenuItem
                    ("Supprimer les paragraphes commen\u00c3\u00a7ant par *", this.frameRef,
                            "envoyerEnBCC", "suppr_lignes_avec_etoile_debut");
        }
        return removeStarLinesItem;
    } // getRemoveStarLinesItem

    // ------------------------------------------------------------
    private CommandMenuItem getBccAddressesItem() {
        if (getBccAddressesItem == null) {
            // The field shares its name with this getter; the getter returns the field once it is
            // created.
            getBccAddressesItem = new CommandMenuItem
                    ("Obtenir 40 adresses", this.frameRef,
                            "envoyerEnBCC", "obtenir40adresses");
        }
        return getBccAddressesItem;
    } // getBccAddressesItem

    // ------------------------------------------------------------
    private CommandMenuItem getChangeBccFileItem() {
        if (changeBccFileItem == null) {
            changeBccFileItem = new CommandMenuItem
                    ("Changer le fichier php fournissant 40 adresses", this.frameRef,
                            "envoyerEnBCC", "changerfichier40adresses");
        }
        return changeBccFileItem;
    } // getChangeBccFileItem

    // ------------------------------------------------------------
    private ActionMenu getWebMenu() {
        // Groups: open and URL entry, the eight write variants, web recents, web favourites with
        // add and remove, then connection and account creation.
        if (webMenu == null) {
            webMenu = new ActionMenu ("web");
            webMenu.add(getWebOpenItem());
            webMenu.add(getEnterUrlItem());
            webMenu.addSeparator();
            webMenu.add(getWebWriteItem());
            webMenu.add(getWebWriteAsItem());
            webMenu.add(getWebWriteReadonlyItem());
            webMenu.add(getWebWriteAsHtmlItem());
            webMenu.add(getWebWriteQuestionItem());
            webMenu.add(getWebWriteTestItem());
            webMenu.add(getWebWriteTetrisItem());
            webMenu.add(getWebWriteAplusixItem());
            webMenu.addSeparator();
            webMenu.add(getRecentFilesWebMenu());
            webMenu.addSeparator();
            webMenu.add(getFavoritesWebMenu());
            webMenu.add(getWebFavoriteAddItem());
            webMenu.add(getWebFavoriteRemoveItem());
            webMenu.addSeparator();
            webMenu.add(getEpsilonConnectItem());
            webMenu.add(getCreateAccountItem());
        }
        return webMenu;
    } // getWebMenu

    // ------------------------------------------------------------
    private ActionMenu getConnectionMenu() {
        // Account and logout first, then the password items, then the alternative connection item.
        if (connectionMenu == null) {
            connectionMenu = new ActionMenu ("connexion");
            connectionMenu.add(getModifyAccountItem());
            connectionMenu.add(getLogoutItem());
            connectionMenu.addSeparator();
            connectionMenu.add(getPasswordLostItem());
            connectionMenu.add(getPasswordChangeItem());
            connectionMenu.addSeparator();
            connectionMenu.add(getOtherConnectItem());
        }
        return connectionMenu;
    } // getConnectionMenu

    // ------------------------------------------------------------
    private CommandMenuItem getWebOpenItem() {
        if (webOpenItem == null) {
            // updateMenus shows it only when showWebItems holds; updateEnabledState disables it
            // when context.level is 10.
            webOpenItem = new CommandMenuItem
              ("web_open", this.frameRef, "explorateur", "");
            webOpenItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/open-internet.png")));
        }
        return webOpenItem;
    } // getWebOpenItem

    // ------------------------------------------------------------
    private CommandMenuItem getEnterUrlItem() {
        if (enterUrlItem == null) {
            // Same command and empty argument as urlEnterItem in the URL menu. A separate instance
            // is needed because a Swing component can have only one parent container.
            enterUrlItem = new CommandMenuItem
              ("entrer_url", this.frameRef, "entrer_url", "");
        }
        return enterUrlItem;
    } // getEnterUrlItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertTinymceItem() {
        if (insertTinymceItem == null) {
            // Placed in the test menu by getTestMenu, so it appears only in developer mode.
            insertTinymceItem = new CommandMenuItem
              ("insert_tinymce", this.frameRef, "insert_tinymce", "");
        }
        return insertTinymceItem;
    } // getInsertTinymceItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteItem() {
        if (webWriteItem == null) {
            // The idem argument is the only one of the write variants not tied to a format.
            // triggerSave(true) clicks this item even though updateMenus keeps it hidden.
            webWriteItem = new CommandMenuItem
              ("web_write", this.frameRef, "webwriteas", "idem");
            webWriteItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteItem;
    } // getWebWriteItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteAsItem() {
        if (webWriteAsItem == null) {
            // Visible only when canWebWriteDoc holds and the context is not question-ready.
            // updateEnabledState also requires a secondary login and level 0.
            webWriteAsItem = new CommandMenuItem
              ("web_writeas", this.frameRef, "webwriteas", "eplwhtml");
            webWriteAsItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteAsItem;
    } // getWebWriteAsItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteQuestionItem() {
        if (webWriteQuestionItem == null) {
            // Visible only when the context is question-ready; it alternates with the plain write
            // items on that flag.
            webWriteQuestionItem = new CommandMenuItem
              ("web_write_question", this.frameRef, "webwriteas", "question");
            webWriteQuestionItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteQuestionItem;
    } // getWebWriteQuestionItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteTestItem() {
        if (webWriteTestItem == null) {
            // The test write has no icon, unlike the other write items.
            webWriteTestItem = new CommandMenuItem
              ("web_write_test", this.frameRef, "webwriteas", "test");
        }
        return webWriteTestItem;
    } // getWebWriteTestItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteReadonlyItem() {
        if (webWriteReadonlyItem == null) {
            webWriteReadonlyItem = new CommandMenuItem
              ("web_write_readonly", this.frameRef, "webwriteas", "question");
            webWriteReadonlyItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteReadonlyItem;
    } // getWebWriteReadonlyItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteAsHtmlItem() {
        if (webWriteAsHtmlItem == null) {
            // Uses its own HTML-internet icon. Its visibility follows the same condition as
            // webWriteAsItem.
            webWriteAsHtmlItem = new CommandMenuItem
              ("web_writeas_html", this.frameRef, "webwriteas", "html");
            webWriteAsHtmlItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-html-internet.png")));
        }
        return webWriteAsHtmlItem;
    } // getWebWriteAsHtmlItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteTetrisItem() {
        if (webWriteTetrisItem == null) {
            // The two format-specific write items are shown only when canWebWrite holds, one when
            // context.locked is set and the other when context.pinned is set.
            webWriteTetrisItem = new CommandMenuItem
              ("web_write¤(TQuiz)", this.frameRef, "webwriteas", "Tetris");
            webWriteTetrisItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteTetrisItem;
    } // getWebWriteTetrisItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebWriteAplusixItem() {
        if (webWriteAplusixItem == null) {
            webWriteAplusixItem = new CommandMenuItem
              ("web_write¤(Aplusix)", this.frameRef, "webwriteas", "Aplusix");
            webWriteAplusixItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-internet.png")));
        }
        return webWriteAplusixItem;
    } // getWebWriteAplusixItem

    // ------------------------------------------------------------
    private ActionMenu getFavoritesWebMenu() {
        // Same label string and icon as favoritesMenu but a separate instance. reloadRecentFiles
        // fills it from AppConfig.favoriteUrls with web filtering.
        if (favoritesWebMenu == null) {
            favoritesWebMenu = new ActionMenu("favoris");
            favoritesWebMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5.png")));
        }
        return favoritesWebMenu;
    } // getFavoritesWebMenu

    // ------------------------------------------------------------
    private CommandMenuItem getWebFavoriteAddItem() {
        if (webFavoriteAddItem == null) {
            // Web favourites use the same ajout_favoris command as file favourites, with web
            // instead of file as the argument.
            webFavoriteAddItem = new CommandMenuItem
              ("ajout_favoris", this.frameRef, "ajout_favoris", "web");
            webFavoriteAddItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5plus.png")));
        }
        return webFavoriteAddItem;
    } // getWebFavoriteAddItem

    // ------------------------------------------------------------
    private CommandMenuItem getWebFavoriteRemoveItem() {
        if (webFavoriteRemoveItem == null) {
            webFavoriteRemoveItem = new CommandMenuItem
              ("suppr_favoris", this.frameRef, "suppr_favoris", "web");
            webFavoriteRemoveItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/etoile5suppr.png")));
        }
        return webFavoriteRemoveItem;
    } // getWebFavoriteRemoveItem

    // ------------------------------------------------------------
    private ActionMenu getRecentFilesWebMenu() {
        // Filled from AppConfig.recentUrls; its entries use readURL-new instead of readfile.
        if (recentFilesWebMenu == null) {
            recentFilesWebMenu = new ActionMenu("fichiers_recents");
            recentFilesWebMenu.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/appointment-new.png")));
        }
        return recentFilesWebMenu;
    } // getRecentFilesWebMenu

    // ------------------------------------------------------------
    private CommandMenuItem getEpsilonConnectItem() {
        // The argument is a fixed address string passed unchanged. otherConnectItem sends the same
        // command and argument under a different label.
        if (epsilonConnectItem == null) {
            epsilonConnectItem = new CommandMenuItem
              ("connexion_epsilon-publi", this.frameRef,
               "choix_connexion", "https://publishing.example/");
        }
        return epsilonConnectItem;
    } // getEpsilonConnectItem

    // ------------------------------------------------------------
    private CommandMenuItem getCreateAccountItem() {
        // Both account items show only while no secondary login exists.
        if (createAccountItem == null) {
            createAccountItem = new CommandMenuItem
              ("creation_compte", this.frameRef,
               "creation_compte", "https://publishing.example/");
        }
        return createAccountItem;
    } // getCreateAccountItem

    // ------------------------------------------------------------
    private CommandMenuItem getOtherConnectItem() {
        if (otherConnectItem == null) {
            otherConnectItem = new CommandMenuItem
              ("autre_connexion_epsilon-publi", this.frameRef,
               "choix_connexion", "https://publishing.example/");
        }
        return otherConnectItem;
    } // getOtherConnectItem

    // ------------------------------------------------------------
    private CommandMenuItem getModifyAccountItem() {
        if (modifyAccountItem == null) {
            // The modify and password-change items use variants of choix_connexion with the same
            // fixed address argument.
            modifyAccountItem = new CommandMenuItem
              ("modifier_attributs_user", this.frameRef,
               "choix_connexion_attributs", "https://publishing.example/");
        }
        return modifyAccountItem;
    } // getModifyAccountItem

    // ------------------------------------------------------------
    private CommandMenuItem getPasswordChangeItem() {
        if (passwordChangeItem == null) {
            passwordChangeItem = new CommandMenuItem
              ("password_change", this.frameRef,
               "choix_connexion_password", "https://publishing.example/");
        }
        return passwordChangeItem;
    } // getPasswordChangeItem

    // ------------------------------------------------------------
    private CommandMenuItem getPasswordLostItem() {
        if (passwordLostItem == null) {
            // Empty argument; the lost-password flow needs no address here.
            passwordLostItem = new CommandMenuItem
              ("password_perdu", this.frameRef, "password_perdu", "");
        }
        return passwordLostItem;
    } // getPasswordLostItem

    // ------------------------------------------------------------
    private ActionMenu getSpaceMenu() {
        // Groups: remove and duplicate, size and edit, then the four sharing items.
        if (spaceMenu == null) {
            spaceMenu = new ActionMenu ("espace_emplacement");
            spaceMenu.add(getRemoveSpaceItem());
            spaceMenu.add(getDuplicateSpaceItem());
            spaceMenu.addSeparator();
            spaceMenu.add(getSpaceSizeItem());
            spaceMenu.add(getEditSpaceItem());
            spaceMenu.addSeparator();
            spaceMenu.add(getListSharingItem());
            spaceMenu.add(getShareReadItem());
            spaceMenu.add(getShareWriteItem());
            spaceMenu.add(getShareNoneItem());
        }
        return spaceMenu;
    } // getSpaceMenu

    // ------------------------------------------------------------
    private CommandMenuItem getRemoveSpaceItem() {
        if (removeSpaceItem == null) {
            // Every item in this menu sends explorateur with an argument equal to its label
            // string.
            removeSpaceItem = new CommandMenuItem
              ("enlever_emplacement", this.frameRef,
               "explorateur", "enlever_emplacement");
        }
        return removeSpaceItem;
    } // getRemoveSpaceItem

    // ------------------------------------------------------------
    private CommandMenuItem getDuplicateSpaceItem() {
        if (duplicateSpaceItem == null) {
            duplicateSpaceItem = new CommandMenuItem
              ("dupliquer_emplacement", this.frameRef,
               "explorateur", "dupliquer_emplacement");
        }
        return duplicateSpaceItem;
    } // getDuplicateSpaceItem

    // ------------------------------------------------------------
    private CommandMenuItem getEditSpaceItem() {
        if (editSpaceItem == null) {
            editSpaceItem = new CommandMenuItem
              ("editer_espace", this.frameRef,
               "explorateur", "editer_espace");
        }
        return editSpaceItem;
    } // getEditSpaceItem

    // ------------------------------------------------------------
    private CommandMenuItem getSpaceSizeItem() {
        if (spaceSizeItem == null) {
            spaceSizeItem = new CommandMenuItem
              ("taille_espace", this.frameRef,
               "explorateur", "taille_espace");
        }
        return spaceSizeItem;
    } // getSpaceSizeItem

    // ------------------------------------------------------------
    private CommandMenuItem getListSharingItem() {
        if (listSharingItem == null) {
            listSharingItem = new CommandMenuItem
              ("lister_partage", this.frameRef,
               "explorateur", "lister_partage");
        }
        return listSharingItem;
    } // getListSharingItem

    // ------------------------------------------------------------
    private CommandMenuItem getShareReadItem() {
        if (shareReadItem == null) {
            shareReadItem = new CommandMenuItem
              ("partager_read_avec", this.frameRef,
               "explorateur", "partager_read_avec");
        }
        return shareReadItem;
    } // getShareReadItem

    // ------------------------------------------------------------
    private CommandMenuItem getShareWriteItem() {
        if (shareWriteItem == null) {
            shareWriteItem = new CommandMenuItem
              ("partager_write_avec", this.frameRef,
               "explorateur", "partager_write_avec");
        }
        return shareWriteItem;
    } // getShareWriteItem

    // ------------------------------------------------------------
    private CommandMenuItem getShareNoneItem() {
        if (shareNoneItem == null) {
            shareNoneItem = new CommandMenuItem
              ("partager_sans", this.frameRef,
               "explorateur", "partager_sans");
        }
        return shareNoneItem;
    } // getShareNoneItem

    // ------------------------------------------------------------
    private ActionMenu getUrlMenu() {
        // A one-item menu, shown only when isLegacy holds.
        if (urlMenu == null) {
            urlMenu = new ActionMenu ("URL");
            urlMenu.add(getUrlEnterItem());
        }
        return urlMenu;
    } // getUrlMenu

    // ------------------------------------------------------------
    private CommandMenuItem getUrlEnterItem() {
        if (urlEnterItem == null) {
            urlEnterItem = new CommandMenuItem
              ("entrer_url", this.frameRef, "entrer_url", "");
        }
        return urlEnterItem;
    } // getUrlEnterItem

    // ------------------------------------------------------------
    private ActionMenu getFileMenuDoc() {
        // Shown on explorer elements when AppConfig.isAutoComplete is off. Individual items also
        // follow AppConfig.hasFileAccess().
        if (fileMenuDoc == null) {
            fileMenuDoc = new ActionMenu ("fichier");
            fileMenuDoc.add(getNewDirItem());
            fileMenuDoc.addSeparator();
            fileMenuDoc.add(getEditTitleItem());
            fileMenuDoc.add(getDeleteFileItem());
            fileMenuDoc.addSeparator();
            fileMenuDoc.add(getRebuildIndexItem());
            fileMenuDoc.add(getMakeGalleryItem());
            fileMenuDoc.add(getListLocationsItem());
            // Read only on the first build, so switching developer mode later does not add or
            // remove the recovery item.
            if (AppConfig.isDeveloperMode) {
                fileMenuDoc.addSeparator();
                fileMenuDoc.add(getRecoverFileTitleItem());
            }
        }
        return fileMenuDoc;
    } // getFileMenuDoc

    // ------------------------------------------------------------
    private CommandMenuItem getListLocationsItem() {
        if (listLocationsItem == null) {
            listLocationsItem = new CommandMenuItem
              ("lister_emplacements", this.frameRef,
               "explorateur", "lister_emplacements");
        }
        return listLocationsItem;
    } // getListLocationsItem

    // ------------------------------------------------------------
    private CommandMenuItem getNewDirItem() {
        if (newDirItem == null) {
            newDirItem = new CommandMenuItem
              ("nouveau_repertoire", this.frameRef,
               "explorateur", "nouveau_repertoire");
        }
        return newDirItem;
    } // getNewDirItem

    // ------------------------------------------------------------
    private CommandMenuItem getEditTitleItem() {
        if (editTitleItem == null) {
            // The label and argument differ here: the label is modifier_titre but the argument is
            // editer_repertoire.
            editTitleItem = new CommandMenuItem
              ("modifier_titre", this.frameRef,
               "explorateur", "editer_repertoire");
        }
        return editTitleItem;
    } // getEditTitleItem

    // ------------------------------------------------------------
    private CommandMenuItem getRecoverFileTitleItem() {
        if (recoverFileTitleItem == null) {
            recoverFileTitleItem = new CommandMenuItem
              ("recuperer_titre_FICHIERS", this.frameRef,
               "explorateur", "recuperer_titre_fic");
        }
        return recoverFileTitleItem;
    } // getRecoverFileTitleItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteFileItem() {
        if (deleteFileItem == null) {
            // Deletes through explorateur with supprimer_fichier. updateMenus shows it only with
            // file access and outside legacy mode.
            deleteFileItem = new CommandMenuItem
              ("supprimer", this.frameRef,
               "explorateur", "supprimer_fichier");
        }
        return deleteFileItem;
    } // getDeleteFileItem

    // ------------------------------------------------------------
    private CommandMenuItem getRebuildIndexItem() {
        if (rebuildIndexItem == null) {
            rebuildIndexItem = new CommandMenuItem
              ("refaire_index", this.frameRef,
               "explorateur", "refaire_index");
        }
        return rebuildIndexItem;
    } // getRebuildIndexItem

    // ------------------------------------------------------------
    private CommandMenuItem getMakeGalleryItem() {
        if (makeGalleryItem == null) {
            makeGalleryItem = new CommandMenuItem
              ("faire_galerie", this.frameRef,
               "explorateur", "faire_galerie");
        }
        return makeGalleryItem;
    } // getMakeGalleryItem

    // ------------------------------------------------------------
    private ActionMenu getSendMenu() {
        // Base items first; the list-mailing block is appended only when AppConfig.isLocked was
        // true at first build.
        if (sendMenu == null) {
            sendMenu = new ActionMenu ("envoyer");
            sendMenu.add(getSendDirectItem());
            sendMenu.addSeparator();
            sendMenu.add(getCopyEmailItem());
            sendMenu.add(getCopyEmailQuestionItem());
            sendMenu.add(getCopyEmailTestItem());
            // The block has three separated groups: send and star removal, address fetching and
            // file change, then the explanation item.
            if (AppConfig.isLocked) {
                sendMenu.addSeparator();
                sendMenu.add(getSendBccItem());
                sendMenu.add(getRemoveStarStartItem());
                sendMenu.addSeparator();
                sendMenu.add(getBccAddressesItem());
                sendMenu.add(getRemoveStarLinesItem());
                sendMenu.add(getChangeBccFileItem());
                sendMenu.addSeparator();
                sendMenu.add(getExplainBccItem());
            }
        }
        return sendMenu;
    } // getSendMenu

       // ------------------------------------------------------------
    private ActionMenu getQuestionnaireMenu() {
        // Groups: header, input zones, choice types, item addition, deletion with conversion,
        // answers, then scoring and analysis.
        if (questionnaireMenu == null) {
            questionnaireMenu = new ActionMenu ("questionnaire");
            questionnaireMenu.setFocusable(false);

            questionnaireMenu.add(getInsertHeaderItem());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getInsertInputZoneItem());
            questionnaireMenu.add(getInsertMathInputZoneItem());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getInsertUniqueChoiceItem());
            questionnaireMenu.add(getInsertCheckItem());
            questionnaireMenu.add(getInsertChoiceItem());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getAddItemBeforeItem());
            questionnaireMenu.add(getAddItemAfterItem());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getDeleteItemItem());
            // The conversion submenu is nested directly after item deletion, inside the same
            // group.
            questionnaireMenu.add(getChangeChoiceMenu());

            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getInsertAnswerItem());
            questionnaireMenu.add(getInsertIdentityAnswerItem());
            questionnaireMenu.add(getInsertMultiAnswerItem());
            questionnaireMenu.add(getInsertOrAnswerItem());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getScoreExplainItem());
            questionnaireMenu.add(getCompareLevelItem());
            questionnaireMenu.add(getAnalyseItem());
        }
        return questionnaireMenu;
    } // getQuestionnaireMenu

    // ------------------------------------------------------------
    private ActionMenu getChangeChoiceMenu() {
        if (changeChoiceMenu == null) {
            // Three conversions, each sending edite with a to_ prefixed argument.
            changeChoiceMenu = new ActionMenu ("changerChoix");
            changeChoiceMenu.setName("mChangerChoix");
            changeChoiceMenu.setFocusable(false);
            changeChoiceMenu.add(getToUniqueChoiceItem());
            changeChoiceMenu.add(getToCheckChoiceItem());
            changeChoiceMenu.add(getToRadioChoiceItem());
        }
        return changeChoiceMenu;
    } // getChangeChoiceMenu

    // ------------------------------------------------------------
    private CommandMenuItem getInsertHeaderItem() {
        if (insertHeaderItem == null) {
            // The argument is a fixed insertion token passed verbatim to insere; the other
            // insertions in this menu follow the same pattern.
            insertHeaderItem = new CommandMenuItem
                    ("inserer_entete", this.frameRef,
                            "insere", "enxtxetxe");
        }
        return insertHeaderItem;
    } // getInsertHeaderItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertChoiceItem() {
        if (insertChoiceItem == null) {
            insertChoiceItem = new CommandMenuItem
                    ("inserer_choix", this.frameRef,
                            "insere", "chxoxix");
        }
        return insertChoiceItem;
    } // getInsertChoiceItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertCheckItem() {
        if (insertCheckItem == null) {
            insertCheckItem = new CommandMenuItem
                    ("inserer_choix_case", this.frameRef,
                            "insere", "chxoxixCase");
        }
        return insertCheckItem;
    } // getInsertCheckItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertUniqueChoiceItem() {
        if (insertUniqueChoiceItem == null) {
            insertUniqueChoiceItem = new CommandMenuItem
                    ("inserer_choix_unique", this.frameRef,
                            "insere", "chxoxixUnique");
        }
        return insertUniqueChoiceItem;
    } // getInsertUniqueChoiceItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddItemBeforeItem() {
        if (addItemBeforeItem == null) {
            // Same command and arguments as addLineBeforeItem in the table menu, so the frame
            // receives identical requests from either menu.
            addItemBeforeItem = new CommandMenuItem
                    ("ajout_item_avant", this.frameRef,
                            "insere", "\n", "A", true);
        }
        return addItemBeforeItem;
    } // getAddItemBeforeItem

    // ------------------------------------------------------------
    private CommandMenuItem getAddItemAfterItem() {
        if (addItemAfterItem == null) {
            // Matches addLineAfterItem's arguments exactly.
            addItemAfterItem = new CommandMenuItem
                    ("ajout_item_apres", this.frameRef,
                            "insere", "\n", "C", true);
        }
        return addItemAfterItem;
    } // getAddItemAfterItem

    // ------------------------------------------------------------
    private CommandMenuItem getDeleteItemItem() {
        if (deleteItemItem == null) {
            // Matches deleteLineItem: suppr with bs and C.
            deleteItemItem = new CommandMenuItem
                    ("suppr_item", this.frameRef,
                            "suppr", "bs", "C");
        }
        return deleteItemItem;
    } // getDeleteItemItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertAnswerItem() {
        if (insertAnswerItem == null) {
            insertAnswerItem = new CommandMenuItem
                    ("inserer_reponse", this.frameRef,
                            "insere", "rexpoxnxse");
        }
        return insertAnswerItem;
    } // getInsertAnswerItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertIdentityAnswerItem() {
        if (insertIdentityAnswerItem == null) {
            insertIdentityAnswerItem = new CommandMenuItem
                    ("inserer_reponse_identite", this.frameRef,
                            "insere", "rexpoxnxseidentite");
        }
        return insertIdentityAnswerItem;
    } // getInsertIdentityAnswerItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertMultiAnswerItem() {
        if (insertMultiAnswerItem == null) {
            insertMultiAnswerItem = new CommandMenuItem
                    ("inserer_reponse_multi", this.frameRef,
                            "insere", "rexpoxnxsesmulti");
        }
        return insertMultiAnswerItem;
    } // getInsertMultiAnswerItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertMathInputZoneItem() {
        if (insertMathInputZoneItem == null) {
            insertMathInputZoneItem = new CommandMenuItem
                    ("inserer_zone_saisie_math", this.frameRef,
                            "insere", "saisxiexmath");
        }
        return insertMathInputZoneItem;
    } // getInsertMathInputZoneItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertInputZoneItem() {
        if (insertInputZoneItem == null) {
            insertInputZoneItem = new CommandMenuItem
                    ("inserer_zone_saisie", this.frameRef,
                            "insere", "broxuxillxon");
        }
        return insertInputZoneItem;
    } // getInsertInputZoneItem

    // ------------------------------------------------------------
    private CommandMenuItem getToUniqueChoiceItem() {
        if (toUniqueChoiceItem == null) {
            toUniqueChoiceItem = new CommandMenuItem
                    ("choix_unique", this.frameRef,
                            "edite", "to_choix_unique");
        }
        return toUniqueChoiceItem;
    } // getToUniqueChoiceItem

    // ------------------------------------------------------------
    private CommandMenuItem getToCheckChoiceItem() {
        if (toCheckChoiceItem == null) {
            toCheckChoiceItem = new CommandMenuItem
                    ("choix_cases", this.frameRef,
                            "edite", "to_choix_cases");
        }
        return toCheckChoiceItem;
    } // getToCheckChoiceItem

    // ------------------------------------------------------------
    private CommandMenuItem getToRadioChoiceItem() {
        if (toRadioChoiceItem == null) {
            toRadioChoiceItem = new CommandMenuItem
                    ("choix_radios", this.frameRef,
                            "edite", "to_choix_radios");
        }
        return toRadioChoiceItem;
    } // getToRadioChoiceItem

    // ------------------------------------------------------------
    private CommandMenuItem getInsertOrAnswerItem() {
        if (insertOrAnswerItem == null) {
            insertOrAnswerItem = new CommandMenuItem
                    ("inserer_ou_reponse", this.frameRef,
                            "insere", "oxuxrxep");
        }
        return insertOrAnswerItem;
    } // getInsertOrAnswerItem

    // ------------------------------------------------------------
    private CommandMenuItem getCompareLevelItem() {
        if (compareLevelItem == null) {
            // The label and argument differ: nivComparaisonExpli is the label, and nivComparaison
            // is sent.
            compareLevelItem = new CommandMenuItem
              ("nivComparaisonExpli", this.frameRef,
               "edite", "nivComparaison");
        }
        return compareLevelItem;
    } // getCompareLevelItem

    // ------------------------------------------------------------
    private CommandMenuItem getScoreExplainItem() {
        if (scoreExplainItem == null) {
            scoreExplainItem = new CommandMenuItem
              ("scoreExplication", this.frameRef,
               "edite", "scoreExplication");
        }
        return scoreExplainItem;
    } // getScoreExplainItem

    // ------------------------------------------------------------
    private CommandMenuItem getAnalyseItem() {
        if (analyseItem == null) {
            // The shortcut is part of the label string.
            analyseItem = new CommandMenuItem
              ("analyseReponse¤  ¤Shift+Ctrl+A", this.frameRef,
               "edite", "analyseReponse");
        }
        return analyseItem;
    } // getAnalyseItem

    // ------------------------------------------------------------
    private ActionMenu getResultMenu() {
        // updateMenus shows it for documents that are neither writable nor in read mode.
        // updateEnabledState enables it only inside a principal tag.
        if (resultMenu == null) {
            resultMenu = new ActionMenu ("resultat");
            resultMenu.add(getScoreItem());
            resultMenu.add(getResultItem());
            resultMenu.add(getResetItem());
            resultMenu.add(getCorrectItem());
        }
        return resultMenu;
    } // getResultMenu

    // ------------------------------------------------------------
    private CommandMenuItem getScoreItem() {
        if (scoreItem == null) {
            // Shown only when AppConfig.isWaiting is set.
            scoreItem = new CommandMenuItem
              ("score", this.frameRef, "resultat","score");
        }
        return scoreItem;
    } // getScoreItem

    // ------------------------------------------------------------
    private CommandMenuItem getResultItem() {
        if (resultItem == null) {
            // Hidden once the result is shown or while the rules report waiting.
            resultItem = new CommandMenuItem
              ("resultat",
               this.frameRef, "resultat", "resultat");
        }
        return resultItem;
    } // getResultItem

    private CommandMenuItem getCorrectItem() {
        if (correctItem == null) {
            correctItem = new CommandMenuItem
              ("corriger",
               this.frameRef, "resultat", "corriger");
        }
        return correctItem;
    } // getCorrectItem

    private CommandMenuItem getResetItem() {
        if (resetItem == null) {
            resetItem = new CommandMenuItem
              ("reset", this.frameRef, "resultat", "reset");
        }
        return resetItem;
    } // getResetItem

    // ------------------------------------------------------------
    private void updateEnabledState(EditorBlock context) {
        // Sets enabled state only, separately from the visibility decided in updateMenus. An item
        // is usable only when both allow it.
        boolean hasSecondaryLogin =
            app.calc.AppConfig.hasSecondaryLogin();
        // True only when context.level is exactly 10. It disables web opening and the connection
        // item.
        boolean atToplevel = context.level == 10;
        boolean inPrincipal = context.tagName.equals("principal");
        // Requires both the principal tag and level 0. For example, a principal block at level 1
        // can still use editing and style, but not save or the parameter and meta items.
        boolean inTopPrincipal = inPrincipal && context.level == 0;
        boolean atAccueil = context.elementName.equals("accueil");

        this.saveItem.setEnabled(inTopPrincipal);
        this.importImageItem.setEnabled(inPrincipal);
        this.editionMenu.setEnabled(inPrincipal);
        this.styleMenu.setEnabled(inPrincipal);
        // Zoom is also usable on the home element, which is not a principal tag.
        this.zoomMenu.setEnabled(inPrincipal || atAccueil);
        // Inside a principal tag, an unnamed block is checked on its caption and a named one on
        // its hint. For example, name empty and caption a.html gives false, while name x with hint
        // a.txt gives true.
        this.questionnaireMenu.setEnabled(inPrincipal
            && (context.name.isEmpty() && !context.caption.endsWith(".html")
            || !context.name.isEmpty() && !context.hint.endsWith(".html")));
        this.resultMenu.setEnabled(inPrincipal);
        // Remove requires AppConfig.isAutoComplete and at least two configuration settings, since
        // Cell.length must exceed 1. Duplicate needs only the flag.
        this.removeSpaceItem.setEnabled(
            app.calc.AppConfig.isAutoComplete
            && Cell.length(app.calc.AppConfig.configSettings) > 1);
        this.duplicateSpaceItem.setEnabled(app.calc.AppConfig.isAutoComplete);
        this.linkMenu.setEnabled(inPrincipal);
        this.sendMenu.setEnabled(inPrincipal);
        // Web open and the connect item are disabled only at level 10.
        this.webOpenItem.setEnabled(!atToplevel);
        this.epsilonConnectItem.setEnabled(!atToplevel);
        // The three write variants need a secondary login and level 0, regardless of tag.
        this.webWriteAsItem.setEnabled(hasSecondaryLogin && context.level == 0);
        this.webWriteQuestionItem.setEnabled(hasSecondaryLogin && context.level == 0);
        this.webWriteTestItem.setEnabled(hasSecondaryLogin && context.level == 0);
        // These four items are dereferenced without null checks, so they rely on the constructor
        // having built the options and edition menus.
        this.editParamItem.setEnabled(inTopPrincipal);
        this.noEditParamItem.setEnabled(inTopPrincipal);
        this.showMetaItem.setEnabled(inTopPrincipal);
        this.insertMetaItem.setEnabled(inTopPrincipal);
    } // updateEnabledState

    // ------------------------------------------------------------
    public void updateMenus(EditorBlock context) {
        // Runs first, so the zoom selection is refreshed even for contexts where the zoom menu
        // ends up hidden.
        selectZoom(context);
        // These flags come from the EditorBlock and drive the visibility of everything below.
        boolean isRootEditable = context.isRootEditable();
        boolean isExpression = context.isBlockElement();
        boolean isList = context.isListElement();
        boolean isTabular = context.isTableElement();
        boolean isDocument = context.elementName.equals("document");
        // A quiz here is a document whose rules allow writing. It gates the questionnaire menu,
        // the parameter items, the citation items and the meta items.
        boolean isQuiz = isDocument && context.rules.writeEnabled;
        boolean isHome = context.elementName.equals("accueil");
        boolean isChoice = ( context.elementName.equals("choix")
                          || context.elementName.equals("choixGen"));
        // Editable covers the document element and any element whose name starts with meta-. For
        // example, meta-doc qualifies, which is what showMetaItem opens.
        boolean isEditable = ( isDocument
                            || context.elementName.startsWith("meta-"));
        boolean isExplorer = context.elementName.equals("explorateur");
        // True only on explorer elements when AppConfig.isLegacyMode is off. It gates the
        // connection, space and URL menus together.
        boolean isLegacy = isExplorer && !app.calc.AppConfig.isLegacyMode;
        boolean hasSecondaryLogin = app.calc.AppConfig.hasSecondaryLogin();
        // Calls the same method as isList, so both flags always hold the same value.
        boolean isForumList = context.isListElement();
        // Edition, style, options and help share the rule of editable and not tabular. Zoom also
        // allows the home element.
        this.editionMenu.setVisible(!isTabular && isEditable);
        this.styleMenu.setVisible(!isTabular && isEditable);
        this.zoomMenu.setVisible((isEditable || isHome) && !isTabular);

        // Rebuilds the language entries before the menu is shown. For other contexts the menu is
        // hidden and left as it was.
        if (isDocument || isHome) updateLanguageMenu();
        this.langMenu.setVisible(isDocument || isHome);

        // Overridden near the end by a stricter rule that also needs a non-tabular context and
        // writing enabled. The later call decides.
        this.tableMenu.setVisible(isDocument);
        this.forumMenu.setVisible(isForumList && !isHome);

        // The web menu needs an editable root on a document element; items inside have their own
        // rules.
        this.webMenu.setVisible(isRootEditable && isDocument);
        this.connectionMenu.setVisible(isLegacy);
        this.spaceMenu.setVisible(isLegacy);
        // Depends on AppConfig.isAutoComplete rather than isLegacyMode, unlike the three isLegacy
        // menus.
        this.fileMenuDoc.setVisible(isExplorer && !app.calc.AppConfig.isAutoComplete);
        this.urlMenu.setVisible(isLegacy);
        this.optionsMenu.setVisible(!isTabular && isEditable);
        this.helpMenu.setVisible(!isTabular && isEditable);
        this.translationMenu.setVisible(context.elementName.equals("traduction"));
        // For example, counter 0 shows load and new, counter 1 shows save, merge and stats, and
        // counter 2 hides all five. findItem is not affected.
        this.loadTranslationItem.setVisible(
                Translator.counter == 0);
        this.newTranslationItem.setVisible(
                Translator.counter == 0);
        this.saveTranslationItem.setVisible(
                Translator.counter == 1);
        this.mergeTranslationItem.setVisible(
                Translator.counter == 1);
        this.statsItem.setVisible(
                Translator.counter == 1);

        // Four context flags are derived from the rules and the frame, and are reused by many
        // items below.
        boolean isXmlSelected = context.rules.writeEnabled;
        boolean isClipboardReady = context.rules.isFieldOneSet();
        // Requires writing enabled and an answer or header label attribute on context.current. It
        // switches between the question and plain variants of the write and copy items.
        boolean isQuestionReady = context.rules.writeEnabled &&
           (MathNode.getAttributeNode(context.current, (Object) LabelKeys.labelWithAnswer) != null ||
            MathNode.getAttributeNode(context.current, (Object) LabelKeys.labelWithHeader) != null);
        // Asks the frame's current context whether it is busy. While it is, the questionnaire menu
        // and most parameter items stay hidden.
        boolean hasMacroElement  = this.frameRef.getContext().isBusy();
        boolean isCursorReady = context.nextCursor != null;
        // Read only by showDocParamsItem, together with a cursor and a context that is not busy.
        boolean isCalcReady = CalcResolver.hasSpacing(context);

        // The questionnaire menu needs an editable root, a quiz and a context that is not busy.
        this.questionnaireMenu.setVisible(isRootEditable && isQuiz &&
           !hasMacroElement);
        // For example, a document in neither write nor read mode shows results; turning either
        // mode on hides the menu.
        if (this.resultMenu != null)
            this.resultMenu.setVisible(isDocument &&
               !context.rules.writeEnabled && !context.rules.readMode);
        if (this.scoreItem != null)
            this.scoreItem.setVisible(app.calc.AppConfig.isWaiting);
        if (this.resultItem != null)
            this.resultItem.setVisible(!context.rules.resultShown
            && !context.rules.waiting);
        if (this.fileMenu != null) {
            // Only for non-list documents where rules field three or four is set, or clipboard
            // field one is set. Items inside are set even when the menu itself ends up hidden.
            this.fileMenu.setVisible(!isList && isDocument &&
                (context.rules.isFieldThreeSet() || context.rules.isFieldFourSet() || isClipboardReady));
            this.favoritesMenu.setVisible(isRootEditable);
            this.favoriteDirsMenu.setVisible(isRootEditable);
            this.addFavoriteItem.setVisible(isRootEditable);
            this.removeFavoriteItem.setVisible(isRootEditable);
            // Recents disappear inside block expressions, while favourites follow isRootEditable.
            this.recentFilesMenu.setVisible(!isExpression);
            this.recentDirsMenu.setVisible(!isExpression);
            this.newMenu.setVisible(isRootEditable);
            this.openItem.setVisible(!isExpression && context.rules.isFieldFourSet());
            this.closeItem.setVisible(isRootEditable);
            // The main save items need an editable root and clipboard field one; save also needs
            // field five.
            boolean canEdit = isRootEditable && isClipboardReady;
            this.saveItem.setVisible(canEdit && context.rules.isFieldFiveSet());
            this.saveAsItem.setVisible(canEdit);
            // The negated root check makes this item exclusive with saveAsItem, so at most one of
            // the two save-as entries is visible.
            this.saveCopyItem.setVisible(!isRootEditable && isClipboardReady);
            this.saveCopyHtmlItem.setVisible(isTabular);
            // Question mode needs canEdit, a context that is not read-only, and writing enabled.
            // Test mode only needs canEdit and isQuestionReady.
            this.saveQuestionModeItem.setVisible(canEdit && !context.isReadOnly()
                && context.rules.writeEnabled);
            this.saveTestModeItem.setVisible(canEdit && isQuestionReady);
            // HTML export is blocked for locked, pinned or question-ready contexts. For example, a
            // pinned document that otherwise meets canEdit still hides both HTML items.
            boolean canExportHtml = canEdit && !context.locked && !context.pinned && !isQuestionReady;
            this.saveAsHtmlItem.setVisible(canExportHtml);
            this.exportHtmlItem.setVisible(canExportHtml);
            if (this.importImageItem != null)
                this.importImageItem.setVisible((isRootEditable || isExpression) && isXmlSelected);
        }
        // Hidden only in kiosk mode while the context is busy; in every other combination it stays
        // visible.
        if (this.paramsTableItem != null)
            this.paramsTableItem.setVisible(!app.calc.AppConfig.isKioskMode || !hasMacroElement);
        // The two show-parameter items are exact opposites on isCursorReady, so exactly one of
        // them is visible.
        if (this.showParamsItem != null)
            this.showParamsItem.setVisible(isCursorReady);
        if (this.showAppParamsItem != null)
            this.showAppParamsItem.setVisible(!isCursorReady);
        if (this.showDocParamsItem != null)
            this.showDocParamsItem.setVisible(isCalcReady && isCursorReady && !hasMacroElement);
        // Document-wide editing needs a quiz with no cursor and no busy context; per-item editing
        // below needs a cursor.
        if (this.editDocParamsItem != null)
            this.editDocParamsItem.setVisible(isQuiz && !isCursorReady && !hasMacroElement);
        if (this.editDocParamsFileItem != null)
            this.editDocParamsFileItem.setVisible(isQuiz && !isCursorReady && !hasMacroElement);
        // The edit, no-edit and save-parameters items share this single rule.
        boolean canEditParams = isQuiz && isCursorReady && !hasMacroElement;
        if (this.editParamItem != null)
            this.editParamItem.setVisible(canEditParams);
        if (this.noEditParamItem != null)
            this.noEditParamItem.setVisible(canEditParams);
        if (this.saveDocParamsItem != null)
            this.saveDocParamsItem.setVisible(canEditParams);
        // Both meta items are hidden in kiosk mode and outside quizzes.
        if (this.showMetaItem != null)
            this.showMetaItem.setVisible(!app.calc.AppConfig.isKioskMode && isQuiz);
        if (this.insertMetaItem != null)
            this.insertMetaItem.setVisible(!app.calc.AppConfig.isKioskMode && isQuiz);
        if (this.editMenuItems != null)
            this.editMenuItems.setVisible(isDocument && context.rules.isEditable());
        // Undo, redo, cut, both pastes, separate and hide-quiz all follow rules.writeEnabled.
        if (this.undoItem != null)
            this.undoItem.setVisible(isXmlSelected);
        if (this.redoItem != null)
            this.redoItem.setVisible(isXmlSelected);
        if (this.refreshItem != null)
            this.refreshItem.setVisible(!app.calc.AppConfig.isAutoRefresh);
        if (this.cutItem != null)
            this.cutItem.setVisible(isXmlSelected);
        if (this.pasteItem != null)
            this.pasteItem.setVisible(isXmlSelected);
        if (this.pasteNoMefItem != null)
            this.pasteNoMefItem.setVisible(isXmlSelected);
        // The test copy needs a question-ready context; the other copy items keep their
        // visibility.
        if (this.copyTestItem != null)
            this.copyTestItem.setVisible(isQuestionReady);
        if (this.separateItem != null)
            this.separateItem.setVisible(isXmlSelected);
        if (this.hideQuizItem != null)
            this.hideQuizItem.setVisible(isXmlSelected);
        // Quote level items show only for quizzes.
        if (this.citeMoreItem != null)
            this.citeMoreItem.setVisible(isQuiz);
        if (this.citeLessItem != null)
            this.citeLessItem.setVisible(isQuiz);
        if (this.searchItem != null)
            this.searchItem.setVisible(context.rules.writeEnabled && !isExpression);
        // Web browsing, favourites and recents need an editable root and a secondary login.
        boolean showWebItems = isRootEditable && app.calc.AppConfig.hasSecondaryLogin();
        if (this.linkMenu != null)
            this.linkMenu.setVisible(!isTabular && isEditable && isClipboardReady);
        // Hidden once a secondary login exists, so connecting replaces these items with the write
        // items.
        if (this.epsilonConnectItem != null)
            this.epsilonConnectItem.setVisible(!hasSecondaryLogin);
        if (this.createAccountItem != null)
            this.createAccountItem.setVisible(!hasSecondaryLogin);
        if (this.webOpenItem != null)
            this.webOpenItem.setVisible(showWebItems);
        if (this.enterUrlItem != null)
            this.enterUrlItem.setVisible(showWebItems);
        if (this.favoritesWebMenu != null)
            this.favoritesWebMenu.setVisible(showWebItems);
        if (this.webFavoriteAddItem != null)
            this.webFavoriteAddItem.setVisible(showWebItems);
        if (this.webFavoriteRemoveItem != null)
            this.webFavoriteRemoveItem.setVisible(showWebItems);
        if (this.recentFilesWebMenu != null)
            this.recentFilesWebMenu.setVisible(showWebItems);
        // Always hidden; triggerSave(true) is how it is reached.
        if (this.webWriteItem != null)
            this.webWriteItem.setVisible(false);
        // The write items need a login, clipboard field one and writing enabled. Document writes
        // additionally need a context that is not read-only.
        boolean canWebWrite = hasSecondaryLogin && isClipboardReady && context.rules.writeEnabled;
        if (this.webWriteTetrisItem != null)
            this.webWriteTetrisItem.setVisible(canWebWrite && context.locked);
        if (this.webWriteAplusixItem != null)
            this.webWriteAplusixItem.setVisible(canWebWrite && context.pinned);
        boolean canWebWriteDoc = canWebWrite && !context.isReadOnly();
        // The plain, read-only and HTML write items show when the context is not question-ready;
        // the question and test writes show only when it is.
        if (this.webWriteAsItem != null)
            this.webWriteAsItem.setVisible(canWebWriteDoc && !isQuestionReady);
        if (this.webWriteReadonlyItem != null)
            this.webWriteReadonlyItem.setVisible(canWebWriteDoc && !isQuestionReady);
        if (this.webWriteAsHtmlItem != null)
            this.webWriteAsHtmlItem.setVisible(canWebWriteDoc && !isQuestionReady);
        if (this.webWriteQuestionItem != null)
            this.webWriteQuestionItem.setVisible(canWebWriteDoc && isQuestionReady);
        if (this.webWriteTestItem != null)
            this.webWriteTestItem.setVisible(canWebWriteDoc && isQuestionReady);
        // File management items need file access; all except new directory are also hidden in
        // legacy mode.
        boolean hasFileAccess = app.calc.AppConfig.hasFileAccess();
        if (this.newDirItem != null)
            this.newDirItem.setVisible(hasFileAccess);
        if (this.editTitleItem != null)
            this.editTitleItem.setVisible(hasFileAccess && !app.calc.AppConfig.isLegacyMode);
        if (this.deleteFileItem != null)
            this.deleteFileItem.setVisible(hasFileAccess && !app.calc.AppConfig.isLegacyMode);
        if (this.rebuildIndexItem != null)
            this.rebuildIndexItem.setVisible(hasFileAccess && !app.calc.AppConfig.isLegacyMode);
        // Both items are set visible on every update.
        if (this.sendDirectItem != null)
            this.sendDirectItem.setVisible(true);
        if (this.copyEmailItem != null)
            this.copyEmailItem.setVisible(true);
        if (this.copyEmailTestItem != null)
            this.copyEmailTestItem.setVisible(isQuestionReady);
        // This overrides the earlier setting on the same menu and is the final one: a document,
        // not tabular, with writing enabled.
        if (this.tableMenu != null)
            this.tableMenu.setVisible(!isTabular && isDocument && isXmlSelected);
        // Send also needs a non-list document and rules field six.
        if (this.sendMenu != null)
            this.sendMenu.setVisible(!isList && !isTabular && isDocument && context.rules.isFieldSixSet());
        // Hidden whenever there is a cursor or the context is busy.
        if (this.devExamplesItem != null)
            this.devExamplesItem.setVisible(!isCursorReady && !hasMacroElement);
        if (this.testMenu != null)
            this.testMenu.setVisible(app.calc.AppConfig.isDeveloperMode);
        // Hidden on every update.
        if (this.documentMenu != null)
            this.documentMenu.setVisible(false);
        // Shown only outside documents, choice elements and block expressions.
        if (this.closeUpdateMenu != null)
            this.closeUpdateMenu.setVisible(!isDocument && !isChoice && !isExpression);
        // Both publishing help items require an editable root.
        if (this.manualTutorialItem != null)
            this.manualTutorialItem.setVisible(isRootEditable);
        if (this.creativeCommonsItem != null)
            this.creativeCommonsItem.setVisible(isRootEditable);
        // Runs after every visibility decision. It changes only enabled state, so it never undoes
        // the settings above.
        this.updateEnabledState(context);
    } // updateMenus

    // ------------------------------------------------------------
    public void refresh() {
    } // refresh

    // ------------------------------------------------------------
    private ActionMenu getTranslationMenuItems() {
        // updateMenus shows this menu only on the traduction element. Five of its items also
        // follow Translator.counter.
        if (translationMenu == null) {
            translationMenu = new ActionMenu ("traduction");
            translationMenu.add(getLoadTranslationItem());
            translationMenu.add(getNewTranslationItem());
            translationMenu.add(getSaveTranslationItem());
            translationMenu.add(getMergeTranslationItem());
            translationMenu.add(getFindItem());
            translationMenu.add(getStatsItem());
        }
        return translationMenu;
    } // getTranslationMenuItems

    // ------------------------------------------------------------
    private CommandMenuItem getLoadTranslationItem() {
        if (loadTranslationItem == null) {
            // The four changelangue arguments here start with a digit; they are passed through
            // unchanged.
            loadTranslationItem = new CommandMenuItem
              ("Load translation", this.frameRef,
               "changelangue","2_charger_traduc");
        }
        return loadTranslationItem;
    } // getLoadTranslationItem

    // ------------------------------------------------------------
    private CommandMenuItem getNewTranslationItem() {
        if (newTranslationItem == null) {
            newTranslationItem = new CommandMenuItem
              ("New translation", this.frameRef, "changelangue", "2_nouveau");
        }
        return newTranslationItem;
    } // getNewTranslationItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveTranslationItem() {
        if (saveTranslationItem == null) {
            saveTranslationItem = new CommandMenuItem
              ("Save translation", this.frameRef,
               "changelangue", "4_enreg_traduc");
        }
        return saveTranslationItem;
    } // getSaveTranslationItem

    // ------------------------------------------------------------
    private CommandMenuItem getMergeTranslationItem() {
        if (mergeTranslationItem == null) {
            mergeTranslationItem = new CommandMenuItem
              ("Merge a file of translated texts", this.frameRef,
               "changelangue", "6_merge_traduc");
        }
        return mergeTranslationItem;
    } // getMergeTranslationItem

    // ------------------------------------------------------------
    private CommandMenuItem getFindItem() {
        if (findItem == null) {
            // Separate instance from searchItem with the same command and icon, since a Swing
            // component has only one parent.
            findItem = new CommandMenuItem
              ("rechercher", this.frameRef,
               "rechercher", "");
            findItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/edit-find.png")));
        }
        return findItem;
    } // getFindItem

    // ------------------------------------------------------------
    private CommandMenuItem getStatsItem() {
        if (statsItem == null) {
            // Visible only while Translator.counter is 1.
            statsItem = new CommandMenuItem
              ("Statistics", this.frameRef, "changelangue","5_stats");
        }
        return statsItem;
    } // getStatsItem

    // ------------------------------------------------------------
    private ActionMenu getCloseUpdateMenu() {
        // Holds only the second close item; shown outside documents, choices and expressions.
        if (closeUpdateMenu == null) {
            closeUpdateMenu = new ActionMenu ("fermer_maj");
            closeUpdateMenu.add(getCloseItemUpd());
        }
        return closeUpdateMenu;
    } // getCloseUpdateMenu

    private CommandMenuItem getCloseItemUpd() {
        if (closeItemUpd == null) {
            closeItemUpd = new CommandMenuItem("fermer", this.frameRef,
                                               "fermer", "");
        }
        return closeItemUpd;
    } // getCloseItemUpd

    // ------------------------------------------------------------
    private ActionMenu getDocumentMenu() {
        if (documentMenu == null) {
            // Built empty and never filled here; updateMenus keeps it hidden.
            documentMenu = new ActionMenu ("Document");
        }
        return documentMenu;
    } // getDocumentMenu

    // ------------------------------------------------------------
    private ActionMenu getHelpMenu(MathNode root) {
        // Groups: about, the examples, development examples, then manuals and licence. A trailing
        // separator closes the menu.
        if (helpMenu == null) {
            helpMenu = new ActionMenu ("aide");
            // The root decides which of the two about items is created; see getAboutItem.
            helpMenu.add(getAboutItem(root));
            helpMenu.addSeparator();
            helpMenu.add(getOperatorsItem());
            helpMenu.add(getExamplesElemItem());
            helpMenu.add(getOtherExamplesItem());
            helpMenu.addSeparator();
            helpMenu.add(getDevExamplesItem());
            helpMenu.addSeparator();
            helpMenu.add(getManualItem());
            helpMenu.add(getTutorialItem());
            helpMenu.add(getManualTutorialItem());
            helpMenu.add(getCreativeCommonsItem());
            helpMenu.addSeparator();
        }
        return helpMenu;
    } // getHelpMenu

    // ------------------------------------------------------------
    private CommandMenuItem getOperatorsItem() {
        if (operatorsItem == null) {
            // The three example items send exemples with short codes passed unchanged.
            operatorsItem = new CommandMenuItem
              ("operateurs_commandes", this.frameRef,
               "exemples", "com");
        }
        return operatorsItem;
    } // getOperatorsItem

    // ------------------------------------------------------------
    private CommandMenuItem getExamplesElemItem() {
        if (examplesElemItem == null) {
            examplesElemItem = new CommandMenuItem
              ("exemples_elementaires", this.frameRef,
               "exemples", "elem");
        }
        return examplesElemItem;
    } // getExamplesElemItem

    // ------------------------------------------------------------
    private CommandMenuItem getOtherExamplesItem() {
        if (otherExamplesItem == null) {
            otherExamplesItem = new CommandMenuItem
              ("autres_exemples", this.frameRef,
               "exemples", "autres");
        }
        return otherExamplesItem;
    } // getOtherExamplesItem

    private CommandMenuItem getDevExamplesItem() {
        if (devExamplesItem == null) {
            // Uses editer_params like the options items rather than exemples. updateMenus hides it
            // when there is a cursor or the context is busy.
            devExamplesItem = new CommandMenuItem
                              ("exemples_dev_reduction",
                               this.frameRef,
                               "editer_params","exemples-dev");
            devExamplesItem.setName("mExemplesDvpt");
            devExamplesItem.setFocusable(false);
        }
        return devExamplesItem;
    } // getDevExamplesItem


    // ------------------------------------------------------------
    private CommandMenuItem getManualItem() {
        if (manualItem == null) {
            // The four link items send lanceUrl with an argument equal to their label string.
            manualItem = new CommandMenuItem
              ("manuel", this.frameRef,
               "lanceUrl", "manuel");
        }
        return manualItem;
    } // getManualItem

    // ------------------------------------------------------------
    private CommandMenuItem getTutorialItem() {
        if (tutorialItem == null) {
            tutorialItem = new CommandMenuItem
              ("tutoriel", this.frameRef,
               "lanceUrl", "tutoriel");
        }
        return tutorialItem;
    } // getTutorialItem

     // ------------------------------------------------------------
    private CommandMenuItem getManualTutorialItem() {
        if (manualTutorialItem == null) {
            manualTutorialItem = new CommandMenuItem
              ("manuel_tutoriel_publi", this.frameRef,
               "lanceUrl", "manuel_tutoriel_publi");
        }
        return manualTutorialItem;
    } // getManualTutorialItem

    // ------------------------------------------------------------
    private CommandMenuItem getCreativeCommonsItem() {
        if (creativeCommonsItem == null) {
            creativeCommonsItem = new CommandMenuItem
              ("creative_commons", this.frameRef,
               "lanceUrl", "creative_commons");
        }
        return creativeCommonsItem;
    } // getCreativeCommonsItem

    // ------------------------------------------------------------
    private CommandMenuItem getAboutItem(MathNode root) {
        if (aboutItem == null) {
            // The root's accueil attribute is compared with == against LabelKeys.labelTrue, so it
            // must be that exact object. Kiosk mode always gives the about variant.
            if (MathNode.getAttributeNode(root,"accueil") ==
                LabelKeys.labelTrue  && !app.calc.AppConfig.isKioskMode) {
                // Home variant: home icon and an empty argument under message_accueil.
                aboutItem = new CommandMenuItem
                  ("accueil", this.frameRef,
                  "message_accueil", "");
                aboutItem.setIcon(new ImageIcon(
                    MainMenuBar.class.getResource("/com/aristod/ressources/appicons/home.png")));
            } else {
                // About variant: same command, argument a_propos, no icon.
                aboutItem = new CommandMenuItem
                  ("apropos", this.frameRef,
                   "message_accueil", "a_propos");
            }
        }
        return aboutItem;
    } // getAboutItem

    // ------------------------------------------------------------
    private CommandMenuItem getShowParamsDocItem() {
        if (showParamsItem == null) {
            // The four show items differ only in the letter between the pipes: C here, then A, T
            // and D.
            showParamsItem = new CommandMenuItem
                    ("voir_parametres_en_cours", this.frameRef,
                    "editer_params","param-show|C|");
            showParamsItem.setName("mAfficherParams");
            showParamsItem.setFocusable(false);
        }
        return showParamsItem;
    } // getShowParamsDocItem

    // ------------------------------------------------------------
    private CommandMenuItem getShowAppParamsItem() {
        if (showAppParamsItem == null) {
            showAppParamsItem = new CommandMenuItem
                    ("voir_parametres_appli", this.frameRef,
                    "editer_params","param-show|A|");
            showAppParamsItem.setName("mAfficherParamsAppli");
            showAppParamsItem.setFocusable(false);
        }
        return showAppParamsItem;
    } // getShowAppParamsItem

    // ------------------------------------------------------------
    private CommandMenuItem getParamsTableItem() {
        if (paramsTableItem == null) {
            paramsTableItem = new CommandMenuItem
                ("tableau_des_parametres", this.frameRef,
                 "editer_params","param-show|T|");
            paramsTableItem.setName("mAfficherTableauParams");
            paramsTableItem.setFocusable(false);
        }
        return paramsTableItem;
    } // getParamsTableItem

    // ------------------------------------------------------------
    private CommandMenuItem getShowDocParamsItem() {
        if (showDocParamsItem == null) {
            showDocParamsItem = new CommandMenuItem
               ("voir_parametres_doc", this.frameRef,
                "editer_params","param-show|D|");
            showDocParamsItem.setName("mAfficherParamsDoc");
            showDocParamsItem.setFocusable(false);
        }
        return showDocParamsItem;
    } // getShowDocParamsItem

    // ------------------------------------------------------------
    private CommandMenuItem getEditParamItem() {
        if (editParamItem == null) {
            // Same command and argument as editDocParamsItem. This one shows with a cursor, the
            // other without, and only this one is named and disabled outside the top principal
            // level.
            editParamItem = new CommandMenuItem
               ("modifier_parametrer_doc", this.frameRef,
                "editer_params","param-edit|D|1|");
            editParamItem.setName("mModifierParam");
            editParamItem.setFocusable(false);
        }
        return editParamItem;
    } // getEditParamItem

    // ------------------------------------------------------------
    private CommandMenuItem getEditDocParamsItem() {
        if (editDocParamsItem == null) {
            editDocParamsItem = new CommandMenuItem
                ("parametrer_doc", this.frameRef,
                 "editer_params", "param-edit|D|1|");
            editDocParamsItem.setFocusable(false);
        }
        return editDocParamsItem;
    } // getEditDocParamsItem

    // ------------------------------------------------------------
    private CommandMenuItem getEditDocParamsFileItem() {
        if (editDocParamsFileItem == null) {
            // The pipes are in the command name itself, readfileparam|D|, and the argument is ?.
            editDocParamsFileItem = new CommandMenuItem
                ("parametrer_doc¤:¤avec_fichier¤",
                 this.frameRef,
                 "readfileparam|D|", "?");
            editDocParamsFileItem.setFocusable(false);
        }
        return editDocParamsFileItem;
    } // getEditDocParamsFileItem

    // ------------------------------------------------------------
    private CommandMenuItem getNoEditParamItem() {
        if (noEditParamItem == null) {
            // Enabled only at the top principal level, like editParamItem.
            noEditParamItem = new CommandMenuItem
               ("ne_pas_parametrer_doc", this.frameRef,
                "editer_params","param-non");
            noEditParamItem.setName("mNePasParametrerDoc");
            noEditParamItem.setFocusable(false);
        }
        return noEditParamItem;
    } // getNoEditParamItem

    // ------------------------------------------------------------
    private CommandMenuItem getSaveDocParamsItem() {
        if (saveDocParamsItem == null) {
            // Uses writefileAs with params_doc in the first pipe-separated field.
            saveDocParamsItem = new CommandMenuItem
              ("enregistrer_params_doc¤...", this.frameRef,
               "writefileAs", "params_doc|eplw|?");
            saveDocParamsItem.setIcon(new ImageIcon(
                MainMenuBar.class.getResource("/com/aristod/ressources/appicons/save-as.png")));
        }
        return saveDocParamsItem;
    } // getSaveDocParamsItem

    // ------------------------------------------------------------
    private ActionMenu getOptionsMenu() {
       // Groups: parameter table, current and app parameters, document parameters, the four popup
       // toggles, then the LaTeX toggle.
       if (optionsMenu == null) {
          optionsMenu = new ActionMenu("options");
          optionsMenu.setName("mOptions");
          optionsMenu.setFocusable(false);
          optionsMenu.add(getParamsTableItem());
          optionsMenu.addSeparator();
          optionsMenu.add(getShowParamsDocItem());
          optionsMenu.add(getShowAppParamsItem());
          optionsMenu.addSeparator();
          optionsMenu.add(getShowDocParamsItem());
          optionsMenu.add(getEditDocParamsItem());
          optionsMenu.add(getEditDocParamsFileItem());
          optionsMenu.add(getEditParamItem());
          optionsMenu.add(getNoEditParamItem());
          optionsMenu.add(getSaveDocParamsItem());
          optionsMenu.addSeparator();
          // These toggles carry no fixed icon; updatePopupIcons marks the active ones.
          optionsMenu.add(getPopupSuitItem());
          optionsMenu.add(getPopupValidationItem());
          optionsMenu.add(getPopupAltItem());
          optionsMenu.add(getPopupNoAltItem());
          optionsMenu.addSeparator();
          optionsMenu.add(getLatexUnknownItem());
      }
      return optionsMenu;
    } // getOptionsMenu

    // ------------------------------------------------------------
    public void updatePopupIcons (EditorBlock context) {
        // Each item gets the checked icon when its Preferences flag is on and no icon otherwise.
        // The fields must exist, which the constructor guarantees through getOptionsMenu.
        popupSuitItem.setIcon(getCheckedIcon(Preferences.popupFollowsHover));
        popupAltItem.setIcon(getCheckedIcon(Preferences.popupWithAlt));
        // The inverse of the line above, so exactly one of the two alt items is checked at any
        // time.
        popupNoAltItem.setIcon(getCheckedIcon(!Preferences.popupWithAlt));
        popupValidationItem.setIcon(getCheckedIcon(Preferences.popupWithValidation));
        latexUnknownItem.setIcon(getCheckedIcon(Preferences.showUnknownLatex));
    } // updatePopupIcons

    // ------------------------------------------------------------
    private CommandMenuItem getPopupSuitItem() {
        if (popupSuitItem == null) {
            // All five toggle items send options with an argument equal to their label string.
            popupSuitItem = new CommandMenuItem
              ("popup_suit_survol", this.frameRef,
               "options", "popup_suit_survol");
        }
        return popupSuitItem;
    } // getPopupSuitItem

    // ------------------------------------------------------------
    private CommandMenuItem getPopupAltItem() {
        if (popupAltItem == null) {
            popupAltItem = new CommandMenuItem
              ("popup_avec_alt", this.frameRef,
               "options", "popup_avec_alt");
        }
        return popupAltItem;
    } // getPopupAltItem

    // ------------------------------------------------------------
    private CommandMenuItem getPopupNoAltItem() {
        if (popupNoAltItem == null) {
            popupNoAltItem = new CommandMenuItem
              ("popup_sans_alt", this.frameRef,
               "options", "popup_sans_alt");
        }
        return popupNoAltItem;
    } // getPopupNoAltItem

    // ------------------------------------------------------------
    private CommandMenuItem getPopupValidationItem() {
        if (popupValidationItem == null) {
            popupValidationItem = new CommandMenuItem
              ("popup_avec_validation", this.frameRef,
               "options", "popup_avec_validation");
        }
        return popupValidationItem;
    } // getPopupValidationItem

    // ------------------------------------------------------------
    private CommandMenuItem getLatexUnknownItem() {
        if (latexUnknownItem == null) {
            latexUnknownItem = new CommandMenuItem
              ("affi_latex_inconnu", this.frameRef,
               "options", "affi_latex_inconnu");
        }
        return latexUnknownItem;
    } // getLatexUnknownItem

    // ------------------------------------------------------------
    public void reloadRecentFiles() {
        // Rebuilds six menus from AppConfig lists. The menus must already exist, because
        // replaceMenuEntries calls removeAll on each.
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.favoriteFiles),false, favoritesMenu);
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.favoriteDirectories),false, favoriteDirsMenu);
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.recentFilesBackup),false, recentFilesMenu);
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.recentDirectories),false, recentDirsMenu);
        // The two URL lists pass true, so addMenuEntry filters them to the current user's profile.
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.favoriteUrls), true, favoritesWebMenu);
        replaceMenuEntries(AppFiles.findByLabel(AppConfig.recentUrls), true, recentFilesWebMenu);
    } // reloadRecentFiles

    private void replaceMenuEntries(MathNode root, boolean isWeb, ActionMenu menu) {
        // Clearing first means a repeated call replaces the entries instead of adding duplicates.
        menu.removeAll();
        addMenuEntries(root, isWeb,menu);
    } // replaceMenuEntries

    private void addMenuEntries(MathNode root, boolean isWeb, ActionMenu menu) {
      // Any exception ends the walk; entries added before it stay in the menu.
      try {
         // Walks the list through Cell.cdr and hands each Cell.car element to addMenuEntry; a null
         // root adds nothing.
         for (MathNode node = root; node != null; node = Cell.cdr(node)) {
            this.addMenuEntry(Cell.car(node), isWeb,menu);
         }
      } catch (Exception ignore) { }
    } // addMenuEntries

    private void addMenuEntry (MathNode root, boolean isWeb, ActionMenu menu) {
        // The trimmed string form of the node serves as both the label and the command argument.
        String path = MathNode.toTrimmedString(root);
        if (isWeb) {
           // web entries are only listed for the current user's profile
           if (AppConfig.userProfile == null ||
               !path.startsWith(AppConfig.profileDirectory) ||
               !path.substring(AppConfig.profileDirectory.length()).
                 startsWith(AppConfig.getUserName())) return;
       }
       CommandMenuItem item = null;
       // Chooses the command by comparing the menu's identity with the fields, so these must be
       // the same instances reloadRecentFiles passed.
       if (menu == recentFilesMenu || menu == favoritesMenu) {
           item = new CommandMenuItem(path,this.frameRef, "readfile", path);
       } else if (menu == recentFilesWebMenu || menu == favoritesWebMenu) {
           item = new CommandMenuItem(path, this.frameRef, "readURL-new", path);
       } else {
           // Directory menus get /?/ appended; for example /docs is sent as /docs/?/.
           item = new CommandMenuItem(path,this.frameRef, "readfile", path+"/?/");
       }
       menu.add(item);
    } // addMenuEntry

    // ------------------------------------------------------------
    public void updateLanguageMenu() {
        // Reads the frame's selected panel, not the EditorBlock passed to updateMenus.
        EditorBlock context = this.frameRef.selectedPanel.currentDocument;
        // The document's language code decides which of the French and English items gets the
        // checked icon.
        String doclang = CalcResolver.evaluateString(context,"langue_iso");
        if (!context.isTableElement()) {
            // Table elements skip the clearing and the re-adding below, so their language menu
            // keeps its previous entries.
            this.langMenu.removeAll();
            // A non-empty language file name adds a checked entry, such as language name followed
            // by the code in brackets, plus a separator.
            if  (!Translator.languageFileName(
                    context.rootElement).isEmpty()) {
                String name =
                    CalcResolver.evaluateString(context, "langue")
                   + " ("+ doclang +")";
                CommandMenuItem menuItem =
                    new CommandMenuItem(name, this.frameRef, "changelangue", "nil");
                menuItem.setIcon(getCheckedIcon(true));
                this.langMenu.add(menuItem);
                this.langMenu.addSeparator();
            }
        }
        // Checked only when no language file is set and the code is fr; the English item does the
        // same with en.
        this.frenchItem.setIcon( getCheckedIcon(
                Translator.languageFileName(context.rootElement).isEmpty()
                && doclang.equals("fr")));
        this.englishItem.setIcon(getCheckedIcon(
                Translator.languageFileName(context.rootElement).isEmpty()
                && doclang.equals("en")));
        if (context.isTableElement()) return;
        // The cached items are re-added after removeAll. Swing moves a component that is already
        // in a container, so nothing is duplicated.
        this.langMenu.add(getFrenchItem(context.rootElement));
        this.langMenu.add(getEnglishItem(context.rootElement));
        this.langMenu.add(getOtherLangItem());
        // The locale and translation items come back only outside kiosk mode, on an editable root
        // of a document element.
        if (!app.calc.AppConfig.isKioskMode && context.isRootEditable() && context.elementName.equals("document")) {
            this.langMenu.addSeparator();
            this.langMenu.add(getLoadLocaleItem());
            this.langMenu.addSeparator();
            this.langMenu.add(getTranslateAppItem());
            this.langMenu.add(getTranslateFileItem());
        }
    } // updateLanguageMenu

    /**
     * Builds the initial language menu. updateLanguageMenu rebuilds it later for documents and the
     * home element.
     */
    private ActionMenu getLangMenu(MathNode root) {
        if (langMenu == null) {
            langMenu = new ActionMenu ("LANG");
            langMenu.setName("mLangue");
            langMenu.setFocusable(false);
            langMenu.add(getFrenchItem(root));
            langMenu.add(getEnglishItem(root));
            // The val app gets only the French and English items.
            if (!AppConfig.isValApp(root)) {
                langMenu.add(getOtherLangItem());
                langMenu.addSeparator();
                langMenu.add(getLoadLocaleItem());
                // The translation items are added only for the writer app.
                if (AppConfig.isWriterApp(root)) {
                    langMenu.addSeparator();
                    langMenu.add(getTranslateAppItem());
                    langMenu.add(getTranslateFileItem());
                }
            }
        }
        return langMenu;
    } // getLangMenu

    private CommandMenuItem getTranslateAppItem() {
        if (translateAppItem == null) {
            // Translation items send changelangue with arguments passed unchanged.
            translateAppItem = new CommandMenuItem
              ("Translate an application", this.frameRef,
               "changelangue", "1_choix_ref");
        }
        return translateAppItem;
    } // getTranslateAppItem

    private CommandMenuItem getTranslateFileItem() {
        if (translateFileItem == null) {
            translateFileItem = new CommandMenuItem
              ("Translate a file", this.frameRef,
               "changelangue", "1_choix_ref_file");
        }
        return translateFileItem;
    } // getTranslateFileItem

    private CommandMenuItem getOtherLangItem() {
        if (otherLangItem == null) {
            // The label is passed as written.
            otherLangItem = new CommandMenuItem
                    ("autre¤/¤Other", this.frameRef,
                            "changelangue", "1_prendre_web");
        }
        return otherLangItem;
    } // getOtherLangItem

    private CommandMenuItem getLoadLocaleItem() {
        if (loadLocaleItem == null) {
            // Loads a locale for testing through changelangue.
            loadLocaleItem = new CommandMenuItem
              ("Load a translation to test", this.frameRef,
               "changelangue", "1_prendre_locale_parcourir");
        }
        return loadLocaleItem;
    } // getLoadLocaleItem

    private CommandMenuItem getFrenchItem(MathNode root) {
        // The label comes from Translator using the root given on first creation; later roots do
        // not change it.
        if (this.frenchItem == null) {
            this.frenchItem = new CommandMenuItem
              (Translator.frenchLabel(root), this.frameRef,
               "changelangue", "fr");
        }
        return this.frenchItem;
    } // getFrenchItem

    private CommandMenuItem getEnglishItem(MathNode root) {
        // Mirrors getFrenchItem with en.
        if (englishItem == null) {
            englishItem = new CommandMenuItem
              (Translator.englishLabel(root), this.frameRef,
               "changelangue", "en");
        }
        return englishItem;
    } // getEnglishItem

    /**
     * Returns the shared checked icon for true and null for false. setIcon(null) clears any icon,
     * so callers can pass a flag directly.
     */
    private static ImageIcon getCheckedIcon(boolean selected) {
        if (checkedIcon == null) {
            checkedIcon = new ImageIcon(MainMenuBar.class.getResource("/com/aristod/ressources/appicons/checked.png"));
        }
        // The icon is loaded even when the result is null, so the first call always initialises
        // it.
        if (selected) return checkedIcon;
        return null;
    } // getCheckedIcon

    // ------------------------------------------------------------
    public void triggerCloseItem() {
        // doClick runs the item's registered actions just as a user click would.
        this.closeItem.doClick();
    } // triggerCloseItem

    // ------------------------------------------------------------
    public void triggerSave(boolean saveAs) {
        // true clicks the web write item and false clicks the local save item.
        if (saveAs) {
            this.webWriteItem.doClick();
        } else this.saveItem.doClick();
    } // triggerSave

    public void doNothing() {
    }
} // class MainMenuBar
