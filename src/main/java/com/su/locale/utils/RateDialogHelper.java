/*
 * Shows a rating prompt on every showingDiffDay-th call of showRateDialog, keeping a call counter
 * in the default SharedPreferences. Accepting the prompt sets a flag that stops all later prompts.
 */
package com.su.locale.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class RateDialogHelper {

    private static void setNeedShowRate(@NonNull Activity activity,boolean isNeedShowRate){
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isNeedShowRate",isNeedShowRate).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void showRateDialog(@NonNull Activity activity,String appName,int showingDiffDay) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once OK has been pressed this flag is true, and no further prompts are shown.
        if (sp.getBoolean("isNeedShowRate", false)) return;
        // The key includes the interval, so different intervals keep separate counters.
        String showingDiffDayKey = "showRateDilogByDay" + showingDiffDay;
        int num = sp.getInt(showingDiffDayKey, 1);
        // For example, with showingDiffDay 3 the stored counts run 1, 2, 3; the third call shows
        // the dialog and resets the count to 1. With showingDiffDay 1, every call shows it.
        if (num == showingDiffDay) {
            buildRateDialog(activity,appName,true);
        }
        num = num == showingDiffDay ? 1 : ++num;
        sp.edit().putInt(showingDiffDayKey, num).commit();
    }

    /**
     * "Later" only dismisses the dialog, so the counter keeps running and the prompt comes back.
     * Any exception while building or showing the dialog is printed and swallowed.
     */
    private static void buildRateDialog(@NonNull final Activity activity, String appName, final boolean setNeedShow){
        try {
            // title, message, OK button and "Later" button
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(String.format("Rate %s", appName))
                    .setMessage("If you enjoy using this app, please take a moment to rate it ★★★★★. Thanks for your support!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (setNeedShow) setNeedShowRate(activity,true);
                            AppUtils.openStorePage(activity);
                        }
                    })
                    .setNegativeButton("Later", null);
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
