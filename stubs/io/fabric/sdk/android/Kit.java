/** Stand-in for Fabric's Kit (not served by any registry here): the base of what Fabric.with starts. */
package io.fabric.sdk.android;

public abstract class Kit {
}
