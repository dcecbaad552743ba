package com.drarovik.melim;

// How the audio is played.
public enum PlayerType {
    STREAM
}
