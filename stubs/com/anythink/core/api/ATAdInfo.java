/*
 * Stand-in for TopOn's ad info, an ad service not served here: no real demand, so no revenue.
 */
package com.anythink.core.api;

public class ATAdInfo {

    public double getPublisherRevenue() {
        return 0;
    }
}
