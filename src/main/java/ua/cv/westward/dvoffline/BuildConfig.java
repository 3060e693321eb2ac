package ua.cv.westward.dvoffline;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
