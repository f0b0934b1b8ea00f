/*
 * Stand-in for a Fabric kit (crash reporting service): a plain marker that Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
