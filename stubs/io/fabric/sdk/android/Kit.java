// Stand-in for the Fabric crash-report and analytics service: the base of the kits Fabric.with
// takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
