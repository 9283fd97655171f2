package com.elreza.roostersound;

// SKELETON: the players issue writes the loader.
final class AudioItemLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }
}
