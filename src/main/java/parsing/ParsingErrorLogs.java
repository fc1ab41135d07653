/*
 * Static helpers that the ErrorHandler implementations call to log parsing exceptions through
 * LogUtil, writing nothing unless LogUtil.isLogEnable returns true.
 */
package parsing;

import androidx.annotation.NonNull;

import com.ss.baselib.base.util.LogUtil;

/**
 * Class used to report parsing exceptions.
 */
public final class ParsingErrorLogs {

    static {
        // reading the field initializes the ErrorHandler interface and its loggers
        ErrorHandler handler = ErrorHandler.DEBUG_LOGGER;
    }

    /**
     * Passes only the exception to handler.handle, so a handleWithMessage call logs the same as
     * handle.
     */
    public static void dispatchError(final ErrorHandler handler,
                                     @NonNull final Exception exception,
                                     @NonNull final String s) {
        handler.handle(exception);
    }

    public static void logDebugParsingError(final Exception exception) {
        if (LogUtil.isLogEnable()) {
            LogUtil.e("ParsingErrorLogger",
                        "An error occurred during parsing process",
                        exception);
        }
    }

    /**
     * Passes the exception's own message where the debug variant passes a fixed tag and text.
     */
    public static void logReleaseParsingError(final Exception exception) {
        if (LogUtil.isLogEnable()) {
            LogUtil.e(exception.getMessage(), exception);
        }
    }

}
