/*
 * Turns recognized speech into spoken answers about the heat pump state held in a LuxData, and
 * into mode or heating change requests that subclasses carry out. listen lowercases the input and
 * tests resource phrase arrays in a fixed order. The first match speaks a reply through
 * TextToSpeech and, for mode or heating commands, calls the matching abstract change method with a
 * CHANGE_TYPE code. The subclass later reports the outcome through onChangeResult using that same
 * code. setLuxData must be called before any state or heating command, and nothing is spoken until
 * onInit has set the engine's language.
 */
package com.valdatix.gc;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;

import java.util.HashMap;
import java.util.Locale;

public abstract class Speaker implements TextToSpeech.OnInitListener {

    /**
     * Codes passed to the abstract change methods and received back in onChangeResult; only
     * bathing and normal get a spoken result.
     */
    private static final int CHANGE_TYPE_NORMAL = 0;
    private static final int CHANGE_TYPE_BATHING = 1;
    private static final int CHANGE_TYPE_HEATING_REDUCE = 2;
    private static final int CHANGE_TYPE_HEATING_RAISE = 3;
    /**
     * Set only by onInit on success with a supported language; until then speakOut only logs the
     * text.
     */
    private boolean readyToSpeak = false;
    private LuxData luxData;
    private TextToSpeech tts;
    private Context ctx;
    private KVDB db;

    /**
     * Phrase arrays for command matching: a command matches when the input contains every entry of
     * its array.
     */
    private String[] arrState;
    private String[] arrWater;
    private String[] arrHeating;

    private String[] arrHeatingReduce;
    private String[] arrHeatingRaise;

    private String[] arrModeNormal1;
    private String[] arrModeNormal2;
    private String[] arrModeNormal3;

    private String[] arrModeBath;
    private String[] arrModeShower;

    /**
     * Names of operation modes, indexed directly by LuxData's heating and water mode numbers.
     */
    private String[] arrOperationModeHeating;
    private String[] arrOperationModeWater;

    /**
     * Speaker
     * 
     * @param ctx ctx
     */
    public Speaker(Context ctx) {
        this.ctx = ctx;
        db = KVDB.getInstance(ctx);
        tts = new TextToSpeech(ctx, this);

        arrState = ctx.getResources().getStringArray(R.array.speech_command_state);
        arrWater = ctx.getResources().getStringArray(R.array.speech_command_state_water);
        arrHeating = ctx.getResources().getStringArray(R.array.speech_command_state_heating);

        arrHeatingReduce = ctx.getResources().getStringArray(R.array.speech_command_heading_reduce);
        arrHeatingRaise = ctx.getResources().getStringArray(R.array.speech_command_heading_raise);

        arrModeNormal1 = ctx.getResources().getStringArray(R.array.speech_command_normal_mode_1);
        arrModeNormal2 = ctx.getResources().getStringArray(R.array.speech_command_normal_mode_2);
        arrModeNormal3 = ctx.getResources().getStringArray(R.array.speech_command_normal_mode_3);

        arrModeBath = ctx.getResources().getStringArray(R.array.speech_command_bathing_mode);
        arrModeShower = ctx.getResources().getStringArray(R.array.speech_command_shower_mode);

        arrOperationModeHeating = ctx.getResources().getStringArray(R.array.heating_mode);
        arrOperationModeWater = ctx.getResources().getStringArray(R.array.water_mode);
    }

    public abstract void changeToBathingMode(int from, float newTemp);
    public abstract void changeToNormalMode(int from, float newTemp);

    public abstract void changeToHeatingDiff(int from, float heatingDiffNew); // change heating diff, but keep mode

    public void setLuxData(LuxData luxData) {
        this.luxData = luxData;
    }

