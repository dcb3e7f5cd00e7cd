/*
 * Holds the operator name with its MCC and MNC codes as strings, keeping leading zeros, and writes
 * them under name, mcc and mnc.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** The mobile operator: its name and the MCC and MNC codes. */
public class Carrier implements JsonConvertible
{
    final String name;
    final String mcc;
    final String mnc;

    public Carrier(String name, String mcc, String mnc)
    {
        this.name = name;
        this.mcc  = mcc;
        this.mnc  = mnc;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // A null field is dropped from the JSON rather than written as null.
        return (new JSONObject())
                .put("name", this.name)
                .put("mcc", this.mcc)
                .put("mnc", this.mnc);
    }
}
