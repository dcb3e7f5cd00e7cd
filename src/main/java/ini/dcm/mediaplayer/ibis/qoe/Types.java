package ini.dcm.mediaplayer.ibis.qoe;

/** The enumerations of the QoE reports and their JSON strings. */
public class Types
{
    public enum MediaType { video, audio, text, unknown }

    /** A leading underscore only makes a name that starts with a digit legal; it is not written. */
    public enum NetworkType { _2G, _3G, LTE, _5G, WiFi, ethernet, unknown }

    public enum PlayerStatusType { success, failure }

    public static String toJsonValue(Enum<?> value)
    {
        if (value == null)
            return null;
        String name = value.name();
        return name.startsWith("_") ? name.substring(1) : name;
    }
}