    /**
     * Listen to spoken words
     *
     * @param spoken spoken words
     * @return boolean is recognized
     */
    public boolean listen(String spoken) {
        boolean recognized = false;
        // Null or empty input returns false without speaking. Any other input that matches nothing
        // gets the don't-know reply and also returns false.
        if (spoken != null && !"".equalsIgnoreCase(spoken)) {
            // Lowercased because contains is case-sensitive; an array entry with capital letters
            // can never match.
            spoken = spoken.toLowerCase();

            // heating state
            if (checkArray(arrHeating, spoken)) {
                ttsHeating();
                recognized=true;
            } else

            // water state
            if (checkArray(arrWater, spoken)) {
                ttsWater();
                recognized=true;
            } else

            // mode bathing / shower
            if (checkArray(arrModeBath, spoken) || checkArray(arrModeShower, spoken)) {
                ttsBathing();
                recognized=true;
            } else

            // mode normal
            if (checkArray(arrModeNormal1, spoken) || checkArray(arrModeNormal2, spoken)
                || checkArray(arrModeNormal3, spoken)) {
                ttsNormal();
                recognized=true;
            } else

            // heating raise
            if (checkArray(arrHeatingRaise, spoken)) {
                // Voice raise and reduce always use a fixed step of 0.5 degrees.
                ttsHeatingRaise(0.5f);
                recognized=true;
            } else

            // heating reduce
            if (checkArray(arrHeatingReduce, spoken)) {
                ttsHeatingReduce(0.5f);
                recognized=true;
            } else

            // full state
            if (checkArray(arrState, spoken)) {
                // Speaks water first, then heating; both go onto the TTS queue in that order.
                ttsWater();
                ttsHeating();
                recognized=true;
            } else {
                // idk
                ttsIdk();
            }
        }

        return recognized;
    }

    private void ttsIdk() {
        speakOut(ctx.getResources().getString(R.string.tts_idk));
    }

    private void ttsHeatingReduce(float diff) {
        // Works from the current difference in luxData, so 1.0 minus 0.5 gives 0.5. The new value
        // is announced before the change is requested, so the reply does not wait for the result.
        float newDiff = luxData.getTempDiffHeating() - diff;
        String strDiff = getSpeakFloat(diff);
        String strNewDiff = getSpeakFloat(newDiff);
        speakOut(getStr(R.string.tts_heating_reduce, strDiff, strNewDiff));
        changeToHeatingDiff(CHANGE_TYPE_HEATING_REDUCE, newDiff);
    }

    private void ttsHeatingRaise(float diff) {
        float newDiff = luxData.getTempDiffHeating() + diff;
        String strDiff = getSpeakFloat(diff);
        String strNewDiff = getSpeakFloat(newDiff);
        speakOut(getStr(R.string.tts_heating_raise, strDiff, strNewDiff));
        changeToHeatingDiff(CHANGE_TYPE_HEATING_RAISE, newDiff);
    }

    private void ttsBathing() {
        // The bathing target comes from the settings in KVDB, not from luxData.
        speakOut(getStr(R.string.tts_mode_bathing_1, getSpeakFloat(db.getWaterTargetBathing())));
        changeToBathingMode(CHANGE_TYPE_BATHING, db.getWaterTargetBathing());
    }

    private void ttsNormal() {
        speakOut(getStr(R.string.tts_mode_normal_1, getSpeakFloat(db.getWaterTarget())));
        changeToNormalMode(CHANGE_TYPE_NORMAL, db.getWaterTarget());
    }

