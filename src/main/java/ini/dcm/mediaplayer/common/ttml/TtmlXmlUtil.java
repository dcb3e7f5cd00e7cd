/*
 * Reads attributes from an XmlPullParser that sits on a start tag, and skips element subtrees.
 * createElement picks an AttributeMap subtype from a namespace and fills it with that namespace's
 * attributes. findAttributeValue looks up a single attribute by name, by namespace or by both.
 * skipToEndTag moves the parser past the current element and everything nested inside it.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

/* package */ class TtmlXmlUtil {


	/* package */ static AttributeMap createElement(XmlPullParser parser,
			String namespace) {
		// A null namespace matches no map type, so the result is null before any attributes are
		// read.
		if (namespace == null) {
			return null;
		}
		AttributeMap element = null;
		if (namespace.equals("http://www.w3.org/ns/ttml")) {
			element = new TtmlRootElement();
		}
		// This is a plain if rather than else-if, but the namespaces differ, so a TTML namespace
		// still ends up with a TtmlRootElement.
		if (namespace.equals("http://www.w3.org/ns/ttml#metadata")) {
			element = new MetadataAttributes();
		}
		else if (namespace.equals("http://www.w3.org/ns/ttml#styling")) {
			element = new TtmlStylingElement();
		}
		if (element == null) {
			return null;
		}
		int attrCount = parser.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = parser.getAttributeName(i);
			String attrNs = parser.getAttributeNamespace(i);
			// Only attributes in the same namespace as the requested one are kept, so for the
			// styling namespace an attribute from the metadata namespace is ignored.
			if (attrNs.equals(namespace)) {
				String value = parser.getAttributeValue(i);
				element.put(name, value);
			}
		}
		// A map that collected no attributes is returned as null, so callers never receive an
		// empty map.
		return element.size() != 0 ? element : null;
	}


	/* package */ static String findAttributeValue(	XmlPullParser parser,
												String name, String namespace) {
		int attrCount = parser.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String aname = parser.getAttributeName(i);
			String ans = parser.getAttributeNamespace(i);
			// With no name, the first attribute in the given namespace is returned; if the
			// namespace is also null, the result is null as soon as any attribute exists.
			if (name == null) {
				if (namespace == null) {
					return null;
				}
				else{
					if ((ans != null) && (ans.equals(namespace))) {
						return parser.getAttributeValue(i);
					}
				}
			}
			if (aname == null) {
				continue;
			}
			if (aname.equals(name)) {
				// When no namespace is requested, or the attribute has none, the local name alone
				// decides the match.
				if ((namespace == null) || (ans == null)) {
					return parser.getAttributeValue(i);
				}
				if (ans.equals(namespace)) {
					return parser.getAttributeValue(i);
				}
			}
		}
		return null;
	}

	/** Consumes events up to the end tag that closes the current element, or the end of the document. */
	/* package */ static void skipToEndTag(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
		// Depth starts at 1 for the element the parser is on, so it must sit on that element's
		// START_TAG. For example, with <a><b/></a> the depth goes 2 at <b>, 1 at </b> and 0 at
		// </a>.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}

}
