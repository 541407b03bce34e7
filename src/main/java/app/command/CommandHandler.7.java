package app.command;

import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.export.DocumentExporter;
import app.layout.Cons;
import app.layout.CachedNumber;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.PatternMatcher;
import app.layout.Symbol;
import app.layout.Unifier;
import app.remote.ServerApi;
import app.text.StringUtils;

public class CommandHandler
{
    public EditorBlock context;
    public String command;
    public MathNode backup;
    public int busyState;
    public String busy;
    public MathNode parentNode;

    /**
     * Runs the stored command. Anything other than an empty command or "raz" returns the new
     * editor configuration, or null when nothing changes.
     */
    private MathNode executeCommand()
    {
        // the command has the form "CMD:arguments"
        int i = command.indexOf(":");
        String cmd = "";
        String args = "";
        // The test is i > 0 rather than >= 0, so a leading colon leaves cmd empty and falls into
        // the unknown-command branch. Only the first colon splits, so args may contain further
        // colons.
        if (i > 0)
        {
            cmd = command.substring(0, i);
            args = command.substring(i + 1, command.length());
        }
        // Only an empty command or "raz" reaches the reset below, and resetSearch receives true
        // just for "raz".
        if (!command.equals("") && !command.equals("raz"))
        {
            // While search is disabled, every search command is ignored, including X.
            if (!context.context.searchEnabled())
            {
                return null;
            }
            if (cmd.equals("X"))
            {
                context.context.closeSearch();
                return null;
            }
            if (cmd.equals("C"))
            {
                return count(args);
            }
            if (cmd.equals("F"))
            {
                return find(args);
            }
            if (cmd.equals("R"))
            {
                return replace(args);
            }
            if (cmd.equals("RF"))
            {
                return replaceAndFind(args);
            }
            if (cmd.equals("ALL"))
            {
                return replaceAll(args);
            }
            System.out.println("rechercher, commande inconnue : com=" + cmd + " args=" + args);
            return null;
        }
        context.context.resetSearch(command.equals("raz"), true);
        return new Cons(context.current, context.fallback, context.selectedElement);
    }

    /**
     * On failure, busyState 2 marks the message as an error. Success leaves busy untouched.
     */
    private MathNode find(String s)
    {
        MathNode bestResult = findNext(s, true, false);
        if (bestResult == null)
        {
            busy = Translator.translateText(context.rootElement, "echec_recherche");
            busy = appendMatchInfo(busy, s);
            busyState = 2;
        }
        return bestResult;
    }

    private MathNode findNext(String command1, boolean start, boolean onlySelected)
    {
        // start picks the side of the selection the search begins from. It matters only when
        // something is selected.
        String pos = start ? "gauche" : "droite";
        if (!(parentNode instanceof Cons))
        {
            return null;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cons.car(parentNode));
        if (pattern == null)
        {
            return null;
        }
        MathNode root = context.current;
        MathNode cursor = context.getParentOfSelected();
        MathNode startCell;
        if (cursor == LabelKeys.labelNothing)
        {
            startCell = context.fallback;
            if (startCell == LabelKeys.labelNothing)
            {
                startCell = ExprOps.deriveCondition(context, root);
            }
        }
        else
        {
            startCell = ExprOps.shiftSide(root, cursor, pos);
        }
        if (startCell == LabelKeys.labelNothing)
        {
            return null;
        }
        MathNode r = PatternMatcher.matchAll(pattern, root, startCell, LabelKeys.labelNothing, command1);
        MathNode targetPos = Cons.car(Cons.car(r));
        if (targetPos == null)
        {
            return null;
        }
        // When the first hit is the current selection itself, the second hit is taken, so that a
        // repeated F moves on instead of reselecting the same place. replaceAll's first call
        // passes onlySelected so that the selected hit is kept.
        if (!onlySelected && cursor != LabelKeys.labelNothing && Cons.sameNode(cursor,
                targetPos))
        {
            targetPos = Cons.car(Cons.second(r));
        }
        if (targetPos == null)
        {
            return null;
        }
        MathNode newFallback = ExprOps.shiftSide(root, targetPos, "gauche");
        // The result is a one-element list around (root, fallback, position). Callers unwrap it by
        // testing whether its car is a Cons.
        return new Cons(new Cons(root, newFallback, targetPos));
    }

