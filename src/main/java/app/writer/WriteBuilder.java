package app.writer;

import app.editor2.EditorBlock;
import app.layout.MathNode;
import app.quiz.report.QuizReportBuilder;

/**
 * The editable copy of a read or quiz document ("editer", "repondremail").
 */
public class WriteBuilder {

    /**
     * The body of the copy. The caller has already put the rules in "write" mode, so the tree is
     * rebuilt for that mode, as a document opened in author mode is.
     */
    public static MathNode build(EditorBlock editor, MathNode document, int mode) {
        return QuizReportBuilder.processWithReset(editor, document, mode);
    }
}
