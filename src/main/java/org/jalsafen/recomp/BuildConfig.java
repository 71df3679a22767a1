package org.jalsafen.recomp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.jalsafen.recomp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.9-byo-folder";
    public static final boolean ENABLE_HUD = false;
    public static final boolean ENABLE_LAUNCHER_HUB = false;
}
