/*
 * Builds the device fields that Gson serializes under the names os_name, os_version and device.
 * The device field joins brand and model with one space, so brand B and model M give "B M".
 */
package com.norlanex.link.common.request;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class CommonRequestBody {
    @SerializedName("os_name")
    final String os_name;
    @SerializedName("os_version")
    final String os_version;
    @SerializedName("device")
    final String device;

    public CommonRequestBody(){
        os_name = "android";
        os_version = Build.VERSION.RELEASE;
        device = Build.BRAND + " " + Build.MODEL;
    }
}
