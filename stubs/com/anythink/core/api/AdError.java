/*
 * Stand-in for TopOn's ad error, an ad service not served here.
 */
package com.anythink.core.api;

public class AdError {

    private final String desc;

    public AdError(String desc) {
        this.desc = desc;
    }

    /**
     * Only the description here; TopOn's full info also gives error codes.
     */
    public String getFullErrorInfo() {
        return desc;
    }

    @Override
    public String toString() {
        return "AdError: " + desc;
    }
}
