/*
 * Traces functions written in the editor document. The code finds an expression that sits next to
 * tracer buttons, checks that it is a y=..., parametric or polar curve, and, for a "for" loop
 * expression, expands one set of curves per parameter value into parallel slot arrays that an
 * animation index steps through. All state is static and shared between calls. setStartPosition
 * must record startPoint before findFunctionAt can locate anything. collectTraceNodes fills
 * tracedItems, tracedCurves and the color and width arrays, and advanceTrace moves currentIndex
 * across them. Tempo, persistence, fade mode, legend level, zoom and loop are read from the traced
 * node's attribute text by loadParams and written back by saveParams. Button commands come in
 * through processCommand, which dispatches to tracing, stepping or panel rebuilding and then
 * redraws through refreshDisplay.
 */
package app.algebra.factor;

import app.calc.AppConfig;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.command.CommandHandler;
import app.command.HomePanel;
import app.command.LinkOpener;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.LocaleSettings;
import app.layout.Matrix;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.OperatorNames;
import app.layout.PaletteBuilder;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.layout.Unifier;
import app.layout.OperatorNames;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

/**
 * Controleur du mode "tracer" : detection des fonctions a tracer, animation
 * du tracer, boutons de controle et panneaux de parametres.
 */
public class TracerController {

	/* ============================================================ */
	/* ================= TRACEUR DE FONCTIONS ===================== */
	/* ============================================================ */

	private static int verboseLevel = 0;
	/**
	 * Triple of (row path, row node, item index) that scanTraceables records for a for-loop found
	 * on the row before bare tracer buttons. When it is set, advanceTrace reuses it and does not
	 * search from startPoint again.
	 */
	public static MathNode savedTracer = null;
	/**
	 * The for-loop node being animated. Null means no animation is loaded, and most display
	 * methods test this to choose between the animation legend and plain point drawing.
	 */
	public static MathNode currentTracer = null;
	/**
	 * Document path of currentTracer (its row path plus its index). saveParams uses it to swap the
	 * rebuilt node back into context.current.
	 */
	public static MathNode tracerVariable = null;
	private static boolean tracerActive = false;
	public static MathNode pendingPoint = null;
	/**
	 * First parameter variable of the loop's parameter list. The legend shows its current value,
	 * and level 3 of the legend skips it when listing the other parameters.
	 */
	public static MathNode xVariable = null;
	/**
	 * Wall-clock millisecond stamps; 0 means unset. startTime marks when playback began,
	 * lastTickTime the last accepted tick, and lastActionTime is used to drop timer ticks that
	 * come within 50 ms of a user action.
	 */
	public static long startTime = 0;
	public static long lastTickTime = 0;
	public static long lastActionTime = 0;
	private static boolean paused = false;
	public static long delayMs = 1000;
	/**
	 * When true, stepping past either end wraps around instead of stopping with the end message.
	 */
	private static boolean loop = false;
	/**
	 * How many earlier steps stay drawn behind the current one. It is kept within 0..99, so at
	 * most 100 steps are visible at once.
	 */
	private static int persistence = 0;
	private static int degradeMode = 0; // -1=aucun 0=blanc 1=mono1 2=mono2 3=complementaire
	private static int legendLevel = 2; // 0 a 3 (+20 a la sauvegarde si avec parametres)
	/**
	 * Whether the persistence, zoom and tempo panels appear under the legend. It is stored
	 * together with legendLevel by adding 20 to the saved level.
	 */
	private static boolean legendParam = true;
	/**
	 * Set by the close-legend command. While true, refreshDisplay draws nothing until a call with
	 * keyword 0 clears it.
	 */
	public static boolean closed = false;
	/**
	 * True while the trace is being erased (traceVar 0 or drawPoints mode 0); advanceTrace clears
	 * it on every step.
	 */
	public static boolean resetting = true;
	public static boolean fastMode = false;
	public static boolean canAdvance = true;
	private static long lastRenderTime = 0;
	/**
	 * When true, a loop that yields exactly one usable parameter value turns gridShown on in
	 * collectTraceNodes.
	 */
	public static boolean singleFunctionAllowed = true;
	public static boolean gridShown = false;

	/**
	 * Row path where the tracer buttons were pressed: the cursor path without its last index, or
	 * labelNothing. findFunctionAt returns null while this is null or labelNothing.
	 */
	public static MathNode startPoint = null;
	/**
	 * List of (curve, color) packs built by collectExpressions during scanTraceables, which resets
	 * it first. drawPoints reverses it before drawing.
	 */
	public static MathNode pointList = null;
	/**
	 * Per-slot parameter binding row. Slot k belongs to step k / pointsPerStep, so every curve of
	 * one step shares the same row.
	 */
	public static MathNode[] tracedItems = null;
	/**
	 * itemCount is the number of parameter values that produced an integer value. firstIndex and
	 * lastIndex are the first and last of those values, shown as the legend's interval.
	 */
	public static int itemCount = 0, firstIndex = 0, lastIndex = 0;
	/**
	 * currentIndex is the animation step, -1 before the first step is shown. pointsPerStep is the
	 * number of curves drawn for each parameter value, so step s covers slots s*pointsPerStep to
	 * s*pointsPerStep+pointsPerStep-1.
	 */
	public static int currentIndex = -1, pointsPerStep = 0;
	/**
	 * Simplified curve for each slot. A slot stays null when substituting the parameter failed,
	 * and logFunctions skips null slots.
	 */
	private static MathNode[] tracedCurves = null;
	/**
	 * Parallel to tracedCurves. Colors are "R..G..B.." strings; displayColors holds the faded
	 * versions that computeColorFade writes from baseColors.
	 */
	private static String[] baseColors = null, displayColors = null, lineWidths = null;
	public static String[] labels = {"", "", "", "", "", "", "", "", "", ""};

	/**
	 * Used by startTrace as the function when its caller passes none.
	 */
	private static MathNode cachedRoot = null;

	private static String commandList = "|@again|@previous|@start|@pause|@next|@param|@param_pour|";
	private static int wideButtonWidth = 130, narrowButtonWidth = 110;
	// caches des panneaux : penser a les mettre a null dans clearPanelCaches()
	private static MathNode legendPanelCache = null, persistencePanelCache = null;
	/**
	 * Zoom panel cache. zoomCacheState remembers whether it was built in no-animation mode, so a
	 * change of mode forces a rebuild.
	 */
	private static MathNode zoomPanelCache = null;
	private static boolean zoomCacheState = false;
	private static MathNode tempoPanelCache = null, paramPanelCache = null;

	/**
	 * Template inserted by buildAnimation into an empty slot for the "animerPour" request;
	 * defaultFormula is used for the other requests.
	 */
	private static String animationFormula = "{for {table {matLi [y=ax] [{redsquare}]}} {and [-10<=n<=10] [{let a={dec 0 2}n}] }}";
	private static String defaultFormula = "y=x";

	/**
	 * Starts a single-function trace from the button position, with any loaded animation state
	 * cleared first.
	 */
	public static void beginTrace(EditorBlock context, MathNode startChain) {
		setStartPosition(context, startChain);
		currentTracer = null;
		tracerActive = false;
		closed = false;
		startTrace(context, null, 1);
	}

	/**
	 * Shows the vertical bar for choosing one, additional or all traces. With background set the
	 * command list stays blank, so the bar is built with no buttons. Always returns null.
	 */
	public static MathNode showTracerButtons(EditorBlock context, boolean background) {
		currentTracer = null;
		tracerActive = false;
		closed = false;
		boolean drawingEnabled = isTracerEnabled(true);
		String cmds = " ";
		if (!background) {
			cmds += " tracer_une ";
			if (drawingEnabled)
				cmds += " tracer_en_plus ";
			cmds += " tracer_toutes ";
		}
		buildButtonBar(context, cmds);
		return null;
	}

	/**
	 * Builds one vertical column of palette buttons from a space-separated list of button names
	 * and inserts it into the context. A name whose palette button has no label text is logged and
	 * skipped, and the remaining buttons are still shown.
	 */
	private static void buildButtonBar(EditorBlock context, String cmds) {
		String s = cmds.trim();
		MathNode panel = null;
		MathNode pColor = LabelKeys.buttonColor;
		MathNode pWidth = CachedNumber.buttonWidth;
		// Consumes one name per pass. When no space is left, the rest is the last name and s
		// becomes empty, which ends the loop.
		while (!s.isEmpty()) {
			int idx = s.indexOf(" ");
			String cmd = idx < 0 ? s : s.substring(0, idx);
			s = idx < 0 ? "" : s.substring(idx).trim();
			MathNode btn = PaletteBuilder.findButtonByNameOf(Symbol.of(cmd));
			MathNode label = MathNode.getAttributeNode(btn, LabelKeys.labelText);
			if (label == null) {
				Log.logError("message_vertical_boutons, bouton sans texte : " + cmd);
				continue;
			}
			String captionText = Symbol.textOf(label);
			String caption = Translator.translate(captionText);
			MathNode extras = new Cell(MathNode.getAttributeNode(btn, LabelKeys.labelCommand), MathNode.getAttributeNode(btn, LabelKeys.labelInfo),
					pColor, pWidth);
			MathNode textBox = LayoutBlock.textButton(caption, extras, "", 110, LayoutBlock.narrowPage);
			panel = Cell.append2(panel, StyleCodes.centerOnly(textBox));
		}
		MathNode block = FormulaParser.build(LabelKeys.columnBox, null, panel, "");
		MathNode block2 = LayoutBlock.wrapWithLevel(block, LayoutBlock.narrowPage, false);
		context.context.insertAt(block2, "");
	}

	/**
	 * Only the "principal" editor state can start tracing. Dropping the last index of the cursor
	 * path keeps the row that holds the pressed button rather than the button itself.
	 */
	private static void setStartPosition(EditorBlock context, MathNode startChain) {
		if (context.tagName.equals("principal")) {
			if (context.upCursor == LabelKeys.labelNothing)
				startPoint = LabelKeys.labelNothing;
			else
				startPoint = Cell.allButLast(context.upCursor);
		} else
			Log.logError("set_pos_der_btnTracer avec un etat 'info'");
	}

	/**
	 * Shows the parameter bar for the loop next to the buttons. In the foreground it first locates
	 * the function (it needs the fifth element of the located chain and both button indexes) and
	 * loads it without building the value grid. It returns null without showing anything when no
	 * tracer ends up loaded.
	 */
	public static MathNode showParamButtons(EditorBlock context, boolean background) {
		boolean isViz = isTracerEnabled(true);
		if (!background) {
			int[] ranges = {-1, -1};
			MathNode chain = findFunctionAt(context, new String[]{"", ""}, ranges);
			if (Cell.nth(chain, 4) == null || ranges[0] < 0 || ranges[1] < 0)
				return null;
			collectTraceNodes(context, chain, false);
		}
		if (currentTracer == null)
			return null;
		// Marks the parameter menu as open; buildZoomPanel and updateTraceView read this to pick
		// their mode.
		tracerActive = true;
		String cmds = "btn_zoom btn_tempo btn_persistance btn_degrade ";
		if (isViz) {
			cmds += " effacer_graph";
			if (gridShown)
				cmds += " cacher_grille ";
			else
				cmds += " montrer_grille ";
		}
		// The legend button is only offered when the bar is opened in the foreground.
		if (!background)
			cmds = "btn_legende " + cmds;
		buildButtonBar(context, cmds + " btn_tracer_navigateur");
		return null;
	}

	/**
	 * Handles a zoom command. MathUtils.setScale reads the scale change from the command text;
	 * then the active animation saves the new scales into its node and redraws, or the static
	 * points are redrawn, and the zoom panel is rebuilt to show the new axes.
	 */
	public static void onCommand(EditorBlock context, String cmd) {
		EditorBlock actualContext = context.context.documentPrincipal();
		MathUtils.setScale(cmd);
		if (currentTracer != null) {
			saveParams(actualContext);
			// Keyword -10 redraws the current step without moving it.
			advanceTrace(actualContext, -10, false);
		} else
			drawPoints(actualContext, 1);
		buildZoomPanel(true);
		refreshDisplay(actualContext, 0);
		return;
	}

