/*
 * Enum of the ways remote tracks are played; STREAM is its only value.
 */
package com.mivorio.dev702461.app843920;

/**
 * How remote tracks are played.
 */
public enum PlayerType {
    STREAM
}
