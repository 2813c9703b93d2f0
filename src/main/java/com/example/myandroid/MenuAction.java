/*
 * Maps a menu item id back to a constant by ordinal. The constants' order is therefore the id
 * assignment and must not change.
 */
package com.example.myandroid;

/**
 * The items of the menu that fillMenu builds; the ordinal is the item id.
 */
enum MenuAction {
    IEXIT, ISAVE, IVERSION, IAIRPLANE, IMAPVIEW, ISATELLITE, ICENTERVIEW, IDONTCENTER,
    ISMALLSTEP, ILARGESTEP, ISHORTTIME, ILONGTIME,
    // Any other id, left to the default branch of onOptionsItemSelected.
    IUNKNOWN;

    static MenuAction fromId(int id) {
        // Example: 3 gives IAIRPLANE. Both -1 and 12, IUNKNOWN's own ordinal, give IUNKNOWN, as
        // does anything larger.
        if (id >= 0 && id < IUNKNOWN.ordinal()) {
            return values()[id];
        }
        return IUNKNOWN;
    }
}
