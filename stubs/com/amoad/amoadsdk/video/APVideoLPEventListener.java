/*
 * Stand-in for the AMoAd SDK's APVideoLPEventListener (outside SDK): no methods, nothing here calls one.
 */
package com.amoad.amoadsdk.video;

public interface APVideoLPEventListener {
}
