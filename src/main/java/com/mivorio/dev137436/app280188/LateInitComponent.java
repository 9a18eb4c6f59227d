package com.mivorio.dev137436.app280188;

/**
 * Component that the application creates last, after analytics and ads.
 */
final class LateInitComponent {
    static final class Holder {
        /**
         * Built on first use of Holder; class loading makes that happen once.
         */
        static final LateInitComponent INSTANCE = new LateInitComponent();
    }
}
