package app.command;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.text.Log;

/**
 * Scrolling of a document view: the "scroll" and "resize" actions, and keeping the caret in view
 * after a command.
 *
 * The view shows the document from (offsetX, offsetY); a new document starts at (-10, -10), a
 * margin of 10. The scroll bars of PageScrollPanel take their value from the offset (see
 * DocumentPanel.computeVerticalBounds), so a bar position "V value/max" is an offset.
 */
public class ScrollKeys {

    /** The offset of a document shown from its top left corner. */
    private static final int MARGIN = -10;

    /**
     * Moves the view so that the caret computed from the caret path (fallback) lies inside the
     * visible area. When the view moves, the command redraws the whole document (code 'T').
     */
    public static void keepVisible(CommandHandler command) {
        EditorBlock document = command.context;
        if (document == null || document.current == null || document.fallback == null
                || document.fallback == LabelKeys.labelNothing) {
            return;
        }
        // The caret box is (x y above below thickness), in view coordinates.
        MathNode caret = document.computeCursor(false, document.current, document.fallback,
                -document.offsetX, -document.offsetY);
        if (caret == null || caret == LabelKeys.labelNothing) {
            return;
        }
        int x = Cell.intAt(caret, 0);
        int y = Cell.intAt(caret, 1);
        int top = y - Cell.intAt(caret, 2);
        int bottom = y + Cell.intAt(caret, 3);

        int offsetX = document.offsetX;
        int offsetY = document.offsetY;
        if (bottom > document.height) {
            offsetY += bottom - document.height;
        }
        if (top < 0) {
            offsetY += top;
        }
        if (x > document.width) {
            offsetX += x - document.width;
        }
        if (x < 0) {
            offsetX += x;
        }
        moveTo(command, offsetX, offsetY);
    }

    /**
     * After the view changed size, keeps the offsets inside the document, so that a document that
     * now fits is shown from its top.
     */
    public static void resize(CommandHandler command) {
        EditorBlock document = command.context;
        if (document == null) {
            return;
        }
        moveTo(command, document.offsetX, document.offsetY);
        if (command.code != '2') {
            command.code = 'T';
        }
    }

    /**
     * Runs a scroll command, as sent by PageScrollPanel: "home", "up", "down", "left", "right",
     * "pageup", "pagedown", "pageleft", "pageright", or a bar position "V value/max" or
     * "H value/max".
     */
    public static void scroll(CommandHandler command) {
        EditorBlock document = command.context;
        if (document == null) {
            return;
        }
        String order = command.command;
        int offsetX = document.offsetX;
        int offsetY = document.offsetY;
        int line = Math.max(1, document.lineHeight);

        if (order.equals("home")) {
            offsetX = MARGIN;
            offsetY = MARGIN;
        } else if (order.equals("up")) {
            offsetY -= line;
        } else if (order.equals("down")) {
            offsetY += line;
        } else if (order.equals("left")) {
            offsetX -= line;
        } else if (order.equals("right")) {
            offsetX += line;
        } else if (order.equals("pageup")) {
            offsetY -= document.height;
        } else if (order.equals("pagedown")) {
            offsetY += document.height;
        } else if (order.equals("pageleft")) {
            offsetX -= document.width;
        } else if (order.equals("pageright")) {
            offsetX += document.width;
        } else if (order.startsWith("V") || order.startsWith("H")) {
            int slash = order.indexOf('/');
            int value;
            try {
                value = Integer.parseInt(order.substring(1, slash < 0 ? order.length() : slash));
            } catch (NumberFormatException ex) {
                Log.logError("scroll : " + order);
                return;
            }
            if (order.startsWith("V")) {
                offsetY = value;
            } else {
                offsetX = value;
            }
        } else {
            Log.log("dim", "scroll : " + order);
            return;
        }
        moveTo(command, offsetX, offsetY);
        if (command.code != '2') {
            command.code = 'T';
        }
    }

    /**
     * Sets the offsets, kept between the margin and the last position that still fills the view;
     * the command redraws the document when they changed.
     */
    private static void moveTo(CommandHandler command, int offsetX, int offsetY) {
        EditorBlock document = command.context;
        int docWidth = 0;
        int docHeight = 0;
        if (document.current != null) {
            // getCount, getFlags and getDepth give the width, ascent and depth of a laid-out node.
            docWidth = document.current.getCount();
            docHeight = document.current.getFlags() + document.current.getDepth();
        }
        offsetX = Math.max(MARGIN, Math.min(offsetX, Math.max(MARGIN, docWidth - document.width)));
        offsetY = Math.max(MARGIN, Math.min(offsetY, Math.max(MARGIN, docHeight - document.height)));
        if (offsetX != document.offsetX || offsetY != document.offsetY) {
            document.offsetX = offsetX;
            document.offsetY = offsetY;
            // A finished document (code '2') keeps its code.
            if (command.code != '2') {
                command.code = 'T';
            }
        }
    }
}
