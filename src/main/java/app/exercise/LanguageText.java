package app.exercise;

import app.core.data.Atom;
import app.layout.Cons;
import app.core.data.Fields;
import app.core.data.Keys;
import app.core.data.Node;
import app.core.data.Nodes;
import app.core.data.Sequence;
import app.core.data.Symbols;
import app.core.model.Schema;
import app.core.util.Strings;

public class LanguageText {

    private static Node lexicon = null;
    private static Node symbols = null;

    private static Node noLanguageSymbol = null;

    private static int maxArguments = 4;		// Nb max of argument for a symbole


    public static Node readLanguages(Schema dtd , Node racine , 
			String cc , Node[] da) {

	Node fc_l = Sequence.of(Node.get( racine , cc ) , Sequence.DEFAULT);
	Node langues = null;

	for (Node fr_l = fc_l.toList(); fr_l != null; 
	     fr_l = Cons.tail(fr_l)) {
	    Node l = Cons.head(fr_l);
	    // Only words of exactly two letters count as language codes. They are lowercased, and
	    // other node types are skipped without a report.
	    if (l.getType() == Keys.WORD) {
		if (Nodes.length(l) == 2) {
		    Node langue = Symbols.intern(Node.textOf(l).toLowerCase());
		    langues = Cons.append(langues , langue);
		} else {
		    Diagnostics.report( dtd , da , "Error, language code has not 2 letters : " + l);
		}
	    }
	}
	return(langues);
    }

	    
    public static void checkMultilingual(Schema dtd , Node sc_langues , Node[] da) {

	// Checks the language markers of every 'multilingue' property
	// whose field is a text

	Node propriete = Node.getValue( sc_langues , Keys.PROPERTIES );
	for (Node fr_p = Node.get( propriete , "noms_prop") ; 
	     fr_p != null ;
	     fr_p = Cons.tail(fr_p)) {
	    Node str = Cons.head(fr_p);
	    Node def = Node.get( Node.getValue( propriete , str ) , "multilingue" );
	    if (def == null) {continue;}
	    Node type = Node.getValue( sc_langues , str );
	    if (type == null) {continue;} 
	    if (type.getType() == Keys.TEXT) {
		// The result is discarded. The call checks the markers and symbols of the property and
		// reports errors.
		translate(dtd,sc_langues,Node.stringOf(str),null,false,Sequence.DEFAULT,da);
	    }
	}
    }


    // Symbol of the text that is in no language
    private static Node noLanguage() {
	// Code compares with ==, so every "--" language must be this interned symbol.
	if (noLanguageSymbol == null) {
	    noLanguageSymbol = Symbols.intern("--");
	}
	return(noLanguageSymbol);
    }


    public static Node processField(Schema dtd , 
	String cc,
	Node objet , Node[] da) {

	if ((cc.endsWith("elements_cible") || 
	     cc.endsWith("elements_cible_cc"))) {

	    Node ee = Fields.find(objet,Keys.ELEMENTS,false);
	    if (ee == Keys.NIL) {
	     
		// Markers are only handled in the table form of the field. In any other form they are
		// reported and the field is returned untouched.
		if (containsMarkers(objet)) {
		    Diagnostics.report(dtd,da,cc + " : Error in items (elements) when languages or lexicon are used, the table form of the field is required");
		}
		return(objet);
	    }

	    for (Node ord = Fields.resolve(ee,objet).toList();
		 ord != null; ord = Cons.tail(ord)) {
		for (Node lo = Cons.head(ord).toList();
		     lo != null; lo = Cons.tail(lo)) {
		    Node o = splitLanguages(dtd,cc,Cons.head(lo),da);

		    // Cells are expanded only to report symbol errors. The expanded value is not kept, and
		    // the field is returned as given.
		    if (o.getType() == Keys.TEXT) {
			expandSymbols(dtd,cc,Sequence.wrap(o),null,da);
		    }
		}
	    }

	    return(objet);
	} else {
	    return(splitLanguages(dtd,cc,objet,da));
	}
    }


