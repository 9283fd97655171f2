package com.elreza.roostersound;

// SKELETON: the dashboard issue writes the ad stand-in.
final class AdPriority {
    static final int NONE = 0;
}
