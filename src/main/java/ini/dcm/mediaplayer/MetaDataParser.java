package ini.dcm.mediaplayer;

import ini.dcm.mediaplayer.metadata.MetaData;

import java.util.Map;

/**
 * Interface for parsing metadata from media files or streams.
 */
public interface MetaDataParser
{
    /**
     * Retrieves the DRM initialization data from the manifest.
     *
     * @return A map of the DRM initialization data declared in the manifest.
     */
    Map<String, String> getManifestDrmInitData();

    /**
     * Returns the metadata of the media file or stream.
     *
     * @return The metadata of the media.
     */
    MetaData getMetaData();

    /**
     * Returns the number of tracks available in the media file.
     *
     * @return The number of tracks available in the media.
     */
    int getTrackCount();

    /**
     * Retrieves the metadata for a specific track based on its index.
     *
     * @param index The index of the track whose metadata is to be retrieved.
     * @return The metadata of the specified track.
     */
    MetaData getTrackMetaData(int index);

    /**
     * Releases resources associated with the MetaDataParser.
     * This method should be called when the parser is no longer needed to free up any resources used.
     */
    void release();
}
