package com.elreza.roostersound;

import java.io.Serializable;

/**
 * One track of a playlist: its title, description, type and the path of its sound.
 */
final class AudioItem implements Serializable {
    /**
     * Fixed, so tracks written earlier still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    String title;
    String description;
    String type;
    String path;
}
