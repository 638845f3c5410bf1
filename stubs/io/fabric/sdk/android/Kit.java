// Stand-in for Fabric's Kit (crash-report and analytics SDK, not served by any registry):
// the type Fabric.with takes; a kit here does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
