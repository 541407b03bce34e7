package app.command;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.dialog.FileDialogs;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.remote.ServerApi;
import app.text.Dialogs;
import app.text.StringUtils;

import java.util.ArrayList;

//--------- Reading, saving and generation of files w.r.t. the current language

public class TranslationFiles {
	private static MathNode localFile = null;      // Choice items of the last language list (null: file chosen on disk)
	private static MathNode referenceFile = null;  // Reference file to be translated
	public static MathNode translationFile = null; // Translation file being written
	private static MathNode tips=null;             // Tips of the reference entries
  private static MathNode currentEntries=null;   // Table of the last saved translation
  
	//--- Langages ---//
	private static MathNode loadLanguageList(EditorBlock editor, boolean readRemoteFile) {
		// Reads the remote list "langues_ref_appli.txt" or the downloadable list "langues.txt"
		String url=(readRemoteFile?"https://textapp.example/download/info/langues_ref_appli.txt":AppConfig.buildDownloadUrl(editor)+ "langues.txt");
		String languageList = ServerApi.fetchText(url);
		MathNode result=null;
		while (!languageList.isEmpty()) {
			// Read line by line
			int k;
			String singleLine;
			k = languageList.indexOf("\n");
			if (k < 0) {
				singleLine = languageList;
				languageList = "";
			} else {
				singleLine = languageList.substring(0, k);
				languageList = languageList.substring(k + 1);
			}

			// Extracts name and file
			String nom = StringUtils.getAttributeValue(singleLine, '|', "nom");
			String fichier = StringUtils.getAttributeValue(singleLine, '|', "fichier");
			if(readRemoteFile) {
			  // In the remote list each name is prefixed by its "appli" value, so the same
			  // language can appear once per application.
			  nom = StringUtils.getAttributeValue(singleLine, '|', "appli")  + " : " + nom;
			}
			// Lines without a "fichier" attribute are skipped.
			if (!fichier.isEmpty()) {
			 result=Cell.cons(new Cell(Symbol.of(nom),Symbol.of(fichier)),result);
			}
		}
		return result;
	}

	private static boolean containsLanguage(MathNode e, MathNode list) {
		// Does 'list' contain a file with the same name as 'e'
		String a=StringUtils.stripDrivePrefix(MathNode.toTrimmedString(e));
		while (list!=null) {
			if(StringUtils.stripDrivePrefix(MathNode.toTrimmedString(Cell.car(list))).equalsIgnoreCase(a)) return true;
			list=Cell.cdr(list);
		}
		return false;
	}

	private static MathNode mergeLanguageLists(MathNode list1, MathNode list3) {
		// Returns the list(name+file) of the files of both lists
		MathNode list2=null;
		// Adjoin el1 of list3 if not in list1
		while(list3!=null) {
			MathNode el1=Cell.car(list3);
			// An entry of list3 is added only when list1 has no file of the same name, compared
			// case-insensitively and without drive prefix, so list1 entries take precedence.
			if(!containsLanguage(el1,list1)) list1=Cell.cons(el1,list1);
			list3=Cell.cdr(list3);
		}
		// Pairs each file with its name
		while(list1!=null) {
			MathNode e=Cell.car(list1);
			String a=StringUtils.stripDrivePrefix(MathNode.toTrimmedString(e));
      // Each pair is (displayed name . full path). The order is reversed here, which the sort in
      // buildLanguageList makes irrelevant.
      list2=Cell.cons(new Cell(Symbol.of(a),e),list2);
			list1=Cell.cdr(list1);
		}
		return list2;
	}

	public static MathNode buildLanguageList(EditorBlock editor, boolean isTranslationRunning, boolean readRemoteFile) {
		// Either the *_epsilon_text.txt files of the backup and input directories or the downloadable list
		MathNode resultEl= null;
		// Without an editor only the local directories can be listed.
		if(isTranslationRunning || editor==null) {
			// Lists the *_epsilon_text.txt files of both directories
			MathNode list1, list3;
			list1 = AppFiles.listFilesMatching(AppConfig.backupDir, "", "_epsilon_text.txt");
			list3 = AppFiles.listFilesMatching(AppConfig.inputDir, "", "_epsilon_text.txt");
			resultEl = mergeLanguageLists(list1, list3);
		}
		else
		{
	    resultEl = loadLanguageList(editor, readRemoteFile);
	  }
	  return Cell.sortIfNeeded(null,LabelKeys.labelInfGeneInList,new Cell(CachedNumber.sentinelB,LabelKeys.labelTrue),resultEl);
	}


