package com.belsarel.crewbob;

/**
 * Application-wide switch, fixed at true.
 */
public final class AppFlags {
    // Global application flag
    public static final Boolean ENABLED = true;
}
