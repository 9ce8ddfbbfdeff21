/*
 * Main screen that places a call through a fixed dialing prefix with a chosen voice and caller ID.
 * The user types a number or picks one from contacts, selects a voice with three radio buttons and
 * a caller-ID digit from a popup. dialNumber then validates the number against Israeli prefixes
 * and lengths and starts an ACTION_CALL whose URI carries both choices. The shared state is
 * _callerID, the checked radio and the text in _callnumEdt. CALL_PHONE is requested on creation
 * and again at dial time, and contact picks flow from onContactsClick through onActivityResult to
 * getContactInfo, which fills the number field.
 */
package com.MideDor.VoiceChangeEffectIL4;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity  {
	
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 0;

	RadioButton _voiceLowBtn;
	RadioButton _voiceMedBtn;
	RadioButton _voiceHighBtn;
	EditText _callnumEdt;
    /**
     * Single digit "1" to "6" set from the caller-ID popup; it is placed in the dialed URI right
     * after the fixed prefix.
     */
    String _callerID;

    /**
     * Permission request codes; onRequestPermissionsResult reacts only to the call code, so the
     * contacts code gets no follow-up.
     */
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private final int REQUEST_PERMISSION_CONTACTS= 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        _callnumEdt = findViewById(R.id.edtPhone);

        _voiceLowBtn = findViewById(R.id.radioLow);
        _voiceMedBtn = findViewById(R.id.radioMed);
        _voiceHighBtn = findViewById(R.id.radioHigh);
        // High starts checked, so dialNumber sends voice digit 2 until another voice is chosen.
        _voiceHighBtn.setChecked(true);
        
        _callerID = "1";
        
	    Display display = getWindowManager().getDefaultDisplay();
	 	// Height in pixels decides the logo layout: below 800 the picture logo is hidden, below
	 	// 500 the icon logo is hidden too, otherwise the icon is shrunk; for example 480 hides
	 	// both and 600 hides the picture and shrinks the icon.
	 	int height = display.getHeight();
        
        // dynamically calculate positions for lower screen resolutions
        if (height < 800)
        {
        	ImageView picImg = findViewById(R.id.imageViewLogoPic);
        	picImg.setVisibility(View.GONE);
        	
        	if (height < 500)
        	{
                ImageView icoImg = findViewById(R.id.imageViewLogo); 
                icoImg.setVisibility(View.GONE);
        	}
        	else
        	{
                ImageView icoImg = findViewById(R.id.imageViewLogo); 
                // LayoutParams heights are in raw pixels, so this is 20 px whatever the screen
                // density.
                icoImg.getLayoutParams().height = 20;
                icoImg.requestLayout(); //Provoke layout
        	}
        }
        
        // Asks for CALL_PHONE up front so the first dial usually works; dialNumber asks again if
        // it is still missing.
        requestInitialPermissions();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denial or a cancelled request shows a dialog whose OK button asks again, so the
            // prompt repeats until the permission is granted.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   
                } else {
                	
                	
        	        AlertDialog alertD = new AlertDialog.Builder(this).create();
        	        alertD.setTitle("error");
        	        alertD.setMessage("You must agree to make a call otherwise the app will not work");
        	        alertD.setCancelable(true);
        	        alertD.setButton("OK", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int which) {
        	            	requestInitialPermissions();
        	            }
        	        });

        	        alertD.show();
        	        }
                return;
            }
        }
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		// If music volume is under a quarter of its maximum, raises it to three quarters; with a
		// maximum of 15, 15/4 is 3, so volumes 0 to 2 become (int)11.25 = 11.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (streamVolume < (streamMaxVolume / 4)){
			final int newStreamvolume = (int) (streamMaxVolume * 0.75);
			// Flags of 0 change the volume without showing any system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamvolume, 0);
		}
	}
	
	
    
	/**
	 * Opens the effects screen on top of this one.
	 */
	public void OnEffectsClick(View v) 
	{
	  Intent myIntent = new Intent(this, EffectsActivity.class);
	  startActivity(myIntent);
	}
	
	
	
	public void OnCallerIDClick(View v) 
	{
	   SetCallerIDPopupVisibility(View.VISIBLE);
	}
	
	public void OnCallerIDXClick(View v) 
	{
	   SetCallerIDPopupVisibility(View.GONE);
	}
	
	/**
	 * Shows or hides the six caller-ID buttons with their background and close button, and
	 * disables dialing and the voice radios while the popup is open.
	 */
	public void SetCallerIDPopupVisibility(int visibility)
	{
		findViewById(R.id.imageViewSelectEffectBG).setVisibility(visibility);
		findViewById(R.id.btnX).setVisibility(visibility);
		findViewById(R.id.imageViewSelectEffect).setVisibility(visibility);
		findViewById(R.id.btnCallee1).setVisibility(visibility);
		findViewById(R.id.btnCallee2).setVisibility(visibility);
		findViewById(R.id.btnCallee3).setVisibility(visibility);
		findViewById(R.id.btnCallee4).setVisibility(visibility);
		findViewById(R.id.btnCallee5).setVisibility(visibility);
		findViewById(R.id.btnCallee6).setVisibility(visibility);
		
		// Only GONE re-enables the other controls; VISIBLE or INVISIBLE disables them.
		boolean enableOtherBtns = visibility == View.GONE;
		findViewById(R.id.dial_button).setEnabled(enableOtherBtns);
		findViewById(R.id.radioHigh).setEnabled(enableOtherBtns);
		findViewById(R.id.radioLow).setEnabled(enableOtherBtns);
		findViewById(R.id.radioMed).setEnabled(enableOtherBtns);
	}
	
	public void OnCallerIDSelectedClick(View v) 
	{
	   // Maps each callee button to its digit; an id not listed keeps the previous digit.
	   switch(v.getId())
	   {
	   case R.id.btnCallee1: _callerID = "1"; break;
	   case R.id.btnCallee2: _callerID = "2"; break;
	   case R.id.btnCallee3: _callerID = "3"; break;
	   case R.id.btnCallee4: _callerID = "4"; break;
	   case R.id.btnCallee5: _callerID = "5"; break;
	   case R.id.btnCallee6: _callerID = "6"; break;
	   }
	   
	   TextView lbl = findViewById(R.id.lblCallee);
	   Button btn = (Button)v;

	   // The pressed background shows now, and 30 ms later the normal one returns and the popup
	   // closes; the label takes the chosen button's text.
	   flashCallerIDBtnAndClose(btn, R.drawable.button_callerid, R.drawable.button_callerid_click);
	   btn.setBackgroundResource(R.drawable.button_callerid_click);
	   lbl.setText(btn.getText());
	}
	
	/**
	 * Like EffectsActivity.flashBtn, but the delayed runnable also hides the popup, so it closes
	 * only after the flash has been seen.
	 */
	public void flashCallerIDBtnAndClose(final Button myBtnToFlash,final int bgID, final int flashBgID)
	{
		myBtnToFlash.setBackgroundResource(flashBgID);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
		   @Override public void run() {myBtnToFlash.setBackgroundResource(bgID); SetCallerIDPopupVisibility(View.GONE);}
		}, 30);
	}
    
    
	public void onContactsClick(View v) 
	{
		   // Check if the READ_CONTACTS permission is already available.
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.READ_CONTACTS)
	            != PackageManager.PERMISSION_GRANTED) {
	        // READ_CONTACTS permission is not granted
	        ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.READ_CONTACTS},
	                REQUEST_PERMISSION_CONTACTS);
	        // Returns without opening the picker; since the contacts request code is not handled
	        // on result, the user must tap again once permission is granted.
	        return;
	    }
	    else
	    {
	    	    // ACTION_PICK on the contacts type returns the chosen contact's URI to
	    	    // onActivityResult under PICK_CONTACT.
	    	    Intent intent = new Intent(Intent.ACTION_PICK);
	    		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
	    		startActivityForResult(intent, PICK_CONTACT);
	    }
		   
		   
	}
	
	  
	
	/**
	 * Unchecks the other two radios by hand so only one voice stays selected, then plays a sample:
	 * high, norm or deep.
	 */
	public void OnVoiceClick(View v)
	{
		int mediaID =0;
		
		final int i = v.getId();
		if (i == R.id.radioHigh)
		{
			mediaID = R.raw.high;
			_voiceMedBtn.setChecked(false);
			_voiceLowBtn.setChecked(false);
		}
		else if (i == R.id.radioMed)
		{
			mediaID = R.raw.norm;
			_voiceHighBtn.setChecked(false);
			_voiceLowBtn.setChecked(false);
		}
		else if (i == R.id.radioLow)
		{
			mediaID = R.raw.deep;
			_voiceHighBtn.setChecked(false);
			_voiceMedBtn.setChecked(false);
		}
		MediaPlayer mplayer = MediaPlayer.create(MainActivity.this , mediaID);
		mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The preview player is released once it has played.
		mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
		   @Override public void onCompletion(MediaPlayer mp) { mp.release(); }
		});
		
		mplayer.start();
		
	}
	
	  public void onDialClick(View v) {
		   // Concatenating with an empty string turns the editable text into a String; dialNumber
		   // strips non-digits itself.
		   dialNumber("" + _callnumEdt.getText());
		  }
		  
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.options_menu, menu);
	    return true;
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle item selection
        switch (item.getItemId()) 
        {
            // Only sms_friend is handled here; every other item goes to the default handling.
            case R.id.sms_friend: smsFriend(); return true;
            
            default:  return super.onOptionsItemSelected(item);
        }
	}
	
    protected void requestInitialPermissions() {

        // Requests only when not already granted; the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
        }
    }
	
    protected void gotoSite() {
        Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.site.example"));

        startActivity( browse );
    }
    protected void smsFriend() {


    	 String msg = getString(R.string.sms_friend_text);
    	 
         // An smsto URI with no recipient opens a messaging app with the sms_body text filled in
         // and lets the user choose the recipient.
         Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
         smsIntent.putExtra("sms_body", msg);
         
         startActivity(smsIntent);
         
    }
    
	 
	/**
	 * Normalises and validates the number before calling; for example "+972-50-123-4567" becomes
	 * "972501234567", then "0501234567", which passes the 10-digit rule for 05 and is sent as
	 * "501234567".
	 */
	protected void dialNumber(String tel)
	{ 
		tel = fixNumber(tel);
		
		// Runs before the substring calls below, which need at least four characters; 9 is the
		// shortest accepted length.
		if (tel.length() < 9)
		{
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);

		    alert.setTitle(R.string.error_title);
		    alert.setMessage(R.string.error_shortlong);
		    alert.setNeutralButton("OK", null);
		    alert.show();
			return;
		}
		
		//convert 972
		if (tel.substring(0,3).equals("972"))
			tel = "0" + tel.substring(3);
		if (tel.substring(0,4).equals("+972"))
			tel = "0" + tel.substring(4);
		
		// After any country-prefix rewrite, the first two digits select the rule: 02, 03, 04, 08
		// and 09 need 9 digits, 05 and 07 need 10, and any other prefix is rejected.
		String preTel = tel.substring(0,2);
		if (!(preTel.equals("02") || preTel.equals("03") || preTel.equals("04") || preTel.equals("08") || preTel.equals("09")))
		{
			//05 or 07
			if ((preTel.equals("05") || preTel.equals("07")))
			{
				if (tel.length() != 10)
				{
				    AlertDialog.Builder alert = new AlertDialog.Builder(this);

				    alert.setTitle(R.string.error_title);
				    alert.setMessage(R.string.error_shortlong);
				    alert.setNeutralButton("OK", null);
				    alert.show();
					return;
				}
			}
			else
			{
			    AlertDialog.Builder alert = new AlertDialog.Builder(this);

			    alert.setTitle(R.string.error_title);
			    alert.setMessage(R.string.error_israel);
			    alert.setNeutralButton("OK", null);
			    alert.show();
				return;
			}
		}
		else
		{
			if (tel.length() != 9)
			{
			    AlertDialog.Builder alert = new AlertDialog.Builder(this);

			    alert.setTitle(R.string.error_title);
			    alert.setMessage(R.string.error_shortlong);
			    alert.setNeutralButton("OK", null);
			    alert.show();
				return;
			}
		}

		
		

		// Drops the leading 0, so 0501234567 is sent as 501234567.
		String num = tel.substring(1);
		// Voice digit: 2 for high, 8 for low, and 0 otherwise, which covers medium.
		String voiceID = "0";
		if (_voiceHighBtn.isChecked())
			voiceID = "2";
		else if (_voiceLowBtn.isChecked())
			voiceID = "8";
		
		// The URI is the fixed prefix followed by the caller-ID digit, the voice digit and the
		// number; for example caller 1, high voice and 0501234567 append "12501234567".
		Uri credit = Uri.parse( "tel:01550000000000%2C%2C%2C%2C5" + _callerID + voiceID + num );
		Log.d("TAG", "got credit" + credit.toString());
    	final Intent callingIntent = new Intent( Intent.ACTION_CALL , credit );                 
            
        // If CALL_PHONE is missing at this point, it asks again and returns; the call is not
        // retried after a grant, so the user must press dial again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
        	 Toast.makeText(MainActivity.this, R.string.info_wait, Toast.LENGTH_LONG).show();
    		 startActivity( callingIntent );
    		 
        } 
        else
        {
    	    ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE},
                MY_PERMISSIONS_REQUEST_CALL_PHONE);

    	    return;
        }	
		 
	}
		  
    @Override
	  public void onActivityResult(int reqCode, int resultCode, Intent data) {
	     super.onActivityResult(reqCode, resultCode, data);

	     // A cancelled or failed pick leaves the number field unchanged.
	     switch (reqCode) {
	     case (PICK_CONTACT):
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	     		getContactInfo(data);     
	    	}
	        break;
	     }
	     
	     
	  }
    
	/**
	 * Keeps only digit characters, so "+972 (50) 123-4567" becomes "972501234567" and an input
	 * with no digits becomes an empty string.
	 */
	protected String fixNumber(String number)
	{
		StringBuffer nBuff = new StringBuffer();
		int len = number.length();
		for (int i=0; i<len;i++)
		{
			char c = number.charAt(i);
			if (Character.isDigit(c))
				nBuff.append(c);
		}
		
		return nBuff.toString();
	}
	
	protected void getContactInfoByLookupKey(Intent intent)
	  {
	    try {
	      // getData() method will have the Content Uri of the selected contact
	      Uri contactUri= intent.getData();
	      
	      //Query the content uri
	       Cursor cur = managedQuery(contactUri, null, null, null, null);
	       
	   if (cur.moveToFirst()) {
	     String lookup= cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
	   
	   
	 ContentResolver cr = getContentResolver();
	       Cursor cursorPhoneNumber = cr.query
	          (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	           ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " LIKE ?", new String[]{lookup}, null);
	   startManagingCursor(cursorPhoneNumber);
	   
	   if (cursorPhoneNumber.moveToFirst())
	   {
		    String telToCall = cursorPhoneNumber.getString(cursorPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		    
		    telToCall = fixNumber(telToCall); 
		    _callnumEdt.setText(telToCall);
	   }
	   }
	   
	   
	   
	    } catch (Exception e) {
	    }
	  }
	
	/**
	 * Collects every phone number of the picked contact, using the returned URI's last path
	 * segment as the CONTACT_ID. The cursor is closed in finally, and any exception keeps the
	 * numbers read so far.
	 */
	protected void getContactInfo(Intent intent)
	  { 
	    String telToCall = "";
	    List<String> contacts = new ArrayList<String>();
	    Cursor cursorPhoneNumber = null;
	  	try
	  	{

	  	  String id = intent.getData().getLastPathSegment();
	          

	  	       cursorPhoneNumber = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	  	           ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
	  	       
	  	       int phoneColumn = cursorPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

	  	   if (cursorPhoneNumber.moveToFirst())
	  	   {
	  	     // Walks every matching row; telToCall ends up holding the last number read.
	  	     while (cursorPhoneNumber.isAfterLast() == false) 
	  	     {

	  	         telToCall = cursorPhoneNumber.getString(phoneColumn);
	  	        contacts.add(telToCall);
			    cursorPhoneNumber.moveToNext();
	  	     }
	  	       
	  	   }
	  	}
	  	catch (Exception e)
	  	{
	  		
	  	}
	  	finally
	  	{
	  		if (cursorPhoneNumber !=null)
	  			cursorPhoneNumber.close();
	  	}
	   
	   

	    // The chooser is built every time but shown only when the contact has more than one
	    // number.
	    final CharSequence[] items = contacts.toArray( new String[contacts.size()]);
	    //Ask User to select a contact if there are more than one contact 
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(R.string.title_select_phone);
	    alert.setItems(items, new DialogInterface.OnClickListener(){
	     @Override
	     public void onClick(DialogInterface di, int ind) {
	      // ind is the tapped row and indexes items in cursor order.
	      String selectedTel = items[ind].toString();
	      
	      String fixedTel = fixNumber(selectedTel); 
		    _callnumEdt.setText(fixedTel);
		    
	     }} ); 
	   // With one number it goes straight into the field; with none, telToCall is still empty and
	   // the field is cleared.
	   if (contacts.size() > 1)
		   alert.create().show(); 
	   else
	   {
		    telToCall = fixNumber(telToCall); 
		    _callnumEdt.setText(telToCall);
	   }
	   
	  }

	  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	  }	  
    
    
    
}
