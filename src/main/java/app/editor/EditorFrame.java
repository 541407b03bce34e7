package app.editor;

import algebra.dynamic.rules.TableButtons;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.command.CommandHandler;
import app.command.EditorView;
import app.command.Explorer;
import app.command.HomePanel;
import app.command.MouseDispatch;
import app.command.SessionThread;
import app.command.TranslationFiles;
import app.dialog.AppFiles;
import app.dialog.SettingsFactory;
import app.editor2.EditorBlock;
import app.export.DocumentExporter;
import app.gui.panel.CompletionPopup;
import app.gui.panel.DocumentTab;
import app.gui.panel.ExportPanel;
import app.gui.panel.FontChooserPanel;
import app.gui.panel.HintPanel;
import app.gui.panel.LinkPanel;
import app.gui.panel.LoginPanel;
import app.gui.panel.MailPanel;
import app.gui.panel.PromptDialog;
import app.gui.panel.PromptPanel;
import app.gui.panel.SearchReplacePanel;
import app.i18n.Messages;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.LocaleSettings;
import app.layout.MathNode;
import app.layout.OperatorNames;
import app.layout.PropertyList;
import app.layout.OperatorNames;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.remote.VersionChecker;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import app.ui.ComponentUtil;
import app.ui.ContextMenu;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.MainFrame;
import app.ui.MainMenuBar;
import app.ui.PageScrollPanel;
import app.ui.PaletteContainer;
import app.ui.PaletteSizes;
import app.ui.UiSetup;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Main editor window.
 * Assembles the application components in a frame, listens to the window
 * and component events and drives the periodic timer.
 */