	/** Execute la commande d'un bouton du traceur. */
	public static MathNode processCommand(EditorBlock context, String cmd, MathNode startChain) {
		if (commandList.contains("|" + cmd + "|")) {
			setStartPosition(context, startChain);
		}
		boolean backward = false;
		int direction = 1;
		if (cmd.endsWith("\u00a3") || cmd.endsWith("\u00b5")) {
			if (cmd.endsWith("\u00a3")) {
				backward = true;
				direction = -1;
			}
			cmd = cmd.substring(0, cmd.length() - 1);
		}
		// Commands always act on the main document, even when the click came from a panel block.
		EditorBlock actualContext = context.context.documentPrincipal();
		MathNode newExpr = null;
		// Step commands copy direction here. A value of 1 leads only to a status refresh at the
		// end, while the settings commands keep 0 and fall through to a full redraw.
		int handled = 0;
		if (cmd.equals("tracer_une")) {
			resetTimers();
			return startTrace(actualContext, null, 1);
		} else if (cmd.equals("tracer_en_plus")) {
			resetTimers();
			return startTrace(actualContext, null, 2);
		} else if (cmd.equals("tracer_toutes")) {
			resetTimers();
			scanTraceables(actualContext, false, null);
			return null;
		} else if (cmd.equals("effacer_graph")) {
			return startTrace(actualContext, null, 0);
		} else if (cmd.equals("enlever_boutons")) {
			resetTimers();
			handled = 1;
			newExpr = buildTracerFunction(actualContext);
		} else if (cmd.equals("@again")) {
			// Mode -100 jumps back to step 0.
			canAdvance = true;
			handled = direction;
			newExpr = advanceTrace(actualContext, -100, backward);
		} else if (cmd.equals("@previous")) {
			paused = true;
			handled = direction;
			newExpr = advanceTrace(actualContext, -1, backward);
		} else if (cmd.equals("@start")) {
			// Mode 2 starts the play clock; mode 0 (pause) stops it, and modes -1 and 1 step once.
			paused = false;
			handled = direction;
			newExpr = advanceTrace(actualContext, 2, backward);
		} else if (cmd.equals("@pause")) {
			paused = true;
			handled = direction;
			newExpr = advanceTrace(actualContext, 0, backward);
		} else if (cmd.equals("@next")) {
			paused = true;
			handled = direction;
			newExpr = advanceTrace(actualContext, 1, backward);
		} else if (cmd.equals("@param")) {
			return showTracerButtons(actualContext, backward);
		} else if (cmd.equals("@param_pour")) {
			return showParamButtons(actualContext, backward);
		} else if (cmd.startsWith("@legende_")) {
			// "plus" and "minus" move the legend level within 0..3, and "param" toggles the extra
			// panels. The close command returns at once, so nothing is saved or redrawn.
			if (cmd.endsWith("fermer")) {
				closed = true;
				return null;
			} else if (cmd.endsWith("plus") && legendLevel < 3)
				legendLevel++;
			else if (cmd.endsWith("moins") && legendLevel > 0)
				legendLevel--;
			else if (cmd.endsWith("param"))
				legendParam = !legendParam;
			buildLegendPanel(legendLevel, true);
			saveParams(actualContext);
		} else if (cmd.startsWith("@persistance_")) {
			// The number after the underscore is added to persistence, and 0 resets it. Example:
			// persistence 3 with "@persistance_-1" becomes 2, and 99 with "+1" stays 99.
			int val = StringUtils.intAfterOrDefault(cmd, '_', 0);
			if (val == 0)
				persistence = 0;
			else
				persistence = Math.max(0, Math.min(99, persistence + val));
			buildPersistencePanel(true);
			saveParams(actualContext);
		} else if (cmd.startsWith("@boucle_")) {
			// A missing or -1 number (a click on the loop text) toggles looping; otherwise 1 turns
			// it on and any other value turns it off.
			int b = StringUtils.intAfterOrDefault(cmd, '_', -1);
			if (b == -1)
				loop = !loop; // clique sur le texte
			else
				loop = b == 1;
			buildTempoPanel(actualContext, true);
			saveParams(actualContext);
		} else if (cmd.startsWith("@degrade_")) {
			// A number of -1 or more sets the mode directly. The panel's "@degrade_-2" button has
			// none, so the default -2 applies and the mode cycles 0, 1, 2, 3, -1, 0.
			int val = StringUtils.intAfterOrDefault(cmd, '_', -2);
			if (val >= -1)
				degradeMode = val;
			else if (degradeMode == 3)
				degradeMode = -1;
			else
				degradeMode++;
			buildPersistencePanel(true);
			saveParams(actualContext);
		} else if (cmd.startsWith("@tempo_")) {
			if (cmd.equals("@tempo_1"))
				delayMs = 1000;
			else {
				// "dec14" changes the tempo by a factor of 1.41, and any other tempo command by a
				// factor of 2, using integer arithmetic. Example: 1000 ms with "@tempo_-dec14"
				// gives 100*1000/141 = 709 ms, and with "@tempo_dec14" gives 1410 ms.
				int toDec = cmd.contains("dec14") ? 141 : 200;
				if (cmd.contains("-"))
					delayMs = Math.max(100, 100 * delayMs / toDec);
				else
					delayMs = Math.min(30000, toDec * delayMs / 100);
			}
			buildTempoPanel(actualContext, true);
			saveParams(actualContext);
		}
		// After a settings change, the active animation redraws its current step and the static
		// trace redraws its points; either way the legend panels are rebuilt.
		if (handled == 1)
			refreshStatus(false);
		else if (direction != -1) {
			if (currentTracer != null)
				advanceTrace(actualContext, -10, direction == -1);
			else
				drawPoints(actualContext, 1);
			refreshDisplay(actualContext, 0);
		}
		return newExpr;
	}

	/**
	 * Zero stamps mean "not running"; advanceTrace restarts the play clock when startTime is 0.
	 */
	private static void resetTimers() {
		startTime = 0;
		lastTickTime = 0;
		lastActionTime = 0;
	}

	/**
	 * Removes the tracer buttons from the function's row. Elements 3 and 4 of the located chain
	 * are the row's original path and node. The row keeps its items before the first button and a
	 * copy of its items from ranges[1]+2 onward. The result is the (document, fallback, selection)
	 * triple an editor command returns.
	 */
	private static MathNode buildTracerFunction(EditorBlock context) {
		int[] ranges = {-1, -1};
		String[] keywords = {"", ""};
		MathNode funcChain = findFunctionAt(context, keywords, ranges);
		MathNode var = Cell.nth(funcChain, 3);
		MathNode funcMat = Cell.nth(funcChain, 4);
		if (funcMat == null || ranges[0] < 0 || ranges[1] < 0)
			return null;
		// No color or width button was found, so any pending timing state is dropped together with
		// the buttons.
		if (keywords[0].isEmpty() && keywords[1].isEmpty()) {
			resetTimers();
			pendingPoint = null;
		}
		MathNode args = funcMat.getParent();
		// retire la fonction tracee et ses boutons de la ligne
		MathNode funcIndices = Cell.concatInPlace(Cell.takeFirst(args, ranges[0]), Cell.copy(Cell.nthCell(args, ranges[1] + 2)));
		// A row left with nothing keeps a single space so it still has a child.
		if (funcIndices == null)
			funcIndices = new Cell(LayoutBlock.space);
		funcMat = FormulaParser.replaceChildren(funcMat, funcIndices);
		funcMat = TreeCursorEdit.replaceAt(context.current, var, funcMat);
		return new Cell(funcMat, context.fallback, context.selectedElement);
	}

	/**
	 * As written this returns false for either argument, so every caller takes its branch for when
	 * drawing is unavailable.
	 */
	private static boolean isTracerEnabled(boolean refresh) {
		return false;
	}

	/**
	 * traceVar 0 erases the trace and resets the step counter, 1 traces one function and 2 adds a
	 * function to those already traced. For 1 and 2 the function next to the buttons must be found
	 * and must pass collectTraceList. The fragment is the width's first character followed by the
	 * color's first character in upper case, for example "3R" for width "3" and a color beginning
	 * with "r".
	 */
	public static MathNode startTrace(EditorBlock context, MathNode function, int traceVar) {
		if (function == null)
			function = cachedRoot;
		int[] ranges = {-1, -1};
		String[] keywords = {"", ""};
		MathNode allCurves = null;
		MathNode funcInfo = null;
		String fragment = "";
		resetting = traceVar == 0;
		if (resetting) {
			currentIndex = 0;
			resetStatus(false);
		} else {
			funcInfo = findFunctionAt(context, keywords, ranges);
			if (funcInfo == null)
				return null;
			allCurves = FormulaParser.getArgAt(Cell.second(funcInfo), Cell.thirdInt(funcInfo));
			if (collectTraceList(allCurves, null, true) == null)
				return null;
			fragment = keywords[1].substring(0, 1) + keywords[0].substring(0, 1).toUpperCase();
		}
		// When drawing is unavailable, a single trace sends the row's text to the browser export
		// instead; funcInfo is set here because traceVar 1 never takes the reset branch.
		if (!isTracerEnabled(false) && traceVar == 1) {
			openWriterUrl(context, MathNode.toText(Cell.second(funcInfo), 'F', true));
			return null;
		}
		startTracing(context, allCurves, fragment, traceVar);
		refreshStatus(false);
		return null;
	}

	/**
	 * Walks left from funcIndex over blanks and tracer buttons and returns the first other item,
	 * which is the traced function; it returns -1 when the start of the row is reached first.
	 */
	private static int findPrevTraceIndex(MathNode allCurves, int funcIndex) {
		while (funcIndex >= 0) {
			MathNode item = Cell.nth(allCurves, funcIndex);
			MathNode itemKeyword = item.getLeft();
			if (itemKeyword == LabelKeys.labelBlank || Cell.carString(item.getRight()).equals("tracerBtn"))
				--funcIndex;
			else
				return funcIndex;
		}
		return -1;
	}

	/**
	 * Resolves startPoint against the current document. The button's index is read from startPoint
	 * at the depth of the resolved row path, and buildFunctionRange then works outward from that
	 * index.
	 */
	private static MathNode findFunctionAt(EditorBlock context, String[] keywords, int[] ranges) {
		MathNode chainTail = context.current;
		MathNode funcChain = LabelKeys.labelNothing;
		MathNode startPos = startPoint;
		int funcIndex;
		if (startPos == null || startPos == LabelKeys.labelNothing)
			return null;
		// trouver la ligne de la fonction a traiter
		funcChain = ExprOps.positionAfter(chainTail, startPos);
		if (funcChain == LabelKeys.labelNothing)
			return null;
		funcIndex = Cell.length(funcChain);
		funcIndex = Cell.intAt(startPos, funcIndex);
		return buildFunctionRange(context, chainTail, funcChain, funcIndex, keywords, ranges);
	}

	/**
	 * Returns the chain (function row path, row node, function index, original row path, original
	 * row node). The function is normally before the buttons on the same row. When nothing but
	 * buttons and blanks precede them, the first non-blank item of the previous row is used, and
	 * the original path and node still point to the buttons' row.
	 */
	private static MathNode buildFunctionRange(EditorBlock context, MathNode chainTail, MathNode funcChain, int funcIndex,
			String[] keywords, int[] ranges) {
		MathNode funcMat = ExprOps.simplify(funcChain, chainTail);
		MathNode allCurves = funcMat.getParent();
		MathNode origChain = funcChain;
		MathNode origMat = funcMat;

		// ranges receives the first and last button indexes; a negative first index means no
		// tracer button was found near funcIndex.
		scanTraceIndex(allCurves, funcIndex, ranges, keywords);
		if (ranges[0] < 0)
			return null;

		MathNode curvePoint = null;

		int funcIndex2 = findPrevTraceIndex(allCurves, ranges[0]);
		if (funcIndex2 < 0) {
			// la fonction est sur la ligne precedente
			int funcKeywordIndex2 = Cell.lastInt(funcChain);
			if (funcKeywordIndex2 == 0)
				return null;
			funcChain = Cell.allButLast(funcChain);
			funcChain = Cell.appendInt(funcChain, funcKeywordIndex2 - 1);
			funcMat = ExprOps.simplify(funcChain, chainTail);
			allCurves = funcMat.getParent();
			int dataLength = Cell.length(allCurves);
			// skip any whitespace
			for (funcIndex2 = 0; funcIndex2 < dataLength; ++funcIndex2) {
				curvePoint = Cell.nth(allCurves, funcIndex2);
				if (curvePoint.getLeft() != LabelKeys.labelBlank)
					break;
			}
			if (funcIndex2 >= dataLength)
				return null;
		} else {
			// Re-scans from the function so that color and width keywords written after it are
			// read too. Empty keywords get a one-character default so callers can take
			// substring(0, 1) without failing.
			scanTraceIndex(allCurves, funcIndex2, ranges, keywords);
			if (keywords[0].isEmpty())
				keywords[0] = "1";
			if (keywords[1].isEmpty())
				keywords[1] = "B";
		}
		return new Cell(funcChain, funcMat, CachedNumber.intern(funcIndex2), origChain, origMat);
	}

