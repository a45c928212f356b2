package club.lanlerex.family;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "club.lanlerex.family";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 93;
    public static final String VERSION_NAME = "0.6.75";
    public static final boolean REMOTE_AUDIO_EXPORT = false;
}
