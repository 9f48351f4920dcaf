package ai.tordevel.integration.client;

/**
 * Thrown when the AI index service or its token endpoint cannot be reached or answers with an error.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(final String message) {
        super(message);
    }

    /**
     * The cause is kept so the underlying failure shows in the stack trace under this message.
     */
    public CommunicationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
