/*
 * Stand-in for PAL's nonce request (the PAL SDK is not served; ad services are not rebuilt). The
 * builder takes the settings MediaServerAds passes and keeps none of them.
 */
package com.google.ads.interactivemedia.pal;

import java.util.Set;

public class NonceRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder continuousPlayback(Boolean value) { return this; }
        public Builder descriptionURL(String value) { return this; }
        public Builder iconsSupported(Boolean value) { return this; }
        public Builder nonceLengthLimit(Integer value) { return this; }
        public Builder playerType(String value) { return this; }
        public Builder playerVersion(String value) { return this; }
        public Builder ppid(String value) { return this; }
        public Builder sessionId(String value) { return this; }
        public Builder supportedApiFrameworks(Set<Integer> value) { return this; }
        public Builder videoPlayerHeight(Integer value) { return this; }
        public Builder videoPlayerWidth(Integer value) { return this; }
        public Builder willAdAutoPlay(Boolean value) { return this; }
        public Builder willAdPlayMuted(Boolean value) { return this; }

        public NonceRequest build() {
            return new NonceRequest();
        }
    }
}
