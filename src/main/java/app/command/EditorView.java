/*
 * Declares the operations of an editor view on EditorBlock documents and MathNode positions, as an
 * interface with no bodies, grouped under the section headings. The groups are feedback and
 * dialogs, model binding and editing, navigation and selection, scrolling and focus, node lookup,
 * shortcuts, saving and state, and display, followed by a block of further methods. Nothing here
 * fixes a call order or what an implementation does; only the parameter and return types are set,
 * mostly EditorBlock, MathNode, strings, ints and booleans.
 */
package app.command;

import app.editor2.EditorBlock;
import app.layout.MathNode;
import java.awt.Color;

/**
 * EditorView — interface polymorphe pour les opérations de
 * l'éditeur.
 */
public interface EditorView {

    // ══ Feedback & Messages ════════════════════════════════════════
    void showStatus(String msg);

    void refresh();

    void close();

    void focusInput();

    void reset();

    void showDocument(EditorBlock doc, String fmt, boolean scale);

    void repaint();

    void showDialog(String msg, String details, String title, String defaultValue);

    void showChoices(String boutons, String[] matrix, String[] titres, String defaultLabel);

    void showCursor();

    void setEnabledState(boolean enabled, boolean backup);

    void start2();

    void insertText(String poly);

    void stop();

    void pause();

    // ══ Modèles & Édition ═════════════════════════════════════════
    void setModel(EditorBlock source);

    void updateModel(EditorBlock doc);

    void applyEdit(EditorBlock father);

    void removeModel(EditorBlock doc);

    void detachModel(EditorBlock model);

    void flush();

    void putEntry(String key, String value);

    boolean isSupported(String element);

    boolean saveCurrent();

    // ══ Navigation & Sélection ════════════════════════════════════
    void handleCommand(String stringCommand);

    /**
     * Unlike CursorMover.selectAll, which takes a CommandHandler, this method takes no arguments.
     */
    void selectAll();

    boolean hasWebAccess();

    void undo();

    void insertAt(MathNode cursorTmp, String oldKey);

    void replaceRange(MathNode cursorTmp, String label, int key, int backup);

    // ══ Scroll & Focus ════════════════════════════════════════════
    void scrollTo(int x, int y, boolean inside);

    void setCaretPosition(int position);

    void invalidate();

    void layoutNow();

    // ══ Nœuds & Groupes ══════════════════════════════════════════
    EditorBlock getDocument();

    EditorBlock getSelection();

    void setHighlight(Color e);

    EditorBlock getCurrentNode();

    EditorBlock findNode(String label);

    EditorBlock resolveNode(EditorBlock node, boolean backup);

    EditorBlock closeDocument();

    EditorBlock getNodeAt(int i);

    int getCount();

    MathNode createRange(boolean scale, boolean withHead, boolean parsed);

    int getOffset();

    // ══ Raccourcis & Actions ════════════════════════════════════
    void dispatch(CommandHandler handler);

    /**
     * replaceNode is overloaded; this form takes a MathNode expression, and the form further down
     * takes an EditorBlock.
     */
    void replaceNode(MathNode expr);

    // ══ Sauvegarde & État ════════════════════════════════════════
    void markClean();

    void beginEdit();

    void endEdit();

    void commitEdit();

    void rollback();

    // ══ Affichage ════════════════════════════════════════════════
    void replaceNode(EditorBlock cadre);

    void insertNodeText(MathNode pos, String text);

    void setMode(int mode);

    void resetView();

    void setEditable(boolean editable);

    void selectNode(EditorBlock node);

    void deselectNode(EditorBlock node);

    void setPadding(int horizontalPadding);

    void clearHistory();

    void bind(Object key, Object value);

    int[] getBounds();

    void drawNode(EditorBlock source, int depth, int x0, int y0, int l, int offset1, int defaultRadius, String ignored);

    void hideTooltip();

    void updateScroll();

    void focusNode(EditorBlock position);

    boolean canUndo();

    boolean canRedo();

    MathNode getRoot();

    void collapse();

    void setRange(int polynome, int result);

    // Methods its callers use.
    void activate(EditorBlock state);

    void beginBusy();

    void beginOpen();

    void debutImpression();

    EditorBlock documentPrincipal();

    void endBusy();

    void endOpen();

    void endTask();

    void finImpression();

    EditorBlock findBlock(String title);

    boolean isBusy();

    void memoriseEtat();

    void recalculate();

    void redimensionne();

    void refreshBlock(EditorBlock state);

    void refreshDisplay();

    void refreshEditor(EditorBlock state);

    void refreshFor(EditorBlock state);

    void refreshLayout();

    void refreshView();

    void render();

    void saisirUrl();

    void showBlock(EditorBlock state);

    void showPanel(String name);

    void startTask();

    void updateLayout();
}
