package com.ralsalia.gallery3d.tubeyeah.video.toro;

/**
 * Maps a player's play order to the key under which its Container keeps its playback info, and a
 * key back to a position.
 */
public interface PlayerCacheManager {

    /** The key for this order, or null to keep nothing. */
    Object get(int order);

    /** The position of this key, or null. */
    Integer getPosition(Object key);
}
