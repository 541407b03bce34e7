package app.layout;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.quiz.report.QuizReportBuilder;
import app.text.Log;
import app.text.StringUtils;
import java.awt.Image;

/*
 * Builds formula nodes from an operator, its flags and its operands, reads
 * text runs and bracket characters, and creates the empty placeholder nodes.
 */
public abstract class FormulaParser extends Value {
	public static char separator = '¶';
	private MathNode head;
	protected int depth;
	/**
	 * Returns the node unchanged unless head is in sort mode and is neither labelNat nor labelDec.
	 * Otherwise it wraps the operands accepted by canApplyRule in bold parentheses, in place. For
	 * multiplication it also rebuilds the sign list between operands. Operators with at most two
	 * operands stop after n operands, even if the tree is longer.
	 */
	private static MathNode applyOperator (MathNode head,MathNode flags, MathNode tree) {
		if (MathNode.getAttributeNode(head,LabelKeys.labelSort) == LabelKeys.labelSortMode
				&& head != LabelKeys.labelNat && head != LabelKeys.labelDec)
			;
		else
			return new Cell(head,flags,tree);
		MathNode rest = Cell.second(flags);
		MathNode sl = null;
		int i = 0;
		int n = getOperandCount(head);
		MathNode s = tree;
		MathNode elem = null;
		MathNode juxt = null;
		MathNode prev = null;
		boolean isMul = head == LabelKeys.labelMultiply;
		while (s != null) {
			juxt = prev;
			MathNode cur = Cell.car(s),c;
			prev = cur;
			elem = stripGroups(cur);
			// With one or two operands, the last operand gets no right neighbour, so canApplyRule
			// sees null there.
			MathNode ni = n <= 2&&i == n - 1 ? null : Cell.second(s);
			if(ni!=null)ni=stripGroups(ni);
			if (canApplyRule(head, i, juxt, elem, ni)) {
				elem = build(LabelKeys.labelParenthesis, null, new Cell(cur),
				StyleCodes.boldCode(cur.getText()));
				Cell.setCar(s, elem);
			}
			
			if(isMul){
				// Each operand consumes one sign from the second item of the flags, which keeps
				// signs aligned with operands. The first operand never gets a cross because juxt
				// is still null.
				c= Cell.car(rest);
				// two digit runs side by side get an explicit multiplication sign
				if(c==null&&juxt!=null){
					MathNode k1= findLastOperator(juxt);
					MathNode k2= findFirstBinary(elem);
					if(k1 instanceof MathUtils && k1.getLeft()==LabelKeys.labelDigit
									&& k2 instanceof MathUtils && k2.getLeft()==LabelKeys.labelDigit)
						c=LabelKeys.labelCross;
				}
				sl = Cell.cons(c, sl);
				rest = Cell.cdr(rest);
			}
			
			s = Cell.cdr(s);
			i++;
			if (n <= 2&&i >= n)
				s = null;
		}
			
		// The collected signs replace item 1 of the flags. Without flags, a new info list is
		// started.
		if(isMul){
			MathNode fl = flags==null ? new Cell(LabelKeys.labelInfo) : Cell.copy(flags);
			flags = Cell.setAt(fl, 1, Cell.reverse(sl));
		}
		return new Cell(head, flags, tree);
	}
	/**
	 * Wraps every item that is not already a paragraph in a paragraph, in place.
	 */
	private static void wrapSiblings (MathNode head,MathNode flags,String id) {
		MathNode s=head;
		while(s!=null){
			MathNode cur = Cell.car(s);
			if(cur.getLeft()== LabelKeys.labelParagraph){
				s=Cell.cdr(s);
				continue;
			}
			Cell.setCar(s, build(LabelKeys.labelParagraph,flags,new Cell(cur),id));
			s=Cell.cdr(s);
		}
	}

