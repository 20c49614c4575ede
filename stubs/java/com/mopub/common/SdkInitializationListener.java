// Stand-in for the MoPub SDK (ad service, not rebuilt): the initialisation callback.
package com.mopub.common;

public interface SdkInitializationListener {

    void onInitializationFinished();
}
