package app.editor2;

import app.clipboard.ClipboardPaste;
import app.command.CommandHandler;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathNode;

/**
 * Undo/redo tree for {@link EditorBlock}.
 *
 * <p>Each entry is linked in two ways:
 * <ul>
 *   <li>Chronological links follow the order in which entries were recorded.</li>
 *   <li>Logical links follow the chain of states the block went through.</li>
 * </ul>
 * Consecutive {@code "mvt"} entries collapse in place so moving the mouse does not
 * spam the history. A limit on stored actions prevents unbounded memory use.
 */
public final class HistoryEntry {
    /** Expression snapshot associated with this action. */
    public MathNode state;
    /** Fallback expression snapshot. */
    public MathNode fallback;
    /** Selected element snapshot at the moment of the action. */
    public MathNode current;

    /** Name of the action that produced this entry. */
    public String action;
    /** Entry still waiting to be recorded; selectIndex refuses while it is set. */
    public HistoryEntry pending;

    /** Next entry in chronological order. */
    public HistoryEntry chronoNext;
    /** Next entry in the logical chain. */
    public HistoryEntry logicNext;
    /** Previous entry in chronological order. */
    public HistoryEntry chronoPrev;
    /** Previous entry in the logical chain. */
    public HistoryEntry logicPrev;

    /** Maximum number of linked entries to keep. */
    private static int limit = 100;

    /** @param newAction "mouseup" entries are normalized to "mvt" like most event-only actions. */
    public static HistoryEntry recordAction(EditorBlock block, String newAction) {
        // A series of mouse moves, scrolls (…) merge into a single movement entry — their
        // exact snapshot is irrelevant.  Everything else is a real change and is timestamped.
        String action = newAction;
        // Any action not in this list counts as a real change: it refreshes the timestamp and is
        // never merged in place.
        if (action.equals("mousemove") || action.equals("mouseup")
                || action.equals("mousedrag") || action.equals("resize")
                || action.equals("scroll") || action.equals("petitscroll")
                || action.equals("rafraichir") || action.equals("options")
                || action.equals("doubleclic") || action.equals("mousedown")
                || action.equals("selectall"))
            action = "mvt";
        // Only real changes refresh the timestamp; "mvt" entries leave it untouched.
        if (!action.equals("mvt")) {
            block.updateTimestamp();
            // Clear interactive-cell cursors as soon as an action happens
            if (block.tagName.equals("chat"))
                block.context.documentPrincipal().updateTimestamp();
        }
        // No undo/redo when the number of states is capped at 0.
        if (limit == 0)
            return block.history;

        // Snapshot of the selection; an operator selection is stored as nothing.
        MathNode newCurrent = block.current;
        MathNode tmpCurrent = block.selectedElement;
        if (tmpCurrent instanceof Cell
                && Cell.car(tmpCurrent) == LabelKeys.labelOperator)
            tmpCurrent = LabelKeys.labelNothing;
        else
            tmpCurrent = Cell.deepCopy(tmpCurrent);
        // The fallback is kept only when nothing is selected; with a selection it is stored as
        // labelNothing.
        MathNode newFallback = tmpCurrent != LabelKeys.labelNothing ? LabelKeys.labelNothing
                : Cell.deepCopy(block.fallback);
        // block.history is never assigned in this method; the returned entry is the new head.
        if (block.history == null)
            return new HistoryEntry(newCurrent, newFallback, tmpCurrent, action);
        HistoryEntry newHistory = block.history;
        // A mouse movement following two mouse movements on the logical track
        // just updates the current entry in place.
        if (action.equals("mvt") && newHistory.action.equals("mvt")
                && newHistory.logicPrev != null && newHistory.logicPrev.action.equals("mvt")) {
            // This needs the head and its logical predecessor to be "mvt" already, so a run of
            // movements keeps at most two entries and the second one is overwritten.
            newHistory.state = newCurrent;
            newHistory.fallback = newFallback;
            newHistory.current = tmpCurrent;
            return newHistory;
        }
        // Drop the oldest entry when the history exceeds the limit
        trim(newHistory);
        // Erase the redo part of the chronological track, then append the new entry.
        HistoryEntry last = newHistory;
        // Unlinking the redo entries also clears the head's logicNext when it pointed into them.
        removeChain(last.chronoNext);
        newHistory = new HistoryEntry(newCurrent, newFallback, tmpCurrent, action);
        newHistory.chronoPrev = last;
        last.chronoNext = newHistory;
        newHistory.logicPrev = block.history;
        block.history.logicNext = newHistory;
        return newHistory;
    }

    /** @return the history entry to update (without modifying {@code block.history}). */
    public static HistoryEntry currentEntry(EditorBlock block) {
        HistoryEntry newHistory = block.history;
        // Only the last chronological entry is refreshed with the block's current state.
        if (newHistory != null && newHistory.chronoNext == null) {
            // Only the chronologically last entry is refreshed, so a past entry reached by undo
            // keeps its snapshot. The block's references are stored without calling Cons.deepCopy.
            newHistory.state = block.current;
            newHistory.fallback = block.fallback;
            newHistory.current = block.selectedElement;
        }
        return newHistory;
    }

