/*
 * Holds the Command enum of player requests besides playing; SEEK_TO is its only value.
 */
package com.mivorio.dev702461.app843920;

/**
 * What a player can be asked to do besides playing.
 */
public final class PlayerCommands {

    private PlayerCommands() {
    }

    public enum Command {
        SEEK_TO
    }
}