    private void ttsHeating() {

        StringBuilder sb = new StringBuilder();

        // Positive and negative differences use separate phrases. A negative value is read as its
        // absolute value, so -1.5 is spoken as 1.5 with the minus text, and zero uses the
        // no-change phrase.
        if (luxData.getTempDiffHeating() > 0) sb.append(getStr(R.string.tts_state_heating_change_plus,
                getSpeakFloat(luxData.getTempDiffHeating()),
                getSpeakFloat(luxData.getTempPostflowTarget())));
        else if (luxData.getTempDiffHeating() < 0) sb.append(getStr(R.string.tts_state_heating_change_minus,
                getSpeakFloat(Math.abs(luxData.getTempDiffHeating())),
                getSpeakFloat(luxData.getTempPostflowTarget())));
        else sb.append(getStr(R.string.tts_state_heating_nochange,
                getSpeakFloat(luxData.getTempPostflowTarget())));

        float threshold = luxData.getTempHeatingThreshold();
        float outdoorMedian = luxData.getTempOutdoorMedian();
        sb.append(getStr(R.string.tts_state_heating_threshold,
                getSpeakFloat(threshold), getSpeakFloat(outdoorMedian)));
        // Heating counts as on when the outdoor median is at or below the threshold, for example a
        // median of 14 with a threshold of 15.
        if (outdoorMedian <= threshold) {
            sb.append(getStr(R.string.tts_state_heating_threshold_on));
        } else {
            sb.append(getStr(R.string.tts_state_heating_threshold_off));
        }
        // The mode number from luxData is used directly as an array index, so it must lie within
        // the heating_mode array.
        sb.append(getStr(R.string.tts_operation_mode, arrOperationModeHeating[luxData.getModeHeating()]));

        speakOut(sb.toString());
    }

    private void ttsWater() {
        speakOut(getStr(R.string.tts_state_water,
                getSpeakFloat(luxData.getTempWaterNow()),
                getSpeakFloat(luxData.getTempWaterTarget())));

        // Two separate utterances; QUEUE_ADD in speakOut keeps them in order.
        speakOut(getStr(R.string.tts_operation_mode, arrOperationModeWater[luxData.getModeWater()]));
    }

    /**
     * Event if change is done
     *
     * @param change change
     * @param success ok?
     */
    public void onChangeResult(int change, boolean success) {
        // The heating raise and reduce codes pass both checks unmatched and produce no reply.
        if(CHANGE_TYPE_BATHING == change) {
            if (success) {
                speakOut(getStr(R.string.tts_mode_bathing_ok));
            } else {
                speakOut(getStr(R.string.tts_mode_bathing_nok));
            }
        }
        if(CHANGE_TYPE_NORMAL == change) {
            if (success) speakOut(getStr(R.string.tts_mode_normal_ok));
            else speakOut(getStr(R.string.tts_mode_normal_nok));
        }
    }

    /**
     * Returns true only if every entry occurs somewhere in the input, in any order; an empty array
     * matches any input.
     */
    private boolean checkArray(String[] arr, String spoken) {
        boolean found = true;
        for(String s : arr) {
            if(!spoken.contains(s)) {
                found = false;
                break;
            }
        }
        return found;
    }

    private String getStr(int resId, Object ... a) {
        // Formats the resource string with the given arguments in order.
        return ctx.getResources().getString(resId, a);
    }

    private String getSpeakFloat(float f) {
        // Gives whole-number text when the value rounds to a whole number at one decimal: 21.0
        // gives 210 tenths and "21", 20.96 also gives 210 and "21", while 21.5 gives 215 and the
        // float's own text "21.5".
        int tenths = Math.round(f * 10);
        return tenths%10 == 0 ? (Math.round(f)+"") : ""+f;
    }

    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Uses the device's default locale. On missing data or an unsupported language
            // readyToSpeak stays false and the speaker stays silent.
            int result = tts.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                readyToSpeak = true;
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    @SuppressWarnings("deprecation")
    private void speakOut(String txt) {
        Log.i("com.valdatix.gc", "speak: " + txt);
        if(readyToSpeak) {
            HashMap<String, String> params = new HashMap<>();
            // Plays on the music audio stream, and QUEUE_ADD appends to anything still being
            // spoken instead of cutting it off.
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            tts.speak(txt, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * Stop tts when it's destroyed
     */
    public void onDestroy() {
        // stop ends the current speech before shutdown releases the engine; the owner calls this
        // when it is destroyed.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }


}
