/*
 * Shows a colored snackbar and converts between pixels and density-independent pixels.
 */
package com.priralin.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.priralin.R;
import com.google.android.material.snackbar.Snackbar;

public class Utils {

    public static void showMessage(Activity activity, String message, int foregroundColor, int backgroundColor){

        // Attaches to the activity's content view; both colors are resource ids that are resolved
        // before use.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView tvMessage = sbView.findViewById(R.id.snackbar_text);
        tvMessage.setTextColor(activity.getResources().getColor(foregroundColor));
        sbView.setBackgroundColor(activity.getResources().getColor(backgroundColor));
        snackbar.show();
    }

    public static int pxToDp(Context context, int px){
        // Divides by xdpi/160, so with an xdpi of 320, 100 px gives 50.
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to nearest; 10 dp at density 2.5 gives 25.5, which
        // becomes 25.
        return (int) (dp * displayMetrics.density + 0.5f);
    }
}