    private static boolean containsMarkers(Node objet) {
	if (objet instanceof Sequence) {
	    for (Node fr = objet.toList();
		 fr != null; fr = Cons.tail(fr)) {
		if (containsMarkers(Cons.head(fr))) {return(true);}
	    }
	    return(false);
	}
	
	String txt = Node.textOf(objet);
	if (txt.contains("<!") || txt.contains("<$")) {return(true);}
	return(false);
    }


    public static Node splitLanguages(Schema dtd , 
			String cc,
			Node objet , Node[] da) {

	// The result is a pair: the list of language symbols and, at the same index, the list of text
	// parts. Text before the first marker goes under "--", and leading spaces before any marker
	// are dropped.
	Node fc = Sequence.of(objet,Sequence.DEFAULT).toList();

	Node l1 = null;
	Node l = noLanguage(),l_o = null;
	int nb_l = 0;

	while (fc != null) {

	    Node e = Cons.head(fc);
	    fc = Cons.tail(fc);
	    if (e.getType() != Keys.WORD) {
		if (nb_l > 0 || e.getType() != Keys.SPACE) {
		    l_o = Cons.append(l_o,e);
		}
		continue;
	    }

	    String lc = Node.stringOf(e);
	    int ic = lc.indexOf("<!");
	    int ifi = lc.indexOf("!>");

	
	    if (ic < 0 && ifi < 0) {
		l_o = Cons.append(l_o,e);
		continue;
	    }

	    if (ic >= 0 && ifi < ic) {
		Diagnostics.report(dtd,da,cc + " : Error in sequence " + lc 
		    + " : <! without !> after. Can be a space to delete after <!");
		continue;
	    }

	    if (ic < 0) {
		Diagnostics.report(dtd,da,cc + " : Error in sequence " + lc 
		    + " : !> without <! after. Can be a space to delete before !>");
		continue;
	    }

	    String nl = "--";
	 
	    // Exactly two characters must sit between "<!" and "!>": "<!fr!>bonjour" gives ic=0,
	    // ifi=4, language "fr". Any other length is reported and the part falls under "--".
	    if (ic >= 0 && ifi == ic + 4) {
		nl = lc.substring(ic + 2,ifi).toLowerCase();
	    } else {
		Diagnostics.report(dtd,da,cc + " : Error in sequence " + lc 
		    + " : the language has not 2 characters");
	    } 
	    nb_l += 1;
	
	    // Text glued before the marker ends the previous language's part.
	    if (ic > 0) {
		l_o = Cons.append(l_o,
			   Atom.create(lc.substring(0,ic),e.getSource()));
	    }
	    l1 = addLanguagePart(dtd,cc,l1,l,l_o,da);
	    l = Symbols.intern(nl);
	    l_o = null;
	  
	    // Text glued after "!>" is pushed back onto the input so it can hold further markers and
	    // starts the new part.
	    if (lc.length() > ifi + 2) {
		fc = Cons.prepend
		    (Atom.create(lc.substring(ifi + 2),e.getSource()),fc);
	    }
	}

	Node x = addLanguagePart(dtd,cc,l1,l,l_o,da);

	// Text with no marker at all comes back unchanged, not as a pair.
	if (nb_l == 0) {

	    return(objet);
	}


	Node lo = Cons.head(x);
	for (Node mc = dtd.languages;
	     mc != null; mc = Cons.tail(mc)) {
	    Node dl = Cons.head(mc);

	    if (Cons.find(dl,lo) == null) {
		// Fields whose name contains "traducteurs_" are reported at level 1 instead of 2.
		Diagnostics.reportAt(dtd,da,"","" + cc + " : Language '" + dl + "' is absent" , cc.contains("traducteurs_") ? 1 : 2 , false);
	    }
	}

	for (Node fr = lo;
	     fr != null; fr = Cons.tail(fr)) {
	    Node al = Cons.head(fr);
	    if (Cons.find(al,dtd.languages) == null) {
		if (al == noLanguage()) {
		    Diagnostics.report(dtd,da,cc + " : Part of the texte is not in a language");
		} else {
		    Diagnostics.report(dtd,da,cc + " : Language '" + al + "' is not declared");
		}
	    }
	}

	return(x);
    }


