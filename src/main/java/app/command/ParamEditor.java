package app.command;

import app.calc.CalcResolver;
import app.calc.WidgetTemplates;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.PropertyList;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.text.Dialogs;
import app.text.StringUtils;

// Handles the param-... command codes: shows and edits the parameters, applies the
// rules between parameters and copies/initializes parameter values.
public class ParamEditor {

/** Writes a parameter value into the application parameter block. */
public static void putParamValue(EditorBlock core, Object value, Object key) {
	// A key that toPropKey turns into null writes nothing.
	MathNode param = PropertyList.toSymbol("put_val_param_appli param", key, false);
	if (param == null)
		return;
	MathNode v = PropertyList.toSymbol("put_val_param_appli valeur", value, true);
	// setAttribute takes the value before the key. The target is the labelOption block under the
	// root, which is the block selectParamSource uses for the application scope.
	MathNode.setAttribute(MathNode.getAttributeNode(core.getRootElement(), (Object) LabelKeys.labelOption), v, param);
}

/** Display label of a parameter: labelTxt if present, else name. */
private static MathNode displayLabel(MathNode rootBlock, MathNode param) {
	// Fallback order is labelText, then labelLastName, then the parameter node itself, so a
	// non-null parameter never gives a null label.
	MathNode name = MathNode.getAttributeNode(param, (Object) LabelKeys.labelText);
	if (name == null)
		name = MathNode.getAttributeNode(param, (Object) LabelKeys.labelLastName);
	if (name == null)
		name = param;
	return name;
}

/** Returns the label node to use for this parameter's choice widget
 * (handles calculated labels containing ¤ and translations). */
public static MathNode fixCalculationHints(MathNode rootBlock, MathNode param) {
	MathNode name = displayLabel(rootBlock, param);
	String strLabel = MathNode.toTrimmedString(name);
	// A label containing ¤ is translated as a whole text and parsed. Any other label goes through
	// buildLabel with the parameter's labelArgument.
	if (strLabel.contains("\u00a4"))
		return LayoutBlock.parseText(null, Translator.translateText(rootBlock,strLabel));
	else
		return Translator.buildLabel(rootBlock, name, MathNode.getAttributeNode(param, (Object) LabelKeys.labelArgument), false, false);
}

/**
 * Set when editParams creates a new document block after the user confirms. While it is set, any
 * command other than show, edit or fin- drops that block again by clearing nextCursor.
 */
private static boolean docParamPending = false;

/**
 * Dispatches a param command (param-non / param-show|…| / param-edit|…| / fin-…).
 * @return true once the parameter editing is finished or the document parameters are dropped.
 */
public static boolean handleParamAction(EditorBlock core, String command) {
	// On cancel nothing changes and false is returned. On confirm the document block is dropped.
	if (command.equals("param-non")) {
		if (!Dialogs.confirmWithCancel(core.rootElement,Translator.translateText(core.rootElement, "ne_pas_parametrer_doc")+" ?"))
			return false;
		core.nextCursor = null;
		CommandHandler.toEditableBlock(core);
		docParamPending = false;
		return true;
	}
	// Showing changes neither the values nor docParamPending.
	if (command.startsWith("param-show")) {
		if (command.contains("|T|"))
			showParamTable(core);
		else
			showParamsDialog(core, command);
		return false;
	}
	if (command.startsWith("param-edit"))
		editParams(core, command);
	else if (command.startsWith("fin-")) {
		// The rest is the original param-edit command, because editParams registers "fin-" plus
		// that command. So |D| and |1| here are the flags the editing started with.
		String fin = command.substring(4);
		boolean isDoc = fin.contains("|D|");
		boolean mustBeValidated = fin.contains("|1|");
		// The level is read after the chosen values are copied in, so it is the level just picked,
		// not the one from before editing.
		MathNode rootBlock = collectParams(core, isDoc, ChoiceBuilder.selection);
		MathNode oldLevel = MathNode.getAttributeNode(rootBlock , (Object) LabelKeys.labelAlgLevelDyn);
		if (isDoc) {
			if(mustBeValidated) {
				// sharedNodeE2 reopens the editor on the C3 parameters instead of closing it. That
				// command has no |1|, so its own fin- skips validation and cannot come back here.
				if (oldLevel == CachedNumber.sharedNodeE2) {
					handleParamAction(core, "param-edit|D|2|");
					return false;
				}
				// Per-level values are written before the hint rules run, so the rules check the
				// values the level has just set.
				applyParamValues(rootBlock, oldLevel);
			}
			applyHintRules(core, rootBlock);
			CommandHandler.returnDocument(core);
		}
		else {
			// For the application scope, sharedNodeE2 saves both settings files and then shows the
			// result in a read-only dialog.
			if (oldLevel == CachedNumber.sharedNodeE2) {
				AppFiles.saveSettings(core.rootElement);
				AppFiles.saveCustomSettings(core.rootElement);
				showParamsDialog(core, "param-show|C|");
			}
			CommandHandler.returnDocument(core);
		}
		// Editing is over, so a newly created document block is kept from now on.
		docParamPending = false;
		return true;
	} else {
		// Any other command acts as a cancel: a document block created by this editing session is
		// dropped.
		if (docParamPending)
			core.nextCursor = null;
		docParamPending = false;
		CommandHandler.returnDocument(core);
	}
	return false;
}

/** Applies automatic dependency rules between parameters (explanations imply duplication, no dynamic algebra implies no calculation on click). */
public static void applyHintRules(EditorBlock core, MathNode rootBlock) {
	// An absent explain setting counts as 1 (on), and an absent duplicate setting counts as 0.
	int value = MathNode.getAttributeIntOr(rootBlock, Symbol.ofEscaped(CalcResolver.explainKey), 1), value2 = MathNode.getAttributeIntOr(rootBlock, Symbol.ofEscaped(CalcResolver.duplicateKey), 0);
	if (value > 0 && value2 < 2) {
		MathNode.setAttribute(rootBlock, CachedNumber.sharedNodeC3, Symbol.ofEscaped(CalcResolver.duplicateKey));
		Dialogs.showMessage(core.rootElement,Translator.translate("expliquer_calcul")+"\n  -->\n"+Translator.translate("dupliquer_quand_calculs¤:¤en_dessous"));
	}
	// An absent level counts as 1 and an absent click setting as 0. A level of 0 or less switches
	// click calculation off; otherwise click can only be raised here.
	value = MathNode.getAttributeIntOr(rootBlock,  LabelKeys.labelAlgLevelDyn, 1); value2 = MathNode.getAttributeIntOr(rootBlock, Symbol.ofEscaped(CalcResolver.clickKey), 0);
	if (value <= 0) {
		if (value2 > 0) {
			MathNode.setAttribute(rootBlock, CachedNumber.sharedNodeA3, Symbol.ofEscaped(CalcResolver.clickKey));
			Dialogs.showMessage(core.rootElement,Translator.translate("algebre_dyn")+"\n  -->\n"+Translator.translate("calcul_par_clic¤:¤non"));
		}
	}	else if (value2 < 2)
			{
			int add_clik = value2;
			MathNode msg = null;
			// Raise click to 2 when a parameter marked besoin_clic has a value. A number counts
			// when its size is positive; anything else counts unless it is labelNot. For example,
			// click 1 with such a parameter set gives 2. Only the last matching parameter is named
			// in the message.
			for(MathNode l4 = CalcResolver.lastValue; l4 != null; l4=Cell.cdr(l4))
				{
				MathNode clé = Cell.car(l4);
				MathNode needsClick = MathNode.getAttributeNode(clé, "besoin_clic"); // does the parameter value need a click?
				if (needsClick == null)
					continue;
				MathNode paramValue = MathNode.getAttributeNode(rootBlock, (Object) clé);
				if (paramValue != null && ((paramValue instanceof CachedNumber) ? (CachedNumber.getSize(paramValue) > 0) : (paramValue != LabelKeys.labelNot))) {
					add_clik = Math.max(value2, 2);
					msg = clé;
				}
				}
			// Since value2 is below 2 here, add_clik differs from it only when some parameter
			// matched.
			if (add_clik != value2) {
				MathNode add = CachedNumber.intern(add_clik);
				MathNode.setAttribute(rootBlock, add, Symbol.ofEscaped(CalcResolver.clickKey));
				if (msg != null) {
					String s = MathNode.toTrimmedString(displayLabel(core.rootElement, msg));
					Dialogs.showMessage(core.rootElement, Translator.translate(s) + "\n  -->\n" + Translator.translate("calcul_par_clic¤:¤bulle_selection"));
				}
			}
		}
}

/** Applies the dynamic algebra parameters for the given level to the parameter block. */
public static void applyParamValues(MathNode rootBlock, MathNode dynAlgParam) {
	// Only C3 parameters that carry a per-level table are touched. The entry for the level is
	// used, and the labelDefault entry otherwise.
	for (MathNode l1 = CalcResolver.lastValue; l1 != null; l1=Cell.cdr(l1))
	{
		MathNode l2 = Cell.car(l1); // the parameter
		if (MathNode.getAttributeNode(l2, (Object) LabelKeys.labelParameter) != CachedNumber.sharedNodeC3)
			continue;
		MathNode levelValues = MathNode.getAttributeNode(l2, (Object) LabelKeys.labelAlgLevelDyn); // values per level
		if (levelValues == null)
			continue;
		MathNode val;
		MathNode l4 = Cell.valueAfterKey(levelValues, dynAlgParam);
		if (l4 == null)
			l4 = Cell.valueAfterKey(levelValues, LabelKeys.labelDefault);
		val = l4;
		MathNode.setAttribute(rootBlock, val, l2);
	}
}

/**
 * Picks the document- or application-level parameter block.
 */
private static MathNode selectParamSource(EditorBlock core, boolean isDoc) {
	// The document block is null while the document has no parameters yet.
	return isDoc ? core.nextCursor: MathNode.getAttributeNode(core.rootElement, (Object) LabelKeys.labelOption);
}

/**
 * Copies the values chosen in {@code beans_param} into the document or
 * application parameter block and returns that block.
 */
private static MathNode collectParams(EditorBlock core, boolean isDoc, MathNode beans_param)
{
	MathNode valeurs = selectParamSource(core, isDoc);
	// Only parameters with a chosen value are overwritten. The others keep what the block already
	// holds.
	for (MathNode l1 = CalcResolver.lastValue; l1 != null; l1 = Cell.cdr(l1))
	{
		MathNode l2 = Cell.car(l1); // the parameter
		// value chosen by the user
		MathNode val = Cell.valueAfterKey(beans_param, l2);
		if (val != null)
			MathNode.setAttribute(valeurs, val, l2);
	}
	return valeurs;
}

/**
 * Appends to {@code rootBlock} an entry (parameter, resolved value, label) for each
 * parameter of the given kind; returns null when no document is open and the
 * application scope was not asked for.
 */
private static MathNode buildParamTree(EditorBlock core, String kindsAffected, MathNode rootBlock, MathNode calcType) {
	// Passing rootBlock in lets calls chain, which is how showParamsDialog adds the C3 entries
	// after the B3 ones. The result stays null when no parameter of this kind exists.
	if (core.nextCursor == null && !kindsAffected.equals("A"))
		return null; // no document open and app-level settings not requested alone
	MathNode val0 = selectParamSource(core, false); // APPLI
	MathNode val2 = selectParamSource(core, true); // DOCU
	MathNode solution1 = CalcResolver.lastValue;
	// For C3, the resolved dynamic level is checked first. A size of 0 or less returns the list
	// unchanged.
	if (calcType == CachedNumber.sharedNodeC3) {
		// no dynamic algebra: the calculation parameters are left out
		MathNode noAffect =  CalcResolver.resolveByDirection(core, val0, val2, kindsAffected, LabelKeys.labelAlgLevelDyn);
		if (CachedNumber.getSize(noAffect) <= 0)
			return rootBlock;
	}
	for(;solution1 != null; solution1 = Cell.cdr(solution1)) {
			MathNode cle = Cell.car(solution1); // current parameter
			if (MathNode.getAttributeNode(cle, (Object) LabelKeys.labelParameter) != calcType)
				continue;
			MathNode displayedLabel = fixCalculationHints(core.rootElement, cle);
			MathNode whatNewRename = CalcResolver.resolveByDirection(core, val0, val2, kindsAffected, cle);
			// Each entry has the shape ((parameter . resolved value) . label), as handed to
			// ChoiceBuilder.
			rootBlock = Cell.append2(rootBlock, new Cell(new Cell(cle, whatNewRename), displayedLabel));
	}
	return rootBlock;
}


private static String paramTitleKey(String scopes) {
	// Any scope other than D or A gets the generic title.
	return scopes.equals("D") ? "parametres_doc" : scopes.equals("A") ? "parametres_appli" : "parametres";
}


private static void editParams(EditorBlock core, String commande)
{
	// The scope token is D for the document and A for the application. |1| selects the B3
	// parameters; anything else selects the C3 ones.
	String kindsAffected = StringUtils.getNthToken(commande, 1, "|");
	MathNode calcType = commande.contains("|1|") ? CachedNumber.sharedNodeB3 : CachedNumber.sharedNodeC3;
	boolean rdoc = kindsAffected.equals("D");
	if (rdoc && core.nextCursor == null) {
		// the document has no parameters yet: ask before creating them
		if (!Dialogs.confirm(core.rootElement,Translator.translateText(core.rootElement, "parametrer_doc")))
			return; // user changed his mind
		// The block is created before buildParamTree, which returns null for scope D without a
		// document block. The pending flag lets a cancel drop it again.
		core.nextCursor = newParamRoot(); // create new beans_param from scratch
		docParamPending = true;
	}
	MathNode rootBlock = null;
	core.savedPrimary = null;
	core.savedSecondary = null;
	rootBlock = buildParamTree(core, kindsAffected, rootBlock, calcType);
	if (rootBlock == null)
		return;
	MathNode l0= MathNode.parseParagraph(null,Translator.translateText(core.rootElement, paramTitleKey(kindsAffected)), true, false, "", null);
	MathNode l1 = MathNode.parseParagraph(null,"", true, false, "", null);
	core.context.refreshLayout();
	// The finish command is "fin-" plus this command, so handleParamAction recovers the scope and
	// |1| from it.
	ChoiceBuilder.configure(core,l0,l1,new Cell(rootBlock),rdoc,"editer_params","fin-"+commande,"editer_params");
}

/**
 * Shows the parameters of the selected scope in a dialog, without changing them.
 */
public static void showParamsDialog(EditorBlock core, String commande) {
	String kindsAffected = StringUtils.getNthToken(commande, 1, "|");
	// Without document parameters only the application scope can be shown. The scope therefore
	// falls back to A, so buildParamTree cannot return null.
	if (core.nextCursor == null && !kindsAffected.equals("A"))
			kindsAffected = "A";
	MathNode rootBlock = buildParamTree(core, kindsAffected, null, CachedNumber.sharedNodeB3);
	// the calculation parameters of the document are only listed when it has a dynamic algebra level
	boolean avecDoc = true;
	// For D, the C3 entries are added only when the document sets a level other than labelFree.
	if (kindsAffected.equals("D")) {
			MathNode docLevelDyn = MathNode.getAttributeNode(core.nextCursor, (Object) LabelKeys.labelAlgLevelDyn);
			if (docLevelDyn == null || docLevelDyn == LabelKeys.labelFree)
				avecDoc = false;
	}
	if (avecDoc)
		rootBlock = buildParamTree(core, kindsAffected, rootBlock, CachedNumber.sharedNodeC3);
	// rootBlock is still null only when no parameter of either kind was found, and then no dialog
	// opens.
	if (rootBlock == null)
		return;
	Cell dim = new Cell(dialogWidth, 65);
	MathNode lBarP = MathNode.parseParagraph(null,Translator.translateText(core.rootElement, paramTitleKey(kindsAffected)), true, false, "", dim);
	MathNode table = ChoiceBuilder.buildTable(core, rootBlock,false);
	// page margin
	MathNode lBarA = LayoutBlock.wrapTextParagraph(dim, "");
	MathNode barres = LayoutBlock.wrapSection(StyleCodes.centerStyle(lBarP),lBarA, dim, false);
	MathNode barres2 = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(dim, ""),barres, dim, true);
	MathNode lBoxParam = LayoutBlock.wrapSection(FormulaParser.build(LabelKeys.labelParagraph, dim, new Cell(table,LayoutBlock.space), ""),barres2,dim,true);
	MathNode beans = LayoutBlock.wrapSection(
		     LayoutBlock.parseDefaultWidth(dim, ""), lBoxParam,dim,true);
	core.context.replaceRange(beans,"",dialogWidth, 480);
}

