package app.calc;

/**
 * State of the table rules.
 */
public class TableauRules {

	/** True while a table is active. */
	public static boolean tableauActif;
}
