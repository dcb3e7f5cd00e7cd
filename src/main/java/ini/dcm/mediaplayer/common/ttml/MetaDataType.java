/*
 * The kinds a Metadata object records; parseMetadata sets METADATA for non-agent elements.
 */
package ini.dcm.mediaplayer.common.ttml;

enum MetaDataType {
	METADATA,
	AGENT,
	NAME,
	ACTOR
}