    private HistoryEntry(MathNode newState, MathNode newFallback, MathNode newCurrent, String newAction) {
        state = newState;
        fallback = newFallback;
        current = newCurrent;
        action = newAction;
        chronoNext = logicNext = chronoPrev = logicPrev = null;
    }

    /**
     * Unlinks the oldest chronological entry when the history holds more than {@link #limit} entries.
     */
    private static void trim(HistoryEntry newHistory) {
        // Count the entries after and before newHistory on the chronological track.
        int actionCount = -1;
        for (HistoryEntry last = newHistory; last != null; last = last.chronoNext)
            ++actionCount;
        HistoryEntry first = newHistory;
        for (HistoryEntry last = newHistory; last != null; last = last.chronoPrev) {
            ++actionCount;
            first = last;
        }
        // first is the oldest entry
        while (first != null && first != newHistory && actionCount > limit) {
            unlink(first);
            actionCount--;
        }
    }

    // Unlinks every entry of the chronological track starting at last.
    private static void removeChain(HistoryEntry last) {
        while (last != null) {
            HistoryEntry first = last.chronoNext;
            unlink(last);
            last = first;
        }
    }

    // Helper for removeChain and trim
    private static void unlink(HistoryEntry last) {
        // Neighbours lose their links to this entry and its snapshots are dropped. Its state
        // becomes null, which undo and applyUndoRedo treat as "skip".
        if (last.chronoNext != null) last.chronoNext.chronoPrev = null;
        if (last.logicNext != null) last.logicNext.logicPrev = null;
        if (last.chronoPrev != null) last.chronoPrev.chronoNext = null;
        if (last.logicPrev != null) last.logicPrev.logicNext = null;
        last.state = last.fallback = last.current = null;
        last.chronoNext = last.logicNext = last.chronoPrev = last.logicPrev = null;
    }

    /**
     * @return the state of the logically previous entry, or {@code null} if there is none
     */
    public static MathNode previous(EditorBlock b) {
        // b.history must not be null.
        HistoryEntry last = b.history.logicPrev;
        if (last == null)
            return null;
        return last.state;
    }

    /**
     * Moves the block's history one logical step back, if that entry still has a state.
     */
    public static void undo(EditorBlock b) {
        HistoryEntry last = b.history.logicPrev;
        // Only b.history moves; the block's expression and selection are not restored here.
        if (last == null || last.state == null) return;

        b.history = last;
    }

    /**
     * Navigation through the undo/redo tree.
     */
    public static boolean applyUndoRedo(CommandHandler ch, EditorBlock b) {
        b.updateTimestamp();
        // Clear interactive-cell cursors as soon as an action happens
        if (b.tagName.equals("chat"))
            b.context.documentPrincipal().updateTimestamp();
        HistoryEntry last = b.history;
        HistoryEntry nextLast = null;

        // Entries with a null state are skipped by stepping again in the same direction. The end
        // of a track or an unknown command returns false, after the timestamp has been refreshed.
        while (nextLast == null) {
            if (ch.command.equals("undo_logique"))
                nextLast = last.logicPrev;
            else if (ch.command.equals("redo_logique"))
                nextLast = last.logicNext;
            else if (ch.command.equals("undo_chrono"))
                nextLast = last.chronoPrev;
            else if (ch.command.equals("redo_chrono"))
                nextLast = last.chronoNext;
            else return false;
            // Entries without a state are skipped.
            if (nextLast == null)
                return false;
            last = nextLast;
            if (nextLast.state == null)
                nextLast = null;
        }

        b.current = nextLast.state;
        b.fallback = nextLast.fallback;
        b.selectedElement = nextLast.current;
        // Span, temporary element and line index are reset so that nothing from the previous state
        // refers to the restored expression.
        b.hasSpan = false;
        b.tmpElement = null;
        b.lineIndex = -1;
        b.history = nextLast;
        ExprOps.recordDirection(b.current, LabelKeys.labelNothing, b.fallback);
        ch.code = 'T';
        ch.caretVisible = true;
        return true;
    }

    /** @return a fresh, cleared history root (pass the result back to reset {@code block.history}). */
    public static HistoryEntry clear(HistoryEntry oldHistory) {
        removeChain(oldHistory); // remove oldHistory and the entries after it
        HistoryEntry first = oldHistory;
        while (oldHistory != null) {
            first = oldHistory;
            oldHistory = oldHistory.chronoPrev;
        }
        removeChain(first);
        // The pending pasted expression is discarded together with the history.
        ClipboardPaste.pendingExpression = null;
        // Always null: the block starts without history, and the next recordAction creates a new
        // root entry.
        return null;
    }
}