	public static boolean handleAction(EditorBlock editor, String actionButton) {
		Cell width=new Cell(800,65); // Default form width

		// Translation followed by web or local file: file selection with choosePanel
		if(actionButton.equals("1_prendre_locale_parcourir")) {
			// Choice of any text file on disk
			localFile = null;
			Dialogs.showMessage(editor.rootElement, "Choose the translation file to test");
			FileDialogs.openFile(editor, "changelangue|2_prendre_locale", "");
			return false;
		}

		if(actionButton.equals("1_choix_ref_file")) {
			// Choice of the reference file on disk
			localFile = null;
			Dialogs.showMessage(editor.rootElement,"Choose the 'Reference file', i.e., the file to be translated");
			FileDialogs.openFile(editor, "changelangue|2_charger_ref", "");
			return false;
		}

		if(actionButton.equals("1_choix_ref") || actionButton.equals("1_prendre_locale") || actionButton.equals("1_prendre_web")) {
			// Choice of a language file in local data or online: choice of file with choosePanel
			String origine;
			MathNode labels, files;
			String spec="";
			String titleText;
			origine = actionButton.equals("1_prendre_web") ? "web" : "fichier";
			if(actionButton.equals("1_choix_ref")) titleText = "Translation: reference file";
			else titleText=Translator.translate("choisir_langue")+ " ("+Translator.translate(origine)+")"+ " / Choose a language"+ " ("+Translator.translate(origine)+")";
			MathNode title = MathNode.parseParagraph(editor, titleText, true, false,"", width);
			if(actionButton.equals("1_choix_ref"))
			{
			  labels = buildLanguageList(editor, false, true);
        // No list could be read, so the user is told where it was looked for.
        if (labels==null) spec="\nhttps://textapp.example/download/info/";
			} else if(actionButton.equals("1_prendre_locale")) {
			  labels = buildLanguageList(editor, true, false);
        if (labels==null) spec="\n"+AppConfig.inputDir+"\n"+AppConfig.backupDir;
			} else {
			  labels = buildLanguageList(editor, false, false);
        // An empty online list falls back to the local files.
        if (labels==null) return handleAction(editor, "1_prendre_locale");
			}

      if (!spec.isEmpty()) {
        Dialogs.showMessage(editor.rootElement, Translator.translate("pas_fichier_dans") + " " + spec);
        return false;
			}

			files = buildLanguageItems(editor, labels, true,"", width);

			// A non-null localFile tells loadReferenceFile to read the reference online and to
			// take its displayed name from this list.
			localFile=files;
			if(actionButton.equals("1_choix_ref")) {
				ChoicePanel.show(editor, CachedNumber.sentinelE, title, null, files, "changelangue", "2_charger_ref", "changelangue");
			} else if(actionButton.equals("1_prendre_locale")) {
				ChoicePanel.show(editor, CachedNumber.sentinelE, title, null, files, "changelangue", "2_prendre_locale", "changelangue");
			} else {
				ChoicePanel.show(editor, CachedNumber.sentinelE, title, null, files, "changelangue", "2_prendre_web", "changelangue");
			}
			return false;

		}
		
		// startsWith, so variants of this action are handled too. This branch has no return of its
		// own and ends at the final return false.
		if(actionButton.startsWith("2_charger_ref")) {
			//--- Loads local or online chosen translation reference file
			referenceFile = Cell.car(ChoicePanel.selection);
			translationFile = null;
			if(ChoicePanel.selection==null || !loadReferenceFile(editor))
			  returnToHome(editor);
		} else
		if(actionButton.equals("2_prendre_locale") || actionButton.equals("2_prendre_web")) {
			String origin=MathNode.toTrimmedString(Cell.car(ChoicePanel.selection));
			// The chosen file (its path on disk, or its name in the web list) is stored once the selection is checked.
			// Installs the chosen language and returns to home
			if (ChoicePanel.selection==null) {
			  returnToHome(editor);
			} else {
			  editor.context.bind((Object) origin, (Object) "fichier_langue");
			  editor.context.bind((Object) StringUtils.getFlagValue(actionButton.equals("2_prendre_web")),(Object) "fichierLangueIsWeb");
        loadLanguageFile(editor,true);
			  returnToHome(editor);
			}
      return false;
		} 
		if(actionButton.equals("2_charger_traduc")) {
			FileDialogs.openFile(editor, "changelangue|3_install_traduc", "");
			return false;
		}
		if(actionButton.equals("2_nouveau")) {
			newTranslation(editor);
			Preferences.dirty = false;
			return false;
		}
		if(actionButton.equals("3_install_traduc") || actionButton.equals("31_injecte_traduc")) {
			if (ChoicePanel.selection==null) return false;
			MathNode mathCode=Cell.car(ChoicePanel.selection);
			if (actionButton.equals("3_install_traduc")) {
			  // Only an installed translation becomes the save target; "31_injecte_traduc" merges
			  // texts without changing it.
			  translationFile=mathCode;
			}

			mergeTranslationLines(editor,mathCode);
			showProgressStats(editor);
			Preferences.dirty = false;
			return false;
		}
		if(actionButton.equals("4_enreg_traduc")) {
			if(saveTranslation(editor)) {
			  showProgressStats(editor);
			}
			return false;
		}
		
		if(actionButton.equals("41_enreg_traduc")) {
      translationFile = Cell.car(ChoicePanel.selection);
      if(writeTranslationFile(editor,serializeEntries(currentEntries),true)) {
		    showProgressStats(editor);
      }
			return false;
		}
		
		if(actionButton.equals("5_stats")) { 
			showProgressStats(editor);
			return false;
		}

		if(actionButton.equals("6_merge_traduc")) {
			promptInjectTexts(editor);
			return false;
		}
		
		if(actionButton.equals("annuler")) { 
			returnToHome(editor);
			return false;
		}
		return false;
	}


	private static void returnToHome(EditorBlock editor) {
		if(editor.elementName.equals("accueil"))
		{
			HomePanel.refreshHome(editor, false, true);
		} else {
			CommandHandler.returnDocument(editor);
		}
	}

	private static void promptInjectTexts(EditorBlock editor) {
		// Asks for the file of texts to insert into the translation
		Dialogs.showMessage(editor.rootElement, "Choice of the file of texts to insert in the translation");
		if(!FileDialogs.openFile(editor, "changelangue|31_injecte_traduc", "")) {
			return;
		}
	}

public static MathNode buildLanguageItems(EditorBlock editor, MathNode l1, boolean formate, String home, MathNode initwd)
{
	// From list(name+file) -> list(file+displayed name), or list(name) when not formatted

	MathNode l2=null;
	MathNode mathCode;
	while(l1!=null) {
		mathCode=Cell.car(l1);
		MathNode name=Cell.car(mathCode); 
		MathNode file=Cell.second(mathCode); 

		if(formate) {
			String sname = Symbol.escape(MathNode.toTrimmedString(name));
			name = MathNode.parseWrapped(editor, sname, true, false, home, initwd);
			// Formatted items are (file . displayed name), so Cell.car of a selection is the file
			// name.
			l2 = Cell.append2(l2, new Cell(file, name)); 
		}else
		{
		  l2=Cell.append2(l2,name);
		}
		l1=Cell.cdr(l1);
	}
	return l2;
}

	public static String getTranslationDate(StringBuffer mathCode) {
		// Extracts translation file date (date_traduction=...|yyyy-mm-dd)
		int k;
		
		String searchdu = "date_traduction=";
		k=mathCode.indexOf(searchdu);
		if(k>=0) {
			k = mathCode.indexOf("|",k+1);
			if(k>=0) {
				// Takes at most the 10 characters after the '|' that follows the key, the length
				// of a yyyy-mm-dd date.
				String thisdate=mathCode.substring(k+1,Math.min(k+11,mathCode.length()));
				return thisdate;
			}
		}
		// This value sorts before any real yyyy-mm-dd date, so a file without a date always counts
		// as the older one.
		return "0000-00-00";
	}

