package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

/**
 * Shared source of random numbers, for port choices and unique call ids.
 */
public class RandomSource {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a non-negative random int.
     */
    public static int randomInt() {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