    private MathNode replaceOne(String command1)
    {
        if (!(parentNode instanceof Cons))
        {
            return null;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cons.car(parentNode));
        MathNode template = LayoutBlock.normalizeRoot(Cons.second(parentNode));
        if (pattern == null || template == null)
        {
            return null;
        }
        MathNode root = context.current;
        MathNode cursor = context.getParentOfSelected();
        if (cursor == LabelKeys.labelNothing)
        {
            return null;
        }
        if (!context.canAcceptInput(root, cursor))
        {
            return null;
        }
        MathNode startCell = ExprOps.shiftSide(root, cursor, "gauche");
        MathNode match = PatternMatcher.matchAll(pattern, root, startCell, LabelKeys.labelNothing, command1);
        if (match == null)
        {
            return null;
        }
        // A replacement happens only when the selection is exactly the first match found from its
        // left side. A selection that merely contains or precedes a match is rejected.
        MathNode matchedPos = Cons.car(Cons.car(match));
        if (!Cons.sameNode(cursor, matchedPos))
        {
            return null;
        }
        MathNode bindings = Cons.second(Cons.car(match));
        if (bindings != null)
        {
            template = Unifier.substituteAt(bindings, 2, template);
        }
        MathNode nav = ClipboardPaste.pasteNode(context, template, root, cursor, false);
        MathNode replacement = nav;
        // pasteNode may return a "couple" pair; its second element is the configuration callers
        // expect.
        if (Cons.car(replacement) == Symbol.ofEscaped("couple"))
        {
            replacement = Cons.second(replacement);
        }
        // This only records the reason. replace() puts its failure text in front of it and sets
        // busyState.
        if (replacement == null && pattern instanceof MathUtils && !(template instanceof MathUtils))
        {
            busy = Translator.translateText(context.rootElement, "pas_texte_dans_formule");
        }
        return replacement;
    }

    private MathNode replace(String s)
    {
        MathNode r = replaceOne(s);
        if (r == null)
        {
            // busy may already hold a reason left by replaceOne, and it is kept after the failure
            // text.
            busy = Translator.translateText(context.rootElement, "echec_remplace") + "\n" + busy;
            busyState = 0;
        }
        return r;
    }

    private MathNode replaceAndFind(String command1)
    {
        MathNode config;
        MathNode next;
        MathNode result = replace(command1);
        if (result == null)
        {
            return result;
        }
        config = result;
        // This accepts both the one-element list form and a bare triple.
        if (Cons.car(config) instanceof Cons)
        {
            config = Cons.car(config);
        }
        // The editor state is committed before searching, so findNext starts on the "droite" side
        // of the replaced content.
        context.current = Cons.car(config);
        context.fallback = Cons.second(config);
        context.selectedElement = Cons.third(config);
        if (context.selectedElement != LabelKeys.labelNothing)
        {
            // The stored selection is tagged with labelExpression, while the positions in the
            // configuration are bare.
            context.selectedElement = Cons.cons(LabelKeys.labelExpression, context.selectedElement);
        }
        next = findNext(command1, false, false);
        // When no further match exists, completion is reported with state 1 and the
        // post-replacement configuration is returned rather than null.
        if (next == null)
        {
            busy = Translator.translateText(context.rootElement, "termine");
            busyState = 1;
            return config;
        }
        return next;
    }

