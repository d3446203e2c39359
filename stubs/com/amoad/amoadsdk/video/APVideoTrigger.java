/*
 * Stand-in for the AMoAd SDK's video trigger (outside SDK): holds what it was given.
 */
package com.amoad.amoadsdk.video;

public class APVideoTrigger {
    private final String triggerKey;
    private final String tCreativeId;
    private final String triggerUrl;

    public APVideoTrigger(String triggerKey, String tCreativeId, String triggerUrl) {
        this.triggerKey = triggerKey;
        this.tCreativeId = tCreativeId;
        this.triggerUrl = triggerUrl;
    }

    @Override
    public String toString() {
        return triggerKey + "/" + tCreativeId + "/" + triggerUrl;
    }
}