/**
 * Used both as the block width and as the dialog width, so changing it resizes both together.
 */
private static int dialogWidth = 500;

/**
 * Shows a read-only table of the calculation parameters with their value
 * for each level and their current value.
 */
public static void showParamTable(EditorBlock core)
{
	Cell dim = new Cell(800, 65);
	MathNode lBarP = MathNode.parseParagraph(null,Translator.translateText(core.rootElement, "tableau_des_parametres"), true, false, "", dim);
	MathNode lBarA = LayoutBlock.wrapTextParagraph(dim, "");
	MathNode barres = LayoutBlock.wrapSection(StyleCodes.centerStyle(lBarP),lBarA, dim, false);
	MathNode barres2 = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(dim, ""),barres, dim, true);
	MathNode l2 =CalcResolver.lastValue; MathNode l3;
	MathNode line, l1;
	// header row: one column for each kind of value
	MathNode list= new Cell(fixCalculationHints(core.rootElement, LabelKeys.labelAlgLevelDyn));
	MathNode valeursNom = MathNode.getAttributeNode(WidgetTemplates.wrapWidget(LabelKeys.labelAlgLevelDyn), (Object) LabelKeys.labelDrawing);
	// Four level columns are named from entries 2 to 5 of the level widget's labelDrawing list. A
	// fifth column holds the current values.
	for (int i_Val = 0; i_Val<=4 ; i_Val++) // for all 5 types of values
		list= Cell.append2(list, 
				LayoutBlock.wrapNode(MathNode.parseParagraph(null,i_Val<4 ? Translator.translate(MathNode.toParenString(Cell.nth(valeursNom,i_Val+1))):
				Translator.translate("parametres_en_cours"),true,false, "", null),LayoutBlock.narrowPage,false));
	line = FormulaParser.build(LabelKeys.labelMatrixLi,null,list,"");
	l3 = new Cell(line);
	for(; l2 != null; l2 = Cell.cdr(l2)) {
	MathNode cle = Cell.car(l2); // current parameter
	// Only C3 parameters with a choice widget get a row.
	if (MathNode.getAttributeNode(cle, (Object) LabelKeys.labelParameter) != CachedNumber.sharedNodeC3)
		continue;
	MathNode beansParamChoiceEtat = WidgetTemplates.wrapWidget(MathNode.getAttributeNode(cle, (Object) LabelKeys.labelChoiceType));
	if (beansParamChoiceEtat == null)
		continue;
	MathNode whichIndex = MathNode.getAttributeNode(beansParamChoiceEtat,(Object)LabelKeys.labelValue); // the selected value
	MathNode valeursEtiq = MathNode.getAttributeNode(beansParamChoiceEtat, (Object) LabelKeys.labelDrawing); // All possible label values
	MathNode valeur = MathNode.getAttributeNode(cle, (Object) LabelKeys.labelAlgLevelDyn); // values per level
	if (valeur != null) {
	list = new Cell(fixCalculationHints(core.rootElement,cle));
	for (int i_Val = 0; i_Val<=4 ; i_Val++ ) // for all 5 types of values
		{
		MathNode maval;
		if (i_Val < 4) {
			// Levels are keyed by interned numbers 0 to 3, with labelDefault as the fallback. The
			// fifth column combines the current value.
			maval = Cell.valueAfterKey(valeur,CachedNumber.intern(i_Val));
			if (maval == null)
				maval = Cell.valueAfterKey(valeur, LabelKeys.labelDefault);
		} else
			maval = CalcResolver.findValueFor(core, cle);
		{
		// A value not found among the widget's values falls back to the first label. When there is
		// no label at that index, the raw value is shown.
		int choiceIndex = Cell.indexOfCar(maval, whichIndex);
		if (choiceIndex == -1) choiceIndex = 0;
		MathNode shownLabel = Cell.nth(MathNode.getAttributeNode(beansParamChoiceEtat,(Object)LabelKeys.labelDrawing),choiceIndex);
		if (shownLabel == null)
			shownLabel = maval;
		// Yes and no are shown as buttons. For other values, spaces become non-breaking so the
		// label stays on one line in its narrow column.
		MathNode data;
		if (maval == LabelKeys.labelYes)
			data = HomePanel.okButton;
		else
		if (maval == LabelKeys.labelNot)
			data = HomePanel.badRedButton;
		else
		data = LayoutBlock.wrapNode(MathNode.parseParagraph(null,StringUtils.replaceChar(Translator.translateText(core.rootElement,MathNode.toParenString(shownLabel)),' ','\u00A0'),true,false, "", null),LayoutBlock.narrowPage,false);
		MathNode centered = StyleCodes.centerOnly(FormulaParser.getFirstChild(data));
		list = Cell.append2(list, FormulaParser.replaceChildren(data, new Cell(centered)));
		}
	}
	line = FormulaParser.build(LabelKeys.labelMatrixLi,null,list,"");
	l3 = Cell.append2(l3, line);
	}
	}
	// column widths
	l1 = FormulaParser.build(LabelKeys.labelArray,null,l3,"%col-width:(350 5 5 5 5);");
	
	MathNode lBoxParam = LayoutBlock.wrapSection(FormulaParser.build(LabelKeys.labelParagraph, dim, new Cell(l1,LayoutBlock.space), ""),barres2,dim,true);
	MathNode beans = LayoutBlock.wrapSection(
		     LayoutBlock.parseDefaultWidth(dim, ""), lBoxParam,dim,true);
	core.context.replaceRange(beans,"",700,800);
}