    public static Node expandSymbols(Schema dtd , 
			String cc,
			Node l1 , Node lo ,
			 Node[] da) {

	if (lo == null) {
	    // Without a requested language, symbols expand in the first language of the lexicon.
	    lo = Cons.firstHead(lexicon);
	}

	Node l = null;

	while (l1 != null) {
	    Node e = Cons.head(l1);
	    l1 = Cons.tail(l1);
	    if (e.getType() != Keys.WORD) {
		l = Cons.append(l,e);
		continue;
	    }
	    String ls = Node.stringOf(e);
	    int isy = ls.indexOf("<$");
	    int ify = ls.indexOf("$>");
	    if (isy > 0) {
		l = Cons.append(l,
			   Atom.create(ls.substring(0,isy),e.getSource()));
	    }

	    if (isy >= 0 || ify >= 0) {

		if (isy >= 0 && ify < isy) {
		       Diagnostics.report(dtd,da,cc + " : Error in sequence " + ls 
			+ " : <$ without $> after. Can be a space to delete after <$");
		    continue;
		}

		if (isy < 0) {
		    Diagnostics.report(dtd,da,cc + " : Error in sequence " + ls 
			+ " : $> without <$ before. Can be a space to delete before $>");
		    continue;
		}

		String s = null;
		Node ss = null;
		Node def = null;
		 
		// The symbol name must be non-empty, so "$>" must start at least three characters after
		// "<$".
		if (isy >= 0 && ify > isy + 2) {
		    s = ls.substring(isy + 2,ify);
		    ss = Symbols.intern(s.toLowerCase());
		    if (Cons.lookup(ss,symbols) == null) {
			// An unknown symbol keeps its bare name in the output so the text is not lost.
			l = Cons.append(l,
				   Atom.create(s,e.getSource()));
			Diagnostics.report(dtd,da,cc + " : Error, symbol <$" + s + "$> is not in the lexicon");
		    } else {
			def = definitionOf(lo,ss);
		    }
		} else {
		    Diagnostics.report(dtd,da,cc + " : Error in sequence " + ls 
			+ " : the symbole is empty");
		    ss = null;
		}
	  
		if (ls.length() > ify + 2) {
		    l1 = Cons.prepend
			(Atom.create(ls.substring(ify + 2),e.getSource()),l1);
		}

		// When the symbol has no definition in this language, nothing is output for it. Missing
		// translations are reported by checkLexicon when the lexicon is read.
		if (def != null) {
		    Node l_ = readArguments(dtd,cc,l1,l,ss,def,da);

		    l1 = Cons.head(l_);
		    l = Cons.second(l_);
		}

	    } else {
		 l = Cons.append(l,e);
	    }
	}
  
	return(l);
    }

