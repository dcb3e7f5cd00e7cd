package ini.dcm.mediaplayer.common.ttml;

/* package */ class MetadataAttributes extends AttributeMap {
}
