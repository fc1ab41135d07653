package parsing;

import androidx.annotation.NonNull;

/**
 * Defines a release logger error handler to log errors reported by the
 * parser.
 */
public final class ReleaseErrorLogger implements ErrorHandler {

    /**
     * Logs only while ReleaseLog is enabled, using the exception's own message as text.
     */
    @Override
    public final void handle(@NonNull final Exception exception) {
        ParsingErrorLogs.logReleaseParsingError(exception);
    }

    /**
     * Routes through dispatchError, which calls back into handle on this same logger.
     */
    @Override
    public void handleWithMessage(@NonNull final Exception exception,
                                  @NonNull final String message) {
        ParsingErrorLogs.dispatchError(this, exception, message);
    }

}
