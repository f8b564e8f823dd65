// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request. The app
// builds it as new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
