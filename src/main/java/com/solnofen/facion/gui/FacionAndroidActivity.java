/*
 * Runs the main measuring screen. onCreate binds the layout's views, opens the history and
 * heart-rate databases, and draws the finger guide SVG into a bitmap. It then hands the vital-sign
 * views to MainView and shows the daily tip, rating, profile, ad and Google Fit prompts as due.
 * MainView calls back through onPlayToggled, onMeasuringChanged and updateVitalSignViews, while
 * the options menu switches which rates are measured and stores the choice in AppPreferences. The
 * about and share dialogs use showDialog ids 100 and 101, and onPrepareDialog stops processing
 * each time either is shown. Other lifecycle methods pause and resume processing, connect and
 * disconnect Google Fit, and release ads, audio, files and databases.
 */
package com.solnofen.facion.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.solnofen.facion.gui.charting.HistoryFragmentActivity;
import com.solnofen.facion.gui.history.DailyTipsDatabase;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.share.ShareDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public class FacionAndroidActivity extends SherlockFragmentActivity {
	/**
	 * Set in onCreate from the layout; most methods below use it without a null check, so they
	 * rely on onCreate having run.
	 */
	MainView mainView = null;
	/**
	 * Taken from mainView.isStopped() in onPause and read in onResume to decide whether processing
	 * starts once the camera preview is up again.
	 */
	private boolean wasMeasuringOnPause = false;
	private boolean isLandscape = false;
	private MediaPlayer clickSound = null;
	/**
	 * The most recent about dialog from onCreateDialog, kept so its WebView can be released when a
	 * new one replaces it and again in onDestroy.
	 */
	private volatile AboutDialog aboutDialog = null;
	ToggleButtonFixedRatio playButton;
	MenuItem shareMenuItem = null;
	private MenuItem measureSwitchMenuItem = null;

	private VitalSignView heartRateView; // heart rate view in cozy mode
	private VitalSignView breathRateView; // breath rate view in cozy mode
	private ViewGroup heartAndBreathGroup;
	private VitalSignView compactHeartRateView; // heart rate view in compact mode
	private VitalSignView compactBreathRateView; // breath rate view in compact mode

	private TextView fingerInstructionText;
	private ImageView fingerInstructionImage;
	private ImageView backgroundImage;

	private AdView adView;
	/**
	 * share() refuses to run while this is true and sets it only after showing dialog 101; nothing
	 * in this class sets it back to false.
	 */
	volatile boolean isSharing = false;

	/** Values captured for the share dialog */
	private volatile int heartbeatForShare;
	private volatile int breathRateForShare;
	private volatile File screenshotFile;
	private volatile Human human;
	/**
	 * Created and opened once by initDialogsAndTips; showDailyTip closes it after reading, and
	 * onCreate closes it when no tip is due, so it is open only during onCreate.
	 */
	private DailyTipsDatabase tipsDatabase;
	AlertDialog dailyTipsDialog;

	private AlertDialog googleFitDialog;

	/**
	 * Clears the time of day in the default time zone so dates compare by calendar day; e.g. 23:59
	 * on one day and 00:01 the next truncate to different midnights, so after() is true though
	 * only two minutes passed.
	 */
	private static Date truncateToDay( Date d ) {
		Calendar c = Calendar.getInstance();
		c.setTime( d );
		c.set( Calendar.HOUR_OF_DAY, 0 );
		c.set( Calendar.MINUTE, 0 );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MILLISECOND, 0 );

		return c.getTime();
	}

	/**
	 * Must run before any findViewById in onCreate, since setContentView inflates the layout those
	 * lookups read; the screen also stays on while this window is shown.
	 */
	private void initView() {
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		// remove background
		getSupportActionBar().setBackgroundDrawable( null );

		setContentView( R.layout.main );
	}

	private void openHistory() {
		startActivity( new Intent( this, HistoryFragmentActivity.class ) );
	}

	private void openSettings() {
		startActivity( new Intent( getBaseContext(), Preferences.class ) );
	}

	private void showAboutDialog() {
		// Id 100 maps to AboutDialog in onCreateDialog; onPrepareDialog runs again each time it is
		// shown.
		showDialog( 100 );
	}

	private void share() {
		if ( !isSharing ) { // user not trying to share on one screen before dialog finish appear on screen
			// capture the share values and the screenshot file before showDialog()
			heartbeatForShare = mainView.getHeartbeatForShare();
			breathRateForShare = mainView.getBreathRateForShare();
			screenshotFile = mainView.getScreenshotFile();
			human = mainView.getHuman();

			if ( screenshotFile == null ) { // fail to get screenshot or not able to save
				FacionUtils.showToastById( R.string.toast_fail_to_share );
			}
			else {
				// isSharing is set only when the dialog really shows, so a failed screenshot
				// leaves sharing open for another try.
				showDialog( 101 );
				isSharing = true;
			}
		}
	}

	private void showGoogleFitDialog() {
		// Built on the first call and reused afterwards; this method only configures the dialog,
		// so the caller must call show() itself, as onCreate does.
		if ( googleFitDialog == null ) {
			googleFitDialog = (new AlertDialog.Builder( this )).create();
			googleFitDialog.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getResources().getString( R.string.connect_now_button ),
					new ConnectGoogleFitListener( this ) );
			googleFitDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString( R.string.no_thanks_button ),
					new GoogleFitDialogShownListener( this ) );
			googleFitDialog.setTitle( R.string.allow_google_fit_dialog_title );
			googleFitDialog.setMessage( getResources().getString( R.string.allow_google_fit_dialog_message ) );
			googleFitDialog.setIcon( R.drawable.fit_72x72 );
		}
	}

	private void initDialogsAndTips() {
		// The message is left empty here; showDailyTip fills it before the dialog is shown.
		if ( dailyTipsDialog == null ) {
			dailyTipsDialog = (new AlertDialog.Builder( this )).create();
			dailyTipsDialog.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getResources().getString( R.string.dailytips_ok ),
					new CancelDialogListener( this ) );
			dailyTipsDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString( R.string.dailytips_learnmore ),
					new OpenBlogListener(this) );
			dailyTipsDialog.setTitle( getResources().getString( R.string.dailytips_title ) );
		}
		// prepareDatabase runs before openDatabase, and a SQLException from opening is rethrown,
		// so onCreate stops instead of continuing without tips.
		if ( tipsDatabase == null ) {
			tipsDatabase = new DailyTipsDatabase( this );
			tipsDatabase.prepareDatabase();
			try {
				tipsDatabase.openDatabase();
			}
			catch ( SQLException e ) {
				throw e;
			}
		}
	}

	/**
	 * Needs tipsDatabase opened by initDialogsAndTips. Picks a random tip in the language named by
	 * the localized lang_code resource, then closes the database, so it works once per open.
	 */
	private void showDailyTip() {
		String lang = getResources().getString( R.string.lang_code );
		Log.d( "lang_code", lang );
		String dailyTip = tipsDatabase.getRandomTip( lang );
		dailyTipsDialog.setMessage( dailyTip );
		tipsDatabase.close();
	}

	/**
	 * Only the checked state acts. runOnUiThread runs the runnable at once on the UI thread and
	 * posts it from any other thread.
	 */
	public void onPlayToggled() {
		if ( playButton.isChecked() ) {
			runOnUiThread( new CheckedClickRunnable(this) );
		}
	}

	public void onMeasuringChanged( boolean isMeasuring ) {
		runOnUiThread( new SetVisibleRunnable(this,isMeasuring) );
	}

	/**
	 * Each call releases the previous MediaPlayer before making a new one, so at most one player
	 * is held; if MediaPlayer.create returns null, no sound plays and clickSound stays null.
	 */
	public void playClickSound() {
		// Release the old player
		MediaPlayer mp = clickSound;
		if ( mp != null ) {
			mp.stop();
			mp.release();
			clickSound = null;
		}

		// Start the new player
		mp = MediaPlayer.create( this, R.raw.button_click );
		if ( mp != null ) {
			mp.setLooping( false );
			mp.start();
			clickSound = mp;
		}
	}

	/**
	 * Picks one of three layouts from MainView's enabled rates: cozy heart view for heart only,
	 * cozy breath view for breath only, and the compact pair in heartAndBreathGroup for both. If
	 * no branch matches, visibilities stay as they were.
	 */
	public void updateVitalSignViews() {
		// The measure switch's title and icon name the next mode: onPrepareOptionsMenu sets them again
		supportInvalidateOptionsMenu();
		if ( mainView.isHeartRateEnabled() && !mainView.isBreathRateEnabled() ) {
			heartRateView.setVisibility( View.VISIBLE );
			breathRateView.setVisibility( View.GONE );
			heartAndBreathGroup.setVisibility( View.GONE );
			// MainView writes its readings into whichever view is visible, so it is repointed in
			// every branch; the finger instruction and background images change only in this
			// heart-only branch.
			mainView.setVitalSignHeartView( heartRateView );

			// Enabling/disabling finger instruction depending on finger mode
			fingerInstructionImage.setVisibility( mainView.isFingerMode() ? View.INVISIBLE : View.VISIBLE );
			fingerInstructionText.setVisibility( mainView.isFingerMode() ? View.INVISIBLE : View.VISIBLE );

			// Enabling/disabling background image
			backgroundImage.setVisibility( mainView.isFingerMode() ? View.INVISIBLE : View.VISIBLE );
		}
		else if ( mainView.isBreathRateEnabled() && !mainView.isHeartRateEnabled() ) {
			heartRateView.setVisibility( View.GONE );
			breathRateView.setVisibility( View.VISIBLE );
			heartAndBreathGroup.setVisibility( View.GONE );
			mainView.setVitalSignBreathView( breathRateView );
		}
		else if ( mainView.isBothRatesEnabled() ) {
			heartRateView.setVisibility( View.GONE );
			breathRateView.setVisibility( View.GONE );
			heartAndBreathGroup.setVisibility( View.VISIBLE );
			// Both-rates mode replaces the cozy views given in onCreate with the compact pair.
			mainView.setVitalSignHeartView( compactHeartRateView );
			mainView.setVitalSignBreathView( compactBreathRateView );
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Every activity result goes to GoogleFitRecorder with its request and result codes; the
		// data intent is not passed on.
		GoogleFitRecorder.getInstance().onActivityResult( requestCode, resultCode );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Forces the overflow menu button to appear in the action bar
		try {
			// Setting the private sHasPermanentMenuKey field to false makes ViewConfiguration
			// report no hardware menu key, so the action bar shows its overflow button; if the
			// field is missing or inaccessible, the exception is swallowed and the default stays.
			ViewConfiguration config = ViewConfiguration.get( this );
			Field menuKeyField = ViewConfiguration.class.getDeclaredField( "sHasPermanentMenuKey" );
			if ( menuKeyField != null ) {
				menuKeyField.setAccessible( true );
				menuKeyField.setBoolean( config, false );
			}
		}
		catch ( Exception ex ) {
		}

		initView();

		// Cancel the start/stop notification
		NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		// Cancelling by id only removes a notification posted under that same id.
		notificationManager.cancel( 848769 );

		// bind view
		mainView = (MainView) findViewById( R.id.mainView );
		heartRateView = (VitalSignView) findViewById( R.id.vitalSignHeartRateCozyView );
		breathRateView = (VitalSignView) findViewById( R.id.vitalSignBreathRateCozyView );
		heartAndBreathGroup = (ViewGroup) findViewById( R.id. vitalSignHeartAndBreathGroup );
		compactHeartRateView = (VitalSignView) findViewById( R.id.vitalSignHeartRateCompactView );
		compactBreathRateView = (VitalSignView) findViewById( R.id.vitalSignBreathRateCompactView );
		fingerInstructionImage = (ImageView) findViewById( R.id.fingerInstructionImageView );
		fingerInstructionText = (TextView) findViewById( R.id.fingerInstructionTextView );
		backgroundImage = (ImageView) findViewById( R.id.mainBackgroundImageView );

		// Open the databases
		HistoryDatabase.getInstance().open();
		HeartRateDatabase.getInstance().open();

		// Render the SVG into a bitmap
		PictureDrawable pictureDrawable;
		try {
			// AndroidSVG renders the raw resource to a Picture; a parse failure becomes an
			// IllegalArgumentException that stops onCreate.
			pictureDrawable = new PictureDrawable( SVG.getFromResource( getResources(), R.raw.guide_fingerpress1_1basic ).renderToPicture() );
		}
		catch ( SVGParseException e ) {
			throw new IllegalArgumentException( "Cannot parse SVG resource " + R.raw.guide_fingerpress1_1basic, e );
		}
		// The bitmap takes the picture's intrinsic size at 4 bytes a pixel in ARGB_8888; e.g. 300
		// by 400 pixels needs 480,000 bytes.
		Bitmap bitmap =	Bitmap.createBitmap(
				pictureDrawable.getIntrinsicWidth(),
				pictureDrawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		canvas.drawPicture( pictureDrawable.getPicture() );
		fingerInstructionImage.setImageBitmap( bitmap );

		// The cozy views are set before bindViews and initEstimators, and updateVitalSignViews
		// runs last so it can swap in the compact pair when both rates are enabled.
		mainView.setVitalSignHeartView( heartRateView );
		mainView.setVitalSignBreathView( breathRateView );
		mainView.bindViews();
		mainView.initEstimators();
		updateVitalSignViews();

		// Check whether the screen is in landscape
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			// Read only by onWindowFocusChanged to decide whether to set MainView's baseline.
			isLandscape = true;
		}
		playButton = (ToggleButtonFixedRatio) findViewById( R.id.playButton );
		playButton.setOnCheckedChangeListener( new CameraPreviewToggleListener(this) );

		// for Daily tips
		initDialogsAndTips();
		Date today = new Date();
		// A stored value of -1 is treated as no tip date saved yet.
		long lastDailyTipsPoppedUpDateTime = FacionApplication.getInstance().getPreferences().getLong( "dailyTipsDate" );
		if ( lastDailyTipsPoppedUpDateTime != -1L ) {
			Date lastDailyTipsPoppedUpDate = new Date( lastDailyTipsPoppedUpDateTime );
			// A tip shows at most once per calendar day: last shown yesterday at 22:00 and now
			// 08:00 gives differing days, so it shows and today's time is stored; a second launch
			// today finds equal days and only closes the database.
			if ( truncateToDay(today).after(truncateToDay(lastDailyTipsPoppedUpDate)) ) {
				showDailyTip();
				dailyTipsDialog.show();
				FacionApplication.getInstance().getPreferences().setLong(
						"dailyTipsDate",
						today.getTime() );
			}
			else {
				tipsDatabase.close();
			}
		}
		else { // no daily tips date stored yet
			// On the first run the date is stored before the tip shows, so the next tip waits for
			// a later day.
			FacionApplication.getInstance().getPreferences().setLong(
					"dailyTipsDate",
					today.getTime() );
			showDailyTip();
			dailyTipsDialog.show();
		}

		AppRater.showRateDialogIfDue( this );

		ProfileDialog.showProfileDialogIfNeeded( this );

		// Add the ad banner view
		adView = (AdView) findViewById( R.id.adView );
		// Devices listed with addTestDevice get test ads instead of live ones.
		AdRequest adRequest =
				new AdRequest.Builder()
				.addTestDevice( AdRequest.DEVICE_ID_EMULATOR )
				.addTestDevice( "TEST_EMULATOR" )
				.addTestDevice( "51440DC7C37E826EF8352B33563382C9" )
				.addTestDevice( "369A4544D95325C603BF1935AB4E59D7" )
				.addTestDevice( "370753ABC7156230739587263CB7F088" )
				.addTestDevice( "CA7501D296A8A102B182EE54C08D9997" )
				.build();
		adView.loadAd( adRequest );

		// Analytics
		((FacionApplication)getApplication()).getTracker( TrackerType.APP_TRACKER );

		// Restores Google Fit state from the saved bundle only when Fit is enabled.
		if ( FacionUtils.isGoogleFitEnabled() ) {
			GoogleFitRecorder.getInstance().restoreState( savedInstanceState, this );
		}

		// showing google fit allow dialog
		if ( !FacionApplication.getInstance().getPreferences().getBoolean("isGoogleFitDialogShown") ) {
			// The isGoogleFitDialogShown preference decides whether the prompt appears; this
			// method never sets it, so the prompt shows on every create until something else does.
			GoogleFitRecorder.getInstance().restoreState( savedInstanceState, this );
			showGoogleFitDialog();
			googleFitDialog.show();
		}
	}

	@Override
	public Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		// Only ids 101 and 100 build dialogs; any other id returns null.
		switch ( id ) {
		case 101:
			dialog = new ShareDialog( this );
			break;
		case 100:
			// Releases the old dialog's WebView before replacing the reference, which would
			// otherwise be lost.
			AboutDialog oldAboutDialog = aboutDialog;
			if ( oldAboutDialog != null ) {
				// Release the previous about dialog before creating a new one
				oldAboutDialog.releaseWebView();
			}
			dialog = aboutDialog = new AboutDialog( this );
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getSupportMenuInflater().inflate(R.menu.main, menu);

		// onPrepareOptionsMenu retitles measureSwitchMenuItem, so it relies on this lookup having
		// run first.
		shareMenuItem = menu.findItem( R.id.menu_share );
		measureSwitchMenuItem = menu.findItem( R.id.menu_measure_switch );

		return true; // Show the menu
	}

	@Override
	public void onDestroy() {
		// Teardown releases the ad view, MainView's executor, the click player, the screenshot
		// file, the about WebView and the databases opened in onCreate.
		if ( adView != null )
		{
			// Clean up the ad banner view
			adView.destroy();
		}

		super.onDestroy();

		// clean up mainView
		if ( mainView != null ) {
			mainView.shutdownExecutor(); // release Executor resources
		}

		// clean up digital audio
		MediaPlayer mp = clickSound;
		if ( mp != null ) {
			mp.stop();
			mp.release();
		}
		clickSound = null;

		// Delete the screenshot file
		File screenshotFile = FacionUtils.getScreenshotFile( this );
		// The path comes from FacionUtils, not the screenshotFile field, so deletion does not
		// depend on share() having run.
		if (screenshotFile != null) {
			screenshotFile.delete();
		}

		// Ensure the about dialog WebView is cleaned up
		AboutDialog oldAboutDialog = aboutDialog;
		if ( oldAboutDialog != null ) {
			oldAboutDialog.releaseWebView();
		}

		// Close the connection to the database
		HistoryDatabase.getInstance().close();
		HeartRateDatabase.getInstance().close();

		// Request garbage collection
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		assert (mainView != null);

		int itemId = item.getItemId();
		if ( itemId == R.id.menu_about ) {
			showAboutDialog();
		}
		else if ( itemId == android.R.id.home ) { // for the new ActionBar
			showAboutDialog();
		}
		else if ( itemId == R.id.menu_switch_camera ) {
			mainView.switchCamera();
		}
		else if ( itemId == R.id.menu_share ) {
			share();
		}
		else if ( itemId == R.id.menu_measure_switch ) {
			// The current title, set by onPrepareOptionsMenu, picks the next mode. The
			// menu_measure_heart_rate or menu_disable_breath_rate titles switch to heart only. Any
			// other title switches to heart plus breath in dual mode, or to breath only otherwise.
			// Preferences change only when setVitalTypes returns true.
			if ( getResources().getString(R.string.menu_measure_heart_rate).contentEquals(item.getTitle())
					|| getResources().getString(R.string.menu_disable_breath_rate).contentEquals(item.getTitle()) ) {
				if ( mainView.setVitalTypes(EnumSet.of(MeasureType.HeartRate)) ) {
					FacionApplication.getInstance().getPreferences().setBoolean( "heartRateEnable", true );
					FacionApplication.getInstance().getPreferences().setBoolean( "breathRateEnable", false );
				}
			}
			else {
				if ( FacionUtils.isDualModeEnabled() ) {
					if ( mainView.setVitalTypes(EnumSet.of(MeasureType.BreathRate,MeasureType.HeartRate)) ) {
						FacionApplication.getInstance().getPreferences().setBoolean( "heartRateEnable", true );
						FacionApplication.getInstance().getPreferences().setBoolean( "breathRateEnable", true );
					}
				}
				else {
					if ( mainView.setVitalTypes(EnumSet.of(MeasureType.BreathRate)) ) {
						FacionApplication.getInstance().getPreferences().setBoolean( "heartRateEnable", false );
						FacionApplication.getInstance().getPreferences().setBoolean( "breathRateEnable", true );
					}
				}
			}
		}
		else if ( itemId == R.id.menu_history ) {
			openHistory();
		}
		else if ( itemId == R.id.menu_settings ) {
			openSettings();
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// pause capturing
		if ( mainView != null ) {
			// Read before stopProcessing so it records MainView's state at the moment of pausing.
			wasMeasuringOnPause = mainView.isStopped();
			mainView.stopProcessing();
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		if ( id == 100 ) {
			// Processing stops while a dialog is up; the state from isStopped goes to the cancel
			// and dismiss listeners for use when the dialog closes.
			boolean wasMeasuring = mainView.isStopped();
			mainView.stopProcessing();
			dialog.setOnCancelListener( new RestartOnCancelListener(this, wasMeasuring) );
			dialog.setOnDismissListener( new RestartOnDismissListener(this, wasMeasuring) );
		}
		else if ( id == 101 ) {
			// onCreateDialog builds ShareDialog once, but this runs on every showDialog(101), so
			// the values captured in share() are pushed in here each time.
			boolean wasMeasuring = mainView.isStopped();
			mainView.stopProcessing();
			dialog.setOnCancelListener( new CancelFlagListener(this, wasMeasuring) );
			dialog.setOnDismissListener( new DismissFlagListener(this, wasMeasuring) );
			((ShareDialog)dialog).setImageFile( screenshotFile );
			((ShareDialog)dialog).setHeartRate( heartbeatForShare );
			((ShareDialog)dialog).setBreathRate( breathRateForShare );
			((ShareDialog)dialog).setAgeGroup( human );
			((ShareDialog)dialog).updateTitle();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// The title names the next mode and matches the strings onOptionsItemSelected tests: with
		// breath on, dual mode offers menu_disable_breath_rate and single mode
		// menu_measure_heart_rate; with breath off, dual offers menu_enable_breath_rate and single
		// menu_measure_breath_rate.
		if ( mainView.isBreathRateEnabled() ) {
			if ( FacionUtils.isDualModeEnabled() ) {
				measureSwitchMenuItem.setTitle(
						getResources().getString(R.string.menu_disable_breath_rate) );
				measureSwitchMenuItem.setIcon( R.drawable.ic_off_breath_rate );
			}
			else {
				measureSwitchMenuItem.setTitle(
						getResources().getString(R.string.menu_measure_heart_rate) );
				measureSwitchMenuItem.setIcon( R.drawable.ic_heart_rate );
			}
		}
		else {
			if ( FacionUtils.isDualModeEnabled() ) {
				measureSwitchMenuItem.setTitle(
						getResources().getString(R.string.menu_enable_breath_rate) );
				measureSwitchMenuItem.setIcon( R.drawable.ic_on_breath_rate );
			}
			else {
				measureSwitchMenuItem.setTitle(
						getResources().getString(R.string.menu_measure_breath_rate) );
				measureSwitchMenuItem.setIcon( R.drawable.ic_on_breath_rate );
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if ( mainView != null ) {
			// In dual mode breath-only becomes heart plus breath; otherwise heart plus breath
			// falls back to heart only. Heart-only is set again in both modes, and the remaining
			// cases are left unchanged.
			if ( FacionUtils.isDualModeEnabled() ) {
				// resume to dual mode
				if ( mainView.isBreathRateEnabled() && !mainView.isHeartRateEnabled() ) {
					mainView.setVitalTypes( EnumSet.of(MeasureType.HeartRate,MeasureType.BreathRate) );
				}
				else if ( !mainView.isBreathRateEnabled() && mainView.isHeartRateEnabled() ) {
					mainView.setVitalTypes( EnumSet.of(MeasureType.HeartRate) );
				}
			}
			else {
				// resume to non-dual mode or heart rate only mode
				if ( mainView.isBreathRateEnabled() && mainView.isHeartRateEnabled() ) {
					mainView.setVitalTypes( EnumSet.of(MeasureType.HeartRate) );
				}
				else if ( !mainView.isBreathRateEnabled() && mainView.isHeartRateEnabled() ) {
					mainView.setVitalTypes( EnumSet.of(MeasureType.HeartRate) );
				}
			}
			// Restart is deferred until MainView has started the camera preview again.
			if ( wasMeasuringOnPause ) {
				mainView.setStartAfterStartCameraPreview( true );
			}
		}

		// Checked on every resume, so a reminder setting changed in Preferences takes effect on
		// return.
		if ( FacionUtils.isReminderEnabled() ) {
			FacionUtils.scheduleReminder( this );
		}
		else {
			FacionUtils.cancelReminder( this );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if ( FacionUtils.isGoogleFitEnabled() ) {
			GoogleFitRecorder.getInstance().saveState( outState );
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client is built only when not connected, and connect runs on each start; onStop
		// disconnects, so the connection lasts only while the activity is visible.
		if ( FacionUtils.isGoogleFitEnabled() ) {
			if ( !GoogleFitRecorder.getInstance().isConnected() ) {
				GoogleFitRecorder.getInstance().buildClient( this );
			}
			GoogleFitRecorder.getInstance().connect();
		}

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		if ( FacionUtils.isGoogleFitEnabled() ) {
			GoogleFitRecorder.getInstance().disconnect();
		}

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		// Runs on focus gain and loss alike; the baseline is set only in landscape, from the
		// content area's current height.
		if ( isLandscape ) {
			// Set baseline correctly based on the content area of the screen
			View contentView = findViewById( android.R.id.content );
			mainView.setBaseline( contentView.getHeight() );
		}
	}
}