    /**
     * Returns the last replacement's configuration. busyState is always 1 once the loop has run.
     */
    private MathNode replaceAll(String command1)
    {
        int nb = countMatches(command1);
        // More than 100 matches are refused before anything is changed. The count is taken within
        // the selection when there is one.
        if (nb > 100)
        {
            busy = Translator.translateWithInt(context.rootElement, "Trop_occurrences", nb);
            busyState = 2;
            return null;
        }
        MathNode result = null;
        int nb2 = 0;
        MathNode oldPos = context.getParentOfSelected();
        // With no selection, the scan starts from the derived position over the whole document,
        // and the fallback is set to match.
        if (oldPos == LabelKeys.labelNothing)
        {
            context.fallback = ExprOps.deriveCondition(context, context.current);
            context.selectedElement = LabelKeys.labelNothing;
        }
        // This first search keeps a match lying on the current selection, so that match is
        // replaced too.
        MathNode config = findNext(command1, true, true);
        while (config != null)
        {
            if (Cons.car(config) instanceof Cons)
            {
                config = Cons.car(config);
            }
            MathNode newPos = Cons.third(config);
            // stop once the match leaves the selection
            if (oldPos != LabelKeys.labelNothing && !ExprOps.isSameOrdering(oldPos,
                    newPos))
            {
                config = null;
                break;
            }
            context.fallback = Cons.second(config);
            context.selectedElement = newPos;
            if (newPos != LabelKeys.labelNothing)
            {
                context.selectedElement = Cons.cons(LabelKeys.labelExpression, context.selectedElement);
            }
            // replaceOne succeeds only when the match is the selection set just above. A failed
            // replacement is not counted, and the loop goes on with findNext from that position.
            result = replaceOne(command1);
            if (result != null)
            {
                if (Cons.car(result) instanceof Cons)
                {
                    result = Cons.car(result);
                }
                nb2++;
                context.current = Cons.car(result);
                context.fallback = Cons.second(result);
                context.selectedElement = Cons.third(result);
                if (context.selectedElement != LabelKeys.labelNothing)
                {
                    context.selectedElement = Cons.cons(LabelKeys.labelExpression, context.selectedElement);
                }
            }
            config = findNext(command1, false, false);
        }
        // The singular key is used for 0 and 1.
        String key = nb2 < 2 ? "remplacement" : "remplacements";
        busy = Translator.translateWithInt(context.rootElement, key, nb2);
        if (oldPos != LabelKeys.labelNothing)
        {
            busy += " " + Translator.translateText(context.rootElement, "dans_selection");
        }
        if (nb2 == 0)
        {
            busy = appendMatchInfo(busy, command1);
        }
        busyState = 1;
        // config is always null once the loop ends, so a run with no replacement returns null.
        return nb2 == 0 ? config : result;
    }

    private int countMatches(String command1)
    {
        MathNode oldPos1;
        MathNode cursorParent1;
        MathNode matches1;
        if (!(parentNode instanceof Cons))
        {
            return 0;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cons.car(parentNode));
        if (pattern == null)
        {
            return 0;
        }
        oldPos1 = context.getParentOfSelected();
        MathNode currentAst = context.current;
        MathNode startPos;
        // Without a selection, null is passed to matchAll and counting starts from the derived
        // position. With a selection, the selection is passed and counting starts on its "gauche"
        // side.
        if (oldPos1 == LabelKeys.labelNothing)
        {
            startPos = ExprOps.deriveCondition(context, currentAst);
            cursorParent1 = null;
        }
        else
        {
            startPos = ExprOps.shiftSide(currentAst, oldPos1, "gauche");
            cursorParent1 = oldPos1;
        }
        matches1 = PatternMatcher.matchAll(pattern, currentAst, startPos, cursorParent1, command1);
        // The count is the length of the match list.
        return Cons.length(matches1);
    }

    private MathNode count(String command1)
    {
        // This is read only to decide whether the "dans_selection" suffix is added.
        MathNode oldPos2 = context.getParentOfSelected();
        int nb1 = countMatches(command1);
        String key = nb1 < 2 ? "occurrence" : "occurrences";
        busy = Translator.translateWithInt(context.rootElement, key, nb1);
        if (oldPos2 != LabelKeys.labelNothing)
        {
            busy = busy + " " + Translator.translateText(context.rootElement,
                    "dans_selection");
        }
        if (nb1 == 0)
        {
            busy = appendMatchInfo(busy, command1);
        }
        // count never moves the selection. It returns null and reports only through busy.
        busyState = 1;
        return null;
    }

    private String appendMatchInfo(String msg, String command)
    {
        MathNode pattern = LayoutBlock.normalizeRoot(Cons.car(parentNode));
        MathNode matches = PatternMatcher.matchPattern(pattern, command);
        // The extra line is added only when matchPattern produced a list.
        if (matches instanceof Cons)
        {
            msg += "\n" + Translator.translateWithInt(context.rootElement, "n_items_cherche", Cons.length(matches));
        }
        return msg;
    }

