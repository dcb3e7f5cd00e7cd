/*
 * Classifies a throwable by its concrete type into a category and error code for ExceptionParser,
 * or returns null when the type is not one it knows. parse rethrows the throwable so the catch
 * clauses act as a type switch: the first clause whose type matches sets category and errorCode.
 * Category starts at 3 and errorCode at -1007, so a clause that sets only one of them keeps the
 * other default. A null result lets ExceptionParser try its next registered parser and then its
 * own fallback by standard Java exception types.
 */
package ini.dcm.mediaplayer.ibis;

import android.media.MediaCodec;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.decoder.CryptoException;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

public class CoreExceptionParser implements ExceptionParser.Parser {

    /**
     * One shared instance is enough because the class has no fields and parse keeps everything in
     * locals.
     */
    public static final ExceptionParser.Parser INSTANCE = new CoreExceptionParser();

    public static ExceptionParser.Parser getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ParsedException parse(Throwable throwable) {
        // These defaults apply where a clause sets only one value: SubtitleDecoderException and
        // DecoderException set category 1 and keep -1007. Category 3 also stops ExceptionParser
        // from searching the cause chain.
        int category = 3;
        int errorCode = -1007;
        try {
            // Java takes the first catch clause that matches, so order matters:
            // InvalidContentTypeException and InvalidResponseCodeException must come before their
            // superclass HttpDataSourceException to get their own codes.
            throw throwable;
        } catch (AssetDataSource.AssetDataSourceException
                | ContentDataSource.ContentDataSourceException
                | FileDataSource.FileDataSourceException
                | RawResourceDataSource.RawResourceDataSourceException
                | UdpDataSource.UdpDataSourceException
                | BufferedRtpDataSource.BufferedRtpDataSourceException
                | BufferedUdpDataSource.BufferedUdpDataSourceException
                | Cache.CacheException unused) {
            category = 1;
            errorCode = -1004;  // MEDIA_ERROR_IO
        } catch (HttpDataSource.InvalidContentTypeException unused) {
            category = 2;
            errorCode = -1004;
        } catch (HttpDataSource.InvalidResponseCodeException hdsRespCode) {
            int responseCode = hdsRespCode.responseCode;
            // Status codes 100 through 999 are folded into the error code, so a 404 gives -101000
            // - 404 = -101404; anything outside that range gives -101001. Category stays at the
            // default 3, so ExceptionParser keeps this result without looking at the cause.
            if (responseCode >= 100 && responseCode < 1000) {
                errorCode = -101000 - responseCode;
            } else {
                errorCode = -101001;
            }
            MediaLog.debug("CoreExceptionParser", "HTTP " + responseCode + " " + hdsRespCode.dataSpec.uri);
        } catch (HttpDataSource.HttpDataSourceException unused) {
            category = 1;
            errorCode = -1004;  // MEDIA_ERROR_IO
        } catch (DataSourceException unused) {
            category = 2;
            errorCode = -1008;
        } catch (DownloadException unused) {
            category = 1;
            errorCode = -1004;  // MEDIA_ERROR_IO
        } catch (SubtitleDecoderException unused) {
            category = 1;
        } catch (BehindLiveWindowException unused) {
            category = 2;
            errorCode = -100553;
        } catch (UnrecognizedInputFormatException unused) {
            category = 2;
            errorCode = -1010;
        } catch (ParserException unused) {
            category = 1;
            errorCode = -1007;
        } catch (ClippingMediaSource.IllegalClippingException
                | MergingMediaSource.IllegalMergeException unused) {
            category = 2;
            errorCode = -38;
        } catch (Plugin.UserException unused) {
            category = 2;
            errorCode = -100901;
        } catch (Plugin.Exception unused) {
            category = 2;
            errorCode = -100900;
        } catch (MediaCodec.CryptoException cryptoException) {
            category = 2;
            // The platform crypto error code picks the result: codes 1 to 6 each map to a fixed
            // value, and any other code is logged and becomes -100870. The SDK 31+ branch and the
            // older branch use the same mapping.
            int errorCode0 = cryptoException.getErrorCode();
            MediaLog.warn("CoreExceptionParser", "DRM crypto exception: errorCode=" + errorCode0 + " message=" + cryptoException.getMessage());
            if (Build.VERSION.SDK_INT >= 31) {
                if (errorCode0 == 1) {
                    errorCode = -2001;
                } else if (errorCode0 == 2) {
                    errorCode = -2002;
                } else if (errorCode0 == 3) {
                    errorCode = -100872;
                } else if (errorCode0 == 4) {
                    errorCode = -2005;
                } else if (errorCode0 == 5) {
                    errorCode = -2003;
                } else if (errorCode0 == 6) {
                    errorCode = -100859;
                } else {
                    MediaLog.debug("CoreExceptionParser", "unrecognized crypto exception: errorCode=" + errorCode0 + " message=" + cryptoException.getMessage());
                    errorCode = -100870;
                }
            } else if (errorCode0 == 1) {
                errorCode = -2001;
            } else if (errorCode0 == 2) {
                errorCode = -2002;
            } else if (errorCode0 == 3) {
                errorCode = -100872;
            } else if (errorCode0 == 4) {
                errorCode = -2005;
            } else if (errorCode0 == 5) {
                errorCode = -2003;
            } else if (errorCode0 == 6) {
                errorCode = -100859;
            } else {
                MediaLog.debug("CoreExceptionParser", "unrecognized crypto exception: errorCode=" + errorCode0 + " message=" + cryptoException.getMessage());
                errorCode = -100870;
            }
        } catch (DecoderException unused) {
            category = 1;
        } catch (AudioSink.InitializationException unused) {
            category = 2;
            errorCode = -100800;
        } catch (AudioSink.WriteException writeException) {
            category = 2;
            errorCode = -100800;
            // The sink's own code refines the default -100800: -1 and -3 keep it, -2 becomes
            // -100801, and any other value becomes Integer.MIN_VALUE.
            int errorCode0 = writeException.errorCode;
            if (errorCode0 != -1) {
                if (errorCode0 == -2) {
                    errorCode = -100801;
                } else if (errorCode0 != -3) {
                    errorCode = Integer.MIN_VALUE;
                }
            }
        } catch (AudioSink.ConfigurationException | DefaultAudioSink.InvalidAudioTrackTimestampException
                | AudioProcessor.UnhandledAudioFormatException unused) {
            category = 2;
            errorCode = -100801;
        } catch (DefaultDrmSessionManager.MissingSchemeDataException unused) {
            category = 2;
            errorCode = -100853;
        } catch (CryptoException unused) {
            category = 2;
            errorCode = -2000;
        } catch (UnsupportedDrmException udEx) {
            category = 2;
            int reason = udEx.reason;
            // Reasons 1 and 2 get the same -100853 as MissingSchemeDataException; any other reason
            // becomes Integer.MIN_VALUE.
            if (reason == 1 || reason == 2) {
                errorCode = -100853;
            } else {
                errorCode = Integer.MIN_VALUE;
            }
        } catch (KeysExpiredException unused) {
            category = 2;
            errorCode = -2002;
        } catch (DrmSession.DrmSessionException unused) {
            // Category 0 is the lowest, so if this exception has a cause whose classification has
            // a higher category, ExceptionParser returns the cause's result instead.
            category = 0;
            errorCode = Integer.MIN_VALUE;
        } catch (MediaCodecUtil.DecoderQueryException dephEx) {
            category = 2;
            errorCode = -100722;
        } catch (MediaCodecRenderer.DecoderInitializationException decInitEx) {
            category = 2;
            errorCode = -100702;
        } catch (IllegalSeekPositionException | Loader.UnexpectedLoaderException
                | PriorityTaskManager.PriorityTooLowException unused) {
            category = 2;
            errorCode = -38;
        } catch (ExoPlaybackException playbackException) {
            // As with DrmSessionException, category 0 means a playback error that wraps a
            // recognised cause is reported by that cause.
            category = 0;
            errorCode = Integer.MIN_VALUE;
        } catch (OutOfMemoryError unused) {
            category = 2;
            errorCode = -12;
        } catch (ExoTimeoutException toEx) {
            category = 2;
            int timeoutOperation = toEx.timeoutOperation;
            // Operation 2 maps to -4003 and 3 to -4002, so the codes do not follow the operation
            // order; any unlisted operation falls to -4004.
            if (timeoutOperation == 1) {
                errorCode = -4001;
            } else if (timeoutOperation == 2) {
                errorCode = -4003;
            } else if (timeoutOperation == 3) {
                errorCode = -4002;
            } else {
                errorCode = -4004;
            }
        } catch (Throwable unknown) {
            // Null rather than a default result tells ExceptionParser that this parser does not
            // know the type.
            return null;
        }

        // The type is always 1, and the original throwable is kept as the cause, from which
        // ParsedException reads any HTTP response code.
        return new ExceptionParser.ParsedException(category, 1, errorCode, throwable);
    }
}
