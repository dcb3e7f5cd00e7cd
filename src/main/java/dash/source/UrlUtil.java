/*
 * Static helpers that build request specs and pick or rotate base URLs. Cache keys use the
 * representation's key when it has one, and otherwise the ranged URI resolved against its first
 * base URL.
 */
package dash.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.common.collect.ImmutableList;

import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;

public final class UrlUtil {

  public static DataSpec buildDataSpec(
          Representation representation, String baseUrl, RangedUri rangedUri, int flags) {
    return new DataSpec.Builder()
            .setUri(rangedUri.resolveUri(baseUrl))
            .setPosition(rangedUri.start)
            .setLength(rangedUri.length)
            .setKey(resolveBaseUrl(representation, rangedUri))
            .setFlags(flags)
            .build();
  }

  public static String getUrlAt(ImmutableList<BaseUrl> variants, int index)
  {
    // The index wraps; for example, 3 variants with index 4 give variant 1. An empty list throws
    // ArithmeticException from the modulo.
    return variants.get(index % variants.size()).url;
  }

  public static String resolveBaseUrl(Representation representation, RangedUri rangedUri) {
    String cacheKey = representation.getCacheKey();

    if (cacheKey == null) {
      // No redirection case.
      return rangedUri.resolveUri(representation.baseUrls.get(0).url).toString();
    }

    return cacheKey;
  }

  public static Uri[] rotateUris(Uri[] uris, int offset)
  {
    // For example, [a, b, c] with offset 1 gives [b, c, a].
    Uri[] result = new Uri[uris.length];
    for (int i = 0; i < uris.length; i++)
      result[i] = uris[(i + offset) % uris.length];
    return result;
  }

  public static Uri[] parseUris(ImmutableList<BaseUrl> variants, int offset)
  {
    // This is the same rotation as rotateUris, applied while parsing each variant's URL.
    Uri[] result = new Uri[variants.size()];
    for (int i = 0; i < variants.size(); i++)
      result[i] = Uri.parse(variants.get((i + offset) % variants.size()).url);
    return result;
  }
}
