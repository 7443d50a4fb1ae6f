package com.ixdatra.encore.spotifyprovider;

/**
 * State shared by the whole process
 */
public class SpConst {
    /**
     * The one Spotify layer of the process, shared by the service instances
     */
    public static SpotifyLayer sLayer;
}
