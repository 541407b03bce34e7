package app.calc;

/**
 * The user preferences, read and written directly by their callers. The options menu toggles them
 * (CommandHandler.applyOption) and AppFiles.loadSettings/saveSettings keep the ones the menu sets.
 * Each setting has one field, so a menu's check mark and the behaviour read the same value.
 */
public final class Preferences {

  // Options menu, saved by AppFiles.
  /** math_auto_oui / math_auto_non. */
  public static boolean mathAuto = false;
  /** affi_latex_inconnu: an unknown LaTeX command becomes a command symbol instead of being dropped. */
  public static boolean showUnknownLatex = false;
  /** reduire_apres_action. */
  public static boolean reduceAfterAction = false;
  /** envoi_chat_entree. */
  public static boolean sendChatOnEnter = false;
  /** son_nouveau_message. */
  public static boolean soundNewMessage = false;
  /** son_avez_main. */
  public static boolean soundGotTurn = false;
  /** son_avez_plus_main. */
  public static boolean soundLostTurn = false;
  /** popup_suit_survol: hovering a choice of the completion popup selects it. */
  public static boolean popupFollowsHover = false;
  /** popup_avec_alt (true) / popup_sans_alt (false). */
  public static boolean popupWithAlt = false;
  /** popup_avec_validation. */
  public static boolean popupWithValidation = false;
  /** boutons_tableCalcul1 / boutons_tableCalcul0. */
  public static boolean calcTableButtons = false;

  // Calculation.
  public static boolean acceptEmptyIntervals = false;
  public static boolean allowDistribute = false;
  public static boolean allowNegExp = false;
  public static boolean exactMode = false;
  public static boolean defaultMode = false;
  public static boolean complementOutput = false;
  /** Below this, a remainder modulo pi counts as zero. */
  public static double zeroTolerance = 1e-10;
  /** Number display defaults when the settings give none. */
  public static int maxSignificantDigits = 10;
  public static int decimalPlaces = 3;
  public static int scientificThreshold = 6;

  // Parsing.
  public static boolean commaAsDecimal = false;
  public static boolean dotAsDecimal = false;
  /** Limits on the depth and the size of a parsed tree that is normalised. */
  public static int maxWidth = Integer.MAX_VALUE;
  public static int maxHeight = Integer.MAX_VALUE;
  /** One-character operators allowed at the start of a token and elsewhere in it. */
  public static String firstTokenSymbols = "";
  public static String otherTokenSymbols = "";

  // Display and behaviour.
  public static boolean enabled = false;
  public static boolean preferenceEnabled = false;
  public static boolean refreshOnDrag = false;
  public static boolean showHome = false;
  public static boolean showPopup = false;
  public static boolean useEquationMode = false;
  /** The translation being edited has unsaved changes. */
  public static boolean dirty = false;

  /** Outlines of the child boxes in a text selection are drawn only while this is set. */
  private static boolean active = false;

  private Preferences() {
  }

  public static boolean isActive() {
    return active;
  }
}
