package com.elreza.roostersound;

// SKELETON: the players issue writes the second player.
public class Audioplayer_1589838142_3a3a8a73df extends AudioplayerActivity {
}
