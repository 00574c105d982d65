package org.melneren.wow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