    /**
     * Applies one menu option to the option node or to Preferences, then saves settings, refreshes
     * and redraws. Returns true when a repaint is needed.
     */
    private boolean applyOption(String option)
    {
        MathNode r = MathNode.getAttributeNode(context.rootElement, LabelKeys.labelOption);
        boolean repaint = false;
        boolean reset = false;
        if (option.equals("reels") || option.equals("complexes"))
        {
            DocumentExporter.setComplexMode(context, option.equals("complexes"),
                    true, false);
            repaint = true;
        }
        else if (option.startsWith("math_auto"))
        {
            Preferences.mathAuto = option.equals("math_auto_oui");
        }
        else if (option.startsWith("calculs_"))
        {
            MathNode.setProp(r, StringUtils.indexOfLastOrDefault(option, '_', 7), LabelKeys.labelCalcNum);
            reset = true;
        }
        else if (option.startsWith("AlgDyn") || option.equals("SansAlgDyn"))
        {
            // SansAlgDyn and unrecognised AlgDyn names keep -1. That value is stored, but
            // applyLevel is skipped.
            int algLevel = -1;
            if (option.equals("AlgDynBasique"))
            {
                algLevel = 0;
            }
            else if (option.equals("AlgDynFaible"))
            {
                algLevel = 1;
            }
            else if (option.equals("AlgDynMoyen"))
            {
                algLevel = 2;
            }
            else if (option.equals("AlgDynFort"))
            {
                algLevel = 3;
            }
            else if (option.equals("AlgDynPerso"))
            {
                algLevel = 4;
            }
            MathNode alglevel = CachedNumber.intern(algLevel);
            MathNode.setProp(r, alglevel, LabelKeys.labelAlgLevelDyn);
            // AlgDynPerso opens the parameter editor and returns before settings are saved or
            // menus refreshed.
            if (algLevel >= 4)
            { // personnalise
                ParamEditor.open(context);
                ParamEditor.execute(context, "param-edit|A|2|");
                return false;
            }
            else if (algLevel >= 0)
            {
                ParamEditor.applyLevel(r, alglevel);
            }
            ParamEditor.applyOptions(context, r);
        }
        else if (option.startsWith(CalcResolver.duplicateKey))
        {
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.duplicateKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setProp(r, prop, Symbol.ofEscaped(CalcResolver.duplicateKey));
            reset = true;
            // A value of 0 or 1 also resets the explain setting to zero.
            if (ind < 2)
            {
                MathNode.setProp(r, CachedNumber.zero,
                        Symbol.ofEscaped(CalcResolver.explainKey));
            }
        }
        else if (option.startsWith(CalcResolver.explainKey))
        {
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.explainKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setProp(r, prop, Symbol.ofEscaped(CalcResolver.explainKey));
            ParamEditor.applyOptions(context, r);
            reset = true;
        }
        else if (option.startsWith(CalcResolver.clickKey))
        {
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.clickKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setProp(r, prop, Symbol.ofEscaped(CalcResolver.clickKey));
            // Turning the click option on raises a dynamic level of 0 or below to 1.
            if (ind > 0)
            {
                int level = MathNode.getAttributeIntOr(r, LabelKeys.labelAlgLevelDyn, 0);
                if (level <= 0)
                {
                    MathNode.setProp(r, CachedNumber.one,
                            LabelKeys.labelAlgLevelDyn);
                }
            }
            reset = true;
        }
        else if (option.equals("envoi_chat_entree"))
        {
            Preferences.sendChatOnEnter = !Preferences.sendChatOnEnter;
        }
        else if (option.equals("son_nouveau_message"))
        {
            Preferences.soundNewMessage = !Preferences.soundNewMessage;
        }
        else if (option.equals("son_avez_main"))
        {
            Preferences.soundGotTurn = !Preferences.soundGotTurn;
        }
        else if (option.equals("son_avez_plus_main"))
        {
            Preferences.soundLostTurn = !Preferences.soundLostTurn;
        }
        else if (option.equals("popup_suit_survol"))
        {
            Preferences.popupFollowsHover = !Preferences.popupFollowsHover;
        }
        else if (option.equals("popup_avec_alt"))
        {
            // Unlike the neighbouring toggles, these two set a fixed value.
            Preferences.popupWithAlt = true;
        }
        else if (option.equals("popup_sans_alt"))
        {
            Preferences.popupWithAlt = false;
        }
        else if (option.equals("popup_avec_validation"))
        {
            Preferences.popupWithValidation = !Preferences.popupWithValidation;
        }
        else if (option.startsWith("boutons_tableCalcul"))
        {
            // This is tested before the flag changes, so cursorB is cleared only when the buttons
            // were off beforehand.
            if (!Preferences.calcTableButtons)
            {
                context.cursorB = LabelKeys.labelNothing;
            }
            // Any option name ending in 1 turns the buttons on; any other ending turns them off.
            Preferences.calcTableButtons = option.endsWith("1");
            repaint = true;
        }
        else if (option.equals("affi_latex_inconnu"))
        {
            Preferences.showUnknownLatex = !Preferences.showUnknownLatex;
        }
        else if (option.equals("reduire_apres_action"))
        {
            Preferences.reduceAfterAction = !Preferences.reduceAfterAction;
        }
        // Recalculation runs only for options that affect computation, and it runs before settings
        // are saved and the view is redrawn.
        if (reset)
        {
            context.context.recalculate();
        }
        AppFiles.saveSettings(context.rootElement);
        context.context.refresh();
        context.context.updateMenus(context);
        context.context.redraw(context);
        return repaint;
    }