	/**
	 * Copies the animation settings out of the traced node's attributes, using the defaults for
	 * missing ones. A stored legend level of 20 or more carries the extra-panels flag: 22 gives
	 * legendParam true and level 2, while 2 gives legendParam false.
	 */
	private static void loadParams() {
		if (currentTracer == null)
			return;
		delayMs = StyleAttrs.getTempo(currentTracer, 1000L);
		persistence = StyleAttrs.getPersistence(currentTracer, 0);
		degradeMode = StyleAttrs.getDegrade(currentTracer, 0);
		legendLevel = StyleAttrs.getLegendLevel(currentTracer, 2);
		if (legendLevel >= 20) {
			legendParam = true;
			legendLevel -= 20;
		} else
			legendParam = false;
		MathUtils.xScale = StyleAttrs.getZoomX(currentTracer, 2000000000L);
		MathUtils.yScale = StyleAttrs.getZoomY(currentTracer, 2000000000L);
		loop = StyleAttrs.isCircular(currentTracer, false);
	}

	private static void logDebug(String message) {
	}

	/**
	 * Writes every setting back into the node's attribute text, rebuilds the node with it and
	 * replaces it at tracerVariable, so settings travel with the document. The legend level is
	 * saved with 20 added when the extra panels are shown.
	 */
	private static void saveParams(EditorBlock context) {
		if (currentTracer == null)
			return;
		String paramList = currentTracer.getText();
		paramList = StyleAttrs.withTempo(paramList, delayMs);
		paramList = StyleAttrs.withPersistence(paramList, persistence);
		paramList = StyleAttrs.withDegrade(paramList, degradeMode);
		paramList = StyleAttrs.withLegendLevel(paramList, legendParam ? 20 + legendLevel : legendLevel);
		paramList = StyleAttrs.withZoomX(paramList, MathUtils.xScale);
		paramList = StyleAttrs.withZoomY(paramList, MathUtils.yScale);
		paramList = StyleAttrs.withCircular(paramList, loop);
		currentTracer = FormulaParser.buildOperator(currentTracer, paramList);

		context.current = TreeCursorEdit.replaceAt(context.current, tracerVariable, currentTracer);
		logDebug("get save_param_pour");
	}

	/**
	 * The keywords argument is a step mode: -100 restart at step 0, -10 redraw in place, -1 step
	 * back, 0 pause, 1 step forward, 2 start playing, 3 timer tick, 4 replay savedTracer. Panel
	 * caches are dropped unless the call comes from the menu, so panels show fresh values. The
	 * return value is always null.
	 */
	public static MathNode advanceTrace(EditorBlock context, int keywords, boolean backward) {
		if (!backward)
			clearPanelCaches();
		// Starting play when drawing is unavailable turns into a pause that exports the current
		// curve instead.
		boolean tmpStop = keywords == 2 && !backward;
		boolean locNoViz = false;
		if (tmpStop && !isTracerEnabled(false)) {
			locNoViz = true;
			keywords = 0;
		}
		if (keywords == -10 && !isTracerEnabled(false))
			return null; // effacement suite a zoom/parametres
		long now = System.currentTimeMillis();
		MathNode currentCurve = null;
		MathNode newCurve = null;
		// Timer ticks are ignored until delayMs has passed since the last tick and 50 ms since the
		// last user action. Example: delay 1000 and last tick at t, so a tick at t+600 returns
		// without change.
		if (keywords == 3 && ((lastTickTime > 0 && now < lastTickTime + delayMs) || (lastActionTime > 0
				&& (now < lastActionTime + 50))))
			return null;
		// Finds the curve to animate: mode 4 always takes savedTracer, any other mode reuses
		// savedTracer when set, and otherwise the function next to the buttons is located again,
		// which also reopens the legend.
		if (keywords != 3) {
			boolean reusing = false;
			if (keywords == 4)
				currentCurve = savedTracer;
			else if (savedTracer != null) {
				reusing = true;
				currentCurve = savedTracer;
			} else {
				closed = false;
				int[] locRanges = {-1, -1};
				currentCurve = findFunctionAt(context, new String[]{"", ""}, locRanges);
			}
			if (currentCurve == null)
				return null;
			// The located for-loop is compared by identity with the loaded one. A different node,
			// or one not expanded yet, is collected again and restarts before step 0 with a reset
			// clock.
			if (currentTracer != null)
				newCurve = FormulaParser.getArgAt(Cell.second(currentCurve), Cell.thirdInt(currentCurve));
			if (!reusing
					&& (tracedCurves == null || currentTracer == null || newCurve != currentTracer))
				if (!collectTraceNodes(context, currentCurve, true)) {
					currentTracer = null;
					return null;
				} else {
					startTime = 0;
					currentIndex = -1;
				}
		}

		// Pause clears the clock. Play and ticks stamp it, and a play started on the last step
		// rewinds to -1 so the next increment shows step 0.
		if (keywords == 0)
			resetTimers();
		else if (keywords >= 2) {
			if (startTime == 0) {
				if (currentIndex >= itemCount - 1)
					currentIndex = -1;
				startTime = now;
			}
			lastTickTime = now;
			lastActionTime = System.currentTimeMillis();
		}

		resetting = false;
		boolean atEnd = false;
		MathNode result = null;
		try {
			if (keywords == -100) {
				currentIndex = 0;
			} else if (keywords >= 1) {
				++currentIndex;
				if (currentIndex >= itemCount) {
					if (loop) {
						currentIndex = 0;
						canAdvance = false;
					} else {
						atEnd = true;
						currentIndex = itemCount - 1;
					}
				}
			} else if (keywords == -1) {
				// Stepping back before anything was shown displays step 0 rather than wrapping.
				if (currentIndex == -1)
					currentIndex = 0;
				else
					--currentIndex;
				if (currentIndex < 0) {
					if (loop)
						currentIndex = itemCount - 1;
					else {
						atEnd = true;
						currentIndex = 0;
					}
				}
			}
			if (!atEnd) {
				currentIndex = Math.max(0, currentIndex);
				// i is the first slot of the step. Example: pointsPerStep 2, currentIndex 3 and
				// persistence 1 give i = 6, so slots 4 to 7 are logged, which is the current step
				// and the one before it.
				int i = currentIndex * pointsPerStep;
				refreshDisplay(context, keywords);
				if (locNoViz && currentCurve != null)
					exportTraceImage(context, currentCurve);
				if (!locNoViz && tracedCurves != null) {
					computeColorFade(i);
					logFunctions(context, Math.max(0, i - pointsPerStep * persistence),
							i + pointsPerStep - 1, tracedCurves, displayColors, lineWidths);
					// Playback stops on the last step unless looping; otherwise the action stamp
					// keeps the 50 ms tick guard in effect.
					if (currentIndex >= itemCount - 1 && !loop)
						resetTimers();
					else {
						lastActionTime = System.currentTimeMillis();
					}
				}
			} else {
				resetTimers();
				Dialogs.showMessage(null, Translator.translate("fin"));
			}
		} catch (Exception e) {
			Log.logException(e, "retracer");
		}
		return result;
	}

	/**
	 * Exports the function row together with the row after it, rendered as text in one column,
	 * through openWriterUrl.
	 */
	private static boolean exportTraceImage(EditorBlock context, MathNode currentCurve) {
		MathNode allCurves = Cell.car(currentCurve);
		MathNode funcTree = ExprOps.simplify(allCurves, context.current);
		MathNode endIndexTree = ExprOps.simplify(
				Cell.withNode(allCurves, CachedNumber.intern(Cell.lastInt(allCurves) + 1)), context.current);
		MathNode displayExpr = FormulaParser.build(LabelKeys.columnBox, null, new Cell(funcTree, endIndexTree), "");
		String displayExprWithCount = MathNode.toText(displayExpr, 'F', true);
		return openWriterUrl(context, displayExprWithCount);
	}

	/**
	 * Encodes the expression as URL-safe Base64 and adds the document language. Links longer than
	 * 2000 characters are refused with a message. Otherwise the user either opens the link in the
	 * browser (true is returned) or has it copied to the clipboard (false is returned).
	 */
	private static boolean openWriterUrl(EditorBlock context, String displayExprWithCount) {
		boolean result = false;
		String encoded = StringUtils.base64UrlSafe(displayExprWithCount);
		String url = "https://writer.example/writer.php?content=" + encoded + "&lang="
				+ CommandHandler.detectLanguage(context);
		if (url.length() > 2000) {
			Dialogs.showMessage(null, Translator.translate("trop_gros"));
			return false;
		}
		if (Dialogs.confirm(null, Translator.translate("tracer_navigateur"))) {
			LinkOpener.openHelp(context, url);
			result = true;
		} else {
			ClipboardPaste.copyToClipboard(context, url);
			Dialogs.showMessage(context.rootElement,
					Translator.translate("url_presse_papier"));
		}
		context.selectedElement = LabelKeys.labelNothing;
		return result;
	}

	/**
	 * For each age band b from 0 (current step) to persistence, recolors the pointsPerStep slots
	 * that start b steps before slot c2. Each channel is weighted (pb-b)/pb toward the base color
	 * and b/pb toward the target color. Example: persistence 1, base R50G50B220 and white target:
	 * the older band gets R152G152B237. Negative slot numbers wrap by the total slot count, which
	 * is what a looping animation reaches after step 0.
	 */
	private static void computeColorFade(int c2) {
		int pb = persistence + 1;
		int lim = pointsPerStep * itemCount;
		int[] fromCol = new int[3];
		int[] toCol = new int[3];
		for (int b = 0; b < pb; b++) {
			int c1 = c2 - b * pointsPerStep;
			for (int i = c1; i < c1 + pointsPerStep; i++) {
				int i2 = (i >= 0 ? i : i + lim);
				// With no fade mode or no persistence, every visible slot keeps its base color.
				if (degradeMode == -1 || persistence == 0)
					displayColors[i2] = baseColors[i2];
				else {
					parseRgb(baseColors[i2], fromCol);
					transformColor(fromCol, toCol);
					// melange de la couleur de base et de la couleur cible selon l'anciennete
					int alpha = ((pb - b) * fromCol[0] + b * toCol[0]) / pb;
					String locColor = "R" + alpha;
					alpha = ((pb - b) * fromCol[1] + b * toCol[1]) / pb;
					locColor += "G" + alpha;
					alpha = ((pb - b) * fromCol[2] + b * toCol[2]) / pb;
					locColor += "B" + alpha;
					displayColors[i2] = locColor;
				}
			}
		}
		return;
	}

	/**
	 * Reads the numbers after the R, G and B letters; a missing component becomes 200.
	 */
	private static void parseRgb(String col, int[] rgb) {
		int p = StringUtils.intAfterOrDefault(col, 'R', 200);
		rgb[0] = p;
		p = StringUtils.intAfterOrDefault(col, 'G', 200);
		rgb[1] = p;
		p = StringUtils.intAfterOrDefault(col, 'B', 200);
		rgb[2] = p;
	}

	/**
	 * Mode 0 fades to white. Mode 3, or a grey color where all channels are equal, fades to the
	 * complement. Modes 1 and 2 find the channel farthest from the middle one and swap it with the
	 * lower-indexed or the higher-indexed of the other two. Example: R50G50B220 gives R220G50B50
	 * in mode 1 and R50G220B50 in mode 2.
	 */
	private static void transformColor(int[] fromCol, int[] toCol) {
		if (degradeMode == 0) {
			for (int i = 0; i < 3; i++)
				toCol[i] = 255;
		} else {
			// Ties keep the lower index, because only strictly smaller or larger values replace
			// the current choice.
			int min = 0, max = 0, max2 = -1;
			for (int i = 1; i < 3; i++) {
				if (fromCol[i] < fromCol[min])
					min = i;
				if (fromCol[i] > fromCol[max])
					max = i;
			}
			if (degradeMode == 3 || fromCol[min] == fromCol[max]) {
				for (int i = 0; i < 3; i++)
					toCol[i] = 255 - fromCol[i];
				return;
			}
			max2 = 3 - min - max;
			int neutre = Math.abs(fromCol[max2] - fromCol[min]) > Math.abs(fromCol[max2] - fromCol[max])
					? min
					: max;
			// After the outlying channel is picked, min and max are reused as the indexes of the
			// other two channels in ascending order.
			min = neutre > 0 ? 0 : 1;
			max = 3 - min - neutre;
			if (degradeMode == 1) {
				toCol[min] = fromCol[neutre];
				toCol[neutre] = fromCol[min];
				toCol[max] = fromCol[max];
			} else {
				toCol[max] = fromCol[neutre];
				toCol[neutre] = fromCol[max];
				toCol[min] = fromCol[min];
			}
		}
		return;
	}

