/*
 * Exercises the main screen under Robolectric: launch from the manifest, the runtime permission
 * flow, screen-height layouts, volume correction, voice choice, caller-ID choice, contact picking,
 * number checks, and the call, SMS and effects intents. start() launches through the manifest's
 * launcher intent and consumes the permission request the screen makes at launch. answer() then
 * plays the phone's part by granting or refusing and handing the result back. Started activities
 * are read from a queue, so each getNextStartedActivity call takes the oldest unread one and later
 * assertions see only what came after it.
 */
package com.MideDor.VoiceChangeEffectIL4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The test's contacts: contact 7 has one number, contact 8 two. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows are chosen by the first selection argument, which the app fills with the id at the
         * end of the picked contact URI, as the 7 and 8 results below show; any other id gives an
         * empty cursor with just the NUMBER column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (args[0].equals("7")) cursor.addRow(new Object[] {"052-123 4567"});
            if (args[0].equals("8")) {
                cursor.addRow(new Object[] {"03-123-4567"});
                // Row order matters: the chooser lists the numbers in this order, so item 1 is
                // this international number.
                cursor.addRow(new Object[] {"+972 54 765 4321"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Every player the app creates, in creation order, added by the create listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Permissions asked for at launch; start() stores them here so later reads of the
     * started-activity queue begin after that request.
     */
    private String[] startRequest;
    /**
     * The last permission-request intent read; answer() replies to this one.
     */
    private Intent request;

    @Before
    public void setUp() {
        // Robolectric decodes no audio: every sound gets media info, as the phone's decoder would give.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Asking the package manager for the launch intent ties the test to the manifest: the
        // assertion fails if the launcher entry names another activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes a fresh activity through create, start and resume, replacing any from an
        // earlier start() call; the permission request made along the way is popped next.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        startRequest = nextRequest();
    }

    /** The permissions that the next activity started, the phone's permission request, asks for. */
    private String[] nextRequest() {
        // A request must have been started since the last read; otherwise request is null and the
        // next line throws.
        request = shadowOf(activity).getNextStartedActivity();
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** The user's answer to the last permission request, handed back as the phone does. */
    private void answer(int result) {
        // The reply echoes the requested names with one result entry, which fits the
        // single-permission requests these tests make.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application before replying means the activity's own later
            // permission checks see the grant too, not just the callback.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Returning the answer as the result of the request intent is how the phone's permission
        // screen reports back.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) view(id)).isChecked();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Types the number, presses dial and returns the data URI of the call intent, or null when the
     * screen started nothing, as after a rejected number.
     */
    private String dial(String number) {
        ((EditText) view(R.id.edtPhone)).setText(number);
        click(R.id.dial_button);
        Intent call = shadowOf(activity).getNextStartedActivity();
        return call == null ? null : call.getDataString();
    }

    /**
     * Message of the newest alert dialog, where number errors are reported.
     */
    private CharSequence dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void startShowsMainScreenAndAsksToCall() {
        start();
        // The high voice is preselected and is the only one checked.
        assertTrue(checked(R.id.radioHigh));
        assertFalse(checked(R.id.radioMed) || checked(R.id.radioLow));
        for (int id : new int[] {R.id.edtPhone, R.id.dial_button, R.id.btnContacts, R.id.btnEffects, R.id.btnCallerID}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.btnCallee1).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewSelectEffectBG).getVisibility());
        // The caller list starts hidden while the label already shows the first caller entry's
        // text.
        assertEquals(text(R.id.btnCallee1), text(R.id.lblCallee));
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, startRequest);
    }

    @Test
    public void logoFollowsScreenHeight() {
        // The three heights bracket the layout choices: at 470dp both logos are hidden, at 600dp
        // only the small logo shows, with a layout height of 20 pixels, and at 900dp the picture
        // logo shows.
        RuntimeEnvironment.setQualifiers("h470dp");
        start();
        assertEquals(View.GONE, view(R.id.imageViewLogo).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewLogoPic).getVisibility());

        RuntimeEnvironment.setQualifiers("h600dp");
        start();
        assertEquals(20, view(R.id.imageViewLogo).getLayoutParams().height);
        assertEquals(View.VISIBLE, view(R.id.imageViewLogo).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewLogoPic).getVisibility());

        RuntimeEnvironment.setQualifiers("h900dp");
        start();
        assertEquals(View.VISIBLE, view(R.id.imageViewLogoPic).getVisibility());
    }

    @Test
    public void refusedCallPermissionShowsErrorWhoseOkAsksAgain() {
        start();
        answer(PackageManager.PERMISSION_DENIED);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("error", shadowOf(error).getTitle());
        // A refusal alone must not re-ask; only the dialog's OK does.
        assertNull(shadowOf(activity).getNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog button's listener runs from a message posted to the main looper, so the looper
        // must be idled before the new request appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, nextRequest());
    }

    @Test
    public void lowMusicVolumeIsRaisedOnResume() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Set just below a quarter of the maximum: with a maximum of 16 the volume is 3, and
        // resume must lift it to (int)(16 * 0.75) = 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 4 - 1, 0);
        // Pausing then resuming reruns the resume-time volume check without recreating the
        // activity.
        controller.pause().resume();
        assertEquals((int) (max * 0.75), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // At exactly a quarter (4 of 16) the volume is left alone, so only values below a quarter
        // are raised.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 4, 0);
        controller.pause().resume();
        assertEquals(max / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void voiceRadioStaysAloneCheckedAndPlaysItsSound() {
        start();
        int[] radios = {R.id.radioLow, R.id.radioMed, R.id.radioHigh};
        int[] sounds = {R.raw.deep, R.raw.norm, R.raw.high};
        for (int i = 0; i < radios.length; i++) {
            // Checking all three first proves the click itself unchecks the others, whatever state
            // they were in.
            for (int radio : radios) {
                ((RadioButton) view(radio)).setChecked(true);
            }
            click(radios[i]);
            for (int radio : radios) {
                assertEquals(radio == radios[i], checked(radio));
            }
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(sounds[i], player.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());
            // A second of looper time must be enough for the sound to end and its player to be
            // released into END.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void callerIdPopupPicksTheIdThatIsDialed() {
        start();
        answer(PackageManager.PERMISSION_GRANTED);
        click(R.id.btnCallerID);
        assertEquals(View.VISIBLE, view(R.id.btnCallee4).getVisibility());
        // While the caller list shows, dial and the voice controls are disabled; closing it with X
        // enables them again.
        assertFalse(view(R.id.dial_button).isEnabled() || view(R.id.radioLow).isEnabled());
        click(R.id.btnX);
        assertEquals(View.GONE, view(R.id.btnCallee4).getVisibility());
        assertTrue(view(R.id.dial_button).isEnabled());

        click(R.id.btnCallerID);
        click(R.id.btnCallee4);
        assertEquals(text(R.id.btnCallee4), text(R.id.lblCallee));
        assertEquals(View.VISIBLE, view(R.id.btnCallee4).getVisibility());
        // Picking a caller updates the label at once, but the list hides only after a short delay,
        // within 30 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals(View.GONE, view(R.id.btnCallee4).getVisibility());
        // The call URI is a fixed prefix, four URL-encoded commas, then 5, the caller digit, the
        // voice digit and the number without its leading 0: here caller 4 and high voice 2 give 5
        // 4 2 521234567.
        assertEquals("tel:01550000000000%2C%2C%2C%2C542521234567", dial("0521234567"));
    }

    @Test
    public void contactsAsksForPermissionThenPicksANumber() {
        start();
        answer(PackageManager.PERMISSION_GRANTED);
        click(R.id.btnContacts);
        // The first press only asks for READ_CONTACTS, and granting it does not open the picker by
        // itself, so a second press is needed.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, nextRequest());
        answer(PackageManager.PERMISSION_GRANTED);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering the fake provider under the contacts authority makes the app's number lookup
        // after a pick resolve to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(R.id.btnContacts);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Contact 7 has one number, filled in directly with spaces and dashes removed: 052-123
        // 4567 becomes 0521234567.
        assertEquals("0521234567", text(R.id.edtPhone));
        // A cancelled pick with no data leaves the field unchanged.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("0521234567", text(R.id.edtPhone));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        // Contact 8 has two numbers, so a chooser opens instead of filling the field.
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_select_phone), shadowOf(choose).getTitle());
        assertEquals(2, shadowOf(choose).getItems().length);
        shadowOf(choose).clickOnItem(1);
        // Item 1 is +972 54 765 4321, which fills in as digits only, 972547654321, keeping the
        // country code.
        assertEquals("972547654321", text(R.id.edtPhone));
    }

    @Test
    public void dialCallsTheServiceWithCallerIdVoiceAndNumber() {
        start();
        answer(PackageManager.PERMISSION_GRANTED);
        // With the defaults, caller digit 1 and high voice 2, the number 052-123 4567 gives 5 1 2
        // 521234567 after the commas.
        assertEquals("tel:01550000000000%2C%2C%2C%2C512521234567", dial("052-123 4567"));
        // A toast with info_wait also shows when the call starts.
        assertEquals(activity.getString(R.string.info_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialChecksIsraeliNumbersAndSendsTheVoice() {
        start();
        answer(PackageManager.PERMISSION_GRANTED);
        // Lengths depend on the prefix: 8 and 9 digits after 05 and 10 digits after 02 are all
        // refused, while the accepted numbers below have 10 digits after 05 and 9 after 02.
        for (String bad : new String[] {"05212345", "0212345678", "052123456"}) {
            assertNull(bad, dial(bad));
            assertEquals(bad, activity.getString(R.string.error_shortlong), dialogMessage());
        }
        // A correctly sized 06 number is refused with error_israel instead of the length error.
        assertNull(dial("0612345678"));
        assertEquals(activity.getString(R.string.error_israel), dialogMessage());
        // A landline drops only its leading 0: 021234567 gives 5 1 2 21234567.
        assertEquals("tel:01550000000000%2C%2C%2C%2C51221234567", dial("021234567"));
        // The international form is reduced to the same URI as 052-123 4567.
        assertEquals("tel:01550000000000%2C%2C%2C%2C512521234567", dial("+972-52-123-4567"));
        // The voice digit follows the radio: low gives 8 and medium gives 0, against 2 for high.
        click(R.id.radioLow);
        assertEquals("tel:01550000000000%2C%2C%2C%2C518521234567", dial("0521234567"));
        click(R.id.radioMed);
        assertEquals("tel:01550000000000%2C%2C%2C%2C510521234567", dial("0521234567"));
    }

    @Test
    public void dialWithoutCallPermissionAsksForIt() {
        start();
        answer(PackageManager.PERMISSION_DENIED);
        ((EditText) view(R.id.edtPhone)).setText("0521234567");
        // Without the permission, dial asks for CALL_PHONE again and starts no call after that
        // request.
        click(R.id.dial_button);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, nextRequest());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsFriendMenuOpensMessagingWithText() {
        start();
        // A standalone menu stands in for the options menu so an item can be selected directly.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.sms_friend)));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An empty smsto: address leaves the recipient to the user, with the body prefilled from
        // sms_friend_text.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(activity.getString(R.string.sms_friend_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void effectsButtonOpensEffects() {
        start();
        click(R.id.btnEffects);
        // Only the target activity is checked here; EffectsActivityTest drives that screen itself.
        assertEquals(EffectsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
