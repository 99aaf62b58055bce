/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common). The
 * real one asks the Google Play services app on the phone, which these machines lack; this one
 * reports it present, so there is never an error to show.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).create();
    }
}
