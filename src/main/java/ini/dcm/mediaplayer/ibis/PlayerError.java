package ini.dcm.mediaplayer.ibis;

/**
 * The error code a throwable stands for, as the registered exception parsers classify it.
 */
public class PlayerError {
    public final int code;

    private PlayerError(int code) {
        this.code = code;
    }

    public static PlayerError from(Throwable throwable) {
        return new PlayerError(ExceptionParser.parseException(throwable).errorCode);
    }
}
