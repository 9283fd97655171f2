package com.elreza.roostersound;

// SKELETON: the players issue writes the result.
final class LoadResult {
}
