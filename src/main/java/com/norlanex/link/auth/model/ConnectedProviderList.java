package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server reply listing the provider names (as Provider.getName()) connected to an account.
 */
public class ConnectedProviderList {

    /**
     * Null when the reply has no providers field, since Gson leaves the list unset.
     */
    @SerializedName("providers")
    private List<String> providers;

    public List<String> getProviders() {
        return providers;
    }
}
