/*
 * Base factory that builds a plain HlsPlaylistParser from the multivariant and previous playlists.
 * It ignores the player configuration, so each call returns a new parser.
 */
package app.hls.factory;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

public final class DefaultHlsPlaylistParserFactory implements PlaylistParserFactory {

	@Override
	public ParsingLoadable.Parser<HlsPlaylist> createParser(HlsMultivariantPlaylist masterPlaylist, HlsMediaPlaylist previousPlaylist, PlayerConfig playerConfig) {
		return new HlsPlaylistParser(masterPlaylist, previousPlaylist);
	}
}
