/*
 * Enumerates three constants, optional, required and use, with no behavior of their own.
 */
package ini.dcm.mediaplayer.common.ttml;

enum ExtensionValue {
	OPTIONAL,
	REQUIRED,
	USE
}
