package com.norlanex.link.common.request;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed API call; the content is an error code such as "auth/account_already_used".
 */
public class ErrorResponse {

    /**
     * Null when the error body has no error field.
     */
    @SerializedName("error")
    private String errorContent;

    public String getErrorContent() {
        return errorContent;
    }
}
