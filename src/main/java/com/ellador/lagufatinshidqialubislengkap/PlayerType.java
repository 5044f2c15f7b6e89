package com.ellador.lagufatinshidqialubislengkap;

/**
 * How tracks are played. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