	/**
	 * Returns one node per name in op's field list, in that order. A missing field gets a default
	 * argument, and operands matching no field are dropped.
	 */
	private static MathNode expandArgs (MathNode op,MathNode flags,MathNode raw,String file) {
		MathNode list= getAttributeNode(op, LabelKeys.labelFields);
		MathNode result=null;
		while(list!=null){
			MathNode head = Cell.car(list);
			MathNode cur = findChildWithHead(raw, head);
			if(cur==null){
				cur= build(head,flags,new Cell(LayoutBlock.defaultArgument(flags,file)),file);
			}
			result= Cell.append2(result,cur);
			list= Cell.cdr(list);
		}
		return result;
	}

	/**
	 * An operator taking several operands, applied to a single one, yields that operand itself.
	 */
	public static MathNode create (MathNode operator, MathNode flags, MathNode tree,String id) {
		if(getOperandCount(operator) > 1&&Cell.length(tree)==1)return Cell.car(tree);
		return build(operator, flags, tree,id);
	}

	/**
	 * Moves the index and exponent of the first operand's leftmost power or index up to op.
	 * Returns operator, body, index, exponent, with an empty node for a missing script. Returns
	 * null when nothing applies. Recurses down the first operand, and any exception gives null.
	 */
	private static MathNode liftScripts (MathNode op, MathNode tree) {
		try {
			if(MathNode.getAttributeNode(op, LabelKeys.labelNoIndex)== LabelKeys.labelTrue
							&&MathNode.getAttributeNode(op, LabelKeys.labelNoExponent)== LabelKeys.labelTrue)return null;
			MathNode first = Cell.car(tree);
			MathNode fo = first.getLeft();
			if(getOperandCount(fo)<1)return null;
			if(getLeftSpacing(first) > getLeftSpacing(LabelKeys.labelMultiply))return null;
			MathNode nl = first.getParent(),fl1 = first.getRight(),fl2 = getFirstChild(first);
			MathNode fo2 = fl2.getLeft();
			if(getOperandCount(fo)>1
							&&(fo2== LabelKeys.labelPower||fo2== LabelKeys.labelIndex||fo2== LabelKeys.labelIndexExponent)
							&&isWrapper(getFirstChild(fl2))
			){
				MathNode fl3 = emptyNode();
				MathNode fl4=fl3;
				if(fo2== LabelKeys.labelPower)fl4 =getNthChild(fl2, 1);
				else if(fo2== LabelKeys.labelIndex)fl3 =getNthChild(fl2, 1);
				else if(fo2== LabelKeys.labelIndexExponent){
					fl3 =getNthChild(fl2, 1);
					fl4 =getNthChild(fl2, 2);
				}
				MathNode rest = fo== LabelKeys.labelMultiply? Cell.cdr(fl1)
				: null,nl2,fl5;
				// With exactly two items, the remaining one stands alone instead of being rebuilt
				// under fo.
				if(Cell.length(nl)==2)fl5=Cell.second(nl);
				else fl5 = build(fo, rest, Cell.cdr(nl), first.getText());
				nl2 = new Cell(op,fl5,fl3,fl4);
				return nl2;
			}

			MathNode sub = liftScripts(op, nl);
			if(sub==null)return null;
			MathNode nl2 = build(fo, first.getRight(), Cell.cons(Cell.second(sub),Cell.cdr(nl)), first.getText());
			MathNode fl6 = Cell.listOf3(op, nl2, Cell.afterSecond(sub));
			return fl6;
		} catch (Exception oe) {
		}
		return null;
	}

