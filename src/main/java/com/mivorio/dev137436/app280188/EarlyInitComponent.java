package com.mivorio.dev137436.app280188;

/**
 * Component that the application creates first, before analytics and ads.
 */
final class EarlyInitComponent {
    /**
     * The instance is built on the first use of Holder; class loading makes that happen once, even
     * across threads.
     */
    static final class Holder {
        static final EarlyInitComponent INSTANCE = new EarlyInitComponent();
    }
}
