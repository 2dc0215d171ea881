/*
 * Receives player status and progress, each call carrying the reporting player's tag.
 */
package com.caldeno.minimeeting4android2;

public interface ICRCPlayerEventListener {

    void onPlayerStatus(int playerTag, int playerStatus);

    void onPlayingProgress(int playerTag, int position, int duration);
}