	public static void updateIfNewer(EditorBlock editor, StringBuffer params) {
		// Updates the local language file if there is a newer online version
		
		String date1,date2,file,custom;
		String infoDist;
		
		int m;
		
		// Obtains local file date
		date1=getTranslationDate(params);
		
		// Finds the file in the online list and checks if the online date is greater than the local date

		infoDist = ServerApi.fetchText(AppConfig.buildDownloadUrl(editor) + "langues.txt");
		// The "|" on both sides keeps one file name from matching inside a longer one.
		m = infoDist.indexOf("|fichier=" +Translator.languageFileName(editor.rootElement) + "|");
		if (m<0) return;
		// The date is read from the text that starts at the matching entry.
		date2 = StringUtils.getAttributeValue(infoDist.substring(m), '|', "date");
		if(date1.compareTo(date2)<0) {
		// Writes the new language file
			file=AppConfig.buildDownloadUrl(editor) + Translator.languageFileName(editor.rootElement);
			custom = ServerApi.fetchText(file);

			// An empty download, or one containing the error marker, leaves the local file and
			// params untouched.
			if (custom.equals("") || custom.indexOf("\u00b5qError") >= 0) return;
			String file2=AppFiles.getLanguageFile(editor.rootElement,1,true,false);
			AppFiles.writeUtf8(file2,custom);
			// Updates the loaded content
			params.setLength(0);
			params.append(custom);
		}
	}


