package msdk23;

import android.net.Uri;

/** Told of each result that a NotifyingParser parses. */
public interface ParserListener {
	void onParsed(Uri uri, Object result);
}