     private static Node readArguments(Schema dtd , 
			 String cc,
			 Node l1 , Node lo , Node ss,
			  Node def , Node[] da) {

	 // The definition is copied so that argument substitution leaves the lexicon entry as it was.
	 Node o = Cons.copy(def);
	 int nb_arg = argumentCount(dtd,ss,da);

	if (nb_arg == 0) {
	    // Returns a pair: the remaining input and the output extended with the expansion.
	    return(new Cons(l1,Cons.concat(lo,o)));
	}

	Node e = null; 
	Node ant1 = null;
 	Node ant2 = null;
	Node args = null;
  
	// etat 0 expects "($", 1 expects an argument after "($" or "|", and 2 follows an argument. A
	// "|" in state 1 adds an empty argument.
	int etat = 0;
	boolean fa1 = false;
	boolean fa2 = false;
	boolean recul = false;
 	Node args_l = null;
		
	while (l1!= null && ! fa2) {
	    ant2 = ant1;
	    ant1 = e;
	    e = Cons.head(l1);
	    l1 = Cons.tail(l1);
	    args_l = Cons.append(args_l,e);

	    if (e.getType() == Keys.SPACE) {continue;}

	    String f = Node.textOf(e);
	    int df = f.indexOf("($");


	    if (etat == 0) {
		if (df < 0) {
		    fa2 = true;
		    recul = true;
		    continue;
		}

		if (! f.equals("($")) {
		    Diagnostics.report(dtd,da,cc + " : Error '" + f + "' should be '($'");
		}
		etat = 1; continue;
	    }

	    if (f.indexOf("$)") < 0) {
		// Once all declared arguments are read, any word other than "$)" ends the list.
		if (Cons.length(args) >= nb_arg) {
		    Diagnostics.report(dtd,da,cc + " : Error at '" + f + "' expected : '$)'");
		    fa2 = true; recul = true; continue;
		}
	    } else {
		if (! f.equals("$)")) {
		    Diagnostics.report(dtd,da,cc + " : Error '" + f + "' should be '$)'");
		}
		fa2 = true; fa1 = true; continue;
	    }
	  
	    if (f.indexOf("|") >= 0) {
		if (! f.equals("|")) {
		    Diagnostics.report(dtd,da,cc + " : Error '" + f + "' should be '|'");
		}
		if (etat == 1) {
		    args = Cons.append(args,Sequence.EMPTY);
		}
		etat = 1; continue;
	    }

		if (etat == 1) {
		    args = Cons.append(args,e);
		} else {
		    Diagnostics.report(dtd,da,cc + " : Error, argument '" + f + "' should be separated from previous with '|'");
		}
		etat = 2; continue;
  	}

	if (! fa1) {
	    Diagnostics.report(dtd,da,cc + " : " + Node.textOf(args_l) + " Error missing '$)'");
	}
		    
	if (Cons.length(args) < nb_arg) {
	    Diagnostics.report(dtd,da,cc + " : " + Node.textOf(args_l) + " Error in number of arguments, expected " + nb_arg + " obtained " + Cons.length(args));
	}
 
	if (recul && ant1 != null) {
	    l1 = Cons.prepend(ant1,l1);
	    if (ant2 != null && ant2.getType() == Keys.SPACE) {
		l1 = Cons.prepend(ant2,l1);
	    }
	}

	Node ord = substituteArguments(o,args);
	return(new Cons(l1,Cons.concat(lo,ord)));
    }


    private static Node substituteArguments(Node l1 , Node args) {
	Node l_2 = null;
	int nb_arg = Cons.length(args);

	while (l1 != null) {
	    Node e = Cons.head(l1);
	    if (e.getType() == Keys.WORD) {
		String s = Node.textOf(e);
		// "^N" becomes the N-th argument, counted from 1. Numbers outside 1..nb_arg are kept as
		// written.
		if (s.startsWith("^")) {
		    int ne = Strings.parseInt(s,1,0);
		    if (ne > 0 && ne <= nb_arg) {
			e = Cons.nth(args,ne - 1);
		    }
		}
	    }

	    l_2 = Cons.append(l_2,e);
	    l1 = Cons.tail(l1);
	}

	return(l_2);
    }


    private static Node addLanguagePart(Schema dtd , 
			 String cc,
			  Node l_o , Node lo ,
			   Node l_s , Node[] da) {
	if (l_s == null) {
	    return(l_o);
	}

	Node nv = Cons.head(l_o);
	Node ls = Cons.second(l_o);

	if (lo == null) {
	    lo = noLanguage();
	}
	  
	// A repeated language is reported but still added; repeated "--" parts are allowed.
	if (lo != noLanguage() && Cons.find(lo,nv) != null) {
	    Diagnostics.report(dtd,da,"duplicate language : '" + lo + "' for " + cc);
	}

	Node l1 = Cons.append(nv,lo);

	Node l2 = Cons.append(ls,l_s);

	if (l_o == null) {
	    return(new Cons( l1 , l2 ));
	} else {
	    return(l_o);
	}
    }