	private static boolean loadReferenceFile(EditorBlock editor) {
		// Builds the translation table from a local or remote reference file
		MathNode b2u;
		MathNode numTom;
		
		EditorBlock ed=editor.context.findNode("traduction"); // editor dealing with translation

		int height=65;
		Cell widthE=new Cell(300,height);
		Cell wE=new Cell(50,height);

		MathNode labelB=LayoutBlock.wrapTextSection(widthE,""),  // empty wide cell
		        labelD=LayoutBlock.wrapTextSection(wE,"");       // empty narrow cell
		        
    StringBuffer langElFile=new StringBuffer();
    StringBuffer errorLinesNb=new StringBuffer();
    int lineNb=0;

    int[] linein=new int[1];
    MathNode[] iten=new MathNode[1];
    MathNode[] wordGLs=new MathNode[1];
    MathNode[] mainWords=new MathNode[1];
    MathNode[] helpData=new MathNode[1];

    MathNode r=null;
    MathNode duplicates=null;
    
    String fileContentCopy = "";
		ed.context.invalidate();
		try{
			if (localFile==null)
			{
			  AppFiles.readFileInto(MathNode.toTrimmedString(referenceFile),langElFile);
			} else { // Reads the file online
			  langElFile=ServerApi.readUrl("https://textapp.example/" + MathNode.toTrimmedString(referenceFile));
			  // Only an online reference is kept, for the offer to save it on disk below.
			  fileContentCopy = langElFile.toString();
			}

			tips=null;

			String sline;
			
			while (langElFile.length()>0)
			{
	      // Reads a row of the file
        int k=langElFile.indexOf("\n");
	      if (k<0)
	      {
	        sline=langElFile.toString();
	        langElFile.setLength(0);
	      }
	      else
	      {
	        // Lines may end in "\r\n" (as serializeEntries writes) or "\n"; a trailing '\r' is
	        // removed by the trim in parseLine.
	        sline=langElFile.substring(0,k);
	        langElFile.delete(0,k+1);
	      }
	      parseLine(true,ed,sline,widthE,wE,labelD,iten,wordGLs,mainWords,helpData,linein,errorLinesNb);
	      if (iten[0]!=null)
	      {
           MathNode labelI=LayoutBlock.validationError(iten[0]);
           
          // Checks whether Label is already present
          int labelPos = findEntryIndex(r,MathNode.toTrimmedString(labelI));
          // Only the first occurrence of a label makes a row; later ones, compared
          // case-insensitively, are only reported as duplicates.
          if (labelPos>=0)
          {
            duplicates=Cell.append2(duplicates,labelI);
          }
          else
          {
            // Builds a row: number|label|prefix|text|empty|empty|translation
            lineNb++;
            
            numTom = MathNode.parseParagraph(ed, String.valueOf(lineNb), true, false, "",wE);
            
            // Seven columns: 0 number, 1 label, 2 reference prefix, 3 reference text, 4 mark
            // ("***"/"---"), 5 translation prefix, 6 translation. markUntranslated,
            // serializeEntries, getCell and showProgressStats all rely on these positions.
            MathNode C=new Cell(numTom,iten[0],wordGLs[0],mainWords[0],labelD,labelD,labelB);
            
            MathNode C2=FormulaParser.build(LabelKeys.labelMatrixLi,null,C,"");
            // Rows are consed and reversed after the loop, so the table keeps file order.
            // Numbering starts at 1 and counts accepted rows only.
            r=Cell.cons(C2,r);
            tips=Cell.append2(tips,helpData[0]);
          }
	      }
			}
			r=Cell.reverse(r);

			if(lineNb>0)
			{
			  
			  MathNode headText;
			       // Builds initial row
	      headText=MathNode.parseParagraph(ed, getCell(r,"date",1), true, false,"",widthE);
	      numTom=MathNode.parseParagraph(ed, getRowLabel(r,1), true, false,"",widthE);
        MathNode C=new Cell(labelD,labelD,headText,numTom,labelD,labelD,labelB);
	      
	      MathNode C2=FormulaParser.build(LabelKeys.labelMatrixLi,null,C,"");
	      // Row 0 is the header. showProgressStats, serializeEntries and mergeTranslationLines all
	      // skip it.
	      C2=StyleCodes.boldStyle(C2); // to prevent the Label from being deleted
	      r=Cell.cons(C2,r);
	      // The seven widths match the seven columns of each row, including the header row.
	      r=FormulaParser.build(LabelKeys.labelArray,null,r,"%col-width:(10 50 50 300 50 50 300);");
	      r=FormulaParser.build(LabelKeys.labelParagraph,widthE,new Cell(r,TextBox.repeatWord(1,"")),"");
        MathNode res=LayoutBlock.wrapSection(r,LayoutBlock.wrapTextParagraph(widthE,""),widthE,true);
				MathNode filen=null;
				if(localFile!=null) {
					b2u=Cell.findByHead(referenceFile,localFile);
					if(b2u!=null) {
						filen=LayoutBlock.liftScripts(Cell.second(Cell.car(b2u)),widthE);
					}
				}
				// A reference chosen on disk, or one absent from the online list, is titled by its
				// file name.
				if(filen==null) filen=MathNode.parseParagraph(ed,StringUtils.stripDrivePrefix(MathNode.toTrimmedString(referenceFile)), true,true,"",widthE);
				// Centered file name above the table
        filen=StyleCodes.centerStyle(filen);
        res=LayoutBlock.wrapSection(filen,res,widthE,false);
        
				ed.current=res;
				ed.history=null;
				(new CommandHandler(ed,"afficherPanneau","","",0,0)).processCommand();
				Translator.counter=0;
				ed.context.removeModel(ed);
			}
		}						    
		catch (Exception e){
		  ed.context.layoutNow();
		  Dialogs.showMessage(ed.rootElement, Translator.translate("cannot_open_file")+" : "+MathNode.toTrimmedString(referenceFile));
		  return false;
		}
		ed.context.layoutNow();
		if(lineNb==0)
		{
      Dialogs.showMessage(ed.rootElement, "This is not a file of texts to be translated");
      return false;    // Not a Label:Word file
		}
		String s="";
		if (duplicates!=null)
		{
      s+="\n There are  DUPLICATE KEYS: "+MathNode.toTrimmedString(duplicates);
		}
    if(linein[0]>0)
    {
      s+="\nThere are "+linein[0] +" INCORRECT LINES:\n" +errorLinesNb;
    }
    // Without duplicates or bad lines the message gives only the entry count.
    if(s.isEmpty()) s="There are "+lineNb+" entries";
    else s="There are "+lineNb+" correct entries"+s;
    Dialogs.showMessage(ed.rootElement, s);
    if (!fileContentCopy.isEmpty())
    {
      if (Dialogs.confirm(ed.rootElement,"Do you want to save the reference file on the local disk to be usable later offline?"))
      {
        if (FileDialogs.saveFile(ed,"changelangue|33_enreg_reference",StringUtils.stripDrivePrefix(MathNode.toTrimmedString(referenceFile))))
        {
          AppFiles.writeUtf8(Cell.carString(ChoicePanel.selection),fileContentCopy);
        }
      }
    }
    
    return true; 
	
	}

	
private static boolean mergeTranslationLines(EditorBlock editor, MathNode transfile) {
	// Merges the translations of 'transfile' into the translation table
  // Matches only labels already in the table
	editor.context.invalidate();
	try{
    editor=editor.context.findNode("traduction"); // editor dealing with translation
    int height=65;
    Cell width=new Cell(300,height);
    Cell wE=new Cell(50,height);
    MathNode labelD=LayoutBlock.wrapTextSection(wE,"");
    StringBuffer langElFile=new StringBuffer();
    StringBuffer errorLinesNb=new StringBuffer();
    boolean cancel=false;
    int[] linein=new int[1];
    MathNode[] iten=new MathNode[1];  // Label
    MathNode[] wordGLs=new MathNode[1];  // prefix before '|'
    MathNode[] mainWords=new MathNode[1];  // main translation
    MathNode[] helpData=new MathNode[1];
    MathNode r=null; // labels not found in the table

    // Finds the first TextMatrix element
    MathNode matrix0loc=ExprOps.findIndexOf(editor.current,LabelKeys.labelArray);
    MathNode current=ExprOps.simplify(matrix0loc,editor.current);
    // mathCode stays this list for the whole merge; the header is added back only when the table
    // is rebuilt.
    MathNode mathCode=Cell.cdr(current.getParent()); // rows after the header row
    AppFiles.readFileInto(MathNode.toTrimmedString(transfile),langElFile);
    while (langElFile.length()>0 && !cancel)
      {
      String sline;
      
      // Reads a row of the file
      int k=langElFile.indexOf("\n");
      if (k<0)
      {
        sline=langElFile.toString();
        langElFile.setLength(0);
      }
      else
      {
        // Same line splitting as in loadReferenceFile: the '\r' of a "\r\n" ending is removed by
        // the trim in parseLine.
        sline=langElFile.substring(0,k);
        langElFile.delete(0,k+1);
      }
      parseLine(false,editor,sline,width,wE,labelD,iten,wordGLs,mainWords,helpData,linein,errorLinesNb);
      if (iten[0]!=null)
      {
           MathNode labelIInput=LayoutBlock.validationError(iten[0]);
           
          // Checks whether Label is already present
          int labelPos = findEntryIndex(mathCode,MathNode.toTrimmedString(labelIInput));
          if (labelPos>=0)
          {
            MathNode treel2=Cell.nth(mathCode,labelPos);
            // The row's children are copied before the columns are set, then put back through
            // replaceChildren.
            MathNode treer2=Cell.copy(treel2.getParent());
            int replaceIt = 0;
            // Checks whether translations are different
            MathNode content = Cell.nth(treer2,6);// translation field
            String tc0s2 = MathNode.toTrimmedString(content).trim();
            String tc1s2 = MathNode.toTrimmedString(mainWords[0]).trim();
            // An empty incoming translation, or one equal after trimming, never overwrites. An
            // empty existing translation is replaced without asking.
            if(LayoutBlock.isEmptyNode2(mainWords[0]) || tc0s2.equals(tc1s2)) replaceIt = 0;
            else
            {
              if (LayoutBlock.isEmptyNode2(content)) replaceIt=1;
              else
              {
                int answer = Dialogs.askThreeWay(editor.rootElement, "Replace:\n" + tc0s2 + "\nby:\n" + tc1s2 + "\n");
                // Answer 1 replaces. -1 also stops the loop, so the remaining lines of the file
                // are not merged. Any other answer keeps the existing text.
                replaceIt = answer == 1 ? 1 : 0;
                cancel = answer == -1;
              }
            }
            if(replaceIt==1) {
              Cell.setAt(treer2,5,wordGLs[0]);
              Cell.setAt(treer2,6,mainWords[0]);
              Cell.setAt(mathCode,labelPos,FormulaParser.replaceChildren(treel2,treer2));
            }
          }
          else
          {
            r=Cell.append2(r,labelIInput);
          }
      }
    }
    // Rebuilds the table with its header row and marks the untranslated rows
    MathNode head=Cell.cons(buildTranslationRow(editor,mathCode,width,labelD),mathCode);
    head=FormulaParser.replaceChildren(current,head);
    head=markUntranslated(editor,head);
    editor.current= TreeCursorEdit.replaceBasic(editor.current, matrix0loc, head);

    (new CommandHandler(editor,"afficherPanneau","","",0,0)).processCommand();
		editor.saveState(3);
		Translator.counter=1;
		editor.context.removeModel(editor);
	}		
	catch (Exception e) {
	  Dialogs.showMessage(editor.rootElement, Translator.translate("cannot_open_file")+" : "+MathNode.toTrimmedString(transfile));
	}
	editor.context.layoutNow();
return false;

}


