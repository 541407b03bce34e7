package app.dialog;

import app.calc.AppConfig;
import app.calc.Translator;
import app.command.ChoicePanel;
import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.exercise.WidgetModels;
import app.layout.Cell;
import app.layout.MathNode;
import app.layout.Symbol;
import app.layout.FormulaParser;
import app.layout.Symbol;
import app.text.Dialogs;
import app.text.StringUtils;
import app.ui.FilePreviewAccessory;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Open and save file dialogs, wrapping Swing's {@code JFileChooser}.
 *
 * <p>The choosers and filters are created lazily and reused, and a re-entrancy guard (see {@link #busy}) drops any
 * further request while a dialog is already open.</p>
 */
public class FileDialogs {
    private static JFileChooser openChooser; // Chooser for image imports.
    private static JFileChooser saveChooser; // Chooser for opening and saving documents.
    private static FileFilter documentFilter; // All document types authorized for opening
    private static FileFilter imageFilter; // Image file types (importation)
    private static FileFilter eplwFilter; // .eplw files; default filter when opening and saving.
    private static FileFilter textFilter; // .txt files, used for language files.
    private static FileFilter extraFilter; // Additional filter, offered only for the writer application.
    private static FileFilter htmlFilter; // .html files
    private static FileFilter xhtmlFilter; // .xhtml files
    private static boolean busy = false; // guards against another dialog box being opened while a first one is open.
    private static String lastInfo = ""; // last file name chosen for an "info" block.

    /**
     * Opens a file-browser dialog and, when the user confirms a selection, runs the import {@code action} on it.
     *
     * <p>The currently supported import actions are {@code importImage} and {@code upload_photo}; any other
     * {@code action} is ignored. The dialog is a no-op while another file dialog is already open (see
     * {@link #busy}).</p>
     *
     * @param block  the block hosting the import, used for the dialog title
     * @param action the import action: {@code "importImage"} or {@code "upload_photo"}
     * @param param  unused
     */
    public static void importFile(EditorBlock block, String action, String param) {
        if (busy) return;
        busy = true;
        try {
            // The preview accessory is also registered as a property listener so it can follow
            // selection changes in the chooser.
            if (openChooser == null) {
                openChooser = new JFileChooser();
                FilePreviewAccessory previewAccessory = new FilePreviewAccessory();
                openChooser.setAccessory(previewAccessory);
                openChooser.addPropertyChangeListener(previewAccessory);
            }
            // For any other action the chooser may be created, but no dialog is shown.
            if (action.equalsIgnoreCase("importImage")
                    || action.equalsIgnoreCase("upload_photo")) {
                // The image filter is added to the chooser only once and is never removed.
                if (imageFilter == null) {
                    imageFilter = new ImageFileFilter();
                    openChooser.addChoosableFileFilter(imageFilter);
                }
                openChooser.setFileFilter(imageFilter);
                openChooser.setDialogTitle(AppConfig.describeSession(block.rootElement) + " - " + Translator.translate("ouvrir"));
                // Clears the previous pick so the last imported file is not preselected.
                openChooser.setSelectedFile(null);
                if (openChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    new CommandHandler(block, action, openChooser.getSelectedFile().getPath(),
                                       "", 0, 0).processCommand();
                }
            }
        } catch (Exception ignored) {
            // Any failure of the file dialog is swallowed: the import is simply abandoned.
        }
        // Also reached after an exception, since the catch block swallows it.
        busy = false;
    }

    /**
     * Opens a file-open dialog and, on a confirmed selection, runs the {@code action} on the chosen file.
     *
     * <p>The file dialog is a no-op when another file dialog is already open (see {@link #busy}).</p>
     *
     * @param block  the block hosting the operation, used for the dialog title
     * @param action the action to run on the chosen file: {@code "readfile..."}, {@code "deposer_fichier"} or {@code "changelangue..."}
     * @param param  optional parameters; when it ends with {@code "/?/"} the preceding text is the initially selected folder
     * @return {@code true} if the file was confirmed and the action ran successfully, {@code false} otherwise
     */
    public static boolean openFile(EditorBlock block, String action, String param) {
        if (busy) return false;
        busy = true;
        boolean fileValid = false;
        try {
            initChooser();
            // For example "docs/?/" gives "docs/". Without the trailing "/?/" no folder is
            // preselected.
            String newPath = param.endsWith("/?/") ? param.substring(0, param.length() - 3) : "";

            File selectedFile = null;
            // Any other action returns false without showing a dialog.
            if (action.startsWith("readfile") || action.equals("deposer_fichier") || action.startsWith("changelangue")) {
                // This must run before the filters are used, because it creates them on the first
                // call.
                resetFilters();
                // A null filter lets the chooser show every file, and resetFilters has already
                // removed the custom filters.
                if (action.equalsIgnoreCase("deposer_fichier")) saveChooser.setFileFilter(null);
                else {
                    File dir = new File(newPath);
                    if (!newPath.equals("") && dir.isDirectory())
                        selectedFile = new File(newPath + AppConfig.baseUrl + "*.eplw");
                    if (action.startsWith("changelangue")) {
                        saveChooser.addChoosableFileFilter(textFilter);
                        saveChooser.setFileFilter(textFilter);
                    } else {
                        saveChooser.addChoosableFileFilter(eplwFilter);
                        saveChooser.addChoosableFileFilter(htmlFilter);
                        if (AppConfig.isWriterApp(block.rootElement))
                            saveChooser.addChoosableFileFilter(extraFilter);
                        saveChooser.addChoosableFileFilter(documentFilter);
                        saveChooser.setFileFilter(eplwFilter);
                    }
                }
                saveChooser.setDialogTitle(AppConfig.describeSession(block.rootElement) + " - " + Translator.translate("ouvrir"));
                if (selectedFile != null)
                    saveChooser.setSelectedFile(selectedFile);
                if (saveChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    // Empty category and suffix make executeSave pass the bare path as the command
                    // argument.
                    fileValid = executeSave(block, saveChooser.getSelectedFile().getPath(),
                                            action, "", "");
                }
            }
        } catch (Exception ignored) {
            // Any failure of the file dialog is swallowed: the open is simply abandoned.
        }
        busy = false;
        return fileValid;
    }

    /** Lazily creates the save chooser and pre-selects the most recent directory, if any. */
    private static void initChooser() {
        if (saveChooser == null) {
            saveChooser = new JFileChooser();
            if (AppConfig.recentDirectories != null) {
                // Only the first recent directory is used, and only if it still exists as a
                // directory.
                String path = MathNode.toTrimmedString(Cell.car(AppConfig.recentDirectories));
                File selectedFile = new File(path);
                if (!path.equals("") && selectedFile.isDirectory())
                    saveChooser.setSelectedFile(new File(path + AppConfig.baseUrl + "*.*"));
            }
        }
    }

    /**
     * Opens a file-save dialog and, on a confirmed selection, runs the resulting save {@code action}.
     *
     * <p>The {@code param} string encodes options separated by {@code "|"}: an optional operation {@code mode}, then an
     * optional format {@code suffix}, then the remaining text. The special action {@code "exporter"} only exports to
     * HTML when {@code param} is {@code "html"}. The save operation is validated before opening the dialog (password
     * and test checks) and a suggested file name is built from the block caption, info file name, title or argument.
     * If the dialog is not confirmed the operation is abandoned without error. The file dialog is a no-op while
     * another file dialog is already open (see {@link #busy}).</p>
     *
     * @param block  the block hosting the save, used for the dialog title and password checks
     * @param action the save action (e.g. {@code "writefile"}, {@code "exporter"}, {@code "changelangue..."})
     * @param param  the encoded save parameters: {@code "[mode|[suffix|]]text"}
     * @return {@code true} if the file was saved and the save action ran successfully, {@code false} otherwise
     */
    public static boolean saveFile(EditorBlock block, String action, String param) {
        if (busy) return false;
        busy = true;
        boolean fileValid = false;
        boolean explicitPath = false;
        try {
            initChooser();
            // Export shows no dialog. Only "html" runs and returns true; any other param returns
            // false.
            if (action.equalsIgnoreCase("exporter")) {
                fileValid = true;
                if (param.equalsIgnoreCase("html")) {
                    block.context.reset();
                } else fileValid = false;
            } else {
                // For example "test|html|notes" gives mode "test", suffix "html" and param
                // "notes". "x|y" gives mode "x", param "y" and the default suffix "eplw".
                String mode = "write", suffix = "eplw";
                int index = param.indexOf("|");
                if (index >= 0) {
                    mode = param.substring(0, index);
                    param = param.substring(index + 1);
                }
                index = param.indexOf("|");
                if (index >= 0) {
                    suffix = param.substring(0, index);
                    param = param.substring(index + 1);
                }
                // A captioned block is saved straight to its own file. From here on explicitPath
                // means "skip the dialog".
                if (action.equalsIgnoreCase("writefile")
                        && !block.caption.isEmpty()) {
                    fileValid = block.context.saveCurrent();
                    explicitPath = true;
                }
                boolean isTest = mode.equals("test");
                if (!explicitPath && isTest && !FormulaParser.isMarkedInequation(block.current)) {
                    JOptionPane.showMessageDialog(null, Translator.translate("pas_test"));
                    fileValid = false;
                    explicitPath = true;
                }
                // The password prompt appears only if the inequation check above passed.
                if (!explicitPath && isTest && !block.promptPassword()) {
                    fileValid = false;
                    explicitPath = true; // for the next if
                }
                if (!explicitPath) {
                    resetFilters();
                    String filename = "";
                    boolean keepAll = false;
                    // The suggested name comes from the first source that applies: language
                    // argument, last info file, caption, then the frozen title or argument for an
                    // http placeholder.
                    if (action.startsWith("changelangue")) {
                        filename = param;
                        suffix = "txt";
                    } else if (block.tagName.equals("info")) {
                        filename = lastInfo;
                    } else if (!block.caption.trim().isEmpty()) {
                        filename = block.caption;
                    } else if (StringUtils.isHttpUrl(block.placeholder)) {
                        if (block.isFrozen()) {
                            filename = WidgetModels.widgetTitle(block);
                            keepAll = true;
                        }
                        if (filename.isEmpty() && !block.argument.trim().isEmpty()) {
                            filename = block.argument.trim();
                            keepAll = true;
                        }
                    }
                    // Only titles and arguments are cut to 50 characters, and they keep their
                    // extension. For example, a 60-character title becomes its first 50
                    // characters, trimmed.
                    if (keepAll && filename.length() > 50)
                        filename = filename.substring(0, 50).trim();
                    // The placeholder is the last resort, and its known extension is stripped.
                    if (filename.isEmpty()) {
                        filename = block.placeholder;
                        keepAll = false;
                    }
                    if (!keepAll)
                        filename = StringUtils.stripKnownExtension(filename);
                    filename = mode.equals("params_doc")
                            ? filename + ".params_doc"
                            : filename + CommandHandler.fileSuffix(mode);
                    // The name is base + mode suffix + "." + suffix. For example, caption
                    // "cours.eplw" in mode "write" becomes "cours" + fileSuffix("write") +
                    // ".eplw".
                    filename = filename + "." + suffix;
                    FileFilter fileFilter;
                    if (suffix.equalsIgnoreCase("html")) {
                        fileFilter = htmlFilter;
                    } else if (suffix.equalsIgnoreCase("xhtml")) {
                        fileFilter = xhtmlFilter;
                    } else if (suffix.equalsIgnoreCase("txt")) {
                        fileFilter = textFilter;
                    } else fileFilter = eplwFilter;
                    saveChooser.setDialogTitle(AppConfig.describeSession(block.rootElement) + " - " + Translator.translate("enregistrer_sous"));
                    saveChooser.addChoosableFileFilter(fileFilter);
                    saveChooser.setFileFilter(fileFilter);
                    saveChooser.setSelectedFile(new File(filename));
                    if (saveChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        // The sanitized path replaces the raw selection for everything that
                        // follows.
                        filename = StringUtils.sanitizeFileName(saveChooser.getSelectedFile().getPath());
                        if (block.tagName.equals("info")) {
                            lastInfo = filename;
                        } else if (block.isTableElement()) {
                            EditorBlock target = block.context.documentPrincipal();
                            // The target's placeholder is set only while it has no caption of its
                            // own.
                            if (target.caption.isEmpty()) {
                                target.placeholder = filename;
                            }
                        }
                        // Every other action, including "writefile" on a block without a caption,
                        // becomes "writefileAs".
                        if (!action.startsWith("changelangue")
                        && !action.startsWith("writefileAs")) {
                            action = "writefileAs";
                        }
                        fileValid = executeSave(block, filename, action, mode, suffix);
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure of the file dialog is swallowed: the save is simply abandoned.
        }
        busy = false;
        return fileValid;
    }

    /**
     * Runs the {@code action} on {@code filename} and records it on success.
     *
     * <p>For the {@code changelangue…} actions the chosen file becomes the current selection, an existing translation
     * file is only overwritten after confirmation, and the part of {@code action} after the first {@code |} becomes
     * the command argument.</p>
     *
     * @param block        the block hosting the action
     * @param filename     target filename used with the save/read actions
     * @param action       the action (optionally followed by {@code "|param"})
     * @param saveCategory category already parsed from {@code param}
     * @param suffix       extension already parsed from {@code param}
     * @return {@code true} if the action succeeded and was added to the history, {@code false} otherwise
     */
    private static boolean executeSave(EditorBlock block, String filename, String action, String saveCategory, String suffix) {
        String param = "";

        if (action.startsWith("changelangue")) {
            // The selection is set before the checks below, so it stays set even when the user
            // declines to overwrite.
            ChoicePanel.selection = new Cell(Symbol.of(filename));

            // A reference save returns true without running a command or adding anything to the
            // command list.
            if (action.equals("changelangue|33_enreg_reference"))
                return true;
            if (action.equals("changelangue|41_enreg_traduc")
                    && AppFiles.fileExists(filename)) {
                if (!Dialogs.confirm(block.rootElement,
                        Translator.translateText(block.rootElement, "enrg_fichier_existant") + ":\n" + filename))
                    return false;
            }

            // Split the argument off the action
            int index = action.indexOf("|");
            if (index >= 0) {
                param = action.substring(index + 1);
                action = action.substring(0, index);
            }
        } else if (action.equals("deposer_fichier")) {
            // The drop action is turned into "explorateur" with param "deposer_fichier|<path>".
            action = "explorateur";
            param = "deposer_fichier|" + filename;
        } else if (saveCategory.equals("") && suffix.equals("")) {
            param = filename;
        } else {
            // This produces "mode|suffix|path", for example "test|html|/tmp/a.html".
            param = saveCategory + "|" + suffix + "|" + filename;
        }
        CommandHandler cmd = new CommandHandler(block, action, param, "", 0, 0);
        boolean fileValid = cmd.processCommand();
        // Only successful commands are recorded.
        if (fileValid) block.context.dispatch(cmd);
        return fileValid;
    }

    /** Creates the chooser filters once and detaches them from the save chooser. */
    private static void resetFilters() {
        // The first call creates the filters. Later calls remove them from saveChooser so each
        // dialog adds only the ones it needs and none is listed twice.
        if (documentFilter == null)
            documentFilter = new DocumentFileFilter();
        else saveChooser.removeChoosableFileFilter(documentFilter);

        if (eplwFilter == null)
            eplwFilter = new EplwFileFilter();
        else saveChooser.removeChoosableFileFilter(eplwFilter);
        if (textFilter == null)
            textFilter = new TextFileFilter();
        else saveChooser.removeChoosableFileFilter(textFilter);
        if (extraFilter == null)
            extraFilter = new ExtraFileFilter();
        else saveChooser.removeChoosableFileFilter(extraFilter);
        if (htmlFilter == null)
            htmlFilter = new HtmlFileFilter();
        else saveChooser.removeChoosableFileFilter(htmlFilter);
        if (xhtmlFilter == null)
            xhtmlFilter = new XhtmlFileFilter();
        else saveChooser.removeChoosableFileFilter(xhtmlFilter);
    }

}
