/*
 * Plays one sound effect per button on the effects screen and briefly flashes the pressed button's
 * background. onEffectClick maps the clicked view's id to a raw sound and two background
 * drawables, then calls flashBtn. It then stops and releases any player still held in the shared
 * _mplayer field before creating and starting a new one. onDestroy releases whatever player
 * remains when the screen closes.
 */
package com.MideDor.VoiceChangeEffectIL4;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

public class EffectsActivity extends Activity {

    /**
     * Player for the most recent effect, or null before the first click; only one is kept at a
     * time, so releasing it here and in onDestroy frees every player this activity created.
     */
    MediaPlayer _mplayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effects);
        _mplayer = null;

    }

    @Override
    public void onDestroy() {
        // Releases the last effect's player so its native resources do not outlive the activity.
        if (_mplayer != null)
            _mplayer.release();
        super.onDestroy();
    }
    
    public void onEffectClick(View v){
    	int mediaID = 0;
    	int normalBG = 0;
    	int flashBG = 0;
    	
    	// Each case picks the sound, the button's normal background and its pressed background;
    	// for example btnEffect3 gives the fart sound with button_effect3 and
    	// button_effect3_click.
    	switch(v.getId())
    	{
    	case R.id.btnEffect0: mediaID = R.raw.norm; normalBG = R.drawable.button_effect0; flashBG = R.drawable.button_effect0_click; break;
    	case R.id.btnEffect1: mediaID = R.raw.hello; normalBG = R.drawable.button_effect1; flashBG = R.drawable.button_effect1_click; break;
    	case R.id.btnEffect2: mediaID = R.raw.siren; normalBG = R.drawable.button_effect2; flashBG = R.drawable.button_effect2_click; break;
    	case R.id.btnEffect3: mediaID = R.raw.fart; normalBG = R.drawable.button_effect3; flashBG = R.drawable.button_effect3_click; break;
    	case R.id.btnEffect4: mediaID = R.raw.hi; normalBG = R.drawable.button_effect4; flashBG = R.drawable.button_effect4_click; break;
    	case R.id.btnEffect5: mediaID = R.raw.dog; normalBG = R.drawable.button_effect5; flashBG = R.drawable.button_effect5_click; break;
    	case R.id.btnEffect6: mediaID = R.raw.kiss; normalBG = R.drawable.button_effect6; flashBG = R.drawable.button_effect6_click; break;
    	case R.id.btnEffect7: mediaID = R.raw.loto; normalBG = R.drawable.button_effect7; flashBG = R.drawable.button_effect7_click; break;
    	case R.id.btnEffect8: mediaID = R.raw.sman; normalBG = R.drawable.button_effect8; flashBG = R.drawable.button_effect8_click; break;
    	case R.id.btnEffect9: mediaID = R.raw.sgirl; normalBG = R.drawable.button_effect9; flashBG = R.drawable.button_effect9_click; break;
    	case R.id.btnEffectPound: mediaID = R.raw.deep; normalBG = R.drawable.button_effect_pound; flashBG = R.drawable.button_effect_pound_click; break;
    	case R.id.btnEffectStar: mediaID = R.raw.high; normalBG = R.drawable.button_effect_star; flashBG = R.drawable.button_effect_star_click; break;
    	}
    	flashBtn((ImageButton) v, normalBG, flashBG);
    	// Stop the sound still playing so effects do not overlap. The stopped player is then
    	// released for the new one.
    	if (_mplayer != null)
    	{
    		_mplayer.stop();
    		_mplayer.release();
    	}
    	// create returns an already prepared player, which is why start can be called right after
    	// without a prepare step.
    	_mplayer = MediaPlayer.create(EffectsActivity.this , mediaID);
    	_mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	_mplayer.start();
    	
    }
    
    /**
     * Closes the effects screen and returns to the activity that started it.
     */
    public void onEffectXClick(View v){
    	finish();
    }
    
	/**
	 * Shows flashBgID at once and restores bgID 30 ms later through a Handler bound to the calling
	 * thread's looper, giving a short pressed look without blocking that thread.
	 */
	public void flashBtn(final ImageButton myBtnToFlash,final int bgID, final int flashBgID)
	{
		myBtnToFlash.setBackgroundResource(flashBgID);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
		   @Override public void run() {myBtnToFlash.setBackgroundResource(bgID); }
		}, 30);
	}
	
	
}
