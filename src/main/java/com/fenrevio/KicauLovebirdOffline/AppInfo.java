package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;

/** The app's own name, used where a track or playlist has none. */
public class AppInfo {
    /** The string resource of the app's label. */
    public static int getTitleId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of titleId; the app's label when titleId is not a resource (-1 = not looked up). */
    public static String getTitle(Context context, int titleId) {
        if (titleId > 0)
            return context.getString(titleId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
