/*
 * Keeps the application's process-wide settings in public static fields and builds a per-type
 * configuration tree from a built-in literal. buildAppConfig picks the literal for the type code,
 * parses it into a MathNode and then attaches the list of editor options through applyAppOptions.
 * The returned node is what the name, version, type-test and option helpers read. The session and
 * user helpers read fixed positions of sessionData and userProfile, so those fields must be filled
 * before they are called. The URL, file-name and font helpers only combine these static fields
 * with their arguments.
 */
package app.calc;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Symbol;
import app.text.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every member is static, so callers reach the shared state through the class and never create an
 * instance; changes made by one caller are seen by all others.
 */
public class AppConfig {

	public static int sessionCounter = 0;

	private static boolean dirtyFlag = false;

	/** Build date string */
	public static String buildDate = "2017-12-22";

	public static boolean offlineMode = false;

	public static boolean showSplash = false;

	public static boolean isSaving = false;

	public static boolean isLoading = false;

	public static boolean autoSave = false;
	
	public static boolean isPrinting = false;
	
	public static String lastError = "";

	public static boolean isExporting = false;

	public static boolean isReadOnly = false;

	public static boolean isModified = false;

	public static boolean isRecording = false;

	public static boolean isCompact = false;

	public static boolean isFullscreen = false;

	public static boolean isLocked = false;

	public static boolean isHidden = false;

	public static boolean isDebugMode = false;

	public static boolean showToolbar = true;

	/** Current debug verbosity level */
	public static int debugLevel = 0;

	public static boolean isHighContrast = false;

	public static boolean isWaiting = false;

	public static boolean isInitialized = false;

	public static boolean isSilent = false;

	public static boolean isBatch = false;

	public static String batchCommand = "";

	public static boolean isEmbedded = false;

	public static boolean isTouchMode = false;

	public static int viewMode = 1;
	