	public static MathNode build (MathNode v1, MathNode v2, MathNode v3,String text) {
				if(v3!=null&&!(v3 instanceof Cell))v3=new Cell(v3);
				return finishBuild(v1,v2,v3,text,false);
	}
	public static MathNode buildWith (MathNode v1, MathNode v2, MathNode v3,String text) {
				if(v3!=null&&!(v3 instanceof Cell))v3=new Cell(v3);
				return finishBuild(v1, v2, v3, text,false);
	}
	public static MathNode buildChecked (MathNode fl1, MathNode fl2, MathNode tree,String text) {
		return finishBuild(fl1, fl2, tree, text,true);
	}
	/**
	 * Order matters here. Pseudo and compare substitution, script lifting, flattening and field
	 * expansion all change the operator or operands before applyOperator and the power/index merge
	 * read them.
	 */
	private static MathNode finishBuild(MathNode fl1, MathNode fl2, MathNode fl3, String text, boolean checkSeps){
		// Flags are always kept as a list headed by labelInfo.
		if(fl2 instanceof Cell&&Cell.car(fl2)!=LabelKeys.labelInfo) fl2=new Cell(LabelKeys.labelInfo,fl2);
		MathNode nextFlag=null,nl2,nl=null;
		nl=getAttributeNode(fl1,LabelKeys.labelPseudoOf);
		if(nl!=null){
			fl1=nl;
		}
		nl=MathNode.getAttributeNode(fl1,LabelKeys.labelInstanceOf);
		// An operator that is an instance of compare becomes labelCompare, with the original
		// operator kept in its flags.
		if(nl==LabelKeys.labelCompare){
			fl2=new Cell(LabelKeys.labelInfo,new Cell(null,fl1));
			fl1=LabelKeys.labelCompare;
		}
		nl=null;
		if(AppConfig.isDateChecked&&getOperandCount(fl1)==1
						&&MathNode.getAttributeNode(fl1,LabelKeys.labelSort)== LabelKeys.labelSortMode){
			//on déplace les indices à l'intérieur
			nextFlag=liftScripts(fl1,fl3);
		}
		if(nextFlag!=null){
			fl1=Cell.car(nextFlag);
			fl3=Cell.cdr(nextFlag);
		}
		// flatten operands that are themselves this operator
		if((checkSeps&&MathNode.getAttributeNode(fl1,LabelKeys.labelAssociative)!=null)
						||fl1==LabelKeys.labelSemicolon||fl1==LabelKeys.labelComma
						)fl3= filterByType(fl1,fl3);

		if(getAttributeNode(fl1,LabelKeys.labelFields)!=null)fl3=expandArgs(fl1,fl2,fl3,text);

		// Runs whose first item is a plain symbol skip applyOperator.
		if(!(Cell.car(fl3) instanceof Symbol)){
			nextFlag=applyOperator(fl1,fl2,fl3);
			fl1= Cell.car(nextFlag);
			fl2= Cell.second(nextFlag);
			fl3= Cell.third(nextFlag);
		}

		// A power over an index, or an index over a power, merges into one index-exponent node
		// with operands base, index, exponent. The script added last is shrunk.
		if(fl1== LabelKeys.labelPower){
			nl=Cell.car(fl3);
			if(nl.getLeft()== LabelKeys.labelIndex){
				fl1= LabelKeys.labelIndexExponent;
				MathNode sh = StyleCodes.shrinkStyle(Cell.second(fl3));
				fl3=new Cell(getFirstChild(nl),getNthChild(nl, 1),sh);
			}
		}else if(fl1== LabelKeys.labelIndex){
			nl=Cell.car(fl3);
			if(nl.getLeft()== LabelKeys.labelPower){
				fl1= LabelKeys.labelIndexExponent;
				MathNode sh = StyleCodes.shrinkStyle(Cell.second(fl3));
				fl3=new Cell(getFirstChild(nl),sh,getNthChild(nl, 1));
			}
		}else if(fl1== LabelKeys.labelTuple){
			fl1= LabelKeys.labelParenthesis;
			if(Cell.cdr(fl3)!=null)fl3=new Cell(buildNode(LabelKeys.labelComma,null,fl3,text));
		}
		
		// For arity 1 or 2, the two slots right after the operands hold the index and the
		// exponent, in the layout liftScripts produces: operator, body, index, exponent.
		int nOp= CachedNumber.countOf(getAttributeNode(fl1,LabelKeys.labelArity));
		if(nOp==1||nOp==2){
			nl= Cell.nth(fl3,nOp);
			nl2=Cell.nth(fl3,nOp+1);
			boolean f=false;
			
			if(!isNullOrNeutral(nl)&&getAttributeNode(fl1,LabelKeys.labelNoIndex)!=null){
				nl=null;
				f=true;
			}
			if(nl2!=null&&getAttributeNode(fl1,LabelKeys.labelNoExponent)!=null){
				nl2=null;
				f=true;
			}
			
			// If the index was dropped but the exponent kept, an empty node fills the index slot
			// so the exponent stays at position nOp+1.
			if(f){
				if(nl==null&&nl2!=null)nl=emptyNode();
				fl3=Cell.takeFirst(fl3, nOp);
				if(nl!=null)Cell.setAt(fl3, nOp, nl);
				if(nl2!=null)Cell.setAt(fl3, nOp+1, nl2);
			}
		}
		nextFlag=MathNode.getAttributeNode(fl1,LabelKeys.labelOpenUnary);
		if(isCompoundOperator(fl1))MathLayoutBuilder.placeRows(fl1,fl3);
		else if(fl1== LabelKeys.labelMatrixLi)MathLayoutBuilder.equalizeWidths(fl3);
		else if(nextFlag== LabelKeys.labelVertBar)fl2= SymbolBox.parsedBox(text);
		else if(getAttributeNode(fl1,LabelKeys.labelFields)!=null)LayoutBlock.applyOperator(fl1, fl2, fl3);
		else if(fl1== LabelKeys.labelSection)wrapSiblings(fl3,fl2,text);
		if(fl1== LabelKeys.labelWord||fl1== LabelKeys.labelBlank||fl1== LabelKeys.labelParagraph)
			text=toText(text,fl3);
		nl=buildNode(fl1,fl2,fl3,text);
		
		// Only a node whose operator has lignesDyn and whose flags are null skips this block.
		// Every other node returns here, unless the date check is on and its unknown attribute
		// equals sentinelB. Such a node is wrapped in red and still goes through
		// applyDynLineStates.
		if(MathNode.getAttributeNode(fl1,Symbol.ofEscaped("lignesDyn"))==null||fl2!=null){
			if(!AppConfig.isDateChecked||MathNode.getAttributeNode(fl1, LabelKeys.labelUnknown)!= CachedNumber.sentinelB)return nl;
			nl=buildNode(LabelKeys.labelRed,null,new Cell(nl),text);
		}
		return QuizReportBuilder.applyDynLineStates(null,nl,-1);
	}
	private static String toText (String id,MathNode fl) {
		String currentId = StyleCodes.normalizeCode(Cell.car(fl).getText());
		return StyleCodes.combineCodes(currentId,id);
	}
	/**
	 * Splices the children of any operand whose operator is type into the list, one level deep:
	 * comma(a, comma(b,c), d) gives a, b, c, d. Returns tree itself when no operand matches.
	 */
	public static MathNode filterByType (MathNode type, MathNode tree) {
		MathNode sl=tree;
		boolean v = false;
		MathNode nl;
		while(sl!=null){
			nl=Cell.car(sl);
			if(nl.getLeft()== type){
				v=true;
				break;
			}
			sl=Cell.cdr(sl);
		}
		if(!v)return tree;
		MathNode nl2=null;
		while(tree!=null){
			nl=Cell.car(tree);
			if(nl.getLeft()== type){
				for(MathNode s=nl.getParent();s!=null;s=Cell.cdr(s))
					nl2=Cell.cons(Cell.car(s), nl2);
			}else nl2=Cell.cons(nl, nl2);
			tree=Cell.cdr(tree);
		}
		return Cell.reverse(nl2);
	}
	/**
	 * Creates the node and marks it simple or complex. Then it copies each operand's with-flags
	 * up, keeps the largest limit priority and merges all images.
	 */
	public static MathNode buildNode (MathNode fl1, MathNode fl2,MathNode fl3,String id) {
		MathNode nl,nl2,fl4=getAttributeNode(fl1,LabelKeys.labelPseudoOf);
		if(fl4!=null){
			Log.logError("representeTQ, encore pseudo ici");
			fl1=fl4;
		}
		MathNode unite= createExpression(fl1,fl2,fl3,id);
		if(unite==null)Log.logError("representeTQ, creationExpress a produit null");
		
		if(unite instanceof SymbolBox) setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelSimple);
		else if(unite instanceof MathUtils){
			if(getAttributeNode(fl1,LabelKeys.labelAlwaysComplex)!=null)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelComplex);
			else{
				MathNode p=unite.getParent();
				boolean ok2=false;
				while(p!=null){
					nl=Cell.car(p);
					if(getAttributeNode(nl,LabelKeys.labelComplex)!=null)ok2=true;
					p=Cell.cdr(p);
				}
				if(ok2)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelComplex);
				else setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelSimple);
			}
		}else if(unite instanceof LayoutBlock)((FormulaParser)unite).initialize("");

		boolean hasCompoundOperator=isCompoundOperator(fl1);
		boolean hasFormula=isPowerOperator(fl1);
		boolean hasAppliedLayout = fl1== LabelKeys.labelParagraph;
		boolean hasConstraint = getAttributeNode(fl1,LabelKeys.labelRow)!=null;
		boolean hasInequality = getAttributeNode(fl1,LabelKeys.labelRow)== LabelKeys.labelRow;
		boolean hasDefinition = getAttributeNode(fl1,LabelKeys.labelHeader)!=null;
		boolean fl100 = getAttributeNode(fl1,LabelKeys.labelMathMlImage)!=null;
		int priority=operatorPriority(fl1,fl3);
		boolean hasInitialValue = fl1== LabelKeys.labelBefore;
		boolean hasTrueAnswer=fl1== LabelKeys.labelBehind;
		boolean index=isMultiplicativeOperator(fl1)||(unite instanceof LayoutBlock&&Cell.third(fl2)!=null);
		MathNode images=null;
		if(fl1== LabelKeys.labelImage)images=null;
		// collect the flags and images of all operands
		while(fl3!=null){
			nl=Cell.car(fl3);
			nl2=getAttributeNode(nl,LabelKeys.labelWithTable);
			if(nl2!=null)hasCompoundOperator=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithArray);
			if(nl2!=null)hasFormula=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithParagraph);
			if(nl2!=null)hasAppliedLayout=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithAnswer);
			if(nl2!=null)hasConstraint=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithTrueAnswer);
			if(nl2!=null)hasInequality=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithHeader);
			if(nl2!=null)hasDefinition=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelMathMlImage);
			if(nl2!=null)fl100=true;
			
			priority=Math.max(priority, MathNode.getAttributeIntOr(nl,LabelKeys.labelWithLimit,0));
			nl2=getAttributeNode(nl,LabelKeys.labelWithIndeterminate);
			if(nl2!=null)hasInitialValue=true;
			nl2=getAttributeNode(nl,LabelKeys.labelWithUndefined);
			if(nl2!=null)hasTrueAnswer=true;
			nl2=getAttributeNode(nl,LabelKeys.labelAdjust);
			if(nl2!=null)index=true;
			
			if(nl instanceof ImageElement)nl2=new Cell(nl);
			else {
				nl2=getAttributeNode(nl,LabelKeys.labelImage);
			}
			while(nl2!=null){
				images=Cell.insert(images,Cell.car(nl2));
				nl2=Cell.cdr(nl2);
			}
			fl3=Cell.cdr(fl3);
		}
		if(hasCompoundOperator)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithTable);
		if(hasFormula)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithArray);
		if(hasAppliedLayout)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithParagraph);
		if(hasConstraint)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithAnswer);
		if(hasInequality)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithTrueAnswer);
		if(hasDefinition)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithHeader);
		if(fl100)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelMathMlImage);
		if(priority>0)setAttributeAt(unite, priority,LabelKeys.labelWithLimit);
		if(hasInitialValue)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelWithIndeterminate);
		if(hasTrueAnswer)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelWithUndefined);
		if(index)setAttribute(unite,LabelKeys.labelTrue,LabelKeys.labelAdjust);
		if(images!=null)setAttribute(unite, images, LabelKeys.labelImage);
		return unite;
	}
	public static MathNode placeholder(String id){
		return build(LabelKeys.labelVar,null,new Cell(LabelKeys.labelQuestion),id);
	}
	public static MathNode flaggedPlaceholder(String id){
		return build(LabelKeys.labelVar,CachedNumber.sharedNodeA3,new Cell(LabelKeys.labelQuestion),id);
	}
	/**
	 * All placeholders are a var over a question mark and differ only in flags and text.
	 */
	public static MathNode emptyNode(){
		return build(LabelKeys.labelVar,CachedNumber.sharedNodeR2,new Cell(LabelKeys.labelQuestion),"");
	}
	public static MathNode altEmptyNode(){
		return build(LabelKeys.labelVar,
						CachedNumber.sharedNodeS,new Cell(LabelKeys.labelQuestion),"");
	}
	/**
	 * readme[0] is the read cursor, updated in place. One leading separator is skipped, and the
	 * reference runs to '}', a space or the end. An unknown reference gets a new image element
	 * without an image. Returns null at the end of the text.
	 */
	protected static MathNode parseCommand (EditorBlock ct, StringBuffer tm, int[] readme) {
		int j = readme[0], leng = tm.length();
		if(j < leng && tm.charAt(j) == separator){
			j++;
			readme[0]++;
		}
		LayoutBlock.skipWord(tm, readme);
		if(j >= leng)return null;
		char sep = tm.charAt(j);
		while(j < leng && sep != '}' && sep != ' '){
			j++;
			if(j < leng) sep = tm.charAt(j);
		}
		String src = tm.substring(readme[0], j);
		readme[0] = j;
		MathNode mn = ImageElement.findByReference(ct, src);
		if(mn == null) mn = ImageElement.forReference(ct, src,
						(Image)null);
		return build(LabelKeys.labelImage, null, new Cell(mn), "");
	}
	/**
	 * Reads characters into one run, and cas selects the rule. 'N' takes only digits. 'M' stops at
	 * a space or quote. 'T' stops at a quote, which is consumed, or at '}'. 'B' takes only spaces,
	 * and any other case builds a word. A backslash exempts the next character from the bracket
	 * and stop tests. Returns null if nothing was read.
	 */
	protected static MathNode parseRepeat (char cas, StringBuffer tm, int[] readme,
				boolean hasPrefix, MathNode[] cell) {
		MathNode psl = null, nl2, nl;
		int leng = tm.length();
		int code = 0;
		String id = "";
		StyleCodes.getCodeText(Cell.car(cell[0]));
		for(;;){
			boolean hasPrefixFic = false;
			// An escape mark flags the previous character with MarkAfter. At the start of the run,
			// it flags the next character with MarkBefore instead.
			if(LayoutBlock.permuteDigits(tm, readme[0])){
				if(psl != null)
					psl = Cell.cons(TreeCursorEdit.cursorOf(LabelKeys.labelMarkAfter, Cell.car(psl))
									, Cell.cdr(psl));
				else hasPrefixFic = true;

				readme[0] += StringUtils.ESCAPE_MARK.length();
			}
			if(readme[0] >= leng) break;
			code = 0;
			if(tm.charAt(readme[0]) == '\\'){
				readme[0]++;
				code = 1;
				if(readme[0] >= leng) break;
			}
			char fj = tm.charAt(readme[0]);
			if(cas == 'N'){
				if(fj < '0' || fj > '9') break;
			}
			if(code == 0 && fj == '['){
				LayoutBlock.readGroup(tm, readme, cell);

				continue;
			}
			// ']' pops the style stack but never below its last entry.
			if(code == 0 && fj == ']'){
				readme[0]++;
				nl = Cell.cdr(cell[0]);
				if(nl != null) cell[0] = nl;
				continue;
			}
			if(code == 0 && cas == 'M' && (fj == ' ' || fj == '"')) break;
			if(code == 0 && cas == 'T' && (fj == '"' || fj == '}')){
				if(fj == '"') readme[0]++;
				break;
			}
			if(cas == 'B' && fj != ' ') break;
			nl2 = new Cell(Symbol.of(tm.substring(readme[0], readme[0] + 1)));
			String rep = StyleCodes.getCodeText(Cell.car(cell[0]));
			if(cas == 'N'){
				nl = build(LabelKeys.labelDigit, null, nl2, rep);
			}
			else{
				nl = build(LabelKeys.labelLetter, null, nl2, rep);
			}
			if(
							hasPrefixFic
			) nl = TreeCursorEdit.cursorOf(LabelKeys.labelMarkBefore, nl);
			psl = Cell.cons(nl, psl);
			readme[0]++;
		}
		// When the loop stops on a character read after a backslash, the cursor moves back onto
		// the backslash.
		if(code != 0) readme[0]--;
		if(psl == null) return null;
		nl = Cell.reverse(psl);
		if(cas == 'N'){
			nl2 = build(LabelKeys.labelNat, null, nl, id);
		}
		else if(cas == 'B')
			nl2 = build(LabelKeys.labelBlank, null, nl, id);
		else if(cas == 'T')
			nl2 = build(LabelKeys.labelMText, null, nl, id);
		else nl2 = build(LabelKeys.labelWord, null, nl, id);
		return nl2;
	}
	/**
	 * Returns the text from '!' through the next '!' inclusive and advances the cursor. If a quote
	 * or the end comes first, it returns "" and leaves the cursor. "!ab!c" at 0 gives "!ab!" and
	 * cursor 4.
	 */
	public static String readDelimited (StringBuffer tm, int[] readme) {
		int j, leng = tm.length(), svUn = readme[0];
		j = readme[0];
		if(j < leng && tm.charAt(j) == '!'){
			j++;
			while(j < leng && !isDelimiter(tm.charAt(j))){
				j++;
			}
			if(j < leng && tm.charAt(j) == '!'){
				j++;
				readme[0] = j;
				return tm.substring(svUn, j);
			}
		}
		return "";
	}
	private static boolean isDelimiter (char car) {
		return car == '!' || car == '"';
	}
	private static boolean isOpeningBracket (char car) {
		return car == '(' || car == '{' || car == '[';
	}
	public static boolean isClosingBracket (char car) {
		return car == ')' || car == '}' || car == ']';
	}
	private static MathNode bracketSymbol (StringBuffer tm, int j) {
		char sep = tm.charAt(j);
		if(sep == '(' || sep == ')') return LabelKeys.labelParenthesis;
		if(sep == '{' || sep == '}') return LabelKeys.labelBrace;
		if(sep == '[' || sep == ']') return LabelKeys.labelBracket;
		return null;
	}

	/**
	 * With the date check on, square brackets get separate opening and closing labels.
	 */
	private static MathNode bracketSymbolExt (StringBuffer tm, int j) {
		char sep = tm.charAt(j);
		if(sep == '(' || sep == ')') return LabelKeys.labelParenthesis;
		if(sep == '{' || sep == '}') return LabelKeys.labelBrace;
		if(AppConfig.isDateChecked && sep == '[') return LabelKeys.labelOpeningBracket;
		if(AppConfig.isDateChecked && sep == ']') return LabelKeys.labelClosingBracket;
		if(sep == '[' || sep == ']') return LabelKeys.labelBracket;
		return null;
	}
}
