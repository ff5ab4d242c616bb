// Stand-in for the ad service's request: it carries nothing, since there is no ad network here.
package com.google.android.gms.ads;

/**
 * @description : ad request stand-in
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
