/*
 * Presents the game's settings as a tree of preference widgets and keeps them in step with the
 * private "org.soltetec.wintersun" file. onCreate opens that file and clears the preference
 * manager's own file. createSettingsScreen then seeds each widget from the private file and keeps
 * it in a field. onPause calls savePreferences, which reads those fields and writes each value
 * back under the public *Key constants. The widgets carry short keys of their own that differ from
 * those constants, so only the *Key names reach the private file. A change listener keeps the
 * tap-lock option consistent, and a tree-click override does the same for nested page backgrounds.
 */
package org.soltetec.wintersunrpg.gui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.gui.components.SeekBarPreference;

/**
 * Settings screen built entirely in code: five nested screens, each holding one category. Values
 * are copied out of the "org.soltetec.wintersun" preferences file when the screen is built, and
 * written back by savePreferences.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Names of entries in the private file: createSettingsScreen reads them and savePreferences
	 * writes them. The widgets get different, shorter keys (for example "U" for the username), so
	 * renaming a constant changes only where the private file stores the value, not how the widget
	 * is identified.
	 */
	public final static String usernameKey = "username";
	public final static String passwordKey = "password";
	public final static String emailKey = "email";
	/**
	 * Kept as fields so savePreferences can read the entered text after the edit dialogs have
	 * closed.
	 */
	private EditTextPreference usernamePref;
	private EditTextPreference passwordPref;
	
	public final static String lightingKey = "lighting";
	public final static String animationKey = "animation";
	public final static String swearFilterKey = "swear filter";
	public final static String powerSaveKey = "powersave";
	public final static String startMapKey = "startMap";
	public static final String ambientVolumeKey = "ambientsoundvol";
	public static final String musicVolumeKey = "musicvol";
	public static final String effectVolumeKey = "effectvol";
	public static final String autoAwayKey = "autoAway";
	public static final String showTipsKey = "showTips";
	public static final String showChatButtonsKey = "showChatButtons";
	public static final String chatFontSizeKey = "chatFontSize";
	public static final String translateKey = "translate";
	public static final String localNpcChatKey = "showLocalNPCChat";
	public static final String timestampKey = "timestamp";
	public static final String tapLockKey = "tapLock";
	public static final String hideNotificationKey = "hideNotification";
	public static final String oldControllerKey = "oldController";
	public static final String onScreenMapKey = "onScreenMap";
	public static final String alwaysRunKey = "alwaysRun";
	public static final String cancelTradeKey = "cancelTrade";
	public static final String cancelTeamKey = "cancelTeam";
	public static final String cancelFriendsKey = "cancelFriends";
	public static final String drawEntityNamesKey = "drawEntityNames";
	public static final String drawEntityHealthKey = "drawEntityHealth";
	public static final String flashScreenOnHitKey = "flashScreenOnHit";
	
	
	/**
	 * Fallback values that match what createSettingsScreen passes to getBoolean and getInt. Some
	 * of those calls use these constants. Others repeat the same values as literals, for example
	 * 50, 16, 50 and 13 for the seek bars. A changed default therefore has to be changed in both
	 * places.
	 */
	public static final boolean lightingDefault = true;
	public static final boolean animationDefault = true;
	public static final int ambientVolumeDefault = 50;
	public static final int musicVolumeDefault = 16;
	public static final int effectVolumeDefault = 50;
	public static final boolean swearFilterDefault = true;
	public static final boolean powerSaveDefault = true;
	public static final boolean autoAwayDefault = true;
	public static final boolean showTipsDefault = true;
	public static final boolean showChatButtonsDefault = true;
	public static final int chatFontSizeDefault = 13;
	public static final boolean translateDefault = true;
	public static final boolean localNpcChatDefault = true;
	public static final boolean timestampDefault = false;
	public static final boolean tapLockDefault = false;
	public static final boolean hideNotificationDefault = false;
	public static final boolean oldControllerDefault = false;
	public static final boolean onScreenMapDefault = true;
	public static final boolean alwaysRunDefault = true;
	public static final boolean cancelTradeDefault = false;
	public static final boolean cancelTeamDefault = false;
	public static final boolean cancelFriendsDefault = false;
	public static final boolean drawEntityNamesDefault = false;
	public static final boolean drawEntityHealthDefault = false;
	public static final boolean flashScreenOnHitDefault = true;

	/**
	 * The checkbox widgets that createSettingsScreen assigns are read back by savePreferences.
	 * Until createSettingsScreen has run they are null, so savePreferences must not be reached
	 * before it.
	 */
	private CheckBoxPreference lightingPref;
	private CheckBoxPreference spareCheckPref;
	private CheckBoxPreference animationPref;
	private ListPreference spareListPref;
	private CheckBoxPreference swearFilterPref;
	private CheckBoxPreference powerSavePref;
	private CheckBoxPreference debugPref;
	private CheckBoxPreference autoAwayPref;
	private CheckBoxPreference showTipsPref;
	private CheckBoxPreference showLocalNpcChatPref;
	private CheckBoxPreference translatePref;
	private CheckBoxPreference timestampPref;
	private CheckBoxPreference oldControllerPref;
	private CheckBoxPreference tapLockPref;
	private CheckBoxPreference hideNotificationPref;
	private CheckBoxPreference showChatButtonsPref;
	private CheckBoxPreference onScreenMapPref;
	private CheckBoxPreference drawEntityNamesPref;
	private CheckBoxPreference drawEntityHealthPref;
	private CheckBoxPreference alwaysRunPref;
	private CheckBoxPreference cancelTradePref;
	private CheckBoxPreference cancelTeamPref;
	private CheckBoxPreference cancelFriendsPref;
	private CheckBoxPreference flashScreenOnHitPref;

	/**
	 * The private "org.soltetec.wintersun" file, opened in onCreate before the screen is built.
	 * Both createSettingsScreen and savePreferences dereference it, so neither may run before
	 * onCreate.
	 */
	private SharedPreferences preferences;

	/**
	 * Integer-valued widgets; savePreferences stores their getValue results with putInt.
	 */
	private SeekBarPreference ambientVolumePref;
	private SeekBarPreference musicVolumePref;
	private SeekBarPreference effectVolumePref;
	private SeekBarPreference chatFontSizePref;


	/**
	 * Builds the root screen and, for each group, a PreferenceScreen that wraps one
	 * PreferenceCategory. The nested screen is added to the root, and the widgets go into the
	 * category. Each widget's starting state comes from preferences, with a fallback when the
	 * entry is missing. Each widget is kept in a field so savePreferences can read it. Calling
	 * this again would replace those fields with fresh widgets.
	 */
	private PreferenceScreen createSettingsScreen() {
		
		PreferenceScreen rootNode = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory loginDetailsCategory = new PreferenceCategory(this);
		loginDetailsCategory.setTitle("Login details2");

		PreferenceScreen loginDetailsScreen = getPreferenceManager().createPreferenceScreen(this);
		loginDetailsScreen.setTitle("Login details");
		loginDetailsScreen.addPreference(loginDetailsCategory);
		
		// Added to the root, the nested screen appears as a single entry that opens its category
		// on a page of its own; onPreferenceTreeClick gives that page its background.
		rootNode.addPreference(loginDetailsScreen);

		usernamePref = new EditTextPreference(this);
		// The widget key "U" is not usernameKey. The text shown comes from the explicit setText
		// below, read from the private file, rather than from the widget's own storage.
		usernamePref.setKey("U");
		usernamePref.setTitle("Username");
		usernamePref.setSummary("Login to the realm as this user");
		usernamePref.setDialogTitle("Enter username");
		usernamePref.setText(preferences.getString(usernameKey, ""));
		loginDetailsCategory.addPreference(usernamePref);

		passwordPref = new EditTextPreference(this);
		passwordPref.setKey("P");
		passwordPref.setTitle("Password");
		passwordPref.setSummary("Your password (keep this secret!)");
		passwordPref.setDialogTitle("Enter your password");
		passwordPref.setText(preferences.getString(passwordKey, ""));
		// Masked as the login dialogs mask it, and kept out of the widget's own file: the game's
		// copy under passwordKey is the only one written.
		passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPref.setPersistent(false);
		loginDetailsCategory.addPreference(passwordPref);

		PreferenceCategory gameOptionsCategory = new PreferenceCategory(this);
		gameOptionsCategory.setTitle("Game Options");

		PreferenceScreen gameOptionsScreen = getPreferenceManager().createPreferenceScreen(this);
		gameOptionsScreen.setTitle("Game Options");
		gameOptionsScreen.addPreference(gameOptionsCategory);

		rootNode.addPreference(gameOptionsScreen);

		swearFilterPref = new CheckBoxPreference(this);
		swearFilterPref.setKey("pSwear");
		swearFilterPref.setTitle("Swear filter");
		swearFilterPref.setSummary("Enable the 'biscuit' swear filter ");
		// The fallback true matches swearFilterDefault, so a first run with no stored entry shows
		// the box ticked.
		swearFilterPref.setChecked(preferences.getBoolean(swearFilterKey, true));
		gameOptionsCategory.addPreference(swearFilterPref);

		translatePref = new CheckBoxPreference(this);
		translatePref.setKey("translatePref");
		translatePref.setTitle("Automatic translations");
		translatePref.setSummary("Translate other players chat to your language if they speak a different language");
		translatePref.setChecked(preferences.getBoolean(translateKey, true));
		gameOptionsCategory.addPreference(translatePref);

		showLocalNpcChatPref = new CheckBoxPreference(this);
		showLocalNpcChatPref.setKey("showLocalNPC");
		showLocalNpcChatPref.setTitle("Show NPC Chat in chat window");
		showLocalNpcChatPref.setSummary("Shows nearby NPC chat in the chat window. If off then it appears in the game screen only");
		showLocalNpcChatPref.setChecked(preferences.getBoolean(localNpcChatKey, true));
		gameOptionsCategory.addPreference(showLocalNpcChatPref);

		ambientVolumePref = new SeekBarPreference(this,null);
		ambientVolumePref.setKey("pAmbients");
		ambientVolumePref.setTitle("Ambient Volume");
		ambientVolumePref.setSummary("Set the ambient sound volume");
		// getInt falls back to 50 when nothing is stored, so a fresh install starts ambient sound
		// at 50, the same as ambientVolumeDefault.
		ambientVolumePref.setValue(preferences.getInt(ambientVolumeKey, 50));
		gameOptionsCategory.addPreference(ambientVolumePref);
		
		musicVolumePref = new SeekBarPreference(this,null);
		musicVolumePref.setKey("pMusic");
		musicVolumePref.setTitle("Music Volume");
		musicVolumePref.setSummary("Set the background music volume");
		// Music falls back to 16 rather than 50, matching musicVolumeDefault, so music starts
		// quieter than the other two volumes.
		musicVolumePref.setValue(preferences.getInt(musicVolumeKey, 16));
		gameOptionsCategory.addPreference(musicVolumePref);

		effectVolumePref = new SeekBarPreference(this,null);
		effectVolumePref.setKey("pEffects");
		effectVolumePref.setTitle("Sound Effects");
		effectVolumePref.setSummary("Set the sound effect volume");
		effectVolumePref.setValue(preferences.getInt(effectVolumeKey, 50));
		gameOptionsCategory.addPreference(effectVolumePref);


		// User Interface Options
		PreferenceCategory userInterfaceCategory = new PreferenceCategory(this);
		userInterfaceCategory.setTitle("User Interface");		

		PreferenceScreen userInterfaceScreen = getPreferenceManager().createPreferenceScreen(this);
		userInterfaceScreen.setTitle("User Interface");
		userInterfaceScreen.addPreference(userInterfaceCategory);

		rootNode.addPreference(userInterfaceScreen);

		showTipsPref = new CheckBoxPreference(this);
		showTipsPref.setKey("pTips");
		showTipsPref.setTitle("Show tips");
		showTipsPref.setSummary("Show tips when you start the game");
		showTipsPref.setChecked(preferences.getBoolean(showTipsKey, true));
		userInterfaceCategory.addPreference(showTipsPref);		

		onScreenMapPref = new CheckBoxPreference(this);
		onScreenMapPref.setKey("showOnScreenMap");
		onScreenMapPref.setTitle("Show the onscreen map");
		onScreenMapPref.setSummary("Show a small on-screen map underneath the movement controls");
		onScreenMapPref.setChecked(preferences.getBoolean(onScreenMapKey, true));
		userInterfaceCategory.addPreference(onScreenMapPref);

		showChatButtonsPref = new CheckBoxPreference(this);
		showChatButtonsPref.setKey("chatB");
		showChatButtonsPref.setTitle("Show chat shortcuts");
		showChatButtonsPref.setSummary("Enable some quick shortcut buttons under the chat window");
		showChatButtonsPref.setChecked(preferences.getBoolean(showChatButtonsKey, true));
		userInterfaceCategory.addPreference(showChatButtonsPref);

		timestampPref = new CheckBoxPreference(this);
		timestampPref.setKey("ctimesmp");
		timestampPref.setTitle("Timestamps on chat messages");
		timestampPref.setSummary("Show a time next to each chat/battle message");
		// This and several later fallbacks use the *Default constants directly, so changing those
		// constants changes what a fresh install shows here.
		timestampPref.setChecked(preferences.getBoolean(timestampKey, timestampDefault));
		userInterfaceCategory.addPreference(timestampPref);

		// This seek bar gets two more constructor arguments than the volume bars. Its stored size
		// falls back to 13, the same as chatFontSizeDefault.
		chatFontSizePref = new SeekBarPreference(this,null,10,16);
		chatFontSizePref.setKey("pChFonSize");
		chatFontSizePref.setTitle("Chat window font size");
		chatFontSizePref.setSummary("Sets the size of the font in the chat window");
		chatFontSizePref.setValue(preferences.getInt(chatFontSizeKey, 13));
		userInterfaceCategory.addPreference(chatFontSizePref);


		drawEntityNamesPref = new CheckBoxPreference(this);
		drawEntityNamesPref.setKey("pdrawentitynames");
		drawEntityNamesPref.setTitle("Show NPC names");
		drawEntityNamesPref.setSummary("Always shows NPC names in the games like normal players");
		drawEntityNamesPref.setChecked(preferences.getBoolean(drawEntityNamesKey, drawEntityNamesDefault));
		userInterfaceCategory.addPreference(drawEntityNamesPref);

		drawEntityHealthPref = new CheckBoxPreference(this);
		drawEntityHealthPref.setKey("pdrawentityhealth");
		drawEntityHealthPref.setTitle("Show everyones health");
		drawEntityHealthPref.setSummary("Always shows NPC and players health just under the name");
		drawEntityHealthPref.setChecked(preferences.getBoolean(drawEntityHealthKey, drawEntityHealthDefault));
		userInterfaceCategory.addPreference(drawEntityHealthPref);


		cancelTradePref = new CheckBoxPreference(this);
		cancelTradePref.setKey("pcancelTrade");
		cancelTradePref.setTitle("Automatically cancel trades");
		cancelTradePref.setSummary("Cancel any trade requests from other users to yourself");
		cancelTradePref.setChecked(preferences.getBoolean(cancelTradeKey, cancelTradeDefault));
		userInterfaceCategory.addPreference(cancelTradePref);

		cancelTeamPref = new CheckBoxPreference(this);
		cancelTeamPref.setKey("pcancelTeam");
		cancelTeamPref.setTitle("Automatically refuse team invites");
		cancelTeamPref.setSummary("Cancel any team invites from other players");
		cancelTeamPref.setChecked(preferences.getBoolean(cancelTeamKey, cancelTeamDefault));
		userInterfaceCategory.addPreference(cancelTeamPref);

		cancelFriendsPref = new CheckBoxPreference(this);
		cancelFriendsPref.setKey("pcancelFriend");
		cancelFriendsPref.setTitle("Automatically refuse friend requests");
		cancelFriendsPref.setSummary("Cancel any friend requests from other players");
		cancelFriendsPref.setChecked(preferences.getBoolean(cancelFriendsKey, false));
		userInterfaceCategory.addPreference(cancelFriendsPref);

		alwaysRunPref = new CheckBoxPreference(this);
		alwaysRunPref.setKey("pAlwaysRun");
		alwaysRunPref.setTitle("Always Run");
		alwaysRunPref.setSummary("Always run when pressing the direction controls");
		alwaysRunPref.setChecked(preferences.getBoolean(alwaysRunKey, true));
		userInterfaceCategory.addPreference(alwaysRunPref);

		tapLockPref = new CheckBoxPreference(this);
		tapLockPref.setKey("tapLockp");
		tapLockPref.setTitle("Tap based movement on arrows");
		tapLockPref.setSummary("Tap on an arrow for it to continually move you in a direction instead of presssing it to move");
		tapLockPref.setChecked(preferences.getBoolean(tapLockKey, false));
		userInterfaceCategory.addPreference(tapLockPref);

		oldControllerPref = new CheckBoxPreference(this);
		oldControllerPref.setKey("oldControllerPrefp");
		oldControllerPref.setTitle("Use the 'original' movement control");
		oldControllerPref.setSummary("Changes the controller to the original WinterSun 'arrow key' style contoller");
		// Seeded from the private file. It is added to the category only after the tap-lock state
		// and the change listener have been set up below.
		oldControllerPref.setChecked(preferences.getBoolean(oldControllerKey, false));
		
		// Tap based movement only applies to the newer controller
		tapLockPref.setEnabled(!preferences.getBoolean(oldControllerKey, false));
		// Registering this activity lets onPreferenceChange enable or disable tapLockPref while
		// the page is open. The line above sets only the starting state, from the stored flag, and
		// that flag matches what oldControllerPref was just given.
		oldControllerPref.setOnPreferenceChangeListener(this);
		
		userInterfaceCategory.addPreference(oldControllerPref);

		hideNotificationPref = new CheckBoxPreference(this);
		hideNotificationPref.setKey("notificationPrefp");
		hideNotificationPref.setTitle("Hide android notification bar");
		hideNotificationPref.setSummary("Hides the andorid notifiation bar at the top of the screen (swipe down to show it on most devices)");
		hideNotificationPref.setChecked(preferences.getBoolean(hideNotificationKey, false));
		userInterfaceCategory.addPreference(hideNotificationPref);


		// Graphics
		PreferenceCategory graphicsCategory = new PreferenceCategory(this);
		graphicsCategory.setTitle("Graphics Options");

		PreferenceScreen graphicsOptionsScreen = getPreferenceManager().createPreferenceScreen(this);
		graphicsOptionsScreen.setTitle("Graphics Options");
		graphicsOptionsScreen.addPreference(graphicsCategory);
		
		rootNode.addPreference(graphicsOptionsScreen);

		
		 // Created and seeded on every Android version so that savePreferences can always read it,
		 // even where it is never shown.
		 powerSavePref = new CheckBoxPreference(this);
		 powerSavePref.setKey("ppowersave");
		 powerSavePref.setTitle("Power savings");
		 powerSavePref.setSummary("Turns on some in game options that reduces power consumption. You likely won't notice any visual difference turning power saving off.");
		 powerSavePref.setChecked(preferences.getBoolean(powerSaveKey, powerSaveDefault));
		// Get newer versions of android to ignore power save
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
			 // Added only below Android 12 (API level 31, VERSION_CODES.S). On newer devices the
			 // box is hidden but still holds the stored value, which savePreferences writes back
			 // unchanged.
			 graphicsCategory.addPreference(powerSavePref);
		}
		 
		lightingPref = new CheckBoxPreference(this);
		// Single-letter widget keys such as "L" and "F" are distinct from lightingKey and
		// flashScreenOnHitKey; only the latter are written to the private file.
		lightingPref.setKey("L");
		lightingPref.setTitle("Use OpenGL lighting");
		lightingPref.setSummary("Enables/disables use of lights (makes the game display look nicer)");
		lightingPref.setChecked(preferences.getBoolean(lightingKey, true));
		graphicsCategory.addPreference(lightingPref);


		flashScreenOnHitPref = new CheckBoxPreference(this);
		flashScreenOnHitPref.setKey("F");
		flashScreenOnHitPref.setTitle("Flash red on damage/hit");
		flashScreenOnHitPref.setSummary("Flashes the screen red each time you take damage)");
		// The fallback true matches flashScreenOnHitDefault.
		flashScreenOnHitPref.setChecked(preferences.getBoolean(flashScreenOnHitKey, true));
		graphicsCategory.addPreference(flashScreenOnHitPref);
		
		
		animationPref = new CheckBoxPreference(this);
		animationPref.setKey("A");
		animationPref.setTitle("Animate landscape");
		animationPref.setSummary("Enables/disables animation of water, torches, etc in the landscape (makes the game more realistic");
		animationPref.setChecked(preferences.getBoolean(animationKey, true));
		graphicsCategory.addPreference(animationPref);



		PreferenceCategory gameBehaviourCategory = new PreferenceCategory(this);
		gameBehaviourCategory.setTitle("Game Behaviour");

		PreferenceScreen gameBehaviourScreen = getPreferenceManager().createPreferenceScreen(this);
		gameBehaviourScreen.setTitle("Game Behaviour");
		gameBehaviourScreen.addPreference(gameBehaviourCategory);
		
		rootNode.addPreference(gameBehaviourScreen);

		autoAwayPref = new CheckBoxPreference(this);
		autoAwayPref.setKey("aaway");
		autoAwayPref.setTitle("Auto away when backgrounded");
		autoAwayPref.setSummary("Sets you as 'AFK' when you switch away to another task, and undoes AFK when you come back");
		autoAwayPref.setChecked(preferences.getBoolean(autoAwayKey, true));
		gameBehaviourCategory.addPreference(autoAwayPref);

		
		
		// Debugging
		
		PreferenceCategory debugCategory = new PreferenceCategory(this);
		debugCategory.setTitle("Debugging");
		

		PreferenceScreen debugScreen = getPreferenceManager().createPreferenceScreen(this);
		debugScreen.setTitle("Debugging");
		debugScreen.addPreference(debugCategory);
		
		rootNode.addPreference(debugScreen);

		debugPref = new CheckBoxPreference(this);
		debugPref.setKey("G");
		debugPref.setTitle("Send anonymous debug");
		debugPref.setSummary("Sends debugging information when the app would normally crash. No personal information is sent");
		// Stored under the literal "sendDebug", which has no constant here. savePreferences writes
		// the same literal, so both strings must stay identical or the setting will not survive a
		// reopen.
		debugPref.setChecked(preferences.getBoolean("sendDebug", true));
		debugCategory.addPreference(debugPref);
		
		// The widget fields that savePreferences reads are all assigned by now; onCreate installs
		// this root with setPreferenceScreen.
		return rootNode;
	}

	/**
	 * Copies each widget's current state into one editor and commits it as a single batch. It uses
	 * the same keys createSettingsScreen read from, so reopening the screen shows what was saved.
	 * Runs from onPause and needs preferences and the widget fields to be set, which onCreate does
	 * first.
	 */
	public void savePreferences() {

		SharedPreferences.Editor editor = preferences.edit();

		// Login

		editor.putString(usernameKey,usernamePref.getText());
		// passwordPref is not persistent, so this putString is the only place its text is written.
		editor.putString(passwordKey, passwordPref.getText());

		// Settings

		editor.putBoolean(swearFilterKey, swearFilterPref.isChecked());
		editor.putBoolean(lightingKey, lightingPref.isChecked());
		
		editor.putInt(ambientVolumeKey, ambientVolumePref.getValue());
		editor.putInt(musicVolumeKey, musicVolumePref.getValue());
		editor.putInt(effectVolumeKey, effectVolumePref.getValue());
		editor.putBoolean(animationKey, animationPref.isChecked());
		// Written whether or not the box was shown. When hidden, it still holds the value read at
		// build time, so the stored flag is kept rather than reset.
		editor.putBoolean(powerSaveKey, powerSavePref.isChecked());
		editor.putBoolean(showTipsKey, showTipsPref.isChecked());
		editor.putBoolean(translateKey, translatePref.isChecked());
		editor.putBoolean(timestampKey, timestampPref.isChecked());
		editor.putBoolean(tapLockKey, tapLockPref.isChecked());
		editor.putBoolean(hideNotificationKey, hideNotificationPref.isChecked());
		editor.putBoolean(oldControllerKey, oldControllerPref.isChecked());
		editor.putBoolean(onScreenMapKey, onScreenMapPref.isChecked());
		editor.putBoolean(drawEntityNamesKey, drawEntityNamesPref.isChecked());
		editor.putBoolean(drawEntityHealthKey, drawEntityHealthPref.isChecked());
		editor.putBoolean(showChatButtonsKey, showChatButtonsPref.isChecked());
		editor.putInt(chatFontSizeKey, chatFontSizePref.getValue());
		editor.putBoolean(localNpcChatKey, showLocalNpcChatPref.isChecked());
		editor.putBoolean(alwaysRunKey, alwaysRunPref.isChecked());
		editor.putBoolean(cancelTradeKey, cancelTradePref.isChecked());
		editor.putBoolean(cancelTeamKey, cancelTeamPref.isChecked());
		editor.putBoolean(cancelFriendsKey, cancelFriendsPref.isChecked());
		editor.putBoolean(flashScreenOnHitKey, flashScreenOnHitPref.isChecked());
		// Same literal key that createSettingsScreen reads for debugPref.
		editor.putBoolean("sendDebug", debugPref.isChecked());
		
		// commit writes to storage before returning, so the values are on disk by the time onPause
		// finishes.
		editor.commit();

	}

	@Override
	public void finish() {
		super.finish();
		// Placed right after super.finish so the closing transition uses a fade instead of the
		// default animation.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}



	/**
	 * Works in a fixed order: theme and title, then the optional background, then opening the
	 * private file, clearing the widgets' own file and building the hierarchy. The private file
	 * must be open before createSettingsScreen, which reads every starting value from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setPreferenceScreen creates the list views, so the widgets pick up this
		// theme.
		setTheme(android.R.style.Theme_DeviceDefault);
		
		setTitle("WinterSun Settings");
		
		// Reuses the map view's (blurred) screenshot when one exists. With no bitmap, the theme's
		// window background stays.
		Bitmap bm = WinterSun.getInstance().getMapView().renderer.screenshot;
		if (bm!=null) {
			// The window background set here is what onPreferenceTreeClick later copies onto each
			// nested page's window.
			this.getWindow().setBackgroundDrawable(new BitmapDrawable(bm));
		}

		// MODE_PRIVATE makes the file accessible only to this app. It must be opened before
		// createSettingsScreen runs and before onPause can call savePreferences.
		preferences = getSharedPreferences("org.soltetec.wintersun", MODE_PRIVATE);
		// The widgets also persist under their own keys in the default file; clear those copies so
		// they cannot override the values loaded from the file above.
		getPreferenceManager().getSharedPreferences().edit().clear().commit();

		// Runs after the clear above, so each widget starts from the value it was given from the
		// private file.
		setPreferenceScreen(createSettingsScreen());

	}

	/**
	 * Saves on every pause, including a switch to another app, not only when the screen closes, so
	 * no separate save action is needed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
	}



	/**
	 * Only oldControllerPref registers this listener, so the branch covers every call made here. A
	 * CheckBoxPreference passes its new state as a Boolean, unboxed by the cast. Ticking the old
	 * controller gives true and disables tap lock; unticking it re-enables tap lock. Returning
	 * true lets the checkbox accept the change.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		
		if (pref==oldControllerPref) {
			tapLockPref.setEnabled(!((boolean)newValue));
		}
		return true;
	}


    
	/**
	 * Lets the superclass open the clicked item first; for a nested screen this shows its page as
	 * a Dialog, which getDialog then returns. That page's window gets a fresh copy of this
	 * activity's background through getConstantState().newDrawable(), so the two windows do not
	 * share one drawable instance. Returns false whatever the superclass returned.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference p) {

		super.onPreferenceTreeClick(ps, p);
		// Give nested preference screens the same background as this one
		if (p != null && p instanceof PreferenceScreen) {
			Dialog d = ((PreferenceScreen)p).getDialog();
			if (d != null) {
				d.getWindow().getDecorView()
					.setBackgroundDrawable(getWindow()
							.getDecorView().getBackground().getConstantState().newDrawable());
			}
		}
		return false;
	}
	
	
	
}