/**
 * Creates an empty parameter block.
 */
public static MathNode newParamRoot() {
	return new PropertyList();
}

/**
 * Reads the value chosen for each parameter in the chooser and returns them
 * in a new parameter block; empty values are not recorded.
 */
public static MathNode collectParamValues(EditorBlock edit, MathNode beans_choixetatparam) {
	MathNode beans_param = newParamRoot();
	for (MathNode l1 = CalcResolver.lastValue; l1 != null; l1 = Cell.cdr(l1)) {
		MathNode cle = Cell.car(l1); // the parameter
		// label chosen in the chooser by the user
		MathNode label10 = MetaHelper.findKeyNode(beans_choixetatparam, MathNode.toTrimmedString(cle));
		// A missing key node or an empty validated value leaves the parameter unrecorded.
		String value0 = label10 == null ? "" : MathNode.toTrimmedString(LayoutBlock.validationError(FormulaParser.getSecondChild(label10)));
		if (!value0.isEmpty())
			MathNode.setAttribute(beans_param, MathNode.parseDefault(value0,true), cle);
	}
	return beans_param;
}

/** Builds a two-column table of the parameters set in the given block, or null if none is set. */
public static MathNode buildParamSummary(EditorBlock edit, MathNode beans_choixetatparam) {
		MathNode list = CalcResolver.lastValue;
		MathNode line, line0;
		MathNode l3 = MathNode.parseWrapped(null, "%param ", true, true, "", LayoutBlock.narrowPage);
		MathNode valueHeader = LayoutBlock.wrapNode(MathNode.parseParagraph(null,Translator.translateText(edit.rootElement, "valeur")+" ",true, true, "", LayoutBlock.narrowPage),LayoutBlock.narrowPage,false);
		line = FormulaParser.build(LabelKeys.labelMatrixLi, null,new Cell(l3,valueHeader),"");
		line0 = new Cell(line);
		for(; list != null; list = Cell.cdr(list)) {
		MathNode cle = Cell.car(list); // current parameter
		String s = MathNode.toTrimmedString(cle);
		// value set for the parameter
		MathNode label10 = MathNode.getAttributeNode(beans_choixetatparam,(Object)cle);
		if (label10 == null)
			continue;
		l3 = MathNode.parseWrapped(null, "%" + s + " ", true, true, "", LayoutBlock.narrowPage);
		MathNode whatValue = MathNode.parseWrapped(null, MathNode.toTrimmedString(label10)+" ", true, true, "", LayoutBlock.narrowPage);
		line = FormulaParser.build(LabelKeys.labelMatrixLi, null,new Cell(l3,whatValue),"");
		// Rows are prepended and the list is reversed at the end, so the header comes first and
		// parameters keep their order. For example, header, p1, p2 is built as (p2 p1 header).
		line0 = Cell.cons(line, line0);
		}
		if (Cell.length(line0) == 1)
			return null; // only the header row
		line = FormulaParser.build(LabelKeys.labelArray, null,Cell.reverse(line0),"");
	return line;
}


