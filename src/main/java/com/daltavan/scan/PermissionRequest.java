/*
 * Asks for Android runtime permissions listed in a static table, which pairs each manifest
 * permission with an enum value and optional rationale text. On API level 23 and up, each request
 * method checks every permission it covers. It shows a toast when the system says a rationale is
 * due, adds a timestamped entry to one of two static log strings, and requests whatever is not
 * granted. GetPermissions sends all missing permissions in one batch, while GetPermissions_old and
 * GetPermission request them one at a time, using the enum ordinal as the request code. Results
 * arrive later through the activity, which can pass them to onRequestPermissionsResult. Every
 * method returns true.
 */
package com.daltavan.scan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class PermissionRequest {
    /**
     * The ordinals serve as request codes, so reordering these values changes the codes.
     */
    public enum PERMISSIONS_REQUEST {
        BLUETOOTH,
        BLUETOOTH_ADMIN,
        ACCESS_WIFI_STATE,
        INTERNET,
        READ_PHONE_STATE,
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_NETWORK_STATE,
        ACCESS_COARSE_LOCATION,
        ACCESS_FINE_LOCATION,
        RECEIVE_BOOT_COMPLETED,
    }

    /**
     * Requests go out in this table's order. All eleven enum values appear here, so the lookup in
     * GetPermission always finds a match.
     */
    private static PermissionData[] m_data = new PermissionData[]{
            new PermissionData(Manifest.permission.BLUETOOTH, PERMISSIONS_REQUEST.BLUETOOTH),
            new PermissionData(Manifest.permission.BLUETOOTH_ADMIN, PERMISSIONS_REQUEST.BLUETOOTH_ADMIN),
            new PermissionData(Manifest.permission.ACCESS_WIFI_STATE,PERMISSIONS_REQUEST.ACCESS_WIFI_STATE),
            new PermissionData(Manifest.permission.INTERNET,PERMISSIONS_REQUEST.INTERNET),
            new PermissionData(Manifest.permission.READ_PHONE_STATE,PERMISSIONS_REQUEST.READ_PHONE_STATE, "AutoMap needs to identify this device"),
            new PermissionData(Manifest.permission.READ_EXTERNAL_STORAGE,PERMISSIONS_REQUEST.READ_EXTERNAL_STORAGE),
            new PermissionData(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSIONS_REQUEST.WRITE_EXTERNAL_STORAGE),
            new PermissionData(Manifest.permission.ACCESS_NETWORK_STATE,PERMISSIONS_REQUEST.ACCESS_NETWORK_STATE),
            new PermissionData(Manifest.permission.ACCESS_COARSE_LOCATION,PERMISSIONS_REQUEST.ACCESS_COARSE_LOCATION),
            new PermissionData(Manifest.permission.ACCESS_FINE_LOCATION,PERMISSIONS_REQUEST.ACCESS_FINE_LOCATION),
            new PermissionData(Manifest.permission.RECEIVE_BOOT_COMPLETED,PERMISSIONS_REQUEST.RECEIVE_BOOT_COMPLETED)
    };

    /**
     * Each checked permission appends an entry of the form ",     <date> = <permission>", and
     * nothing shown here ever clears these strings.
     */
    static String mPermissionsAlreadyHave = "";
    static String mPermissionsAsked = "";


    public static boolean GetPermissions(Activity context, boolean force) {
        // Runtime permissions only exist above Lollipop MR1; on older versions nothing is checked
        // or logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Any exception ends the loop silently; entries already appended stay in the logs and
            // no request is sent.
            try {
                ArrayList<String> allPermsNeeded = new ArrayList<String>();
                Date date = new Date();
                for (int i = 0; i < m_data.length; i++) {
                    int permission = ContextCompat.checkSelfPermission(context, m_data[i].RequestString);

                    // Force treats every permission as denied, so granted ones are asked for and
                    // logged again.
                    if (force) permission = PackageManager.PERMISSION_DENIED;

                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // The system returns true here only after an earlier denial, so a first
                        // request shows no toast.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(context, m_data[i].RequestString)) {
                            if (m_data[i].Description.isEmpty())
                                Toast.makeText(context, "Cannot work without " + m_data[i].RequestString, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, m_data[i].Description, Toast.LENGTH_SHORT).show();
                        }
                        mPermissionsAsked += ",     " + date.toString() + " = " + m_data[i].RequestString;
                        allPermsNeeded.add(m_data[i].RequestString);
                    } else {
                        mPermissionsAlreadyHave += ",     " + date.toString() + " = " + m_data[i].RequestString;
                    }
                }

                if (allPermsNeeded.size()>0) {
                    String[] all = new String[allPermsNeeded.size()];
                    for (int j=0; j< allPermsNeeded.size(); j++)
                        all[j]=allPermsNeeded.get(j);

                    // The whole batch shares request code 0xff, so a result cannot be matched to a
                    // single enum value by its code.
                    ActivityCompat.requestPermissions(context, all, 0xff);
                }
            }
            catch (Exception exc) {
            }
        }

        //Always returns true, even if some permissions could not be obtained
        return true;
    }

    public static boolean GetPermissions_old(Activity context, boolean force) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            Date date = new Date();
            for (int i=0; i < m_data.length; i++) {
                int permission = ContextCompat.checkSelfPermission(context,m_data[i].RequestString);

                if (force) permission = PackageManager.PERMISSION_DENIED;

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, m_data[i].RequestString)) {
                        if (m_data[i].Description.isEmpty())
                            Toast.makeText(context, "Cannot work without " + m_data[i].RequestString, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, m_data[i].Description, Toast.LENGTH_SHORT).show();
                    }
                    mPermissionsAsked += ",     " + date.toString()+ " = " + m_data[i].RequestString ;

                    // Sends a separate request for each missing permission, one right after
                    // another, each coded by its enum ordinal.
                    ActivityCompat.requestPermissions(context, new String[]{m_data[i].RequestString}, m_data[i].RequestEnum.ordinal());
                }
                else {
                    mPermissionsAlreadyHave += ",     " + date.toString() + " = " + m_data[i].RequestString ;
                }
            }
        }

        //Always returns true, even if some permissions could not be obtained
        return true;
    }

    /**
     * Shows only the generic toast and ignores the table's Description text.
     */
    public static boolean GetPermission(Activity context, PERMISSIONS_REQUEST requestEnum, boolean force) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            Date date = new Date();

            String requestStr = "";
            for (int i=0; i < m_data.length; i++) {
                if (m_data[i].RequestEnum.equals(requestEnum))
                {
                    requestStr = m_data[i].RequestString;
                    break;
                }
            }

            int permission = ContextCompat.checkSelfPermission(context,requestStr);

            if (force) permission = PackageManager.PERMISSION_DENIED;

            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, requestStr)) {
                    Toast.makeText(context, "Cannot work without " + requestStr, Toast.LENGTH_SHORT).show();
                }
                mPermissionsAsked += ",     " + date.toString()+ " = " + requestStr ;

                // Returns straight after asking, so the "already have" entry is written only when
                // the permission was granted.
                ActivityCompat.requestPermissions(context, new String[]{requestStr}, requestEnum.ordinal());
                return true;
            }

            mPermissionsAlreadyHave += ",     " + date.toString() + " = " + requestStr ;
        }

        return true;
    }


    /**
     * Ignores requestCode and assumes permissions and grantResults are parallel arrays. A null or
     * empty result, which the system sends for an interrupted request, produces no toast.
     */
    public static void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if ((grantResults != null) && (grantResults.length > 0)) {
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Cannot run without " + permissions[i], Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Description defaults to "", which the callers test with isEmpty to fall back to the generic
     * text.
     */
    private static class PermissionData {
        public String RequestString="";
        public String Description = "";
        public PERMISSIONS_REQUEST RequestEnum;

        public PermissionData(String requestString, PERMISSIONS_REQUEST requestEnum) {
            RequestString = requestString;
            RequestEnum = requestEnum;
        }
        public PermissionData(String requestString, PERMISSIONS_REQUEST requestEnum, String description) {
            RequestString = requestString;
            RequestEnum = requestEnum;
            Description = description;
        }

    }

}
