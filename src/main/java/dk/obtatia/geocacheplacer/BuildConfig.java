package dk.obtatia.geocacheplacer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
