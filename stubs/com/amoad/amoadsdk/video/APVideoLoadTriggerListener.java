/*
 * Stand-in for the AMoAd SDK's APVideoLoadTriggerListener (outside SDK): no methods, nothing here calls one.
 */
package com.amoad.amoadsdk.video;

public interface APVideoLoadTriggerListener {
}