	public static boolean loadLanguageFile(EditorBlock editor, boolean menu) {
		// French and English are set directly; other languages are read from their file
		String file;
		String commandTemporary = "";
		file = Translator.languageFileName(editor.rootElement);
		if(file.equals("")) return false;
		if(file.equalsIgnoreCase(Translator.englishName)) commandTemporary = "en";
		if(file.equalsIgnoreCase(Translator.frenchName)) commandTemporary = "fr";
		// French and English are switched by command; no file is read for them.
		if(commandTemporary.equals("fr") || commandTemporary.equals("en")) {
			new CommandHandler(editor,"changelangue",commandTemporary,"",0,0).processCommand();
			return false;
		}

		StringBuffer mathCode;
		if(CalcResolver.isActive(editor,"fichierLangueIsWeb")) // file online
		{
			mathCode=ServerApi.readUrl(AppConfig.buildDownloadUrl(editor) + file);
		
		// else keeps the newer of the two local versions
		} else {
			mathCode=new StringBuffer();
			String file1,file2;
			file1=AppFiles.getLanguageFile(editor.rootElement,2,true,true);
			file2=AppFiles.getLanguageFile(editor.rootElement,2,false,true);
			if(!file1.equals("")) {
				AppFiles.readFileInto(file1,mathCode);
				if(!file2.equals("")) {
					StringBuffer mathCode2=new StringBuffer();
					AppFiles.readFileInto(file2,mathCode2);
					// When both local copies exist, file2 wins only if its date is strictly later;
					// on equal dates file1 is kept.
					if(getTranslationDate(mathCode).compareTo(getTranslationDate(mathCode2))<0) {
						mathCode.setLength(0);
						mathCode.append(mathCode2);
					}
				}
			} else {
				if(!file2.equals("")) AppFiles.readFileInto(file2,mathCode);
			}
			updateIfNewer(editor,mathCode);
		}
		// The error marker is rejected here only at the start of the text.
		if(mathCode.length()==0 || mathCode.indexOf("\u00b5qError")==0)
		{
			if(menu)Dialogs.showMessage(editor.rootElement, Translator.translate("cannot_open_file")+" : "+Translator.languageFileName(editor.rootElement));
			editor.context.bind((Object) "", (Object) "fichier_langue");
			return false;
		}
		
		
		// Installation of the file, processing to get the ISO language code
		applyLanguageFile(editor,mathCode,menu);
		return true;
	}

public static void applyLanguageFile(EditorBlock editor, StringBuffer mathCode, boolean menu) {
  String searchLangue = "lang=";
  // mathCode is consumed by the loop below, so the full text is kept for writing the local copy.
  String init = mathCode.toString();

  Translator.settings = new ArrayList<String>();
  // Read the file line by line
  int k;
  String singleLine;
  while(mathCode.length()>0) {
    k=mathCode.indexOf("\n");
    if(k<0) {
      singleLine=mathCode.toString();
      mathCode.setLength(0);
    }else {
      // Lines may end in "\r\n" or "\n"; a '\r' before "\n" is dropped as well.
      singleLine=mathCode.substring(0,k);
      if(singleLine.endsWith("\r")) singleLine=singleLine.substring(0,singleLine.length()-1);
      mathCode.delete(0,k+1);
    }
    Translator.settings.add(singleLine);
    if(singleLine.startsWith(searchLangue)) {
      // Extract iso language
      String langIso =
              Translator.stripLabelMarkers(singleLine.substring(searchLangue.length())).toLowerCase().trim();
      // An empty lang= value falls back to "fr". If several lang= lines exist, the last one wins.
      if(langIso.equals("")) langIso="fr";
      editor.context.bind((Object) langIso, (Object) "langue_iso");
    }
  }
  // Installs the language; a file read online is then saved locally
  new CommandHandler(editor,"changelangue","#"+CalcResolver.evaluateString(editor,"langue_iso"),
          "",0,0).processCommand();
  editor.context.bind((Object) Translator.translate("langue"), (Object) "langue");
  if(menu) {
    if(CalcResolver.isActive(editor,"fichierLangueIsWeb")) // file online
    {
      // After an online install, the web flag is cleared, the settings are saved, and the text is
      // written to the backup directory under the language file name.
      translationFile = CalcResolver.applyParam(editor.rootElement,"fichier_langue");
      editor.context.bind((Object) null, (Object) "fichierLangueIsWeb");
      AppFiles.saveSettings(editor.rootElement);
      writeTranslationFile(editor,init,false);
    }
  }
}

