// Stand-in for the MoPub SDK's error codes: only those the project reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_NO_FILL,
    ADAPTER_CONFIGURATION_ERROR,
    VIDEO_CACHE_ERROR
}
