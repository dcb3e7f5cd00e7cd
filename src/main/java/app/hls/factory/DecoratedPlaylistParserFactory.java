/*
 * Decorates another PlaylistParserFactory so that every parser it builds is wrapped in a
 * NotifyingParser holding the listener list. createParser passes its three arguments unchanged to
 * the delegate and wraps whatever parser comes back, so the parsing itself comes from the
 * delegate.
 */
package app.hls.factory;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

import java.util.List;

import msdk23.NotifyingParser;
import msdk23.ParserListener;

public final class DecoratedPlaylistParserFactory implements PlaylistParserFactory {

	private final PlaylistParserFactory delegate;
	/**
	 * Stored as given, not copied, and handed to every parser this factory creates.
	 */
	private final List<ParserListener> listeners;

	public DecoratedPlaylistParserFactory(
					final PlaylistParserFactory delegate,
					final List<ParserListener> listeners) {
		this.delegate = delegate;
		this.listeners = listeners;
	}

	@Override
	public ParsingLoadable.Parser<HlsPlaylist> createParser(HlsMultivariantPlaylist masterPlaylist,
	                             HlsMediaPlaylist previousPlaylist,
	                             PlayerConfig playerConfig) {
		final ParsingLoadable.Parser<HlsPlaylist> parserDecorator =
						new NotifyingParser<>(delegate.createParser(masterPlaylist, previousPlaylist, playerConfig),
										listeners);
		return parserDecorator;
	}
}
