/*
 * Styling-namespace attribute map used by the TTML helpers.
 */
package ini.dcm.mediaplayer.common.ttml;

/* package */ class TtmlStylingElement extends AttributeMap {

	public TtmlStylingElement() {
		super();
	}


}
