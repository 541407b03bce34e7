/*
 * Holds the editing mode of an exercise sheet as a mode string, a set of boolean flags and three
 * property-list panels whose permission attributes (write, edit, clear, save and so on) are
 * rewritten when the mode changes. The constructor creates each panel and ends with
 * setMode("write", ...), so the flags and the result panel start out consistent. setupPanels fills
 * the main panel from a document kind, configureSecondaryPanel grants the secondary panel every
 * permission, and setMode recomputes the result panel and the booleans. getDisplayMode maps the
 * current state back to a mode string, and the isField...Set methods check that one permission key
 * is present on all three panels.
 */
package app.calc;

import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;
import app.layout.Symbol;

import static app.layout.MathNode.getAttributeNode;
import static app.layout.MathNode.setAttribute;
import static app.layout.MathNode.toTextOrEmpty;
import static app.text.StringUtils.getFlagValue;

public class ExerciseState {

/**
 * Receives the document kind under labelLastName and its permission flags from setupPanels;
 * setMode can also force its write permission on.
 */
public MathNode mainPanel;
public MathNode secondaryPanel;
/**
 * Rewritten by every setMode call, which includes setting its correction pass, read by
 * getResultText, to null.
 */
public MathNode resultPanel;

/**
 * Normalised mode: setMode stores "question" when given "questionEnCours".
 */
public String mode;
public String initialMode;
public boolean writeEnabled;
public boolean readMode;
public boolean questionMode;
public boolean questionInProgress;
public boolean testMode;
public boolean endTestMode;
public boolean resultMode;
public boolean resultShown;
public boolean waiting;

public boolean isQuestionOrTestMode() {
	if (questionMode || testMode) return true;
	return false;
}

public boolean isEditable() {
	if (writeEnabled || questionInProgress || resultMode) return true;
	return false;
}

/**
 * s is only compared while writeEnabled is true, so a null s throws only then; in question, test
 * and result modes the result is true whatever s is.
 */
public boolean canWriteMode(final String s) {
	if ((writeEnabled && s.equals("write")) || isQuestionOrTestMode() || resultMode) return true;
	return false;
}

/**
 * Each panel is created just before the call that fills it, and setMode comes last because it
 * reads the name stored on mainPanel and writes to resultPanel; in any other order setAttribute
 * would receive a null panel.
 */
public ExerciseState() {
	this.mainPanel = null;
	this.secondaryPanel = null;
	this.resultPanel = null;

	this.mode = "write";
	this.initialMode = "write";
	this.writeEnabled = true;
	this.mainPanel = new PropertyList();
	this.setupPanels("write", "");
	this.secondaryPanel = new PropertyList();
	this.configureSecondaryPanel();
	this.resultPanel = new PropertyList();
	this.setMode("write", LabelKeys.labelDocument);
}

/**
 * Matches value case-insensitively against write, get and writeForum; e.g. "get" grants edit,
 * clear, open, save, get-link, send and answer but not write, post or correction pass, while an
 * unknown value leaves only calculate, which is always labelTrue. s decides only the
 * new-forum-item flag; neither argument may be null.
 */
public void setupPanels(final String value, final String s) {
	final boolean equalsIgnoreCase = value.equalsIgnoreCase("write");
	final boolean equalsIgnoreCase2 = value.equalsIgnoreCase("get");
	final boolean equalsIgnoreCase3 = value.equalsIgnoreCase("writeForum");
	setAttribute(this.mainPanel, Symbol.ofEscaped(value), LabelKeys.labelLastName);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase3), LabelKeys.labelCanWrite);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2), LabelKeys.labelCanEdit);
	setAttribute(this.mainPanel, LabelKeys.labelTrue, LabelKeys.labelCanCalculate);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2 || equalsIgnoreCase3), LabelKeys.labelCanClear);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2 || equalsIgnoreCase3), LabelKeys.labelCanOpen);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2), LabelKeys.labelCanSave);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2), LabelKeys.labelCanGetLink);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2), LabelKeys.labelCanSend);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase || equalsIgnoreCase2), LabelKeys.labelCanAnswer);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase3), LabelKeys.labelCanPost);
	setAttribute(this.mainPanel, getFlagValue(equalsIgnoreCase), LabelKeys.labelCanSetCorrectionPass);
	setAttribute(this.mainPanel, getFlagValue(s.equalsIgnoreCase("NewItemForum")), LabelKeys.labelNewForumItem);
}

public void configureSecondaryPanel() {
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanEdit);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanCalculate);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanClear);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanOpen);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanSave);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanGetLink);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanSend);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanAnswer);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanPost);
	setAttribute(this.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanSetCorrectionPass);
}