    public void showExpression(String code, boolean aff2D)
    {
        MathNode ast = LayoutBlock.buildDocument(context, code, null, aff2D, false);
        context.context.showDocument(ast, "");
    }

    /**
     * Each element of l is a pair shown as "first : second". The list is walked with cdr until
     * null.
     */
    public void showPairs(String prefix, MathNode l)
    {
        try
        {
            Cons rect = new Cons(250, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            if (prefix.equals(""))
            {
                MathNode sec = MathNode.parseParagraph(context, prefix, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
            }
            MathNode rem = l;
            while (rem != null)
            {
                MathNode couple = Cons.car(rem);
                String line = MathNode.toText(Cons.car(couple), '0',
                        false) + " : " + MathNode.toText(Cons.second(couple), '0', false);
                MathNode sec = MathNode.parseParagraph(context, line, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
                rem = Cons.cdr(rem);
            }
            doc = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(rect, ""), doc, rect, true);
            context.context.showDocument(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    public static void showText(EditorBlock context, String prefix)
    {
        try
        {
            Cons rect = new Cons(600, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            String rem = prefix;
            // Splits on \n. A trailing newline adds no empty line, because the loop stops once the
            // rest is empty, but consecutive newlines do give empty lines.
            while (!rem.equals(""))
            {
                String line;
                int i = rem.indexOf("\n");
                if (i < 0)
                {
                    line = rem;
                    rem = "";
                }
                else
                {
                    line = rem.substring(0, i);
                    rem = rem.substring(i + 1);
                }
                MathNode sec = MathNode.parseParagraph(context, line, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
            }
            // The document is closed with an empty paragraph after the last line.
            doc = LayoutBlock.wrapSection(LayoutBlock.emptyParagraph, doc, rect,
                    true);
            context.context.showDocument(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    public static void showList(EditorBlock context, MathNode l)
    {
        try
        {
            // A single node that is not a list is wrapped, so it is shown as one section.
            if (!(l instanceof Cons))
            {
                l = new Cons(l);
            }
            Cons rect = new Cons(600, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            MathNode rem = l;
            while (rem != null)
            {
                doc = LayoutBlock.wrapSection(Cons.car(rem), doc, rect, true);
                rem = Cons.cdr(rem);
            }
            doc = LayoutBlock.wrapSection(LayoutBlock.emptyParagraph, doc, rect,
                    true);
            context.context.showDocument(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Reads login and passwd through CalcResolver and passes them to ServerApi.login. The password
     * goes through decodeSimple and then decodeNibbles first.
     */
    public static String buildCredentials(EditorBlock context)
    {
        String nomCons = CalcResolver.evaluateString(context, "login");
        String motDePasse = CalcResolver.evaluateString(context, "passwd");
        return ServerApi.login(context.rootElement, nomCons, StringUtils.decodeNibbles(MathNode.decodeSimple(motDePasse)), false);
    }
}
