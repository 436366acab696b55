// Stand-in for the JS app host's SDK class of the same name, which no registry serves.
package io.dcloud.feature.uniapp.common;

/** Base class of a native module; the host sets mUniSDKInstance when it creates the module for a page. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