	public static boolean writeTranslationFile(EditorBlock editor, String mathCode, boolean local) {
		// Writes the translation file; when not local, in the backup directory
		String file=MathNode.toTrimmedString(translationFile);
		// With local false the path is backupDir + baseUrl + name; with local true the name is
		// used as it is.
		if(!local) file=AppConfig.backupDir + AppConfig.baseUrl + file;
		editor.context.invalidate();
		boolean resultResult=AppFiles.writeUtf8(file,mathCode);
		editor.context.layoutNow();
		if(!resultResult) {
			Dialogs.showMessage(editor.rootElement, "err:"+ Translator.translate("cannot_write_file")+file);
		} else {
			editor.saveState(3);
		}
		return resultResult;
	  
	}
	
private static String serializeEntries(MathNode entries) {
  // Writes the rows as "label=[prefix|]translation[¶tip]" lines
  StringBuffer mathCode = new StringBuffer();
  MathNode rows = Cell.cdr(entries.getParent());
  // The tips list holds one entry per table row, in load order. It advances on every row, even a
  // skipped one, so tip and row stay paired.
  MathNode tips1 = tips;
  while (rows!=null)
  {
    MathNode treel1=Cell.car(rows);
    String labelISC = MathNode.toTrimmedString(FormulaParser.getArgAt(treel1, 1)).trim();
    String langElISC = MathNode.toTrimmedString(FormulaParser.getArgAt(treel1,5)).trim();
    String category=MathNode.toCleanText(LayoutBlock.liftScripts(FormulaParser.getArgAt(treel1, 6),LayoutBlock.defaultPage));
    // Rows with no label or no translation are not written. Only translated entries reach the
    // file.
    if(!labelISC.equals("") && !category.equals(""))
    {
      mathCode.append(labelISC);
      mathCode.append("=");
      if(!langElISC.equals("")) {
        mathCode.append(langElISC);
        mathCode.append("|");
      }
      mathCode.append(category);
  		MathNode aa=Cell.car(tips1);
      if(aa!=null)
      {
      	mathCode.append("¶");
      	mathCode.append(MathNode.toParenString(aa));
      }
      mathCode.append("\r\n");
    }
    rows = Cell.cdr(rows);
    tips1 = Cell.cdr(tips1);
  }
  return mathCode.toString();
}

	private static void showProgressStats(EditorBlock editor) {
		// Count of rows still marked ***
		int nbtotal=0;
		int nbinitial=0;
		MathNode matrix0loc=ExprOps.findIndexOf(editor.current,LabelKeys.labelArray);
		MathNode current=ExprOps.simplify(matrix0loc,editor.current);

		MathNode iten;
		String scode;
		
		current=Cell.cdr(current.getParent()); // Skip row 0

		while(current!=null) {
			iten=Cell.car(current);
			scode = MathNode.toTrimmedString(FormulaParser.getArgAt(iten,4)).trim();
			if(scode.equals("***")) nbinitial+=1;
			current=Cell.cdr(current);
			nbtotal+=1;
		}
		String stats;
		if(nbinitial==0)
		 stats= "All the items are translated";
		else
		{
		  // Integer percentage, truncated. Example: 37 rows with 5 marked gives (32*100)/37 = 86.
		  // nbtotal is at least nbinitial here, so it is never zero.
		  int nbtranslated=((nbtotal-nbinitial)*100)/nbtotal;
		 stats= ""+nbtranslated+ "% translated, "+nbinitial+ " items need to be translated";
		}
		Dialogs.showMessage(editor.rootElement, ""+nbtotal+" items\n"+stats);
	}

  private static void parseLine(boolean isReference,EditorBlock ed,String sline, MathNode width,MathNode wE,
                                MathNode labelD,MathNode[] iten,MathNode[] wordGLs,MathNode[] mainWords,
                                MathNode[] helpData,int[] linein, StringBuffer errorLinesNb)
  {
    // Parses a line "label=[prefix|]text[¶tip]"; incorrect lines are counted and listed
    iten[0]=null;
    wordGLs[0]=null;
    mainWords[0]=null;

    sline=sline.trim();
    if(sline.isEmpty()) return; // Empty element
    int comment=sline.indexOf("//");
    if(comment==0) return; // Comment
    // Good line ISC ... = ...
    int i=0;boolean trouve=false;
    while(i<sline.length() && !trouve)
    {
      char v=sline.charAt(i);
      if(v==':' || v=='=') trouve=true;
      else i++;
    }
    
    // Rejects a line with no ':' or '=', an empty label, a label over 50 characters, or a "//"
    // that starts before the separator. The first ':' or '=' is the separator, so either may
    // appear again in the text.
    boolean bad = !trouve || (i==0 || i>50) || (comment>=0 && comment<i);// No separator; label is too long; comment before separator

    String iscelement="";
    if (!bad) {
      // Bad if the label is not a token
      iscelement = sline.substring(0, i).trim();
      // A label containing a space is rejected too, after trimming.
      if(iscelement.indexOf(" ")>=0) bad=true;
    }

    if(bad)
    {
      // Saves incorrect entry in error list
      linein[0]+=1;
      // Every bad line is counted. Only the first 20 are listed, each cut to 40 characters, and
      // the 21st adds a single "..." line.
      if(linein[0]<=20) {
        String line = StringUtils.truncate(sline, 40);
        errorLinesNb.append(line+"\n");
      }
      else if(linein[0]==21) errorLinesNb.append("...\n");
      return;
    }
    
    // Good line
    iten[0]=MathNode.parseWrapped(ed, iscelement,true, false,"",wE);
    
    String mathCode=sline.substring(i+1);
    // isolates the tip after '¶'
    int j;
    // helpData is reset only for good lines; callers read the outputs only when iten[0] is set.
    helpData[0]=null;
    j=mathCode.indexOf("¶");
    if(j>=0) {
      // Tips are kept only for reference files. In a translation file the text after '¶' is still
      // cut off but discarded.
      if(isReference)
        helpData[0]=Symbol.of(mathCode.substring(j+1));
      mathCode = mathCode.substring(0,j);
    }
    // isolates the prefix before '|'
    j=mathCode.indexOf("|");
    // A '|' counts as the prefix separator only within the first 11 characters. Example:
    // "ok=v2|Save" gives prefix "v2" and text "Save". A later '|' stays part of the text, and the
    // prefix is left empty (labelD).
    if(j>=0 && j<=10)
    {
      wordGLs[0]=MathNode.parseWrapped(ed, mathCode.substring(0, j),true, false,"",wE);
      mathCode= mathCode.substring(j + 1);
    }
    else
    {
      wordGLs[0]= labelD;
    }
    {
      boolean notSimple=mathCode.indexOf("<Eps8")>=0 || mathCode.indexOf("<math>")>=0;
      mainWords[0]=(notSimple) ? MathNode.parseWithDefaults(mathCode, true, width):MathNode.parseParagraph(null,mathCode, true, true,"",width);
    }
    // The Tip button is appended only when the text was parsed as a paragraph, not as math.
    if((helpData[0]!=null) && (mainWords[0].getLeft()==LabelKeys.labelParagraph)){
			// The tip text is the payload of a gray button.
			MathNode maybe=new Cell(null,null,LabelKeys.labelGrayButton,CachedNumber.sentinelE,helpData[0]);
    	maybe=Negator.makeTextScript("Tip",maybe,"",80);
    	mainWords[0]=LayoutBlock.appendParagraph(mainWords[0], maybe);
    }
    mainWords[0]= LayoutBlock.wrapOrExtract(mainWords[0],width);
  }
  
