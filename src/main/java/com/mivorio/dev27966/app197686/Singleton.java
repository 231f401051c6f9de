/*
 * A private constructor and a nested holder give one lazily created instance.
 */
package com.mivorio.dev27966.app197686;

public final class Singleton {
    private Singleton() {

    }

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }
}
