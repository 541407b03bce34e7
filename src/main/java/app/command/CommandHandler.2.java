package app.command;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.dialog.FileDialogs;
import app.editor2.EditorBlock;
import app.exercise.LanguageText;
import app.exercise.WidgetModels;
import app.exercise.builder.ExerciseBuilder;
import app.layout.CachedNumber;
import app.layout.Cons;
import app.layout.ExpNode;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.TextBox;
import app.remote.ServerApi;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

public class CommandHandler {

	public EditorBlock context;
	public String action;
	public char code;

	public MathNode backup;

	public boolean confirmOverwrite(MathNode location, String drop) {
		MathNode last = MetaHelper.getMetaFlat(this.context);
		// Frozen documents, and documents with no metadata, start from a fresh metadata block
		// instead of editing the current one.
		if (last == null || this.context.isFrozen()) {
			last = MetaHelper.buildMetaBlock(null);
		}
		// "idem" keeps the current metadata unless the document is frozen
		if (!drop.startsWith("idem") || this.context.isFrozen()) {
			if (!AppConfig.hasSecondaryLogin()) {
				Dialogs.showMessage(this.context.rootElement,Translator.translateText(this.context.rootElement, "etre_connecte"));
				return false;
			}
			if (detectLanguage(this.context.rootElement)) return false;

			this.context.depth = 0;
			this.context.label = MathNode.toParenString(Cons.car(AppConfig.getExerciseSettings()));
			if (this.context.isFrozen()) {
				boolean tetris = this.context.locked;
				String prefix = tetris ? "tetris" : "aplusix";
				String key = (tetris ? "legende_tetris" : "titre_aplusix");
				ExerciseBuilder.buildResult(this.context, false);
				MathNode builder = WidgetModels.findPhaseModel(this.context);
				// The same one-element array is handed to every language lookup below, so they all
				// share one slot.
				MathNode[] index = new MathNode[]{null};
				this.context.rightTarget = LanguageText.selectLanguage(this.context, builder, "les_langues", index);
				MathNode language = Cons.car(LanguageText.selectLanguage(this.context, builder, "langage_repertoire", index));
				// When no "langage_repertoire" entry is found, the first entry of the language
				// list is used.
				if (language == null) {
					language = Cons.car(this.context.rightTarget);
				}
				MathNode languageLine = LayoutBlock.parseDefaultWidth(this.context, MathNode.toTrimmedString(language) + " ");
				MathNode statusLine = LayoutBlock.parseDefaultWidth(this.context, MathNode.toTrimmedString(MathNode.parseDefaultWidth(builder, "statut_" + prefix)) + " ");
				MathNode title = LanguageText.applyLanguageByName(this.context, builder, key, language, false, index);
				MathNode descriptionStart = LanguageText.applyLanguageByName(this.context, builder, "description_" + prefix, language, false, index);
				MathNode discipline = LanguageText.applyLanguageByName(this.context, builder, "discipline_" + prefix, language, false, index);
				MathNode theme = LanguageText.applyLanguageByName(this.context, builder, "theme_" + prefix, language, false, index);
				MathNode age = LanguageText.applyLanguageByName(this.context, builder, "age_" + prefix, language, false, index);
				MathNode niveau = LanguageText.applyLanguageByName(this.context, builder, "niveau_" + prefix, language, false, index);
				MathNode motsCles = LanguageText.applyLanguageByName(this.context, builder, "mots_cle_" + prefix, language, false, index);
				
				last = MetaHelper.updateMeta(last, statusLine, "statut");
				last = MetaHelper.updateMeta(last, title, "titre");
				last = MetaHelper.updateMeta(last, MathNode.parseDefaultWidth(builder, "auteurs_" + prefix), "auteur");
				last = MetaHelper.updateMeta(last, descriptionStart, "description");
				last = MetaHelper.updateMeta(last, languageLine, "langage");
				last = MetaHelper.updateMeta(last, discipline, "discipline");
				last = MetaHelper.updateMeta(last, theme, "theme");
				last = MetaHelper.updateMeta(last, age, "age");
				last = MetaHelper.updateMeta(last, niveau, "niveau");
				last = MetaHelper.updateMeta(last, motsCles, "mots_cles");
				// Only the non-tetris variant carries these four extra fields, each forced into
				// document layout by returnDocument.
				if (!tetris) {
					MathNode mode = LanguageText.applyLanguageByName(this.context, builder, "sorte_activite_" + prefix, language, false, index);
					MathNode domain = LanguageText.applyLanguageByName(this.context, builder, "domaine_calcul", language, false, index);
					MathNode level = LanguageText.applyLanguageByName(this.context, builder, "domaine_bouton_calcul", language, false, index);
					MathNode calculCollection = LanguageText.applyLanguageByName(this.context, builder, "niv_alg_dyn", language, false, index);
					
					mode = returnDocument(mode);
					domain = returnDocument(domain);
					level = returnDocument(level);
					calculCollection = returnDocument(calculCollection);
					
					last = MetaHelper.updateMeta(last, mode, "mode");
					last = MetaHelper.updateMeta(last, domain, "domaine");
					last = MetaHelper.updateMeta(last, level, "niv_calcul");
					last = MetaHelper.updateMeta(last, calculCollection, "niv_alg_dyn");
				}
				this.context.argument = MetaHelper.getMetaText(last, "titre");
			} else {
				MathNode updated = updateMetadata(this.context, last, true);
				if (updated == null) return false;
				last = updated;
			}
			this.context.setLastCursor(last);
		}
		Explorer.navigate(this.context, last, location, drop);
		return false;
		
	}

