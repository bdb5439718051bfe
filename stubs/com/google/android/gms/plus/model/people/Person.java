/** Stand-in for Google+'s Person (not served by any registry here): only id and display name. */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();
}
