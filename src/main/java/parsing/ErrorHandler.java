/*
 * Contract for reporting parser exceptions, with one shared debug and one shared release
 * implementation held as interface constants.
 */
package parsing;

import androidx.annotation.NonNull;

public interface ErrorHandler {

    ErrorHandler DEBUG_LOGGER = new DebugErrorLogger();

    ErrorHandler RELEASE_LOGGER = new ReleaseErrorLogger();

    void handle(@NonNull Exception exception);

    void handleWithMessage(@NonNull Exception exception,
                           @NonNull String message);

}