	/**
	 * A node that is already a well-formed document is kept. Anything else is flattened to its
	 * trimmed text and wrapped.
	 */
	private static MathNode returnDocument(MathNode node) {
		if (LayoutBlock.isWellFormed(node, LabelKeys.labelDocument)) {
			return node;
		}
		String text = MathNode.toTrimmedString(node);
		return LayoutBlock.wrapDefault(TextBox.stringOf(text, ""));
	}

	public static MathNode updateMetadata(EditorBlock context, MathNode last, boolean mode) {
		String firstWriting = "";
		String copy = "";
		// Without metadata, the title starts empty and the author starts from the default author.
		if (last == null) {
			last = MetaHelper.buildMetaBlock(null);
			copy = MetaHelper.defaultAuthor();
		} else {
			firstWriting = MetaHelper.getMetaText(last, "titre");
			copy = MetaHelper.getMetaText(last, "auteur");
		}
		String[] lines = new String[]{Translator.translateText(context.rootElement, "titre_doc"), Translator.translateText(context.rootElement, "auteur_nom")};
		String[] values = new String[]{firstWriting, copy};
		boolean modified = promptUser(context, AppConfig.describeSession(context.rootElement), lines, values, "");
		// With mode true, a cancelled prompt returns null so the caller can abort. With mode
		// false, the block comes back unchanged.
		if (!modified && mode) {
			return null;
		}
		if (modified) {
			values[0] = values[0].trim();
			context.argument = values[0];
			// The title is rewritten only when it changed. The author is always rewritten and is
			// not trimmed.
			if (!values[0].equals(firstWriting)) {
				last = MetaHelper.insertMetaText(last, values[0], "titre");
			}
			last = MetaHelper.insertMetaText(last, values[1], "auteur");
		}
		return last;
	}

