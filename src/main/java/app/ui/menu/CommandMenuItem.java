/*
 * Menu entry that runs a command on whichever document panel has focus when it is chosen. The
 * panel is looked up on every action, so one item serves all panels. A CommandHandler is built
 * from the stored target, argument and extra, and the panel gets the handler back only when
 * processing succeeds. refresh picks the shown text by the label's first character.
 */
package app.ui.menu;

import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.Refreshable;
import app.command.CommandHandler;
import app.calc.Translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;

/**
 * Entrée de menu déclenchant directement une commande via CommandHandler.
 */
public class CommandMenuItem extends JMenuItem implements Refreshable, ActionListener, ItemListener, MouseListener {
	
	protected String target;
	protected String argument;
	/**
	 * Set only by actionPerformed, so it stays null until the item is first used; refresh checks
	 * it before reading the document.
	 */
	protected DocumentPanel screen;
	protected FocusTracker controller;
	protected String label;
	protected String extra;
	protected boolean flag;
	/**
	 * True only after the six-argument constructor; it selects the CommandHandler constructor that
	 * also receives flag.
	 */
	private boolean useFlag = false;
	
	public CommandMenuItem(String pLabel, FocusTracker pController, String pTarget, String pArgument) {
		super(pLabel);
		registerListener();
		controller = pController;
		target = pTarget;
		argument = pArgument;
		setFocusable(false);
		label = pLabel;
		extra = "";
		useFlag = false;
	}
	
	public CommandMenuItem(String pLabel, FocusTracker pController, String pTarget, String pArgument, String pExtra) {
		super(pLabel);
		registerListener();
		controller = pController;
		target = pTarget;
		argument = pArgument;
		setFocusable(false);
		label = pLabel;
		extra = pExtra;
		useFlag = false;
	}
	
	public CommandMenuItem(String pLabel, FocusTracker pController, String pTarget, String pArgument, String pExtra, boolean pFlag){
		super(pLabel);
		registerListener();
		controller = pController;
		target = pTarget;
		argument = pArgument;
		setFocusable(false);
		label = pLabel;
		extra = pExtra;
		flag = pFlag;
		useFlag = true;
	}
		
	private void registerListener() {
		addActionListener(this);
	}
	
	/**
	 * Both position arguments are zero. A false result from processCommand leaves the panel
	 * untouched.
	 */
	public void actionPerformed(ActionEvent e) {
		screen = controller.getFocusedPanel();
		String scrName = screen.panelName;
		if (scrName.equals("info")) {
		}
		CommandHandler act;
		if (useFlag) {
			act = new CommandHandler(screen.currentDocument,target,argument,extra,0,0,flag);
		} else {
			act = new CommandHandler(screen.currentDocument,target,argument,extra,0,0);
		}
		
		if (act.processCommand()) screen.handleAction(act);
	}
	
	public void itemStateChanged(ItemEvent e) {}
	
	public void refresh() {
		if (label.startsWith("@")) {
			// "@" labels ask Translator for a special value from the document root, or from null
			// before any action has set screen.
			setText(Translator.getSpecialValue(screen==null?null:screen.currentDocument.rootElement, label));
		} else if (label.startsWith("!")) {
			// A "!" label is shown literally without its mark: "!Aide" displays "Aide".
			setText(label.substring(1));
		} else {
			setText(Translator.translateCompact(label));
		}
		validate();
	}
	
	public void mouseClicked(MouseEvent arg0) {}
	
	public void mouseEntered(MouseEvent arg0) {}
	
	public void mouseExited(MouseEvent arg0) {}
	
	public void mousePressed(MouseEvent arg0) {}
	
	public void mouseReleased(MouseEvent arg0) {}
}
