/*
 * Tests voice control in two ways. End-to-end tests start the controller, open MainActivity and
 * press the listen button. They answer the recognizer request through Robolectric, then check what
 * the text-to-speech engine spoke and what reached the controller's conf array. The other tests
 * build a Speaker whose three change methods only record into changes, feed it LuxData directly,
 * and check the wording and which command a phrase picks. engine() has to run after the activity
 * or Speaker has created its TextToSpeech, because it takes the latest instance.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SpeechTest extends AppTest {

    @Before
    public void voice() {
        // Marks the default locale as available in the shadow engine, so code that checks or sets
        // that language finds it supported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    /** The engine reports that it is ready, as Android does after creating it. */
    private ShadowTextToSpeech engine() {
        // Takes the most recently created engine, so this only finds the right one once the code
        // under test has built it.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the init listener by hand with SUCCESS; spoken text is only checked after this
        // point.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The listen button is pressed and the recognizer that it starts answers with the phrase. */
    private void listen(MainActivity activity, String phrase) {
        click(activity.getWindow().getDecorView(), R.string.main_listen);
        // The next activity started for a result must be the speech-recognition request; its
        // intent is reused below so the reply matches that request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // The recognizer's candidates travel as a string ArrayList under EXTRA_RESULTS; here there
        // is exactly one candidate, the phrase.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(phrase)));
        // Delivers the reply with RESULT_OK to the activity as the result of the captured request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void listenSpeaksTheWaterStateAndSetsBathMode() throws Exception {
        startController();
        // The bathing target is set to 52 before launch; after the bath command conf[2] reads 520,
        // so the controller holds tenths of a degree.
        KVDB.getInstance(app).setWaterTargetBathing(52f);
        MainActivity activity = launchRead();
        ShadowTextToSpeech tts = engine();
        listen(activity, "How is the water?");
        // The status answer comes as two utterances, and 47.2 and 48 are the controller's
        // readings, not the stored bathing target.
        assertEquals(Arrays.asList("The water is 47.2 degrees, the target is 48 degrees. ",
                "The operation mode is automatic. "), tts.getSpokenTextList());

        listen(activity, "Bath mode please");
        // The confirmation is awaited before conf is checked, so the asserts below run only once
        // the spoken reply has appeared.
        waitFor(() -> tts.getSpokenTextList().contains("Bath mode is on."));
        assertEquals(520, controller.conf[2]);
        assertEquals(2, controller.conf[4]);
    }

    @Test
    public void modeAndHeatingCommandsWriteTheController() throws Exception {
        startController();
        // The normal-mode target 42 is stored so that "Back to normal mode" later writes 420.
        KVDB.getInstance(app).setWaterTarget(42f);
        MainActivity activity = launchRead();
        ShadowTextToSpeech tts = engine();
        listen(activity, "Heating up");
        // From the starting 10 (1.0 degrees), one step up by 0.5 gives 15, and the screen field
        // then shows 1.5.
        waitFor(() -> controller.conf[1] == 15);
        waitFor(() -> "1.5".equals(text(activity, R.id.setHeatingDiff)));
        assertEquals("Raising the heating by 0.5 degrees to 1.5 degrees.", tts.getLastSpokenText());

        listen(activity, "heating down");
        // One step down from 15 goes back to 10.
        waitFor(() -> controller.conf[1] == 10);

        // Puts the water mode at 2, the value bath mode writes, so the switch back to normal has
        // to change it to 0.
        controller.conf[4] = 2;
        listen(activity, "Back to normal mode");
        waitFor(() -> tts.getSpokenTextList().contains("Normal mode is on."));
        assertEquals(420, controller.conf[2]);
        assertEquals(0, controller.conf[4]);

        // With the controller closed, "economy" still picks the normal-mode command, and the
        // failed write is spoken as a failure.
        controller.close();
        listen(activity, "economy");
        waitFor(() -> tts.getSpokenTextList().contains("Normal mode could not be set."));
    }

    @Test
    public void listenExtraListensOnceAfterTheFirstRead() throws Exception {
        startController();
        // The LISTEN extra makes the activity start a recognizer request once the first read has
        // finished.
        MainActivity activity = launchRead("LISTEN");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A manual refresh starts a second read; the test waits until connection_state no longer
        // shows the main_connect text, then requires that no new recognizer request was started.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !app.getString(R.string.main_connect).equals(text(activity, R.id.connection_state)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutRecognizerAToastShows() throws Exception {
        startController();
        MainActivity activity = launchRead();
        // With activity checking on, an intent with no matching activity fails to start, so the
        // listen button falls back to the speech_not_supported toast.
        shadowOf(app).checkActivities(true);
        click(activity.getWindow().getDecorView(), R.string.main_listen);
        assertEquals(app.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /** A speaker as MainActivity makes it, but whose changes only note what they would write. */
    private final List<String> changes = new ArrayList<>();

    /**
     * Only the three write methods are overridden, so phrase matching and wording run as in the
     * app while each write becomes an entry such as "bath 45.0".
     */
    private Speaker speaker() {
        return new Speaker(app) {
            public void changeToBathingMode(int from, float newTemp) { changes.add("bath " + newTemp); }
            public void changeToNormalMode(int from, float newTemp) { changes.add("normal " + newTemp); }
            public void changeToHeatingDiff(int from, float diff) { changes.add("diff " + diff); }
        };
    }

    /**
     * Sets just the fields the heating report reads; diff is varied to test the sign wording, and
     * the other fields keep LuxData's defaults.
     */
    private LuxData data(float diff) {
        LuxData data = new LuxData();
        data.setTempDiffHeating(diff);
        data.setTempPostflowTarget(30f);
        data.setTempHeatingThreshold(18f);
        data.setTempOutdoorMedian(4.8f);
        return data;
    }

    @Test
    public void heatingStateIsWordedBySignAndSpokenAsWholeOrDecimal() {
        Speaker speaker = speaker();
        ShadowTextToSpeech tts = engine();
        // A diff of 1.5 is spoken with its decimal and worded as "raised".
        speaker.setLuxData(data(1.5f));
        assertTrue(speaker.listen("How is the heating?"));
        assertEquals("The heating is raised by 1.5 degrees, the postflow target is 30 degrees. "
                + "The heating threshold is 18 degrees, the outdoor median is 4.8 degrees. "
                + "The heating is on. The operation mode is automatic. ", tts.getLastSpokenText());
        // A diff of -2 is worded "lowered by 2": the sign picks the verb, and a value with no
        // fraction is spoken as a whole number.
        speaker.setLuxData(data(-2f));
        speaker.listen("how is the heating");
        assertTrue(tts.getLastSpokenText().startsWith("The heating is lowered by 2 degrees,"));
        // A diff of 0 is worded "unchanged", with no amount.
        speaker.setLuxData(data(0f));
        speaker.listen("how is the heating");
        assertTrue(tts.getLastSpokenText().startsWith("The heating is unchanged, the postflow target is 30 degrees."));
    }

    @Test
    public void theFirstMatchingCommandWinsAndUnknownPhrasesAreNotUnderstood() {
        Speaker speaker = speaker();
        ShadowTextToSpeech tts = engine();
        speaker.setLuxData(data(1f));
        // The phrase matches both the heating and the water question, and the heating answer is
        // the one spoken.
        assertTrue(speaker.listen("How is the heating and the water?"));
        assertTrue(tts.getLastSpokenText().startsWith("The heating is raised by 1 degrees"));
        // The phrase names both bath and normal mode, yet only the bath change is recorded, with
        // the temperature the Speaker passed.
        assertTrue(speaker.listen("A bath in normal mode"));
        assertEquals(Arrays.asList("bath 45.0"), changes);
        // An unmatched phrase makes listen return false and speaks the tts_idk text.
        assertFalse(speaker.listen("Open the garage"));
        assertEquals(app.getString(R.string.tts_idk), tts.getLastSpokenText());
    }

    @Test
    public void commandsPageListsWhatTheSpeakerUnderstands() throws Exception {
        MainActivity main = launch();
        // The handler is called directly with a null view; the page is then built from the intent
        // it started.
        main.showSpeechCommands(null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeechCommandsActivity.class.getName(), started.getComponent().getClassName());
        SpeechCommandsActivity page = Robolectric.buildActivity(SpeechCommandsActivity.class, started).setup().get();
        Speaker speaker = speaker();
        speaker.setLuxData(data(1f));
        // The page's first content child is a TextView with one command per line and alternative
        // phrases separated by " / ".
        String[] lines = ((TextView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString().split("\n");
        assertEquals(7, lines.length);
        for (String line : lines) {
            for (String phrase : line.split(" / ")) {
                // Each listed phrase must be understood by the Speaker, so the page cannot offer a
                // phrase the Speaker rejects; the phrase is the failure message.
                assertTrue(phrase, speaker.listen(phrase));
            }
        }
    }
}