public class EditorFrame implements EditorView,
                                    ActionListener, ComponentListener,
                                    WindowFocusListener, WindowListener, WindowStateListener {

    /**
     * Tracks the focused and selected panels.
     */
    private FocusTracker panelManager;
    /**
     * Layer of the main panel of the application.
     * Attached to contentPane of the frame.
     */
    private JLayeredPane layeredPane = null;
    /**
     * Main panel of the application.
     * Contains toolbar panel and main edit panel.
     */
    private PaletteContainer mainPanel = null;
    /**
     * Main edit panel of the application.
     */
    public DocumentPanel editorPanel = null;
    /**
     * Auxiliary edit panel of the application.
     */
    private DocumentPanel auxPanel = null;
    /**
     * Info panel of the application.
     */
    private MailPanel infoPanel = null;
    /**
     * Style panel of the application.
     */
    private ExportPanel stylePanel = null;
    /**
     * Registration panel of the application.
     */
    private LoginPanel connectionPanel = null;
    /**
     * Frame for question panel.
     */
    private PromptDialog dialogFrame = null;
    /**
     * Question panel.
     */
    private PromptPanel inputDialog = null;
    private FontChooserPanel searchPanel = null;
    /**
     * Panel for the link search function of the application.
     */
    private LinkPanel palettePanel = null;
    private CompletionPopup statusBar = null;
    /**
     * Tooltip panel of the application.
     */
    private HintPanel toolTipPanel = null;
    public boolean visibleOnStart = true;
    public boolean resizable = true;
    public boolean modified = false;
    /**
     * Menu bar of the application.
     */
    private MainMenuBar menuBar = null;
    /**
     * Screen width of the device.
     */
    private int screenWidth = 0;
    /**
     * Screen height of the device.
     */
    private int screenHeight = 0;
    private MainFrame previewWindow = null;
    private Robot robot = null;
    private String title = "";

    private JApplet applet = null;
    /**
     * The context of this instance.
     */
    private MathNode context;
    public MathNode dmeContext;
    /**
     * The list of contexts of active instances.
     */
    private static MathNode contextList = null;
    private JFrame frame = null;
    public Container contentPane = null;
    private static int instanceNumber = 0;
    private Timer timer = null;
    /**
     * Tick counter. Incremented at each tick.
     */
    private int tickCount = 0;
    private int mouseOffsetX = 0;
    private int mouseOffsetY = 0;
    public static EditorBlock sharedState = null;
    /**
     * The presence of this option in a context tells that instance's timer to refresh its
     * components' language. Its value is not read.
     */
    private static String componentLanguageKey = "langue_dans_composants";
    private static Image icon = null;
    private static java.awt.Color colorRed    = new Color(220, 50, 0);
    private static java.awt.Color colorOrange = new Color(220, 110, 0);
    private static java.awt.Color colorGreen  = new Color(0, 120, 0);
    private static java.awt.Color colorGray   = Color.lightGray;
    private static java.awt.Color colorTeal   = new Color(0, 102, 102);
    private static java.awt.Color colorBlue   = new Color(0, 166, 221);
    private static java.awt.Color colorYellow = new Color(223, 223, 0);
    private static java.awt.Color colorBrown  = new Color(154, 124, 3);

    /**
     * Builds the editor window of a new instance.
     *
     * @param args          command line arguments
     * @param contextN      the settings of the instance
     */
    public EditorFrame(String[] args, String contextN) {
        // These flags are set before startUp and initContext so that both see exam mode and no
        // welcome screen.
        AppConfig.isExamMode   = true;
        AppConfig.showWelcome = false;
        Startup.startUp();
        initContext(contextN);

        String workFilename = "";
        new VersionChecker().start();

        // The default size is stored both on the frame and in the context. The later sizing at
        // line 292 reads the context, so a value stored there in between wins.
        frame = new JFrame();
        frame.setSize(1024, 600);
        frame.setLocation(80, 80);
        MathNode.setAttribute(context, CachedNumber.intern(1024), LabelKeys.labelWindowWidth);
        MathNode.setAttribute(context, CachedNumber.intern(600), LabelKeys.labelWindowHeight);
        MathNode.setAttribute(context, LabelKeys.labelBlue, "couleurCourbe");
        MathNode.setAttribute(context, CachedNumber.intern(2), "epaisseurCourbe");
        // Closing is left to windowClosing, which can ask about unsaved documents or refuse.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(this);
        frame.addWindowStateListener(this);
        frame.addWindowFocusListener(this);

        contentPane = frame.getContentPane();
        contentPane.addComponentListener(this);
        // The content pane must have its size before initComponents, which sizes mainPanel and the
        // layered pane from it.
        contentPane.setSize(frame.getWidth(), frame.getHeight());
        frame.setIconImage(loadIcon());
        AppConfig.isProxied = true;

        AppConfig.fontScale = 10;
        initComponents(workFilename);
        AppConfig.errorText = "1";
        // The info panel is added to the layered pane, so it must come after initComponents.
        createInfoPanel();

        // The test application has no menu bar. Every later use of menuBar checks for null.
        if (!AppConfig.isTestApp(context)) {
            menuBar = new MainMenuBar(context, panelManager, mainPanel.getGroup());
            commitEdit();
        }

        frame.toFront();
        if (menuBar != null) {
            menuBar.setVisible(false);
        }
        // The frame is centred with the screen size read in initComponents. Example: a 1920x1080
        // screen and a 1024x600 frame give (448, 240).
        frame.setLocation((screenWidth - frame.getWidth()) / 2, (screenHeight - frame.getHeight()) / 2);

        if (menuBar != null) {
            frame.setJMenuBar(menuBar);
        }
        setWindowTitle(AppConfig.describeSession(context));
        // The timer is created here but only started at the end of the constructor, so no tick
        // runs on a half-built window.
        timer = new Timer(500, this);
        loadLanguage();
        endEdit();

        AppFiles.writeUtf8(AppConfig.logFile + AppConfig.baseUrl + ".epsilonvisible.txt", "abc");
        // A session check answering "ko" ends the program after logging.
        if (Startup.checkSession().equals("ko")) {
            Log.logError(Translator.translateText(context, "max_session"));
            System.exit(0);
        }

        // && binds tighter than ||, so this means a writer app, or a writable chat app. The
        // credentials refresh also needs web access, a site answer of true and no logout.
        // The site asked is that of the saved locations (as the explorer's connexion_emplacement
        // connects to it), else the one of the Connexion items.
        AppConfig.downloadUrl = AppConfig.configSettings != null
                ? MathNode.toTrimmedString(Cell.headOfHead(Cell.car(AppConfig.configSettings))) : "https://publishing.example/";
        if ((AppConfig.isWriterApp(context) || Startup.writable && isApplet())
                && !AppConfig.showWelcome && hasWebAccessInternal()
                && ServerApi.connectToSite() == LabelKeys.labelTrue
                && !SessionThread.checkLogout(editorPanel.currentDocument)) {
            String refreshCommand = CommandHandler.buildCredentials(editorPanel.currentDocument);
            if (!refreshCommand.equals("")) {
                Explorer.loadLocations((EditorBlock) null, refreshCommand, isApplet());
            }
        }
        // b starts false, so only table documents read the default file. b then records whether
        // that read worked.
        boolean b = false;
        if (editorPanel.currentDocument.isTableElement() || b) {
            CommandHandler readCommand = new CommandHandler(editorPanel.currentDocument, "readfile", "::defaut", "", 0, 0);
            b = readCommand.processCommand();
        }
        if (editorPanel.currentDocument.isImageElement()) {
            editorPanel.currentDocument.current        = LayoutBlock.defaultPara;
            editorPanel.currentDocument.fallback       = LabelKeys.labelNothing;
            editorPanel.currentDocument.selectedElement = LabelKeys.labelNothing;
        } else if (editorPanel.currentDocument.isRootEditable()
                || editorPanel.currentDocument.isTableElement() && !b) {
            editorPanel.currentDocument.saveState(3);
            CommandHandler nouveauCmd = new CommandHandler(editorPanel.currentDocument, "nouveau", "", "", 0, 0);
            nouveauCmd.processCommand();
            if (editorPanel.currentDocument.isTableElement()) {
                MathNode hexTokens = TableButtons.appendNumberToken(null, ":11");
                editorPanel.currentDocument.current        = Cell.car(hexTokens);
                editorPanel.currentDocument.fallback       = Cell.second(hexTokens);
                editorPanel.currentDocument.selectedElement = LabelKeys.labelNothing;
            }
        }

        int wdtMsgEnrg     = MathNode.getAttributeInt(context, LabelKeys.labelWindowWidth);
        int hauteurMsgEnrg = MathNode.getAttributeInt(context, LabelKeys.labelWindowHeight);
        Dimension dim = new Dimension(wdtMsgEnrg, hauteurMsgEnrg);
        frame.setSize(wdtMsgEnrg, hauteurMsgEnrg);
        frame.setPreferredSize(dim);
        frame.setVisible(true);
        removeModel(editorPanel.currentDocument);

        if (menuBar != null) {
            menuBar.doNothing();
        }
        // The preview window is built hidden and kept for showPreview, which needs it non-null.
        previewWindow = new MainFrame(this, panelManager, 720, 480,
                LayoutBlock.wrapTextParagraph(new Cell(400, 100), ""), context);

        previewWindow.setVisible(false);
        HomePanel.checkLatestVersion(editorPanel.currentDocument);
        if (!AppConfig.isInteractive && AppConfig.isExporting || isApplet() || AppConfig.isLocked
                        || AppConfig.isHidden || AppConfig.isDebugMode) {
            HomePanel.refreshHome(editorPanel.currentDocument, true, true);
        }
        mainPanel.setVisible(true);
        editorPanel.registerWithControllers();
        if (menuBar != null) {
            menuBar.setVisible(true);
        }

        // The ping starts unless the marker file exists in the log folder.
        if (!AppFiles.isFile2(AppConfig.logFile + AppConfig.baseUrl + "nepascompterconnexion")) {
            ServerApi.startPing(context);
        }

        selectNode(editorPanel.currentDocument);
        commitEdit();
        deselectNode(editorPanel.currentDocument);
        // Mouse dispatch is switched on only after the panels, menu and preview exist.
        MouseDispatch.enabled = true;
        if (FormulaParser.hasActiveChar()) {
            DocumentExporter.showDomainStatus(context);
        }
        timer.start();
    }

    /**
     * Creates, assembles and initializes the graphical components of the application.
     *
     * @param workFile   file to prepare at start
     */
    public void initComponents(String workFile) {
        Startup.initWithContext(context);
        DocumentTab.loadIcons();
        UiSetup.apply();

        // The screen size is kept for centring the frame in the constructor.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        screenHeight = (int) dim.getHeight();
        screenWidth   = (int) dim.getWidth();
        panelManager = new FocusTracker(this);
        Messages.initLocales();
        int i1 = contentPane.getWidth();
        int i2 = contentPane.getHeight();
        mainPanel = new PaletteContainer(panelManager, this, i1, i2);
        editorPanel = mainPanel.getPanel();
        // A block element here ends the program with exit code 1 before any panel is laid out.
        if (editorPanel.currentDocument.isBlockElement()) {
            Log.logError("On est en application chat mais il n'y a pas d'option chat");
            System.exit(1);
        }
        HomePanel.loadIcons();
        Explorer.init();

        mainPanel.setSwitched(Log.isTagEnabled("dev"));
        mainPanel.setAllActive(AppConfig.isExamMode);
        // The layered pane is a ContextMenu. Line 366 casts it back and depends on this.
        layeredPane = new ContextMenu(mainPanel);
        layeredPane.setBounds(0, 0, i1, i2);
        layeredPane.setLayout(null);
        mainPanel.view.renderPanel();
        panelManager.focusedPanel = editorPanel;
        // The main panel sits in the default layer. Popups, tooltip and side panels go in the drag
        // layer above it.
        layeredPane.add(mainPanel, JLayeredPane.DEFAULT_LAYER);
        mainPanel.view.contextMenu = (ContextMenu) layeredPane;
        statusBar = new CompletionPopup(panelManager, layeredPane);
        statusBar.setVisible(false);
        panelManager.setPane(statusBar);
        layeredPane.add(statusBar, JLayeredPane.DRAG_LAYER);
        toolTipPanel = new HintPanel(this);
        toolTipPanel.setVisible(false);

        layeredPane.add(toolTipPanel, JLayeredPane.DRAG_LAYER);
        searchPanel = new FontChooserPanel(panelManager);
        searchPanel.setVisible(false);
        palettePanel = new LinkPanel(panelManager);
        palettePanel.setVisible(false);
        // The style and connection panels need the layered pane to exist. Their null checks create
        // each one once.
        createStylePanel();
        createConnexionPanel();

        layeredPane.add(searchPanel, JLayeredPane.DRAG_LAYER);
        layeredPane.add(palettePanel, JLayeredPane.DRAG_LAYER);
        contentPane.add(layeredPane);

        // If the Robot cannot be created, robot stays null, and scrollTo needs it set.
        try {
            robot = new Robot();
        } catch (AWTException e1) {
            e1.printStackTrace();
        }

        Startup.prepareFiles(context, workFile);
        System.out.println(AppConfig.getVersionDescription(context, true, false) + " | projet du " + AppConfig.buildDate);
    }

    /**
     * Sets a parameter in the options of every open instance.
     * <p>
     * The component language flag is not set in this instance;
     * the timer of the other instances applies it.
     *
     * @param value     the value
     * @param parameter the parameter name
     */
    @Override
    public void bind(Object value, Object parameter) {
        // A parameter that gives no property key makes the whole broadcast a no-op.
        MathNode paramKey = PropertyList.toSymbol("diffusion_param_langue param", parameter, false);
        if (paramKey == null) {
            return;
        }
        MathNode value2 = PropertyList.toSymbol("diffusion_param_langue valeur", value, true);

        // Determine if its a language parameter "langue_dans_composants".
        boolean b = MathNode.toTrimmedString(paramKey).equals(componentLanguageKey);

        // Every context in contextList gets the value, including contexts of other open editor
        // instances.
        MathNode curseur = contextList;
        while (curseur != null) {
            MathNode ctxtInstance = Cell.car(curseur);
            // The component language flag is skipped for this instance because showStatus has
            // already applied the language here. The other instances pick it up on their next odd
            // tick.
            if (b && ctxtInstance == context) {
                Log.log("lang", "diffusion_param_langue, "
                        + MathNode.toTrimmedString(paramKey) + " non mis à vrai dans cette instance d'éditeur");
            } else {
                MathNode curParam = MathNode.getAttributeNode(ctxtInstance, LabelKeys.labelOption);
                MathNode.setAttribute(curParam, value2, paramKey);
                String str = AppConfig.getAppName(ctxtInstance) + " No=" + MathNode.getAttributeString(ctxtInstance,"numLancement");
                // canUndo and canRedo return false in this class, so these suffixes are never
                // added from here.
                if (canUndo()) {
                    str = str + " DME-Editeur";
                }
                if (canRedo()) {
                    str = str + " DME-Instance";
                }
                Log.log("lang", "diffusion_param_langue, " + MathNode.toTrimmedString(paramKey) + " := " + MathNode.toTrimmedString(value2) + "  " + str);
            }
            curseur = Cell.cdr(curseur);
        }
    }

    /**
     * Loads the secondary language, then the main language file of the settings
     * if there is one, falling back to the secondary language when it fails.
     */
    public void loadLanguage() {
        // While this attribute is set, showStatus does not broadcast a component refresh. Language
        // changes during start-up therefore stay local.
        MathNode.setAttribute(context, LabelKeys.labelTrue, "initialisation_langue");
        String isFR = Translator.languageFileName(context);
        boolean showTestPanel = CalcResolver.isActive(editorPanel.currentDocument, "fichierLangueIsWeb");
        String languageIso = CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso");
        // isAdminMode is true during the secondary load only when no main language file is
        // configured. It becomes true again right after.
        AppConfig.isAdminMode = isFR.equals("");
        // The secondary language is loaded first, so it is already in place if the main file
        // fails.
        CommandHandler changoCommand = new CommandHandler(editorPanel.currentDocument, "changelangue", CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso_secondaire"), "", 0, 0);
        changoCommand.processCommand();
        String mot = "The secondary language is loaded: " + CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso_secondaire");
        AppFiles.appendLog(mot);
        AppConfig.isAdminMode = true;
        if (!isFR.equals("")) {
            // The file name, web flag and ISO code are stored before the load because
            // loadLanguageFile reads them back from the document's settings.
            bind(isFR, "fichier_langue");
            bind(StringUtils.getFlagValue(showTestPanel), "fichierLangueIsWeb");
            bind(languageIso, "langue_iso");
            if (TranslationFiles.loadLanguageFile(editorPanel.currentDocument, false)) {
                mot = "The main language is loaded: " + CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso");
                AppFiles.appendLog(mot);
            } else {
                mot = "The main language is NOT loaded: " + CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso");
                AppFiles.appendLog(mot);
                // On a failed load, the main file name is cleared and langue_iso falls back to the
                // secondary code. The secondary language is then applied again.
                bind("", "fichier_langue");
                languageIso = CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso_secondaire");
                bind(languageIso, "langue_iso");
                changoCommand = new CommandHandler(editorPanel.currentDocument, "changelangue", languageIso, "", 0, 0);
                changoCommand.processCommand();
            }
        } else {
            AppFiles.appendLog("Main language is secondary language");
        }
        // Setting null removes the attribute, which ends the initialisation phase checked in
        // showStatus.
        MathNode.setAttribute(context, null, "initialisation_langue");
    }

    /**
     * Applies the given language and, outside the language initialisation,
     * asks the other instances to refresh their components.
     *
     * @param language the defined language
     */
    @Override
    public void showStatus(String language) {
        applyLanguage(language, false);
        // The other instances are asked to refresh only outside loadLanguage.
        if (MathNode.getAttributeNode(context, "initialisation_langue") == null) {
            bind(LabelKeys.labelTrue, componentLanguageKey);
        }
    }

    private void applyLanguage(String language, boolean skipLocaleSettings) {
        // A null language means French. "nil" does nothing at all.
        if (language == null) {
            language = "fr";
        }
        if (language.equals("nil")) {
            return;
        }

        // "refresh" skips the language switch and the settings save. It only rebuilds the toolbar
        // and the selection context.
        if (!language.equals("refresh")) {
            String languageLabel;
            String lo2 = null;

            // '#' prefix: local language file
            if (language.charAt(0) == '#') {
                language = language.substring(1);
                AppFiles.appendLog("Loading local language file for: " + language);
            } else {
                bind(language, "langue_iso");
                bind("", "fichier_langue");

                // Only "fr" (any case) keeps French. Every other code becomes English with region
                // GB.
                if (language.equalsIgnoreCase("fr")) {
                    lo2            = "FR";
                    languageLabel = "Français";
                } else {
                    language      = "en";
                    lo2            = "GB";
                    languageLabel = "English";
                }
                bind(languageLabel, "langue");
                Messages.setLocale(language, lo2);
                AppFiles.appendLog("Loading built-in language for: " + language);

                Messages.loadBundle();
                // The secondary language follows the built-in language just loaded.
                bind(CalcResolver.evaluateString(editorPanel.currentDocument, "langue_iso"), "langue_iso_secondaire");
            }
            AppFiles.saveSettings(context);
        }
        // Only the timer's refresh passes true, so filters and the decimal separator are reloaded
        // on every real language change.
        if (!skipLocaleSettings) {
            OperatorNames.applyFilter(context);
            OperatorNames.loadDecimalSeparator(context);
        }
        applyEdit(editorPanel.currentDocument);

        mainPanel.toolbar.add(mainPanel.toolbar.createPalette());
        mainPanel.toolbar.applyZoom();
        mainPanel.setPaletteColor(new Color(0, 102, 102));
        updateModel(editorPanel.currentDocument);
        if (AppConfig.isAdminMode && AppConfig.isExamMode) {
            ComponentUtil.refreshContainer(frame.getRootPane());
        }
        if (language.equals("refresh")) {
            EditorBlock etat = getSelection();
            etat.context.refresh();
            return;
        }
        // With fontScale at 10, as the constructor sets it, document slots 0 to 8 are rewritten in
        // the new language.
        for (int i = 0; i < AppConfig.fontScale - 1; i++) {
            EditorBlock state = mainPanel.getPanel().documentStack[i];

            if (state != null && state.current != null) {
                // The comparisons by reference are made before rewriting. A document that matched
                // a saved snapshot is moved onto the new tree, so putEntry and isSupported still
                // see it as unmodified.
                boolean equalPri = state.current == state.savedPrimary;
                boolean equalSec = state.current == state.savedSecondary;
                state.current = QuizReportBuilder.processChildrenRecursively(context, state.current, false);
                state.current = FormulaParser.differentiate2(state.current);
                if (equalPri) {
                    state.savedPrimary = state.current;
                }
                if (equalSec) {
                    state.savedSecondary = state.current;
                }
            }
        }
    }

    /**
     * Updates the language menu.
     */
    @Override
    public void refresh() {
        if (menuBar != null) {
            menuBar.updateLanguageMenu();
        }
    }

    /**
     * Gives the focus to the main edit panel.
     */
    public void focusMainPanel() {
        if (mainPanel != null) {
            mainPanel.getPanel().requestFocusInWindow();
        }
    }

    /**
     * Shows the info panel in place of the edit panel.
     */
    @Override
    public void focusInput() {
        CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);
        if (cmd != null && cmd.processCommand()) {
            editorPanel.handleAction(cmd);
        }

        // errorText starts as "1" from the constructor, which shows the editable sender. A null,
        // submitted or other non-empty text shows the sender instead.
        if (AppConfig.errorText == null || AppConfig.isSubmitted
                        || !AppConfig.errorText.equals("") && !AppConfig.errorText.equals("1")) {
            infoPanel.setSender(AppConfig.currentInput);
            infoPanel.showFixedSender("");
        } else {
            infoPanel.showEditableSender("");
        }
        infoPanel.setVisible(true);
        editorPanel.setVisible(false);
        infoPanel.selectFontButton();
        AppConfig.isNoBreak = true;
        infoPanel.requestFocusInWindow();
        infoPanel.subjectField.setText(LayoutBlock.containsBreakpoint(mainPanel.getPanel().currentDocument.current, 50));
    }

    /**
     * Hides the info panel and shows the edit panel again.
     */
    @Override
    public void stop() {
        infoPanel.setVisible(false);
        AppConfig.isNoBreak = false;
        editorPanel.setVisible(true);
        focusMainPanel();
    }

    /**
     * Shows the sent message in the info panel and the edit panel again.
     */
    @Override
    public void start2() {
        infoPanel.showSentMessage();
        AppConfig.isNoBreak = false;
        editorPanel.setVisible(true);
        focusMainPanel();
    }

    /**
     * Shows the error in the info panel and the edit panel again.
     *
     * @param text  string
     */
    @Override
    public void insertText(String text) {
        infoPanel.showError();
        AppConfig.isNoBreak = false;
        editorPanel.setVisible(true);
        layoutNow();
        focusMainPanel();
    }

    /**
     * Shows the search and replace panel below the toolbar and fills it
     * with an empty paragraph or with the selected expression.
     *
     * @param visible   true to start from an empty paragraph
     * @param isReplace boolean
     */
    @Override
    public void setEnabledState(boolean visible, boolean isReplace) {
        SearchReplacePanel info = panelManager.getInfo();
        info.setReplaceAllVisible(isReplace);
        int w = mainPanel.toolbar.getWidth();
        int h = mainPanel.toolbar.getHeight();

        // The toolbar grows by the panel's height only when the panel was hidden, so a second call
        // does not grow it twice.
        if (!info.isVisible()) {
            info.setBounds(0, h, 838, 140);
            info.setVisible(true);
            mainPanel.toolbar.setPreferredSize(new Dimension(w, h + info.getHeight()));
            mainPanel.toolbar.setSize(new Dimension(w, h + info.getHeight()));
            mainPanel.toolbar.getPalette().relayout();
        }

        mainPanel.view.setPaletteView(mainPanel.toolbar.getPalette());
        int panelWidth = mainPanel.getWidth();
        int panelHeight = mainPanel.getHeight() - (h + info.getHeight());
        editorPanel.setSize(panelWidth, panelHeight);
        // A 10-pixel margin is kept on each side. Example: a panel 1000 wide gives a document
        // width of 980.
        editorPanel.currentDocument.width  = panelWidth - 2 * 10;
        editorPanel.currentDocument.height = panelHeight - 2 * 10;
        CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);
        if (cmd != null && cmd.processCommand()) {
            editorPanel.handleAction(cmd);
        }
        MathNode current = null;
        MathNode sub = editorPanel.currentDocument.getParentOfSelected();
        Cell dimensions = new Cell(editorPanel.currentDocument.width, editorPanel.currentDocument.lineHeight);

        // When visible is false and nothing is selected, current stays null and the search field
        // keeps its content.
        if (visible) {
            current = LayoutBlock.wrapTextParagraph(dimensions, "");
        } else if (sub != LabelKeys.labelNothing) {
            current = ExprOps.simplify(sub, editorPanel.currentDocument.current);
            // Results that are not layout blocks, and paragraphs with at most 5 children, are
            // wrapped to the document width.
            if (!(current instanceof LayoutBlock) ||
                        (current.getLeft() == LabelKeys.labelParagraph && FormulaParser.getChildCount(current) <= 5)) {
                current = LayoutBlock.wrapWithLevel(current, dimensions, true);
            }
        }
        if (current != null) {
            DocumentPanel searchPanel = info.searchField.getPage();
            searchPanel.currentDocument.current   = current;
            searchPanel.currentDocument.fallback = ExprOps.initialCursor(searchPanel.currentDocument, current);
            searchPanel.currentDocument.selectedElement = LabelKeys.labelNothing;
            CommandHandler bCmd = new CommandHandler(searchPanel.currentDocument, "bidon", "", "", 0, 0);
            bCmd.code = 'T';
            searchPanel.handleAction(bCmd);
        }
        info.setVisible(true);
        info.refresh();
    }

    /**
     * Updates the toolbar title with the given text, a marker when the document
     * is modified and the name of the mode.
     * <p>
     * <i>Note:</i> the code <b>"#"</b> sets the text to "null" and the code
     * <b>"¤"</b> empties it without the modified marker.
     *
     * @param text title text
     * @param code special code
     */
    @Override
    public void putEntry(String text, String code) {
        if (isApplet()) {
            return;
        }
        if (mainPanel == null || mainPanel.toolbar == null || editorPanel.currentDocument == null) {
            return;
        }
        if (text == null) {
            text = "";
        }
        EditorBlock state = editorPanel.currentDocument;
        String text2 = "";

        // code must not be null here. When text and code are both empty, the title is cleared and
        // no mode name is added.
        if (text.isEmpty() && code.isEmpty()) {
            mainPanel.toolbar.setAddressText("");
        } else {
            boolean modifie = false;
            String text5 = mainPanel.toolbar.getAddressText();
            // "#" shows the literal text "null", still followed by the marker and the mode name.
            if (code.equals("#")) {
                text = "null";
            }
            // "¤" clears the text and skips the modified check, but the mode name suffix is still
            // appended.
            if (code.equals("¤")) {
                text = "";
            } else if (state.level != 10) {
                // Unnamed documents are compared with savedPrimary and named ones with
                // savedSecondary, both by reference. Example: "Doc" modified gives "Doc *  -  "
                // followed by the mode name.
                if (state.name.isEmpty() && state.savedPrimary != state.current) {
                    modifie = true;
                }
                if (!state.name.isEmpty() && state.savedSecondary != state.current) {
                    modifie = true;
                }
            }
            if (modifie) {
                text2 = text2 + " *";
            }
            text2             = text2 + "  -  ";
            String modeName = Translator.translateText(context, "mode" + state.rules.mode);
            text2 += modeName;
            text = text + text2;
            // The title is set only when it changed, so repeated calls cost nothing.
            if (!text.equals(text5)) {
                mainPanel.toolbar.setAddressText(text);
            }
        }
        replaceNode(state);
    }

    /**
     * Window Listener method.
     *
     * @param evt       the event that characterizes the activate window
     */
    @Override
    public void windowActivated(WindowEvent evt) {}

    /**
     * Window Listener method.
     *
     * @param evt       the event that characterizes the close window
     */
    @Override
    public void windowClosed(WindowEvent evt) {}

    /**
     * Asks the user whether the modified document must be saved
     * and written to the web before going on.
     *
     * @param message       the question shown to the user
     * @return false when the user cancels or the save fails, true otherwise
     */
    @Override
    public boolean isSupported(String message) {

        EditorBlock state = mainPanel.getPanel().currentDocument;

        // Documents whose rules cannot change never prompt, and the caller may proceed.
        if (!state.rules.isFieldFiveSet()) {
            return true;
        }
        boolean enregNécessaire = state.name.isEmpty() && state.current != state.savedPrimary;
        boolean webWrite = state.isReadyToSave();
        // The prompt only appears when an unnamed document differs from savedPrimary or a web save
        // is pending.
        if (!enregNécessaire && !state.isReadyToSave()) {
            return true;
        } else {
            String title;
            if (!state.caption.trim().isEmpty()) {
                title = state.caption;
            } else {
                title = state.placeholder;
            }
            if (!state.argument.trim().isEmpty()) {
                title = title + "\n" + state.argument;
            }
            message = message + "\n" + title + "\n";
            if (enregNécessaire) {
                message = message + "\n" + Translator.translateText(context, "enrg_auparavant") + " ?";
            }
            if (webWrite) {
                message = message + "\n" + Translator.translateText(context, "web_write") + " ?";
            }
            int reponse = Dialogs.askThreeWay(context, message);
            // Answer 1 saves first, and a failed local save stops the caller. -1 cancels. Any
            // other answer proceeds without saving.
            if (reponse == 1) {
                if (enregNécessaire && !saveCurrent()) {
                    return false;
                }
                if (webWrite) {
                    // The web write goes through the menu bar's save item. Without a menu bar it
                    // is skipped.
                    setEditable(true);
                }
                return true;
            } else if (reponse == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Window Listener method.
     *
     * @param evt       the event that characterizes the closed window
     */
    @Override
    public void windowClosing(WindowEvent evt) {
        if (evt.getSource() == frame) {
            // With no open documents the JVM exits at once. Otherwise the "quitter" command
            // decides whether to close, since the frame itself never closes on its own.
            if (getCount() == 0) {
                System.exit(0);
            } else {
                if (!editorPanel.currentDocument.elementName.equals("document")) {
                    CommandHandler.returnDocument(editorPanel.currentDocument);
                }
                CommandHandler answer = new CommandHandler(editorPanel.currentDocument, "quitter", "", "", 0, 0);
                answer.processCommand();
            }
        }
    }

    @Override
    public void windowDeactivated(WindowEvent evt) {}

    @Override
    public void windowDeiconified(WindowEvent evt) {}

    @Override
    public void windowIconified(WindowEvent evt) {}

    @Override
    public void windowOpened(WindowEvent evt) {}

    /**
     * Saves the current document, asking for a file name when it has none.
     *
     * @return true when the document was written
     */
    @Override
    public boolean saveCurrent() {
        DocumentPanel epc = mainPanel.getPanel();
        String t        = "writefileAs";
        String param = "?";

        if ((!epc.currentDocument.caption.isEmpty()) && (new File(epc.currentDocument.caption) != null)) {
            t = "writefile";
            param = epc.currentDocument.caption;
        }
        AppConfig.fontSize = 11;
        CommandHandler cmd = new CommandHandler(epc.currentDocument, t, param, "", 0, 0);

        return cmd.processCommand();
    }

    /**
     * Reloads the recent files of the menu bar.
     */
    @Override
    public void endEdit() {
        if (menuBar != null) {
            menuBar.reloadRecentFiles();
        }
    }

    /**
     * Updates the help menu for the current document.
     */
    @Override
    public void commitEdit() {
        if (menuBar != null) {
            menuBar.updatePopupIcons(editorPanel.currentDocument);
        }
    }

    /**
     * Shows the state in the toolbar and updates the palette and the file menu.
     *
     * @param state document state
     */
    @Override
    public void replaceNode(EditorBlock state) {
        mainPanel.toolbar.updateTabs(state);
        deselectNode(state);
        removeModel(editorPanel.currentDocument);
    }

    /**
     * Switches to the document of the given number.
     *
     * @param n document number
     */
    @Override
    public void setMode(int n) {
        CommandHandler b = new CommandHandler(editorPanel.currentDocument, "document", "" + n, "", 0, 0);
        if (b.processCommand()) {
            editorPanel.handleAction(b);
        }
    }

    /**
     * Updates the file menu for the current document.
     *
     * @param state document state
     */
    @Override
    public void removeModel(EditorBlock state) {
        if (menuBar != null) {
            menuBar.updateMenus(editorPanel.currentDocument);
        }
    }

    /**
     * Shows the search panel.
     */
    @Override
    public void showCursor() {
        searchPanel.setVisible(true);
        AppConfig.isNoBreak = true;
        searchPanel.requestFocusInWindow();
    }

    /**
     * Hides the search panel.
     */
    @Override
    public void flush() {
        searchPanel.setVisible(false);
        AppConfig.isNoBreak = false;
        mainPanel.getPanel().requestFocusInWindow();
    }

    /**
     * Closes the link panel.
     */
    @Override
    public void close() {
        palettePanel.setVisible(false);
        AppConfig.isNoBreak = false;
        mainPanel.getPanel().requestFocusInWindow();
    }

    /**
     * Creates the info panel.
     */
    public void createInfoPanel() {
        if (infoPanel == null) {
            infoPanel = new MailPanel(panelManager);
            infoPanel.setLocation(100, 100);
            infoPanel.setVisible(false);
            layeredPane.add(infoPanel, JLayeredPane.DRAG_LAYER);
        }
    }

    /**
     * Creates the style panel.
     */
    public void createStylePanel() {
        if (stylePanel == null) {
            stylePanel = new ExportPanel(panelManager);
            stylePanel.setLocation(100, 100);
            stylePanel.setVisible(false);
            layeredPane.add(stylePanel, JLayeredPane.DRAG_LAYER);
        }
    }

    /**
     * Makes the style panel visible.
     */
    @Override
    public void reset() {
        stylePanel.setVisible(true);
        editorPanel.setVisible(false);
        AppConfig.isNoBreak = true;
        stylePanel.requestFocusInWindow();
        stylePanel.backupSettings();
        stylePanel.syncSelections();
    }

    /**
     * Closes the style panel.
     */
    @Override
    public void pause() {
        stylePanel.setVisible(false);
        editorPanel.setVisible(true);
        AppConfig.isNoBreak = false;
        mainPanel.getPanel().requestFocusInWindow();
    }

    /**
     * Creates the registration panel.
     */
    public void createConnexionPanel() {
        if (connectionPanel == null) {
            connectionPanel = new LoginPanel(panelManager);
            connectionPanel.setLocation(100, 100);
            connectionPanel.setVisible(false);
            layeredPane.add(connectionPanel, JLayeredPane.DRAG_LAYER);
        }
    }

    /**
     * Shows the registration panel.
     *
     * @param etat1  the state giving the login
     * @param titre   the title
     * @param message accepted flag of the panel
     */
    @Override
    public void showDocument(EditorBlock etat1, String titre, boolean message) {
        connectionPanel.accepted = message;
        connectionPanel.titleLabel.setText(Translator.translateText(context, "connexion") + "  "+titre);
        String curMathLogin = CalcResolver.evaluateString(etat1, "login");
        connectionPanel.loginField.setText(curMathLogin);
        connectionPanel.setVisible(true);
        editorPanel.setVisible(false);
        AppConfig.isNoBreak = true;
        connectionPanel.setFocusable(true);
        connectionPanel.requestFocusInWindow();
        connectionPanel.focusLoginField();
    }

    /**
     * Closes the registration panel.
     */
    @Override
    public void repaint() {
        connectionPanel.setVisible(false);
        connectionPanel.setFocusable(false);
        AppConfig.isNoBreak = false;
        editorPanel.setVisible(true);
        mainPanel.getPanel().requestFocusInWindow();
    }

    /**
     * Updates the model for the state.
     *
     * @param state document state
     */
    @Override
    public void updateModel(EditorBlock state) {
        if (mainPanel != null) {
            boolean flag = state.level == 10 || state.level == 0
                                   || editorPanel.currentDocument.visible;
            if (state.rules.isFieldFiveSet()) {
                mainPanel.setExpressionWithFlag(state, flag);
            } else {
                mainPanel.setExpression(state);
            }
        }
    }

    /**
     * Applies the state to the toolbar.
     *
     * @param state       document state
     */
    @Override
    public void applyEdit(EditorBlock state) {
        if (mainPanel != null) {
            mainPanel.toolbar.applyPageState(state);
        }
    }

    /**
     * Updates the document model, in order:<br>
     * 1/ updateModel(),<br>
     * 2/ removeModel(), <br>
     * 3/ replaceNode(). <br>
     *
     * @param state document state
     */
    @Override
    public void setModel(EditorBlock state) {
        // The order matters: the model is set first, then the file menu, then the toolbar state
        // and palette, which read the updated model.
        updateModel(state);
        removeModel(state);
        replaceNode(state);
    }

    /**
     * Passes the command to the completion popup.
     *
     * @param command Command to be processed
     */
    @Override
    public void handleCommand(String command) {
        statusBar.handleKey(command);
    }

    /**
     * Hides the search and replace panel and resizes the panels.
     */
    @Override
    public void selectAll() {
        SearchReplacePanel info = panelManager.getInfo();
        if (info.isVisible()) {
            info.setVisible(false);
            resizePanels();
            CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);
            if (cmd != null && cmd.processCommand()) {
                editorPanel.handleAction(cmd);
            }
            editorPanel.requestFocusInWindow();
        }
    }

    private void resizePanels() {
        boolean showTitle = true;
        boolean showSide  = true;
        boolean showExtra  = true;

        // In the chat application, all three toolbar areas count as shown, whatever the toolbar
        // flags say.
        if (!isApplet()) {
            showTitle = mainPanel.toolbar.tabsVisible;
            showSide  = mainPanel.toolbar.addressEditable;
            showExtra  = mainPanel.toolbar.showButtons;
        }
        Dimension bar = PaletteSizes.getContainerDimension(showTitle, showSide, showExtra);
        SearchReplacePanel info = panelManager.getInfo();
        // A shown search panel stays in the bar, below the palette (setEnabledState).
        if (info.isVisible()) bar.height = info.getY() + info.getHeight();
        mainPanel.getGroup().setPreferredSize(PaletteSizes.getPaletteDimension());
        mainPanel.toolbar.setPreferredSize(bar);
        mainPanel.toolbar.setSize(bar);
        int w = mainPanel.getWidth();
        int h = mainPanel.getHeight();
        // The edit panel gets whatever height the toolbar container leaves in the main panel.
        h = h - bar.height;
        editorPanel.setPreferredSize(new Dimension(w, h));
        editorPanel.setSize(w, h);
        Log.log("palette", "redimPanneaux() : " + w);
    }

    /**
     * Tells whether the search and replace panel is visible.
     */
    @Override
    public boolean hasWebAccess() {
        return panelManager.getInfo().isVisible();
    }

    /**
     * Window State Listener method
     */
    @Override
    public void windowStateChanged(WindowEvent ev) {
        // Only normal and maximised states resize. Iconifying keeps the current layout.
        if( ev.getNewState() ==Frame.NORMAL || ev.getNewState() ==Frame.MAXIMIZED_BOTH)
        {
            // The content pane is 20 narrower and 60 shorter than the window. Example: 1024x600
            // gives 1004x540.
            contentPane.setSize(ev.getWindow().getWidth() - 20,
                ev.getWindow().getHeight() - 60);
            mainPanel.setSize(contentPane.getSize());
            layeredPane.setSize(mainPanel.getSize());
            CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);

            if (cmd.processCommand()) {
                editorPanel.handleAction(cmd);
            }
        }
    }

    /**
     * Loads the application icon once.
     */
    public Image loadIcon() {
        // The icon is static and shared by all instances, so it is read once.
        if (icon == null) {
            icon = ImageElement.readImage("/com/aristod/ressources/ficon.png", true);
        }
        return icon;
    }

    /**
     * Timer event handling, every half second.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            EditorBlock state;
            // Expired or subscribed sessions skip the whole tick. For them the language refresh,
            // the autosave and the tracer never run.
            if (AppConfig.isExpired) {
                return;
            }
            if (Runtime.getRuntime().freeMemory() < 100000l) {
                System.out.println("memoire_faible");
            }
            if (AppConfig.isSubscribed) {
                return;
            }
            MathNode.getAttributeInt(context, "numLancement");
            if (event.getSource() == timer) {

                // The tick counter wraps after 7200 ticks, which is one hour at 500 ms. 7200 is a
                // multiple of 2 and of 20, so the odd-tick and modulo-20 phases below keep their
                // spacing across the wrap.
                if (++tickCount >= 60 * 60 * 2) {
                    tickCount = 0;
                }
                // The last error is written once. Setting isReadOnly stops the next ticks from
                // writing it again while isModified stays true.
                if (!AppConfig.isReadOnly
                            && AppConfig.isModified) {
                    AppFiles.writeUtf8(
                            AppConfig.logFile
                                    + AppConfig.baseUrl + "DerniereVersion.txt",
                            AppConfig.lastError);
                    AppConfig.isReadOnly = true;
                }
                state = getSelection();
                // When no selected state exists, a document is opened through resolveNode so the
                // rest of the tick has a state to work on.
                if (state == null) {
                    Log.logError("Editeur, EtatPanneauEdixPrincipal = null");
                    state = resolveNode(state, false);
                }
                if (state.rootElement != context) {
                    Log.logError("Editeur, getEtatPanneauEdixPrincipal ne fournit pas la bonne ctxt_gen");
                }

                // isTrialMode is a one-shot flag. It is cleared on the first tick that sees it,
                // and the home page is redrawn only if it is the current element.
                if (AppConfig.isTrialMode) {
                    AppConfig.isTrialMode = false;
                    if (state.elementName.equals("accueil")) {
                        HomePanel.redisplayHome(state);
                    }
                }

                // language changed in another instance
                if (tickCount % 2 == 1) {
                    MathNode  option = MathNode.getAttributeNode(context, LabelKeys.labelOption);
                    if (MathNode.getAttributeNode(option, componentLanguageKey) != null) {
                        Log.log("lang", "Timer, maj de la langue dans les composants " + AppConfig.describeSession(state));
                        MathNode.setAttribute(option, null, componentLanguageKey);
                        applyLanguage("refresh", true);
                    }
                }

                // Table documents are autosaved every 20 ticks (10 seconds), at phase 7.
                // savedPrimary is updated before the write, so a failed write is not retried until
                // the document changes again.
                if (state.isTableElement() && tickCount % 20 == 7) {
                    if (state.current != state.savedPrimary) {
                        state.savedPrimary = state.current;
                        new CommandHandler(state, "writefile", "::defaut", "", 0, 0).processCommand();
                    }
                }
                if (!AppConfig.isLoading && !AppConfig.isSaving && !AppConfig.isPrinting
                        && !AppConfig.isImporting && !AppConfig.isBusy
                        && state.isRootEditable() && state.elementName == "document"
                        && editorPanel.documentStack[AppConfig.fontScale - 1] == null) {
                }
                // The tracer advances on every tick once it has a tracer and a positive start
                // time.
                if (TracerController.currentTracer != null && TracerController.startTime > 0) {
                    TracerController.advanceTrace(state, 3, false);
                }
            }
        } catch (OutOfMemoryError oe) {
            System.out.println("OutOfMemoryError : MESSAGE XYZ");
        }
    }

    /**
     * Moves the mouse pointer.
     * If "relative" is true the position is taken from the top corner
     * of the content pane, otherwise from the screen.
     *
     * @param x         horizontal position
     * @param y         vertical position
     * @param relative  boolean
     */
    @Override
    public void scrollTo(int x, int y, boolean relative) {
        int xa = x;
        int ya = y;

        // Relative positions are offset by the content pane's screen origin. Example: origin (80,
        // 110) and (10, 20) move the pointer to (90, 130).
        if (relative) {
            mouseOffsetX = contentPane.getLocationOnScreen().x;
            mouseOffsetY = contentPane.getLocationOnScreen().y;
            xa += mouseOffsetX;
            ya += mouseOffsetY;
            robot.mouseMove(xa, ya);
        } else {
            robot.mouseMove(xa, ya);
        }
    }

    /**
     * Sets the predefined cursor of the focused panel.
     *
     * @param mode	int
     */
    @Override
    public void setCaretPosition(int mode) {
        DocumentPanel panel = panelManager.getFocusedPanel();

        panel.setCursor(Cursor.getPredefinedCursor(mode));
    }

    /**
     * Shows the wait cursor over the window.
     */
    @Override
    public void invalidate() {
        RootPaneContainer topLevelAncestor = null;

        if (AppConfig.isExamMode) {
            topLevelAncestor = (RootPaneContainer) frame.getRootPane().getTopLevelAncestor();
        } else {
            topLevelAncestor = (RootPaneContainer) applet.getRootPane().getTopLevelAncestor();
        }
        // Cursor type 3 is the wait cursor, shown on the glass pane until layoutNow hides it.
        topLevelAncestor.getGlassPane().setCursor(Cursor.getPredefinedCursor(3));
        topLevelAncestor.getGlassPane().setVisible(true);
    }

    /**
     * Restores the default cursor over the window.
     */
    @Override
    public void layoutNow() {
        RootPaneContainer topLevelAncestor = null;

        if (AppConfig.isExamMode) {
            topLevelAncestor = (RootPaneContainer) frame.getRootPane().getTopLevelAncestor();
        } else {
            topLevelAncestor = (RootPaneContainer) applet.getRootPane().getTopLevelAncestor();
        }
        topLevelAncestor.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        topLevelAncestor.getGlassPane().setVisible(false);
    }

    /**
     * Hides the preview.
     */
    @Override
    public void undo() {
        if (previewWindow != null) {
            previewWindow.setVisible(false);
        }
    }

    /**
     * Launches the preview.
     *
     * @param node         The node to be displayed
     * @param str          The title of the preview
     * @param layout       Maximum width of the display
     * @param flags        Maximum height of the display
     */
    @Override
    public void replaceRange(MathNode node, String str, int layout, int flags) {
        showPreview(node, str, layout, flags);
    }

    /**
     * Launches the preview.
     *
     * @param node   The node to be displayed.
     * @param str    The title of the preview
     */
    @Override
    public void insertAt(MathNode node, String str) {
        showPreview(node, str, 1000, 800);
    }

    private void showPreview(MathNode node, String str, int layout, int flags) {
        EditorBlock state = previewWindow.panel.currentDocument;

        // An empty title falls back to the session description.
        if (str.equals("")) {
            str = AppConfig.describeSession(context);
        }
        state.current   = node;
        state.fallback = ExprOps.lastOf(state.current);
        state.selectedElement = LabelKeys.labelNothing;
        // The preview is as large as the node plus 40, capped by the limits. Example: count 300
        // with limit 1000 gives width 340.
        state.width       = Math.min(layout, node.getCount() + 40);
        state.height     = Math.min(flags, node.getFlags() + node.getDepth() + 40);
        previewWindow.renderPanel();
        previewWindow.getView(context).setSize(previewWindow.panel.getWidth(), Math.min(flags, previewWindow.panel.getHeight()));
        // The window adds 20 around the panel and 24 more in height, with the height still capped.
        // Example: a 340x200 panel gives 360x244.
        previewWindow.setSize(previewWindow.panel.getWidth() + 20, Math.min(flags, previewWindow.panel.getHeight() + 20) + 24);
        previewWindow.setTitle(str);
        previewWindow.setVisible(true);
        // The view scrolls to the top after the preview is shown.
        CommandHandler cmd = new CommandHandler(state, "scroll", "home", "", 0, 0);
        if (cmd.processCommand()) {
            previewWindow.panel.handleAction(cmd);
        }
    }

    /**
     * Returns the selected document's state.
     *
     * @return the selected document state
     */
    @Override
    public EditorBlock getSelection() {
        return panelManager.selectedPanel.currentDocument;
    }

    /**
     * Returns the home document state of the selected panel.
     *
     * @return the home document state
     */
    @Override
    public EditorBlock getDocument() {
        return panelManager.selectedPanel.homeDocument;
    }

    /**
     * Sets the palette color.
     *
     * @param color the selected color
     */
    @Override
    public void setHighlight(java.awt.Color color) {
        mainPanel.setPaletteColor(color);
    }

    /**
     * Creates the PromptPanel once and returns it.
     *
     * @return PromptPanel
     */
    public PromptPanel getInputDialog() {
        if (inputDialog == null) {
            inputDialog = new PromptPanel(mainPanel.getGroup(), "", "", "");
            inputDialog.setLocation(100, 100);
            inputDialog.setVisible(false);
        }
        return inputDialog;
    }

    /**
     * Affiche la boite de dialogue.
     *
     * @param value1 specific value for a field
     * @param value2 specific value for a field
     * @param value3 specific value for a field
     * @param value4 specific value for a field
     */
    @Override
    public void showDialog(String value1, String value2, String value3, String value4) {
        // A new dialog frame is made on each call, while the prompt panel is created once and
        // reused.
        this.dialogFrame = new PromptDialog(true);
        dialogFrame.setSize(new Dimension(515, 182));
        dialogFrame.setLocation(200, 200);
        dialogFrame.getContentPane().add(getInputDialog());
        dialogFrame.configure(inputDialog, false);
        inputDialog.refreshButtons();
        inputDialog.setValues(value1, value2, value3, value4);
        dialogFrame.getRootPane().setDefaultButton(inputDialog.getOkButton());
        inputDialog.addActionListener(dialogFrame);
        inputDialog.setVisible(true);
        dialogFrame.setVisible(true);
    }

    /**
     * Creates and displays a PromptPanel with choices.
     *
     * @param param1       text of the panel
     * @param param2       specific array for the list
     * @param table        specific array for the table
     * @param message      message
     */
    @Override
    public void showChoices(String param1, String[] param2, String[] table, String message) {
        this.dialogFrame = new PromptDialog(true);
        dialogFrame.setLocation(200, 200);
        PromptPanel panel = new PromptPanel(mainPanel.getGroup(), param1, param2, table);
        dialogFrame.setLayout(new BorderLayout());
        dialogFrame.getContentPane().add(panel, BorderLayout.CENTER);
        dialogFrame.configure(panel, true);
        // The dialog height is taken from the panel after configure, so it fits the choices.
        dialogFrame.setSize(500, panel.getHeight());
        panel.refreshButtons();
        dialogFrame.getRootPane().setDefaultButton(panel.getOkButton());
        panel.addActionListener(dialogFrame);
        panel.setVisible(true);
        dialogFrame.setVisible(true);
    }

    /**
     * Switches to the first document when another panel is shown,
     * marks the current document writable and returns its state.
     *
     * @return the current document state
     */
    @Override
    public EditorBlock getCurrentNode() {
        // Any view other than a "document" element is replaced by the first stacked document.
        if (!editorPanel.currentDocument.elementName.equals("document")) {
            editorPanel.setCurrentDocument(editorPanel.documentStack[0]);
        }
        if (editorPanel.currentDocument != null) {
            MathNode.setAttribute(editorPanel.currentDocument.rules.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
        }
        return editorPanel.currentDocument;
    }

    /**
     * Shows the special document of the given name and returns its state.
     *
     * @param title name of the special document
     * @return the document state
     */
    @Override
    public EditorBlock findNode(String title) {
        return findState(title, true);
    }

    public EditorBlock findState(String title, boolean show) {
        MathNode value = null;

        EditorBlock panel;
        // Any title containing "meta" selects the meta document.
        if (title.equals("explorateur")) {
            panel = editorPanel.explorerDocument;
        } else if (title.equals("accueil")) {
            panel = editorPanel.homeDocument;
        } else if (title.equals("choix")) {
            panel = editorPanel.choiceDocument;
        } else if (title.equals("choixGen")) {
            panel = editorPanel.generalChoiceDocument;
        } else if (title.contains("meta")) {
            panel = editorPanel.metaDocument;
            value = LabelKeys.labelTrue;
        } else if (title.equals("traduction")) {
            panel = editorPanel.translationDocument;
            value = LabelKeys.labelTrue;
        } else if (title.equals("zonedesaisie")) {
            panel = editorPanel.inputZoneDocument;
            value = LabelKeys.labelTrue;
        } else {
            if (show) {
                return editorPanel.currentDocument;
            } else {
                return null;
            }
        }
        // Only meta, translation and input-zone documents get write permission. The others get
        // null for that attribute. Nothing is drawn or changed when show is false.
        if (show) {
            editorPanel.setCurrentDocument(panel);
            MathNode.setAttribute(panel.rules.secondaryPanel, value, LabelKeys.labelCanWrite);

        }
        return panel;
    }

    /**
     * Opens a document in the edit panel and, in chat mode,
     * makes sure the auxiliary panel has content.
     *
     * @param state the selected document state
     * @param bool flag passed to the edit panel
     * @return the opened document state
     */
    @Override
    public EditorBlock resolveNode(EditorBlock state, boolean bool) {
        EditorBlock curBlock = editorPanel.newDocument(bool, context);

        if (editorPanel.currentDocument.parent != null) {
            auxPanel.currentDocument = editorPanel.currentDocument.parent;
        }
        // In the chat application, the auxiliary panel always ends up focusable and holding at
        // least an empty paragraph.
        if (AppConfig.isChatApp(context)) {
            if (auxPanel.currentDocument.current == null) {
                MathNode newBlock = LayoutBlock.wrapTextParagraph(auxPanel.currentDocument.createFrame(), "");
                auxPanel.currentDocument.current = newBlock;
                auxPanel.currentDocument.fallback = ExprOps.initialCursor(auxPanel.currentDocument, newBlock);
                auxPanel.currentDocument.selectedElement = LabelKeys.labelNothing;
            }
            auxPanel.currentDocument.focusable = true;
        }
        return curBlock;
    }

    /**
     * Closes the selected document.
     *
     * @return the document state shown afterwards
     */
    @Override
    public EditorBlock closeDocument() {
        return editorPanel.closeDocument();
    }

    /**
     * Activates the document of the given number.
     *
     * @param index
     * @return the selected document state
     */
    @Override
    public EditorBlock getNodeAt(int index) {
        return editorPanel.selectDocumentById(index);
    }

    /**
     * Returns the number of documents.
     *
     * @return int.
     */
    @Override
    public int getCount() {
        if (editorPanel == null) {
            return 0;
        }
        return editorPanel.countOpenDocuments();
    }

    /**
     * Returns the tree of the document titles.
     *
     * @param appendCursor  flag
     * @param referenceSelection    Flag
     * @param includeSeparator  Flag
     *
     * @return Node.
     */
    @Override
    public MathNode createRange(boolean appendCursor, boolean referenceSelection, boolean includeSeparator) {
        return editorPanel.buildTitleTree(appendCursor, referenceSelection, includeSeparator);
    }

    /**
     * Returns the number of the current document.
     *
     * @return int.
     */
    @Override
    public int getOffset() {
        return editorPanel.firstDocumentId();
    }

    /**
     * Sends a command to the edit panel.
     *
     * @param command  the command
     */
    @Override
    public void dispatch(CommandHandler command) {
        editorPanel.handleAction(command);
    }

    /**
     * Draws the node in the edit panel.
     *
     * @param node the node
     */
    @Override
    public void replaceNode(MathNode node) {
        editorPanel.drawRegion(node);
    }

    /**
     * Shows the edit panel.
     */
    @Override
    public void markClean() {
        editorPanel.setVisible(true);
    }

    /**
     * Loads the toolbar palette.
     */
    @Override
    public void beginEdit() {
        mainPanel.toolbar.loadPalette();
    }

    /**
     * Updates the completion popup.
     *
     * @param state document state
     */
    @Override
    public void detachModel(EditorBlock state) {
        statusBar.updatePopup();
    }

    /**
     * Reinitializes the environment when switching from quiz to edition mode.
     */
    @Override
    public void resetView() {
        if (mainPanel.toolbar.tabsVisible && menuBar != null) {
            menuBar.triggerCloseItem();
        }
        if (isApplet()) {
            if (mainPanel.toolbar.toolBar.getComponentCount() == 1) {
                clearHistory();
            }
        }
    }

    /**
     * Triggers the save item of the menu bar.
     */
    @Override
    public void setEditable(boolean visible) {
        if (menuBar != null) {
            menuBar.triggerSave(visible);
        }
    }

    /**
     * Restores the toolbar palette.
     */
    @Override
    public void rollback() {
        mainPanel.toolbar.restorePalette();
    }

    /**
     * Updates the home zone of the palette.
     *
     * @param state document state
     */
    @Override
    public void selectNode(EditorBlock state) {

        mainPanel.toolbar.getPalette().updateHome(state);
        Log.log("palette", "majZoneAccueil palette visible : " + mainPanel.toolbar.getPalette().getSize());
        Log.log("palette", "majZoneAccueil panneau sup : " + mainPanel.toolbar.getSize());
    }

    /**
     * Updates the palette for the state.
     *
     * @param state document state
     */
    @Override
    public void deselectNode(EditorBlock state) {
        if (mainPanel != null) {
            mainPanel.toolbar.getPalette().updateCalcul(state);
        }
    }

    /**
     * Changes the title of the window.
     *
     * @param title the new title
     */
    public void setWindowTitle(String title) {
        if (!this.title.equals(title)) {
            this.title = title;
            frame.setTitle(this.title);
        }
    }

    /**
     * Sets the border color of the selected state from its status.
     *
     * @param status 2, 1 or 0 for green, orange or red.
     */
    @Override
    public void setPadding(int status) {
        EditorBlock state = getSelection();
        java.awt.Color color;

        // Level 10 is always teal. Otherwise status 2, 1 or 0 decides, and any other status falls
        // back to the rules in this order.
        if (state.level == 10) {
            color = colorTeal;
        } else if (status == 2) {
            color = colorGreen;
        } else if (status == 1) {
            color = colorOrange;
        } else if (status == 0) {
            color = colorRed;
        } else if (state.rules.questionMode) {
            MathNode answerKey      = LabelKeys.labelWithAnswer;
            MathNode answer         = MathNode.getAttributeNode(state.current, answerKey);
            color = answer != null ? colorBlue : colorTeal;
        } else if (state.rules.testMode) {
            color = colorGray;
        } else if (state.rules.endTestMode) {
            color = colorYellow;
        } else if (state.rules.resultMode) {
            color = colorBrown;
        } else {
            color = Color.pink;
        }
        state.context.setHighlight(color);
    }

    /**
     * Window Focus Listener method
     *
     * @param ev the event that characterizes the window gainedFocus
     */
    @Override
    public void windowGainedFocus(WindowEvent ev) {
        // Only the frame's own focus gain updates the flags and focuses the edit panel.
        if (ev.getSource() == frame) {
            AppConfig.hasFocus = true;
            AppConfig.focusLost  = false;
            DocumentPanel p = this.editorPanel;
            panelManager.focusPanel(p);
        }
    }

    /**
     * Window Focus Listener method
     *
     * @param ev the event that characterizes the window lostFocus
     */
    @Override
    public void windowLostFocus(WindowEvent ev) {
        AppConfig.hasFocus = false;
        // Losing focus sends escape only when escapeOnFocusLoss is set.
        if (AppConfig.escapeOnFocusLoss) {
            updateScroll();
        }
    }

    /**
     * Sends the escape command to the edit panel.
     */
    @Override
    public void updateScroll() {
        CommandHandler escape = new CommandHandler(editorPanel.currentDocument, "escape", "", "", 0, 0);
        if (escape.processCommand()) {
            editorPanel.handleAction(escape);
        }
    }

    /**
     * Sends the home message command to the focused panel.
     */
    @Override
    public void clearHistory() {
        DocumentPanel panel  = panelManager.getFocusedPanel();
        CommandHandler initAccueil = new CommandHandler(panel.currentDocument, "message_accueil", "", "", 0, 0);
        if (initAccueil.processCommand()) {
            panel.handleAction(initAccueil);
        }
    }

    /**
     * Shows the tooltip text near the given position, kept inside the page
     * of the state.
     *
     * @param c         the state
     * @param distance  horizontal position
     * @param y         right bound of the position
     * @param point     unused
     * @param o         vertical position
     * @param right     top of the line
     * @param e         height of the line
     * @param text      text
     */
    @Override
    public void drawNode(EditorBlock c, int distance, int y, int point, int o, int right, int e, String text) {
        try {
            toolTipPanel.selection = c;
            DocumentPanel MDA = c.page;
            int largeurPanneau = MDA.getWidth();
            int hauteurPanneau = MDA.getHeight();
            // The tooltip is reparented into the layer of the page that shows it, so that all of
            // its coordinates below are relative to that layer rather than to the main layered
            // pane.
            ContextMenu voirNouveau04072011 = ((PageScrollPanel) MDA.getParent()).contextMenu;

            // the tooltip lives in the layer of the page showing it
            if (toolTipPanel.getParent() != voirNouveau04072011) {
                layeredPane.remove(toolTipPanel);
                voirNouveau04072011.add(toolTipPanel, JLayeredPane.DRAG_LAYER);
            }
            toolTipPanel.setVisible(true);
            toolTipPanel.showText(text, c.lineHeight);
            int largeurEti = toolTipPanel.getWidth();
            int hauteurEti = toolTipPanel.getHeight();
            // contient la largeur de la zone de texte
            int tailleEnliqueurpartexte = toolTipPanel.textArea.getWidth();
            toolTipPanel.textArea.getHeight();
            int xah, xav;
            // d'abord essayer d'ajuster l'étiquette horizontalement
            if (distance + largeurEti > largeurPanneau) {
                xah = y - largeurEti;
            } else {
                xah = distance + 12;
            }
            // ensuite verticalement
            if (o + hauteurEti > hauteurPanneau) {
                xav = right - hauteurEti;
            } else {
                xav = right + e + 2;
            }
            // position de la page dans le calque
            int xE = (int) (MDA.getLocationOnScreen().getX() - voirNouveau04072011.getLocationOnScreen().getX());
            int yE = (int) (MDA.getLocationOnScreen().getY() - voirNouveau04072011.getLocationOnScreen().getY());
            int getBottom = (xah + xE);
            int CorrigéxB = (xav + yE);
            // détermine si l'étiquette fait plus large que la page
            if (getBottom + toolTipPanel.textArea.getWidth() > xE + largeurPanneau) {
                getBottom = y;
                tailleEnliqueurpartexte = (xE + largeurPanneau - y);
            } else if (getBottom < xE) {
                getBottom = xE;
                tailleEnliqueurpartexte = Math.min(toolTipPanel.textArea.getWidth(), largeurPanneau);
            }
            // nombre de lignes nécessaires à la largeur retenue
            double d1 = ((double) toolTipPanel.textArea.getWidth() / tailleEnliqueurpartexte);
            int décalageEnHy = toolTipPanel.textArea.getHeight() * (int) Math.ceil(d1);
            // The first try puts the label's bottom at the top of the line, so the tooltip sits
            // above the pointed line.
            CorrigéxB = right + yE - décalageEnHy;

            // DIMENSIONNEMENT ICI
            toolTipPanel.textArea.setSize(tailleEnliqueurpartexte, décalageEnHy);
            toolTipPanel.setSize(tailleEnliqueurpartexte, décalageEnHy);
            // détermine si l'étiquette fait plus haut que la page
            if (CorrigéxB + toolTipPanel.textArea.getHeight() > yE + hauteurPanneau) {
                CorrigéxB = right + e;
                toolTipPanel.textArea.setSize(toolTipPanel.textArea.getWidth(), Math.min(toolTipPanel.textArea.getHeight(), yE + hauteurPanneau - CorrigéxB));
            } else if (CorrigéxB < yE) {
                if (CorrigéxB < right + yE && CorrigéxB + décalageEnHy < right) {
                    CorrigéxB = yE;
                } else {
                    CorrigéxB = right + yE + e;
                }
                toolTipPanel.textArea.setSize(toolTipPanel.textArea.getWidth(), Math.min(toolTipPanel.textArea.getHeight(), right));
            }
            toolTipPanel.setLocation(getBottom, CorrigéxB);
        } catch (Exception e2) {
            Log.logError("afficheToolTip");
        }
    }

    @Override
    public void hideTooltip() {
        if (toolTipPanel != null) {
            toolTipPanel.setVisible(false);
        }
    }

    /**
     * Returns the width and height of the window.
     */
    @Override
    public int[] getBounds() {
        int wdtMsgEnrg = 0;
        int hauteurMsgEnrg = 0;
        // In kiosk mode the size comes from the stored options, not from the frame.
        if (AppConfig.isKioskMode) {
            wdtMsgEnrg = MathNode.getAttributeInt(dmeContext, "largeurFenetre");
            hauteurMsgEnrg = MathNode.getAttributeInt(dmeContext, "hauteurFenetre");
        } else {
            wdtMsgEnrg = frame.getWidth();
            hauteurMsgEnrg = frame.getHeight();
        }

        return new int[]{wdtMsgEnrg, hauteurMsgEnrg};
    }

    /**
     * Computes the selected expression of the state.
     */
    @Override
    public void focusNode(EditorBlock state) {
        MathNode sel = state.selectedElement;

        if (sel != LabelKeys.labelNothing
                && Cell.car(sel) == LabelKeys.labelExpression) {
            // calculer l'expression
            CommandHandler evalCommand = new CommandHandler(state, "calculer_oper", "1", "", 0, 0);
            if (evalCommand.processCommand()) {
                state.page.handleAction(evalCommand);
            }
        }
    }

    /**
     * Sets the dimensions of the window.
     */
    @Override
    public void setRange(int width, int height) {
        // dmeContext is only created in kiosk mode by initContext.
        MathNode.setAttribute(dmeContext, CachedNumber.intern(width), LabelKeys.labelWindowWidth);
        MathNode.setAttribute(dmeContext, CachedNumber.intern(height), LabelKeys.labelWindowHeight);
        MathNode.setAttribute(context, CachedNumber.intern(width), LabelKeys.labelWindowWidth);
        MathNode.setAttribute(context, CachedNumber.intern(height), LabelKeys.labelWindowHeight);
        // Equal minimum, maximum and preferred sizes pin the window to this size.
        frame.setSize(width,height);
        frame.setPreferredSize(new Dimension(width, height));
        frame.setMinimumSize(new Dimension(width, height));
        frame.setMaximumSize(new Dimension(width, height));
        int h = 0;
        int couleurbordures = 1;
        if (menuBar != null && menuBar.isVisible()) {
            h = menuBar.getHeight();
        }
        // The main panel is 1 narrower and loses the height of a visible menu bar. Example:
        // 1024x600 with a 22-pixel menu bar gives 1023x578.
        mainPanel.setSize(width-couleurbordures, height-h);
        mainPanel.view.setSize(width,height - mainPanel.toolbar.getHeight());
        layeredPane.setSize(mainPanel.getSize());
        Log.log("dme", " classe Editeur setDimWidget() Dimension:" + width + "," + height
                        + "Globales.infoAppli(etat):" + AppConfig.describeSession(editorPanel.currentDocument));
        Log.log("dim", "setDimWidget() **PanneauPrincipal:W:" + mainPanel.getWidth() + "H:" + mainPanel.getHeight());
        CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);

        if (cmd != null && cmd.processCommand()) {
            editorPanel.handleAction(cmd);
        }
    }

    /**
     * Sends escape and hides the tooltip.
     */
    @Override
    public void collapse() {
        updateScroll();
        hideTooltip();
    }

    /**
     * Returns the context of this instance.
     */
    @Override
    public MathNode getRoot() {
        return context;
    }

    private boolean isApplet() {
        return AppConfig.isChatApp(context);
    }

    private boolean hasWebAccessInternal() {
        // This is true exactly for the writer and the chat applications.
        return !AppConfig.isWriterApp(context)
                       && !AppConfig.isChatApp(context) ? false : true;
    }

    @Override
    public void insertNodeText(MathNode filename, String text) {
        mainPanel.toolbar.getPalette().refreshPalette(context, filename, text);
    }

    /**
     * Always false in this editor.
     */
    @Override
    public boolean canUndo() {
        return false;
    }

    /**
     * Always false in this editor.
     */
    @Override
    public boolean canRedo() {
        return false;
    }

    /**
     * Component Class Listener Method
     */
    @Override
    public void componentHidden(ComponentEvent e) {
        // Only hiding the content pane triggers a resize. The other component events are ignored.
        if (e.getSource() == contentPane) {
            CommandHandler cmd = new CommandHandler(editorPanel.currentDocument, "resize", "", "", 0, 0);
            if (cmd != null && cmd.processCommand()) {
                editorPanel.handleAction(cmd);
            }
        }

    }

    /**
     * Component Class Listener Method
     */
    @Override
    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Component Class Listener Method
     */
    @Override
    public void componentResized(ComponentEvent e) {
    }
    /**
     * Component Class Listener Method
     */
    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Initializes the context of this instance and adds it to the list of contexts.
     *
     * @param ctxslot     String, contexts parameters
     */
    public void initContext(String ctxslot) {

        context = AppConfig.buildAppConfig(ctxslot);
        // The context joins the shared list before options are broadcast, so bind reaches this
        // instance too.
        contextList = Cell.append2(contextList, context);
        CalcResolver.debugEnabled = true;
        // The kiosk options are created only in kiosk mode and kept in the context under
        // "ctx_dme".
        if (AppConfig.isKioskMode) {
            dmeContext = SettingsFactory.createDefaultOptions();
            MathNode.setAttribute(context, dmeContext, "ctx_dme");
        }

        // number of the current instance
        MathNode.setAttribute(context, CachedNumber.intern(instanceNumber++), "numInstanceApplet");
        Startup.detectEnvironment(context);
    }

    /**
     * Shows the given document in the edit panel.
     *
     * @param state document state
     */
    @Override
    public void activate(EditorBlock state) {
        panelManager.selectedPanel.setCurrentDocument(state);
    }

    /**
     * Marks the application busy; the timer and the menus read the flag.
     */
    @Override
    public void beginBusy() {
        AppConfig.isBusy = true;
    }

    @Override
    public void endBusy() {
        AppConfig.isBusy = false;
    }

    /**
     * Tells whether the application is busy.
     */
    @Override
    public boolean isBusy() {
        return AppConfig.isBusy;
    }

    /**
     * Marks an image import in progress.
     */
    @Override
    public void beginOpen() {
        AppConfig.isImporting = true;
    }

    @Override
    public void endOpen() {
        AppConfig.isImporting = false;
    }

    /**
     * Marks a file read in progress.
     */
    @Override
    public void startTask() {
        AppConfig.isLoading = true;
    }

    @Override
    public void endTask() {
        AppConfig.isLoading = false;
    }

    /**
     * Marks a print in progress.
     */
    @Override
    public void debutImpression() {
        AppConfig.isPrinting = true;
    }

    @Override
    public void finImpression() {
        AppConfig.isPrinting = false;
    }

    /**
     * Returns the document state of the main edit panel.
     *
     * @return the main document state
     */
    @Override
    public EditorBlock documentPrincipal() {
        return editorPanel.currentDocument;
    }

    /**
     * Returns the special document of the given name without showing it.
     *
     * @param title name of the special document
     * @return the document state, or null for any other name
     */
    @Override
    public EditorBlock findBlock(String title) {
        return findState(title, false);
    }

    @Override
    public void memoriseEtat() {
        sharedState = editorPanel.currentDocument;
    }

    /**
     * Redraws the main document after a calculation option changed.
     */
    @Override
    public void recalculate() {
        CommandHandler.startCommand(editorPanel.currentDocument);
    }

    /**
     * Resizes the toolbar and the edit panel.
     */
    @Override
    public void redimensionne() {
        resizePanels();
    }

    /**
     * Repaints the page of the state.
     *
     * @param state document state
     */
    @Override
    public void refreshBlock(EditorBlock state) {
        state.page.repaint();
    }

    @Override
    public void showBlock(EditorBlock state) {
        state.page.repaint();
    }

    @Override
    public void refreshEditor(EditorBlock state) {
        state.page.repaint();
    }

    @Override
    public void refreshFor(EditorBlock state) {
        state.page.repaint();
    }

    /**
     * Repaints the edit panel.
     */
    @Override
    public void refreshDisplay() {
        editorPanel.repaint();
    }

    @Override
    public void refreshLayout() {
        editorPanel.repaint();
    }

    @Override
    public void updateLayout() {
        editorPanel.repaint();
    }

    @Override
    public void render() {
        editorPanel.repaint();
    }

    /**
     * Updates the model, the file menu and the toolbar for the current document.
     */
    @Override
    public void refreshView() {
        setModel(editorPanel.currentDocument);
    }

    /**
     * Asks for an address in the navigation bar's prompt and opens it.
     */
    @Override
    public void saisirUrl() {
        mainPanel.toolbar.submitAddress();
    }

    /**
     * Brings back the document panel.
     *
     * @param name name of the panel
     */
    @Override
    public void showPanel(String name) {
        getCurrentNode();
    }
}