/**
 * Every mode flag is reset from s, so an unrecognised string leaves all of them false; e.g. "test"
 * forces write on mainPanel, sets write but not calculate on resultPanel and turns on testMode
 * alone. resultShown and waiting are cleared on each call.
 */
public void setMode(final String s, final MathNode mathNode) {
	this.questionInProgress = s.equals("questionEnCours");
	String value = s;
	if (this.questionInProgress) {
		value = "question";
	}
	this.mode = value;
	final boolean equals = value.equals("write");
	final boolean equals2 = value.equals("read");
	final boolean equals3 = value.equals("question");
	final boolean equals4 = value.equals("test");
	final boolean equals5 = value.equals("endTest");
	final boolean equals6 = value.equals("result");
	if (equals3 || equals4) {
		setAttribute(this.mainPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
	}
	setAttribute(this.resultPanel, getFlagValue(equals || equals3 || equals4), LabelKeys.labelCanWrite);
	setAttribute(this.resultPanel, null, LabelKeys.labelCanEdit);
	setAttribute(this.resultPanel, getFlagValue(equals || equals6), LabelKeys.labelCanCalculate);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanClear);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanOpen);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanSave);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanGetLink);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanSend);
	setAttribute(this.resultPanel, null, LabelKeys.labelCanAnswer);
	setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanPost);
	setAttribute(this.resultPanel, getFlagValue(equals), LabelKeys.labelCanSetCorrectionPass);
	setAttribute(this.resultPanel, null, LabelKeys.labelCorrectionPass);
	this.writeEnabled = equals;
	this.readMode = equals2;
	this.questionMode = equals3;
	this.testMode = equals4;
	this.endTestMode = equals5;
	this.resultMode = equals6;
	this.resultShown = false;
	this.waiting = false;
	// A student may have an answer analysed while answering and once the sheet is marked.
	this.canAnalyse = equals3 || equals6;
	// Comparisons use ==, so only the exact labelGet, labelMessage and labelForum nodes trigger
	// this; a written document then becomes read-only with edit allowed, and a message also gets
	// the answer permission.
	if (equals && (getAttributeNode(this.mainPanel, LabelKeys.labelLastName) == LabelKeys.labelGet || mathNode == LabelKeys.labelMessage || mathNode == LabelKeys.labelForum)) {
		this.writeEnabled = false;
		this.readMode = true;
		setAttribute(this.resultPanel, null, LabelKeys.labelCanWrite);
		setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanEdit);
		if (mathNode == LabelKeys.labelMessage) {
			setAttribute(this.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanAnswer);
		}
	}
}

/**
 * One panel lacking a non-null value for the key makes the result false.
 */
private boolean isSetInAllPanels(final MathNode mathNode) {
	if (getAttributeNode(this.mainPanel, mathNode) != null && getAttributeNode(this.secondaryPanel, mathNode) != null && getAttributeNode(this.resultPanel, mathNode) != null) {
		return true;
	}
	return false;
}

public boolean isFieldOneSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanWrite);
}

public boolean isFieldTwoSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanEdit);
}

public boolean isFieldThreeSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanClear);
}

public boolean isFieldFourSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanOpen);
}

public boolean isFieldFiveSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanSave);
}

public boolean isFieldSixSet() {
	return this.isSetInAllPanels(LabelKeys.labelCanSend);
}

public String getResultText() {
	return toTextOrEmpty(getAttributeNode(this.resultPanel, LabelKeys.labelCorrectionPass), '0', false);
}

/**
 * An empty string stores null rather than an empty symbol; a null s throws.
 */
public void setResultText(final String s) {
	MathNode text = null;
	if (!s.equals("")) {
		text = Symbol.of(s);
	}
	setAttribute(this.resultPanel, text, LabelKeys.labelCorrectionPass);
}

/**
 * Checks run in order: "params_doc" always yields "write"; a test with a correction pass already
 * set reports "endTest", while testMode with empty result text falls through to "result". s itself
 * is returned only while writeEnabled and s is non-empty.
 */
public String getDisplayMode(final String s) {
	String s2;
	if (s.equals("params_doc")) {
		s2 = "write";
	} else if (this.testMode && !this.getResultText().equals("")) {
		s2 = "endTest";
	} else if (this.endTestMode && !this.resultShown) {
		s2 = "endTest";
	} else if (this.testMode || this.endTestMode || this.resultMode || this.resultShown) {
		s2 = "result";
	} else if (this.questionMode) {
		s2 = "questionEnCours";
	} else if (this.writeEnabled && !s.isEmpty()) {
		s2 = s;
	} else {
		s2 = this.mode;
	}
	return s2;
}

// Flags and fields read by callers.
public MathNode owner;
public MathNode choiceMode;
public boolean applyOverlay;
public boolean canAnalyse;
public boolean correct;
public boolean hasLive;
public boolean locked;
public boolean lockOverride;
}
