/*
 * Drives the effects screen under Robolectric, reaching it the way a user does, through the main
 * screen's effects button. setUp records every media player the app creates, so each test reads
 * the newest entry as the sound its last click started. It then checks that sound's resource,
 * state and audio stream. Key backgrounds are compared by the drawable resource they were built
 * from, and the main looper is advanced by hand to see the pressed image revert.
 */
package com.MideDor.VoiceChangeEffectIL4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

    /**
     * Filled by the create listener in creation order, so the last element is the player behind
     * the most recent click.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<EffectsActivity> controller;
    private EffectsActivity activity;

    @Before
    public void setUp() {
        // Robolectric decodes no audio: every sound gets media info, as the phone's decoder would give.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnEffects).performClick();
        // Building from the intent the main screen actually started checks that its effects button
        // targets this activity and hands it the same launch data.
        controller = Robolectric.buildActivity(EffectsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup();
        activity = controller.get();
    }

    /**
     * Returns the resource the key's current background was created from, which is how a pressed
     * image is told apart from the idle one.
     */
    private int background(View key) {
        return shadowOf(key.getBackground()).getCreatedFromResId();
    }

    @Test
    public void eachKeyFlashesAndPlaysItsSound() {
        // Each row holds the key's view id, the sound it must play, its idle background and its
        // pressed background.
        int[][] keys = {
            {R.id.btnEffect0, R.raw.norm, R.drawable.button_effect0, R.drawable.button_effect0_click},
            {R.id.btnEffect1, R.raw.hello, R.drawable.button_effect1, R.drawable.button_effect1_click},
            {R.id.btnEffect2, R.raw.siren, R.drawable.button_effect2, R.drawable.button_effect2_click},
            {R.id.btnEffect3, R.raw.fart, R.drawable.button_effect3, R.drawable.button_effect3_click},
            {R.id.btnEffect4, R.raw.hi, R.drawable.button_effect4, R.drawable.button_effect4_click},
            {R.id.btnEffect5, R.raw.dog, R.drawable.button_effect5, R.drawable.button_effect5_click},
            {R.id.btnEffect6, R.raw.kiss, R.drawable.button_effect6, R.drawable.button_effect6_click},
            {R.id.btnEffect7, R.raw.loto, R.drawable.button_effect7, R.drawable.button_effect7_click},
            {R.id.btnEffect8, R.raw.sman, R.drawable.button_effect8, R.drawable.button_effect8_click},
            {R.id.btnEffect9, R.raw.sgirl, R.drawable.button_effect9, R.drawable.button_effect9_click},
            {R.id.btnEffectPound, R.raw.deep, R.drawable.button_effect_pound, R.drawable.button_effect_pound_click},
            {R.id.btnEffectStar, R.raw.high, R.drawable.button_effect_star, R.drawable.button_effect_star_click},
        };
        for (int[] key : keys) {
            View button = activity.findViewById(key[0]);
            button.performClick();
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(key[1], player.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());
            assertEquals(key[3], background(button));
            // The pressed image shows right after the click; 30 ms of main-looper time must
            // restore the idle one, so the restore is posted with at most that delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            assertEquals(key[2], background(button));
        }
    }

    @Test
    public void nextKeyStopsTheSoundStillPlaying() {
        activity.findViewById(R.id.btnEffect1).performClick();
        ShadowMediaPlayer first = players.get(players.size() - 1);
        // Pressing a second key while the first sound plays must release the first player, leaving
        // it in END rather than just stopped.
        activity.findViewById(R.id.btnEffect2).performClick();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
    }

    @Test
    public void closeFinishesAndReleasesTheSound() {
        activity.findViewById(R.id.btnEffect1).performClick();
        activity.findViewById(R.id.btnX).performClick();
        assertTrue(activity.isFinishing());
        // The close key only marks the activity as finishing; running it through pause, stop and
        // destroy is what must release the last player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }
}
