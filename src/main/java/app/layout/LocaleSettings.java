/*
 * Builds static lookup tables of operators from text definitions and renders the command list they
 * carry. createOperator parses one definition into a property list and checks its required fields.
 * It fills in missing 2D and 1D position attributes, then inserts the 1D readings, LaTeX readings
 * and LaTeX commands into three lists kept in descending text length. It also queues each 2D
 * reading into languageRoot in descending rank, records a keyboard-tag entry and appends example
 * commands to commandList. loadOperators feeds each nonblank resource line to createOperator,
 * while collectByPriority, buildMarkup and buildOperatorTable later read commandList to render
 * markup or a three-column table.
 */
package app.layout;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.text.Log;
import app.text.StringUtils;

// Tables des operateurs lues par la mise en page: lectures 1D et LaTeX,
// commandes LaTeX, entrees par etiquette et liste des commandes.
public final class LocaleSettings extends MathNode {
   public static MathNode decimalSeparator = Symbol.of(".");

   /**
    * Names of the operators accepted by createOperator, appended in definition order.
    */
   public static MathNode languageEntries = null;
   // (lecture 1D . nom) triees par longueur decroissante.
   public static MathNode primaryPositions = null;
   // (lecture LaTeX . nom) triees par longueur decroissante.
   public static MathNode latexPositions = null;
   // (commande LaTeX . nom) triees par longueur decroissante.
   public static MathNode primaryRoot = null;
   // (etiquette . nom) pour chaque operateur.
   public static MathNode entries = null;
   // languageRoot pointe vers une liste d'entrees triees par rang d'Index decroissant.
   public static MathNode languageRoot = null;

   private static String fieldToString(MathNode fields, MathNode label)
   {
      return toTextOrEmpty(getAttributeNode(fields, label), '0', false);
   }