	public static String buildUrl(char mode, String prefix, String dest, MathNode last, String message) {
		String suffix = "";
		if (last != null) {
			suffix = MetaHelper.getMetaText(last, "langage");
		} else {
			suffix = MetaHelper.getMetaStringValue(message, "langage");
		}

		String guide;
		// Only the first "-|-" token of dest is used. A name that does not end in "eplw" is
		// logged, and building continues anyway.
		guide = StringUtils.getNthToken(dest, 0, "-|-").trim();

		if (!guide.endsWith("eplw")) {
			Log.logError("n'est pas eplw : " + guide);
		}

		if (!prefix.isEmpty()) {
			if (!StringUtils.isHttpUrl(prefix)) {
				if (prefix.startsWith("/")) {
					prefix = prefix.substring(1);
				}
				prefix = "https://docs-portal.example/" + prefix;
			}
			String site = prefix + StringUtils.stripDrivePrefix(guide);

			// The mode picks the viewer: 'T' for tetris, 'A' for aplusix, anything else for the
			// writer.
			if (mode == 'T') site = AppConfig.tetrisUrlPrefix + site;
			else if (mode == 'A') site = AppConfig.aplusixUrlPrefix + site;
			else site = AppConfig.writerUrlPrefix + site;
			if (suffix.isEmpty()) return site;
			return site + "&lang=" + suffix;
		}

		// With no web prefix, the link points at the user's own file location, and guide keeps any
		// drive prefix.
		String doc = "";
		if (mode == 'T') doc = AppConfig.tetrisUrlPrefix + AppConfig.getUserFileName();
		else if (mode == 'A') doc = AppConfig.aplusixUrlPrefix + AppConfig.getUserFileName();
		else doc = AppConfig.writerUrlPrefix + AppConfig.getProfilePath();
		doc = doc + guide;
		if (suffix.isEmpty()) return doc;
		return doc + "&lang=" + suffix;
	}

	private static void setWebPath(EditorBlock context, String text) {
		if (text.equals(context.webPath)) return;

	    // While the explorer path is "idem", webPath is left unchanged and the attempted change is
	    // only reported.
	    if (Explorer.currentPath.equals("idem")) Dialogs.showMessage(null,"Erreur  cheminWeb : " + context.webPath + " | " + text); 
	    else {
			Log.log("cheminWeb", "cheminWeb : " + context.webPath + " -> " + text);
		    context.webPath = text;
	    }
    }

