package ini.dcm.mediaplayer;

/** The URL a licence server redirected a silent licence request to (IbisPlayer keeps the last one). */
public class NonSilentResponse {
    private final String url;

    public NonSilentResponse(String url) {
        this.url = url;
    }
}
