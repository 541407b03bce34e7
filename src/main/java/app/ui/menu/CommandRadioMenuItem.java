/*
 * Radio-style menu entry that, when chosen, asks the focus tracker for the current panel and runs
 * a CommandHandler on that panel's document with the stored target and argument. The handler is
 * passed back to the panel only if processCommand returns true. The only constructor leaves extra
 * empty and useFlag false, so the flagless handler is always used. refresh translates the whole
 * label with no prefix handling.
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

import javax.swing.JRadioButtonMenuItem;

/**
 * Entrée de menu radio (option exclusive) activant une commande.
 */
public class CommandRadioMenuItem extends JRadioButtonMenuItem implements Refreshable, ActionListener, ItemListener, MouseListener {

	protected String target, argument;
	protected DocumentPanel screen;
	protected String label;
	protected String extra;
	protected boolean flag;
	private boolean useFlag = false;
	protected FocusTracker controller;
	
	public CommandRadioMenuItem(String pLabel, FocusTracker pController, String pTarget, String pArgument) {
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
	
	private void registerListener() {
		addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		// Looked up on each action, so the command follows whichever panel currently has focus.
		screen = controller.getFocusedPanel();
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
		// The stored key is re-translated on every refresh, so a language change shows up here.
		setText(Translator.translate(label));
		validate();
	}
	
	public void mouseClicked(MouseEvent arg0) {}
	
	public void mouseEntered(MouseEvent arg0) {}
	
	public void mouseExited(MouseEvent arg0) {}
	
	public void mousePressed(MouseEvent arg0) {}
	
	public void mouseReleased(MouseEvent arg0) {}
}
