package com.evlanex.masterburungglatikpikat;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
