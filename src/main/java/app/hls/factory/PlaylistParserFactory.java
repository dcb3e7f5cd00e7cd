/*
 * Abstraction for building HLS playlist parsers, so callers can swap or decorate how parsers are
 * made; implementations receive the multivariant playlist, the previously loaded media playlist
 * and the player configuration.
 */
package app.hls.factory;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

public interface PlaylistParserFactory {
	ParsingLoadable.Parser<HlsPlaylist> createParser(HlsMultivariantPlaylist masterPlaylist,
	                      HlsMediaPlaylist previousPlaylist,
	                      PlayerConfig playerConfig);
}
