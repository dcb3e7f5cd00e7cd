/*
 * An inline holding one run of character data, returned unchanged as its markup.
 */
package ini.dcm.mediaplayer.common.ttml;

class Text extends Inline {

	protected String text;

	public Text(String text) {
		super();
		this.text = text;
	}

	@Override
	public String getMarkup() {
		return text;
	}
}
