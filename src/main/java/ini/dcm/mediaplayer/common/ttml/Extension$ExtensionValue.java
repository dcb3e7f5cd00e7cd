package ini.dcm.mediaplayer.common.ttml;

/**
 * Holds the same three values as Feature.FeatureValue, as a separate type.
 */
enum Extension$ExtensionValue {
	OPTIONAL,
	REQUIRED,
	USE
}
