/*
 * Shows a license dialog once and remembers acceptance in the default shared preferences. check
 * builds an instance and calls showDialog, which runs the agree action at once with no dialog if
 * the stored flag is already set. Otherwise OK stores the flag and runs the agree action, while
 * any other dismissal, Cancel included, runs the disagree action through the dismiss listener.
 */
package com.epson.cameracopy.alt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.epson.mobilephone.cameracopy.R;

public class LicenseDialog {

    // set enter charactor
    private static String enter = "\n";
    
    SharedPreferences mPrefs;   
    /**
     * Set only by onAgree; onDismiss reads it to tell an accepted dialog from one that was closed
     * any other way.
     */
    boolean mAgree;
    LicenseAction mAction;
    
    /**
     * Preference key whose true value makes later calls skip the dialog.
     */
    static final String licenseScreenShownPref = "licenseScreenShown";
    
   
    /**
     * Runs before the OK handler dismisses the dialog, so mAgree is already true when onDismiss
     * fires and disagreeAction is skipped; it is also reached directly when the flag was already
     * stored, and commit writes synchronously.
     */
    private void onAgree() {
        mAgree = true;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(licenseScreenShownPref, true);
        editor.commit();
        // run agree action.
        mAction.agreeAction();
    }

    
    private void onDismiss() {
        if (!mAgree) {
            mAction.disagreeAction();
        }
    }
    
    /**
     * infoLisence chooses whether the library notices are added to the dialog text.
     */
    private void showDialog(Context context, LicenseAction action, boolean infoLisence) {
        mAction = action;
        mAgree = false;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean licenseScreenShown = mPrefs.getBoolean(licenseScreenShownPref, false);
        
        if (!licenseScreenShown) {

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.info_license)
                    .setMessage(getLicenseText(context, infoLisence))
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {
                            onAgree();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {
                            dialog.dismiss();
                        }
                    }).show();
            
            // Attached after show(); every dismissal, whether from OK, Cancel or otherwise, goes
            // through onDismiss, which calls disagreeAction only if OK was not pressed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    LicenseDialog.this.onDismiss();
                }
            });
  
        } else {
            onAgree();
        }
    }
  
    
    /**
     * Joins the license string resources with one or two line breaks, then adds the second license
     * block after a dashed separator, and the libjpeg and OpenCV notices after another separator
     * when infoLisence is true.
     */
    String getLicenseText(Context ctx, boolean infoLisence) {
        String license = ctx.getString(R.string.license_content) + enter + ctx.getString(R.string.license_content1)
                + enter + enter + ctx.getString(R.string.license_content2) + enter + enter + ctx.getString(R.string.license_content3)
                + enter + enter + ctx.getString(R.string.license_content4) + enter + enter + ctx.getString(R.string.license_content5)
                + enter + enter + ctx.getString(R.string.license_content6) + enter + enter + ctx.getString(R.string.license_content7)
                + enter + enter + ctx.getString(R.string.license_content8) + enter + ctx.getString(R.string.license_content81)
                + enter + ctx.getString(R.string.license_content82)+ enter + enter + ctx.getString(R.string.license_content9)
                + enter + enter + ctx.getString(R.string.license_content10) + enter + enter + ctx.getString(R.string.license_content11)
                + enter + enter + ctx.getString(R.string.license_content12) + enter + ctx.getString(R.string.license_content121)
                + enter + enter + ctx.getString(R.string.license_content13) + enter + enter + ctx.getString(R.string.license_content14);
        
        String license31 = ctx.getString(R.string.license_content22) + enter + enter + ctx.getString(R.string.license_content23) + enter + enter 
                + ctx.getString(R.string.license_content24) + enter + enter + ctx.getString(R.string.license_content25) + enter + enter
                + ctx.getString(R.string.license_content26) + enter + enter + ctx.getString(R.string.license_content27) + enter + enter
                + ctx.getString(R.string.license_content28) + enter + enter + ctx.getString(R.string.license_content29) + enter + enter
                + ctx.getString(R.string.license_content30) + enter + enter + ctx.getString(R.string.license_content31) + enter + enter
                + ctx.getString(R.string.license_content32) + enter + enter + ctx.getString(R.string.license_content33) + enter + enter
                + ctx.getString(R.string.license_content34) + enter + enter + ctx.getString(R.string.license_content35)
                + enter + ctx.getString(R.string.license_content36);
        
        String licenseOss = ctx.getString(R.string.license_libjpeg) + "\n------------------------\n" +
                            ctx.getString(R.string.license_opencv);

        if ( !infoLisence ) {
        	license += "\n\n-------------------------------\n\n" + license31;
        }
        else {
            license += "\n\n-------------------------------\n\n" +
                        license31 + "\n\n-------------------------------\n\n" +
                        licenseOss;
            
        }
        
        return license;
    }

    /**
     * Always passes false, so the library notices are not shown on this path.
     */
    public static void check(Context context, LicenseAction action) {
    	
    	LicenseDialog license_dialog = new LicenseDialog();
    	license_dialog.showDialog(context, action, false);
    	
    }
}