    public static MathNode currentSettings = null;
    public static String baseUrl = ""; 
    public static String userHome = ""; 
    public static String outputDir = "";
    public static String inputDir = "";
    public static String tempDir = "";
    public static String exportDir = "";
    public static String importDir = "";
    public static String logFile = "";
    public static String backupDir = "";
    public static String localeName = "";
    public static String themeName = "";
    public static int maxRecentItems = 3;
    public static String lastOpenedFile = "";
    public static String lastOpenedDirectory = "";
    public static String fieldSeparator = "-|-";
    public static MathNode recentFiles = null;
    public static MathNode recentFilesBackup = null;
    public static String recentFilesFileName = "_RecentFiles.txt"; 
    public static MathNode recentDirectories = null;
    public static String recentDirectoriesFileName = "_RecentDirectories.txt"; 
    public static MathNode favoriteFiles = null;
    public static String favoriteFilesFileName = "_FavoriteFiles.txt"; 
    public static MathNode favoriteDirectories = null;
    public static String favoriteDirectoriesFileName = "_FavoriteDirectories.txt";
    public static MathNode recentUrls = null;
    public static String recentUrlsFileName = "_RecentUrlLive.txt";
    public static MathNode favoriteUrls = null;
    public static String favoriteUrlsFileName = "_FavoriteUrlLive.txt";
    public static boolean isSaveDisabled = false;
    /**
     * Each name in this list is bounded by dots on both sides, so a whole name can be matched by
     * searching for it wrapped in dots.
     */
    public static String reservedKeywords = ".write.read.question.questionEnCours.res.myRes.test.endTest.result.params.params_doc.";
    public static boolean isExamMode = false;
    public static boolean showWelcome = true;
    public static String startupMessage = "";
    public static boolean isPremium = false;
    public static boolean isDemo = false;
    public static boolean isNetworked = false;
    public static boolean isAdminMode = false;
    public static boolean isAutoUpdate = true;
    public static boolean isKioskMode = false;
    public static boolean isLegacyMode = false;
    /**
     * Computed once when the class is initialised, so a later change to isLegacyMode does not
     * update this field.
     */
    public static boolean isModernMode = !isLegacyMode;
    public static boolean showMenuBar = true;
    /**
     * Like isModernMode, this is fixed at class initialisation and does not follow later changes
     * to showMenuBar.
     */
    public static boolean hideMenuBar = !showMenuBar;
    public static boolean showStatusBar = true;
    public static boolean isSecure = false;
	public static String langUrlParam = "&lang=";
	public static boolean isProxied = false;
	public static String primaryLogin = "";
	public static String sessionToken = "";
	public static MathNode userSettings = null;
	public static String secondaryLogin = "";
	public static String deviceId = "";
	public static String serverId = "";
	public static MathNode serverSettings = null;
	public static String regionCode = "";
	public static MathNode helpSettings = null;
	public static MathNode templateSettings = null;
	public static MathNode exerciseSettings = null;
	public static boolean isSaveOnExit = true;
	public static MathNode printSettings = null;
	public static MathNode exportSettings = null;
	public static boolean isAutoBackup = true;
	public static MathNode historySettings = null;
	public static MathNode logSettings = null;
	public static MathNode cacheSettings = null;
	public static String lastSessionId = "";
	public static boolean isSynced = false;
	public static String syncStatus = "";
	public static boolean isOffline = false;
	public static MathNode bookmarkSettings = null;
	public static MathNode noteSettings = null;
	public static MathNode tagSettings = null;
	public static int maxFileSize = 200000;
	public static double defaultDelay = 20000;
	public static int mediumLimit = 2000;
	public static int smallLimit = 200;
	public static String auxiliaryText = "";
	public static String writerUrlPrefix = "https://mathpub.example/EpsiWriter.php?url=";
	public static String tetrisUrlPrefix = "https://mathpub.example/EpsiTetris.php?url=";
	public static String aplusixUrlPrefix = "https://mathpub.example/EpsiAplusix.php?url=";
	public static String downloadUrl = "";
	public static String profileDirectory = "";
	public static String cachePath = "";
	public static String backupPath = "";
	/** System property app.serverBase, e.g. http://localhost:8765/: base that ServerApi.localUrl puts in place of the server addresses; empty keeps them. */
	public static String serverBase = System.getProperty("app.serverBase", "");
	public static String baseDirectory = "";
	public static boolean isLogging = true;
	public static boolean isRestricted = false;
	public static boolean isDebugPanel = false;
	public static boolean isAutoComplete = true;
	public static boolean isUpgradeNeeded = false;
	public static String serverAddress = "";
	public static String proxyHost = "";
	public static int readBufferSize = 524288;
	public static String proxyUser = "";
	public static int writeBufferSize = 524288;
	public static boolean isCompressed = false;
	public static boolean isEncrypted = false;
	public static boolean isVerbose = false;
	
