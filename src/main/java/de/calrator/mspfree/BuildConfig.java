package de.calrator.mspfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
