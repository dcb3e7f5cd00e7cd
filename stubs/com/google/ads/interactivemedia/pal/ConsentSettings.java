/*
 * Stand-in for PAL's consent settings (the PAL SDK, com.google.ads.interactivemedia.pal, is not
 * served; ad services are not rebuilt). It holds nothing.
 */
package com.google.ads.interactivemedia.pal;

public class ConsentSettings {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public ConsentSettings build() {
            return new ConsentSettings();
        }
    }
}
