package com.evvevan.messenger.util.library;

import java.util.Random;

public final class RandomUtils {

    private static final Random random = new Random();

    private RandomUtils() {}

    public static int getInt() {
        return random.nextInt();
    }
}
