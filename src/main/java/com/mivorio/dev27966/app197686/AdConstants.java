/*
 * Holds a shared default priority constant; the private constructor blocks instances.
 */
package com.mivorio.dev27966.app197686;

final class AdConstants {
    static final int DEFAULT_PRIORITY = 0;

    private AdConstants() {
    }
}
