/*
 * Names the kinds of player the audio service can run; only STREAM exists.
 */
package net.mivorio.dev594165.app865689;

/**
 * Kind of player AudioService runs. The screens send it as PLAYER_TYPE by ordinal, so STREAM must
 * stay first.
 */
public enum PlayerType {
    STREAM
}