	public static String writeContent(EditorBlock context, boolean embed, MathNode last, MathNode load, String defaultOut, String output, String namespace) {
		output = output.trim();
		// Empty output returns before beginBusy, so no busy state needs ending.
		if (output.isEmpty()) return "";
		if (defaultOut.equals("idem")) defaultOut = "eplwhtml";

		context.context.beginBusy();

		// These are global settings. fontSize stays 11 afterwards, and writeFile treats an "html"
		// destination as html only while fontSize is above 10.
		AppConfig.fontSize = 11;
		AppConfig.isHintEnabled = false;
		AppConfig.isSpellChecking = true;

		String version = "";
		String message = "";
		try {
			boolean html = defaultOut.equals("html");
			boolean editorParse = LayoutBlock.isModeName(defaultOut);
			String extension;
			String label = "";

			String encrypted = MetaHelper.getMetaText(last, "statut");
			// A missing status counts as "1". buildLink only produces a link for status "2".
			if (encrypted.isEmpty()) encrypted = "1";

			// This one-element array is filled by writeExportFile and passed on to
			// buildDocumentName and to the html export.
			int[] error = new int[1];

			if (editorParse) {
				version = writeExportFile(context, embed, true, false, load, output, defaultOut, "eplw", "", "", "", error);
				if (!version.isEmpty()) {
					if (defaultOut.equals("question")) {
						extension = "question";
						label = "repondre_question";
					} else {
						extension = "test";
						label = "passer_test";
					}
					// webPath must be set before buildUrl and buildLink, because both read
					// context.webPath.
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], extension, encrypted));
					String adr = buildUrl(context.mode, context.webPath, output, last, "");
					String docUrl = buildLink(context, encrypted, output);
					// In encrypted mode, only the eplw file is written, with no html companion.
					if (!AppConfig.isEncrypted) {
						writeExportFile(context, false, true, true, load, output, defaultOut, "html", label, adr, docUrl, error);
					}
				}
			} else if (html) {
				version = writeExportFile(context, embed, true, false, load, output, "write", "html", "", "", "", error);
				if (!version.isEmpty()) {
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], "html", encrypted));
				}
			} else {
				version = writeExportFile(context, embed, true, false, load, output, "write", "eplw", "", "", "", error);
				if (!version.isEmpty()) {
					if (context.locked) {
						extension = "tetris";
						label = "jouer_tetris";
					} else if (context.pinned) {
						extension = "aplusix";
						label = "faire_exercices";
					} else {
						extension = "write";
						label = "visu_doc_epsilon";
					}
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], extension, encrypted));
					String adr = buildUrl(context.mode, context.webPath, output, last, "");
					String docUrl = buildLink(context, encrypted, output);
					// The html companion is rendered from the flattened metadata of the loaded
					// block.
					writeExportFile(context, false, true, true, MetaHelper.getMetaFlat(load), output, "write", "html", label, adr, docUrl, error);
				}
			}
			if (!version.isEmpty()) {
				context.saveState(2);
				writeIndex(context, context.webPath, "", false);
			}
		} catch (Exception e) {
			Log.logError("web_writefile : " + e.getMessage());
			Dialogs.showMessage(context.rootElement,"erreur");
		}
		// This runs after the catch, so spell checking and the busy state are reset even when the
		// export throws an Exception.
		AppConfig.isSpellChecking = false;
		context.context.endBusy();
		if (embed) return AppConfig.getProfilePath() + version;
		context.context.refreshEditor(context);
		return context.placeholder;
	}

	private static String buildLink(EditorBlock context, String encrypted, String dst) {
		String docUrl = "";
		if (encrypted.equals("2") && !context.webPath.isEmpty() && dst.endsWith("eplw")) {
			docUrl = context.webPath; 
			if (!StringUtils.isHttpUrl(docUrl)) {
				if (docUrl.startsWith("/")) {
					docUrl = docUrl.substring(1);
				}
				docUrl = "https://docs-portal.example/" + docUrl;
			}
			docUrl = docUrl + StringUtils.stripDrivePrefix(dst);
		}
		return docUrl;
	}

	private static void saveRootPath() {
		// -1 is both the requested default and the "no size" result, so the profile is only
		// updated with a real size.
		int weight = ServerApi.directorySize("$%racine", -1);
		if (weight != -1 && AppConfig.userProfile != null) {
			Cons.setAt(AppConfig.userProfile, 4, CachedNumber.intern(weight));
		}
	}

	public static void writeIndex(EditorBlock context, String path, String html, boolean origin) {
		// This returns before beginBusy, so nothing needs ending.
		if (AppConfig.isEncrypted) return;
		context.context.beginBusy();

		if (path.isEmpty()) path = AppConfig.getDefaultFileName();
		
		ServerApi.writeFile(path, "_epsilon", "|type=" + MathNode.toParenString(Cons.second(AppConfig.userProfile)) + "|url_site=" + AppConfig.profileDirectory + "|url_php=" + AppConfig.backupPath + "|path_php_site=" + AppConfig.baseDirectory + "|user_dir=" + AppConfig.getUserName() + "|");
		// lineHeight is forced to 65 while the page renders and restored after the catch.
		int save = context.lineHeight;
		try {
			context.lineHeight = 65;
			String filename;
			if (origin) filename = "gallery.html"; else filename = "index.html";

			AppConfig.currentSession = context;
			AppConfig.isMaximized = false;
			AppConfig.isAnimated = true;
			AppConfig.isSelectionActive = false;
			AppConfig.isDirty = false;
			AppConfig.currentExercise = null;

			AppConfig.currentTheme = "_" + filename;
			String text = "";
			if (context.shouldAutoSave()) text = HtmlExporter.renderDirectoryPage(context, path, html, origin);
			else if (origin) Dialogs.showMessage(context.rootElement,"err:" + Translator.translateText(context.rootElement, ("Cannot make a gallery on a private space")));
			else text = HtmlExporter.renderForbiddenPage();

			String[] index = new String[]{""};
			if (!text.isEmpty()) {
				if (!uploadToServer(path  + filename, text, index)) {
					Dialogs.showMessage(context.rootElement,"err:" + Translator.translateText(context.rootElement, "echec_enreg_index"));
				} else if (!origin) {
					saveImageFiles(context, new int[1]);
					saveRootPath();
				}
			}
		} catch (Exception e) {
			Log.logError("web_writefile : " + e.getMessage());
		}
		context.lineHeight = save;
		context.context.endBusy();
	}

	private boolean writeFile(String text, boolean embed) {
		if (detectLanguage(this.context.rootElement)) return false;
		if (text.equals("")) return false;

		EditorBlock context = this.context;
		// An "info" element writes its own content split at breaks. Any other element writes the
		// active editor.
		boolean online = context.tagName.equals("info");
		if (!online) context = context.context.getActiveEditor();

		// Export passes the raw text on without parsing it.
		if (action.equals("exporter")) {
			return FileDialogs.saveFile(context, action, text);
		}

		String dst, defaultOut;
		String output = "";
		defaultOut = "write";
		dst = "eplw";
		// The text is read as "kind|destination|path", with each leading part optional. For
		// example, "question|eplw|/a/b.eplw" gives kind "question", destination "eplw" and path
		// "/a/b.eplw". A single pipe only sets the kind, so the destination stays "eplw".
		int cut = text.indexOf("|");
		if (cut >= 0) {
			defaultOut = text.substring(0, cut);
			text = text.substring(cut + 1);
		}
		cut = text.indexOf("|");
		if (cut >= 0) {
			dst = text.substring(0, cut);
			text = text.substring(cut + 1);
		}
		
		// An html caption forces a plain html write, and "?" then means the caption itself.
		if (action.equals("writefile") && context.caption.endsWith(".html")) {
			embed = false;
			dst = "html";
			if (text.equals("?")) text = context.caption;
		}
		output = text;

		boolean html = false;
		if (dst.equals("html")) {
			if (AppConfig.fontSize > 10) html = true;
		}
		if (dst.equals("eplw")) {
			defaultOut = context.getRules().normalizeKind(defaultOut);
		}

		// A "?" path opens the save dialog with the kind and destination re-encoded.
		if (text.equals("?")) return FileDialogs.saveFile(context, action, defaultOut + "|" + dst + "|?");

		boolean old = false;
		boolean update = false;

		context.context.beginBusy();
		// the output path is replaced by the last used file path
		boolean idem = (context.isTableElement() && !embed) || ((context.isListElement() && output.equals("::defaut")));

		if (idem) {
			output = AppFiles.getLastFilePath(context.rootElement); 
		}

		AppConfig.isSpellChecking = true;
		AppConfig.isHintEnabled = false;
		
		String tmp = "";
		try {
			MathNode block = context.current;
			if (online) block = LayoutBlock.splitAtBreaks(block);

			tmp = writeExportFile(context, embed, false, false, block, output, defaultOut, dst, "", "", "", new int[1]);
			old = !tmp.isEmpty();
			if (old && (dst.equals("eplw") || html)) {
				context.getRules(); 
				// After a local save, the document no longer has a web location.
				context.webPath = "";
				Log.log("cheminWeb", "cheminWeb := ''");
				update = context.getRules().acceptsKind(defaultOut);
				if (update) context.saveState(1);
				// The caption follows the new file only when the path was not taken from the last
				// file and the kind is accepted.
				if (!idem && update) {
					context.caption = tmp;
				}

				context.context.updateFilePath(tmp, "");
				AppFiles.removeHistoryEntry(context, tmp, context.argument);
				context.context.updateMenus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.logError("writefile : " + e.getMessage());
		}
		AppConfig.isSpellChecking = false;
		context.context.endBusy();
		
		return old;
	}

	public EditorBlock newDocument(String docParse, boolean mode) {
		if (context != null) {
			context.context.storeState();
		}
		EditorBlock last = context.context.createEditor(context, mode);
		if (last != null) {
			// The shared counter numbers new documents, for example "document3".
			EditorBlock.instanceCount++;

			String suffixe = "document";
			if (this.action.equals("tetris")) suffixe = "Tetris";
			else if (this.action.equals("aplusix")) suffixe = "Aplusix";

			last.placeholder = Translator.translateText(last.rootElement, suffixe) + EditorBlock.instanceCount;
			last.caption = "";

			last.rules.setContent(docParse, LabelKeys.labelDocument);
			last.confirmed = ExpNode.hasActiveChar();

			this.context = last;
			// initDocument runs before saveState(3), so the saved state holds the initialised
			// document.
			initDocument("", "", true, false);
			context.saveState(3);

			refreshDocument(context);
			context.context.showEditor(context);
			context.context.updateLayout();
			
			TracerController.resetTracer();
		}
		return last;
	}

}
