/*
 * Lists the kinds of player; STREAM is the only one declared.
 */
package com.velmetro.jahana;

public enum PlayerType {
    STREAM
}
