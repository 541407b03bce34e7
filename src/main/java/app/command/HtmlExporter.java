/*
 * Builds HTML strings for export: a page for one formula, a directory index of files and
 * subdirectories, a gallery page built from the item lists of subdirectory indexes, MIME image
 * parts, a plain-text variant and a fixed Forbidden page. Each generator appends to one
 * StringBuffer in order: HtmlPage.writeHeader, then title or link blocks, then content through
 * MathHtmlExporter, then HtmlPage.writeFooter. renderDirectoryPage writes its item list between
 * the two list markers, and appendGalleryItem later fetches such an index and copies back only the
 * text between them. Several methods read or overwrite static AppConfig and MathHtmlExporter
 * fields, so output depends on that shared state.
 */
package app.command;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.equation.mathml.HtmlPage;
import app.equation.mathml.MathHtmlExporter;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.EncodedImage;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.StyleCodes;
import app.layout.TextBox;
import app.remote.ServerApi;
import app.text.Log;
import app.text.StringUtils;

/**
 * Génération des pages HTML et des index de répertoires.
 */
public class HtmlExporter {
    /**
     * Rule printed in appendPlainTextBody, above and below both the link block and the formula
     * text.
     */
    private static String separatorLine = "-------------------------------------------------------------";
    /**
     * Comments bracketing a directory index's item list. renderDirectoryPage writes them and
     * appendGalleryItem searches a fetched index for them, so writer and reader must use the same
     * strings or gallery categories are left out.
     */
    private static String listStartMarker = "<!-- debut liste items -->";
    private static String listEndMarker = "<!-- fin liste items -->";

