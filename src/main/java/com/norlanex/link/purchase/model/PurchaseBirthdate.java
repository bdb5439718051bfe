/*
 * Gson-mapped reply holding the birth_date string, which the getters split on '-' to get the year
 * and month.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseBirthdate {

    @SerializedName("birth_date")
    private String birthDate;

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getYear() {
        // The first dash-separated field is the year; any exception, such as a null birthDate or a
        // non-numeric part, leaves -1.
        int year = -1;
        try {
            year = Integer.parseInt(birthDate.split("-")[0]);
        } catch (Exception e) {
        }
        return year;
    }

    public int getMonth() {
        int month = -1;
        try {
            // A date with no second field throws ArrayIndexOutOfBoundsException, which is caught,
            // so the result is -1.
            month = Integer.parseInt(birthDate.split("-")[1]);
        } catch (Exception e) {
        }
        return month;
    }
}
