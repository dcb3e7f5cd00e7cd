package app.hls.factory;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.d;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.upstream.v;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

/**
 * Every call returns a new HlsPlaylistParser, so parsers never share state between loads.
 */
public final class DefaultHlsPlaylistParserFactory implements PlaylistParserFactory {

	@Override
	public v.a_2<e> createParser(d masterPlaylist, com.google.android.exoplayer2.source.hls.playlist.c previousPlaylist, PlayerConfig playerConfig) {
		return new HlsPlaylistParser(masterPlaylist, previousPlaylist, playerConfig);
	}
}