    /**
     * Produit le contenu HTML d'une formule ; renvoie une chaîne vide en cas d'erreur.
     */
    public static String renderHtmlPage(EditorBlock ed,
            MathNode exprCell,
            boolean boolTotal,
            boolean boolIntro,
            String path, String linkUrl, String linkText) {
        StringBuffer buffer;
        // Any exception from the content writers is swallowed and the partly filled buffer is
        // dropped, so callers get either the whole page or an empty string, never a truncated
        // page.
        try {
            buffer = new StringBuffer();
            // boolTotal is passed on as boolCheckMeta, and html and html2 are empty, so no extra
            // block is printed before the content.
            appendItemContent(ed, exprCell,
                boolTotal, boolIntro, path, buffer, "", "",
                linkUrl, linkText);
            return buffer.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Formate le code HTML d'un lien "ouvrir".
     */
    public static String openLink(String path, String linkUrl) {
        // The href is the second argument and the visible text is always the translated 'ouvrir'
        // label; target _blank opens it in a new window.
        return "<a href=\"" + linkUrl + "\" target=\"_blank\">" +
                Translator.translate("ouvrir") + "</a>";
    }

    /**
     * Ajoute un paragraphe avec le lien "ouvrir".
     */
    public static void appendLinkParagraph(String path,
                                           String linkUrl, String linkText, StringBuffer buffer) {
        // An empty linkText writes nothing, not even an empty paragraph; a null linkText throws a
        // NullPointerException here.
        if (linkText.equals("")) return;
        buffer.append("<p style='margin-top:1pt; margin-bottom:1pt; " +
            "font-weight: bold; background-color: rgb(255, 255, 102); color: rgb(0, 50, 255);'>");
        // Only openLink's second argument reaches the href, so here the link target is linkText.
        buffer.append(openLink(linkUrl, linkText));
        buffer.append("</p>");
    }

    /**
     * Ajoute l'en-tête (titre, auteur, etc.) au tampon de sortie.
     */
    public static void appendHeader(EditorBlock ed,
                                    StringBuffer buffer,
                                    boolean boolMain,
                                    boolean boolCheckMeta,
                                    String path,
                                    String linkUrl, String linkText,
                                    MathNode exprCell, String tabNameMenu) {
        String divStart;
        String divEnd;
        String metadata;
        MathNode metaCell;

        // Both branches wrap their output in the same centred bold block; when neither
        // boolCheckMeta nor verbose mode is set, nothing is appended.
        divStart = "<div style=\"text-align: center; font-weight: bold;\"><p><big>";
        divEnd = "</big></p></div>" + HtmlPage.lineSeparator;

        if (boolCheckMeta) {
            buffer.append(divStart);
            // Title is chosen in order: the caller's tabNameMenu, then the 'titre' entry of the
            // file's server metadata, escaped with escapeHtml so its characters show literally,
            // then the profile element Cell.nth gives for 5. A directory page with an empty
            // displayHeader whose file has no title falls through to the profile entry.
            if (tabNameMenu.isEmpty()) {
                // Server round trip, made only when the caller supplied no title.
                metadata = ServerApi.getFileInfo(ed.name, "");
                tabNameMenu  = escapeHtml(MetaHelper.getMetaStringValue(metadata, "titre"));
            }
            if (tabNameMenu.isEmpty()) {
                // En-tête titre par défaut.
                tabNameMenu = MathNode.toText(Cell.nth(AppConfig.userProfile, 5), '0', false);
            }
            buffer.append(tabNameMenu);
            buffer.append(divEnd);
        }
        else if (AppConfig.isVerbose) {  // mode verbose.
            buffer.append(divStart);

            // En-tête titre.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "titre");
            if (metaCell != null) {
                // Title is zoomed to 160 and author to 140 through applyZoomToRange before export;
                // the later entries are written at their stored size.
                metaCell = StyleCodes.applyZoomToRange(metaCell, null, 1, -1, 160);
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }

            // En-tête auteur.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "auteur");
            if (metaCell != null) {
                metaCell = StyleCodes.applyZoomToRange(metaCell, null, 1, -1, 140);
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }

            // En-tête licence.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "licence");
            if (metaCell != null) {
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }

            // En-tête origine.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "origine");
            if (metaCell != null) {
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }

            // En-tête information.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "information");
            if (metaCell != null) {
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }

            // En-tête mots-clés.
            metaCell = MetaHelper.getNonCommentNode(exprCell, "mots_cles");
            if (metaCell != null) {
                MathHtmlExporter.appendExpression(ed, metaCell, buffer);
            }
            buffer.append(divEnd);
        }
    }

    /**
     * Produit une page HTML pour une formule, avec un lien éventuel vers sa source.
     */
    public static String renderItemPage(EditorBlock ed,
                                   MathNode exprCell,
                                   boolean boolTotal,
                                   String path, String name,
                                   String linkUrl, String linkText) {
        StringBuffer buffer;

        buffer = new StringBuffer();
        // Here the metadata flag is always true, and the link flag follows whether linkUrl is
        // non-empty.
        HtmlPage.writeHeader(ed, exprCell, true, !linkUrl.equals(""), false, buffer);
        // path is replaced by its question-mode key before being passed on.
        path = LayoutBlock.questionModeKey(path);

        // With boolTotal the title block is attempted, but as boolCheckMeta is false, appendHeader
        // writes only in verbose mode; without boolTotal the link paragraph is written instead.
        if (boolTotal) // en-tête titre
            appendHeader(ed, buffer, false, false, path,
                name, linkUrl, null, "");
        else {  // lien "ouvrir"
            // name fills the URL slot and linkUrl the text slot. Since the paragraph tests and
            // links the text slot, the link points at linkUrl and an empty linkUrl writes nothing.
            appendLinkParagraph(path, name, linkUrl, buffer);
        }

        MetaHelper.appendMetaHtml(ed, exprCell, buffer);
        // The link paragraph is written again after the metadata, so with boolTotal false a
        // non-empty linkUrl shows the 'ouvrir' link both before and after it.
        appendLinkParagraph(path, name, linkUrl, buffer);

        // linkText is the source URL here; when it is present, a two-line italic note is appended,
        // its second line taken from the editor's translation entry.
        if (!linkText.isEmpty()) { // obtenir la source.
            buffer.append("<br><i>" + Translator.translate("obtenir_source") + ", " +
                "<a href=\"" + linkText + "\" target=\"_blank\">" + Translator.translate("cliquer_ici") + "</a>");

            buffer.append(
                "<br>" + Translator.translate("ensuite") + ", " +
                Translator.translateEntry(ed.rootElement, "message_epsilon2"));
        }

        HtmlPage.writeFooter(buffer);
        return buffer.toString();
    }

    /**
     * Ajoute le contenu HTML de la page.
     */
    public static void appendItemContent(EditorBlock ed,
            MathNode exprCell,
            boolean boolCheckMeta, boolean boolIntro,
            String path, StringBuffer buffer,
            String html, String html2,
            String linkUrl, String linkText) {
        MathNode cell;
        boolean boolApp;
        String commentsMeta;
        String siteLink;

        // A forum post or edit is detected by comparing the forum-mode attribute node by identity
        // with the two label nodes. In that case the page header and metadata span are skipped and
        // a closing </p> is added at the end.
        cell = MathNode.getAttributeNode(ed.rootElement, LabelKeys.labelForumMode);
        boolApp = AppConfig.isForumApp(ed.rootElement) &&
            (cell == LabelKeys.labelForumPost ||
            cell == LabelKeys.labelForumEdit);  // message forum

        if (!boolApp) {
            HtmlPage.writeHeader(ed, exprCell, boolCheckMeta,
                !linkText.isEmpty(), false, buffer);

            // Commentaires sur les métadonnées.
            commentsMeta = MetaHelper.serializeMeta(ed.lastCursor);
            if (!commentsMeta.isEmpty()) {
                buffer.append("<span" + MathHtmlExporter.metadataAttr(commentsMeta) + "></span>" + HtmlPage.lineSeparator);
            }
        }

        // Title or link block is written only when the editor reports auto-save. boolCheckMeta
        // picks a title block, which does the metadata title lookup only when path is index.html,
        // or else the bare link paragraph.
        if (ed.shouldAutoSave()) {
            if (boolCheckMeta)
                // En-tête titre / ouvrir.
                appendHeader(ed, buffer, false,
                    path.equals("index.html"), "",
                    linkUrl, linkText, MetaHelper.getLastCursorNode(ed), "");
            else // Le lien "ouvrir".
                appendLinkParagraph("", linkUrl, linkText, buffer);
        }

        // Site link, reused after the optional html2 block and again after the intro lines.
        siteLink = "<a href=https://editor-site.example/>https://editor-site.example/</a>";
        // A non-empty html2 is printed verbatim before the content, followed by the site link;
        // renderHtmlPage passes an empty string, so that entry point never shows this block.
        if (!html2.equals("")) {
            buffer.append(html2 + "<br>" + HtmlPage.lineSeparator);
            buffer.append(siteLink + HtmlPage.lineSeparator);
        }

        // Le contenu.
        MathHtmlExporter.dataCounter = 0;
        MathHtmlExporter.appendExpression(ed, exprCell, buffer);

        // html serves only as a scratch variable here: its incoming value is overwritten by the
        // three translated intro lines.
        if (boolIntro) {
            html = Translator.translate("epsilonwriter_permet");
            buffer.append(html + "<br>" + HtmlPage.lineSeparator);

            html = Translator.translate("epsilonwriter_permet2");
            buffer.append(html + "<br>" + HtmlPage.lineSeparator);

            html = Translator.translate("epsilonwriter_permet3");
            buffer.append(html + "<br>" + HtmlPage.lineSeparator);
            buffer.append(siteLink + HtmlPage.lineSeparator);
        }

        // Matches the forum-message case, where no page header was written.
        if (boolApp)  // message forum
            buffer.append("</p>");
        HtmlPage.writeFooter(buffer);
        return;
    }

    /**
     * Ajoute les images de la liste courante sous forme de parties MIME encodées en base64.
     */
    public static void appendImageParts(EditorBlock ed, StringBuffer buffer,
                                         String boundaryNode) {
        MathNode objet, imageList;
        String imageName;
        int[] intTab;
        int cpt;

        // Each element of AppConfig.currentExercise becomes one MIME part named image1, image2 and
        // so on in list order. The first Content-ID is therefore <image1>, which HTML in the same
        // message can reference as cid:image1.
        cpt = 1;
        imageList = AppConfig.currentExercise;
        // With no list nothing is written, not even the closing boundary, so the caller's
        // multipart body is not terminated by this method in that case.
        if (imageList == null) return;
        // Two-element int array passed to renderImage on every iteration; the same array is reused
        // throughout the loop.
        intTab = new int[2];

        while (imageList != null) {
            objet = Cell.car(imageList);
            imageName = "image" + cpt;
            // Each part opens with '--' plus the boundary on its own line; its headers end with a
            // blank line before the base64 body.
            buffer.append(HtmlPage.lineSeparator + "--" + boundaryNode +
                HtmlPage.lineSeparator);
            // No separator follows 'image/png;', so the name parameter continues on the same
            // header line.
            buffer.append("Content-Type: image/png;");
            buffer.append("name=\"" + imageName + "\"" + HtmlPage.lineSeparator);
            buffer.append("Content-Transfer-Encoding: base64" + HtmlPage.lineSeparator);
            buffer.append("Content-ID: <" + imageName + ">" + HtmlPage.lineSeparator);
            buffer.append("Content-Disposition: inline; filename=\"" + imageName + ".png" +
                "\"" + HtmlPage.lineSeparator + HtmlPage.lineSeparator);

            // The element's Cell.car and Cell.secondInt, with the editor's line height, are
            // rendered to an image, which is then base64-encoded as PNG with '\n' between the
            // encoded lines.
            buffer.append(EncodedImage.encodeImage(
                MathHtmlExporter.renderImage(Cell.car(objet),
                    Cell.secondInt(objet), ed.lineHeight, intTab, false),
                "\n", "png")); // Conversion base64.

            imageList = Cell.cdr(imageList);
            cpt++;
        }
        // Closing delimiter '--boundary--' ends the multipart body after the last image.
        buffer.append(HtmlPage.lineSeparator + "--" + boundaryNode
            + "--" + HtmlPage.lineSeparator);
    }

    // Version texte brut d'une formule, encadrée de lignes de séparation.
    public static void appendPlainTextBody(MathNode exprComment,
            StringBuffer buffer, String metaNodeComment, String link) {
        String html;

        // Layout: separator, optional link line, separator and blank line, formula text,
        // separator, site address, three intro lines, closing separator. With an empty link, the
        // first two separators sit on consecutive lines.
        html = separatorLine;
        buffer.append(html + HtmlPage.lineSeparator);
        if (!link.equals(""))
            buffer.append(link + HtmlPage.lineSeparator);
        buffer.append(html + HtmlPage.lineSeparator +
            HtmlPage.lineSeparator);

        // Formulas marked as equations add no text, leaving an empty body between the separators.
        if (!FormulaParser.isMarkedEquation(exprComment)) {
            buffer.append(MathNode.toDisplayText(exprComment));
        }
        buffer.append(HtmlPage.lineSeparator + html + HtmlPage.lineSeparator);
        html = "https://editor-site.example/";
        buffer.append(html + HtmlPage.lineSeparator);

        // stripTags removes any <...> markup from each translated intro line, so only its text
        // reaches this plain-text output.
        html = stripTags(Translator.translate("epsilonwriter_permet"));
        buffer.append(html + HtmlPage.lineSeparator);

        html = stripTags(Translator.translate("epsilonwriter_permet2"));
        buffer.append(html + HtmlPage.lineSeparator);

        html = stripTags(Translator.translate("epsilonwriter_permet3"));
        buffer.append(html + HtmlPage.lineSeparator);

        html = separatorLine;
        buffer.append(html + HtmlPage.lineSeparator);
        return;
    }

    // Remplace les caractères spéciaux HTML par leurs entités.
    private static String escapeHtml(String text) {
        // Each character is examined once, so an '&' already in the input becomes '&amp;' and is
        // never escaped twice within one call; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        // Capacity starts at the input length and grows as entities are added.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Supprime les balises <...> de la chaîne de caractères.
    private static String stripTags(String lineText) {
        StringBuffer buffer;
        int pos, pos2;

        // Each pass deletes from the first '<' through the next '>' and then searches again from
        // the start, so 'x <b>y</b> z' becomes 'x y z'. A '<' with no later '>' is deleted alone,
        // since pos2 = pos makes a one-character range, so 'a<b' becomes 'ab'. Each pass removes
        // at least one character, so the loop ends.
        buffer = new StringBuffer(lineText);
        pos = buffer.indexOf("<");
        while (pos >= 0) {
            pos2 = buffer.indexOf(">", pos);
            if (pos2 < 0) pos2 = pos;
            buffer.delete(pos, pos2+1);
            pos = buffer.indexOf("<");
        }
        return buffer.toString();
    }
    public static MathNode findItem(String path,
                                    String name) {
        MathNode cell;
        String html;

        // Lookup tries the extension of the full path first; only if that gives null does it try
        // the extension of the path after stripExtension, so an inner suffix can match when the
        // outer one does not.
        html = StringUtils.getExtension(path);
        cell = findItemNamed(html, name);
        if (cell == null) {
            html = StringUtils.getExtension(
                StringUtils.stripExtension(path));
            cell = findItemNamed(html, name);
        }
        return cell;
    }

    private static MathNode findItemNamed(String path, String name) {
        String sourceText;

        // An extension with no question-mode key gives null at once. Otherwise the key's
        // translation, wrapped in parentheses, is passed with name to TextBox.stringOf, and its
        // result is returned unchanged.
        sourceText = LayoutBlock.questionModeKey(path);
        if (sourceText.isEmpty()) return null;

        sourceText = "(" + Translator.translate(sourceText) + ")";
        return TextBox.stringOf(sourceText, name);
    }

    /**
     * Produit l'HTML pour un élément de la liste.
     */
    private static void appendItem(EditorBlock ed,
                                    String path,
                                    String fileInfo, String comments,
                                    MathNode exprItem,
                                    boolean filesOnly, int cpt,
                                    StringBuffer buffer) {
        boolean showOpenLink;
        Cell position;
        String filename, fileType, appName, __CODEAPPLI;
        String fileInfoPath, keyCommands, nivCalcul, niv_alg_dyn;
        String keywords, arg;
        String colorCode;
        int algLevel;
        MathNode exprTitle, nivCalculNode, niv_alg_dyn_node;
        MathNode modeNode, domaineNode;

        // One position cell, shared by every title and description parse in this call.
        position = new Cell(400, 65);

        showOpenLink = false;
        // fileType depends only on the filename suffix: '.eplw' or '.html', else empty. The later
        // == test against "eplw" holds because fileType only ever receives string literals, which
        // Java interns.
        arg = MetaHelper.extractBetweenMarkers(fileInfo, "nomfichier");
        filename = arg;
        fileType = "";
        if (arg.endsWith(".eplw")) fileType = "eplw";
            else if (arg.endsWith(".html")) fileType = "html";
        appName = MetaHelper.extractBetweenMarkers(fileInfo, "appli").toLowerCase().trim();

        // Application name maps to a one-letter code: tetris gives T, aplusix gives A, anything
        // else, including empty, gives E. The code's first character is later passed to
        // CommandHandler.buildUrl.
        if (appName.equals("tetris")) __CODEAPPLI = "T";
            else if (appName.equals("aplusix")) __CODEAPPLI = "A";
                else __CODEAPPLI = "E";

        // Run link is offered only for file entries whose name ends in .eplw, never for
        // directories.
        if (!filesOnly && fileType.equals("eplw")) showOpenLink = true;

        // Répertoire.
        arg = MetaHelper.extractBetweenMarkers(fileInfo, "chemin");
        // Gallery base URL plus 'chemin'. Directory entries add filename to it for their link,
        // while file entries rebuild it from the path parameter further down.
        fileInfoPath = "https://gallery.example/" + arg;

        // Titre.
        arg = MetaHelper.extractBetweenMarkers(fileInfo, "titre");
        // Title text is parsed, split from comments, has scripts lifted and is made bold before
        // export; the description below is only parsed, so it keeps normal weight.
        exprTitle = MathNode.parseOrRaw(null,
            arg, true, "", position);
        exprTitle = LayoutBlock.splitComments(exprTitle);
        exprTitle = LayoutBlock.liftScripts(exprTitle, position);
        exprTitle = StyleCodes.boldStyle(exprTitle);

        // Description is read from the serialized metadata in comments, not from fileInfo.
        arg = MetaHelper.extractBetweenMarkers(comments, "description");

        // Row colour alternates on the parity of cpt, even rows taking the darker shade: yellows
        // for directories, greens for files. The caller increments cpt only for written rows, so
        // visible rows alternate strictly.
        if (filesOnly) {
            // Alternance de couleur pour les répertoires.
            if (cpt % 2 == 0) colorCode = "rgb(235, 240, 40);";
                else colorCode = "rgb(247, 249, 155);";
        }
        else {
            // Alternance de couleur pour les fichiers.
            if (cpt % 2 == 0) colorCode = "rgb(153, 255, 153);";
                else colorCode = "rgb(204, 255, 200);";
        }

        // File entries are bracketed by an '<!-- item ... -->' comment naming their lowercased
        // mode and a closing '<!-- fin item -->'; directory entries get no such bracket.
        if (!filesOnly)
            buffer.append(HtmlPage.lineSeparator + "<!-- item " +
            Explorer.getModeName(ed.rootElement, appName, false).toLowerCase() + " -->" + HtmlPage.lineSeparator);

        buffer.append(HtmlPage.lineSeparator + HtmlPage.lineSeparator + "<div style=\"text-align: left; background-color: " +
            colorCode + "\">");

        // Titre.
        MathHtmlExporter.appendExpression(ed, exprTitle, buffer);

        // Description.
        if (!arg.isEmpty()) {
            exprTitle = MathNode.parseOrRaw(null, arg, true, "", position);
            MathHtmlExporter.appendExpression(ed, exprTitle, buffer);
        }

        buffer.append("<p style='margin-top:1pt; margin-bottom:8pt;'>" + HtmlPage.lineSeparator);

        // Directories get a 'repertoire' label and a link to the gallery path plus filename; files
        // get their mode name, the extra details for code A, and links.
        if (filesOnly) {
            buffer.append(Translator.translate("repertoire"));
            buffer.append(" &nbsp;&nbsp;" + "<a href=\"" + fileInfoPath + filename + "\">" +
                Translator.translate("ouvrir") + "</a>");
        }
        else {
            // Typename.
            buffer.append(Explorer.getModeName(ed.rootElement, appName, true));

            // Informations complémentaires.
            if (__CODEAPPLI.equals("A")) {
                // For code A, four metadata values are parsed and trimmed: mode, domaine,
                // niv_calcul and niv_alg_dyn.
                modeNode = MathNode.parseDefault(MetaHelper.extractBetweenMarkers(comments, "mode"), true);
                domaineNode = MathNode.parseDefault(MetaHelper.extractBetweenMarkers(comments, "domaine"), true);
                nivCalculNode = MathNode.parseDefault(MetaHelper.extractBetweenMarkers(comments, "niv_calcul"), true);
                niv_alg_dyn_node = MathNode.parseDefault(MetaHelper.extractBetweenMarkers(comments, "niv_alg_dyn"), true);

                keywords = MathNode.toTrimmedString(modeNode);
                keyCommands = MathNode.toTrimmedString(domaineNode);
                nivCalcul = MathNode.toTrimmedString(nivCalculNode);
                niv_alg_dyn = MathNode.toTrimmedString(niv_alg_dyn_node);
                // cpt is reused for the niv_calcul level, read by intAfterOrDefault with '_' and
                // default 0. The row colour was already chosen, and the caller's counter is
                // unaffected because ints are passed by value.
                cpt = StringUtils.intAfterOrDefault(nivCalcul, '_', 0);
                algLevel = StringUtils.parseIntOrDefault(niv_alg_dyn, 0, 0);

                if (keyCommands.equals("nombres_complexes"))
                    buffer.append("(" + Translator.translate("complexes") + ")");

                if (keywords.equals("test"))
                    buffer.append(" - " + Translator.translate("modetest"));

                // Tools label is 'non' when the level is under 5 and algLevel is at most 0.
                // Otherwise it is 'Ari=' plus degreeLabel when the level is 5 or more, a space
                // when both apply, and 'Alg=' plus levelLabel when algLevel is positive. Level 8
                // outside nombres_complexes with algLevel 2 gives '(Ari=R Alg=' + translation of
                // 'moyen' + ')'.
                buffer.append(" - " + Translator.translate("outils") + "(");
                if (cpt < 5 && algLevel <= 0) {
                    buffer.append(Translator.translate("non"));
                }
                else {
                    // appName becomes the label accumulator; its application-name value is not
                    // read again after this point.
                    appName = "";

                    if (cpt >= 5) {
                        appName = degreeLabel(cpt, keyCommands);
                        appName = "Ari=" + appName;
                    }
                    if (cpt >= 5 && algLevel > 0)
                        appName += " ";
                    if (algLevel > 0) {
                        appName += "Alg=" + levelLabel(algLevel);
                    }
                    buffer.append(appName);
                }
                buffer.append(")");
            }

            // Lien exécutable.
            if (showOpenLink) {
                // Run link overwrites fileInfoPath, which is rebuilt below for the file link, so
                // these two steps must stay in this order.
                fileInfoPath = CommandHandler.buildUrl(
                    __CODEAPPLI.charAt(0), fileInfoPath, filename, null, comments);

                buffer.append(" &nbsp;&nbsp;<a href=\"" + fileInfoPath + "\">" +
                    Translator.translate("ouvrir") + "</a>");
            }

            // When the listing attributes supplied a name node, its trimmed text replaces the
            // metadata filename in the file link.
            if (exprItem != null)
                filename = MathNode.toTrimmedString(exprItem);

            // Lien d'accès au fichier.
            fileInfoPath = "https://gallery.example/" + path + filename;
            keywords = (fileType == "eplw" ? "description_nom" : "ouvrir");

            buffer.append(" &nbsp;&nbsp;<a href=\"" + fileInfoPath + "\">" +
                Translator.translate(keywords) + "</a>");
        }
        buffer.append("</p>");
        buffer.append("</div>" + HtmlPage.lineSeparator + HtmlPage.lineSeparator);
        if (!filesOnly)
            buffer.append("<!-- fin item -->" + HtmlPage.lineSeparator);
    }

    /**
     * Maps a level to a letter: 5 gives Z, 6 D, 7 Q, and 8 or more gives C in the
     * nombres_complexes domain and R otherwise. Below 5 gives an empty string, though appendItem
     * calls it only for 5 and above.
     */
    private static String degreeLabel(int nivCalcul, String domain) {
        if (nivCalcul == 5) return "Z";
            else if (nivCalcul == 6) return "D";
            else if (nivCalcul == 7) return "Q";
            else if (nivCalcul >= 8) {
                if (domain.equals("nombres_complexes")) return "C";
                    else return "R"; }
        return "";
    }

    /**
     * Translates levels 1 to 4 as faible, moyen, fort and personnalise; any other value, including
     * 0 or a negative, gives an empty string.
     */
    private static String levelLabel(int value) {
        if (value == 1) return Translator.translate("faible");
            else if (value == 2) return Translator.translate("moyen");
            else if (value == 3) return Translator.translate("fort");
            else if (value == 4) return Translator.translate("personnalise");
        return "";
    }

    /**
     * Produit l'HTML pour l'élément de galerie et inclut l'index disponible
     * du répertoire.
     */
    private static void appendGalleryItem(EditorBlock ed,
                                            String fileInfo, String serializedMeta,
                                            int cpt, StringBuffer buffer) {
        int maxValue;
        int pos, pos2;
        Cell position;
        String filename;
        String fileInfoPath;
        String arg;
        String colorCode;
        String texte;
        MathNode exprTitle;

        position = new Cell(400, 65);

        // Nom.
        filename = MetaHelper.extractBetweenMarkers(fileInfo, "nomfichier");

        // Répertoire.
        fileInfoPath = MetaHelper.extractBetweenMarkers(fileInfo, "chemin");
        fileInfoPath = "https://gallery.example/" + fileInfoPath;
        fileInfoPath += filename;

        // Titre.
        arg = MetaHelper.extractBetweenMarkers(fileInfo, "titre");
        exprTitle = MathNode.parseOrRaw(null,
            arg, true, "", position);
        exprTitle = LayoutBlock.splitComments(exprTitle);
        exprTitle = LayoutBlock.liftScripts(exprTitle, position);
        exprTitle = StyleCodes.boldStyle(exprTitle);

        // Chargement de l'index du répertoire.
        texte = ServerApi.fetchText(fileInfoPath + "index.html");
        pos = texte.indexOf(listStartMarker);
        pos2 = texte.indexOf(listEndMarker);

        if (pos >= 0 && pos2 > pos) {
            // Alternance de couleur pour les répertoires.
            if (cpt % 2 == 0) colorCode = "rgb(235, 240, 40);";
                else colorCode = "rgb(247, 249, 155);";
    
            buffer.append(HtmlPage.lineSeparator + HtmlPage.lineSeparator + "<div class=\"category\" style=\"text-align: left; background-color: " +
                colorCode + "\">");
    
            // Dump le titre.
            MathHtmlExporter.appendExpression(ed, exprTitle, buffer);
    
            // Collapsible class number is capped at 20, so the twentieth category and later ones
            // share 'node20'. The onclick passes that class name to the expand_collapse script
            // that renderDirectoryPage adds in gallery mode.
            maxValue = Math.min(cpt, 20);
            buffer.append("&nbsp;&nbsp;<span class=\"expand\" onclick=\"expand_collapse(this,'node" +
                maxValue + "');return false;\"></span>");
            // The inner div starts with class 'collapsed' and holds the raw item HTML copied from
            // the fetched index, markers excluded.
            buffer.append("<div class='node" + maxValue + " collapsed'>" +
                HtmlPage.lineSeparator);
    
            // Liste des items extraite de l'index du répertoire.
            buffer.append(
                    texte.substring(pos + listStartMarker.length(), pos2) +
                    HtmlPage.lineSeparator);
    
            buffer.append("</div>" + HtmlPage.lineSeparator);
            buffer.append("</div>" + HtmlPage.lineSeparator + HtmlPage.lineSeparator);
        }
        else Log.log("", "indexCeDirDansGalerie, erreur chargement"); // fichier non trouvé
        return;
    }

    /**
     * Obtient le contenu HTML pour un répertoire (Index.html).
     */
    public static String renderDirectoryPage(EditorBlock ed,
            String directory, String displayHeader, boolean isGalleryEntry) {
        StringBuffer buffer;
        MathNode cell, objet, fileList;
        String serializedMeta, filename, fileInfo, html, parentDir;
        int cpt;
        boolean filesOnly;

        buffer = new StringBuffer();
        // Overwrites the shared static AppConfig.fontFamily and fontSize before any output; later
        // reads of these fields see the values set here.
        AppConfig.fontFamily = AppConfig.profileDirectory + "  " + CalcResolver.evaluateString(ed, "login");
        AppConfig.fontSize = 1;

        // En-tête CMS.
        HtmlPage.writeHeader(ed, null, true, false, isGalleryEntry, buffer);
        // appendHeader with boolCheckMeta true always writes the centred title: displayHeader if
        // non-empty, else the server title of the editor's file, else the profile entry.
        appendHeader(ed, buffer, true, true, "", "", "",
            null, displayHeader);

        // Répertoire parent.
        parentDir = "";
        // Two searches for '/' are made, each bounded by length minus 2 so a final '/' is passed
        // over. parentDir is set to profileDirectory plus the first prefix only when both searches
        // succeed; otherwise the home link is written.
        cpt = StringUtils.lastIndexOfCharBefore(directory, '/', directory.length() - 2);
        if (cpt >= 0) {
            html = directory.substring(0, cpt + 1);
            cpt = StringUtils.lastIndexOfCharBefore(html, '/', html.length() - 2);
            if (cpt >= 0)
                parentDir = AppConfig.profileDirectory + html;
        }

        // Navigation bar and list markers are written only for ordinary index pages. Gallery pages
        // lack the markers, so appendGalleryItem cannot embed a gallery page's own list.
        if (!isGalleryEntry) {
            buffer.append(HtmlPage.lineSeparator + HtmlPage.lineSeparator +
                "<div style=\"font-family: Calibri,Times New Roman,Times,serif;\">" + HtmlPage.lineSeparator);
            buffer.append("<p style=\"text-align: left; background-color: rgb(230, 230, 230);\">" +
                HtmlPage.lineSeparator);
            if (!parentDir.isEmpty()) {
                buffer.append("<a href=\"" + parentDir + "index.html\" target=\"_top\">" +
                    Translator.translate("repertoireParent") + "</a>" + HtmlPage.lineSeparator);
            }
            else  buffer.append("<a href=\"" + AppConfig.profileDirectory + "\" target=\"_top\">" +
                Translator.translate("accueil") + "</a>");
            buffer.append("</p>");
            buffer.append("</div>" + HtmlPage.lineSeparator + HtmlPage.lineSeparator);
        }

        if (!isGalleryEntry) {
            buffer.append(HtmlPage.lineSeparator + listStartMarker + HtmlPage.lineSeparator);
        }

        // First element of the loaded pair, Cell.car, is sorted and rendered; the second,
        // Cell.second, is kept for findByBaseName lookups.
        fileList = Explorer.loadFolder(ed, directory,
            LayoutBlock.narrowPage);
        objet = Cell.car(fileList);
        fileList = Cell.second(fileList);
        objet = Cell.sortIfNeeded(null, LabelKeys.labelInfGeneInList,
            new Cell(CachedNumber.sentinelANode, LabelKeys.labelTrue,
            CachedNumber.sentinelG, LabelKeys.labelTrue,
            CachedNumber.sentinelH, LabelKeys.labelTrue), objet);  // trier la liste

        cpt = 1;
        while (objet != null) {
            cell = Cell.car(objet);
            objet = Cell.cdr(objet);

            // In each entry, element 3 is the name and element 9 the version. A head equal to
            // sentinelF marks a directory, which gets version "1" so the version filter below
            // never drops it.
            filename = MathNode.toTrimmedString(Cell.nth(cell, 3));
            filesOnly = Cell.car(cell) == CachedNumber.sentinelF;  // répertoire
            if (filesOnly) {  // répertoire
                html = "1";
            }
            else {
                // numéro de version
                html = MathNode.toTrimmedString(Cell.nth(cell, 9));
            }

            // Gallery mode renders only directories with non-empty file info, each through
            // appendGalleryItem; file entries are skipped.
            if (isGalleryEntry && filesOnly) { // galerie
                fileInfo = ServerApi.getFileInfo(directory, filename);
                if (!fileInfo.isEmpty()) {
                    serializedMeta = ServerApi.getMeta(directory, filename);
                    appendGalleryItem(ed, fileInfo, serializedMeta, cpt, buffer);
                    cpt++; // compteur d'index
                }
            }
            else if (!isGalleryEntry) {
                // Cas habituel.
                if (!html.equals("0") && !filename.startsWith("_") && !filename.equalsIgnoreCase("index.html")) {
                    fileInfo = ServerApi.getFileInfo(directory, filename);
                    if (!fileInfo.isEmpty()) {
                        serializedMeta = ServerApi.getMeta(directory, filename);

                        // Localisation du fichier dans la liste (attributs).
                        cell = Explorer.findByBaseName(fileList, filename);

                        appendItem(ed, directory, fileInfo, serializedMeta,
                            Cell.nth(cell, 3), filesOnly, cpt, buffer);
                        cpt++;
                    }
                }
            }
        }

        if (!isGalleryEntry) {
            buffer.append(HtmlPage.lineSeparator + listEndMarker +
                HtmlPage.lineSeparator);
        }

        // expand_collapse collects elements of the given class under the clicked span's
        // grandparent. It expands when the first is not styled visible, which holds before any
        // click since no inline visibility is set, then switches the span class between 'expand'
        // and 'gallery-collapse'.
        if (isGalleryEntry) { // galerie d'information
            // Script d'ouverture/fermeture des catégories.
            buffer.append("  <script>" + HtmlPage.lineSeparator);
            buffer.append("  function expand_collapse(el,classname){" + HtmlPage.lineSeparator);
            buffer.append("  var elparent=el.parentElement.parentElement;" +
                HtmlPage.lineSeparator);
            buffer.append("  var elchildren=elparent.getElementsByClassName(classname);" +
                HtmlPage.lineSeparator);
            buffer.append("  var expand= elchildren[0].style.visibility!=\"visible\";" +
                HtmlPage.lineSeparator);
            buffer.append("  for(var i=0;i<elchildren.length;i++){" +
                HtmlPage.lineSeparator);
            buffer.append("  var elchild=elchildren[i];" + HtmlPage.lineSeparator);
            buffer.append("  if (expand){" + HtmlPage.lineSeparator);
            buffer.append("      elchild.style.visibility=\"visible\";" +
                HtmlPage.lineSeparator);
            buffer.append("      elchild.style.display=\"block\";" + HtmlPage.lineSeparator);
            buffer.append("      el.setAttribute(\"class\",\"gallery-collapse\");" +
                HtmlPage.lineSeparator);
            buffer.append("  }" + HtmlPage.lineSeparator);
            buffer.append("  else{" + HtmlPage.lineSeparator);
            buffer.append("      elchild.style.visibility=\"hidden\";" + HtmlPage.lineSeparator);
            buffer.append("      elchild.style.display=\"none\";" + HtmlPage.lineSeparator);
            buffer.append("      el.setAttribute(\"class\",\"expand\");" +
                HtmlPage.lineSeparator);
            buffer.append("  }" + HtmlPage.lineSeparator);
            buffer.append("  }" + HtmlPage.lineSeparator);
            buffer.append("  };" + HtmlPage.lineSeparator);
            buffer.append("  </script>" + HtmlPage.lineSeparator);
        }
        HtmlPage.writeFooter(buffer);
        return buffer.toString();
    }

    // Page HTML "Forbidden".
    public static String renderForbiddenPage() {
        StringBuffer buffer;

        // Fixed page that reads no state; its robots meta asks crawlers not to index it.
        buffer = new StringBuffer();
        buffer.append("<html>" + HtmlPage.lineSeparator);
        buffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" +
            HtmlPage.lineSeparator);
        buffer.append("<head>" + HtmlPage.lineSeparator);
        buffer.append("  <meta http-equiv=\"content-type\" content=\"text/html; " +
            "charset=UTF-8\" />" + HtmlPage.lineSeparator);
        buffer.append("  <META NAME=\"robots\" CONTENT=\"noindex\">" + HtmlPage.lineSeparator);
        buffer.append("  <title>Forbidden</title>" + HtmlPage.lineSeparator);
        buffer.append("</head>" + HtmlPage.lineSeparator);
        buffer.append("<body>" + HtmlPage.lineSeparator);
        buffer.append("<br/><big><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Forbidden</b>" +
            "</big><br/>" + HtmlPage.lineSeparator);
        buffer.append("</body>" + HtmlPage.lineSeparator);
        buffer.append("</html>" + HtmlPage.lineSeparator);
        return buffer.toString();
    }
}
