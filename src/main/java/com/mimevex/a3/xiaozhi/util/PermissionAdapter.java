/*
 * Checks and requests Android runtime permissions in named groups for one Activity, and reports
 * the outcome through a callback. Each request method stores the caller's callback. It then either
 * asks the system for the whole group or, when every permission in it is already held, calls
 * onPermissionGet at once. The Activity must pass the arguments of its own
 * onRequestPermissionsResult to this class's method of that name. That method turns the grant
 * array into one success or failure call and then drops the stored callback. Only one callback is
 * held at a time, so a second request made before the first answer arrives replaces the first
 * caller.
 */
package com.mimevex.a3.xiaozhi.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionAdapter {
    /**
     * Request codes 1 to 8 tag each system request so its result can be recognised. The combined
     * camera and microphone request reuses the microphone code, which works because every known
     * code is handled the same way.
     */
    private final int REQ_PERMISSION_SMS = 0x01;
    private final int REQ_PERMISSION_PHONE = 0x02;
    private final int REQ_PERMISSION_LOCATION = 0x03;
    private final int REQ_PERMISSION_CONTACTS = 0x04;
    private final int REQ_PERMISSION_CAMERA = 0x05;
    private final int REQ_PERMISSION_MICROPHONE = 0x06;
    private final int REQ_PERMISSION_STORAGE = 0x07;
    private final int REQ_PERMISSION_CALENDAR = 0x08;

    /**
     * onPermissionGet means every permission of the group is held, either already or after the
     * dialog. onPermissionLost means at least one was refused or the result came back empty.
     */
    public interface PermissionVerifyCallBack {
        public void onPermissionGet();
        public void onPermissionLost();
    }

    /**
     * The Activity both answers the permission checks and hosts the system dialog, so results
     * arrive at its own onRequestPermissionsResult and reach this class only if forwarded.
     */
    private Activity context;
    /**
     * Pending callback for the latest request; every request method sets it, and it is cleared
     * after a forwarded result is handled.
     */
    private PermissionVerifyCallBack permissionCallback;

    public PermissionAdapter(Activity activity) {
        this.context = activity;
    }

    /**
     * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED; for
     * example, [0, -1] gives false at the second entry.
     */
    public boolean verifyPermissions(int[] grantResults) {
        // Android delivers an empty result array when the request is interrupted, so no entries
        // counts as a refusal rather than an empty success.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    public void requestCalendarPermission(PermissionVerifyCallBack callback) {
        this.permissionCallback =  callback;
        // If either calendar permission is missing, both are requested together, so the dialog may
        // include one that is already held.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this.context, new String[]{Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR}, REQ_PERMISSION_CALENDAR);
        }else {
            // The permissions are already held, so the callback runs synchronously inside this
            // call and must not be null here.
            permissionCallback.onPermissionGet();
        }
    }

    public void requestCameraAndMicrophonePermission(PermissionVerifyCallBack callback) {
        this.permissionCallback =  callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA}, REQ_PERMISSION_MICROPHONE);
        }else {
            permissionCallback.onPermissionGet();
        }
    }
    public void requestMicrophonePermission(PermissionVerifyCallBack callback) {
        this.permissionCallback =  callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this.context, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERMISSION_MICROPHONE);
        }else {
            permissionCallback.onPermissionGet();
        }
    }

    public void requestCameraPermission(PermissionVerifyCallBack callback) {
        this.permissionCallback =  callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
        }else {
            permissionCallback.onPermissionGet();
        }
    }

    /**
     * Only GET_ACCOUNTS is checked and requested for this group.
     */
    public void requestContactsPermission(PermissionVerifyCallBack callback) {
        this.permissionCallback = callback;

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.GET_ACCOUNTS}, REQ_PERMISSION_CONTACTS);
        }else {
            permissionCallback.onPermissionGet();
        }
    }

    public void requestLocationPermission(PermissionVerifyCallBack callback) {
        this.permissionCallback = callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSION_LOCATION);
        }else {
            permissionCallback.onPermissionGet();
        }
    }

    public void requestPhonePermission(PermissionVerifyCallBack callback) {
        this.permissionCallback = callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_PERMISSION_PHONE);
        }else {
            permissionCallback.onPermissionGet();
        }
    }

    public void requestStoragePermission(PermissionVerifyCallBack callback) {
        this.permissionCallback = callback;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERMISSION_STORAGE);
        }else {
            permissionCallback.onPermissionGet();
        }
    }


    public void requestSmsPermission(PermissionVerifyCallBack callback) {
        this.permissionCallback = callback;
        // If any one of the three SMS permissions is missing, all three are requested under one
        // code.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.SEND_SMS)
                !=  PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_SMS)
                        !=  PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECEIVE_SMS)
                        !=  PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.context, new String[]{Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                REQ_PERMISSION_SMS);
        }else {
            permissionCallback.onPermissionGet();
        }
    }


    /**
     * Must be called from the Activity's own onRequestPermissionsResult with its arguments
     * unchanged; only the grant results are read, not the permission names.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_SMS:
            case REQ_PERMISSION_PHONE:
            case REQ_PERMISSION_LOCATION:
            case REQ_PERMISSION_CONTACTS:
            case REQ_PERMISSION_CAMERA:
            case REQ_PERMISSION_MICROPHONE:
            case REQ_PERMISSION_STORAGE:
            // All eight group codes share one branch, since the stored callback already belongs to
            // the group that was asked for. Other codes, such as requests made elsewhere in the
            // Activity, pass through untouched.
            case REQ_PERMISSION_CALENDAR:
                // A null callback means no request is pending, so a late or duplicate result is
                // ignored.
                if (this.permissionCallback != null) {
                    if (verifyPermissions(grantResults)) {
                        this.permissionCallback.onPermissionGet();
                    }else {
                        this.permissionCallback.onPermissionLost();
                    }
                    // Clearing after one answer keeps a second result with a matching code from
                    // firing the same callback again.
                    this.permissionCallback = null;
                }

                break;
            default:
                break;
        }
    }
}