	/**
	 * Shows the column of panels in the context's display area at a 400 by 400 size; a null image
	 * leaves the display unchanged.
	 */
	private static void showImage(EditorBlock context, MathNode image, int keywordToDisplay) {
		if (image != null) {
			MathNode gridExpr = FormulaParser.build(LabelKeys.columnBox, LayoutBlock.narrowPage, image, "");
			context.context.replaceRange(gridExpr, "", 400, 400);
		}
	}

	private static MathNode buildLegendPanel(int level, boolean forceRedraw) {
		if (forceRedraw || legendPanelCache == null) {
			MathNode gray = Symbol.of("tracerBtn");
			MathNode panel = null;
			panel = createButton(panel, "", "", Translator.translate("legende"), null, "", null,
					CachedNumber.defaultStyle, narrowButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@-@", "", gray, "@legende_moins", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@+@", "", gray, "@legende_plus", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "P", "", gray, "@legende_param", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			legendPanelCache = FormulaParser.build(LabelKeys.labelParagraph, null, panel, "");
		}
		return legendPanelCache;
	}

	/**
	 * The first button shows N = persistence + 1, the number of steps visible at once. The last
	 * one shows the current fade-mode code and cycles it on click.
	 */
	private static MathNode buildPersistencePanel(boolean forceRedraw) {
		if (forceRedraw || persistencePanelCache == null) {
			MathNode panel = null;
			MathNode gray = Symbol.of("tracerBtn");
			panel = createButton(panel, "", "{blue [N=" + (persistence + 1) + "]}", "",
					Symbol.of("menuGr"),
					"palette-persistance", null, CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@-@", "", gray, "@persistance_-1", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@+@", "", gray, "@persistance_1", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "", getDegradeLabel(), gray, "@degrade_-2", null,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			persistencePanelCache = FormulaParser.build(LabelKeys.labelParagraph, null, panel, "");
		}
		return persistencePanelCache;
	}

	/**
	 * Shows the current x and y axis ranges with zoom out and zoom in buttons. It is rebuilt when
	 * forced, when no cached panel exists, or when the no-animation mode it was built for has
	 * changed.
	 */
	private static MathNode buildZoomPanel(boolean forceRedraw) {
		boolean newMode = !tracerActive && currentTracer == null;
		if (forceRedraw || zoomPanelCache == null || newMode != zoomCacheState) {
			zoomCacheState = newMode;
			MathNode panel = null;
			Symbol.of("tracerBtn");
			MathNode red = Symbol.of("zoomGraph");
			MathNode palette = Symbol.of("menuGr");
			panel = createButton(panel, "", "", "Zoom:", palette, "palette-menuGr1", null,
					CachedNumber.defaultStyle, narrowButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "",
					MathNode.toText(Negator.toDisplay(MathUtils.xAxis()), 'F', false), "", palette,
					"palette-menuGr1", null, CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "",
					MathNode.toText(Negator.toDisplay(MathUtils.yAxis()), 'F', false), "", palette,
					"palette-menuGr1", null, CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@-@", "", red, "-dec14", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@+@", "", red, "dec14", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			zoomPanelCache = FormulaParser.build(LabelKeys.labelParagraph, null, panel, "");
		}
		return zoomPanelCache;
	}

	/**
	 * Shows the step delay as seconds, tempo down and up buttons, and a loop or once toggle.
	 */
	private static MathNode buildTempoPanel(EditorBlock context, boolean forceRedraw) {
		if (forceRedraw || tempoPanelCache == null) {
			MathNode panel = null;
			MathNode gray = Symbol.of("tracerBtn");
			MathNode palette = Symbol.of("menuGr");
			panel = createButton(panel, "", "", "Tempo:", palette, "palette-tempo", null,
					CachedNumber.defaultStyle, narrowButtonWidth, false, LayoutBlock.space);
			MathNode timeDisplay = formatElapsed(context, delayMs);
			panel = createButton(panel, "", MathNode
					.toText(Negator.toDisplay(timeDisplay), 'F', false), "", palette, "palette-tempo", null,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@-@", "", gray, "@tempo_-dec14", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "@+@", "", gray, "@tempo_dec14", LabelKeys.smallButton,
					CachedNumber.defaultStyle, wideButtonWidth, false, LayoutBlock.space);
			panel = createButton(panel, "", "", Translator.translate(loop ? "en_boucle" : "une_fois"), gray, "@boucle_-1", null,
					CachedNumber.defaultStyle, narrowButtonWidth, false, LayoutBlock.space);
			tempoPanelCache = FormulaParser.build(LabelKeys.labelParagraph, null, panel, "");
		}
		return tempoPanelCache;
	}

	/**
	 * The menu's playback buttons never change, so this panel is built once and dropped only by
	 * clearPanelCaches.
	 */
	private static MathNode getParamPanel() {
		if (paramPanelCache == null)
			paramPanelCache = FormulaParser.build(LabelKeys.labelParagraph, null, buildTraceButtons(true), "");
		return paramPanelCache;
	}

	/**
	 * Any new cache field must also be cleared here, or its panel would keep showing old values.
	 */
	public static void clearPanelCaches() {
		legendPanelCache = null;
		persistencePanelCache = null;
		zoomPanelCache = null;
		zoomCacheState = false;
		tempoPanelCache = null;
		paramPanelCache = null;
	}

	/**
	 * Keyword 0 reopens a closed legend. Without an animation only the zoom panel and a menu
	 * button are shown. The menu button's "£" suffix makes processCommand open the tracer bar in
	 * background mode.
	 */
	public static void refreshDisplay(EditorBlock context, int keyword) {
		if (keyword == 0)
			closed = false;
		if (closed)
			return;
		if (!tracerActive && currentTracer == null) {
			MathNode messageMat = createButton(null, "", "{menu}", "", Symbol.of("tracerBtn"), "@param\u00A3",
					null, CachedNumber.defaultStyle, wideButtonWidth, true, LayoutBlock.space);
			MathNode texteMat = FormulaParser.build(LabelKeys.labelParagraph, null, messageMat, "");
			showImage(context, new Cell(buildZoomPanel(true), texteMat), 1);
		} else
			updateTraceView(context, keyword);
		return;
	}

	/**
	 * Builds the legend column in order: playback buttons, legend controls, the optional
	 * persistence, zoom and tempo panels, the current parameter value with its range and step
	 * time, the other parameters' values, and the curve formula. Only calls with a mode below 2
	 * reload settings from the node, so playback ticks do not re-read them. An exception leaves
	 * the display unchanged.
	 */
	private static void updateTraceView(EditorBlock context, int keyword) {
		if (keyword < 2) {
			loadParams();
			logDebug("get tracer_fonction_avec_pour");
		}
		MathNode current = null;
		int legend = legendLevel;
		// With the parameter menu open but no loop loaded, only the shortest legend is shown.
		if (tracerActive && currentTracer == null)
			legend = 1;
		try {
			long oldRenderTime = lastRenderTime;
			lastRenderTime = System.currentTimeMillis();

			MathNode gridExpr = null;
			gridExpr = Cell.append2(gridExpr, getParamPanel());
			gridExpr = Cell.append2(gridExpr, buildLegendPanel(legend, legend != legendLevel));
			if (legendParam) {
				gridExpr = Cell.append2(gridExpr, buildPersistencePanel(false));
				gridExpr = Cell.append2(gridExpr, buildZoomPanel(false));
				gridExpr = Cell.append2(gridExpr, buildTempoPanel(context, false));
			}

			if (currentTracer != null && tracedCurves != null && legend > 0) {
				// The first slot of the current step holds that step's binding row; the pair whose
				// head is xVariable gives the value shown.
				int j = currentIndex * pointsPerStep;
				current = tracedItems[j];
				int index = Cell.indexOfCar(current, xVariable);
				if (index >= 0) {
					MathNode xValue = Cell.nth(current, index);
					xValue = Cell.second(xValue);
					MathNode functionTitle = FormulaParser.build(LabelKeys.labelEqual, null, new Cell(xVariable, xValue), "");
					MathNode subtitle = new Cell(LayoutBlock.space, Negator.toRow(functionTitle), LayoutBlock.space);
					MathNode rangeTitle = FormulaParser.build(LabelKeys.range, null,
							new Cell(MathUtils.numberFromInt(firstIndex), MathUtils.numberFromInt(lastIndex)), "");
					rangeTitle = Cell.appendPair(subtitle,
							FormulaParser.build(Symbol.ofEscaped("intervalFF"), null, new Cell(rangeTitle), ""),
							LayoutBlock.space);
					// Elapsed time since the previous render is only shown while playing, and only
					// when it is under 10 seconds.
					if (currentTracer != null && keyword >= 2) {
						long delta = lastRenderTime - oldRenderTime;
						if (delta < 10000)
							rangeTitle = Cell.appendPair(rangeTitle, Negator.toRow(formatElapsed(context, delta)),
									LayoutBlock.space);
					}
					rangeTitle = FormulaParser.build(LabelKeys.labelParagraph, null, rangeTitle, "");
					gridExpr = Cell.append2(gridExpr, rangeTitle);
				}
			}
			// Level 2 shows the loop's curve formula, and level 3 also lists the other parameter
			// values and substitutes the current binding into the formula.
			if (currentTracer != null && tracedCurves != null && legend >= 2) {
				MathNode privates = null;
				MathNode titleMat = FormulaParser.getFirstChild(currentTracer);
				if (legend == 3) {
					// valeurs des autres parametres
					for (MathNode z9 = FormulaParser.collectVariables(titleMat, false); z9 != null; z9 = Cell.cdr(z9)) {
						MathNode z10 = Cell.car(z9);
						if (MathNode.areEqual(z10, xVariable))
							continue;
						// The plot's own x is not a loop parameter, so it is not listed.
						if (MathNode.toTrimmedString(z10).equals("x"))
							continue;
						int index = Cell.indexOfCar(current, z10);
						if (index >= 0) {
							MathNode augmented = Cell.nth(current, index);
							augmented = Cell.second(augmented);
							if (augmented == null)
								continue;
							augmented = ExprSimplifier2.simplifyPasses(context, augmented, 8, 1);
							MathNode paramTitle = FormulaParser.build(LabelKeys.labelEqual, null, new Cell(z10, augmented), "");
							privates = Cell.appendPair(privates, paramTitle, LayoutBlock.space);
						}
					}
					if (privates != null)
						gridExpr = Cell.append2(gridExpr,
								FormulaParser.build(LabelKeys.labelParagraph, null, Cell.cons(LayoutBlock.space, privates), ""));
				}
				if (legend == 3)
					titleMat = ExprSimplifier2.simplifyPasses(context, Unifier.substituteAt(current, 0, titleMat), 8, 1);
				MathNode titleTable = FormulaParser.build(LabelKeys.labelParagraph, null,
						new Cell(LayoutBlock.space, titleMat, LayoutBlock.space), "");
				gridExpr = Cell.append2(gridExpr, titleTable);
			}
			showImage(context, gridExpr, 2);
		} catch (Exception e) {
		}
		return;
	}

	private static String getDegradeLabel() {
		return degradeMode == 3 ? "CO" : degradeMode == 2 ? "M2" : degradeMode == 1 ? "M1"
				: degradeMode == 0 ? "W" : "M0";
	}

	/**
	 * Converts milliseconds to tenths of a second, rounding half up, and adds a seconds unit.
	 * Example: 1234 ms gives 123 hundredths, rounds down to 12 tenths and builds "{dec 001 2}".
	 * The "00" prefix keeps at least one digit before the last one even for values under one
	 * second.
	 */
	private static MathNode formatElapsed(EditorBlock context, long diff) {
		diff /= 10; // centiemes
		int round = (diff % 10) >= 5 ? 1 : 0; // arrondi
		diff = diff / 10 + round; // dixiemes
		String number = "00" + diff;
		int length = number.length();
		String valueHelper1 = number.substring(0, length - 1);
		String valueHelper = number.substring(length - 1);
		String num = "{dec " + valueHelper1 + " " + valueHelper + "}";
		MathNode displayMat = MathNode.parseMathString(num);
		displayMat = ExprSimplifier2.simplifyPasses(context, displayMat, 8, 1);
		displayMat = MathLayoutBuilder.combineSum(displayMat, SymbolBox.unit("s", (String) null));
		return displayMat;
	}

	/**
	 * Loads the for-loop at the located position as the animation. It rejects loops whose
	 * parameters include x, y, rho or theta, validates the curves and the parameter list, and then
	 * sets currentTracer, tracerVariable and xVariable and loads the settings. With traceGridImg
	 * false it stops there and returns false even on success. Otherwise it expands one curve set
	 * per generated parameter value and returns true when at least one curve simplified.
	 */
	public static boolean collectTraceNodes(EditorBlock context, MathNode currentCurve,
			boolean traceGridImg) {
		currentTracer = null;
		MathNode allCurves = Cell.car(currentCurve);
		MathNode currentPacket = Cell.second(currentCurve);
		int currentIndexO = Cell.thirdInt(currentCurve);
		MathNode currentFunction = FormulaParser.getArgAt(currentPacket, currentIndexO);
		if (allCurves == null || currentPacket == null || currentFunction == null
				|| currentFunction.getLeft() != LabelKeys.forLoop)
			return false;

		MathNode funcHeader = FormulaParser.getFirstChild(currentFunction);
		MathNode funcData = FormulaParser.getSecondChild(currentFunction);
		MathNode funcParams = FormulaParser.collectVariables(funcData, false);
		if (Cell.findCell(SymbolBox.x(), funcParams) != null
				|| Cell.findCell(SymbolBox.y(), funcParams) != null
				|| Cell.findCell(SymbolBox.rho(), funcParams) != null
				|| Cell.findCell(SymbolBox.theta(), funcParams) != null) {
			showMessage("erreur¤:¤presence_x_y_rho_theta", funcData);
			return false;
		}
		MathNode funcFigure = collectTraceList(funcHeader, funcParams, true);
		if (funcFigure == null)
			return false;
		// Every parameter value yields this many slots, one per curve in the loop's header.
		pointsPerStep = Cell.length(funcFigure);

		String[] errorKeyword = {""};
		MathNode paramList = ParamGenerator.checkParamList(context, funcData, 0, errorKeyword);
		if (paramList == null || !errorKeyword[0].isEmpty()) {
			showMessage("erreur¤:¤" + errorKeyword[0], funcData);
			return false;
		}
		MathNode locParams = Cell.car(paramList);
		// Only the first parameter of the list is shown as the stepping variable.
		xVariable = locParams;

		currentTracer = currentFunction;
		tracerVariable = Cell.appendCopy(allCurves, CachedNumber.intern(currentIndexO));

		loadParams();
		logDebug("get tracer_fonction_avec_pour");

		if (!traceGridImg)
			return false;

		int[] step = {1000};
		MathNode gridImg = ParamGenerator.generateValues(context, paramList, false, false, new MathNode[1], step);
		if (gridImg == null) {
			Dialogs.showMessage(context.rootElement, Translator.translate("erreur"));
			return false;
		}

		// The arrays are sized for every generated value. Values that do not give an integer leave
		// their slots unfilled, so itemCount can be less than the value count.
		int indexImg = Cell.length(gridImg) * pointsPerStep;
		tracedItems = new MathNode[indexImg];
		tracedCurves = new MathNode[indexImg];
		baseColors = new String[indexImg];
		displayColors = new String[indexImg];
		lineWidths = new String[indexImg];
		itemCount = 0;
		int indexCurve = 0;
		int traced = 0;
		for (; gridImg != null; gridImg = Cell.cdr(gridImg)) {
			MathNode numberCompact = Cell.car(gridImg);
			int paramIndex = Cell.indexOfCar(numberCompact, locParams);
			if (paramIndex >= 0) {
				try {
					int value = MathUtils.isAtomic(Cell.second(Cell.nth(numberCompact, paramIndex)));
					// Values at or above errorValue mark a failure, so they add no step; the first
					// and last accepted values become the legend's range.
					if (value < CachedNumber.errorValue) {
						++itemCount;
						if (itemCount == 1)
							firstIndex = value;
						lastIndex = value;
						for (MathNode curveEntry = funcFigure; curveEntry != null; curveEntry = Cell.cdr(curveEntry)) {
							MathNode curve = Cell.car(curveEntry);
							String color = "B";
							String width = "2";
							// A curve that carries style is a cell (curve, color node, width node)
							// from collectTraceList. Bare curves are drawn in blue code "B" at
							// width "2".
							if (curve instanceof Cell) {
								MathNode widthNode = Cell.third(curve);
								MathNode colorNode = Cell.second(curve);
								curve = Cell.car(curve);
								if (colorNode != null)
									color = MathNode.getAttributeString(colorNode, LabelKeys.colorKey);
								if (widthNode != null)
									width = MathNode.toTrimmedString(widthNode);
							}
							MathNode func;
							try {
								// Substitutes this value's bindings into the curve and simplifies
								// it. A failure keeps the slot's color and width but leaves its
								// curve null, so the count of traced curves does not grow.
								func = ExprSimplifier2.simplifyPasses(context, Unifier.substituteAt(numberCompact, 0, curve), 8,
										1);
							} catch (Exception e) {
								func = LabelKeys.labelError;
							}
							tracedItems[indexCurve] = numberCompact;
							baseColors[indexCurve] = colorForName(color);
							displayColors[indexCurve] = baseColors[indexCurve];
							lineWidths[indexCurve] = width;
							if (func != LabelKeys.labelError) {
								++traced;
								tracedCurves[indexCurve] = func;
							}
							indexCurve++;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		if (traced > 0 && itemCount == 1 && singleFunctionAllowed)
			gridShown = true;
		return traced > 0;
	}

	/**
	 * Finds every tracer button in the document and builds what each row asks for. A row with
	 * color or width buttons after a function adds that function to pointList. A row with bare
	 * buttons and a for-loop first on the row above records that loop as savedTracer. Functions
	 * are drawn at once; otherwise the saved loop starts animating through mode 4. Returns false
	 * when nothing was traced or when only the browser export could be offered.
	 */
	public static boolean scanTraceables(EditorBlock context, boolean listInDock, int[] funcIndexPtr) {
		canAdvance = true;
		MathNode exprChain = context.current;
		MathNode newPacket = ExprOps.findAll(exprChain, LabelKeys.labelUnaryButton, false);
		MathNode mathFunction = null;
		MathNode figureList = null;
		MathNode mathExpr = null;
		int drawMode = 0;
		boolean hasFunction = false;
		pointList = null;
		for (; newPacket != null; newPacket = Cell.cdr(newPacket)) {
			MathNode newPacket2 = Cell.car(newPacket);
			MathNode chainHorizontal = ExprOps.stripLast(newPacket2);
			// The second index of the row path; funcIndexPtr, when given and still -1, takes it
			// minus one.
			int size = Cell.intAtOr(chainHorizontal, 1, -1);
			if (size > 0 && funcIndexPtr != null && funcIndexPtr[0] == -1)
				funcIndexPtr[0] = size - 1;

			MathNode chainE = ExprOps.simplify(chainHorizontal, exprChain);
			// Several buttons on one row report the same row; only its first button is handled.
			if (chainE.getLeft() != LabelKeys.labelParagraph || MathNode.areEqual(chainHorizontal, mathFunction))
				continue;
			MathNode chainE2 = chainE.getParent();
			int chainEIndex = Cell.intAt(newPacket2, Cell.length(chainHorizontal));
			int[] ranges = new int[]{-1, -1};
			String[] keywords = new String[]{"", ""};
			scanTraceIndex(chainE2, chainEIndex, ranges, keywords);
			// A function qualifies when at least one color or width keyword was read near the
			// buttons and a non-button item precedes them.
			if (ranges[0] >= 0 && (!keywords[0].isEmpty() || !keywords[1].isEmpty())) {
				int funcIndex = findPrevTraceIndex(chainE2, ranges[0]);
				if (funcIndex >= 0) {
					if (isTracerEnabled(false)) {
						MathNode traceList = collectTraceList(FormulaParser.getArgAt(chainE, funcIndex), null, false);
						// The style code is the width digit followed by the upper-cased color
						// letter. Example: width "3" and a color beginning with "r" give "3R";
						// missing parts default to "1" and "B".
						String width = keywords[1].isEmpty() ? "1" : keywords[1].substring(0, 1);
						String style = width
								+ (keywords[0].isEmpty() ? "B" : keywords[0].substring(0, 1).toUpperCase());
						if (style.isEmpty())
							style = "2R";
						collectExpressions(traceList, Symbol.of(style));
					} else
						figureList = Cell.append2(figureList, chainE);
					mathFunction = chainHorizontal;
					drawMode = 1;
					hasFunction = true;
				}
			} else if (ranges[0] >= 0 && !hasFunction && mathExpr == null) {
				// fonction sur la ligne precedente
				int index = Cell.lastInt(chainHorizontal) - 1;
				if (index >= 0) {
					MathNode nextFunc = Cell.appendInt(Cell.allButLast(chainHorizontal), index);
					MathNode next2 = ExprOps.simplify(nextFunc, exprChain);
					MathNode chainE3 = next2.getParent();
					int count = Cell.length(chainE3);
					int firstItem = 0;
					for (; firstItem < count && Cell.nth(chainE3, firstItem).getLeft() == LabelKeys.labelBlank; firstItem++)
						;
					if (firstItem < count) {
						mathExpr = Cell.nth(chainE3, firstItem);
						if (mathExpr.getLeft() == LabelKeys.forLoop) {
							savedTracer = new Cell(nextFunc, next2, CachedNumber.intern(firstItem));
							if (funcIndexPtr != null && size - 2 < funcIndexPtr[0])
								funcIndexPtr[0] = size - 2;
						}
					}
				}
			}
		}
		if (hasFunction) {
			if (!isTracerEnabled(false)) {
				openWriterUrl(context,
						MathNode.toText(FormulaParser.build(LabelKeys.columnBox, null, figureList, ""), 'F', true));
				return false;
			}
			drawPoints(context, drawMode);
			refreshStatus(false);
			return true;
		}
		if (savedTracer != null) {
			advanceTrace(context, 4, false);
			return true;
		}
		return false;
	}

	private static void refreshStatus(boolean refreshCursor) {
	}

	private static void resetStatus(boolean keepCounter) {
	}

	/**
	 * Scans the row around chainEIndex. It first walks left over buttons, blanks and "(Npx)" width
	 * words until it meets another word or index 0, then walks right from there. Tracer buttons
	 * give keywords[0] their command unless it starts with "@", and width words give keywords[1]
	 * their digits. During the rightward pass the first and last such indexes go into
	 * funcIndexPtr, and a second ordinary word ends the scan. Example: [f, blank, colorBtn, (3px),
	 * g] from index 2 gives ranges {2, 3} and width "3".
	 */
	private static void scanTraceIndex(MathNode curves, int chainEIndex, int[] funcIndexPtr, String[] keywords) {
		// recule jusqu'au mot precedent puis avance en notant boutons et epaisseurs
		int loopLimit = Cell.length(curves);
		// -1 while walking left; it becomes +1 at the first ordinary word or at the row start, and
		// that word counts as the one before the buttons.
		int funcIndexMethod = -1;
		do {
			MathNode curveHead = Cell.nth(curves, chainEIndex);
			MathNode code = curveHead.getLeft();
			boolean bp = false;
			if (code != LabelKeys.labelBlank) {
				if (code == LabelKeys.labelUnaryButton && Cell.carString(curveHead.getRight()).startsWith("tracerBtn")) {
					bp = true;
					String com = Cell.secondString(curveHead.getRight());
					if (!com.isEmpty() && !com.startsWith("@"))
						keywords[0] = com;
				} else {
					String params = MathNode.toTrimmedString(curveHead);
					while (!params.isEmpty() && params.charAt(0) == '(')
						params = params.substring(1);
					String num = "";
					while (!params.isEmpty() && Character.isDigit(params.charAt(0))) {
						num += params.charAt(0);
						params = params.substring(1);
					}
					if (params.startsWith("px")) {
						bp = true;
						keywords[1] = num;
					} else if (funcIndexMethod == -1)
						funcIndexMethod = +1;
					else
						break; // 2 mots de suite
				}
			}
			if (bp && funcIndexMethod == +1) {
				if (funcIndexPtr[0] == -1)
					funcIndexPtr[0] = chainEIndex;
				funcIndexPtr[1] = chainEIndex;
			}
			chainEIndex += funcIndexMethod;
			// Reaching the row start turns the scan rightward, and index 0 is examined again on
			// the way right.
			if (chainEIndex < 0) {
				chainEIndex = 0;
				funcIndexMethod = +1;
			}
		} while (chainEIndex < loopLimit);
		return;
	}

	// ==================== construction boutons de l'animation

	private static MathNode buildTraceButtons(boolean menu) {
		// The menu set covers all six playback commands with a "£" suffix, which processCommand
		// treats as menu calls. The other set is just start and pause, used by buildAnimation
		// under a "for" trace.
		MathNode gray = Symbol.of("tracerBtn");
		MathNode separator = TextBox.repeatWord(2, "");
		String spCom = menu ? "£" : "";
		MathNode panel = null;
		if (menu) {
			panel = createButton(panel, "", "{again}", "", gray, "@again" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
			panel = createButton(panel, "", "{previous}", "", gray, "@previous" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
			panel = createButton(panel, "", "{start}", "", gray, "@start" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
			panel = createButton(panel, "", "{pause}", "", gray, "@pause" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
			panel = createButton(panel, "", "{next}", "", gray, "@next" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
			panel = createButton(panel, "", "{menu}", "", gray, "@param_pour" + spCom, null,
					CachedNumber.defaultStyle, 160, true, separator);
		} else {
			panel = createButton(panel, "start", "", "", gray, "@start", null, CachedNumber.defaultStyle, 160, true,
					separator);
			panel = createButton(panel, "pause", "", "", gray, "@pause", null, CachedNumber.defaultStyle, 160, true,
					separator);
		}
		return panel;
	}

	/**
	 * Adds tracing to the line at the cursor. The rameur argument is "animerPour" for a play and
	 * pause panel, digits for a width, or a color name; an empty one is only accepted for
	 * for-loops. An empty slot is first filled with a template formula. The result is the
	 * (document, fallback, selection) triple, or null when the line cannot be traced.
	 */
	public static MathNode buildAnimation(EditorBlock context, String rameur) {
		MathNode funcChain = context.current;
		MathNode funcLine = context.fallback;
		if (funcLine == LabelKeys.labelNothing)
			return null;
		boolean mayExist = true;
		// Without an enclosing line, the position after the fallback is used, and that position
		// must be empty because a fresh line is built there.
		MathNode startLine = ExprOps.enclosingLine(funcChain, funcLine);
		MathNode chainUpper;
		if (startLine != LabelKeys.labelNothing)
			chainUpper = ExprOps.stripLast(startLine);
		else {
			chainUpper = ExprOps.positionAfter(funcChain, funcLine);
			mayExist = false;
		}
		if (chainUpper == LabelKeys.labelNothing)
			return null;

		int funcChainIndex = Cell.lastInt(chainUpper);
		int refIndex = 0;
		MathNode mathFunction = ExprOps.simplify(chainUpper, funcChain);
		if (mathFunction.getLeft() != LabelKeys.labelParagraph)
			return null;
		MathNode ascendiChain = ExprOps.stripLast(chainUpper);
		MathNode ascendiFunction = ExprOps.simplify(ascendiChain, funcChain);

		MathNode panel = mathFunction.getParent();
		if (mayExist)
			refIndex = Cell.lastInt(startLine);
		else {
			if (!LayoutBlock.isEmptyNode2(mathFunction))
				return null;
			// The fresh line starts as an empty text node and a space, with the traced item at
			// index 0.
			panel = new Cell(FormulaParser.textNode(""), LayoutBlock.space);
			startLine = Cell.append2(Cell.copy(chainUpper), CachedNumber.defaultStyle);
		}
		MathNode locParam = Cell.nth(panel, refIndex);
		boolean rebuildFormula = FormulaParser.isEmptyNode(locParam);
		// An empty traced item gets a template, and the fallback cursor is placed in it so typing
		// fills the formula.
		if (rebuildFormula) {
			if (rameur.startsWith("animerPour")) {
				locParam = MathNode.parseMathString(animationFormula);
				context.setFallback(Cell.appendPair(Cell.appendPair(startLine, CachedNumber.defaultStyle, CachedNumber.defaultStyle),
						CachedNumber.defaultStyle, LabelKeys.cursorMark));
			} else {
				locParam = MathNode.parseMathString(defaultFormula);
				context.setFallback(Cell.append2(startLine, LabelKeys.cursorMark));
			}
		}
		MathNode traceTarget = locParam;
		MathNode varChain = null;
		// For a for-loop, the curves are its first child and the loop variables come from its
		// second child; collectTraceList must accept them before anything is changed.
		boolean standardFunction = traceTarget.getLeft() == LabelKeys.forLoop;
		if (standardFunction) {
			varChain = FormulaParser.collectVariables(FormulaParser.getSecondChild(locParam), false);
			traceTarget = FormulaParser.getFirstChild(locParam);
		}
		if (collectTraceList(traceTarget, varChain, true) == null)
			return null;
		int[] regInsertion = {-1, -1};
		String[] traceKeywords = new String[]{"", ""};
		// Existing buttons after the item supply the color or width that rameur does not set.
		scanTraceIndex(panel, refIndex, regInsertion, traceKeywords);
		String couleur = "blue";
		String largeur = "2";
		if (rameur.isEmpty()) {
			if (!standardFunction)
				return null;
		} else if (Character.isDigit(rameur.charAt(0))) {
			largeur = rameur;
			if (!traceKeywords[0].isEmpty())
				couleur = traceKeywords[0];
		} else {
			couleur = rameur;
			if (!traceKeywords[1].isEmpty())
				largeur = traceKeywords[1];
		}
		MathNode lineArgs = Cell.takeFirst(panel, refIndex + 1);
		MathNode legendMat = null;
		if (rebuildFormula)
			lineArgs = Cell.setAt(lineArgs, refIndex, locParam);
		MathNode newLine = Cell.append2(lineArgs, LayoutBlock.space);
		MathNode gray = Symbol.of("tracerBtn");
		// A for-loop with "animerPour" keeps the line and adds the playback panel under it. Any
		// other for-loop request restyles the curves inside the loop. A plain function gets a
		// color square, a "(Npx)" width and a menu button appended.
		if (standardFunction && rameur.equals("animerPour"))
			legendMat = buildTraceButtons(false);
		else if (standardFunction)
			newLine = Cell.setAt(newLine, refIndex, buildTraceNode(locParam, Cell.nthCell(funcLine, Cell.length(startLine)),
					rameur, new int[]{-1}));
		else
			newLine = createButton(
					Cell.appendPair(
							createButton(newLine, "", "{" + couleur + "square}", "", gray, couleur, null,
									CachedNumber.defaultStyle, 140, true, LayoutBlock.space),
							MathNode.parseStr(null, "<math>(" + largeur + "px)</math>", false, ""),
							LayoutBlock.space),
					"", "{menu}", "", gray, "@param", null, CachedNumber.defaultStyle, 160, true, LayoutBlock.space);
		// The rebuilt line is followed by the old items after the item or its buttons, whichever
		// index is furthest right.
		MathNode titleMat = FormulaParser.replaceChildren(mathFunction,
				Cell.concatInPlace(newLine, Cell.nthCell(panel, Math.max(refIndex, Math.max(regInsertion[0], regInsertion[1])) + 1)));
		MathNode mathPanel = Cell.setAt(Cell.copy(ascendiFunction.getParent()), funcChainIndex, titleMat);

		// The playback panel replaces the next line when that line is empty; otherwise it is
		// inserted before it.
		if (standardFunction && legendMat != null) {
			MathNode zonePanel = FormulaParser.replaceChildren(titleMat, legendMat);
			if (LayoutBlock.isEmptyNode2(FormulaParser.getArgAt(ascendiFunction, funcChainIndex + 1)))
				mathPanel = Cell.setAt(mathPanel, funcChainIndex + 1, zonePanel);
			else
				mathPanel = Cell.insertAt(mathPanel, funcChainIndex + 1, zonePanel);
		}

		MathNode panelChain = TreeCursorEdit.replaceAt(funcChain, ascendiChain, FormulaParser.replaceChildren(ascendiFunction, mathPanel));
		return new Cell(panelChain, context.fallback, context.selectedElement);
	}

	/**
	 * Applies rameur to the curves of the for-loop locParam and returns the rebuilt loop. For a
	 * table, the row at the cursor gets a new width or color argument. For an and-list, every
	 * curve is wrapped in the color command, or only the one at the cursor when the cursor is
	 * inside a single curve, and that index is reported in varStartPtr. Any other curve is wrapped
	 * whole. An unknown color name returns locParam unchanged.
	 */
	private static MathNode buildTraceNode(MathNode locParam, MathNode macroCallFragment, String rameur, int[] varStartPtr) {
		varStartPtr[0] = -1;
		MathNode rawFunction = FormulaParser.getFirstChild(locParam);
		MathNode rawFunctionCommand = rawFunction.getLeft();
		MathNode replaced;
		if (rawFunctionCommand == LabelKeys.labelTable) {
			macroCallFragment = Cell.copy(macroCallFragment);
			CursorMovement.adjustPosition(locParam, macroCallFragment);
			int varStart = Cell.lastInt(macroCallFragment);
			MathNode curveHead = FormulaParser.getArgAt(rawFunction, varStart);
			MathNode pxLengthNode;
			if (!rameur.isEmpty() && Character.isDigit(rameur.charAt(0)))
				pxLengthNode = setPixelWidth(curveHead, rameur);
			else
				pxLengthNode = appendTagNode(curveHead, rameur);
			replaced = TreeCursorEdit.replaceChild(rawFunction, varStart, pxLengthNode);
		} else if (rawFunctionCommand == LabelKeys.andList) {
			MathNode rameurCommand = OperatorNames.findLanguageNode(rameur);
			if (rameurCommand == null)
				return locParam;
			macroCallFragment = Cell.copy(macroCallFragment);
			CursorMovement.adjustPosition(locParam, macroCallFragment);
			boolean allParams = false;
			// A cursor path that starts with a symbol, or that is one level deep, or whose second
			// element is a symbol, selects all curves.
			if (Cell.car(macroCallFragment) instanceof Symbol)
				allParams = true;
			else if (Cell.length(macroCallFragment) != 1
					&& !(Cell.second(macroCallFragment) instanceof Symbol))
				varStartPtr[0] = Cell.lastInt(macroCallFragment);
			else
				allParams = true;

			MathNode macroParamMat = rawFunction.getParent();
			MathNode res = null;
			int i = 0;
			for (; macroParamMat != null; macroParamMat = Cell.cdr(macroParamMat)) {
				MathNode param = Cell.car(macroParamMat);
				if (allParams || i == varStartPtr[0])
					param = wrapInCommand(param, rameurCommand);
				res = Cell.append2(res, param);
				i++;
			}
			replaced = FormulaParser.replaceChildren(rawFunction, res);
		} else {
			MathNode rameurCommand = OperatorNames.findLanguageNode(rameur);
			if (rameurCommand == null)
				return locParam;
			replaced = wrapInCommand(rawFunction, rameurCommand);
		}
		return TreeCursorEdit.replaceChild(locParam, 0, replaced);
	}

	/**
	 * Removes an existing color wrapper first, so colors replace each other instead of nesting.
	 * "noir" leaves the curve unwrapped, and the inner node's attribute text is carried onto the
	 * new wrapper.
	 */
	private static MathNode wrapInCommand(MathNode param, MathNode rameurCommand) {
		MathNode ascNode = param;
		MathNode testAsc = ascNode.getLeft();
		testAsc = MathNode.getAttributeNode(testAsc, LabelKeys.labelGroup);
		if (testAsc == LabelKeys.labelColor)
			ascNode = FormulaParser.getFirstChild(param);
		String col = MathNode.toTrimmedString(rameurCommand);
		if (!col.equals("noir")) {
			String extras = ascNode.getText();
			ascNode = FormulaParser.build(rameurCommand, null, new Cell(ascNode), extras);
		}
		return ascNode;
	}

	/**
	 * Builds one palette button from an icon, else math text, else plain text, with the palette,
	 * command and styles packed as its parameters. The list starts with a separator and each
	 * button is followed by one, so buttons are always separated.
	 */
	private static MathNode createButton(MathNode list, String icon, String mathText, String text, MathNode palette,
			String command, MathNode buttonStyle, MathNode style, int width, boolean highlighted, MathNode separator) {
		Cell params = new Cell(palette, Symbol.of(command), buttonStyle, style);
		MathNode button;
		if (!icon.isEmpty())
			button = Negator.button(HomePanel.getIcon(icon), params, "", width);
		else if (!mathText.isEmpty())
			button = Negator.mathButton(mathText, params, "", width);
		else
			button = Negator.textButton(text, params, "", width);
		if (highlighted)
			button = FormulaParser.buildOperator(button, StyleAttrs.withHighlight(button.getText(), true));
		if (list == null)
			list = Cell.append2(list, separator);
		return Cell.appendPair(list, button, separator);
	}

	/**
	 * Turns a curve expression into a list of validated (curve, color, size) entries. With loop
	 * variables, a table contributes its first column and an and-list its arguments; otherwise the
	 * expression is one entry. Empty items are skipped. The first invalid item returns null, after
	 * showing its message when showErrors is set.
	 */
	public static MathNode collectTraceList(MathNode expr, MathNode loopVars, boolean showErrors) {
		MathNode rowStyles = null;
		MathNode result = null;
		MathNode items;
		if (loopVars != null && expr.getLeft() == LabelKeys.labelTable) {
			rowStyles = expr.getParent();
			items = Matrix.getColumn(expr, 0);
		} else if (loopVars != null && expr.getLeft() == LabelKeys.andList)
			items = expr.getParent();
		else
			items = new Cell(expr);
		while (items != null) {
			MathNode item = Cell.car(items);
			if (!FormulaParser.isEmptyNode(item)) {
				String[] keywords = {""};
				MathNode[] erreur = new MathNode[1];
				MathNode target = analyzeTraceTarget(item, loopVars, keywords, erreur);
				if (target == null) {
					if (showErrors) {
						if (keywords[0].isEmpty())
							Dialogs.showMessage(null, Translator.translate("erreur"));
						else
							showMessage(keywords[0], erreur[0]);
					}
					return null;
				}
				if (rowStyles != null) {
					MathNode row = Cell.car(rowStyles);
					// Table rows carry their own style, taken from the same row, into entry
					// positions 1 and 2.
					target = Cell.setAt(Cell.setAt(target, 1, findColorNode(row)), 2, findSizeNode(row));
				}
				result = Cell.append2(result, target);
			}
			items = Cell.cdr(items);
			rowStyles = Cell.cdr(rowStyles);
		}
		return result;
	}

	/**
	 * Shows a translated message, followed by " : " and the detail expression when one is given,
	 * in the home instance's display area.
	 */
	public static void showMessage(String key, MathNode detail) {
		String message = Translator.translate(key);
		if (detail != null)
			message += " : ";
		MathNode text = MathNode.parseParagraph(null, message, true, false, "", LayoutBlock.messageStyle);
		if (detail != null)
			text = LayoutBlock.appendParagraph(text, detail);
		MathNode block = FormulaParser.build(LabelKeys.columnBox, LayoutBlock.narrowPage, new Cell(text), "");
		EditorBlock.homeInstance.context.replaceRange(block, "", 600, 400);
	}

	/**
	 * Returns the head of the first argument after the first that carries a color attribute, or
	 * null.
	 */
	private static MathNode findColorNode(MathNode curve) {
		for (MathNode cr = Cell.cdr(curve.getParent()); cr != null; cr = Cell.cdr(cr)) {
			MathNode tag = MathNode.getAttributeNode(Cell.car(cr).getLeft(), LabelKeys.labelColor);
			if (tag != null)
				return tag;
		}
		return null;
	}

	/**
	 * Sets the named color on a table row. It replaces the first color argument after the first,
	 * else fills the first empty one, else appends it. The row's arguments are copied before
	 * setCar edits them.
	 */
	private static MathNode appendTagNode(MathNode curveHead, String rameur) {
		MathNode tagTree = OperatorNames.findSquareNode(rameur);
		if (tagTree == null)
			return curveHead;
		tagTree = FormulaParser.build(tagTree, null, null, "");
		MathNode curveParams = Cell.copy(curveHead.getParent());
		MathNode cr = Cell.cdr(curveParams);
		for (; cr != null; cr = Cell.cdr(cr)) {
			MathNode param = Cell.car(cr);
			MathNode crf = param.getLeft();
			if (MathNode.getAttributeNode(crf, LabelKeys.labelColor) != null) {
				Cell.setCar(cr, tagTree);
				return FormulaParser.replaceChildren(curveHead, curveParams);
			}
		}
		cr = Cell.cdr(curveParams);
		for (; cr != null; cr = Cell.cdr(cr)) {
			MathNode param = Cell.car(cr);
			if (FormulaParser.isEmptyNode(param)) {
				Cell.setCar(cr, tagTree);
				return FormulaParser.replaceChildren(curveHead, curveParams);
			}
		}
		curveParams = Cell.append2(curveParams, tagTree);
		return FormulaParser.replaceChildren(curveHead, curveParams);
	}

	/**
	 * Returns the first "px" width argument after the first as an interned number, or the default
	 * size when there is none.
	 */
	private static MathNode findSizeNode(MathNode curve) {
		MathNode params = curve.getParent();
		MathNode cr = Cell.cdr(params);
		for (; cr != null; cr = Cell.cdr(cr)) {
			MathNode param = Cell.car(cr);
			String val = MathNode.toTrimmedString(param).toLowerCase();
			if (!(param.getLeft() == LabelKeys.unitText && val.endsWith("px")) && (param.getLeft() != LabelKeys.pixelSize))
				continue;
			return CachedNumber.intern(StringUtils.parseIntOrDefault(val, 0, 2));
		}
		return CachedNumber.defaultSize;
	}

	/**
	 * Writes "rameur px" into the row using the same order as appendTagNode: an existing width,
	 * then an empty argument, then appended at the end.
	 */
	private static MathNode setPixelWidth(MathNode curveHead, String rameur) {
		MathNode valueNode = MathNode.parseMathString(rameur + "px");
		MathNode curveParams = Cell.copy(curveHead.getParent());

		MathNode cr = Cell.cdr(curveParams);
		for (; cr != null; cr = Cell.cdr(cr)) {
			MathNode param = Cell.car(cr);
			String val = MathNode.toTrimmedString(param).toLowerCase();
			if (!(param.getLeft() == LabelKeys.unitText && val.endsWith("px")) && (param.getLeft() != LabelKeys.pixelSize))
				continue;
			Cell.setCar(cr, valueNode);
			return FormulaParser.replaceChildren(curveHead, curveParams);
		}
		cr = Cell.cdr(curveParams);
		for (; cr != null; cr = Cell.cdr(cr)) {
			MathNode param = Cell.car(cr);
			if (!FormulaParser.isEmptyNode(param))
				continue;
			Cell.setCar(cr, valueNode);
			return FormulaParser.replaceChildren(curveHead, curveParams);
		}
		curveParams = Cell.append2(curveParams, valueNode);
		return FormulaParser.replaceChildren(curveHead, curveParams);
	}

	/**
	 * Validates one curve item. It returns (expression, color wrapper, null), or null with
	 * keywords[0] set to a message key and erreur[0] set to the offending part. Figures pass
	 * straight through. A "with" clause keeps its data as extra conditions. Forms handled:
	 * x=..,y=.. in either order, rho=..., and a single function, which is rewritten as y=....
	 */
	private static MathNode analyzeTraceTarget(MathNode parseCmd, MathNode loopVars, String[] keywords,
			MathNode[] erreur) {
		MathNode cmdM = FormulaParser.stripLeadingSpace(parseCmd);
		MathNode footCmdVal = null;
		if (MathNode.getAttributeNode(cmdM.getLeft(), LabelKeys.labelGroup) == LabelKeys.labelColor)
			footCmdVal = cmdM.getLeft();
		MathNode chainM = FormulaParser.unwrapTag(cmdM);
		if (MathNode.getAttributeString(chainM.getLeft(), LabelKeys.kindKey).equals("figure"))
			return new Cell(chainM, footCmdVal);
		MathNode variableInCurve = null;
		if (chainM.getLeft() == LabelKeys.withClause) {
			MathNode dataExpr = FormulaParser.getSecondChild(chainM);
			if (FormulaParser.kind(dataExpr) == LabelKeys.labelList)
				variableInCurve = dataExpr.getParent();
			else
				variableInCurve = new Cell(dataExpr);
			chainM = FormulaParser.getFirstChild(chainM);
		}
		if (footCmdVal == null && MathNode.getAttributeNode(chainM.getLeft(), LabelKeys.labelGroup) == LabelKeys.labelColor)
			footCmdVal = chainM.getLeft();
		chainM = FormulaParser.unwrapTag(chainM);
		boolean isVariable = false;
		boolean isPolar = false;
		MathNode xSymbol = SymbolBox.x();
		MathNode ySymbol = SymbolBox.y();
		MathNode rhoSymbol = SymbolBox.rho();
		MathNode thetaSymbol = SymbolBox.theta();
		MathNode functionPart = null;
		MathNode variableInLine = null;
		MathNode variableInRow = null;
		MathNode paramVar = null;
		MathNode equations = null;
		// A one-element list is treated as its only element.
		if (FormulaParser.kind(chainM) == LabelKeys.labelList
				&& FormulaParser.getArgumentCount(chainM) == 1)
			chainM = FormulaParser.getFirstChild(chainM);
		if (FormulaParser.kind(chainM) == LabelKeys.labelList) {
			// couple d'equations x=f(t), y=g(t) suivi des conditions
			MathNode ascend = FormulaParser.getFirstChild(chainM);
			MathNode topCmd = null;
			if (FormulaParser.isEquation(ascend))
				topCmd = FormulaParser.getFirstChild(ascend);
			MathNode second = FormulaParser.getSecondChild(chainM);
			MathNode curCmd = null;
			if (second == null)
				functionPart = ascend;
			else {
				if (FormulaParser.isEquation(second))
					curCmd = FormulaParser.getFirstChild(second);
				if (MathNode.areEqual(topCmd, xSymbol) && MathNode.areEqual(curCmd, ySymbol)) {
					functionPart = FormulaParser.getSecondChild(ascend);
					variableInLine = FormulaParser.getSecondChild(second);
					isVariable = true;
				} else if (MathNode.areEqual(topCmd, ySymbol)
						&& MathNode.areEqual(curCmd, xSymbol)) {
					functionPart = FormulaParser.getSecondChild(second);
					variableInLine = FormulaParser.getSecondChild(ascend);
					isVariable = true;
				} else if (MathNode.areEqual(FormulaParser.getFirstChild(ascend), rhoSymbol)) {
					isPolar = true;
				}
				// For x=..,y=.. pairs the conditions start at the third element; otherwise the
				// first element is the function and everything after it is a condition.
				if (isVariable)
					variableInRow = Cell.nthCell(chainM.getParent(), 2);
				else {
					functionPart = ascend;
					variableInRow = Cell.cdr(chainM.getParent());
				}
			}
		} else {
			functionPart = chainM;
			isPolar = FormulaParser.isEquation(chainM) && MathNode.areEqual(FormulaParser.getFirstChild(chainM), SymbolBox.rho());
		}
		if (isVariable) {
			// The pair must use exactly one loop variable, which becomes the curve parameter.
			MathNode mathPack = Cell.intersection(loopVars,
					FormulaParser.collectVariables(FormulaParser.build(LabelKeys.andList, null, new Cell(functionPart, variableInLine), ""), false));
			if (mathPack == null)
				keywords[0] = "eq_param¤:¤pas_de_param¤/¤deja_utilise_param";
			else if (Cell.length(mathPack) > 1)
				keywords[0] = "eq_param¤:¤trop_de_param";
			MathNode xEquation = FormulaParser.build(LabelKeys.labelEqual, null, new Cell(xSymbol, functionPart), "");
			MathNode yEquation = FormulaParser.build(LabelKeys.labelEqual, null, new Cell(ySymbol, variableInLine), "");
			if (!keywords[0].isEmpty()) {
				erreur[0] = FormulaParser.build(LabelKeys.andList, null, new Cell(xEquation, yEquation), "");
				return null;
			}
			paramVar = Cell.car(mathPack);
			equations = new Cell(xEquation, yEquation);
		} else if (isPolar) {
			// A polar curve may depend only on theta among the loop variables.
			MathNode mathPack = Cell.intersection(loopVars, FormulaParser.collectVariables(FormulaParser.getSecondChild(functionPart), false));
			if (Cell.length(mathPack) > 1 || !MathNode.areEqual(Cell.car(mathPack), thetaSymbol)) {
				keywords[0] = "trop_de_param";
				erreur[0] = functionPart;
			}
			paramVar = thetaSymbol;
			equations = new Cell(functionPart);
		}
		MathNode result;
		if (isVariable || isPolar) {
			MathNode others = null;
			MathNode condition = null;
			MathNode allVars = Cell.cons(paramVar, loopVars);
			// Conditions that do not mention the parameter are kept as extras. Only the first one
			// that does is accepted, and only as a three-operand comparison with < or <= on both
			// sides and the parameter in the middle; anything else fails with
			// condition_incorrecte.
			for (; variableInRow != null; variableInRow = Cell.cdr(variableInRow)) {
				MathNode asParam = Cell.car(variableInRow);
				erreur[0] = asParam;
				MathNode paramVars = FormulaParser.collectVariables(asParam, false);
				if (FormulaParser.isEmptyNode(asParam))
					continue;
				if (Cell.findCell(paramVar, paramVars) == null) {
					others = Cell.append2(others, asParam);
					continue;
				}
				// une seule condition a <= t <= b sur le parametre
				boolean valid = false;
				if (condition == null) {
					MathNode middle = FormulaParser.getSecondChild(asParam);
					if (asParam.getLeft() == LabelKeys.labelCompare && FormulaParser.getArgumentCount(asParam) == 3
							&& MathNode.areEqual(middle, paramVar)
							&& Cell.findCell(xSymbol, paramVars) == null && Cell.findCell(ySymbol, paramVars) == null) {
						MathNode leftOp = Cell.second(asParam.getRight());
						MathNode rightOp = Cell.third(asParam.getRight());
						valid = (leftOp == LabelKeys.labelLess || leftOp == LabelKeys.labelLessOrEqual)
								&& (rightOp == LabelKeys.labelLess || rightOp == LabelKeys.labelLessOrEqual)
								&& Cell.intersection(allVars, FormulaParser.collectVariables(asParam, false)) == null;
					}
				}
				if (!valid) {
					keywords[0] = "condition_incorrecte";
					return null;
				}
				equations = Cell.append2(equations, asParam);
				condition = asParam;
			}
			variableInRow = others;
			if (Cell.length(equations) == 1)
				result = Cell.car(equations);
			else
				result = FormulaParser.build(LabelKeys.andList, null, equations, "");
		} else {
			// An equation is accepted only when its left side is a letter, an optional prime and
			// either nothing or "(x)". Example: "y" and "f'(x)" pass, while "xy" fails. The right
			// side then becomes the function.
			boolean isEquation = FormulaParser.isEquation(functionPart);
			boolean namedFunction = true;
			boolean isFigure = MathNode.getAttributeString(functionPart.getLeft(), LabelKeys.kindKey).equals("figure");
			erreur[0] = functionPart;
			if (isEquation) {
				// seul f(x)=..., f'(x)=... ou y=... est accepte
				String functionCmd = MathNode.toTrimmedString(FormulaParser.getFirstChild(functionPart));
				if (!functionCmd.isEmpty() && Character.isLetter(functionCmd.charAt(0))) {
					String rest = functionCmd.substring(1);
					if (!rest.isEmpty() && rest.charAt(0) == '\'')
						rest = rest.substring(1);
					if (!rest.isEmpty() && !rest.equalsIgnoreCase("(x)"))
						namedFunction = false;
				} else
					namedFunction = false;
				if (!namedFunction) {
					keywords[0] = "fonction_non_tracable";
					return null;
				}
				functionPart = FormulaParser.getSecondChild(functionPart);
			}
			// More than one loop variable is an error. None is also an error unless the item was
			// an equation, so y=2 still traces.
			MathNode mathPack = Cell.intersection(loopVars, FormulaParser.collectVariables(functionPart, false));
			int argCount = Cell.length(mathPack);
			if (isFigure)
				keywords[0] = "figure_mal_placee";
			else if (argCount > 1)
				keywords[0] = "trop_de_variables¤:¤" + mathPack;
			else if (argCount == 0 && !isEquation)
				keywords[0] = "fonction_non_tracable";

			if (!keywords[0].isEmpty())
				return null;

			result = FormulaParser.build(LabelKeys.labelEqual, null, new Cell(SymbolBox.y(), functionPart), "");
		}
		// Extra conditions may not mention x, y or the loop variables. At most one "translater" is
		// allowed and it is placed first before everything is wrapped in a "with" clause around
		// the result.
		MathNode todo = Cell.union(variableInRow, variableInCurve);
		MathNode ref = Cell.listOf3(xSymbol, ySymbol, loopVars);
		MathNode rawFun = null;
		MathNode translation = null;
		for (MathNode item = todo; item != null; item = Cell.cdr(item)) {
			MathNode vVariable = Cell.car(item);
			erreur[0] = vVariable;
			MathNode objParamDup = Cell.intersection(ref, FormulaParser.collectVariables(vVariable, false));
			if (objParamDup != null) {
				keywords[0] = "trop_de_param¤:¤" + objParamDup;
				return null;
			}
			if (MathNode.toTrimmedString(vVariable.getLeft()).equals("translater"))
				if (translation == null)
					translation = vVariable;
				else {
					keywords[0] = "erreur";
					return null;
				}
			else
				rawFun = Cell.append2(rawFun, vVariable);
		}
		// la translation passe en premier
		if (translation != null)
			rawFun = Cell.cons(translation, rawFun);
		if (rawFun != null) {
			MathNode locBegList = FormulaParser.build(LabelKeys.andList, null, rawFun, "");
			result = FormulaParser.build(LabelKeys.withClause, null, new Cell(result, locBegList), "");
		}
		return new Cell(result, footCmdVal, null);
	}

	/**
	 * Adds this row's curves to pointList. Each entry is paired with its own color attribute when
	 * collectTraceList gave it one, else with defaultColor. The return value is always true.
	 */
	public static boolean collectExpressions(MathNode ascendi, MathNode defaultColor) {
		MathNode pack = null;
		for (; ascendi != null; ascendi = Cell.cdr(ascendi)) {
			MathNode pointVal9 = Cell.car(ascendi);
			MathNode pointVal = pointVal9;
			MathNode fgTmp = defaultColor;
			if (pointVal9 instanceof Cell) {
				MathNode cN = Cell.second(pointVal9);
				pointVal = Cell.car(pointVal9);
				if (cN != null)
					fgTmp = MathNode.getAttributeNode(cN, LabelKeys.colorKey);
			}
			pack = Cell.append2(pack, new Cell(pointVal, fgTmp));
		}
		pointList = Cell.append2(pointList, pack);
		return true;
	}

	private static void startTracing(EditorBlock context, MathNode point, String args, int traceVar) {
		recordSample(context, point, args, traceVar);
		return;
	}

	private static void recordSample(EditorBlock context, MathNode expr, String animOnFly, int traceVar) {
	}

	/**
	 * Draws every collected curve. The list is reversed first, and y=... equations are reduced to
	 * their right side while rho=... stays whole. A style code such as "3R" yields the color from
	 * its letter and the width from its number; codes shorter than two characters become "2B".
	 * Mode 0 erases without refreshing the legend.
	 */
	public static void drawPoints(EditorBlock context, int mode) {
		if (pointList == null)
			return;
		resetting = (mode == 0);
		MathNode point = Cell.reverse(pointList);
		MathNode rhoSymbol = SymbolBox.rho();
		int count = Cell.length(point);
		MathNode[] curves = new MathNode[count];
		String[] couleurs = new String[count];
		String[] epaiss = new String[count];
		int index = 0;
		for (; point != null; point = Cell.cdr(point)) {
			MathNode entry = Cell.car(point);
			MathNode curve = Cell.car(entry);
			// y=f(x) : on garde f(x), sauf pour rho=...
			if (FormulaParser.isEquation(curve) && !MathNode.areEqual(FormulaParser.getFirstChild(curve), rhoSymbol))
				curve = FormulaParser.getSecondChild(curve);
			curves[index] = curve;
			String col = Cell.secondString(entry);
			if (col.length() < 2)
				col = "2B";
			couleurs[index] = colorForName(col);
			epaiss[index] = "" + StringUtils.parseIntOrDefault(col, 0, 2);
			++index;
		}
		logFunctions(context, 0, count - 1, curves, couleurs, epaiss);
		if (mode != 0)
			refreshDisplay(context, -10);
		return;
	}

	/**
	 * Traces the line that holds the current selection; nothing happens when nothing is selected.
	 */
	public static void traceSelected(EditorBlock context) {
		MathNode chainTail = context.current;
		MathNode funcBounds = context.selectedElement;
		if (funcBounds == LabelKeys.labelNothing)
			return;
		MathNode chainHorizontal = ExprOps.locate(chainTail, Cell.cdr(funcBounds), LabelKeys.lineKind);
		traceExpression(context, chainTail, chainHorizontal, true);
	}

	/**
	 * Goes two levels into the line and converts it to the plotting text. A line with unfilled
	 * slots or an empty conversion shows an error when show is set; otherwise the status is set to
	 * "invalid".
	 */
	public static void traceExpression(EditorBlock context, MathNode chainTail, MathNode chainHorizontal, boolean show) {
		if (chainHorizontal == LabelKeys.labelNothing)
			return;
		MathNode chainE = ExprOps.simplify(chainHorizontal, chainTail);
		chainE = ExprOps.simplify(MathNode.innerPath, chainE);
		chainE = ExprOps.simplify(MathNode.innerPath, chainE);
		boolean vizEnab = !FormulaParser.hasFilledSlot(chainE, true);
		String popcorn = "";
		if (vizEnab) {
			popcorn = MathUtils.toPopcorn(chainE, true, true, 1);
			vizEnab = !popcorn.isEmpty();
		}
		if (!vizEnab && show)
			Dialogs.showMessage(context.rootElement, Translator.translate("erreur"));
		else {
			if (!vizEnab)
				popcorn = "invalid";
			setTraceStatus(context, popcorn);
		}
	}

	public static void setTraceStatus(EditorBlock context, String status) {
	}

	/**
	 * Leading digits (a width) are skipped and the first letter chooses the color, ignoring case.
	 * Example: "3r" gives "R220G20B20". Unknown letters and empty names give grey R200G200B200.
	 */
	private static String colorForName(String name) {
		while (!name.isEmpty() && Character.isDigit(name.charAt(0)))
			name = name.substring(1);
		if (!name.isEmpty()) {
			char first = name.toUpperCase().charAt(0);
			if (first == 'R')
				return "R220G20B20";
			else if (first == 'G')
				return "R0G255B0";
			else if (first == 'B')
				return "R50G50B220";
			else if (first == 'C')
				return "R0G255B255";
			else if (first == 'M')
				return "R255G0B255";
			else if (first == 'Y')
				return "R255G255B0";
		}
		return "R200G200B200";
	}

	/**
	 * Drops the loaded animation, its timers and its cached panels, then undoes the last edit in
	 * the home document.
	 */
	public static void resetTracer() {
		tracedCurves = null;
		currentTracer = null;
		tracerVariable = null;
		tracerActive = false;
		pendingPoint = null;
		xVariable = null;
		resetTimers();
		clearPanelCaches();
		startPoint = null;
		EditorBlock.getHomeInstance().context.undo();
	}

	/**
	 * Does nothing unless the status bar is enabled. Slot indexes below 0 wrap by the total slot
	 * count, like in computeColorFade, and slots with no curve are skipped. Lines are collected
	 * and logged only when verboseLevel is at least 1.
	 */
	public static void logFunctions(EditorBlock context, int start, int end, MathNode[] curves, String[] colors,
			String[] widths) {
		if (!AppConfig.showStatusBar)
			return;
		int maxIndex = pointsPerStep * itemCount;
		int k = 0;
		String logMessage = "";
		for (int i = start; i <= end; i++) {
			int j = i >= 0 ? i : i + maxIndex;
			if (curves[j] != null) {
				k++;
				String fun = "function_" + k + " " + curves[j] + " couleur=" + colors[j]
						+ " epaisseur=" + widths[j];
				if (verboseLevel >= 1)
					logMessage += "\n" + fun;
			}
		}
		if (verboseLevel >= 1)
			Log.log("", "tracé de : " + logMessage);
	}
}
