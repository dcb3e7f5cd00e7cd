/*
 * Computes a streaming quality score from a playback start record and a series of playback
 * updates, using coefficient sets taken either from a built-in table keyed by device type and
 * codec or from caller-supplied JSON. The constructor parses both inputs. Each addPlaybackUpdate
 * call stores buffering events and turns the update's audio and video fragments into per-second
 * quality values, which it merges into the bounded bitrateScores history. computeScore then pools
 * that history with time weights, discounts it by the buffering statistics, and reports both
 * values with a label naming the coefficient source. Coefficient sets are chosen per video second
 * and copied into static fields, so every instance and every later formula, including the audio
 * and pooling steps, reads whichever set was applied last.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeScore {

    /**
     * Built-in coefficient table, parsed again each time it is needed. Entries are looked up by
     * name: the upper-cased device type, an underscore, then H264 or H265, so only device types
     * that upper-case to TV or MOBILE find a set here. Its ignoreMultipleChunks value is never
     * read; the instance field keeps its own default.
     */
    private static String defaultCoefficients = "{\n" +
            "    \"ignoreMultipleChunks\": true,\n" +
            "    \"coefficients\": [\n" +
            "        {\n" +
            "            \"name\": \"TV_H265\",\n" +
            "            \"a1\": 4.964967,\n" +
            "            \"a2\": 16.4606,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0.62,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691,\n" +
            "            \"av4\": 0.068487,\n" +
            "            \"t1\": 0.006666,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.156498,\n" +
            "            \"t4\": 0.14318,\n" +
            "            \"t5\": 0.023864,\n" +
            "            \"v1\": 0.858438541,\n" +
            "            \"v2\": 354819.2048,\n" +
            "            \"v3\": 0.131578123,\n" +
            "            \"v4\": 7.42198E-05,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 392.8641586,\n" +
            "            \"v7\": 0.943014378,\n" +
            "            \"s1\": 11.3559,\n" +
            "            \"s2\": 6.140927,\n" +
            "            \"s3\": 3.93261\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"TV_H264\",\n" +
            "            \"a1\": 4.724164805,\n" +
            "            \"a2\": 61.37608151,\n" +
            "            \"a3\": 30.47440287,\n" +
            "            \"av1\": 0.620118656,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691245,\n" +
            "            \"av4\": 0.068487109,\n" +
            "            \"t1\": 0.0066662,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.1564978,\n" +
            "            \"t4\": 0.143179745,\n" +
            "            \"t5\": 0.023864156,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 11.35587219,\n" +
            "            \"s2\": 6.140927145,\n" +
            "            \"s3\": 3.932604945\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H265\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0,\n" +
            "            \"av2\": 0.116041212,\n" +
            "            \"av3\": 0.524354397,\n" +
            "            \"av4\": 0.092393128,\n" +
            "            \"t1\": 0.012981774,\n" +
            "            \"t2\": 4.54E-07,\n" +
            "            \"t3\": 0.100044202,\n" +
            "            \"t4\": 0.175197735,\n" +
            "            \"t5\": 0.022511979,\n" +
            "            \"v1\": 0.986848842,\n" +
            "            \"v2\": 115397.7115,\n" +
            "            \"v3\": 0.128419476,\n" +
            "            \"v4\": 5.79233E-05,\n" +
            "            \"v5\": 0.99697,\n" +
            "            \"v6\": 229.8988474,\n" +
            "            \"v7\": 1.490889043,\n" +
            "            \"s1\": 7.834389753,\n" +
            "            \"s2\": 2.33146759,\n" +
            "            \"s3\": 2.319135341\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H264\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 1.757568216,\n" +
            "            \"av2\": 0.00910769,\n" +
            "            \"av3\": 0.002708346,\n" +
            "            \"av4\": 0.133572238,\n" +
            "            \"t1\": 0.013031751,\n" +
            "            \"t2\": 2.18E-06,\n" +
            "            \"t3\": 0.10372705,\n" +
            "            \"t4\": 0.147889458,\n" +
            "            \"t5\": 0.024168639,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 9.963211795,\n" +
            "            \"s2\": 19.12417144,\n" +
            "            \"s3\": 7.850157023\n" +
            "        }\n" +
            "    ]\n" +
            "}";


    /**
     * Coefficients in effect for every formula. They are static, so all instances share them, and
     * applyCoefficients overwrites them whenever a video second finds a set. Until the first such
     * call they hold the same values as the MOBILE_H264 entry above. a1 to a3 drive the audio
     * quality formula.
     */
    private static Double coefficientA1 = 4.964967208;
    private static Double coefficientA2 = 16.46062;
    private static Double coefficientA3 = 2.08184;

    /**
     * Weights that combine one audio and one video quality value into a single per-second score in
     * addPlaybackUpdate.
     */
    private static Double coefficientAv1 = 1.757568216;
    private static Double coefficientAv2 = .00910769;
    private static Double coefficientAv3 = .002708346;
    private static Double coefficientAv4 = .133572238;

    /**
     * Time-pooling weights for computeScore: t1 to t3 shape omega, and t4 and t5 shape theta.
     */
    private static Double coefficientT1 = .013031751;
    private static Double coefficientT2 = .00000218;
    private static Double coefficientT3 = .103727050;
    private static Double coefficientT4 = .147889458;
    private static Double coefficientT5 = .024168639;

    /**
     * Divisors for the stall count, stall duration and stall gap decays in computeScore.
     */
    private static Double coefficientS1 = 9.963211795;
    private static Double coefficientS2 = 19.12417144;
    private static Double coefficientS3 = 7.850157023;

    /**
     * v1 to v7 feed the video quality formula in addPlaybackUpdate.
     */
    private static Double coefficientV1 = 1.812315483;
    private static Double coefficientV2 = 76116.65202;
    private static Double coefficientV3 = .11336997;
    private static Double coefficientV4 = .000153714;

    private static Double coefficientV5 = .996968341;
    private static Double coefficientV6 = 536.4631641;
    private static Double coefficientV7 = .146881062;

    /**
     * Codec and resolution of the last fragment that missed the cache in selectCoefficients. codec
     * also appears in the score label, and computeScore resets it to H264 when no scores exist.
     */
    private String codec;
    private String resolution;
    /**
     * Set returned by the last successful lookup; a lookup that finds nothing leaves it unchanged.
     */
    private JsonObject cachedCoefficients;
    /**
     * Replaced in the constructor by the start record's device type. It is upper-cased to build
     * default set names but shown as given in the score label.
     */
    private String deviceType = "MOBILE";

    /**
     * Keys that every custom coefficient entry must carry as numbers; if one is missing,
     * parseCoefficients rejects the whole custom set.
     */
    private String[] coefficientKeys = {
            "a1", "a2", "a3",
            "v1", "v2", "v3", "v4", "v5", "v6", "v7",
            "av1", "av2", "av3", "av4",
            "t1", "t2", "t3", "t4", "t5",
            "s1", "s2", "s3"};

    /**
     * Parallel lists: entry i of bufferingTimes is when the stall of bufferingDurations entry i
     * happened. The first entry is the startup time from the start record.
     */
    private ArrayList<Long> bufferingDurations = new ArrayList();
    private ArrayList<Integer> bufferingTimes = new ArrayList();

    /**
     * Track ids from the start record. A fragment from any other track makes addPlaybackUpdate
     * give up on the whole update.
     */
    private long audioTrackId = 0;
    private long videoTrackId = 0;


    /**
     * Results of the last computeScore call. pooledScore keeps its previous value when a pooling
     * pass sums to zero.
     */
    private Double pooledScore = 0.0;
    private Double finalScore = 0.0;
    private ArrayList<Double> pendingValuesA = new ArrayList<>();
    private ArrayList<Double> pendingValuesB = new ArrayList<>();


    /**
     * True only while a parsed custom set is in use; it turns false for good once a lookup falls
     * back to defaults.
     */
    private boolean customCoefficientsActive = false;
    /**
     * Records that a custom set was given but rejected or abandoned; its only effect is to add
     * INVALID to the label.
     */
    private boolean invalidCoefficients = false;
    /**
     * Set when a fragment misses the cache after an earlier lookup; the label then reads MIXED
     * instead of naming a codec.
     */
    private boolean mixedCodecs = false;

    /**
     * When true, a fragment that starts at or before the last kept fragment of its track replaces
     * the kept ones. A custom set's boolean value overrides it, even if that set's entries are
     * later rejected.
     */
    private boolean ignoreMultipleChunks = true;

    private Gson gson = new Gson();

    private PlaybackStarted playbackStarted;
    /**
     * Per-second combined audio-video scores across all updates, capped at 36000 entries with the
     * oldest dropped first.
     */
    private List<Double> bitrateScores;
    /**
     * The custom set when valid, otherwise the parsed built-in table.
     */
    private JsonObject activeCoefficients;
    /**
     * Recomputed from the buffering lists at each computeScore call.
     */
    private int totalBufferingDuration;
    private int bufferingCount;
    private Double averageStallGap;

    /**
     * True until an update finds tracks in the start record; that update records the track ids and
     * the startup stall.
     */
    private boolean firstUpdate;


    public QoeScore(JSONObject playbackStartedJson, String customCoefficientsJson) {

        playbackStarted = gson.fromJson(playbackStartedJson.toString(), PlaybackStarted.class);
        bitrateScores = new ArrayList<>();
        // Besides returning the source, parseCoefficients sets customCoefficientsActive and
        // invalidCoefficients, and possibly ignoreMultipleChunks.
        activeCoefficients = parseCoefficients(customCoefficientsJson);
        // The start record must carry device info, since its device type is read here without a
        // check.
        deviceType = playbackStarted.getDeviceInfo().getDeviceType();
        totalBufferingDuration = 0;
        bufferingCount = 0;
        averageStallGap = 0.0;
        firstUpdate = true;
    }

    /**
     * Returns the coefficient set for one video fragment, or null when none matches, and updates
     * the cache, codec, resolution and label flags. Example: with no custom set, device type tv
     * and codec hvc1.1.6, the name sought is TV_H265; a next fragment with the same codec gets the
     * cached set whatever its resolution.
     */
    private JsonObject selectCoefficients(Fragment fragment) {

        String fragmentCodec = fragment.codec;
        String fragmentResolution = fragment.width + "x" + fragment.height;

        // Codec strings starting with hvc or hev count as H265, and avc counts as H264. With no
        // active custom set, any other codec is also treated as H264; with one, an unrecognized
        // codec string stays as given.
        if (fragmentCodec.startsWith("hvc") || fragmentCodec.startsWith("hev") || fragmentCodec.startsWith("hevc")) {
            fragmentCodec = "H265";
        } else if (fragmentCodec.startsWith("avc") || !customCoefficientsActive) {
            fragmentCodec = "H264";
        }

        // Reuse the last selection when nothing relevant changed: custom sets are keyed by codec
        // and resolution, defaults by codec only. codec and resolution hold the last searched
        // fragment's values, so every fragment differing from them repeats the search.
        if (cachedCoefficients != null && ((customCoefficientsActive && fragmentCodec.equals(codec) && fragmentResolution.equals(resolution))
                || (!customCoefficientsActive && fragmentCodec.equals(codec)))) {
            return cachedCoefficients;
        }

        // A cache miss after an earlier successful lookup means the chosen set changed, so the
        // label becomes MIXED.
        if (cachedCoefficients != null)
            mixedCodecs = true;
        codec = fragmentCodec;

        // With a custom set, any miss after an earlier search counts as mixing, since custom sets
        // can differ by resolution alone.
        if (resolution != null) {
            if (customCoefficientsActive)
                mixedCodecs = true;
        }
        resolution = fragmentResolution;

        JsonArray coefficients = activeCoefficients.getAsJsonArray("coefficients");

        if (customCoefficientsActive) {
            List<JsonObject> candidateCoefficients = new ArrayList<>();

            for (JsonElement coefficient : coefficients) {
                if (coefficient.getAsJsonObject().get("codec") == null) {
                    // stop at the first entry without a codec
                    break;
                }
                // The entries' codecs are upper-cased before comparing, so a custom codec h265
                // matches a fragment normalized to H265.
                if (fragmentCodec.equals(coefficient.getAsJsonObject().get("codec").getAsString().toUpperCase(Locale.ROOT))) {
                    candidateCoefficients.add(coefficient.getAsJsonObject());
                }
            }

            // A single entry for the codec is used whatever its resolution.
            if (candidateCoefficients.size() == 1) {
                cachedCoefficients = candidateCoefficients.get(0);
                return candidateCoefficients.get(0);
            }

            // With several entries for the codec, the one whose resolution string equals the
            // fragment's width x height, such as 1280x720, wins. With no candidates this loop does
            // nothing and the fallback follows.
            for (JsonObject candidateCoefficient : candidateCoefficients) {
                if (candidateCoefficient.getAsJsonObject().get("resolution") == null) {
                    // stop at the first entry without a resolution
                    break;
                }
                if (candidateCoefficient.get("resolution").getAsString().equals(fragmentResolution)) {
                    cachedCoefficients = candidateCoefficient;
                    return candidateCoefficient;
                }
            }

            // fall back to default
            String desiredCoefficients = deviceType.toUpperCase(Locale.ROOT) + "_" + fragmentCodec;
            JsonArray defaultCoefficientsArray = new JsonParser().parse(defaultCoefficients).getAsJsonObject().getAsJsonArray("coefficients");
            // The fallback is permanent: the custom set stays in activeCoefficients, but
            // customCoefficientsActive is now false, so later fragments take the default branch
            // and the label reads INVALID.
            invalidCoefficients = true;
            customCoefficientsActive = false;

            for (JsonElement coefficient : defaultCoefficientsArray) {
                if (desiredCoefficients.equals(coefficient.getAsJsonObject().get("name").getAsString())) {
                    cachedCoefficients = coefficient.getAsJsonObject();
                    return coefficient.getAsJsonObject();
                }
            }
        } else {
            // Device types other than TV or MOBILE, or codecs left unnormalized, find no entry
            // here.
            String desiredCoefficients = deviceType.toUpperCase(Locale.ROOT) + "_" + fragmentCodec;
            JsonArray defaultCoefficientsArray = new JsonParser().parse(defaultCoefficients).getAsJsonObject().getAsJsonArray("coefficients");

            for (JsonElement coefficient : defaultCoefficientsArray) {
                if (desiredCoefficients.equals(coefficient.getAsJsonObject().get("name").getAsString())) {
                    cachedCoefficients = coefficient.getAsJsonObject();
                    return coefficient.getAsJsonObject();
                }
            }
        }


        // Reached only when no entry matched. cachedCoefficients keeps the earlier set while codec
        // and resolution already hold this fragment's values, so a next fragment with the same
        // codec gets that earlier set from the cache, if one exists.
        return null;
    }

    /**
     * Returns the coefficient source and sets the custom and invalid flags. Null yields the
     * built-in table. A custom string is used only if it parses to an object with a boolean
     * ignoreMultipleChunks, a non-empty coefficients array, and every key of coefficientKeys as a
     * number in each entry; otherwise the built-in table is returned with invalidCoefficients set.
     */
    private JsonObject parseCoefficients(String customCoefficients) {
        if (customCoefficients == null) {
            invalidCoefficients = false;
            customCoefficientsActive = false;
            return new JsonParser().parse(defaultCoefficients).getAsJsonObject();
        } else {
            JsonObject customCoefficientsJson;

            try {
                customCoefficientsJson = new JsonParser().parse(customCoefficients).getAsJsonObject();
                JsonElement ignoreElement = customCoefficientsJson.get("ignoreMultipleChunks");
                if (ignoreElement == null || !ignoreElement.getAsJsonPrimitive().isBoolean()) {
                    MediaLog.error(QoeScore.class.getName(), "Parameter [ignore_multiple_chunks] in the customized Coefficient is wrong.");
                    invalidCoefficients = true;
                    customCoefficientsActive = false;
                    return new JsonParser().parse(defaultCoefficients).getAsJsonObject();
                }

                // Taken before the entries are checked, so it stays in force even if the entries
                // are then rejected.
                this.ignoreMultipleChunks = ignoreElement.getAsBoolean();

                JsonArray coefficients = customCoefficientsJson.getAsJsonArray("coefficients");

                if (coefficients == null || coefficients.size() == 0) {
                    MediaLog.error(QoeScore.class.getName(), "Customized Coefficient is wrong.");
                    invalidCoefficients = true;
                    customCoefficientsActive = false;
                    return new JsonParser().parse(defaultCoefficients).getAsJsonObject();
                }

                for (JsonElement coefficient : coefficients) {
                    for (String key : coefficientKeys) {
                        JsonElement elementResult = coefficient.getAsJsonObject().get(key);
                        // getAsJsonPrimitive throws IllegalStateException for objects, arrays and
                        // JSON null, and the catch below turns that into the same fallback.
                        if (elementResult == null || !elementResult.getAsJsonPrimitive().isNumber()) {
                            MediaLog.error(QoeScore.class.getName(), "Parameter " + key + " in the customized Coefficient is wrong.");
                            invalidCoefficients = true;
                            customCoefficientsActive = false;
                            return new JsonParser().parse(defaultCoefficients).getAsJsonObject();
                        }
                    }
                }



            } catch (JsonParseException | IllegalStateException e) {
                MediaLog.error(QoeScore.class.getName(), "the format of customized coefficient is wrong.");
                e.printStackTrace();
                invalidCoefficients = true;
                customCoefficientsActive = false;
                return new JsonParser().parse(defaultCoefficients).getAsJsonObject();
            }


            customCoefficientsActive = true;
            return customCoefficientsJson;
        }
    }

    /**
     * Returns the first fragment whose start and end, each integer-divided by 1000, enclose
     * timestamp inclusively, or null. Example: fragments 0 to 2000 and 2000 to 4000 both cover 2,
     * and the one earlier in the list is returned.
     */
    private Fragment findFragmentAt(List<Fragment> fragments, int timestamp) {
        for (Fragment f : fragments) {
            if (f.startTime / 1000 <= timestamp && timestamp <= (f.startTime + f.duration) / 1000) {
                return f;
            }
        }
        return null;
    }

    /**
     * Copies every key of a set into the static coefficients; a null set leaves the previous
     * values in force. parseCoefficients guarantees all keys in a custom set, and the built-in
     * entries carry them too.
     */
    private void applyCoefficients(JsonObject coefficients) {

        if (coefficients != null) {
            coefficientA1 = coefficients.get("a1").getAsDouble();
            coefficientA2 = coefficients.get("a2").getAsDouble();
            coefficientA3 = coefficients.get("a3").getAsDouble();

            coefficientAv1 = coefficients.get("av1").getAsDouble();
            coefficientAv2 = coefficients.get("av2").getAsDouble();
            coefficientAv3 = coefficients.get("av3").getAsDouble();
            coefficientAv4 = coefficients.get("av4").getAsDouble();

            coefficientT1 = coefficients.get("t1").getAsDouble();
            coefficientT2 = coefficients.get("t2").getAsDouble();
            coefficientT3 = coefficients.get("t3").getAsDouble();
            coefficientT4 = coefficients.get("t4").getAsDouble();
            coefficientT5 = coefficients.get("t5").getAsDouble();

            coefficientS1 = coefficients.get("s1").getAsDouble();
            coefficientS2 = coefficients.get("s2").getAsDouble();
            coefficientS3 = coefficients.get("s3").getAsDouble();

            coefficientV1 = coefficients.get("v1").getAsDouble();
            coefficientV2 = coefficients.get("v2").getAsDouble();
            coefficientV3 = coefficients.get("v3").getAsDouble();
            coefficientV4 = coefficients.get("v4").getAsDouble();
            coefficientV5 = coefficients.get("v5").getAsDouble();
            coefficientV6 = coefficients.get("v6").getAsDouble();
            coefficientV7 = coefficients.get("v7").getAsDouble();

        }
    }

    /**
     * Builds the score from every buffering event and bitrateScores entry collected so far without
     * clearing them. The formulas read whichever static coefficients were applied last.
     */
    public JSONObject computeScore() {

        bufferingCount = 0;
        totalBufferingDuration = 0;
        averageStallGap = 0.0;
        // A stall whose time differs by 1 or less from the previous one, including out-of-order
        // times, is not counted and its gap is removed, though its duration still adds to the
        // total. Example: times 0, 10, 11, 30 with durations 500, 200, 300, 400 give count 3,
        // total 1400 and gaps 10 + 19.
        for (int i = 0; i < bufferingDurations.size(); i++) {
            bufferingCount++;
            totalBufferingDuration += bufferingDurations.get(i);
            if (bufferingDurations.size() > 1 && i > 0) {
                averageStallGap += (bufferingTimes.get(i) - bufferingTimes.get(i - 1));
                if (bufferingTimes.get(i) - bufferingTimes.get(i - 1) <= 1) {
                    bufferingCount--;
                    averageStallGap -= (bufferingTimes.get(i) - bufferingTimes.get(i - 1));
                }
            }
        }

        // The gap sum is divided by the number of gaps between counted stalls, so the example
        // gives 29 / 2 = 14.5. With one stall or none, it stays 0.
        if (bufferingCount > 1) {
            averageStallGap = averageStallGap / (Double.valueOf(bufferingCount) - 1);
        }


        int frameSize = bitrateScores.size();
        Double sumA = 0.0;
        Double sumB = 0.0;

        // Time pooling: each score k of N gets weight omega·theta. omega rises with position when
        // t2 and t3 are positive, as in the built-in sets, so later seconds count more. theta
        // falls as the score grows when t5 is positive.
        for (int k = 0; k < frameSize; k++) {
            Double omega = coefficientT1 + (coefficientT2 * Math.exp(Double.valueOf(k + 1) / Double.valueOf(frameSize) / coefficientT3));
            Double theta = coefficientT4 - (coefficientT5 * bitrateScores.get(k));

            sumA += (omega * theta * bitrateScores.get(k));
            sumB += (omega * theta);
        }

        // If either sum is zero, pooledScore keeps the value from the previous call, which starts
        // as 0.0.
        if (sumA != 0 && sumB != 0)
            pooledScore = sumA / sumB;

        if (frameSize > 0) {
            // For positive s-coefficients each decay lies in (0, 1] and equals 1 when its input is
            // 0, so with no stalls the final score equals the pooled score, and stalls pull it
            // toward 1. Example: pooled 4, one counted stall, s1 9.963 and no duration or gap give
            // delta ≈ 0.905 and a final score of about 3.71.
            Double delta = Math.exp(-Double.valueOf(bufferingCount / coefficientS1));
            // gamma uses the stall duration divided by 1000 per score, and alpha the average gap
            // per score, each divided by its s-coefficient.
            Double gamma = Math.exp(-(Double.valueOf(totalBufferingDuration / 1000.0) / frameSize) / coefficientS2);
            Double alpha = Math.exp(-(Double.valueOf(averageStallGap / frameSize)) / coefficientS3);
            finalScore = (pooledScore - 1) * delta * gamma * alpha + 1;
        } else {
            // With no scores both values are 0.0, and a label that is neither custom nor mixed
            // names H264.
            codec = "H264";
            pooledScore = 0.0;
            finalScore = 0.0;
        }


        JSONObject object = new JSONObject();
        try {
            // Label examples: CUSTOM, TV_H265, INVALID MOBILE MIXED. The device type appears
            // exactly as the start record gave it.
            String codecDescription = this.customCoefficientsActive ? "CUSTOM" :
                    (this.invalidCoefficients ? "INVALID " : "") + this.deviceType +
                            (this.mixedCodecs ? " MIXED" : "_" + this.codec);
            object.put("coefficientUsed", codecDescription);
            object.put("O35", pooledScore);
            object.put("O46", finalScore);
        } catch (JSONException e) {
            // The error is only logged, and the object is returned with whatever keys were already
            // put.
            MediaLog.error("QoeScore", "json Object error: " + e);
        }

        return object;
    }


    /**
     * Returns false, having added no score, when the start record lacks tracks, a fragment belongs
     * to neither known track, or the update has no audio or no video fragment. Buffering events of
     * the update, and on a first call the track ids and startup stall, may already be stored by
     * then.
     */
    public boolean addPlaybackUpdate(JSONObject json) {

        ArrayList<Long> aIndexList = new ArrayList<>();
        ArrayList<Long> aStartTimeList = new ArrayList<>();
        ArrayList<Integer> aBitrateList = new ArrayList<>();
        ArrayList<Long> aDurationList = new ArrayList<>();

        ArrayList<Long> vIndexList = new ArrayList<>();
        ArrayList<Long> vStartTimeList = new ArrayList<>();
        ArrayList<Integer> vBitrateList = new ArrayList<>();
        ArrayList<Long> vDurationList = new ArrayList<>();

        ArrayList<Integer> vPxList = new ArrayList<>();
        ArrayList<Integer> vFpsList = new ArrayList<>();

        ArrayList<Double> aQualityList = new ArrayList<>();
        ArrayList<Double> vQualityList = new ArrayList<>();

        List<Fragment> fragments = new ArrayList<>();

        if (this.playbackStarted == null)
            return false;

        // getBufferings and getFragments must return lists, since they are iterated without a null
        // check.
        PlaybackUpdated playbackUpdate = gson.fromJson(json.toString(), PlaybackUpdated.class);

        if (firstUpdate) {

            // Without tracks firstUpdate stays true, so a later update retries this setup.
            if (this.playbackStarted.getTracks() == null)
                return false;

            // If several tracks share a type, the last one listed is used.
            for (Track track : this.playbackStarted.getTracks()) {
                if ("audio".equals(track.type)) {
                    audioTrackId = track.id;
                } else if ("video".equals(track.type)) {
                    videoTrackId = track.id;
                }
            }

            // The startup time is stored as the first stall, at the start record's timestamp, so
            // computeScore counts it with the other stalls.
            if (Long.valueOf(this.playbackStarted.getStartupTime()) != null) {
                bufferingTimes.add((int) this.playbackStarted.getTimestamp());
                bufferingDurations.add(Long.valueOf(this.playbackStarted.getStartupTime()));
            }
            firstUpdate = false;
        }

        // Stall times are truncated to int.
        for (BufferingInfo bufferingInfo : playbackUpdate.getBufferings()) {
            bufferingTimes.add((int) bufferingInfo.currentTime);
            bufferingDurations.add(Long.valueOf(bufferingInfo.duration));
        }

        // The lists are local, so repeat removal and per-second expansion only see this update's
        // fragments.
        for (final Fragment fragment : playbackUpdate.getFragments()) {

            if (audioTrackId == fragment.trackId) {
                if (this.ignoreMultipleChunks) {
                    // Pops kept entries from the end while their start is at or after the new
                    // fragment's start. Example: kept starts 0, 2000, 4000 and a new fragment at
                    // 2000 leave 0, then the new 2000 is appended.
                    while (aStartTimeList.size() > 0) {
                        if (aStartTimeList.get(aStartTimeList.size() - 1) >= fragment.startTime) {
                            aIndexList.remove(aIndexList.size() - 1);
                            aStartTimeList.remove(aStartTimeList.size() - 1);
                            aBitrateList.remove(aBitrateList.size() - 1);
                            aDurationList.remove(aDurationList.size() - 1);
                        } else {
                            break;
                        }
                    }
                }

                aIndexList.add(Long.valueOf(fragment.index));
                aStartTimeList.add(Long.valueOf(fragment.startTime));
                aBitrateList.add(fragment.bitrate);
                aDurationList.add(Long.valueOf(fragment.duration));
            } else if (videoTrackId == fragment.trackId) {
                if (this.ignoreMultipleChunks) {
                    while (vStartTimeList.size() > 0) {
                        if (vStartTimeList.get(vStartTimeList.size() - 1) >= fragment.startTime) {
                            vIndexList.remove(vIndexList.size() - 1);
                            vStartTimeList.remove(vStartTimeList.size() - 1);
                            vBitrateList.remove(vBitrateList.size() - 1);
                            vDurationList.remove(vDurationList.size() - 1);
                            vPxList.remove(vPxList.size() - 1);
                            vFpsList.remove(vFpsList.size() - 1);
                        } else {
                            break;
                        }
                    }
                }

                vIndexList.add(Long.valueOf(fragment.index));
                vStartTimeList.add(Long.valueOf(fragment.startTime));
                vBitrateList.add(fragment.bitrate);
                vDurationList.add(Long.valueOf(fragment.duration));

                // Only video fragments go in this list, which findFragmentAt searches; the repeat
                // removal above does not touch it.
                fragments.add(fragment);

                // A negative height gives a fixed pixel count instead, and the frame rate is
                // always taken as 30.
                if (fragment.height >= 0) {
                    vPxList.add(fragment.height * fragment.width);
                } else {
                    vPxList.add((int) 2073600);

                }
                vFpsList.add((int) 30);

            } else {
                // A fragment from an unknown track ends the whole update.
                System.out.println("xxx" + fragment.bitrate + "," + fragment.startTime + "," + fragment.duration + ";");
                return false;
            }
        }

        // Both tracks are needed, since scores pair audio values with video values.
        if (aStartTimeList.size() == 0 || vStartTimeList.size() == 0) {
            return false;
        }

        // Each audio fragment yields one value per whole second it spans. Example: start 4000 and
        // duration 2000 give an end of 6001 / 1000 = 6, exclusive, so seconds 4 and 5 and two
        // values.
        for (int i = 0; i < aStartTimeList.size(); ++i) {
            int startSegment = (int) (aStartTimeList.get(i) / 1000);
            int endSegment = (int) ((aStartTimeList.get(i) + aDurationList.get(i) + 1.00000000001) / 1000);

            for (int segmentIndex = startSegment; segmentIndex < endSegment; ++segmentIndex) {
                double audioBR = (double) aBitrateList.get(i) / 1000.0;
                // For positive a3, audio quality runs from 1 at zero bitrate toward a1 at high
                // bitrate, reaching (a1 + 1) / 2 when bitrate / 1000 equals a2. It uses the static
                // coefficients left by the last applyCoefficients call, since this loop runs
                // before the video loop selects a set for this update.
                double quality = coefficientA1 + (1 - coefficientA1) / (1 + Math.pow(audioBR / coefficientA2, coefficientA3));
                aQualityList.add(quality);
            }
        }


        for (int i = 0; i < vStartTimeList.size(); ++i) {

            // The video start adds 1 before dividing, so a start of 3999 begins at second 4, while
            // the same audio start begins at second 3.
            int startSegment = (int) ((vStartTimeList.get(i) + 1) / 1000);
            int endSegment = (int) ((vStartTimeList.get(i) + vDurationList.get(i) + 1.00000000001) / 1000);

            for (int segmentIndex = startSegment; segmentIndex < endSegment; ++segmentIndex) {
                // Coefficients come from the fragment covering this second, which may not be entry
                // i. If none is found, the previous static set stays.
                Fragment f = findFragmentAt(fragments, segmentIndex);
                JsonObject libraryCoefficients = null;
                if (f != null) {
                    libraryCoefficients = selectCoefficients(f);
                }
                applyCoefficients(libraryCoefficients);

                // video quality from resolution, frame rate and bitrate
                Double livePX = Double.valueOf(vPxList.get(i));
                Double liveFPS = Double.valueOf(vFpsList.get(i));
                // fpsMod is the value video quality approaches at high bitrate. With the frame
                // rate fixed at 30, it grows with pixel count, and for zero pixels it is 1.
                Double fpsMod = 4.0 * livePX * (1.0 - Math.exp(-coefficientV3 * liveFPS));
                fpsMod = fpsMod / (coefficientV2 + livePX) + 1.0;

                // fpsZero scales the bitrate. For zero pixels its divisor is 0, the result is
                // infinite, the size becomes 0 and the video value comes out as 1.
                Double fpsZero = (coefficientV4 * livePX + coefficientV6 * Math.log10(coefficientV7 * liveFPS + 1.0)) / (1.0 - Math.exp(-coefficientV5 * livePX));
                Double streamingSize = Double.valueOf(vBitrateList.get(i)) / 1000 / fpsZero;
                Double qualityLevel = 1 + Math.pow(streamingSize, coefficientV1);
                // The value runs from 1 at zero bitrate toward fpsMod as bitrate grows.
                Double videoQ = fpsMod + (1.0 - fpsMod) / qualityLevel;
                vQualityList.add(videoQ);
            }
        }


        int tempLength = 0;
        if (aQualityList.size() > vQualityList.size()) {
            tempLength = vQualityList.size();
        } else {
            tempLength = aQualityList.size();
        }
        // Audio and video values are paired by list position, not by second number, up to the
        // shorter list; pairs with a non-positive value are skipped.
        for (int j = 0; j < tempLength; ++j) {
            if (aQualityList.get(j) > 0 && vQualityList.get(j) > 0) {
                // Combined score av1 + av2·a + av3·v + av4·a·v, using the static set left by the
                // last video second.
                Double avScore = coefficientAv1 + (coefficientAv2 * aQualityList.get(j)) + (coefficientAv3 * vQualityList.get(j)) + (coefficientAv4 * aQualityList.get(j) * vQualityList.get(j));

                // Once 36000 scores are held, each new one drops the oldest, so computeScore pools
                // only the most recent ones.
                if (bitrateScores.size() < 36000) {
                    bitrateScores.add(avScore);
                } else {
                    bitrateScores.remove(0);
                    bitrateScores.add(avScore);
                }
            }
        }

        return true;
    }
}