    public static MathNode configSettings = null;
    public static String webLocationsFileName = "WebLocations.txt";
    public static String webSitesFileName = "_WebSites.txt";
    public static String webConnexionsFileName = "_WebConnexions.txt";
    public static String webPseudosFileName = "_WebPseudos.txt";
    public static MathNode sessionData = null;
    public static MathNode userProfile = null;
    public static boolean isSpellChecking = false;
    public static boolean isAnimated = false;
    public static String currentTheme = "";
    public static boolean isHintEnabled = false;
    public static MathNode currentExercise = null;
    public static String exerciseTitle = "";
    public static boolean isPaused = false;
    public static boolean isAutoSplit = false;
    public static int maxTextLength = 32000;
    public static int selectionStart = 0;
    public static boolean isSelectionActive = false;
    public static boolean isCursorVisible = true;
    public static boolean isDirty = false;
    public static EditorBlock currentSession = null;
    public static boolean isEditable = true;
    public static boolean isMaximized = false;
    public static int fontSize = 11;
    public static int fontStyleIndex = 0;
    public static boolean isBold = false;
    public static MathNode styleSettings = null;
    public static int lineSpacing = 2;
    public static boolean useSystemFont = false;
    public static String defaultFontName = "calibri";
    public static int defaultFontSize = 11;
    public static String fontFamily = "";
    public static boolean isUnderline = false;
    public static boolean isAntialiased = true;
    public static boolean isCompactMode = false;
    public static int columnCount = 1;
    public static int rowCount = 1;
    public static boolean isGridVisible = true;
    public static boolean isWrapped = false;
    public static boolean isCentered = false;
    public static boolean isJustified = false;
    public static String lastPath = "";
    public static String bannerLeft = "o---------------";
    public static String bannerRight = "---------------o";
    /**
     * Concatenated once at class initialisation; reassigning bannerLeft or bannerRight afterwards
     * leaves banner unchanged.
     */
    public static String banner = bannerLeft + bannerRight;
    public static MathNode graphicsSettings = null;
    public static boolean isScrollLocked = false;
    public static boolean isCommandMode = false;
    public static boolean isChoiceAction = false;
    public static boolean hasChoiceAction = true;
    public static boolean hasEditionMode = false;
    public static boolean hasAlgebraDynamic = false;
    public static boolean hasNoCaps = false;
    public static String lastCommand = "";
    public static boolean isAuthor = false;
    public static boolean isTeacherMode = false;
    public static boolean isStudentMode = false;
    public static boolean isAdvancedMode = false;
    public static boolean isBasicMode = false;
    public static boolean isGuest = false;
    public static boolean isAdmin = false;
    public static boolean isDebugOn = false;
    public static boolean isTestMode = false;
    public static boolean isTrialMode = false;
    public static boolean isSubscribed = false;
    public static boolean isExpired = false; 
    public static boolean isUpdated = false; 
    public static boolean isNotified = false; 
    public static boolean isAnimating = false; 
    public static boolean isHelpOpen = false; 
    public static boolean isFormOpen = false; 
    public static boolean isDialogOpen = false; 
    public static boolean isMenuOpen = false; 
    public static boolean isToolbarOpen = false; 
    public static boolean isSidebarOpen = false; 
    public static boolean isPreviewOpen = false; 
    public static boolean isLogOpen = false; 
    public static boolean isSearchOpen = false; 
    public static boolean isReplaceOpen = false; 
    public static boolean isSpellOpen = false;
    public static String profilePictureFileName = "profil.jpg";
    public static Date lastLoginDate = null; 
    public static boolean isDateChecked = false;
    public static boolean isNotifyEnabled = true;
    public static int thresholdPercent = 70;

    public static int minLevel = 2; 
    public static int maxLevel = 3;
    public static int levelCount = 3;
    public static boolean isRandomOrder = true;
    public static int maxIterations = 50000;
    public static double epsilon = 1e-10;
    public static double smallEpsilon = 1e-12;
    public static int maxPoints = 1001;
    public static int pointCount = 101;
    public static boolean isStrictMode = true;
    public static boolean isNoBreak = false;
    public static String currentInput = "";
    public static String currentOutput = "";
    public static String statusText = "";
    public static String errorText = "";
    public static String hintText = "";
    public static String helpText = ""; 
	public static boolean isHintShown = false;
	public static String lastAnswer = "";
	public static boolean isAnswered = false;
	public static String studentName = "";
	public static boolean isSubmitted = false;
	/**
	 * A raw, shared list with no element type, so callers must cast what they take out of it.
	 */
	public static ArrayList activeTasks = new ArrayList();

