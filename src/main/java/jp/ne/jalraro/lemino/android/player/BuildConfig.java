package jp.ne.jalraro.lemino.android.player;

/** Build settings of the player package, which an Android build generates; this Maven build is a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
