// Stand-in for Google's UMP consent SDK (an ad-consent service, not rebuilt): the parameters of a consent request.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
