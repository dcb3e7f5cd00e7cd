package ini.dcm.mediaplayer;

import android.content.Context;

import ini.dcm.mediaplayer.metadata.MediaParser;

/**
 * Factory class for creating instances of {@link MetaDataParser}.
 * This class provides a method to create a {@link MetaDataParser} for a given media URL.
 */
public class MetaDataParserFactory
{
    /**
     * Creates an instance of {@link MetaDataParser} based on the provided media URI.
     * If the parser creation or release fails, this method returns {@code null}.
     *
     * @param context         The context in which the method is called.
     * @param mediaUri          The URI of the media for which to create the parser.
     * @param playerConfiguration The configuration settings for the player.
     * @return An instance of {@link MetaDataParser} or {@code null} if creation or release fails.
     */
    public static MetaDataParser create(
            Context context,
            String mediaUri,
            PlayerConfiguration playerConfiguration)
    {

        // The parser is released immediately after construction, so a non-null result has already
        // had release() called. Construction serves as the check that the URI can be parsed.
        MetaDataParser parser = null;
        try
        {
            parser = new MediaParser(context, mediaUri, playerConfiguration);
            parser.release();
        }
        catch (Exception ex)
        {
            // Any exception from construction or release gives null rather than propagating.
            parser = null;
        }

        return parser;
    }
}