      public static Node translate(Schema dtd , Node racine , 
			  String cc , Node ch_langue , boolean exclusif ,
			  Node etiquette , Node[] da) {

	  // If expansion throws, the error is reported and the selected text is kept unexpanded.
	  Node objet = selectLanguage(dtd,racine,cc,ch_langue,exclusif,etiquette,da);

	  try {
	      objet = expandSymbols(dtd,cc,objet,ch_langue,da);
	  } catch(Exception e) {
	      String s = "erreur appliquer_langue : " + cc;
	      Diagnostics.report(dtd,da,s);
	      System.out.println(s);
	  }

	  return(Nodes.make(Keys.LOCALIZED , etiquette , 
		     Sequence.toValue(objet) ,
		     Cons.head(objet) . getSource()));
     }


    public static Node selectLanguage(Schema dtd , Node racine , 
		      String cc , Node ch_langue , boolean exclusif ,
		      Node etiquette , Node[] da) {

	Node o = Node.get(racine , cc);
	
	if (! (o instanceof Cons)) {
	    o = readField(dtd,racine,cc,ch_langue,exclusif,da);
	}

	if (! (o instanceof Cons)) {
	    return(Sequence.wrap(o));
	}

	Node l = Cons.head(o);
	Node x = Cons.second(o);
	  
	if (! (l instanceof Cons) || ! (x instanceof Cons)) {
	    return(new Cons(Atom.create("ERROR","")));
	} else {
	    // A language absent from the field yields null when exclusif. Otherwise it falls back to
	    // the first part.
	    int ni = Cons.indexOf(ch_langue,l);
	    if (ni < 0) {
		if (exclusif) {
		    return(null);
		} else {
		    ni = 0;
		}
	    }
	    return(Cons.nth(x,ni));
	}
    }


    public static Node readField(Schema dtd , 
		      Node etiquette , String cc , Node ch_langue , boolean exclusif ,
		      Node[] da) {
	return(readValue(dtd,
		  etiquette,
		  Node.get(etiquette,cc),cc,ch_langue,exclusif,false,da));
    }

    public static Node readValue(Schema dtd , Node tabe , 
	    Node deb_c , String cc , Node ch_langue , boolean exclusif ,
	    boolean expansion , Node[] da) {

	String s = Node.getString(tabe,Keys.NAME);
	// Diagnostics name the field as table name, a space, then the field key.
	Node o = processField(dtd,s + " " + cc,deb_c,da);

	if (o instanceof Cons) {
	    Node l = Cons.head(o);
	    Node x = Cons.second(o);

	    int ni = Cons.indexOf(ch_langue,l);
	    if (ni < 0) {
		if (exclusif) {
		    return(Sequence.NONE);
		} else {
		    ni = 0;
		}
	    }
	    o = Cons.nth(x,ni);
	} else {
	    // With exclusif, text that has no language markers counts as absent.
	    if (exclusif) {
		return(Sequence.NONE);
	    }
	    o = Sequence.convert(o,true);
	}

	if (expansion) {
	    o = expandSymbols(dtd,cc,o,ch_langue,da);
	}

	return(Sequence.normalize(o));
      }


