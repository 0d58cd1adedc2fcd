package com.evlanex.masterburungglatikpikat;

/**
 * Attribute sets that views read, each in the order of its indexes.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        /** 0 aspectFit, 1 aspectParentHeightRatio, 2 aspectParentId, 3 aspectParentWidthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectFit, R.attr.aspectParentHeightRatio, R.attr.aspectParentId, R.attr.aspectParentWidthRatio};

        private Styleable() {
        }
    }
}
