package ini.dcm.mediaplayer.common.ttml;

/* package */ class TtmlRootElement extends AttributeMap {
}
