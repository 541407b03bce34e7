package app.command;

/**
 * Switches read by CommandHandler.processCommand.
 */
public class CommandSettings {

    /**
     * When set, a command that leaves a null tree is retried once as a logical undo
     * ("undoredo" / "undo_logique"); otherwise the command reports failure.
     */
    public static boolean enabled = true;
}
