/*
 * Exposes a single fixed revision string as a public constant.
 */
package ini.dcm.mediaplayer;

public class Version
{
    public final static String REVISION = "0a61cecf015fea87a97a25273db24bd7fc95964c Tue, 16 Jul 2024 16:27:41 +0900";
}