    /**
	 * Construction de la configuration selon le type d'application.
	 */
    public static MathNode buildAppConfig(String appType) {
    	// Stays empty when no branch below matches, and the empty text is what gets parsed in that
    	// case.
    	String defaultConfig = "";
    	// Type codes are compared with equalsIgnoreCase, so "w" and "W" choose the same literal; a
    	// null appType throws NullPointerException here.
    	if (appType.equalsIgnoreCase("W")) {
    		defaultConfig = "{[typeAppli W]" +
    		" [nomAppli 'EpsilonWriter Creator']" +
    		" [nomApp writer]" +
    		" [auteurs 'by A. Dupont and B. Martin']" +
    		" [version 2.7942]" +
    		" [version_dme 0]" +
    		" [version_depot 2.7]" +
    		" [date_version 2017-12-22]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("W2")) {
        	// "W2" writes typeAppli W into the tree, so isWriterApp is true for both "W" and "W2"
        	// and only the name and version fields tell them apart.
        	defaultConfig = "{[typeAppli W]" +
            " [nomAppli 'EpsilonWriter app Java']" +
            " [nomApp writer]" +
            " [auteurs 'by A. Dupont and B. Martin']" +
            " [version 1.015]" +
            " [version_dme 0]" +
            " [version_depot 2.7]" +
            " [date_version 2017-12-19]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
            "}";
        } else if (appType.equalsIgnoreCase("A")) {
    		defaultConfig = "{[typeAppli A]" +
    		" [nomAppli Aplusix]" +
    		" [nomApp apx]" +
    		" [auteurs 'by A. Dupont and B. Martin']" +
    		" [version 0.996]" +
    		" [version_dme 0]" +
    		" [date_version 2017-12-19]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("c4m")) {
    		defaultConfig = "{[typeAppli c4m]" +
    		" [nomAppli Chat4Math]" +
    		" [nomApp c4m]" +
    		" [auteurs 'by A. Dupont']" +
    		" [version 0.900]" +
    		" [date_version 2016-12-08]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("T")) {
    		// This literal, like the "Val" one, turns accueil and onglets off and
    		// sansSelectionTableau on; the "F" literal turns off only the first two.
    		defaultConfig = "{[typeAppli T]" +
    		" [nomAppli TQuiz]" +
    		" [nomApp tquiz]" +
    		" [auteurs 'by A. Dupont']" +
    		" [version 1.391]" +
    		" [version_dme 0]" +
    		" [version_depot 1.0]" +
    		" [date_version 2017-03-11]" +
    		" [accueil faux]" +
    		" [onglets faux]" +
    		" [sansSelectionTableau vrai]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("E")) {
    		defaultConfig = "{[typeAppli E]" +
    		" [nomAppli 'Engarde Smart']" +
    		" [nomApp engarde]" +
    		" [auteurs 'by A. Dupont']" +
    		" [version 0.543]" +
    		" [date_version 2016-03-12]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("C")) {
    		defaultConfig = "{[typeAppli C]" +
    		" [nomAppli EpsilonChat]" +
    		" [nomApp chat]" +
    		" [auteurs 'by A. Dupont and B. Martin']" +
    		" [version 2.794]" +
    		" [version_dme 0]" +
    		" [version_depot 2.6]" +
    		" [date_version 2017-10-19]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" + 
    		"}";
    	} else if (appType.equalsIgnoreCase("D")) {
    		defaultConfig = "{[typeAppli D]" +
    		" [nomAppli AlgebraDrill]" +
    		" [nomApp drill]" +
    		" [auteurs 'by A. Dupont']" +
    		" [version 0.0]" +
    		" [version_dme 0.0]" +
    		" [version_depot 2.5]" +
    		" [date_version 2014-07-09]" +
    		" [accueil vrai]" +
    		" [onglets vrai]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("F")) {
    		defaultConfig = "{[typeAppli F]" +
    		" [nomAppli EpsilonForum]" +
    		" [nomApp forum]" +
    		" [auteurs 'by B. Martin']" +
    		" [version 2.52]" +
    		" [version_dme 2.5]" +
    		" [version_depot 2.4]" +
    		" [date_version 2014-01-06]" +
    		" [accueil faux]" +
    		" [onglets faux]" +
    		" [sansSelectionTableau faux]" +
    		"}";
    	} else if (appType.equalsIgnoreCase("Val")) {
    		defaultConfig = "{[typeAppli Val]" +
    		" [nomAppli EpsiVal]" +
    		" [nomApp epsival]" +
    		" [auteurs 'by A. Dupont']" +
    		" [version 2.406]" +
    		" [version_dme 0.0]" +
    		" [version_depot 2.5]" +
    		" [date_version 2014-09-24]" +
    		" [accueil faux]" +
    		" [onglets faux]" +
    		" [sansSelectionTableau vrai]" +
    		"}";
    	} else {
    		// An unknown type is only logged and does not stop the method, so a configuration node
    		// is still built and returned.
    		Log.logError("type d'application inconnu : " + appType);
    	}
        // Parsing must come before applyAppOptions, because the options are attached as an
        // attribute of the node created here.
        MathNode configNode = MathNode.parseDefault(defaultConfig, false);
        applyAppOptions(configNode, appType);
        return configNode;
    }
    
