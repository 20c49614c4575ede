// Stand-in for the MoPub SDK (ad service, not rebuilt): the configuration built from an ad unit id.
package com.mopub.common;

public class SdkConfiguration {

    public static class Builder {

        /**
         * The ad unit id is ignored here; MoPub's builder keeps it.
         */
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
