/*
 * Turns a thrown error into a parsed error record: a stale DASH manifest exception becomes a fixed
 * ParsedException that wraps the original throwable, and any other throwable gives null. One
 * stateless instance is shared.
 */
package dash.source;

import com.google.android.exoplayer2.source.dash.DashManifestStaleException;

import ini.dcm.mediaplayer.ibis.ExceptionParser.ParsedException;
import ini.dcm.mediaplayer.ibis.ExceptionParser.Parser;

public class DashErrorClassifier implements Parser
{
    private static final Parser instance = new DashErrorClassifier();

    private DashErrorClassifier()
    {
    }

    public static Parser getInstance()
    {
        return instance;
    }

    @Override
    public ParsedException parse(Throwable t)
    {
        try
        {
            // Rethrowing lets the catch clauses below pick a result by the throwable's runtime
            // type.
            throw t;
        }
        catch (DashManifestStaleException ex)
        {
            return new ParsedException(2, 1, -100553, t);
        }
        catch (Throwable ex)
        {
            return null;
        }
    }
}