    /**
     * These getters each return the text of one attribute from the tree built by buildAppConfig;
     * the attribute keys are the ones written in its literals.
     */
    public static String getAppName(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "nomAppli");
    }
    public static String getAppCode(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "nomApp");
    }
    public static String getVersion(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "version");	
    }
    /**
     * The literals for "A", "c4m" and "E" have no version_depot entry, so for those types this
     * reads a key that buildAppConfig never sets.
     */
    public static String getDepotVersion(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "version_depot");
    }
    public static String getVersionDate(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "date_version");	
    }
    public static String getAuthors(MathNode configNode) {
    	return MathNode.getAttributeString(configNode, "auteurs");	
    }

    /**
     * A null editor gives the fixed text "etat=null"; otherwise the result is the application name
     * from the editor's root, then " No=", then its numLancement attribute.
     */
    public static String describeSession(EditorBlock currentEditor) {
        if (currentEditor == null) {
			return "etat=null";
		}
        MathNode rootElement = currentEditor.getRootElement();
        return getAppName(rootElement) + " No=" +
                MathNode.getAttributeString(rootElement, "numLancement");
    }

    /**
     * Same text as the editor overload, but with no null guard on the node.
     */
    public static String describeSession(MathNode rootElement) {
        return getAppName(rootElement) + " No=" +
                MathNode.getAttributeString(rootElement, "numLancement");
    }


    /**
     * Traces un message d'information uniquement à partir d'un certain niveau de détail.
     *
     * @param level   Niveau du message de diagnostic (au plus égal à celui demandé
     *                pour qu'il soit affiché dans la console)
     * @param message Texte à afficher
     */
    public static void logDebug(int level, String message) {
        // Zero or a negative level turns the message off whatever debugLevel is.
        if (level <= 0) // ne logue aucun message de diagnostic
		{
			return;
		}
        // A message is printed when debugLevel is at least its level; with debugLevel 2, level 1
        // and level 2 print and level 3 does not, and with the default of 0 nothing prints.
        if (debugLevel >= level) // traces dans la console
		{
			System.out.println(message);
		}
    }

    /** Returns true if the name ends with ".eplw" or ".html" */
	public static boolean isBinaryDocument(String docName) {
		// The match is case-sensitive, so a name ending in ".HTML" gives false; a null name
		// throws.
		if (docName.endsWith(".eplw") || docName.endsWith(".html")) return true;
		else return false;
	}	
	

    /**
     * Nom du fichier de paramètres pour la variable et l'application données.
     */
    public static String buildSettingsFileName(MathNode configNode, String varName) {
		// Variable name and application code are joined with no separator; for variable "x" and
		// code "writer" the result is "settings-xwriter.txt".
		return "settings-" + varName + AppConfig.getAppCode(configNode) + ".txt";
	}

	/** Nom du fichier d'options de l'application */
	public static String buildOptionsFileName(MathNode configNode) {
		return "Options-" + AppConfig.getAppCode(configNode) + ".txt";
	}

	
	public static String removeWwwHost(String url) {
        String marker = "//www.mathpub.example";
        int index;
        while ((index = url.indexOf(marker)) >= 0)
            url = url.substring(0, index + 2) + url.substring(index + 6);
        return url;
    }

    /**
     * Turns every occurrence of the plain-http marker into its https form.
     */
    public static String addHttpsPrefix(String url) {
        String marker = "http://mathpub.example/";
        int index;
        while ((index = url.indexOf(marker)) >= 0)
            url = url.substring(0, index + 4) + "s" + url.substring(index + 4);
        return url;
    }

    /**
     * The host is stripped before the scheme is changed, so a URL with both the www host and plain
     * http ends up with the marker form that addHttpsPrefix looks for.
     */
    public static String normalizeUrl(String url) {
        return addHttpsPrefix(removeWwwHost(url));
    }

    /** Path for the creator download URL */
	public static String buildDownloadUrl(EditorBlock currentEditor) {
		// The version part of the path comes from the root's version_depot attribute, not from
		// version.
		MathNode rootElement = currentEditor.getRootElement();
		String version = AppConfig.getDepotVersion(rootElement);
		return "https://downloads.example/download/" + version + "/lang/";
	}

	/**
	 * Same path as the editor overload, built directly from a root node.
	 */
	public static String buildDownloadUrl(MathNode rootElement) {
		String version = AppConfig.getDepotVersion(rootElement);
		return "https://downloads.example/download/" + version + "/lang/";
	}
	
    public static boolean hasPrimaryLogin() {
        return !primaryLogin.isEmpty();
    }

    /**
     * True when either login is set, because getLogin falls back from the primary login to the
     * secondary one.
     */
    public static boolean hasLogin() {
        return !getLogin().isEmpty();
    }

    public static boolean hasSecondaryLogin() {
        return !secondaryLogin.isEmpty();
    }

    /**
     * The primary login wins whenever it is non-empty; the secondary one is returned otherwise,
     * even when it is empty too.
     */
    public static String getLogin() {
        if (!primaryLogin.isEmpty()) {
            return primaryLogin;
        }
        return secondaryLogin;
    }

    public static boolean isPublicSettings(MathNode settings) {
        // Reads the element at position 1 of the settings as trimmed text; any text containing
        // "public", such as "nonpublic", counts as a match.
        if (MathNode.toTrimmedString(Cell.nth(settings, 1)).indexOf("public") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Depends on userProfile being set; its position-1 element decides the result.
     */
    public static boolean isUserPublic() {
        return isPublicSettings(userProfile);
    }

    public static String getUserName() {
        // The user name is the trimmed text at position 2 of userProfile.
        return MathNode.toTrimmedString(Cell.nth(userProfile, 2));
    }

    public static String getSessionKey() {
        // The session key is the trimmed text at position 5 of sessionData.
        return MathNode.toTrimmedString(Cell.nth(sessionData, 5));
    }

    public static boolean isSessionFinished() {
        // Compared with == against the label object, so the element must be that same object and
        // not just an equal value.
        if (Cell.nth(sessionData, 1) == LabelKeys.labelCanWrite) {
            return true;
        }
        return false;
    }

	public static boolean hasReachedTarget() {
        MathNode session = getSessionSettings();
        // Compares position 6 of the session settings (sessionData position 2) with position 5;
        // values 7 and 5 give true, 4 and 5 give false.
        if (Cell.intAt(session, 6)
                >= Cell.intAt(session, 5)) {
            return true;
        }
        return false;
    }

	public static MathNode getExerciseSettings() {
        return Cell.nth(sessionData, 3);
    }

    public static MathNode getSessionSettings() {
        return Cell.nth(sessionData, 2);
    }

	/**
	 * This and the three path helpers below all end with the user name followed by the session
	 * key; only the directory put in front differs.
	 */
	public static String getUserFileName() {
        return getUserName() + getSessionKey();
    }

	public static String getProfilePath() {
        return profileDirectory + getUserName() + getSessionKey();
    }

    public static String getBasePath() {
        return baseDirectory + getUserName() + getSessionKey();
    }

    public static String getDefaultFileName() {
        return getUserName() + getSessionKey();
    }

    public static String fileNameOrDefault(String name) {
        return name.isEmpty() ? getDefaultFileName() : name;
    }

    /**
     * A name that already starts with baseDirectory is returned unchanged; otherwise the prefix is
     * added, and an empty name is first replaced by the default name. With baseDirectory "d/", "f"
     * becomes "d/f".
     */
    public static String withBasePath(String name) {
        return name.startsWith(baseDirectory)
                ? name
                : (baseDirectory + fileNameOrDefault(name));
    }

    /** A positive fontSize overrides the default font settings */
	public static boolean usesSystemFont() {
        // Any positive fontSize means the system font is never used; only at zero or below does
        // useSystemFont decide. With the default of 11 the result is false.
        return fontSize > 0 ? false : useSystemFont;
    }

    public static String getFontFamily() {
        // A positive fontSize fixes the family to "calibri" and ignores defaultFontName.
        return fontSize > 0 ? "calibri" : defaultFontName;
    }

    public static int getFontSize() {
        return fontSize > 0 ? fontSize : defaultFontSize;
    }

	public static boolean isLargeFont() {
        return getFontSize() > 10;
    }

    /**
     * Exact comparison: only an effective size of 3 gives true.
     */
    public static boolean isThreeLevel() {
        return getFontSize() == 3;
    }

    /**
     * Tests the last decimal digit of the effective size, so 12 and 22 give true; the default 11
     * instead makes isOneModulo true.
     */
    public static boolean isTwoModulo() {
        return getFontSize() % 10 == 2;
    }

    public static boolean isOneModulo() {
        return getFontSize() % 10 == 1;
    }
    
    /** 
     * Active ou désactive le mode commande ; les options "choixaction",
     * "edition", "algdyn" et "sansmaj" sont activées si s0 les contient.
     */
	public static void applyChoiceFlags(boolean selected, String s0) {
        // Both mode flags follow selected directly; the four option flags also need their keyword
        // to appear somewhere in s0.
        isCommandMode = selected;
        isChoiceAction = selected;
        // When selected is false, && skips indexOf, so a null s0 is accepted then; with selected
        // true a null s0 throws.
        hasChoiceAction = selected && s0.indexOf("choixaction") >= 0;
        hasEditionMode = selected && s0.indexOf("edition") >= 0;
        hasAlgebraDynamic = selected && s0.indexOf("algdyn") >= 0;
        hasNoCaps = selected && s0.indexOf("sansmaj") >= 0;
        // The last command is cleared on every call, whichever way the mode is switched.
        lastCommand = "";
    }
    
    /** Interleaves the characters of three digit strings */
    public static String interleaveStrings() {
        // The three strings are equal in length, so each round of the loop adds one character from
        // each of them.
        String l1 = "568491";
        int l1n = l1.length();
        String l2 = "732615";
        int l2n = l2.length();
        String l3 = "128469";
        int l3n = l3.length();

        StringBuffer s0 = new StringBuffer();

        // The bound of 10 is above each length of 6; the guards skip missing characters, so rounds
        // 6 to 9 add nothing and the result has 18 characters.
        for (int i = 0; i < 10; i++) {
            if (i < l1n) s0.append(l1.charAt(i));
            if (i < l2n) s0.append(l2.charAt(i));
            if (i < l3n) s0.append(l3.charAt(i));
        }
        return s0.toString();
    }

	public static String getVersionDescription(MathNode configNode, boolean day, boolean month) {
        // Name and version are always present; the day and month flags each add one optional part.
        String s0 = getAppName(configNode) + " - version " + getVersion(configNode);
        if (day) s0 += " - " + getVersionDate(configNode);
        // The Java version and data model are read from system properties; a missing property is
        // appended as the text "null" by string concatenation.
        s0 += " - JRE " + System.getProperty("java.version") + " " + System.getProperty("sun.arch.data.model") + "bits";
        // When month is true, the authors and a publisher line go on a new line at the end.
        if (month) s0 += " - " + getAuthors(configNode) +
            "\nEXAMPLE EDITIONS, Sampleville, France (http://www.editions.example).";
        return s0;
    }
	
	/** Options disponibles selon le type d'application */
    private static void applyAppOptions(MathNode configNode, String appType) {

    	// Every type except "Val" gets this full list; hasSetting later looks for its entries as
    	// symbols.
    	String defaultOptions = "bullet opEgalPlus opDiv plusOuMoins oplus trigo log trigoh opPerso opPoint opFloor opVecteur opRaison opFleche opLogique opEnsemble matrices";
    	if (appType.equalsIgnoreCase("Val")) {
    		defaultOptions = "trigo log trigoh opPerso opPoint opFleche opVirgule matrices";
    	}

        // Wrapping the names in parentheses makes the parser return one list node, which is stored
        // under the labelContained attribute.
        MathNode optionsXml = MathNode.parseDefault("(" + defaultOptions + ")", false);
        MathNode.setAttribute(configNode, optionsXml, LabelKeys.labelContained);
    }

	/** Indique si l'option donnée figure dans les options de la configuration */	
	public static boolean hasSetting(MathNode configNode, String settingLabel)
	{
		// Looks for the label, converted with Symbol.ofEscaped, among the members of the option
		// list that applyAppOptions attached; any match gives true.
		if (Cell.memberCell(Symbol.ofEscaped(settingLabel), MathNode.getAttributeNode(configNode, (Object) LabelKeys.labelContained)) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/** EpsilonWriter Creator */
	public static boolean isWriterApp(MathNode configNode) {
		// These type tests all read the typeAppli attribute without regard to case; a "W2"
		// configuration also reports "W" here.
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("W")) return true;
		return false;
	}
	
	/** Chat  */
	public static boolean isChatApp(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("C")) return true;
		return false;
	}
	
	/** AlgebraDrill */
	public static boolean isDrillApp(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("D")) return true;
		return false;
	}
	/** EpsilonForum */
	public static boolean isForumApp(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("F")) return true;
		return false;
	}
	/** EpsiVal */
	public static boolean isValApp(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("Val")) return true;
		return false;
	}
	/** TQuiz */
	public static boolean isTestApp(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		if (s0.equalsIgnoreCase("T")) return true;
		return false;
	}
	
	/**
	 * Always false, whatever state is set.
	 */
	public static boolean isDisabled() {
		return false;
	}

	public static boolean hasInstanceDme(MathNode configNode) {
    	// Only checks that an instanceDME attribute exists; its value is not read.
    	if (MathNode.getAttributeNode(configNode, "instanceDME") != null)
		{
			return true;
		} else {
			return false;
		}
	}

	public static boolean allowsAccess(MathNode configNode) {
	    // True as soon as one holds; because showWelcome starts as true, the result is true by
	    // default.
	    if (isKioskMode || showWelcome || isChatApp(configNode)) 
		{
			return true;
		} else {
			return false;
		}
	}
    
    public static boolean isNarrowLayout(MathNode configNode) {
		// Window width comes from the configuration, with 100 passed as the fallback.
		int i = MathNode.getAttributeIntOr(configNode, LabelKeys.labelWindowWidth, 100);
	    // Needs both access and a width below 595; with showWelcome true, widths 500 and 594 give
	    // true and 595 gives false.
	    if (allowsAccess(configNode) && i < 595)
		{
			return true;
		} else {
			return false;
		}
	}

    // Settings read by callers; set by the code that uses them.
    public static boolean actionDone = false;
    public static boolean chargementEnCours = false;
    public static boolean connexionExplorateur = false;
    public static String currentUser = "";
    public static String displayName = "";
    public static String dossierDocument = "";
    public static String dossierExplorateur = "";
    public static boolean escapeOnFocusLoss = false;
    public static boolean focusLost = false;
    public static int fontScale = 10;
    public static boolean hasFocus = false;
    public static boolean isAutoRefresh = false;
    public static boolean isBusy = false;
    public static boolean isDeveloperMode = false;
    public static boolean isImporting = false;
    public static boolean isInteractive = false;
    public static boolean keepKnownOnly = false;
    public static boolean modeAlternatives = false;
    public static boolean modeNavigateur = false;
    public static boolean singleDocumentMode = false;
    public static boolean skipSeparateImages = false;
    public static int solfeAdjust = 0;
    public static String startUrl = "";
    public static boolean uploadDisabled = false;

    /**
     * Always false, whatever the state.
     */
    public static boolean deuxiemePasse() {
        return false;
    }

    public static boolean hasFileAccess() {
        // Like isSessionFinished, this reads position 1 of sessionData and compares it by
        // identity, here with the write-role object.
        return Cell.nth(sessionData, 1) == LabelKeys.writeRole;
    }

    public static boolean hasHomePage(MathNode configNode) {
        // The accueil attribute must be the labelTrue object itself; the literals set it to vrai
        // or faux.
        return MathNode.getAttributeNode(configNode, "accueil") == LabelKeys.labelTrue;
    }

    public static boolean isLiveLocation(String location) {
        // Only a relative path starting with "../live/" matches; the test is case-sensitive.
        return location.startsWith("../live/");
    }

    public static boolean isSimplified(MathNode configNode) {
		String s0 = MathNode.getAttributeString(configNode, (Object) LabelKeys.labelAppType);
		// True only for type "A", case-insensitive; all other types give false.
		if (s0.equalsIgnoreCase("A")) return true;
		return false;
    }

    public static String title(app.command.EditorView a0) {
        // Reads the application name from the editor view's root node, the same attribute
        // getAppName returns.
        return getAppName(a0.getRoot());
    }
}
