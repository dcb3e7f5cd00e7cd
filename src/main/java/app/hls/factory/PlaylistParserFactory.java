package app.hls.factory;

import com.google.android.exoplayer2.source.hls.playlist.d;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.upstream.v;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

/**
 * Creates a parser for one playlist load, given the master playlist, the previous playlist and the
 * player config.
 */
public interface PlaylistParserFactory {
	v.a_2<e> createParser(d masterPlaylist,
	                      com.google.android.exoplayer2.source.hls.playlist.c previousPlaylist,
	                      PlayerConfig playerConfig);
}
