package ini.dcm.mediaplayer.ibis.js;

/** A licence server answered with an error; it may name a URL the user is to be sent to instead. */
public class DocomoServerException extends Exception {
    private final int code;
    private final String redirectUrl;

    public DocomoServerException(String message, Throwable cause, int code, String redirectUrl) {
        super(message, cause);
        this.code = code;
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
