package app.layout;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.text.StringUtils;

public abstract class FormulaParser extends Value {

   /**
    * This character replaces spaces inside groups and also ends a group name.
    */
   public static char separator = '\u00b6';
   protected int depth;
   protected MathNode currentExpression;
   protected static MathNode parseExpression
   (EditorBlock editor, StringBuffer buffer,
      int[] position, boolean groupMode, String text,
      boolean texMode, MathNode terminator)
      throws LayoutException
   {
      // determine le mode associe a la ligne a parser
      boolean isLatex;
      isLatex = StyleAttrs.attrValue(text,"styleT").equals("T");
      String symbolSet = StyleCodes.getSuffix(text);
      String decodedSyntax = StyleCodes.plainCode(StyleCodes.normalizeCode(text));
      if (symbolSet.length()>0) decodedSyntax = decodedSyntax + "%" + symbolSet;
      // One-element arrays act as mutable references shared with the helpers, which push and pop
      // through them.
      MathNode[] ops = new MathNode[1]; // pile des operateurs
      MathNode[] args = new MathNode[1]; // pile des arguments
      MathNode[] imode = new MathNode[1]; // indicateur de mode
      String[] curSyntax = new String[1];
      curSyntax[0] = symbolSet;
      MathNode[] curNodes = new MathNode[1];
      int[] pi = new int[3];
      // vrai tant que la balise <math> ouvrante n'a pas ete rencontree
      boolean awaitingMathTag = true;
      boolean lastOp = false;
      imode[0] = LabelKeys.labelStart;
      ops[0] = Cons.cons(LabelKeys.labelStartMark, ops[0]);
      // The argument stack starts with the line's syntax code between '!' marks.
      args[0] = Cons.cons(Symbol.of("!"+decodedSyntax+"!"), args[0]);
      int ns = buffer.length();

      // Several branches rewrite the buffer in place and continue without advancing, so the
      // rewritten text is scanned again on the next pass. A branch that neither advances nor
      // rewrites would loop forever, and ns must be refreshed after every insert or delete.
      while (position[0] < ns) {
         char cc = buffer.charAt(position[0]);
         char nc = peekNextChar(buffer,position[0]);

         if (cc==' ') { // s'il y a un espace ...
            boolean invis = !AppConfig.isDateChecked
             && isInsideGroup(ops,groupMode) && prevNonSpace(buffer,position[0])!=separator
             && nextNonSpace(buffer,position[0])!='}';
            if (invis) {
               // ajouter un separateur invisible qui simule l'espace
               buffer.setCharAt(position[0],separator);
               // Position is not advanced here, so the separator now at this index is handled by
               // the separator branch on the next pass.
               continue;
            }
            position[0]++;
            continue;
         }

         // A decimal point becomes a middle dot, which is read again at the same position.
         if (!AppConfig.isDateChecked && cc=='.') {
            // remplacer le point decimal par un point median :
            buffer.setCharAt(position[0],'\u00b7');
            continue;
         }

         // Superscript two and three become explicit powers. For example "x²" turns into "x^[2]",
         // which grows the buffer by three characters, and the '^' is then read at the same
         // position.
         if (cc==178 || cc==179) {
            // exposant 2 ou 3 : remplace par ^[2] ou ^[3]
            int j = position[0];
            buffer.setCharAt(j,'^'); j++;
            buffer.insert( j , '[' ); j++;
            buffer.insert( j , cc==178 ? '2' : '3' ); j++;
            buffer.insert( j , ']' );
            ns = buffer.length();
            continue;
         }

         // In this mode "|" becomes "\abs " and "\|" becomes "\norm ", each growing the buffer by
         // four. Both bars of "|x|" are rewritten, and the backslash is then read as a control
         // sequence.
         if (AppConfig.isDateChecked && (cc=='|' || cc=='\\' && nc=='|')) {
            int j = position[0];
            buffer.setCharAt(j,'\\'); j++;
            if (cc == '|')
               buffer.insert( j , "abs " ); 
            else {
               buffer.deleteCharAt(j);
               buffer.insert( j , "norm " ); 
            }
            ns = buffer.length();
            continue;
         }

         if (cc == '<') {
            MathNode tag = LayoutBlock.parseTag(buffer,position[0],pi);
            if (tag != null) {
               // An opening <math> after the first one, or a section tag, starts a sub-block that
               // is parsed recursively. Its result enters as an ordinary operand.
               if ((tag==LabelKeys.labelMath && !awaitingMathTag || tag==LabelKeys.labelSection) && pi[2]==0) {
                  Cons termSym;
                  if (tag == LabelKeys.labelMath)
                     termSym = null;
                  else
                     termSym = new Cons(250, 65, 1);
                  MathNode block = LayoutBlock.parseBlock(editor,buffer,
                     position,groupMode,curSyntax[0], texMode, termSym);
                  ns = buffer.length();
                  processOperand(block, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
                  continue;
               } 
               // The first opening <math> is only skipped, and the matching closing tag ends the
               // loop with position just past it.
               if (tag == LabelKeys.labelMath) {
                  // position sur le premier caractere suivant la balise
                  position[0] = pi[0]+1;
                  if (pi[2]==0 && awaitingMathTag) {
                     awaitingMathTag = false;
                     continue;
                  }
                  if (pi[2]==1 && !awaitingMathTag) break;
               }
               // Any other recognised tag stops the parse, leaving position on its '<' unless it
               // was a math tag.
               imode[0] = LabelKeys.labelArgument;
               break;
            }
         }

         if (AppConfig.isDateChecked) {
            MathNode cur = findPrecedingOperand(ops[0]);
            // lastOp is recomputed on each pass, and only in this mode. It decides below whether
            // '[' and ']' open a bracket.
            lastOp = (cur == LabelKeys.labelClosingBracket || cur == LabelKeys.labelOpeningBracket);
         }

         // The escape mark places the cursor behind the argument just completed, or else before
         // whatever comes next. Its whole length is skipped.
         if (LayoutBlock.permuteDigits(buffer,position[0])) {
            if (imode[0] == LabelKeys.labelArgument) {
               MathNode node = Cons.car(args[0]);
               args[0] = Cons.cdr(args[0]);
               args[0] = Cons.cons(TreeCursorEdit.cursorOf(LabelKeys.labelBehind,node),args[0]);
            } else 
               ops[0] = Cons.cons(LabelKeys.labelBefore,ops[0]);
            position[0] += StringUtils.ESCAPE_MARK.length();
            continue;
         }

         if (cc == '{' && !AppConfig.isDateChecked) {
            parseGroup(editor,buffer,position,groupMode,texMode,ops,args,imode);
            continue;
         }

         if (cc == separator) {
            processSpace(ops, args, imode, groupMode, buffer, position);
            continue;
         }

         if (parseControlSequence(buffer,position,groupMode,texMode,ops,args,imode)) {
            continue;
         }

         if (cc >= '0' && cc <= '9') {
            MathNode cur = topOperator(ops);
            MathNode result;
            // In this mode a digit under a power, an index or a LaTeX block command is taken
            // alone, so "x^23" gives the exponent 2 followed by 3. Elsewhere parseRepeat reads the
            // whole number.
            if (AppConfig.isDateChecked
             && (MathNode.getAttributeNode(cur,LabelKeys.labelCommandLatex) != null && MathNode.getAttributeNode(cur,LabelKeys.labelBlock) != null
             || cur==LabelKeys.labelIndex || cur==LabelKeys.labelPower)) {
               result = MathNode.parseStr(null,buffer.substring(position[0],position[0]+1),false,getDelimitedText(args[0]));
               position[0]++;
            }
            else{
               curNodes[0] = new Cons(findDelimitedNode(args[0]));
               result = parseRepeat('N',buffer,position,groupMode,curNodes);
            }
            processOperand(result, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
            continue;
         }

         if (isOpeningBracket(cc) && (cc!='[' || !lastOp)
          || (AppConfig.isDateChecked && cc==']' && !lastOp)) {

            if (imode[0] == LabelKeys.labelArgument)
               processRelation(ops, args, imode, buffer, position);
            if (AppConfig.isDateChecked) {
               if (cc=='[') ops[0] = Cons.cons(LabelKeys.labelOpeningBracket, ops[0]);
               else if (cc==']') ops[0] = Cons.cons(LabelKeys.labelClosingBracket, ops[0]);
            }

            MathNode node = symbolAt(buffer,position[0]);
            ops[0] = Cons.cons(node,ops[0]);
            imode[0] = LabelKeys.labelStart ;
            skipWord(buffer,position);

            node = AppConfig.isDateChecked ?  null : readSymbol(buffer,position);
            if (node == null)
                node = findDelimitedNode(args[0]);

            args[0] = Cons.cons(node, args[0]) ;
            continue;
         }

         if (!isClosingBracket(cc) && (!AppConfig.isDateChecked || cc!='[' || !lastOp)) {
            // construire un symbole a partir du caractere courant
            String t = getDelimitedText(args[0]);
            // The helpers above may have moved position, so it is checked again before reading.
            if (position[0] < ns) {
               String ch = buffer.substring(position[0],position[0]+1);
               MathNode node;
               if (ch.equals("?"))
                  node = fromString(""); // symbole indetermine
               else if (ch.equals("@"))
                  node = fromStyledString(""); // symbole indetermine
               else {
                  char c0 = ch.charAt(0);
                  // When neither the line nor the current text is in TeX style and notifications
                  // are enabled, lowercase Latin and Greek letters get their style code rewritten.
                  if (!(isLatex) && !StyleAttrs.attrValue(t,"styleT").equals("T"))
                     if (AppConfig.isNotifyEnabled && (c0 >= 'a' && c0 <= 'z'
                      || c0 >= 'α' && c0 <= 'ω')) t = StyleCodes.rewriteCode(t,-1,1,-1);
                  node = build(LabelKeys.labelVar,null,new Cons(Symbol.ofEscaped(ch)),t);
               }
               processOperand(node, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
               position[0]++;
            }
            continue;
         }

         // parenthese fermante
         if (imode[0] != LabelKeys.labelArgument)
            args[0] =
               Cons.cons(fromString(getDelimitedText(args[0])),args[0]);
         // The push just above gives "()" an empty operand, so the reduction still finds one.
         MathNode node = bracketSymbolExt(buffer,position[0]);

         imode[0] = LabelKeys.labelArgument;
         reduceStack(ops, args, imode, node, buffer, position,false);

         // When the two topmost operators are both powers or both indices, a second reduction
         // folds them as well.
         node = Cons.car(ops[0]);
         if ((node==LabelKeys.labelPower || node==LabelKeys.labelIndex)
            && node == Cons.second(ops[0]))
               reduceStack(ops, args, imode, node, buffer, position, false);
         skipWord(buffer,position);
      }

      // Input that ends after an operator gets an empty operand, so the final reduction always has
      // one.
      if (imode[0] != LabelKeys.labelArgument) args[0] =
         Cons.cons(fromString(getDelimitedText(args[0])),args[0]);

      reduceStack(ops,args,imode,LabelKeys.labelStartMark,buffer,position,false);

      {
         // la pile d'operateurs doit etre vide et
         // la pile d'arguments doit comporter un et un seul element

         String errcss = null;
         // The final reduction must leave no operators and exactly one argument. When both checks
         // fail, the message reports the argument stack.
         if (ops[0] != null)
            errcss = "expression mal terminee (pile d'operateurs non vide) ";
         if (Cons.cdr(args[0]) != null)
            errcss = "expression mal terminee (pile d'arguments avec plusieurs elements) ";

         if (errcss != null)
          throw new LayoutException(errcss+"Top(pileOper)="+
            MathNode.toText(Cons.car(ops[0]),'M',false) + "  "+
            "Top(pileArg)="+MathNode.toText(Cons.car(args[0]),'M',false) );

         MathNode astree = Cons.car(args[0]);
         MathNode cursor = LabelKeys.labelNothing;

         // Only a MathUtils tree is rewritten and gets a cursor on its first child; any other tree
         // is returned with labelNothing.
         if (astree instanceof MathUtils) {
            MathNode rewritten = rewriteTree(astree,LabelKeys.labelOperatorEquivSystem,true);
            cursor = TreeCursorEdit.firstChildCursor(rewritten);
            astree = TreeCursorEdit.wrapSelection(cursor,rewritten);
         }

         return new Cons(astree,cursor);
      }

   }

   /* avance d'un caractere, ou de toute une suite de lettres si le
    * caractere courant est une lettre.
    */
   private static void skipWord (StringBuffer buffer, int[] position) {
      // Precondition: position lies inside the buffer.
      if (!StringUtils.isAsciiLetter(buffer.charAt(position[0])))
         position[0] += 1;
      else
         while (position[0] < buffer.length() && StringUtils.isAsciiLetter(buffer.charAt(position[0])))
            position[0] += 1;
   }

   /**
    * Entries with positive left spacing are skipped, and the entry beneath a bracket marker is
    * returned, or null.
    */
   private static MathNode findPrecedingOperand(MathNode ops) {
      MathNode cur = ops;
      while (cur!=null && getLeftSpacing(Cons.car(cur))>0) cur = Cons.cdr(cur);
      if (cur!=null && Cons.car(cur)==LabelKeys.labelBracket) return Cons.car(Cons.cdr(cur));
      return null;
   }

   private static MathNode findPrecedingOpenParen(MathNode ops) {
      MathNode cur = ops;
      while (cur!=null && getLeftSpacing(Cons.car(cur))>0) cur = Cons.cdr(cur);
      if (cur!=null && Cons.car(cur)==LabelKeys.labelBrace) return Cons.car(Cons.cdr(cur));
      return null;
   }

   public static MathNode parseOperatorAt (StringBuffer buffer, int[] position, boolean delimited) {
      MathNode result = null;
      if (AppConfig.isDateChecked) {
         result = matchOperator(LocaleSettings.latexPositions,buffer,position,false);
         if (result != null) return result ;
      }
      return matchOperator(LocaleSettings.primaryPositions,buffer,position,false);
   }

   protected static MathNode matchOperator
   (MathNode operators, StringBuffer buffer, int[] position, boolean delimited) {
      MathNode match = null;
      // The first entry whose text matches case-insensitively at position wins, so table order
      // decides between overlapping entries. A match moves position past it, and with delimited
      // set any entry without NoBrace is passed over.
      for (MathNode s=operators; s!=null && match==null; s=Cons.cdr(s)) {
         MathNode elt = Cons.car(s);
         MathNode head = Cons.car(elt);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,position[0])) {
            match = Cons.second(elt);
            if (delimited && MathNode.getAttributeNode(match,LabelKeys.labelNoBrace) == null) {
               match = null;
               continue;
            }
            position[0] += ostr.length();
         }
      }
      return match;
   }

   public static MathNode matchOperatorBefore
   (StringBuffer buffer, int[] position, boolean delimited) {
      MathNode match = null;
      for (MathNode s=LocaleSettings.primaryPositions; s!=null && match==null; s=Cons.cdr(s)) {
         MathNode elt = Cons.car(s);
         MathNode head = Cons.car(elt);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         // The text must end at position. With position 5 and a three-letter entry, indices 3 to 5
         // are compared, and a match moves position back to 3.
         int pos = position[0] - ostr.length() + 1;
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            match = Cons.second(elt);
            if (delimited && MathNode.getAttributeNode(match,LabelKeys.labelNoBrace) == null) {
               match = null;
               continue;
            }
            position[0] = pos;
         }
      }
      return match;
   }

