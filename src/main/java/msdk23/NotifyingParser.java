/*
 * Wraps a parser so that listeners see every parsed result: parse delegates to the inner parser,
 * then passes the uri and that same result to each listener in list order before returning it.
 */
package msdk23;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Parses with the wrapped parser, then hands the result to each listener in list order. */
public final class NotifyingParser<T> implements ParsingLoadable.Parser<T> {
	private final ParsingLoadable.Parser<T> parser;
	private final List<ParserListener> listeners;

	public NotifyingParser(ParsingLoadable.Parser<T> parser, List<ParserListener> listeners) {
		this.parser = parser;
		this.listeners = listeners;
	}

	@Override
	public T parse(Uri uri, InputStream inputStream) throws IOException {
		// An exception from the wrapped parser propagates before any listener is called.
		T result = parser.parse(uri, inputStream);
		for (ParserListener listener : listeners) {
			listener.onParsed(uri, result);
		}
		return result;
	}
}
