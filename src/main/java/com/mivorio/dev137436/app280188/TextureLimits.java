package com.mivorio.dev137436.app280188;

/**
 * The largest bitmap that the hardware canvas takes, recorded by MaxTextureSizeLinearLayout;
 * zero until it is known.
 */
final class TextureLimits {
    /**
     * Zero until recorded, so a zero must not be used as a size.
     */
    static int maxWidth;
    static int maxHeight;
}
