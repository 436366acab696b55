// Stand-in for the JS app host's SDK class of the same name, which no registry serves.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** The page a module belongs to: its Activity context and the app's www folder. */
public class UniSDKInstance {
    private static final String WWW = "_www/";
    private final Context context;
    private final File wwwDir;

    public UniSDKInstance(Context context, File wwwDir) {
        this.context = context;
        this.wwwDir = wwwDir;
    }

    public Context getContext() {
        return context;
    }

    /** Maps an app-relative "_www/..." path to the file in the www folder; other URIs pass unchanged. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.getPath();
        if ("file".equals(type) && path != null && path.startsWith(WWW)) {
            return Uri.fromFile(new File(wwwDir, path.substring(WWW.length())));
        }
        return uri;
    }
}