    public static void readLexicon(Schema dtd , 
			  Node etiquette , 
			  Node lexique , Node[] da) {

	if (Sequence.isEmpty(lexique)) {return;}
	Node langues = Sequence.of(lexique,Sequence.DEFAULT);

	// Each call resets the shared lexicon. It becomes a pair: the list of languages and, at the
	// same index, a pair of symbol names and definitions.
	lexicon = new Cons(null,null);
	symbols = null;

	Node fc_l = langues.toList();

	Node lo = noLanguage();
	Node ls = lo;

	Node l1 = null;
  
	while (fc_l != null) {
	    Node e = Cons.head(fc_l);
	    fc_l = Cons.tail(fc_l);
	    if (e.getType() != Keys.WORD) {
		l1 = Cons.append(l1,e);
		continue;
	    }

	    String s = Node.stringOf(e);

	    // Find if there is a language symbole such as : <!LL!$SSS$>
	    int ic = s.indexOf("<!");
	    int ifi = s.indexOf("$>");
 
 
	    if (ic >= 0 || ifi >= 0) {

		if (ic >= 0 && ifi < ic) {
		       Diagnostics.report(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : <! without $> after. Can be a space to delete after <!");
		    continue;
		}

		if (ic < 0) {
		    Diagnostics.report(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : !> without <! after. Can be a space to delete before $>");
		    continue;
		}

		String ll = "--";
		String ll_s = "--";
		 
		  
		// <!LL!$SSS$>
		String ch_l = s.substring(ic + 2,ifi).toLowerCase();
		int xc = ch_l.indexOf("!$");
		if (xc < 0) {
		    Diagnostics.report(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : there is no !$ between <! and $>");
		} else if (xc != 2) {
		    Diagnostics.report(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : the language has not 2 characters");
		} else if (xc >= ch_l.length() - 2) {
		    Diagnostics.report(dtd,da,"Lexicon : Error in sequence " + s 
			+ " : the symbole after !$ is empty");
		} else {
		    ll = ch_l.substring(0,2);
		    ll_s = ch_l.substring(xc + 2);
		}
	  
		if (ic > 0) {

		    // Add the previous component to the definition
		    l1 = Cons.append(l1,
			      Atom.create(s.substring(0,ic),e.getSource()));
		}

		// Stores the definition gathered since the previous marker. Text before the first marker
		// is stored under language and symbol "--".
		addSymbol(dtd,lo,ls,l1,da);
		lo = Symbols.intern(ll);
		ls = Symbols.intern(ll_s);
		l1 = null;

		if (s.length() > ifi + 2) {
		    // Add the next component to the begin
		    fc_l = Cons.prepend
			(Atom.create(s.substring(ifi + 2),e.getSource()),fc_l);
		}

	    } else {
		l1 = Cons.append(l1,e);
	    }
	}
  
	addSymbol(dtd,lo,ls,l1,da);
	checkLexicon(dtd,etiquette,da);
    }
  
    private static int argumentCount(Schema dtd , Node ls , Node[] da) {
 	String str = Node.textOf(ls);
	int x = Strings.indexOf(str,'_');
	// The argument count is the number after the last '_' in the symbol name: "date_2" gives 2.
	// "date", "date_" and "date_x" give 0, and "date_7" is reported and capped at maxArguments.
	if (x < 0 || x == str.length() - 1) {return(0);}
	String tst = str.substring(x + 1);
	if (! Strings.isNumber(tst)) {return(0);}
	int nb = Strings.toInt(tst);
	if (nb > maxArguments) {
	    Diagnostics.report(dtd,da,"Lexicon : symbol " + str + " : number of arguments too big " + nb + " (max is " + maxArguments + ")");
	}
	return(Math.min(nb,maxArguments));
    }

    private static void addSymbol(Schema dtd , 
			    Node lo , Node ls , Node l1 , 
			     Node[] da) {
	
	int nb_arg_decl = argumentCount(dtd,ls,da);
	String inx = "";
	String ndcl = "";

	// Placeholders ^1 to ^9 are checked against the declared count. A declared one that is unused
	// is reported as missing, an undeclared one that is used as extra.
	for (int xi = 1; xi <= 9; xi++) {
	    String str = "^" + xi;
	    Node se = Cons.find(Atom.create(str,""),l1);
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
	    Diagnostics.report(dtd,da,"Lexicon : symbol " + ls + " missing arguments '" + ndcl + "' in : " + Cons.toText(l1));
	}

	if (! inx.isEmpty()) {
	    Diagnostics.report(dtd,da,"Lexicon : symbol " + ls + " extra arguments '" + inx + "' in : " + Cons.toText(l1));
	}
	    
	// An empty definition, such as the "--" part before the first marker, is checked but never
	// stored.
	if (l1 == null) {return;}

	symbols = Cons.adjoin(symbols,ls);

	Node nv = Cons.head(lexicon);
	Node ls2 = null;
	Node defs = Cons.second(lexicon);

	int nve = Cons.indexOf(lo,nv);
	if (nve >= 0) {
	    ls2 = Cons.nth(defs,nve);
	}
	
	Node l_s = Cons.head(ls2);

	if (Cons.lookup(ls,l_s) != null) {

	    // Duplicates under "--" are not reported.
	    if (ls != noLanguage()) {
		Diagnostics.report(dtd,da,"Lexicon : Duplicate symbol " + ls + " for language '" + lo + "'");
	    }

	} else {

	    Node l2 = Cons.append(l_s,ls);
	    Node l1b = Cons.append(Cons.second(ls2),l1);

	    if (nve < 0) {
		Node l3 = Cons.append(nv,lo);
		Node l2b = Cons.append(defs,new Cons(l2,l1b));
		lexicon = new Cons(l3,l2b);
	    }
	}
    }
 	
    private static void checkLexicon(Schema dtd , Node etiquette , 
			    Node[] da) {

	Node fr_s = symbols;
	while (fr_s != null) {
	    Node ls = Cons.head(fr_s);
	    Node ebm = missingLanguages(ls);
	    if (ebm != null) {
		Diagnostics.report(dtd,da,"Lexicon : symbol " + ls + " is missing for languages " + ebm);
	    }
	    fr_s = Cons.tail(fr_s);
	}

	// Text placed before the first symbol marker of the lexicon is reported here.
	if (Cons.lookup(noLanguage(),symbols) != null) {
	    Diagnostics.report(dtd,da,"Lexicon : Part of the texte is not in a language and a symbole");
	}

	Node l = Cons.head(lexicon);
	Node d_z = etiquette;

	while (d_z != null) {
	    Node lz = Cons.head(d_z);
	    if (Cons.find(lz,l) == null) {
		Diagnostics.report(dtd,da,"Lexicon : Declared language '" + lz + "' is absent");
	    }
	    d_z = Cons.tail(d_z);
	}

	while (l != null) {
	    Node lz = Cons.head(l);
	    if (Cons.find(lz,etiquette) == null
		&& lz != noLanguage()) {
		Diagnostics.report(dtd,da,"Lexicon : Language '" + lz + "' is not declared");
	    }
	    l = Cons.tail(l);
	}
    }
  
    private static Node definitionOf(Node lo , Node ls) {
	
 
	if (Cons.lookup(ls,symbols) == null) {return(null);}

	Node l = Cons.head(lexicon);
	Node nv = null;
	Node ls_ = Cons.second(lexicon);
	int nve = Cons.indexOf(lo,l);
	// Returns null when the language has no entry or lacks this symbol.
	if (nve < 0) {return(null);}

	Node nve_ = Cons.nth(ls_,nve);
	Node nv_li = Cons.head(nve_);
	nve = Cons.indexOf(ls,nv_li);
	if (nve < 0) {return(null);}

	return(Cons.nth(Cons.second(nve_),nve));
    }

    private static Node missingLanguages(Node lo) {
	if (lo == noLanguage()) {return(null);}

	Node l = Cons.head(lexicon);
	Node ls = Cons.second(lexicon);
	Node as = null;

      
	while (l != null) {
	    Node nv = Cons.head(l);
	    // Languages and their definitions are walked in step. A symbol lacking under "--" is not
	    // reported.
	    if (Cons.lookup(lo,Cons.head(Cons.head(ls))) == null
		&& nv != noLanguage()) {
		as = Cons.append(as,nv);
	    }
	    l = Cons.tail(l);
	    ls = Cons.tail(ls);
	}

	return(as);
    }
 
}