/**
 * Sets each parameter that has no value in the block, from the value of its
 * former name ("ancien") if there is one, else from its default value.
 */
public static void initParamDefaults(MathNode root_block_param) {
	MathNode defaut = Symbol.ofEscaped("ancien");
	for (MathNode l1 = CalcResolver.lastValue; l1 != null; l1 = Cell.cdr(l1)) {
		MathNode cle = Cell.car(l1);
		MathNode value = MathNode.getAttributeNode(root_block_param, (Object)cle);
		// A missing value or labelFree counts as unset.
		if (value != null && value != LabelKeys.labelFree)
			continue; // no need to initialize if values is already there	
		// first, the value stored under the parameter's former name
		MathNode shortName = MathNode.getAttributeNode(cle, (Object) defaut);
		// The former name is read from the parameter's ancien attribute. Its value must itself be
		// set; otherwise findValueDefault supplies one.
		value = (shortName != null) ? MathNode.getAttributeNode(root_block_param, (Object) shortName) : null;
		// if nothing was found
		if (value == null || value == LabelKeys.labelFree) {
			value = CalcResolver.findValueDefault(cle);
			}
		// Only unset parameters reach this point, because set ones were skipped above.
		MathNode.setAttribute(root_block_param, value, cle);
	}
}

/** Copies the saved custom values of the calculation parameters into the application parameter block. */
public static void copyParamsFromDoc(EditorBlock core) {
	// Values go from the custom settings entry into the labelOption block. Nothing happens when
	// there is no custom entry.
	MathNode sourceParams = MathNode.getAttributeNode(core.rootElement, (Object) LabelKeys.labelOption);
	MathNode targetParams = AppFiles.getCustomEntry(core.rootElement);
	if (targetParams == null)
		return; 

	for (MathNode l1 = CalcResolver.lastValue; l1 != null; l1 = Cell.cdr(l1)) {
		MathNode param = Cell.car(l1);
		if (MathNode.getAttributeNode(param, (Object) LabelKeys.labelParameter) != CachedNumber.sharedNodeC3)
			continue;
		MathNode val0 = MathNode.getAttributeNode(targetParams, (Object) param);
		// Only C3 parameters with a set value (not null and not labelFree) are copied. The others
		// keep their current value.
		if (val0 == null || val0 == LabelKeys.labelFree)
			continue;
		MathNode.setAttribute(sourceParams, val0, param);
	}
}
}
