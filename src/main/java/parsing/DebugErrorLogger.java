package parsing;

import androidx.annotation.NonNull;

/**
 * Defines a debug logger error handler to log errors reported by the parser.
 */
public final class DebugErrorLogger implements ErrorHandler {

    /**
     * Prints only while DebugLog is enabled. It goes through ParsingErrorLogs.
     */
    @Override
    public final void handle(@NonNull final Exception exception) {
        ParsingErrorLogs.logDebugParsingError(exception);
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
