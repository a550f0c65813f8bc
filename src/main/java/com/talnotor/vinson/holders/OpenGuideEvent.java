/*
 * Carries one boolean, playlists, passed to the constructor and stored unchanged.
 */
package com.talnotor.vinson.holders;

public class OpenGuideEvent {
    public boolean playlists;

    public OpenGuideEvent(boolean playlists) {
        this.playlists = playlists;
    }
}
