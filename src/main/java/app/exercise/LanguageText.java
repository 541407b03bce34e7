/*
 * Parses language markers such as <!fr!>, which split a field's text into parts for each language,
 * and symbol markers such as <$name$>, which are replaced by definitions from a lexicon. Every
 * problem is reported as a message appended through WidgetModels into da. readLexicon fills the
 * static lexicon and symbols from <!LL!$SSS$> entries, so it must run before expandSymbols can
 * resolve anything, and every caller shares both structures. splitLanguages turns a field into a
 * pair (languages, parts) with one item list per language. selectLanguage or readValue then pick
 * the part for a requested language, and translate chains that selection with symbol expansion and
 * wraps the result in a LOCALIZED node.
 */
package app.exercise;

import app.layout.TextBox;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.FormulaParser;
import app.layout.LayoutBlock;
import app.layout.Symbol;
import app.editor2.EditorBlock;
import app.text.StringUtils;

public class LanguageText {

    /**
     * Pair (languages, entries): entries runs parallel to languages, and each entry is a pair
     * (symbol names, bodies) holding one body item list per symbol; readLexicon rebuilds it.
     */
    private static MathNode lexicon = null;
    /**
     * Every symbol name defined in any language, without duplicates; expandSymbols reports names
     * outside it as not in the lexicon.
     */
    private static MathNode symbols = null;

    private static MathNode noLanguageSymbol = null;

    /**
     * Upper bound on the _N suffix read by argumentCount; larger counts are reported and clipped
     * to it.
     */
    private static int maxArguments = 4;		// Nb max of argument for a symbole


    /**
     * Collects the declared languages from field cc of racine. A word item becomes a lowercase
     * symbol when FormulaParser counts two children in it, so FR gives fr; other words are
     * reported and skipped, and non-word items are ignored. Returns null when no code is accepted.
     */
    public static MathNode readLanguages(EditorBlock dtd , MathNode racine , 
			String cc , MathNode[] da) {

	MathNode fc_l = LayoutBlock.liftScripts(MathNode.getAttributeNode( racine , cc ) , LayoutBlock.defaultPage);
	MathNode langues = null;

	for (MathNode fr_l = fc_l.getParent(); fr_l != null; 
	     fr_l = Cell.cdr(fr_l)) {
	    MathNode l = Cell.car(fr_l);
	    if (l.getLeft() == LabelKeys.labelWord) {
		if (FormulaParser.getChildCount(l) == 2) {
		    MathNode langue = Symbol.of(Symbol.textOf(l).toLowerCase());
		    langues = Cell.append2(langues , langue);
		} else {
		    WidgetModels.appendText( dtd , da , "Error, language code has not 2 letters : " + l);
		}
	    }
	}
	return(langues);
    }

	    
    /**
     * translate is called only for the messages it adds to da; its returned node is dropped.
     */
    public static void checkMultilingual(EditorBlock dtd , MathNode sc_langues , MathNode[] da) {

	// Checks the language markers of every 'multilingue' property
	// whose field is a text

	MathNode propriete = MathNode.getAttributeNode( sc_langues , LabelKeys.PROPERTIES );
	for (MathNode fr_p = MathNode.getAttributeNode( propriete , "noms_prop") ; 
	     fr_p != null ;
	     fr_p = Cell.cdr(fr_p)) {
	    MathNode str = Cell.car(fr_p);
	    MathNode def = MathNode.getAttributeNode( MathNode.getAttributeNode( propriete , str ) , "multilingue" );
	    if (def == null) {continue;}
	    MathNode type = MathNode.getAttributeNode( sc_langues , str );
	    if (type == null) {continue;} 
	    if (type.getLeft() == LabelKeys.labelText) {
		translate(dtd,sc_langues,MathNode.toTrimmedString(str),null,false,LayoutBlock.defaultPage,da);
	    }
	}
    }


    // Symbol of the text that is in no language
    private static MathNode noLanguage() {
	// Created on first use and then reused, because the other methods compare against it with ==.
	if (noLanguageSymbol == null) {
	    noLanguageSymbol = Symbol.of("--");
	}
	return(noLanguageSymbol);
    }