   /**
    * Concatenates the prefix, infix and postfix 2D attributes in that order with no separator.
    */
   public static String describeFields(MathNode fields)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(fieldToString(fields, LabelKeys.labelPrefix2D));
      sb.append(fieldToString(fields, LabelKeys.labelInfix2D));
      sb.append(fieldToString(fields, LabelKeys.labelPostfix2D));
      return (sb.toString());
   }

   // renvoie le nom de l'operateur dont une lecture 1D est 'str'.
   public static MathNode findPosition(MathNode str)
   {
      // primaryPositions is ordered longest reading first, so the entry found is the first match
      // from the long end.
      MathNode p = Cell.findByHead(str, primaryPositions);
      if (p == null)
      {
         return null;
      }
      // p is the list tail starting at the match; its car is the (reading name) pair built in
      // insertSorted, so second yields the operator name.
      return (Cell.second(Cell.car(p)));
   }

   // insere chaque lecture de 'd' dans la liste 'u', triee par longueur decroissante.
   private static MathNode insertEach(
         MathNode u,
         MathNode d,
         MathNode op,
         boolean reportDuplicatesP,
         boolean caseSensitive)
   {
      // d is either a list of readings, each inserted in turn, or a single reading; a null d adds
      // nothing.
      if (d instanceof Cell)
      {
         while (d != null)
         {
            u = insertSorted(u, Cell.car(d), op, reportDuplicatesP, caseSensitive);
            d = Cell.cdr(d);
         }
      }
      else if (d != null && !toTextOrEmpty(d, '0', false).equals("#"))
      {
         u = insertSorted(u, d, op, reportDuplicatesP, caseSensitive);
      }
      return (u);
   }

   // signale les lectures egales a 'cor' parmi les entrees de meme longueur a partir de 'from'.
   private static void reportDuplicates(MathNode from, String cor, boolean caseSensitive)
   {
      // Because the list is sorted by descending length, the scan stops at the first entry shorter
      // than cor; longer entries are compared but cannot be equal.
      while (from != null)
      {
         String nac = toTextOrEmpty(Cell.headOfHead(from), '0', false);
         if (nac.length() < cor.length()) return;
         if (caseSensitive ? nac.equals(cor) : nac.equalsIgnoreCase(cor))
         {
            // The message is chosen by caseSensitive: LaTeX readings and commands are checked
            // case-sensitively, while 1D readings are checked ignoring case.
            Log.logError((caseSensitive ? "opérateur lu latex dupliqué : " : "opérateur lu 1D dupliqué : ") + nac);
         }
         from = Cell.cdr(from);
      }
   }

   // caseSensitive ajoute pour le latex
   private static MathNode insertSorted(
         MathNode u,
         MathNode nom,
         MathNode nomPrincpal,
         boolean reportDuplicatesP,
         boolean caseSensitive)
   {
      // Pair (reading name); findPosition reads the name back with Cell.second.
      Cell op = new Cell(nom, nomPrincpal);
      if (u == null)
      {
         // An empty list becomes a one-element list.
         return (new Cell(op));
      }
      String cor = toTextOrEmpty(nom, '0', false);
      int l = cor.length();
      MathNode na = Cell.headOfHead(u);
      String nac = toTextOrEmpty(na, '0', false);
      int ll = nac.length();
      // A reading at least as long as the head goes first, so among equal lengths the newest entry
      // comes before the older ones. The whole equal-length run is checked from the head.
      if (l >= ll)
      {
         if (reportDuplicatesP) reportDuplicates(u, cor, caseSensitive);
         u = Cell.cons(op, u);
         return (u);
      }
      // debut trails iterer by one cell so that the new cell can be spliced in after debut.
      MathNode debut = u;
      MathNode iterer = Cell.cdr(u);
      boolean bb = false;
      while (iterer != null && !bb)
      {
         MathNode pointeurfin = iterer;
         na = Cell.headOfHead(iterer);
         nac = toTextOrEmpty(na, '0', false);
         // A duplicate is only logged and is still inserted. The entries passed over and the
         // equal-length entries at the insertion point are compared. LaTeX readings compare case-sensitively and 1D
         // readings ignore case.
         if (reportDuplicatesP)
         {
            if (caseSensitive)
            {
               if (nac.equals(cor))
               {
                  // ne plante pas, le doublon est seulement signale.
                  Log.logError("opérateur lu latex dupliqué : " + nac);
               }
            }
            else if (nac.equalsIgnoreCase(cor))
            {
               // ne plante pas, le doublon est seulement signale.
               Log.logError("opérateur lu 1D dupliqué : " + nac);
            }
         }
         ll = nac.length();
         // The scan stops at the first entry not longer than the new reading. Example: inserting a
         // length-3 reading into lengths 5,3,3,1 stops at the first 3 and gives 5,3(new),3,3,1.
         if (l >= ll)
         {
            bb = true;
         }
         else
         {
            debut = pointeurfin;
            iterer = Cell.cdr(iterer);
         }
      }
      // The stopping entry was already compared inside the loop, so only the rest of the
      // equal-length run after it is checked.
      if (reportDuplicatesP && iterer != null) reportDuplicates(Cell.cdr(iterer), cor, caseSensitive);
      // The head is unchanged in this branch, so the original u is returned.
      Cell.setCdr(debut, Cell.cons(op, iterer));
      return (u);
   }

   // ajoute chaque exemple de l'operateur a la liste des commandes.
   private static void registerCommands(MathNode fields)
   {
      // Examples may be a single node or a list; a single one is wrapped so that the loop handles
      // both.
      MathNode commands = getAttributeNode(fields, LabelKeys.labelExample);
      if (commands == null) return;
      if (!(commands instanceof Cell)) commands = new Cell(commands);
      MathNode noExerciseCommand = getAttributeNode(fields, LabelKeys.labelNoExercise);

      while (commands != null)
      {
         // format: (commande operateur nonDansExercice)
         MathNode setc = new Cell(Cell.car(commands), fields, noExerciseCommand);
         // append2 adds at the end, so all examples of one operator stay contiguous.
         // collectByPriority relies on this when it compares each command with the previous one.
         commandList = Cell.append2(commandList, setc);
         commands = Cell.cdr(commands);
      }
   }

   /**
    * Elements are (example fields noExercise). collectByPriority later overwrites the third slot
    * in place with a priority or labelNoExercise value.
    */
   public static MathNode commandList = null;

   private static String formatCommandRef(MathNode fields)
   {
      // If the operator has no LaTeX command of its own, primaryRoot is searched for an operator
      // whose labelPseudoOf is these fields, and the first such command found is used.
      MathNode ltx = getAttributeNode(fields, LabelKeys.labelCommandLatex);
      if (ltx == null)
      {
         MathNode cpt = primaryRoot;
         while (cpt != null && ltx == null)
         {
            MathNode opx = Cell.second(Cell.car(cpt));
            if (getAttributeNode(opx, LabelKeys.labelPseudoOf) == fields)
            {
               ltx = getAttributeNode(opx, LabelKeys.labelCommandLatex);
            }
            cpt = Cell.cdr(cpt);
         }
      }
      // With no command at all, the table cell gets a single space.
      if (ltx == null) return (" ");

      if (ltx instanceof Cell)
      {
         // traite le cas: {ltx: (\alpha \angle \gamma \iota)}
         ltx = Cell.car(ltx);
      }
      // The result is two backslash characters followed by the command text, so "alpha" yields two
      // backslashes then alpha.
      return ("\\\\" + toText(ltx, '0', false));
   }

   private static String buildArgList(MathNode fields)
   {
      // labelRead2D may be one atom, one entry or a list of entries. The next two wraps bring each
      // shape to a list of entries whose car holds the readings.
      MathNode args = getAttributeNode(fields, LabelKeys.labelRead2D);
      StringBuffer sb = new StringBuffer();
      if (args == null) return ("");
      if (!(args instanceof Cell)) args = new Cell(args);
      if (!(Cell.car(args) instanceof Cell)) args = new Cell(args);
      while (args != null)
      {
         MathNode arg = Cell.car(args);
         if (arg instanceof Cell)
         {
            MathNode title = Cell.car(arg);
            // null peut arriver avec la commande vide.
            if (title != null && !(title instanceof Cell))
            {
               title = new Cell(title);
            }
            while (title != null)
            {
               String chaineArgument = toText(Cell.car(title), '0', false);
               // A "#" reading is shown as a space before translation.
               if (chaineArgument.equals("#")) chaineArgument = " ";
               String trad = OperatorNames.findOriginalText(chaineArgument);
               // The test is a substring search, so a text already contained in earlier output is
               // also skipped. Each kept text is followed by two spaces.
               if (sb.indexOf(trad) < 0)
               {
                  // les textes a plusieurs 'x' sont ignores.
                  if (StringUtils.countChar('x', trad) > 1)
                  {
                  }
                  else
                  {
                     sb.append(trad);
                     sb.append("  ");
                  }
               }
               title = Cell.cdr(title);
            }
         }
         else
         {
            // A non-list entry is only printed and contributes nothing.
            System.out.println("lesCommandesSTR, n'est pas une liste : " + arg);
         }
         args = Cell.cdr(args);
      }
      // protege les caracteres speciaux par un '\'.
      for (int mecanC = sb.length() -
            1; mecanC >= 0; mecanC--)
      {
         if (Symbol.escapeChars.indexOf(sb.charAt(mecanC)) >= 0) sb.insert(mecanC, '\\');
      }

      return (sb.toString());
   }

   // trie les commandes par priorite ("prio") ou par labelNoExercise.
   // "autres" garde les commandes qui suivent une commande du meme operateur,
   // sinon seule la premiere commande de chaque operateur est gardee.
   private static MathNode collectByPriority(String traitement)
   {
      // Mode "prio" keeps the first command of each operator run with labelPriority. "autres"
      // keeps the commands that repeat the previous command's operator. Any other mode, such as
      // "com", keeps the first of each run with labelNoExercise.
      boolean prioP = traitement.equals("prio");
      boolean profondP = traitement.equals("autres");

      MathNode cursor = commandList;
      MathNode lastKey = null;
      MathNode ll = null;
      while (cursor != null)
      {
         MathNode com = Cell.car(cursor);
         MathNode key = Cell.second(com);
         // Example: with commandList (a Op1) (b Op1) (c Op2), the default modes keep a and c, and
         // "autres" keeps only b, because lastKey starts null.
         if ((!profondP && key != lastKey) || (profondP && key == lastKey))
         {
            MathNode priorite;
            if (prioP)
            {
               priorite = getAttributeNode(key, LabelKeys.labelPriority);
            }
            else
            {
               priorite = getAttributeNode(key, LabelKeys.labelNoExercise);
            }
            // This mutates the shared commandList cell, so the third slot keeps the value from the
            // last call.
            Cell.setAt(com, 2, priorite);
            // cons builds the selection in reverse order before sorting.
            ll = Cell.cons(com, ll);
         }
         lastKey = key;
         cursor = Cell.cdr(cursor);
      }
      ll = Cell.sortIfNeeded(null, LabelKeys.labelInfIntegerInList, CachedNumber.DEFAULT, ll);
      // In "prio" mode the sorted list is reversed, so its order is opposite to the one used by
      // the other modes.
      if (prioP) ll = Cell.reverse(ll);
      return (ll);
   }

   // produit le balisage de la liste des commandes.
   public static StringBuffer buildMarkup(
         String traitement,
         String f0,
         String f1,
         String f2)
   {
      boolean prioP = traitement.equals("prio");
      // For "com" and "prio", the items are wrapped in a section with one paragraph per item. Any
      // other mode puts all items in a single paragraph, separated by spaces.
      boolean avecTitre = traitement.equals("com") || prioP;
      f0 += "=";
      f1 += "=";
      f2 += "=";
      MathNode ll = collectByPriority(traitement);
      String paragraphTag;
      String sectionTag;
      String outerOpen;
      String outerClose;
      String itemOpen;
      String itemClose;
      StringBuffer sb = new StringBuffer();
      // The paragraph and section tag names come from the labelTagEps8 attribute of labelParagraph
      // and labelSection.
      paragraphTag = toTextOrEmpty(
            MathNode.getAttributeNode(LabelKeys.labelParagraph, LabelKeys.labelTagEps8), '0', false);
      if ((!prioP && !avecTitre))
      {
         outerOpen = "<" + paragraphTag + "> ";
         outerClose = "</" + paragraphTag + "> ";
         itemOpen = " ";
         itemClose = " ";
      }
      else
      {
         sectionTag = toTextOrEmpty(
               MathNode.getAttributeNode(LabelKeys.labelSection, LabelKeys.labelTagEps8), '0', false);
         outerOpen = "<" + sectionTag + "> ";
         outerClose = "</" + sectionTag + "> ";
         itemOpen = "<" + paragraphTag + "> ";
         itemClose = "</" + paragraphTag + "> ";
      }
      sb.append(outerOpen);
      while (ll != null)
      {
         sb.append(itemOpen);
         MathNode entry = Cell.car(ll);
         MathNode field = Cell.car(entry);
         // Each item is the command text inside math tags, followed by a quoted run of five
         // spaces.
         sb.append("<math>" + toTextOrEmpty(field, '0', false) + "</math> \"     \"");
         sb.append(itemClose);
         ll = Cell.cdr(ll);
      }
      sb.append(outerClose);
      return (sb);
   }

   // construit le tableau (operateur, commandes, Latex) des commandes.
   public static MathNode buildOperatorTable(EditorBlock editxyt, MathNode ll)
   {
      MathNode t = null;
      MathNode list = collectByPriority("com");
      // The header row uses translated column titles, except "Latex", which stays literal.
      MathNode opere = MathLayoutBuilder.makeTextRow(Translator.translateText(
            editxyt.getRootElement(),
            "operateur"), "");
      MathNode comm = MathLayoutBuilder.makeTextRow(Translator.translateText(editxyt.getRootElement(), "commandes"), "");
      MathNode tex = MathLayoutBuilder.makeTextRow("Latex", "");
      Cell fields = new Cell(opere, comm, tex);
      // Rows are consed onto t, and the reverse at the end puts the header first and the other
      // rows in collectByPriority("com") order.
      t = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, fields, ""), t);

      while (list != null)
      {
         MathNode item = Cell.car(list);
         MathNode operat0 = Cell.car(item);
         // Each row is the parsed command, the argument list from buildArgList and the LaTeX
         // reference from formatCommandRef. Each cell is wrapped with the same ll passed in by the
         // caller.
         MathNode operatV = MathNode.parseStr(null, toTextOrEmpty(operat0, '0', false), true, "");
         MathNode operat = LayoutBlock.wrapNode(operatV, ll, false);
         MathNode field = Cell.second(item);
         String formatLst = buildArgList(field);
         MathNode formatTS = MathNode.parseParagraph(null, formatLst, true, false, "", ll);
         MathNode format = LayoutBlock.wrapNode(formatTS, ll, false);
         String formatLtx = formatCommandRef(field);
         MathNode formatLtxS = MathNode.parseParagraph(null, formatLtx, true, false, "", ll);
         MathNode formatLtxT = LayoutBlock.wrapNode(formatLtxS, ll, false);
         Cell arrayList = new Cell(operat, format, formatLtxT);
         t = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, arrayList, ""), t);
         list = Cell.cdr(list);
      }
      t = Cell.reverse(t);
      t = FormulaParser.build(LabelKeys.labelArray, null, t, "");
      return (t);
   }

   // ajoute (u . op) en tete des entrees.
   private static void addEntry(MathNode u, MathNode op)
   {
      // A null tag adds nothing; otherwise the newest (tag name) pair comes first in entries.
      if (u == null) return;
      entries = Cell.cons(new Cell(u, op), entries);
   }

   // ajoute chaque lecture de 'u', et les commandes LaTeX de l'operateur,
   // a languageRoot.
   private static void expandEntries(MathNode u, MathNode fields)
   {
      // The LaTeX commands are read from the operator's own fields before fields is replaced by
      // its labelPseudoOf target. Entries of a pseudo-operator therefore point at the preferred
      // operator.
      MathNode commandelatex = getAttributeNode(fields, LabelKeys.labelCommandLatex);
      MathNode lePreferee = MathNode.getAttributeNode(fields, LabelKeys.labelPseudoOf);
      if (lePreferee != null) fields = lePreferee;
      MathNode reading = Cell.car(u);
      MathNode iterer = Cell.cdr(u);
      if (!(reading instanceof Cell)) reading = new Cell(reading);
      // Each command gets a leading backslash and is pushed in front of the readings, sharing the
      // same rest of the entry. Example: commands (alpha beta) with reading a give (\beta \alpha
      // a), and each becomes its own entry.
      if (commandelatex != null)
      {
         if (!(commandelatex instanceof Cell)) commandelatex = new Cell(commandelatex);
         while (commandelatex != null)
         {
            MathNode latex = Symbol.of("\\" + toTextOrEmpty(Cell.car(commandelatex), '0', false));
            reading = Cell.cons(latex, reading);
            commandelatex = Cell.cdr(commandelatex);
         }
      }
      while (reading != null)
      {
         MathNode u0 = Cell.car(reading);
         // Null and "#" readings are not queued.
         if (u0 != null && !Symbol.textOf(u0).equals("#"))
         {
            queueEntry(Cell.cons(u0, iterer), fields);
         }
         reading = Cell.cdr(reading);
      }
   }

   // insere l'entree dans languageRoot, triee par rang d'Index decroissant.
   private static void queueEntry(MathNode entry, MathNode fields)
   {
      MathNode reading = Cell.car(entry);
      // Entry layout: 0 reading, 1 iterator, 3 rank node, and an optional 4 extra key that is
      // saved here before truncation.
      MathNode key1 = Cell.nth(entry, 4);
      MathNode key2 = Cell.second(entry);
      String txt = Symbol.textOf(key2);
      // An iterator whose text starts with '&' is replaced by the labelContained value registered
      // by addSymbol, when there is one.
      if (txt != null && (txt.charAt(0) == '&'))
      {
         // l'iterateur est remplace par sa substitution
         MathNode simulation = getAttributeNode(key2, LabelKeys.labelContained);
         if (simulation != null)
         {
            Cell.setAt(entry, 1, simulation);
         }
      }
      // After truncation to four elements, slot 4 holds the reading, slot 5 the operator fields
      // and slot 6 the saved extra key when present.
      entry = Cell.takeFirst(entry, 4);
      Cell.setAt(entry, 4, reading);
      Cell.setAt(entry, 5, fields);
      if (key1 != null)
      {
         Cell.setAt(entry, 6, key1);
      }
      if (languageRoot == null)
      {
         languageRoot = new Cell(entry);
         return;
      }
      int rx = CachedNumber.rankOf(Cell.nth(entry, 3));
      MathNode cpt1;
      MathNode cpt2;
      int pos = CachedNumber.rankOf(Cell.nth(Cell.car(languageRoot), 3));
      // Ranks are kept in descending order, and a new entry goes before existing entries of equal
      // rank. Example: inserting rank 5 into 9,5,5,2 gives 9,5(new),5,2.
      if (rx >= pos)
      {
         languageRoot = Cell.cons(entry, languageRoot);
         return;
      }
      cpt1 = languageRoot;
      cpt2 = Cell.cdr(languageRoot);
      boolean bb = false;
      while (cpt2 != null && !bb)
      {
         pos = CachedNumber.rankOf(Cell.nth(Cell.car(cpt2), 3));
         if (rx >= pos)
         {
            bb = true;
         }
         else
         {
            cpt1 = cpt2;
            cpt2 = Cell.cdr(cpt2);
         }
      }
      // cpt1 trails cpt2, so the entry is spliced just before the first entry whose rank is not
      // higher.
      Cell.setCdr(cpt1, Cell.cons(entry, cpt2));
   }

   public static void addSymbol(String symbol, String literal)
   {
      MathNode sym = Symbol.ofEscaped(symbol);
      MathNode text = Symbol.of(literal);
      // This registration must precede the createOperator calls whose iterators use the symbol;
      // otherwise queueEntry finds no substitution.
      setAttribute(sym, text, LabelKeys.labelContained);
   }

   // cette methode apprend un opérateur qu'on veut definir
   public static void createOperator(String txt) throws MetaException
   {
      // The checks run in order: property list, name, simple identifier, sort, arity, priority.
      // The first missing one throws, and nothing has been stored yet at that point.
      MathNode obj = MathNode.parseString(null, txt, true, "", null);
      if (!(obj instanceof PropertyList))
      {
         throw new MetaException("creerOperateur, n'est pas un objetSIM : " + txt);
      }
      MathNode nom = getAttributeNode(obj, LabelKeys.labelLastName);
      if (nom == null)
      {
         throw new MetaException("creerOperateur, champ nom absent : " + txt);
      }
      if (!isSimpleNode(nom))
      {
         throw new MetaException("creerOperateur, le nom n'est pas un identifiant : " + toText(
               nom, '0', false));
      }
      MathNode sorte = getAttributeNode(obj, LabelKeys.labelSort);
      if (sorte == null)
      {
         throw new MetaException("creerOperateur, champ sorte absent : " + txt);
      }
      MathNode arite = getAttributeNode(obj, LabelKeys.labelArity);
      if (arite == null)
      {
         throw new MetaException("creerOperateur, champ arite absent : " + txt);
      }
      MathNode pp = getAttributeNode(obj, LabelKeys.labelPriority);
      if (pp == null)
      {
         throw new MetaException("creerOperateur, champ priorite absent : " + txt);
      }
      // The tables are changed from here on. A position error thrown below leaves the name already
      // linked and in languageEntries.
      nom.setLink(obj);
      setAttribute(nom, LabelKeys.labelOperator, LabelKeys.labelSortOf);
      languageEntries = Cell.append2(languageEntries, nom);
      // *** recherche de l'attribut position2D
      MathNode positionA = getAttributeNode(obj, LabelKeys.labelPosition2D);
      // An explicit nothing value means no 2D position.
      if (positionA == LabelKeys.labelNothing)
      {
         positionA = null;
      }
      else if (positionA == null)
      {
         // s'il n'y a pas la ligne (position2D:\nil)
         // il faut inventer: prefix, postfix, infix, enclose, nil, topfixe et bottomfixe.
         if (getAttributeNode(obj, LabelKeys.labelPrefix2D) != null)
         {
            if (getAttributeNode(obj, LabelKeys.labelPostfix2D) != null)
            {
               positionA = LabelKeys.labelEnclosing2D;
            }
            else
            {
               positionA = LabelKeys.labelPrefix2D;
            }
         }
         else if (getAttributeNode(obj, LabelKeys.labelInfix2D) != null)
         {
            positionA = LabelKeys.labelInfix2D;
         }
         else if (getAttributeNode(obj, LabelKeys.labelPostfix2D) != null)
         {
            positionA = LabelKeys.labelPostfix2D;
         }
         else if (getAttributeNode(obj, LabelKeys.labelTopFixed2D) != null)
         {
            positionA = LabelKeys.labelTopFixed2D;
         }
         else if (getAttributeNode(obj, LabelKeys.labelBottomFixed2D) != null)
         {
            positionA = LabelKeys.labelBottomFixed2D;
         }
         else if (sorte == LabelKeys.labelMath)
         {
            throw new MetaException("creerOperateur, pas de positionnement2D pour : " + nom);
         }
         else
         {
            positionA = null;
         }
      }
      setAttribute(obj, positionA, LabelKeys.labelPosition2D);
      // *** recherche de l'attribut position1D
      MathNode positionB = getAttributeNode(obj, LabelKeys.labelPosition1D);
      // This follows the same rule as the 2D case, without the enclosing, top and bottom forms.
      if (positionB == LabelKeys.labelNothing)
      {
         positionB = null;
      }
      else if (positionB == null)
      {
         // s'il n'y a pas la ligne (position1D:\nil)
         // il faut inventer: prefix, postfix, infix, ou nil, pour le 1D.
         if (getAttributeNode(obj, LabelKeys.labelPrefix1D) != null)
         {
            positionB = LabelKeys.labelPrefix1D;
         }
         else if (getAttributeNode(obj, LabelKeys.labelInfix1D) != null)
         {
            positionB = LabelKeys.labelInfix1D;
         }
         else if (getAttributeNode(obj, LabelKeys.labelPostfix1D) != null)
         {
            positionB = LabelKeys.labelPostfix1D;
         }
         else if (sorte == LabelKeys.labelMath)
         {
            throw new MetaException("creerOperateur, pas de positionnement1D pour : " + nom);
         }
         else
         {
            positionB = null;
         }
      }
      setAttribute(obj, positionB, LabelKeys.labelPosition1D);
      // *** lectures 1D
      MathNode read1D = getAttributeNode(obj, LabelKeys.labelRead1D);
      // Duplicate 1D readings are compared ignoring case, while LaTeX readings and commands below
      // are compared case-sensitively.
      primaryPositions = insertEach(primaryPositions, read1D, nom, true, false);
      // *** lectures LaTeX
      MathNode readLATEX = getAttributeNode(obj, LabelKeys.labelReadLatex);
      latexPositions = insertEach(latexPositions, readLATEX, nom, true, true);

      // insertion de la commande Latex
      MathNode viaLatex = getAttributeNode(obj, LabelKeys.labelCommandLatex);
      primaryRoot = insertEach(primaryRoot, viaLatex, nom, true, true);
      // *** extraction du champ2D.
      MathNode field = getAttributeNode(obj, LabelKeys.labelRead2D);
      MathNode lePreferee = MathNode.getAttributeNode(obj, LabelKeys.labelPseudoOf);
      if (lePreferee == null) lePreferee = obj;
      // A non-list or absent labelRead2D becomes one entry built from the preferred operator's 1D
      // reading. Example: reading sqrt gives the 2D example "{sqrt}" plus StringUtils.ESCAPE_MARK,
      // unless labelNoBrace is set.
      if (!(field instanceof Cell))
      {
         MathNode valeurSim = MathNode.getAttributeNode(lePreferee, LabelKeys.labelRead1D);
         MathNode exemple2D;
         // sans labelNoBrace, l'exemple 2D est la lecture 1D entre accolades.
         if (getAttributeNode(obj, LabelKeys.labelNoBrace) == null)
         {
            exemple2D = Symbol.of("{" + toText(valeurSim, '0', false) + "}" + StringUtils.ESCAPE_MARK);
         }
         else
         {
            exemple2D = Symbol.of(toText(valeurSim, '0', false));
         }
         // The entry's fourth element, sharedNodeE2, is the rank slot that queueEntry reads with
         // CachedNumber.rankOf.
         field = new Cell(new Cell(field, exemple2D, valeurSim, sharedNodeE2));

      }
      else if (Cell.nth(field, 3) instanceof CachedNumber)
      {
         // un seul exemple: le met dans une liste
         field = new Cell(field);
      }

      while (field != null)
      {
         MathNode r = Cell.car(field);
         expandEntries(r, nom);
         field = Cell.cdr(field);
      }
      onCreated(obj);
      // The labelTagEps8 value, if present, is paired with the name in entries.
      MathNode doubleClavier = getAttributeNode(obj, LabelKeys.labelTagEps8);
      addEntry(doubleClavier, nom);
      registerCommands(nom);
   }

   // apprend les operateurs de la ressource, une definition par ligne.
   public static void loadOperators() throws java.io.IOException
   {
      // The resource is decoded as UTF-8, with one definition per line.
      java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
            LocaleSettings.class.getResourceAsStream("/com/aristod/ressources/operateurs.txt"), "UTF-8"));
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
         if (line.trim().length() == 0) continue;
         try
         {
            // A failed definition is logged and the remaining lines are still read; only an
            // IOException ends the load.
            createOperator(line);
         }
         catch (MetaException e)
         {
            Log.logError(e.getMessage());
         }
      }
      in.close();
   }

   private static void onCreated(MathNode obj)
   {
   }

   public static void parseDefaultWidth(MathNode obj, String txt) throws MetaException
   {
      // The examples of obj are appended to commandList before OperatorNames applies its filter
      // and loads the decimal separator from obj.
      registerCommands(obj);
      OperatorNames.applyFilter(obj);
      OperatorNames.loadDecimalSeparator(obj);
   }

}
