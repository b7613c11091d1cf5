/*
 * Lets AIR ask for Android runtime permissions. RequestPermissionFunction reads pairs of
 * permission and rationale, keeps the ones not yet granted and launches PermissionsActivity with
 * them as two parallel string arrays. The activity asks the system on creation and finishes when
 * the result arrives. Below Android M nothing is requested.
 */
package com.galnefen.ane;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;

public final class PermissionsHelper
{
    public static class PermissionsActivity extends Activity{
        String[] permissions;
        String[] rationales;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Zero animations make the helper activity open without a visible transition; the
            // caller does the same after starting it.
            this.overridePendingTransition(0,0);

            permissions = getIntent().getStringArrayExtra("permissions");
            rationales = getIntent().getStringArrayExtra("rationales");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 112);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 112:  // request code passed to requestPermissions
                    int i = permissions.length;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Walks the results from last to first, stepping past denials for which a
                        // rationale would be shown and stopping at the first other entry; the
                        // activity finishes afterwards in every case.
                        while (i-- > 0) {
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                if(shouldShowRequestPermissionRationale(permissions[i])){
                                    continue;
                                }
                            }
                            break;
                        }
                    }
                    finish();
                    break;

                default:
                    break;
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Always returns null to AIR; any exception ends the call quietly.
     */
    static class RequestPermissionFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                Activity activity = context.getActivity();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // args[0] must be an array of two-element arrays, e.g.
                    // [["android.permission.CAMERA", "Needed to scan codes"]], with the permission
                    // first and the rationale second.
                    FREArray pfArray = (FREArray) args[0];

                    List<String> pms = new ArrayList<>();
                    List<String> rat = new ArrayList<>();
                    FREArray pf;

                    for (int i = 0; i < pfArray.getLength(); i++) {
                        pf = (FREArray) pfArray.getObjectAt(i);
                        String p=pf.getObjectAt(0).getAsString();
                        String r=pf.getObjectAt(1).getAsString();
                        // Already-granted permissions are left out, and when none remain no
                        // activity is started.
                        if (activity.getApplicationContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                            pms.add(p);
                            rat.add(r);
                        }
                    }

                    if (pms.size() > 0) {
                        Intent pIntent = new Intent(activity, PermissionsActivity.class);
                        // Both arrays are filled in step, so index i of one matches index i of the
                        // other.
                        pIntent.putExtra("permissions", pms.toArray(new String[0]));
                        pIntent.putExtra("rationales", rat.toArray(new String[0]));
                        activity.startActivity(pIntent);
                        activity.overridePendingTransition(0,0);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }
    }
}