   public static MathNode matchSymbolAt
   (StringBuffer buffer, int position, boolean decimal, int argcount,
    boolean afterFunctionSymbol, boolean useSimpleList) {
      MathNode match = null;
      MathNode s=LocaleSettings.languageRoot;
      if (decimal) {
         MathNode head = LocaleSettings.decimalSeparator;
         String ostr = MathNode.toText(head,'0',false);
         int pos = position - ostr.length() + 1;
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            // np stays 2 when no digit precedes the separator or when the digits follow a braced
            // dec marker; otherwise it becomes 8.
            int np = 2;
            int i;
            for (i=pos-1; i>=0 && Character.isDigit(buffer.charAt(i)); i--) {}
            if (!(i>=position-1 || i>=0 && isBracedAt(buffer,i))) np = 8;
            match = new Cons(new Cons(head,Symbol.of("{dec}"),
               LabelKeys.labelDec,CachedNumber.intern(np),head,LabelKeys.labelDec,LabelKeys.labelExpression));
         }
      }
      for (; s!=null; s=Cons.cdr(s)) {
         MathNode elt = Cons.car(s);
         MathNode head = Cons.car(elt);
         MathNode rec = Cons.nth(elt,5);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         int olen = ostr.length();
         int pos = position - olen + 1;
         boolean valid = false;
         // Entries starting with a backslash never match here, except the double backslash.
         if (ostr.charAt(0)==92 && !ostr.equals("\\\\")) valid = false;
         else if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            // An owner entry preceded by a letter is part of a longer word and is rejected.
            if (MathNode.getAttributeNode(rec,LabelKeys.labelOwner) != null && pos-1>=0 && Character.isLetter(buffer.charAt(pos-1))) valid = false;
            else if (decimal || !useSimpleList) valid = true;
            else if (argcount - olen + 1 > 4) valid = false;
            else if (olen==1) {
               if (argcount!=0 && !afterFunctionSymbol) valid = Preferences.otherTokenSymbols.indexOf(ostr) >= 0;
               else valid = Preferences.firstTokenSymbols.indexOf(ostr)  >= 0;
            }
            else {
               MathNode ch = MathNode.getAttributeNode(rec,LabelKeys.labelPosition2D);
               valid = argcount==olen-1 && ch==LabelKeys.labelPrefix2D;
            }
         }
         // Consing reverses table order, and pruneShadowedMatches reverses it back.
         if (valid) match = Cons.cons(elt,match);
      }
      return pruneShadowedMatches(match);
   }

   public static MathNode findSymbolForCode(MathNode recCode) {
      MathNode retval = null;
      MathNode s = LocaleSettings.languageRoot;
      for (; s!=null; s=Cons.cdr(s)) {
         MathNode elt = Cons.car(s);
         MathNode rec = Cons.nth(elt,5);
         // Records are compared by identity.
         if (rec == recCode) {
            MathNode node = MathNode.parseStr(null,MathNode.toText(Cons.second(elt),'0',false),true,"");
            // A sum operator is returned only when its first child has two children. The first
            // acceptable entry wins, and null means none was found.
            if (!isSumOperator(node) || countChildren(getFirstChild(node))==2)
               return node;
         }
      }
      return retval;
   }

   /** traiter le cas particulier de la frappe d'une commande LaTeX
    et produire la liste des operateurs possibles . */

   public static MathNode matchBackslashCommand
   (StringBuffer buffer, int position) {

      MathNode cursor = null;
      MathNode match = null;
      MathNode match2 = null;
      int endpos = position;
      // The scan runs back over ASCII letters from the last typed one. A command needs at least
      // one letter with a backslash before it, otherwise null is returned. For example, "a+\fr"
      // with position 4 yields "\fr".
      while (position>=0 && StringUtils.isAsciiLetter(buffer.charAt(position)))
         position--;

      if (position>=0 && position!=endpos && buffer.charAt(position) == '\\') {
         String s = buffer.substring(position,endpos+1);
         MathNode symb = Symbol.of(s);
         for (cursor=LocaleSettings.languageRoot; cursor!=null; cursor=Cons.cdr(cursor)) {
            MathNode elt = Cons.car(cursor);
            MathNode head = Cons.car(elt);
            if (head == null) continue;
            String ostr = MathNode.toText(head,'0',false);
            if (s.equals(ostr)) {
               // Entries are copied before any change, so the language table itself is never
               // altered. Exact matches get 100 added to field 3, and partial matches show the
               // typed text as their head.
               elt = Cons.copy(elt);
               Cons.setAt(elt,3,CachedNumber.intern(Cons.intAt(elt,3) + 100));
               match = Cons.cons(elt,match);
            }
            else if (ostr.startsWith(s)) {
               elt = Cons.copy(elt);
               Cons.setCar(elt,symb);
               match2 = Cons.cons(elt,match2);
            }
         }
         match = Cons.reverse(match); // inverse l'ordre initial
         if (Cons.length(match2)<10) // ajouter les correspondances partielles s'il y en a moins de 10
            match = Cons.concatInPlace(match,Cons.reverse(match2));
         return match;
      }
      return null;
   }

   private static MathNode pruneShadowedMatches(MathNode match) {
      // on elimine les symboles infixes plus courts que le plus long
      // symbole trouve .
      MathNode match2 = null; int maxlen = 0;
      // maxlen ignores texts with two or more 'x'. The second pass then drops every infix entry
      // shorter than the longest match.
      for (MathNode s2=match; s2!=null; s2=Cons.cdr(s2)) {
         MathNode head2 = Cons.headOfHead(s2);
         String ostr = MathNode.toTextOrEmpty(head2,'0',false);
         if (StringUtils.countChar('x',ostr) < 2 && ostr.length() > maxlen)
            maxlen = ostr.length();
      }
      for (MathNode s2=match; s2!=null; s2=Cons.cdr(s2)) {
         MathNode elt2 = Cons.car(s2);
         MathNode head2 = Cons.car(elt2);
         String ostr = MathNode.toTextOrEmpty(head2,'0',false);
         MathNode rec = Cons.nth(elt2,5);
         if (StringUtils.countChar('x',ostr) < 2 && ostr.length() < maxlen
          && MathNode.getAttributeNode(rec,LabelKeys.labelInfix2D) != null) continue;
         match2 = Cons.cons(elt2,match2);
      }
      match = match2;

      return match;
   }

   private static boolean isBracedAt(StringBuffer buffer, int position) {
      String t = "{"+MathNode.toText(LabelKeys.labelDec,'0',false)+"}";
      int pos = position-t.length()+1;
      return StringUtils.startsWithAtIgnoreCase(t,buffer,pos);
   }

   /**
    * Empty delimited text gives null, so callers fall back to findDelimitedNode.
    */
   private static MathNode readSymbol(StringBuffer buffer,
   int[] position) {
      String s = readDelimited(buffer,position);
      if (s.equals("")) return null;
      return Symbol.of(s);
   }

   /**
    * These characters end a group name.
    */
   private static boolean isTerminator(char ch) {
      if (ch==' ' || ch=='}' || ch==separator || ch=='"' || ch=='`' || ch==StringUtils.ESCAPE_MARK_CHAR)
         return true;
      return false;
   }

   private static void parseGroup(EditorBlock editor, StringBuffer buffer,
      int[] position, boolean groupMode, boolean texMode,
      MathNode[] ops, MathNode[] args, MathNode[] imode)
      throws LayoutException
   {
      MathNode node;
      // Precondition: position is on '{'.
      position[0]++;
      boolean group;
      int ns = buffer.length();
      LayoutBlock.skipWord(buffer,position);
      if (position[0] >= ns) return;
      int i = position[0];
      node = parseOperatorAt(buffer,position,false);
      int j = position[0];

      position[0] = i;
      while (position[0]<ns && !isTerminator(buffer.charAt(position[0]))) position[0]++;

      // The table operator is kept only if it spans the whole word up to a terminator. Otherwise
      // the word becomes a symbol, and it counts as a group only if its sort is operator.
      if (i == position[0]) return;
      if (node != null && position[0]!= j) node = null;
      if (node != null) group = true;
      else {
         String s = buffer.substring(i,position[0]);
         node = Symbol.ofEscaped(s);
         MathNode rec = getAttributeNode(node,LabelKeys.labelSortOf);
         group = (rec==LabelKeys.labelOperator);
      }
      LayoutBlock.skipWord(buffer,position);

      MathNode node2 = null;
      if (node==LabelKeys.labelNotExpress) {
         node2 = build(node,MathNode.readElement(null,buffer,position,groupMode,"",new Cons(200,60)),
            new Cons(fromString("")),"");
      }
      else if (node==LabelKeys.labelMText) {

         if (position[0]<ns && buffer.charAt(position[0])=='"') position[0]++;
         MathNode[] curNodes = new MathNode[1];
         curNodes[0] = new Cons(findDelimitedNode(args[0]));
         node2 = parseRepeat('T',buffer,position,groupMode,curNodes);
         LayoutBlock.skipWord(buffer,position);
      }
      else if (node==LabelKeys.labelImage) {
         MathNode command = parseCommand(editor,buffer,position);
         String s = getDelimitedText(args[0]);
         node2 = buildOperator(command,s);
         LayoutBlock.skipWord(buffer,position);
      }

      // The group is closed at the end of the buffer or on '}', which is then consumed. Otherwise
      // a space just before position becomes a separator, and position steps back onto it.
      boolean isrec = !(position[0] < ns && buffer.charAt(position[0])!='}');
      if (isrec) position[0]++;
      else if (buffer.charAt(position[0])!=separator && position[0]>0 && buffer.charAt(position[0]-1)==' ') {
         position[0]--;
         buffer.setCharAt(position[0],separator);
      }

      if (!group) 
         configureSymbol(node,1, CachedNumber.sharedNode);

      if (isrec && node2 != null) {
         processOperand(node2, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
      }

      else if (isrec) {
         processOperator(node, ops, args, imode, buffer, position);
         // Postfix operators are reduced at once.
         if (MathNode.getAttributeNode(node,LabelKeys.labelPosition1D)==LabelKeys.labelPostfix1D)
            reduceStack(ops,args,imode,node,buffer,position,false);
      }

      else {
         // An unclosed group pushes the node with the current mode, then its name argument and a
         // Brace marker, which findPrecedingOpenParen looks for. An operand is expected next.
         ops[0] = Cons.cons(new Cons(node,imode[0]),ops[0]);
         node = readSymbol(buffer,position);
         if (node == null)
            node = findDelimitedNode(args[0]);
         args[0] = Cons.cons(node,args[0]);
         ops[0] = Cons.cons(LabelKeys.labelBrace,ops[0]);
         imode[0] = LabelKeys.labelOperator ;
      }
   }

   public static void configureSymbol(MathNode node, int arity, MathNode mode) {
      // This returns early when the node is already configured, since this method sets both sort
      // and owner. Arities other than 0 and 1 get only the common attributes.
      if (MathNode.getAttributeNode(node,LabelKeys.labelSort)==LabelKeys.labelMath
       && MathNode.getAttributeNode(node,LabelKeys.labelOwner)==LabelKeys.labelTrue) return;
      MathNode p,R,L;
      MathNode.setAttribute(node,LabelKeys.labelMath,LabelKeys.labelSort);
      MathNode.setAttribute(node,CachedNumber.intern(arity),LabelKeys.labelArity);
      MathNode.setAttribute(node,node,LabelKeys.labelPrefix2D);
      MathNode.setAttribute(node,LabelKeys.labelPrefix2D,LabelKeys.labelPosition2D);
      MathNode.setAttribute(node,node,LabelKeys.labelPrefix1D);
      MathNode.setAttribute(node,LabelKeys.labelPrefix1D,LabelKeys.labelPosition1D);
      MathNode.setAttribute(node,mode,LabelKeys.labelUnknown);
      MathNode.setAttribute(node,LabelKeys.labelTrue,LabelKeys.labelOwner);
      if (arity==0) {
         p=CachedNumber.intern(getLeftSpacing(LabelKeys.labelPi));
         MathNode.setAttribute(node,p,LabelKeys.labelPriority);
         R=Symbol.ofEscaped("Droite-0aire"); 
         MathNode.setAttribute(node,R,LabelKeys.labelRight);
         L=Symbol.ofEscaped("Gauche-0aire");
         MathNode.setAttribute(node,L,LabelKeys.labelLeft);
      }
      else if (arity==1) {
         p=CachedNumber.intern(getLeftSpacing(LabelKeys.labelSine));
         MathNode.setAttribute(node,p,LabelKeys.labelPriority);
         MathNode.setAttribute(node,LabelKeys.labelTrue,LabelKeys.labelOpenUnary);
         R=Symbol.ofEscaped("Droite-Sinus"); 
         MathNode.setAttribute(node,R,LabelKeys.labelRight);
         L=Symbol.ofEscaped("Gauche-Sinus"); 
         MathNode.setAttribute(node,L,LabelKeys.labelLeft);
      }
   }
}
