package com.mivorio.dev230101.app308461;

/**
 * The app's styleable attribute arrays.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        /** The attributes of {@link SlidingPanel}; index 0 is its animation duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
