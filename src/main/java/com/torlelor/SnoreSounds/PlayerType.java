package com.torlelor.SnoreSounds;

/**
 * How a track is played: streamed from its source, or downloaded first.
 */
enum PlayerType { STREAM, DOWNLOAD }