    /**
     * Fields whose name ends in elements_cible are tables: each cell of each row is split and
     * checked on its own, and the table is returned unchanged, so this branch only yields
     * messages. Any other field is returned as a (languages, parts) pair, or as given when it
     * holds no language marker.
     */
    public static MathNode processField(EditorBlock dtd , 
	String cc,
	MathNode objet , MathNode[] da) {

	if ((cc.endsWith("elements_cible") || 
	     cc.endsWith("elements_cible_cc"))) {

	    MathNode ee = ExprOps.findFirst(objet,LabelKeys.ELEMENTS,false);
	    // Without the table form the cells cannot be checked one by one, so markers found anywhere
	    // in the field are reported instead.
	    if (ee == LabelKeys.labelNothing) {
	     
		if (containsMarkers(objet)) {
		    WidgetModels.appendText(dtd,da,cc + " : Error in items (elements) when languages or lexicon are used, the table form of the field is required");
		}
		return(objet);
	    }

	    for (MathNode ord = ExprOps.simplify(ee,objet).getParent();
		 ord != null; ord = Cell.cdr(ord)) {
		for (MathNode lo = Cell.car(ord).getParent();
		     lo != null; lo = Cell.cdr(lo)) {
		    MathNode o = splitLanguages(dtd,cc,Cell.car(lo),da);

		    // Only a text result is expanded, to report unknown symbols or argument errors; with
		    // lo null the language comes from the lexicon through Cell.headOfHead.
		    if (o.getLeft() == LabelKeys.labelText) {
			expandSymbols(dtd,cc,LayoutBlock.items(o),null,da);
		    }
		}
	    }

	    return(objet);
	} else {
	    return(splitLanguages(dtd,cc,objet,da));
	}
    }


    /**
     * Recurses through LayoutBlock children; a leaf counts when its text holds a language opener
     * <! or a symbol opener <$.
     */
    private static boolean containsMarkers(MathNode objet) {
	if (objet instanceof LayoutBlock) {
	    for (MathNode fr = objet.getParent();
		 fr != null; fr = Cell.cdr(fr)) {
		if (containsMarkers(Cell.car(fr))) {return(true);}
	    }
	    return(false);
	}
	
	String txt = Symbol.textOf(objet);
	if (txt.contains("<!") || txt.contains("<$")) {return(true);}
	return(false);
    }


    /**
     * Example: the items Hi, space, <!fr!>Salut after a leading <!en!> give ((en fr) ((Hi space)
     * (Salut))). Text before the first marker goes under '--'. Each declared language missing from
     * the result, and each language found but not declared, is reported.
     */
    public static MathNode splitLanguages(EditorBlock dtd , 
			String cc,
			MathNode objet , MathNode[] da) {

	MathNode fc = LayoutBlock.liftScripts(objet,LayoutBlock.defaultPage).getParent();

	MathNode l1 = null;
	MathNode l = noLanguage(),l_o = null;
	int nb_l = 0;

	while (fc != null) {

	    MathNode e = Cell.car(fc);
	    fc = Cell.cdr(fc);
	    if (e.getLeft() != LabelKeys.labelWord) {
		// Spaces before the first marker are dropped, so that text opening with a marker produces
		// no empty part without a language; after a marker they stay in the current part.
		if (nb_l > 0 || e.getLeft() != LabelKeys.labelSpace) {
		    l_o = Cell.append2(l_o,e);
		}
		continue;
	    }

	    String lc = MathNode.toTrimmedString(e);
	    int ic = lc.indexOf("<!");
	    int ifi = lc.indexOf("!>");

	
	    if (ic < 0 && ifi < 0) {
		l_o = Cell.append2(l_o,e);
		continue;
	    }

	    // ifi < ic also covers a missing !> (ifi is -1); the faulty word is dropped from the
	    // output.
	    if (ic >= 0 && ifi < ic) {
		WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + lc 
		    + " : <! without !> after. Can be a space to delete after <!");
		continue;
	    }

	    if (ic < 0) {
		WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + lc 
		    + " : !> without <! after. Can be a space to delete before !>");
		continue;
	    }

	    String nl = "--";
	 
