/*
 * A one-constant enum; STREAM is the only source.
 */
package com.mivorio.dev27966.app197686;

/** Where playback takes its audio from. */
public enum PlaybackSource {
    STREAM
}
