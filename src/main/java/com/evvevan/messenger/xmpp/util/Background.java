package com.evvevan.messenger.xmpp.util;

/**
 * The services' background side; one for the app.
 */
public final class Background {

    /**
     * Created together with the class, so getInstance() never returns null.
     */
    private static final Background instance = new Background();

    private Background() {}

    public static Background getInstance() {
        return instance;
    }
}
