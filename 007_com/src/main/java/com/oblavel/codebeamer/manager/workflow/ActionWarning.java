/*
 * Checked exception that a workflow action throws to report a problem with a severity from
 * InfoMessages.Level. The constructors without a level use WARNING. getLog4jLevel maps that
 * severity to a log4j level: INFO and ERROR map to themselves, and anything else becomes WARN.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.controller.support.InfoMessages;

import org.apache.log4j.Level;

/**
 * This exception is used to indicate a faulty action. It will not cause denial
 * of action, only an exception to be logged.
 * 
 * 
 */
public class ActionWarning extends Exception {

    private InfoMessages.Level level;

    public ActionWarning(String message) {
        this(InfoMessages.Level.WARNING, message);
    }

    public ActionWarning(String message, Throwable cause) {
        this(InfoMessages.Level.WARNING, message, cause);
    }

    public ActionWarning(Throwable cause) {
        this(InfoMessages.Level.WARNING, cause);
    }

    public ActionWarning(InfoMessages.Level level, String message) {
        super(message);
        this.level = level;
    }

    public ActionWarning(InfoMessages.Level level, String message, Throwable cause) {
        super(message, cause);
        this.level = level;
    }

    public ActionWarning(InfoMessages.Level level, Throwable cause) {
        super(cause);
        this.level = level;
    }

    /**
     * The importance of this warning.
     */
    public InfoMessages.Level getLevel() {
        // A level passed as null falls back to WARNING, so this getter never returns null.
        return level != null ? level : InfoMessages.Level.WARNING;
    }

    public Level getLog4jLevel() {
        // WARNING and any unlisted level share the default branch, which returns WARN.
        switch (getLevel()) {
            case INFO:
                return Level.INFO;
            case ERROR:
                return Level.ERROR;
            case WARNING:
            default:
                return Level.WARN;
        }
    }
}