  private static int findEntryIndex(MathNode initTom,String texts)
  // Return value: number of the row whose label equals texts, otherwise -1
  {
	  MathNode mathCode;
	  if(initTom==null) return -1;
	  else if(initTom instanceof Cell) mathCode=initTom;
	  else mathCode=initTom.getParent();
	  
    MathNode sus;
    String sus2;
    MathNode lab;
    int i=-1;
    // The index counts from the first element of the list given. In mergeTranslationLines that
    // list starts after the header, so the index fits Cell.nth on the same list.
    while(mathCode!=null)
    {
      i+=1;
      lab=Cell.car(mathCode);
      lab=FormulaParser.getArgAt(lab,1);
      sus=LayoutBlock.validationError(lab);
      sus2=MathNode.toTextOrEmpty(sus,'0',false);
      // Labels match case-insensitively, so "Ok" and "OK" are treated as duplicates.
      if(texts.equalsIgnoreCase(sus2)) return i;
      mathCode=Cell.cdr(mathCode);
    }
    return -1;  // Element does not correspond to the rows
  }
  
private static String getCell(MathNode mathCode,String refEl,int colunn)
	// mathCode is the list of rows of the matrix
{
	
	MathNode mathCodeYY; int i;
	int pos=findEntryIndex(mathCode,refEl);
	if(pos==-1) return "";
	else if(mathCode instanceof Cell) mathCodeYY=mathCode;
	else mathCodeYY=mathCode.getParent();
	mathCodeYY=Cell.nth(mathCodeYY,pos);
  if(colunn==1) mathCodeYY= FormulaParser.getArgAt(mathCodeYY,3); // Reference text
	else{ // colonne==2
	  mathCodeYY= FormulaParser.getArgAt(mathCodeYY,6); // Translation
	}
	String element=FormulaParser.toTextWithMode(mathCodeYY,'V');
	// Text from "unaryButton" onward is cut off the cell's text.
	i=element.indexOf("unaryButton");
	if(i>=0) element=element.substring(0,i);
	return element.trim();
}

private static String getRowLabel(MathNode mathCode,int colunn)
{
	String b1,b2,b3;
	b1=getCell(mathCode,"Texte",colunn);
	b2=getCell(mathCode,"lang",colunn);
	b3=getCell(mathCode,"langue",colunn);
	// A missing entry gives an empty part, e.g. " - fr - " when only "lang" exists.
	return b1+" - "+b2+" - "+b3;
}

private static MathNode buildTranslationRow(EditorBlock editor, MathNode mathCodeI, MathNode width, MathNode wE)
{
  // Header row with the dates and names of the reference and of the translation
  MathNode dateF,dateT,wordF,wordT;
  MathNode c6el;
 	dateF=MathNode.parseParagraph(editor,getCell(mathCodeI,"date",1), true, false,"",width);
 	dateT=MathNode.parseParagraph(editor,getCell(mathCodeI,"date",2), true, false,"",width);
 	wordF=MathNode.parseParagraph(editor,getRowLabel(mathCodeI,1), true, false,"",width);
 	wordT=MathNode.parseParagraph(editor,getRowLabel(mathCodeI,2), true, false,"",width);
 	if(LayoutBlock.isEmptyNode2(wordT))
 	 wordT=MathNode.parseParagraph(editor,"Translation / traduction", true, false,"",width);

  MathNode initRow=new Cell(wE,wE,dateF,wordF,wE,dateT,wordT);
       
  MathNode C2=FormulaParser.build(LabelKeys.labelMatrixLi,null,initRow,"");
  c6el=StyleCodes.boldStyle(C2); // to prevent the Label from being deleted
  return c6el;
}

public static void markDefaultRows(EditorBlock editor,MathNode k)
{
	// Replaces the "***" mark by "---" in the rows designated by the list k
	MathNode kind,wE,z0,lab,defcat,tc1,matrix0loc,matrix0loc1;
	wE = new Cell(40, 65);
  defcat= MathNode.parseParagraph(editor,"---", true, false, "", wE);
  
  while(k!=null) {
    MathNode n0=Cell.car(k);
    k = Cell.cdr(k);
    lab = Cell.car(n0);
    kind = Cell.second(n0);
    // For a labelNothing kind, the third element must be an expression; its tail is used as the
    // kind, otherwise the entry is skipped.
    if(kind == LabelKeys.labelNothing) {
    	MathNode n2=Cell.third(n0);
      if(n2!=LabelKeys.labelNothing && !(n2 instanceof Symbol) && Cell.car(n2) == LabelKeys.labelExpression) kind= Cell.cdr(n2);
      else continue;
    }
    matrix0loc = ExprOps.findIndexOf(lab,LabelKeys.labelArray);
    if(ExprOps.compareOrdering(matrix0loc,kind) != LabelKeys.labelContains) continue;
    matrix0loc1 = ExprOps.simplify(matrix0loc, lab);
    z0 = Cell.car(Cell.nthCell(kind, Cell.length(matrix0loc)));
    if(!(z0 instanceof CachedNumber)) continue;
    MathNode p0=FormulaParser.findArgument(matrix0loc1,z0);
    tc1=FormulaParser.getArgAt(p0,4);
    String s=FormulaParser.toTextWithMode(tc1,'V').trim();
    // Only rows still marked "***" are changed.
    if (!s.equals("***")) continue;
    p0= p0.getParent();
    Cell.setAt(p0,4,defcat);
    // Column 5 takes the row's third element.
    Cell.setAt(p0,5,Cell.third(p0));
  }
	return;
}


private static MathNode markUntranslated(EditorBlock editor, MathNode mathCode) {
	// Marks with "***" each row whose translation is empty or older than its reference
	String translationIn,wordIn,changeurs;
	MathNode treel,children;
	MathNode wE=new Cell(40,65);

	MathNode rows = mathCode.getParent();

	// The header row is copied unchanged; only the data rows after it can be marked.
	MathNode head = new Cell(Cell.car(rows));
	MathNode next=Cell.cdr(rows);
	MathNode defcat= MathNode.parseParagraph(editor,"***", true, false, "", wE);

	while(next!=null) {
		treel=Cell.car(next);
		wordIn=FormulaParser.toTextWithMode(FormulaParser.getArgAt(treel,2),'V').trim();
		changeurs=FormulaParser.toTextWithMode(FormulaParser.getArgAt(treel,5),'V').trim();
		translationIn=FormulaParser.toTextWithMode(FormulaParser.getArgAt(treel,6),'V').trim();
		if(!wordIn.equals("")) {
		  // A row is marked when it has a reference prefix and either its translation is empty, it
		  // has no translation prefix, or the translation prefix sorts before the reference
		  // prefix.
		  if(translationIn.equals("") || changeurs.equals("")|| Symbol.naturalLess(changeurs,wordIn)) {
		    children = treel.getParent();
		    Cell.setAt(children, 4, defcat);
		    treel = FormulaParser.replaceChildren(treel, children);
		  }
		}
		head=Cell.append2(head,treel);
		next=Cell.cdr(next);
	}
	head=FormulaParser.replaceChildren(mathCode,head);
return head;
}

private static boolean saveTranslation(EditorBlock editor)
{
// Saves into the translation file, otherwise asks for a file name built from the reference file

  currentEntries=ExprOps.simplify(ExprOps.findIndexOf(editor.current,LabelKeys.labelArray),editor.current);
  // Once a file is known, from "3_install_traduc" or an earlier save, it is written without
  // asking.
  if(translationFile!=null)
  {
    return writeTranslationFile(editor,serializeEntries(currentEntries),true);
  }
  
  String oldFile=StringUtils.stripDrivePrefix(MathNode.toParenString(referenceFile));
  String tr=localizedPageName(oldFile);
  if (tr.isEmpty())
  {
    int pos = StringUtils.lastIndexOfCharIn(oldFile, '_');
    if(pos >0)
    {
      pos = StringUtils.lastIndexOfCharBefore(oldFile, '_', pos - 1);
    }
    // Without a page-style name, the tail of the reference name from the found '_' follows "xxx".
    // If no '_' is found, the name is "xxx.txt".
    if(pos>0) tr = "xxx"+oldFile.substring(pos);
    else tr = "xxx.txt";
  }

  // Prefix file name with lang=iso+langue english name
  
  String langIso = getCell(currentEntries, "lang", 2).toLowerCase().trim();
  String langEn = getCell(currentEntries, "langue_english", 2).toLowerCase().trim();
  if(!langEn.isEmpty())
  {
    tr=langEn+"_"+tr;
  }
  if(!langIso.isEmpty())
  {
    // The ISO code is added last, so it ends up leftmost: "de" and "german" give "de_german_" +
    // tr.
    tr=langIso+"_"+tr;
  }
  return FileDialogs.saveFile(editor, "changelangue|41_enreg_traduc", tr);
}

private static String buildLocalizedName(String baseName, String extPhp) {
	// "name.ext.yy.txt" -> "name.ext.xx.txt", otherwise ""
	int i;
	int k;
	
	i = baseName.indexOf("."+extPhp+".");
	if(i<0) return "";
	// Example: "index.php.fr.txt" with "php": i=5, k=5+3+2=10. "fr.txt" ends in ".txt", so the
	// result is "index.php.xx.txt".
	k = i+extPhp.length()+2;
	if (! baseName.substring(k).endsWith(".txt")) return "";
	return baseName.substring(0,k)+"xx.txt";
}

private static String localizedPageName(String baseName) {
	// The extensions are tried in the order php, html, htm, and the first that fits wins.
	String php = buildLocalizedName(baseName,"php");
	if(!php.isEmpty()) return php;
	String html = buildLocalizedName(baseName,"html");
	if(!html.isEmpty()) return html;
	return buildLocalizedName(baseName,"htm");
}

private static void newTranslation(EditorBlock editor) {
// Starts a new translation: titles the translation column and marks the rows to translate
  MathNode width,matrix0loc,current;
  MathNode mathCode;

      matrix0loc = ExprOps.findIndexOf(editor.current,LabelKeys.labelArray);
      width=new Cell(300,65);
      current=ExprOps.simplify(matrix0loc,editor.current);
      // Column 6 of the header row gets the title; the data rows are marked right after.
      mathCode=TreeCursorEdit.replaceBasicAt(current,0, TreeCursorEdit.replaceBasicAt(Cell.nth(current.getParent(),0),6,StyleCodes.boldStyle(MathNode.parseParagraph(editor,"Translation / traduction", true, false,"",width))));
      mathCode=markUntranslated(editor,mathCode);
      editor.current= TreeCursorEdit.replaceBasic(editor.current, matrix0loc, mathCode);

      (new CommandHandler(editor,"afficherPanneau","","",0,0)).processCommand();
      Dialogs.showMessage(editor.rootElement, "Fill the rightmost column then save");
      editor.saveState(3);
      Translator.counter=1;
      editor.context.removeModel(editor);
  }
}//end TranslationFiles
