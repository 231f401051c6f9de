/*
 * A final class with no state and only an empty public constructor.
 */
package com.mivorio.dev27966.app197686;

public final class EmptyHolder {
    public EmptyHolder() {
    }
}
