package com.torlelor.SnoreSounds;

/**
 * Resource ids that views look up by name.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
