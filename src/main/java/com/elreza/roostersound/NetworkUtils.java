package com.elreza.roostersound;

// SKELETON: the audio cache issue writes this.
final class NetworkUtils {
    static boolean AudioCacheNetworkCheck() { return false; }
}