	    // Exactly two characters must sit between the markers, as with ic 0 and ifi 4 in <!fr!>;
	    // otherwise the part is still opened, under '--'.
	    if (ic >= 0 && ifi == ic + 4) {
		nl = lc.substring(ic + 2,ifi).toLowerCase();
	    } else {
		WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + lc 
		    + " : the language has not 2 characters");
	    } 
	    nb_l += 1;
	
	    // Text glued before the marker still belongs to the part being closed.
	    if (ic > 0) {
		l_o = Cell.append2(l_o,
			   TextBox.create(lc.substring(0,ic),e.getText()));
	    }
	    // Closes the current part under the previous language l, which is '--' before the first
	    // marker.
	    l1 = addLanguagePart(dtd,cc,l1,l,l_o,da);
	    l = Symbol.of(nl);
	    l_o = null;
	  
	    // Text glued after !> is pushed back onto the input, so it is scanned again and may hold
	    // another marker.
	    if (lc.length() > ifi + 2) {
		fc = Cell.cons
		    (TextBox.create(lc.substring(ifi + 2),e.getText()),fc);
	    }
	}

	MathNode x = addLanguagePart(dtd,cc,l1,l,l_o,da);

	// Without any marker the field is returned as it was, even though spaces were dropped from the
	// copy.
	if (nb_l == 0) {

	    return(objet);
	}


	MathNode lo = Cell.car(x);
	for (MathNode mc = dtd.languages;
	     mc != null; mc = Cell.cdr(mc)) {
	    MathNode dl = Cell.car(mc);

	    if (Cell.findCell(dl,lo) == null) {
		// The message level is 1 for fields whose name contains traducteurs_, and 2 otherwise.
		WidgetModels.appendElement(dtd,da,"","" + cc + " : Language '" + dl + "' is absent" , cc.contains("traducteurs_") ? 1 : 2 , false);
	    }
	}

	for (MathNode fr = lo;
	     fr != null; fr = Cell.cdr(fr)) {
	    MathNode al = Cell.car(fr);
	    if (Cell.findCell(al,dtd.languages) == null) {
		if (al == noLanguage()) {
		    WidgetModels.appendText(dtd,da,cc + " : Part of the texte is not in a language");
		} else {
		    WidgetModels.appendText(dtd,da,cc + " : Language '" + al + "' is not declared");
		}
	    }
	}

	return(x);
    }


    /**
     * Replaces each <$name$> in the item list l1 by the body defined for that name in language lo,
     * reading bracketed arguments when the name ends in _N. For example, see<$pi$>. becomes see,
     * the pi body, then the dot. Unknown names are kept as plain text and reported, and a word
     * with a malformed marker is dropped after its message.
     */
    public static MathNode expandSymbols(EditorBlock dtd , 
			String cc,
			MathNode l1 , MathNode lo ,
			 MathNode[] da) {

	if (lo == null) {
	    lo = Cell.headOfHead(lexicon);
	}

	MathNode l = null;

	while (l1 != null) {
	    MathNode e = Cell.car(l1);
	    l1 = Cell.cdr(l1);
	    if (e.getLeft() != LabelKeys.labelWord) {
		l = Cell.append2(l,e);
		continue;
	    }
	    String ls = MathNode.toTrimmedString(e);
	    int isy = ls.indexOf("<$");
	    int ify = ls.indexOf("$>");
	    // The prefix is kept even when the marker after it turns out to be malformed.
	    if (isy > 0) {
		l = Cell.append2(l,
			   TextBox.create(ls.substring(0,isy),e.getText()));
	    }

	    if (isy >= 0 || ify >= 0) {

		if (isy >= 0 && ify < isy) {
		       WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + ls 
			+ " : <$ without $> after. Can be a space to delete after <$");
		    continue;
		}

		if (isy < 0) {
		    WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + ls 
			+ " : $> without <$ before. Can be a space to delete before $>");
		    continue;
		}

		String s = null;
		MathNode ss = null;
		MathNode def = null;
		 
		// ify > isy + 2 means at least one character lies between <$ and $>; names are lowercased
		// as readLexicon stores them.
		if (isy >= 0 && ify > isy + 2) {
		    s = ls.substring(isy + 2,ify);
		    ss = Symbol.of(s.toLowerCase());
		    if (Cell.memberCell(ss,symbols) == null) {
			l = Cell.append2(l,
				   TextBox.create(s,e.getText()));
			WidgetModels.appendText(dtd,da,cc + " : Error, symbol <$" + s + "$> is not in the lexicon");
		    } else {
			// def stays null when language lo has no body for this symbol, and then nothing is
			// output for it.
			def = definitionOf(lo,ss);
		    }
		} else {
		    WidgetModels.appendText(dtd,da,cc + " : Error in sequence " + ls 
			+ " : the symbole is empty");
		    ss = null;
		}
	  
		if (ls.length() > ify + 2) {
		    l1 = Cell.cons
			(TextBox.create(ls.substring(ify + 2),e.getText()),l1);
		}

		// readArguments consumes the bracket group from the remaining input and returns the pair
		// (rest of input, output so far).
		if (def != null) {
		    MathNode l_ = readArguments(dtd,cc,l1,l,ss,def,da);

		    l1 = Cell.car(l_);
		    l = Cell.second(l_);
		}

	    } else {
		 l = Cell.append2(l,e);
	    }
	}
  
	return(l);
    }

     /**
      * Reads ($ a | b $) after a symbol that takes arguments. etat 0 waits for ($, etat 1 expects
      * an argument, and etat 2 follows an argument and wants | or $). For frac_2, ($ x | y $)
      * gives args (x y) and ($ | y $) gives (space y). Returns (rest of input, lo with the
      * substituted body appended).
      */
     private static MathNode readArguments(EditorBlock dtd , 
			 String cc,
			 MathNode l1 , MathNode lo , MathNode ss,
			  MathNode def , MathNode[] da) {

	 MathNode o = Cell.copy(def);
	 int nb_arg = argumentCount(dtd,ss,da);

	// A symbol without a _N suffix takes no arguments, so a copy of its body is appended as is.
	if (nb_arg == 0) {
	    return(new Cell(l1,Cell.concatInPlace(lo,o)));
	}

	MathNode e = null; 
	MathNode ant1 = null;
 	MathNode ant2 = null;
	MathNode args = null;
  
	int etat = 0;
	boolean fa1 = false;
	boolean fa2 = false;
	boolean recul = false;
 	MathNode args_l = null;
		
	// Every consumed token goes into args_l, which only serves to quote the group in messages.
	while (l1!= null && ! fa2) {
	    ant2 = ant1;
	    ant1 = e;
	    e = Cell.car(l1);
	    l1 = Cell.cdr(l1);
	    args_l = Cell.append2(args_l,e);

	    if (e.getLeft() == LabelKeys.labelSpace) {continue;}

	    String f = Symbol.textOf(e);
	    int df = f.indexOf("($");


	    if (etat == 0) {
		// With no ($ after the symbol, the token is given back to the input, but the missing $)
		// and argument count errors below are still reported.
		if (df < 0) {
		    fa2 = true;
		    recul = true;
		    continue;
		}

		if (! f.equals("($")) {
		    WidgetModels.appendText(dtd,da,cc + " : Error '" + f + "' should be '($'");
		}
		etat = 1; continue;
	    }

	    if (f.indexOf("$)") < 0) {
		// Once the declared count is reached, any token other than $) ends the group and is given
		// back to the input.
		if (Cell.length(args) >= nb_arg) {
		    WidgetModels.appendText(dtd,da,cc + " : Error at '" + f + "' expected : '$)'");
		    fa2 = true; recul = true; continue;
		}
	    } else {
		if (! f.equals("$)")) {
		    WidgetModels.appendText(dtd,da,cc + " : Error '" + f + "' should be '$)'");
		}
		fa2 = true; fa1 = true; continue;
	    }
	  
	    if (f.indexOf("|") >= 0) {
		if (! f.equals("|")) {
		    WidgetModels.appendText(dtd,da,cc + " : Error '" + f + "' should be '|'");
		}
		// Two separators in a row, or one right after ($, stand for an empty argument held as a
		// space.
		if (etat == 1) {
		    args = Cell.append2(args,LayoutBlock.space);
		}
		etat = 1; continue;
	    }

		// An argument directly after another, with no | between them, is reported and dropped
		// rather than merged.
		if (etat == 1) {
		    args = Cell.append2(args,e);
		} else {
		    WidgetModels.appendText(dtd,da,cc + " : Error, argument '" + f + "' should be separated from previous with '|'");
		}
		etat = 2; continue;
  	}

	if (! fa1) {
	    WidgetModels.appendText(dtd,da,cc + " : " + Symbol.textOf(args_l) + " Error missing '$)'");
	}
		    
	if (Cell.length(args) < nb_arg) {
	    WidgetModels.appendText(dtd,da,cc + " : " + Symbol.textOf(args_l) + " Error in number of arguments, expected " + nb_arg + " obtained " + Cell.length(args));
	}
 
	// The token given back keeps a space that preceded it, so the text around the symbol stays
	// spaced.
	if (recul && e != null) {
	    l1 = Cell.cons(e,l1);
	    if (ant1 != null && ant1.getLeft() == LabelKeys.labelSpace) {
		l1 = Cell.cons(ant1,l1);
	    }
	}

	MathNode ord = substituteArguments(o,args);
	return(new Cell(l1,Cell.concatInPlace(lo,ord)));
    }


    /**
     * Each word ^k, where k runs from 1 to the number of arguments actually read, is replaced by
     * element k-1 of args; ^2 with args (x y) becomes y. Other ^ words, such as ^3 in that case,
     * stay as they are.
     */
    private static MathNode substituteArguments(MathNode l1 , MathNode args) {
	MathNode l_2 = null;
	int nb_arg = Cell.length(args);

	while (l1 != null) {
	    MathNode e = Cell.car(l1);
	    if (e.getLeft() == LabelKeys.labelWord) {
		String s = Symbol.textOf(e);
		if (s.startsWith("^")) {
		    int ne = StringUtils.parseIntOrDefault(s,1,0);
		    if (ne > 0 && ne <= nb_arg) {
			e = Cell.nth(args,ne - 1);
		    }
		}
	    }

	    l_2 = Cell.append2(l_2,e);
	    l1 = Cell.cdr(l1);
	}

	return(l_2);
    }


    /**
     * Adds part l_s under language lo to the accumulator pair (languages, parts) l_o, and skips an
     * empty part so that no language is recorded for it. The pair is created on the first part;
     * later calls append to its two lists and return the same pair.
     */
    private static MathNode addLanguagePart(EditorBlock dtd , 
			 String cc,
			  MathNode l_o , MathNode lo ,
			   MathNode l_s , MathNode[] da) {
	if (l_s == null) {
	    return(l_o);
	}

	MathNode nv = Cell.car(l_o);
	MathNode ls = Cell.second(l_o);

	if (lo == null) {
	    lo = noLanguage();
	}
	  
	// A duplicate is reported but still appended; '--' may repeat without a message.
	if (lo != noLanguage() && Cell.findCell(lo,nv) != null) {
	    WidgetModels.appendText(dtd,da,"duplicate language : '" + lo + "' for " + cc);
	}

	MathNode l1 = Cell.append2(nv,lo);

	MathNode l2 = Cell.append2(ls,l_s);

	if (l_o == null) {
	    return(new Cell( l1 , l2 ));
	} else {
	    return(l_o);
	}
    }


      /**
       * Selects the part for ch_langue and expands its symbols in the same language. An exception
       * during expansion is reported and printed, and the part is kept unexpanded. The LOCALIZED
       * node takes its text from the first item of the result, or an empty string when nothing was
       * selected.
       */
      public static MathNode translate(EditorBlock dtd , MathNode racine , 
			  String cc , MathNode ch_langue , boolean exclusif ,
			  MathNode etiquette , MathNode[] da) {

	  MathNode objet = selectLanguage(dtd,racine,cc,ch_langue,exclusif,etiquette,da);

	  try {
	      objet = expandSymbols(dtd,cc,objet,ch_langue,da);
	  } catch(Exception e) {
	      String s = "erreur appliquer_langue : " + cc;
	      WidgetModels.appendText(dtd,da,s);
	      System.out.println(s);
	  }

	  return(FormulaParser.build(LabelKeys.LOCALIZED , etiquette , 
		     LayoutBlock.toValue(objet) ,
		     objet == null ? "" : Cell.car(objet) . getText()));
     }


    /**
     * A stored attribute that is already a Cell is taken as a (languages, parts) pair; otherwise
     * the field is read through readField. A pair whose halves are not lists gives a single ERROR
     * item, and an unknown language gives null when exclusif is set, else the first part.
     */
    public static MathNode selectLanguage(EditorBlock dtd , MathNode racine , 
		      String cc , MathNode ch_langue , boolean exclusif ,
		      MathNode etiquette , MathNode[] da) {

	MathNode o = MathNode.getAttributeNode(racine , cc);
	
	if (! (o instanceof Cell)) {
	    o = readField(dtd,racine,cc,ch_langue,exclusif,da);
	}

	if (! (o instanceof Cell)) {
	    return(LayoutBlock.items(o));
	}

	MathNode l = Cell.car(o);
	MathNode x = Cell.second(o);
	  
	if (! (l instanceof Cell) || ! (x instanceof Cell)) {
	    return(new Cell(TextBox.create("ERROR","")));
	} else {
	    int ni = Cell.indexOfCar(ch_langue,l);
	    if (ni < 0) {
		if (exclusif) {
		    return(null);
		} else {
		    ni = 0;
		}
	    }
	    return(Cell.nth(x,ni));
	}
    }


    public static MathNode readField(EditorBlock dtd , 
		      MathNode etiquette , String cc , MathNode ch_langue , boolean exclusif ,
		      MathNode[] da) {
	return(readValue(dtd,
		  etiquette,
		  MathNode.getAttributeNode(etiquette,cc),cc,ch_langue,exclusif,false,da));
    }

    /**
     * tabe's last name followed by cc forms the context shown in messages. A split field gives the
     * part for ch_langue, or the first part when that language is absent and exclusif is off.
     * Unsplit text counts as having no language, so exclusive mode returns the empty paragraph for
     * it.
     */
    public static MathNode readValue(EditorBlock dtd , MathNode tabe , 
	    MathNode deb_c , String cc , MathNode ch_langue , boolean exclusif ,
	    boolean expansion , MathNode[] da) {

	String s = MathNode.getAttributeString(tabe,LabelKeys.labelLastName);
	MathNode o = processField(dtd,s + " " + cc,deb_c,da);

	if (o instanceof Cell) {
	    MathNode l = Cell.car(o);
	    MathNode x = Cell.second(o);

	    int ni = Cell.indexOfCar(ch_langue,l);
	    if (ni < 0) {
		if (exclusif) {
		    return(LayoutBlock.emptyParagraph);
		} else {
		    ni = 0;
		}
	    }
	    o = Cell.nth(x,ni);
	} else {
	    if (exclusif) {
		return(LayoutBlock.emptyParagraph);
	    }
	    o = LayoutBlock.convert(o,true);
	}

	// readField passes false here, and translate expands separately on the part it selects.
	if (expansion) {
	    o = expandSymbols(dtd,cc,o,ch_langue,da);
	}

	return(LayoutBlock.normalize(o));
      }


    /**
     * Entries look like <!LL!$SSS$> followed by the body up to the next entry, so
     * <!en!$half_1$>half of ^1 defines half_1 in en with one argument. An empty lexique returns
     * early and leaves the previous lexicon in place; otherwise both static structures are reset
     * before the walk.
     */
    public static void readLexicon(EditorBlock dtd , 
			  MathNode etiquette , 
			  MathNode lexique , MathNode[] da) {

	if (LayoutBlock.isEmptyNode2(lexique)) {return;}
	MathNode langues = LayoutBlock.liftScripts(lexique,LayoutBlock.defaultPage);

	lexicon = new Cell(null,null);
	symbols = null;

	MathNode fc_l = langues.getParent();

	MathNode lo = noLanguage();
	MathNode ls = lo;

	MathNode l1 = null;
  
	while (fc_l != null) {
	    MathNode e = Cell.car(fc_l);
	    fc_l = Cell.cdr(fc_l);
	    if (e.getLeft() != LabelKeys.labelWord) {
		l1 = Cell.append2(l1,e);
		continue;
	    }

	    String s = MathNode.toTrimmedString(e);

	    // Find if there is a language symbole such as : <!LL!$SSS$>
	    int ic = s.indexOf("<!");
	    // The end marker here is $>, not !>, because the language and the symbol share one
	    // bracket.
	    int ifi = s.indexOf("$>");
 
 
	    if (ic >= 0 || ifi >= 0) {

		if (ic >= 0 && ifi < ic) {
		       WidgetModels.appendText(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : <! without $> after. Can be a space to delete after <!");
		    continue;
		}

		if (ic < 0) {
		    WidgetModels.appendText(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : !> without <! after. Can be a space to delete before $>");
		    continue;
		}

		String ll = "--";
		String ll_s = "--";
		 
		  
		// <!LL!$SSS$>
		String ch_l = s.substring(ic + 2,ifi).toLowerCase();
		// ch_l is LL!$SSS lowercased, so !$ must sit at index 2 with at least one character after
		// it; on any error the entry is still opened, under language and symbol '--'.
		int xc = ch_l.indexOf("!$");
		if (xc < 0) {
		    WidgetModels.appendText(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : there is no !$ between <! and $>");
		} else if (xc != 2) {
		    WidgetModels.appendText(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : the language has not 2 characters");
		} else if (xc >= ch_l.length() - 2) {
		    WidgetModels.appendText(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : the symbole after !$ is empty");
		} else {
		    ll = ch_l.substring(0,2);
		    ll_s = ch_l.substring(xc + 2);
		}
	  
		if (ic > 0) {

		    // Add the previous component to the definition
		    l1 = Cell.append2(l1,
			      TextBox.create(s.substring(0,ic),e.getText()));
		}

		// Stores the body collected for the previous entry; the first call, with '--' and usually
		// no body, stores nothing.
		addSymbol(dtd,lo,ls,l1,da);
		lo = Symbol.of(ll);
		ls = Symbol.of(ll_s);
		l1 = null;

		if (s.length() > ifi + 2) {
		    // Add the next component to the begin
		    fc_l = Cell.cons
			(TextBox.create(s.substring(ifi + 2),e.getText()),fc_l);
		}

	    } else {
		l1 = Cell.append2(l1,e);
	    }
	}
  
	// The last entry's body runs to the end of the lexicon.
	addSymbol(dtd,lo,ls,l1,da);
	checkLexicon(dtd,etiquette,da);
    }
  
    /**
     * Reads the count from the digits after the last underscore: frac_2 gives 2, while my_var, x_
     * and names without an underscore give 0. sum_7 is reported and capped at 4.
     */
    private static int argumentCount(EditorBlock dtd , MathNode ls , MathNode[] da) {
 	String str = Symbol.textOf(ls);
	int x = StringUtils.lastIndexOfCharIn(str,'_');
	if (x < 0 || x == str.length() - 1) {return(0);}
	String tst = str.substring(x + 1);
	if (! StringUtils.isAllDigits(tst)) {return(0);}
	int nb = StringUtils.parseInt(tst);
	if (nb > maxArguments) {
	    WidgetModels.appendText(dtd,da,"Lexicon : symbol " + str + " : number of arguments too big " + nb + " (max is " + maxArguments + ")");
	}
	return(Math.min(nb,maxArguments));
    }

    /**
     * Checks that the body uses exactly the placeholders ^1 to ^N for the declared count, among ^1
     * to ^9; half_1 whose body uses ^2 reports ^2 as extra. A null body is still checked, so its
     * declared arguments are reported missing, but it is not stored.
     */
    private static void addSymbol(EditorBlock dtd , 
			    MathNode lo , MathNode ls , MathNode l1 , 
			     MathNode[] da) {
	
	int nb_arg_decl = argumentCount(dtd,ls,da);
	String inx = "";
	String ndcl = "";

	for (int xi = 1; xi <= 9; xi++) {
	    String str = "^" + xi;
	    MathNode se = Cell.findCell(TextBox.create(str,""),l1);
	    if (se == null) {
		if (xi <= nb_arg_decl) {
		    ndcl += str + " ";
		}
            } else {
		if (xi > nb_arg_decl) {
		    inx += str + " ";
		}
	    }
	}
		
	if (! ndcl.isEmpty()) {
	    WidgetModels.appendText(dtd,da,"Lexicon : symbol " + ls + " missing arguments '" + ndcl + "' in : " + Cell.toTrimmedString(l1));
	}

	if (! inx.isEmpty()) {
	    WidgetModels.appendText(dtd,da,"Lexicon : symbol " + ls + " extra arguments '" + inx + "' in : " + Cell.toTrimmedString(l1));
	}
	    
	if (l1 == null) {return;}

	symbols = Cell.addUnique(symbols,ls);

	MathNode nv = Cell.car(lexicon);
	MathNode ls2 = null;
	MathNode defs = Cell.second(lexicon);

	// A language not yet in the lexicon gets a new (symbols, bodies) entry, and the lexicon pair
	// is rebuilt with it; otherwise the entry's existing lists are appended to.
	int nve = Cell.indexOfCar(lo,nv);
	if (nve >= 0) {
	    ls2 = Cell.nth(defs,nve);
	}
	
	MathNode l_s = Cell.car(ls2);

	if (Cell.memberCell(ls,l_s) != null) {

	    if (ls != noLanguage()) {
		WidgetModels.appendText(dtd,da,"Lexicon : Duplicate symbol " + ls + " for language '" + lo + "'");
	    }

	} else {

	    MathNode l2 = Cell.append2(l_s,ls);
	    MathNode l1b = Cell.append2(Cell.second(ls2),l1);

	    if (nve < 0) {
		MathNode l3 = Cell.append2(nv,lo);
		MathNode l2b = Cell.append2(defs,new Cell(l2,l1b));
		lexicon = new Cell(l3,l2b);
	    }
	}
    }
 	
    /**
     * etiquette is the list of declared languages. Reports each symbol lacking in some language,
     * any '--' symbol left by a malformed entry, each declared language without entries, and each
     * entry language other than '--' that is not declared.
     */
    private static void checkLexicon(EditorBlock dtd , MathNode etiquette , 
			    MathNode[] da) {

	MathNode fr_s = symbols;
	while (fr_s != null) {
	    MathNode ls = Cell.car(fr_s);
	    MathNode ebm = missingLanguages(ls);
	    if (ebm != null) {
		WidgetModels.appendText(dtd,da,"Lexicon : symbol " + ls + " is missing for languages " + ebm);
	    }
	    fr_s = Cell.cdr(fr_s);
	}

	if (Cell.memberCell(noLanguage(),symbols) != null) {
	    WidgetModels.appendText(dtd,da,"Lexicon : Part of the texte is not in a language and a symbole");
	}

	MathNode l = Cell.car(lexicon);
	MathNode d_z = etiquette;

	while (d_z != null) {
	    MathNode lz = Cell.car(d_z);
	    if (Cell.findCell(lz,l) == null) {
		WidgetModels.appendText(dtd,da,"Lexicon : Declared language '" + lz + "' is absent");
	    }
	    d_z = Cell.cdr(d_z);
	}

	while (l != null) {
	    MathNode lz = Cell.car(l);
	    if (Cell.findCell(lz,etiquette) == null
		&& lz != noLanguage()) {
		WidgetModels.appendText(dtd,da,"Lexicon : Language '" + lz + "' is not declared");
	    }
	    l = Cell.cdr(l);
	}
    }
  
    /**
     * Finds language lo in the lexicon, then ls in that language's symbol list, and returns the
     * body at the same index; it returns null when any step fails.
     */
    private static MathNode definitionOf(MathNode lo , MathNode ls) {
	
 
	if (Cell.memberCell(ls,symbols) == null) {return(null);}

	MathNode l = Cell.car(lexicon);
	MathNode nv = null;
	MathNode ls_ = Cell.second(lexicon);
	int nve = Cell.indexOfCar(lo,l);
	if (nve < 0) {return(null);}

	MathNode nve_ = Cell.nth(ls_,nve);
	MathNode nv_li = Cell.car(nve_);
	nve = Cell.indexOfCar(ls,nv_li);
	if (nve < 0) {return(null);}

	return(Cell.nth(Cell.second(nve_),nve));
    }

    /**
     * Walks languages and entries in step and returns the languages, '--' excepted, whose symbol
     * list lacks lo; it returns null for the '--' symbol or when no language lacks it.
     */
    private static MathNode missingLanguages(MathNode lo) {
	if (lo == noLanguage()) {return(null);}

	MathNode l = Cell.car(lexicon);
	MathNode ls = Cell.second(lexicon);
	MathNode as = null;

      
	while (l != null) {
	    MathNode nv = Cell.car(l);
	    if (Cell.memberCell(lo,Cell.car(Cell.car(ls))) == null
		&& nv != noLanguage()) {
		as = Cell.append2(as,nv);
	    }
	    l = Cell.cdr(l);
	    ls = Cell.cdr(ls);
	}

	return(as);
    }
 
}
