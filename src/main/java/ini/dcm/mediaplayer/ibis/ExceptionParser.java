package ini.dcm.mediaplayer.ibis;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Runs registered parsers in insertion order. If none recognises the throwable, it falls back to a
 * type-based mapping, then may defer to the throwable's cause.
 */
public class ExceptionParser {

    public static class ParsedException {

        public final int type;
        public final int category;
        public final int errorCode;
        public final Throwable cause;

        /**
         * Argument order is category then type, which differs from the field order.
         */
        public ParsedException(int category, int type, int errorCode, Throwable cause) {
            this.type = type;
            this.category = category;
            this.errorCode = errorCode;
            this.cause = cause;
        }

    }

    public interface Parser {
        ParsedException parse(Throwable throwable);
    }

    private static final Object LOCK = new Object();
    private static ArrayList<Parser> parsers = new ArrayList<>();

    public static ParsedException parseException(Throwable throwable) {
        ParsedException retExceptionInfo = null;
        try {
            ParsedException exceptionInfo = null;
            synchronized (LOCK) {
                for (Parser parser: parsers) {
                    exceptionInfo = parser.parse(throwable);
                    if (exceptionInfo != null) { break; }
                }
            }
            if (exceptionInfo == null) {
                // Rethrows so the catch clauses below can map common JDK exception types. Those
                // clauses are ordered from specific to general.
                throw throwable;
            }

            int category = exceptionInfo.category;
            int type = exceptionInfo.type;
            int errorCode = exceptionInfo.errorCode;
            throwable = exceptionInfo.cause;

            retExceptionInfo = new ParsedException(category, type, errorCode, throwable);
        } catch (MalformedURLException ex) {
            retExceptionInfo = new ParsedException(2, 1, -1007, throwable);
        } catch (IllegalStateException ex) {
            retExceptionInfo = new ParsedException(1, 1, -38, throwable);
        } catch (UnknownHostException ex) {
            retExceptionInfo = new ParsedException(2, 1, -1002, throwable);
        } catch (IOException ex) {
            retExceptionInfo = new ParsedException(1, 1, -1004, throwable);
        } catch (IndexOutOfBoundsException ex) {
            retExceptionInfo = new ParsedException(2, 1, -100874, throwable);
        } catch (RuntimeException unknown) {
            retExceptionInfo = new ParsedException(0, 1, Integer.MIN_VALUE, throwable);
        } catch (Throwable unknown) {
            MediaLog.debug("ExceptionParser", "unregistered exception: " + unknown.toString());
            retExceptionInfo = new ParsedException(0, 1, Integer.MIN_VALUE, throwable);
        }

        // a cause with a higher category takes precedence
        if (retExceptionInfo.category != 3) {
            if (throwable.getCause() != null) {
                ParsedException exceptionInfo = parseException(throwable.getCause());
                if (retExceptionInfo.category < exceptionInfo.category) {
                    retExceptionInfo = exceptionInfo;
                }
            }
        }
        return retExceptionInfo;
    }

    /**
     * The same parser instance is registered only once, compared by identity.
     */
    public static void addParser(Parser parser) {
        synchronized (LOCK) {
            for (Parser p: parsers) {
                if (p == parser) return;
            }
            parsers.add(parser);
        }
    }

}
