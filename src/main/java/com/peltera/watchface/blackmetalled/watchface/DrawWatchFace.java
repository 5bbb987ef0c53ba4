/*
 * Renders a round watch face into a square off-screen bitmap whose side is screenSize pixels, then
 * hands the frame to an ImageView, a widget bitmap or a wallpaper canvas. Setup runs either
 * synchronously through createWatchWidget or on a thread-pool AsyncTask through createWatch. Both
 * paths call setupEverything, then scaleAllImages, then setPaintTextSizes, and onDraw relies on
 * the paints, bitmaps and scale made there. Each frame draws the background layers, the
 * complication plates and text, and the hands, and last clips everything with a DST_IN mask.
 * Switches and modes are read from the shared preferences on every frame, and chosen colours reach
 * the paints as colour filters through setThemeOptions and setAmbientScreenColors.
 */
package com.peltera.watchface.blackmetalled.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.blackmetalled.R;
import com.peltera.watchface.blackmetalled.utils.DateFormatter;
import com.peltera.watchface.blackmetalled.utils.PelteraData;
import com.peltera.watchface.blackmetalled.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The connection callbacks below only log, and onConnected also clears stepsRequested.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private final String TAG = "DrawWatchFace";

	private PutDataRequest requestToSend;
	/**
	 * Both are created in setupEverything, so any public method that reads preferences throws a
	 * NullPointerException if it runs before setup.
	 */
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;
	private Context context;
	private boolean isRound;
	private boolean digital_mLowBitAmbient;
	private float digital_mLineHeight;
	/**
	 * Angle in degrees of the seconds sweep, at 6 degrees per second. drawAnimation writes it and
	 * analogNonAmbient reuses it for the second hand; when drawAnimation is skipped the value from
	 * the last frame that ran it stays.
	 */
	private float secondsRotation;

	/**
	 * Centres, in canvas pixels, of the third-party complication areas, written by
	 * drawComplications each time that area is drawn in third-party mode; they are public and keep
	 * the last frame's values.
	 */
	public float watchCenterX, watchCenterY, phoneCenterX, phoneCenterY,
			stepCenterX, stepCenterY, weatherCenterX, weatherCenterY,
			dateCenterX, dateCenterY, digitalCenterX, digitalCenterY;

	//time variables
	private SimpleDateFormat dayOfWeekFormat;
	/**
	 * Formats built by initFormats and bound to digitalCalendar, so they follow its time zone.
	 */
	private DateFormat dateFormat;
	private Calendar analogCalendar;
	private Calendar digitalCalendar;
	/**
	 * dateString1 is filled by setDateStrings and drawn by the built-in date complication.
	 */
	private String dateString1, dateString2;

	/**
	 * Message code sent by updateSeconds.
	 */
	private static final int MSG_UPDATE_TIME = 0;

	/**
	 * Created in setupEverything; the time receiver can switch its zone, and onDraw sets it to the
	 * current moment at the start of every frame.
	 */
	protected Time time;

	/**
	 * Registered by registerReceiver for time zone and clock changes. Only calendars whose stored
	 * zone id is "default" are moved to the new system zone; a calendar with a chosen zone keeps
	 * it.
	 */
	final BroadcastReceiver digitalTimeReceiver =
		new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {

				if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
					digitalCalendar.setTimeZone(TimeZone.getDefault());
				}

				if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
					analogCalendar.setTimeZone(TimeZone.getDefault());
				}

				// The time zone change broadcast carries the new zone id in this extra; Time.clear
				// switches the Time object to that zone before setToNow refreshes it.
				if (intent.getStringExtra("time-zone")!=null) {
					time.clear(intent.getStringExtra("time-zone"));
				}
				time.setToNow();
				// Rebuilding the formats binds them to digitalCalendar again after its zone may
				// have changed.
				initFormats();
			}
		};

	/**
	 * Reused Date that the digital complication sets to the current time each frame.
	 */
	private Date date;

	/**
	 * Ticker pace counters, one per complication. updateLongTextRefresh cycles each through 0 to
	 * 4, and nextStartCharacter moves the ticker only when the counter passed in is 0; the weather
	 * and step counters are the ones advanced in drawComplications.
	 */
	private int digitalLongTextRefresh = 0, dateLongTextRefresh = 0, watchLongTextRefresh = 0, phoneLongTextRefresh = 0, weatherLongTextRefresh = 0, stepLongTextRefresh = 0;
	/**
	 * Index of the first visible character of each scrolling long text.
	 */
	private int digitalStartValue = 0, dateStartValue = 0, watchStartValue = 0, phoneStartValue = 0, weatherStartValue = 0, stepStartValue = 0;

	/**
	 * All bitmaps below are decoded from resources and scaled by scale in scaleAllImages, except
	 * where noted.
	 */
	private Bitmap ticksBitmap;
	private Bitmap ticksSmallBitmap;
	private Bitmap numbersBitmap;
	private Bitmap stepIconBitmap;
	private Bitmap backgroundBitmap;

	/**
	 * Square ARGB target of every frame. canvas draws into it, and it is what the ImageView, the
	 * widget bitmap and the wallpaper copy show.
	 */
	private Bitmap palletBitmap;
	/**
	 * Frame artwork picked by setupWidgetImage and drawn over the face for widgets and wallpapers;
	 * it stays null until setupWidgetImage loads one.
	 */
	private Bitmap emptyWatch;
	/**
	 * Rebuilt by onDraw on every widget frame at 1.4 times screenSize and returned, possibly
	 * rescaled, by getWidgetBitmap.
	 */
	private Bitmap widgetBitmap;
	/**
	 * Mask drawn last with canvasMaskPaint; its alpha decides which face pixels survive.
	 */
	private Bitmap canvasMaskBitmap;
	/**
	 * Glow plates sit behind each complication in normal mode and are tinted by a background
	 * colour paint.
	 */
	private Bitmap digitalGlowPlateBitmap;
	private Bitmap phoneGlowPlateBitmap;
	private Bitmap watchGlowPlateBitmap;
	private Bitmap dateGlowPlateBitmap;
	private Bitmap weatherGlowPlateBitmap;
	private Bitmap stepGlowPlateBitmap;

	/**
	 * Ambient plates replace the glow plates in outline ambient mode and are tinted by
	 * ambientColorTintPaint.
	 */
	private Bitmap digitalAmbientPlateBitmap;
	private Bitmap phoneAmbientPlateBitmap;
	private Bitmap watchAmbientPlateBitmap;
	private Bitmap dateAmbientPlateBitmap;
	private Bitmap weatherAmbientPlateBitmap;
	private Bitmap stepAmbientPlateBitmap;

	private Bitmap hourHandBitmap;
	private Bitmap minuteHandBitmap;
	/**
	 * Colour overlays drawn over the plain hands with the hour and minute tint paints, so only
	 * these layers take the chosen hand colours.
	 */
	private Bitmap hourHandColorBitmap;
	private Bitmap minuteHandColorBitmap;
	private Bitmap secondHandBitmap;
	/**
	 * Sweeping seconds artwork drawn by drawAnimation under the ticks.
	 */
	private Bitmap secondHandAnimationBitmap;

	private Bitmap hourHandAmbientBitmap;
	private Bitmap minuteHandAmbientBitmap;

	private Bitmap centerBitmap;
	/**
	 * Shadow offsets in canvas pixels, set in scaleAllImages from fixed source offsets times
	 * scale.
	 */
	private float hourShadowX, hourShadowY;
	private float minuteShadowX, minuteShadowY;
	private float secondShadowX,secondShadowY;
	private Bitmap hourHandShadowBitmap;
	private Bitmap minuteHandShadowBitmap;
	private Bitmap secondHandShadowBitmap;

	private Bitmap watchIconBitmap;
	private Bitmap phoneIconBitmap;
	private Bitmap weatherIconBitmap;
	private int weatherCondition;
	/**
	 * Text shown by the built-in weather complication. setupEverything assigns a fixed value, and
	 * setWeather, through setTemp, replaces it with the stored reading and a degree sign.
	 */
	private String currentTemp = "-°";
	/**
	 * Both are set by setWeather; setTemp picks one by the unit preference.
	 */
	private int tempInCelcius, tempInFahrenheit;
	/**
	 * Offsets recomputed on every frame by the built-in watch, phone, weather and step
	 * complications; the phone area reuses the watch fields and the step area reuses the weather
	 * fields.
	 */
	private float batteryText_xOffset;
	private float batteryIcon_xOffset;
	private float watchBattery_xOffset;
	private float watchBatteryText_yOffset;
	private float watchBatteryIcon_yOffset;
	private float phoneBattery_xOffset;
	private float phoneBatteryText_yOffset;
	private float phoneBatteryIcon_yOffset;
	private float mXOffset_weatherText;
	private float mYOffset_weatherText;
	private float mXOffset_weatherIcon;
	private float mYOffset_weatherIcon;
	private float date_xOffset;
	private float date_yOffset;

	private float digital_time_xOffset;
	private float digital_time_yOffset;
	private float digital_amPm_xOffset;
	private float digital_amPm_yOffset;
	/**
	 * drawAmbient is set by drawBackground each frame and tells drawComplications to use ambient
	 * plates. drawClock is false while scaleAllImages or setWeather swap bitmaps, and onDraw then
	 * paints only a plain circle.
	 */
	private boolean drawAmbient, drawClock;

	private Paint backgroundPaint, backgroundBitmapPaint;
	/**
	 * Rotation of the background bitmap in degrees. It only moves downward and is wrapped to 0 at
	 * -360, and it survives between frames so the turn continues.
	 */
	private int backgroundRotateDegree = 0;
	/**
	 * Tint paints whose colour filters setupOptions replaces; bitmaps drawn with them are
	 * multiplied by the chosen colour.
	 */
	private Paint ambientColorTintPaint;
	private Paint backgroundColorTintPaint;
	private Paint backgroundColor2TintPaint;
	private Paint highlightColorTintPaint;
	private Paint highlight2ColorTintPaint;

	/**
	 * Text paints made by createTextPaint with the loaded typeface; their sizes come from
	 * resetTextPaint.
	 */
	private Paint digitalHourPaint, digitalMinutePaint, digitalAmPmPaint, digitalColonPaint, digitalSecondsPaint;
	private Paint datePaint;
	private Paint watchBitmapPaint, watchBatteryTextPaint;
	private Paint weatherBitmapPaint, weatherTextPaint, complicationText1Paint, complicationText2Paint, complication1LongTextPaint, complication2LongTextPaint, compRangedValue1Paint, compRangedValue2Paint;
	private Paint stepTextPaint;
	private Paint phoneBitmapPaint, phoneBatteryTextPaint;
	/**
	 * The hours, minutes and seconds tint paints colour the hand overlays; clockHandBitmapPaint
	 * draws the plain hands and shadows and is rebuilt by resetHandsFilter.
	 */
	private Paint clockHandBitmapPaint, colorSecondsTintBitmapPaint, colorHoursTintBitmapPaint, colorMinutesTintBitmapPaint;
	/**
	 * shortcutPaint draws full-colour complication images; shortcutBWPaint draws the same images
	 * in grayscale for ambient.
	 */
	private Paint numbersBitmapPaint, canvasMaskPaint, shortcutPaint, shortcutBWPaint;
	private Paint tickPaint;
	private Paint ambientCircleCenterPaint;

	/**
	 * Loaded from assets in setupEverything. createTextPaint reads it, so text paints made before
	 * it is loaded get a null typeface.
	 */
	private Typeface DIGITAL_NORMAL_TYPEFACE;
	private String digital_mAmString, digital_mPmString;
	private String steps;
	private int stepsTotal = 0;
	/**
	 * When true, onDraw leaves the ImageView alone and the frame reaches the screen through
	 * setLiveWallpaper.
	 */
	private boolean isLiveWallpaper = false;
	/**
	 * Passed with the date format preference to DateFormatter in setDateStrings.
	 */
	private boolean isAbrev = false;
	private int dateLines = 1;

	/**
	 * Separator between hours and minutes in the digital clock.
	 */
	static final String DIGITAL_COLON_STRING = ":";
	static final int DIGITAL_NORMAL_ALPHA = 255;
	static final int DIGITAL_MUTE_ALPHA = 255;

	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 20;
	private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
	/**
	 * Side length in pixels of the square drawing surface; every position and size on the face
	 * derives from it.
	 */
	private int screenSize, messageIncrement = 0;
	/**
	 * Set by onVisibilityChanged; until then onDraw skips the face and draws only the mask.
	 * isWidget selects the widget path in setup and drawing.
	 */
	private boolean isWatchfaceReady = false, isWidget;

	/**
	 * Matrices reused across frames; each use starts with reset, so no state carries over between
	 * frames.
	 */
	private Matrix handHourMatrix = new Matrix();
	private Matrix handMinuteMatrix = new Matrix();
	private Matrix handSecondMatrix = new Matrix();
	private Matrix handSecondAnimationMatrix = new Matrix();

	private Matrix handHourMatrixShadow = new Matrix();
	private Matrix handMinuteMatrixShadow = new Matrix();
	private Matrix handSecondMatrixShadow = new Matrix();

	private AppWidgetManager appWidgetManager;
	private ComponentName thisWidget;
	private RemoteViews remoteViews;

	/**
	 * getIcon splits this name on the underscore and uses the part before it as the icon file
	 * prefix.
	 */
	private final String SHARED_PREF_NAME = "BlackMetalLED_Prefs";

	/**
	 * May be null; onDraw checks before setting the frame on it.
	 */
	private ImageView imageView;

	/**
	 * Option codes passed to setupOptions. A code it does not test, such as BACKGROUND_COLOR or
	 * GLOW_COLOR, changes nothing.
	 */
	public static final int
		BACKGROUND_COLOR = 0, BACKGROUND1_COLOR = 1,
		BACKGROUND2_COLOR = 2, HIGHLIGHT_COLOR = 3, HIGHLIGHT1_COLOR = 4,
		HIGHLIGHT2_COLOR = 5, GLOW_COLOR = 6, GLOW1_COLOR = 7, GLOW2_COLOR = 8,
		AMBIENT_COLOR = 9, NUMBER_COLOR = 10, TEXT_COLOR = 11,
		TEXT1_COLOR = 12, TEXT2_COLOR = 13, HANDS_COLOR = 14,
		SECONDS_COLOR = 15, MINUTES_COLOR = 16, HOURS_COLOR = 17;

	/**
	 * Area codes used by drawComplications and getIcon, in the same order drawDigital draws them.
	 */
	public static final int COMPLICATION_DIGITAL = 0, COMPLICATION_DATE = 1, COMPLICATION_WATCH = 2, COMPLICATION_PHONE = 3, COMPLICATION_WEATHER = 4, COMPLICATION_STEP = 5;

	/**
	 * Matched against the "screenMode" preference. Only outline and grayscale are tested, so 1 or
	 * any other value falls to the branches that use the theme colours.
	 */
	private final int
		OUTLINE_MODE = 0, FULL_COLOR_MODE = 1,
		GRAYSCALE_MODE = 2;

	/**
	 * Filled from preferences by setThemeColors and pushed into paints by setThemeOptions.
	 */
	private int
		background1Color, background2Color, highlightColor,
		highlight2Color, ambientColor,
		numbersColor, text1Color, text2Color,
		secondsColor, minutesColor, hoursColor;

	/**
	 * Keyed store from which setupEverything and setWeather read the weather condition and
	 * temperature.
	 */
	private PelteraData pelteraData;

	private int screenMode;
	/**
	 * Ratio of screen width to the width of the mask resource, set by setImageScale. Every
	 * scaleImage call multiplies by it; for example a 400 px screen and a 320 px wide resource
	 * give 1.25.
	 */
	private float scale;
	/**
	 * Wraps palletBitmap, so all drawing through it lands in the published frame.
	 */
	private Canvas canvas;
	private int screenWidth, screenHeight;
	private boolean stepsRequested;

	/**
	 * Created in SetupTask.onPostExecute for non-widget use; both stay null for widgets.
	 */
	private Runnable refreshWatchRunnable;
	private Handler mHandler;
	/**
	 * Centre of the face in pixels, half of screenSize, set in scaleAllImages.
	 */
	private float mCenterX, mCenterY;

	/**
	 * Last date and step strings that were sized. resizePaintTextSize runs only when the text
	 * changes, and resetEverything clears both so sizes are worked out again.
	 */
	private String tempDate = "";
	private String tempSteps = "";

	/**
	 * Stores the arguments only; nothing can be drawn until createWatch or createWatchWidget has
	 * run setup.
	 */
	public DrawWatchFace(Context context, ImageView ambientWatch, boolean isWidget, int screenSize) {
		this.context = context;
		
		imageView = ambientWatch;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Runs the whole setup on the calling thread and draws one frame at once. The face must be
	 * marked ready through onVisibilityChanged before onDraw, or only the mask would be drawn.
	 */
	public synchronized void createWatchWidget() {
		setupEverything();

		scaleAllImages();
		setPaintTextSizes();

		onVisibilityChanged(true);

		// While the stored phone battery still reads the default "100%",
		// Utils.refreshServiceAction is called with "Start".
		if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
			Utils.refreshServiceAction(context, "Start");
		}

		// setupEverything wrote false to this flag at its start, so true here marks a finished
		// setup.
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

		onDraw();
	}

	/**
	 * Returns at once. SetupTask builds everything on the thread pool, and its onPostExecute
	 * finishes on the main thread, creates the refresh handler and starts the redraw loop.
	 */
	public synchronized void createWatch() {
		SetupTask setupTask = new SetupTask();
		setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reschedules the redraw loop after endWatchRefresh, using the "updateTime" preference in
	 * milliseconds with 20 as the default. Before SetupTask has made the handler it does nothing;
	 * while the loop is already scheduled it queues the runnable a second time.
	 */
	public void start() {
		if (mHandler != null) mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
	}

	/**
	 * Creates every object the drawing code needs: preferences, data store, typeface, target
	 * bitmap and canvas, calendars and all paints. Paint colours set here are starting values that
	 * setupOptions and setColor later replace.
	 */
	private void setupEverything() {
		Resources resources = context.getResources();

		sharedPrefs = context.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();

		// Opens the data store that holds the weather values; the arguments are passed as they
		// stand.
		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

		// Marks setup as unfinished until createWatchWidget or onPostExecute writes true.
		prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

		time = new Time();

		// Must be loaded before any createTextPaint call below, since those paints take this
		// typeface.
		DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/ticking-timebomb-bb.regular.ttf");

		// The target is square, screenSize on each side, and canvas draws straight into it.
		palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(palletBitmap);

		//Background Bitmap Paint
		backgroundBitmapPaint = new Paint();
		backgroundBitmapPaint.setColor(Color.BLACK);
		backgroundBitmapPaint.setFilterBitmap(true);

		// The tint paints get their working colour from the MULTIPLY filter that setupOptions
		// adds, not from setColor.
		backgroundColorTintPaint = new Paint();
		backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		backgroundColorTintPaint.setAntiAlias(true);
		backgroundColorTintPaint.setStyle(Style.FILL);
		backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
		backgroundColorTintPaint.setFilterBitmap(true);

		backgroundColor2TintPaint = new Paint();
		backgroundColor2TintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		backgroundColor2TintPaint.setAntiAlias(true);
		backgroundColor2TintPaint.setStyle(Style.FILL);
		backgroundColor2TintPaint.setTextAlign(Paint.Align.CENTER);
		backgroundColor2TintPaint.setFilterBitmap(true);

		highlightColorTintPaint = new Paint();
		highlightColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		highlightColorTintPaint.setAntiAlias(true);
		highlightColorTintPaint.setStyle(Style.FILL);
		highlightColorTintPaint.setTextAlign(Paint.Align.CENTER);

		highlight2ColorTintPaint = new Paint();
		highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.dark_red));
		highlight2ColorTintPaint.setAntiAlias(true);
		highlight2ColorTintPaint.setStyle(Style.FILL);
		highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientColorTintPaint = new Paint();
		ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		ambientColorTintPaint.setAlpha(255);
		ambientColorTintPaint.setAntiAlias(true);
		ambientColorTintPaint.setStyle(Style.FILL);
		ambientColorTintPaint.setStrokeWidth(3);
		ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
		ambientColorTintPaint.setFilterBitmap(true);

		ambientCircleCenterPaint = new Paint();
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		ambientCircleCenterPaint.setAlpha(255);
		ambientCircleCenterPaint.setAntiAlias(true);
		ambientCircleCenterPaint.setStyle(Style.FILL);
		ambientCircleCenterPaint.setStrokeWidth(2);
		ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

		tickPaint = new Paint();
		tickPaint.setColor(context.getResources().getColor(R.color.white));
		tickPaint.setStrokeWidth(2);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setAntiAlias(false);
		tickPaint.clearShadowLayer();

		// Both calendars must exist, and sharedPrefs too, before setTimeZones runs.
		analogCalendar = Calendar.getInstance();
		digitalCalendar = Calendar.getInstance();
		date = new Date();
		setTimeZones();

		digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
		digital_mAmString = "AM";
		digital_mPmString = "PM";

		//date and background
		backgroundPaint = new Paint();
		backgroundPaint.setColor(resources.getColor(R.color.black));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);

		datePaint = createTextPaint(resources.getColor(R.color.digital_date));
		datePaint.setColor(resources.getColor(R.color.digital_date));
		datePaint.setTextAlign(Paint.Align.CENTER);

		//digital clock
		digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setTextAlign(Paint.Align.CENTER);

		digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
		// Starts black; the TEXT1_COLOR option later gives it the text colour.
		digitalMinutePaint.setColor(resources.getColor(R.color.black));

		digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

		digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
		digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
		digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

		digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
		digitalColonPaint.setColor(resources.getColor(R.color.black));

		//watch battery
		watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
		watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
		watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		watchBitmapPaint = new Paint();
		watchBitmapPaint.setColor(resources.getColor(R.color.black));
		watchBitmapPaint.setFilterBitmap(true);
		watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
		// One SRC_ATOP filter shared by the icon paints. It turns every visible icon pixel black
		// but keeps alpha, so icon shapes stay until setupOptions or setColor swaps the filter.
		ColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(filter);

		//step count
		stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		stepTextPaint.setTextAlign(Paint.Align.CENTER);

		//phone battery
		phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
		phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
		phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBitmapPaint = new Paint();
		phoneBitmapPaint.setColor(resources.getColor(R.color.black));
		phoneBitmapPaint.setFilterBitmap(true);
		phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
		phoneBitmapPaint.setColorFilter(filter);

		//weather
		weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		weatherTextPaint.setTextAlign(Paint.Align.CENTER);

		complicationText1Paint = createTextPaint(resources.getColor(R.color.digital_weather));
		complicationText1Paint.setTextAlign(Paint.Align.CENTER);

		complicationText2Paint = createTextPaint(resources.getColor(R.color.digital_weather));
		complicationText2Paint.setTextAlign(Paint.Align.CENTER);

		weatherBitmapPaint = new Paint();
		weatherBitmapPaint.setColor(resources.getColor(R.color.black));
		weatherBitmapPaint.setFilterBitmap(true);
		weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
		weatherBitmapPaint.setColorFilter(filter);

		//hands
		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
		clockHandBitmapPaint.setFilterBitmap(true);

		colorSecondsTintBitmapPaint = new Paint();
		colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
		colorSecondsTintBitmapPaint.setFilterBitmap(true);

		colorMinutesTintBitmapPaint = new Paint();
		colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
		colorMinutesTintBitmapPaint.setFilterBitmap(true);

		//numbers
		numbersBitmapPaint = new Paint();
		numbersBitmapPaint.setStyle(Style.FILL);
		numbersBitmapPaint.setColor(resources.getColor(R.color.black));
		numbersBitmapPaint.setFilterBitmap(true);

		//mask
		canvasMaskPaint = new Paint();
		canvasMaskPaint.setColor(Color.BLACK);
		canvasMaskPaint.setFilterBitmap(true);
		// DST_IN keeps the pixels already on the canvas only where the mask is opaque, so drawing
		// the mask last clips the whole face to its shape.
		canvasMaskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));

		//icons
		shortcutPaint = new Paint();
		shortcutPaint.setFilterBitmap(true);

		shortcutBWPaint = new Paint();
		shortcutBWPaint.setFilterBitmap(true);
		// Saturation 0 turns images gray; used for full-colour complication images in ambient.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(matrix));

		colorHoursTintBitmapPaint = new Paint();
		colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
		colorHoursTintBitmapPaint.setFilterBitmap(true);

		//long text
		complication1LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		complication2LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));

		compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue1Paint.setStyle(Style.STROKE);
		// Range bar strokes are 15 px on widgets and 4 px otherwise; ROUND caps extend each end by
		// half the width.
		if (isWidget) {
			compRangedValue1Paint.setStrokeWidth(15);
		} else {
			compRangedValue1Paint.setStrokeWidth(4);
		}
		compRangedValue1Paint.setStrokeCap(Cap.ROUND);
		compRangedValue1Paint.setAntiAlias(true);

		compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue2Paint.setStyle(Style.STROKE);
		if (isWidget) {
			compRangedValue2Paint.setStrokeWidth(15);
		} else {
			compRangedValue2Paint.setStrokeWidth(4);
		}
		compRangedValue2Paint.setStrokeCap(Cap.ROUND);
		compRangedValue2Paint.setAntiAlias(true);

		// Only loads the colour values here; scaleAllImages later turns them into filters through
		// setThemeOptions and setAmbientScreenColors.
		setThemeColors();

		// weatherCondition defaults to -1 when nothing is stored.
		weatherCondition = pelteraData.getInt("weatherCondition", -1);
		currentTemp = "13" + "°";
	}

	/**
	 * Reads the chosen colours and screen mode into fields without touching any paint; each
	 * default comes from the colour resources.
	 */
	public void setThemeColors() {
		//get selected colors
		background1Color = sharedPrefs.getInt("background1ColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
		background2Color = sharedPrefs.getInt("background2ColorPicker", context.getResources().getColor(R.color.red));
		numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
		text1Color = sharedPrefs.getInt("text1ColorPicker", context.getResources().getColor(R.color.white));
		text2Color = sharedPrefs.getInt("text2ColorPicker", context.getResources().getColor(R.color.black));
		secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.red));
		minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.light_red));
		hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.dark_red));

		ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));

		screenMode = sharedPrefs.getInt("screenMode", 0);
	}

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Reloads the colours and pushes eight of them into the paints. The highlight and ambient
	 * colours are not applied here; the ambient colour reaches the paints only through
	 * setAmbientScreenColors in outline mode.
	 */
	public void setThemeOptions() {
		//set selected options
		setThemeColors();

		setupOptions(BACKGROUND1_COLOR, background1Color);
		setupOptions(BACKGROUND2_COLOR, background2Color);
		setupOptions(NUMBER_COLOR, numbersColor);
		setupOptions(SECONDS_COLOR, secondsColor);
		setupOptions(MINUTES_COLOR, minutesColor);
		setupOptions(HOURS_COLOR, hoursColor);
		setupOptions(TEXT1_COLOR, text1Color);
		setupOptions(TEXT2_COLOR, text2Color);
	}

	/**
	 * Maps one option code to the paints it colours. MULTIPLY filters tint gray artwork: a pixel
	 * channel of 128 times a colour channel of 255 stays 128, so light areas take the full colour
	 * and dark areas stay dark. SRC_ATOP filters replace the colour outright while keeping each
	 * pixel's alpha, which suits flat icons.
	 */
	public void setupOptions(int option, int colorPicker) {
		if (option == BACKGROUND1_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			backgroundColorTintPaint.setColorFilter(filter);
		}

		if (option == BACKGROUND2_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			backgroundColor2TintPaint.setColorFilter(filter);
		}

		// The two background tests above stand apart from this chain; for either background code,
		// no branch of the chain matches.
		if (option == HIGHLIGHT2_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			highlight2ColorTintPaint.setColorFilter(filter);
		} else if (option == NUMBER_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			numbersBitmapPaint.setColorFilter(filter);
		} else if (option == SECONDS_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			colorSecondsTintBitmapPaint.setColorFilter(filter);
			// The seconds colour also colours the digital seconds text and the filled part of
			// every range bar.
			digitalSecondsPaint.setColor(colorPicker);
			compRangedValue2Paint.setColor(colorPicker);
		} else if (option == MINUTES_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			colorMinutesTintBitmapPaint.setColorFilter(filter);
		} else if (option == HOURS_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			colorHoursTintBitmapPaint.setColorFilter(filter);
		} else if (option == TEXT1_COLOR) {
			// TEXT1 covers the digital clock, built-in weather and step text, and the first
			// complication text paints; TEXT2 below covers the date, battery texts and the second
			// complication text paints.
			digitalHourPaint.setColor(colorPicker);
			digitalMinutePaint.setColor(colorPicker);
			digitalAmPmPaint.setColor(colorPicker);
			digitalColonPaint.setColor(colorPicker);
			weatherTextPaint.setColor(colorPicker);
			stepTextPaint.setColor(colorPicker);
			complicationText1Paint.setColor(colorPicker);
			complication1LongTextPaint.setColor(colorPicker);

			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.SRC_ATOP);
			weatherBitmapPaint.setColorFilter(filter);
			stepTextPaint.setColorFilter(filter);
		} else if (option == TEXT2_COLOR) {
			datePaint.setColor(colorPicker);
			watchBatteryTextPaint.setColor(colorPicker);
			phoneBatteryTextPaint.setColor(colorPicker);
			complicationText2Paint.setColor(colorPicker);
			complication2LongTextPaint.setColor(colorPicker);

			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.SRC_ATOP);
			watchBitmapPaint.setColorFilter(filter);
			phoneBitmapPaint.setColorFilter(filter);
		} else if (option == HIGHLIGHT_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			highlightColorTintPaint.setColorFilter(filter);
		} else if (option == AMBIENT_COLOR) {
			// The ambient colour goes into the ambient plates, the ambient circles and the plain
			// hands, and also onto tickPaint.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorPicker, PorterDuff.Mode.MULTIPLY);
			ambientColorTintPaint.setColorFilter(filter);
			ambientCircleCenterPaint.setColorFilter(filter);
			tickPaint.setColor(colorPicker);
			clockHandBitmapPaint.setColorFilter(filter);
		}
	}

	/**
	 * Replaces clockHandBitmapPaint with a fresh white paint with bitmap filtering, which drops
	 * any ambient filter the AMBIENT_COLOR option put on the plain hands and shadows.
	 */
	private void resetHandsFilter() {
		clockHandBitmapPaint.reset();
		clockHandBitmapPaint = new Paint();
		//hands
		clockHandBitmapPaint.setColor(Color.WHITE);
		clockHandBitmapPaint.setFilterBitmap(true);
	}

	/**
	 * Chooses the colour set for the current state. With either ambient flag on and outline mode,
	 * text, icons, seconds and ambient paints all take the ambient colour. Grayscale tints with
	 * white, which under MULTIPLY leaves the artwork unchanged, and uses black text. Every other
	 * case goes back to the theme colours.
	 */
	public void setAmbientScreenColors() {
		// inAmbientMode is tested first and isAlwaysAmbient only when it is off; both branches run
		// the same steps, so either flag leads to the same result.
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				// setColor gives one colour to all text and icon paints, then the option calls add
				// the seconds and ambient filters that setColor does not cover.
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
				resetHandsFilter();
				setupOptions(BACKGROUND1_COLOR, Color.WHITE);
				setupOptions(BACKGROUND2_COLOR, Color.WHITE);
				setupOptions(NUMBER_COLOR, Color.WHITE);
				setupOptions(SECONDS_COLOR, Color.WHITE);
				setupOptions(MINUTES_COLOR, Color.WHITE);
				setupOptions(HOURS_COLOR, Color.WHITE);
				setupOptions(TEXT1_COLOR, Color.BLACK);
				setupOptions(TEXT2_COLOR, Color.BLACK);
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
				resetHandsFilter();
				setupOptions(BACKGROUND1_COLOR, Color.WHITE);
				setupOptions(BACKGROUND2_COLOR, Color.WHITE);
				setupOptions(NUMBER_COLOR, Color.WHITE);
				setupOptions(SECONDS_COLOR, Color.WHITE);
				setupOptions(MINUTES_COLOR, Color.WHITE);
				setupOptions(HOURS_COLOR, Color.WHITE);
				setupOptions(TEXT1_COLOR, Color.BLACK);
				setupOptions(TEXT2_COLOR, Color.BLACK);
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		} else {
			resetHandsFilter();
			setThemeOptions();
		}
	}

	/**
	 * Uses the typeface loaded in setupEverything; before it is loaded the paint gets a null
	 * typeface, which Paint treats as the default.
	 */
	private Paint createTextPaint(int textColor) {
		return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
	}

	protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
		Paint paint = new Paint();
		paint.setColor(defaultInteractiveColor);
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Sets the base sizes of the digital and battery paints. The first number passed to
	 * resetTextPaint does not affect the size, only the second does.
	 */
	public void setPaintTextSizes() {
		isRound = true;

		//the inside digital watch
		resetTextPaint(digitalHourPaint, 190, 45);
		resetTextPaint(digitalMinutePaint, 80, 45);
		resetTextPaint(digitalAmPmPaint, 75, 18);
		resetTextPaint(digitalColonPaint, 94, 45);
		resetTextPaint(digitalSecondsPaint, 75, 19);
		resetTextPaint(watchBatteryTextPaint, 95, 20);
		resetTextPaint(phoneBatteryTextPaint, 95, 20);
		resetTextPaint(weatherTextPaint, 95, 20);
	}

	/**
	 * Gives every text paint the same colour and the icon paints a SRC_ATOP filter of it; outline
	 * ambient mode uses this before adding the seconds and ambient colours.
	 */
	public void setColor(int color) {
		digitalHourPaint.setColor(color);
		digitalColonPaint.setColor(color);
		digitalMinutePaint.setColor(color);
		digitalAmPmPaint.setColor(color);
		digitalSecondsPaint.setColor(color);

		datePaint.setColor(color);
		watchBatteryTextPaint.setColor(color);
		phoneBatteryTextPaint.setColor(color);
		weatherTextPaint.setColor(color);

		complicationText1Paint.setColor(color);
		complicationText2Paint.setColor(color);
		complication1LongTextPaint.setColor(color);
		complication2LongTextPaint.setColor(color);
		stepTextPaint.setColor(color);

		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(filter);
		phoneBitmapPaint.setColorFilter(filter);
		weatherBitmapPaint.setColorFilter(filter);
		stepTextPaint.setColorFilter(filter);
	}

	/**
	 * Pads to two digits, so 7 becomes "07" and 42 stays "42".
	 */
	private String formatTwoDigitNumber(int hour) {
		return String.format("%02d", hour);
	}

	/**
	 * Calendar.AM is 0, so any other value gives the PM text.
	 */
	private String getAmPmString(int amPm) {
		return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
	}

	public void setNumbers() {

	}

	/**
	 * Loads and scales every resource bitmap to the screen. setImageScale must run first because
	 * each scaleImage call multiplies by scale; colours are applied before the bitmaps since the
	 * paints already exist.
	 */
	public void scaleAllImages() {
		// Kept false until the end so an onDraw in between draws only the plain circle instead of
		// half-loaded bitmaps.
		drawClock = false;

		screenWidth = screenSize;
		screenHeight = screenSize;

		//scale watch size
		mCenterX = screenWidth / 2.0f;
		mCenterY = screenHeight / 2.0f;

		setImageScale(context.getResources(), R.drawable.watch_bg_mask);

		// Theme colours first, then the ambient override, so the state at load time decides the
		// final filters.
		setThemeOptions();
		setAmbientScreenColors();

		// Passing false makes scaleImage always rescale, so every layer grows or shrinks by the
		// same factor and stays aligned.
		backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_background), screenWidth, false);
		backgroundGlowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_background_glow), screenWidth, false);
		numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_numbers), screenWidth, false);
		ticksBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_background_ticks), screenWidth, false);
		ticksSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_background_ticks_small), screenWidth, false);
		digitalGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_digital_glow), screenWidth, false);
		phoneGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_phone_glow), screenWidth, false);
		watchGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_watch_glow), screenWidth, false);
		dateGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_date_glow), screenWidth, false);
		weatherGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_weather_glow), screenWidth, false);
		stepGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_step_glow), screenWidth, false);

		digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_digital_ambient), screenWidth, false);
		phoneAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_phone_ambient), screenWidth, false);
		watchAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_watch_ambient), screenWidth, false);
		dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_date_ambient), screenWidth, false);
		weatherAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_weather_ambient), screenWidth, false);
		stepAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_bg_step_ambient), screenWidth, false);

		centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_center), screenWidth, false);
		hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_hour), screenWidth, false);
		minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_minute), screenWidth, false);
		hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_hour_color), screenWidth, false);
		minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_minute_color), screenWidth, false);
		secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_second), screenWidth, false);

		hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_hour_ambient), screenWidth, false);
		minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.watch_hand_minute_ambient), screenWidth, false);

		hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
		minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
		secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

		secondHandAnimationBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_animation), screenWidth, false);

		// Frame artwork is needed only for widgets here; setLiveWallpaper depends on it having
		// been loaded.
		if (isWidget) setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
		watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
		phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
		stepIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
		// Loads the weather icon and the temperature text; setWeather sets drawClock back to true
		// when it ends.
		setWeather();

		canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

		// Shadow offsets grow with the screen: at scale 1.25 the hour shadow moves 7.5 px right
		// and 11.25 px down.
		hourShadowX = scale * 6.0f;
		hourShadowY = scale * 9.0f;

		minuteShadowX = scale * 6.0f;
		minuteShadowY = scale * 9.0f;

		secondShadowX = scale * 8.0f;
		secondShadowY = scale * 12.0f;

		drawClock = true;
	}

	/**
	 * Decodes the resource only to read its width: scale is screenWidth divided by it, so a 454 px
	 * screen and a 320 px resource give about 1.42. The decoded bitmap is recycled at once, and
	 * scaleAllImages assigns backgroundBitmap again right after.
	 */
	private void setImageScale(Resources resources, int resourceId) {
		Log.d(TAG, "setImageScale()");
		//GET WIDTH AND HEIGHT SCALE
		backgroundBitmap = BitmapFactory.decodeResource(resources, resourceId);
		scale = (float) screenWidth / backgroundBitmap.getWidth();
		Log.d(TAG, "screenWidth:" + screenWidth);
		Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
		Log.d(TAG, "Image Scale:" + scale);
		recycleBitmap(backgroundBitmap);
	}

	/**
	 * Scales by the shared scale factor, not to the width argument, with int truncation: at 1.25 a
	 * 100 by 40 image becomes 125 by 50. The width is used only when checkIfToolarge is true,
	 * where an image no wider than screenWidth + 1 comes back unscaled.
	 */
	private Bitmap scaleImage(Bitmap image, int screenWidth, boolean checkIfToolarge) {
		if (checkIfToolarge) {
			return image.getWidth() > screenWidth + 1 ? Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale),
					true) : image;
		} else {
			return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale),
					true);
		}
	}

	/**
	 * Frees every bitmap, rebuilds everything synchronously in widget mode, then switches widget
	 * mode off and marks the instance as a live wallpaper, so later frames skip the ImageView.
	 */
	public void resetEverything() {
		recycleAllBitmaps();

		setWidget(true);
		createWatchWidget();
		setWidget(false);

		setLiveWallpaper(true);

		// Clearing the caches makes the next frame size the date and step text again with the new
		// paints.
		tempDate = "";
		tempSteps = "";
	}

	private Bitmap backgroundGlowBitmap;

	/**
	 * Copies the last frame and the frame artwork onto a wallpaper canvas, the frame on top. The x
	 * offset argument counts only when "wallpaperSize" is 0; otherwise the watch is centred.
	 * emptyWatch must already be loaded, since the vertical position depends on its height.
	 */
	public void setLiveWallpaper(Canvas canvas, float xOffset) {
		if (canvas != null) {
			try {
				if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
					xOffset = canvas.getWidth() / 2;
				}

				float yOffset;

				// Placement 2, the default, puts the top of the frame 2.5% of the canvas height
				// below the top; 3 puts its centre at 66%; any other value puts its bottom 14%
				// above the canvas bottom. Example: a 2000 px canvas and a 600 px frame at
				// placement 2 give a centre of 50 + 300 = 350.
				if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
					yOffset = canvas.getHeight() * 0.025f + (emptyWatch.getHeight() / 2);
				} else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
					yOffset = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
				} else {
					yOffset = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
				}

				canvas.drawBitmap(palletBitmap, xOffset - (palletBitmap.getWidth() / 2), yOffset - (palletBitmap.getHeight() / 2),
						backgroundBitmapPaint);
				canvas.drawBitmap(emptyWatch, xOffset - (emptyWatch.getWidth() / 2), yOffset - (emptyWatch.getHeight() / 2),
						backgroundBitmapPaint);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycleAllBitmaps();

				setWidget(true);
				createWatchWidget();
				setWidget(false);

				setLiveWallpaper(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns widgetBitmap as it is when it is narrower than the shorter display side; otherwise
	 * scales it to a square of that side. Example: on a 1080 by 1920 display a 1400 px widget
	 * bitmap becomes 1080 by 1080. Returns null if scaling fails.
	 */
	public Bitmap getWidgetBitmap() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);


		if (smaller(size.x, size.y) > widgetBitmap.getWidth()) {
			return widgetBitmap;
		} else {
			try {
				return Bitmap.createScaledBitmap(widgetBitmap, smaller(size.x, size.y), smaller(size.x, size.y), true);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Returns the smaller of the two; equal values return width.
	 */
	private int smaller(int width, int height) {
		if (width > height) {
			return height;
		} else {
			return width;
		}
	}

	/**
	 * Chooses the frame artwork by index 0 to 7 and passes 1.48 times screenSize as the size, so
	 * 300 gives 444. Any other index leaves emptyWatch as it was.
	 */
	public void setupWidgetImage(int imageToUse) {
		switch (imageToUse) {
			case 0:
				emptyWatch = Utils.getBitmapFromResource(getResources(),
						R.drawable.widget_huawei, screenSize * 1.48f);
				break;
			case 1:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
				break;
			case 2:
				emptyWatch = Utils.getBitmapFromResource(getResources(),
						R.drawable.widget_armani_2, screenSize * 1.48f);
				break;
			case 3:
				emptyWatch = Utils.getBitmapFromResource(getResources(),
						R.drawable.widget_armani_1, screenSize * 1.48f);
				break;
			case 4:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
				break;
			case 5:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
				break;
			case 6:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
				break;
			case 7:
				emptyWatch = Utils.getBitmapFromResource(getResources(),
						R.drawable.widget_huawei_2, screenSize * 1.48f);
				break;
		}
	}

	/**
	 * Returns null when scaling throws or runs out of memory, so callers must check the result.
	 */
	private Bitmap resizeBitmap(Bitmap oldBitmap, int width, int height) {
		try {
			return Bitmap.createScaledBitmap(oldBitmap, width, height, true);
		} catch (java.lang.OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Draws twelve strokes 30 degrees apart with the ambient tint paint. y uses minus cosine so
	 * the first stroke points up. Example: screen 400, centre 200, i = 3 gives a stroke from (380,
	 * 200) to (400, 200); screens of 300 px or less get 5 px strokes instead of 20.
	 */
	private void drawTicks(Canvas canvas) {
		float distFromCenter;
		float distFromCenterTicks;

		//math to draw around the center of the watch
		if (screenSize > 300) {
			distFromCenter = mCenterX - 20;
		} else {
			distFromCenter = mCenterX - 5;
		}

		distFromCenterTicks = mCenterX;

		for (int i = 0; i < 12; i++) {
			float rot = (float) ((i * Math.PI * 2) / 12);
			float startX = (float) Math.sin(rot) * distFromCenter;
			float startY = (float) -Math.cos(rot) * distFromCenter;
			float stopX = (float) Math.sin(rot) * distFromCenterTicks;
			float stopY = (float) -Math.cos(rot) * distFromCenterTicks;

			canvas.drawLine(mCenterX + startX, mCenterY + startY, mCenterX + stopX,
					mCenterY + stopY, ambientColorTintPaint);
		}
	}

	/**
	 * Draws one frame into palletBitmap and publishes it. Widgets refresh weather, frame artwork,
	 * colours and time zones first. The order is background, then complications unless drawComps
	 * says no, then hands, so hands sit over text; the mask goes last so it clips every layer.
	 */
	public void onDraw() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw");
		}

		long now = System.currentTimeMillis();
		// Updates the shared Time object, which drawAnalog receives.
		time.setToNow();

		if (isWidget) {
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		if (drawClock) {
			if (isWatchfaceReady) {
				drawBackground(canvas);

				if (drawComps()) {
					//digital inside info
					drawDigital(canvas, now);
				}
				//time in the circles
				drawAnalog(canvas, time);
			}
		} else {
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
		}

		try {
			// Both exception paths only print, so a missing mask leaves the frame unclipped
			// instead of stopping the draw.
			canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isWidget) {
			// A new bitmap 1.4 times screenSize on each side, so 300 gives 420; the face is
			// centred in it and the frame artwork is drawn over it.
			widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
			Canvas widgetCanvas = new Canvas(widgetBitmap);

			widgetCanvas.drawBitmap(palletBitmap, widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2,
			widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
			widgetCanvas.drawBitmap(emptyWatch, widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2,
					widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);

		} else if (!isLiveWallpaper) {
			// Not reached for widgets or live wallpapers, which take the frame another way.
			if (imageView != null) {
				imageView.setImageBitmap(palletBitmap);
			}
		}
	}

	/**
	 * Chooses the ambient or normal background and records the choice in drawAmbient, which
	 * drawComplications reads later in the same frame. Only outline mode in ambient or
	 * always-ambient gets the ambient background.
	 */
	private void drawBackground(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else {
			drawAmbient = false;
			backgroundNonAmbient(canvas);
		}
	}

	/**
	 * Fills the face black, then draws a ring at 90% of the radius with a 2 px stroke. The paint
	 * carries the ambient MULTIPLY filter, so the white ring shows in the ambient colour while
	 * black stays black.
	 */
	private void backgroundAmbient(Canvas canvas) {
		ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, ambientCircleCenterPaint);
		ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.9f, ambientCircleCenterPaint);

		drawTicks(canvas);
	}

	/**
	 * Maps the stored speed to degrees per frame: 1 to 1, 5 to 3, 10 (the default) to 6, 15 to 9,
	 * any other value to 2.
	 */
	private int getAnimationSpeed() {
		int animationSpeed = sharedPrefs.getInt("animationSpeed", 10);
		if (animationSpeed == 1) {
			return 1;
		} else if (animationSpeed == 5) {
			return 3;
		} else if (animationSpeed == 10) {
			return 6;
		} else if (animationSpeed == 15) {
			return 9;
		} else {
			return 2;
		}
	}

	/**
	 * Both branches draw the background rotated about the centre by backgroundRotateDegree, but
	 * only the first advances the angle: animation on, not ambient, not always-ambient and not a
	 * widget. At 6 degrees per frame it takes 60 frames to reach -360 and wrap to 0.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			if (sharedPrefs.getBoolean("okToGetSpeed", true)) {
				setBackgroundRotateDegree(getAnimationSpeed());
			} else {
				setBackgroundRotateDegree(2);
			}

			canvas.save();
			canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
			canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
					canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);
			canvas.restore();
		} else {
			canvas.save();
			canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
			canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
					canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);
			canvas.restore();
		}

		// The glow layer is not rotated and is drawn at the origin with the first background tint.
		canvas.drawBitmap(backgroundGlowBitmap, 0, 0, backgroundColorTintPaint);
		// The seconds sweep is left out in always-ambient, which also freezes secondsRotation.
		if (!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			drawAnimation(canvas);
		}
		// Ticks take the second background tint; the small ticks take the first tint and show only
		// when the numbers switch is on.
		canvas.drawBitmap(ticksBitmap, canvas.getWidth() / 2 - ticksBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksBitmap.getHeight() / 2, backgroundColor2TintPaint);
		if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
			canvas.drawBitmap(ticksSmallBitmap, canvas.getWidth() / 2 - ticksSmallBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksSmallBitmap.getHeight() / 2, backgroundColorTintPaint);
		}

		drawNumbers(canvas);
	}

	/**
	 * Skipped in ambient and for widgets, and then secondsRotation keeps its last value. With
	 * smooth mode on, milliseconds count, so 12.5 s gives 75 degrees; otherwise 12 s gives 72
	 * degrees.
	 */
	private void drawAnimation(Canvas canvas) {
		if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
			//seconds animation rotation
			long dateActuallyNow = System.currentTimeMillis();
			analogCalendar.setTimeInMillis(dateActuallyNow);
			float milliseconds = analogCalendar.get(Calendar.MILLISECOND);
			float secondsTemp = analogCalendar.get(Calendar.SECOND) + (milliseconds / 1000f);

			if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
				secondsRotation = secondsTemp * 6f;
			} else {
				secondsRotation = analogCalendar.get(Calendar.SECOND) * 6f;
			}

			//the part that moves
			handSecondAnimationMatrix.reset();
			// The rotation pivot is a fixed point inside the bitmap on its bottom edge, and the
			// translation puts that point on the face centre.
			handSecondAnimationMatrix.setRotate(secondsRotation, secondHandAnimationBitmap.getWidth() * 0.9289176f, secondHandAnimationBitmap.getHeight() * 1.0f);
			handSecondAnimationMatrix.postTranslate(mCenterX - (secondHandAnimationBitmap.getWidth() * 0.9289176f), mCenterY - (secondHandAnimationBitmap.getHeight() * 1.0f));

			//draw the drawn in alpha-mask seconds hand
			canvas.drawBitmap(secondHandAnimationBitmap, handSecondAnimationMatrix, colorSecondsTintBitmapPaint);
		}
	}

	/**
	 * Loads the icon PNG stored for an area from the app's data directory at
	 * icons/<prefix>_COMPLICATION_<AREA>_icon.png, where the prefix is the part of
	 * SHARED_PREF_NAME before the underscore. Returns null when the file is missing or cannot be
	 * decoded; an unknown code leaves iconFile null, and the exception that follows is caught, so
	 * null comes back then too.
	 */
	private Bitmap getIcon(int typeComp) {
		File iconFolder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
		String[] prefNameParts = SHARED_PREF_NAME.split("_");

		File iconFile = null;
		Bitmap icon = null;

		switch (typeComp) {
			case COMPLICATION_DIGITAL:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_DIGITAL_icon.png");
				break;
			case COMPLICATION_DATE:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_DATE_icon.png");
				break;
			case COMPLICATION_WATCH:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_WATCH_icon.png");
				break;
			case COMPLICATION_PHONE:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_PHONE_icon.png");
				break;
			case COMPLICATION_WEATHER:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_WEATHER_icon.png");
				break;
			case COMPLICATION_STEP:
				iconFile = new File(iconFolder + "/" + prefNameParts[0] + "_COMPLICATION_STEP_icon.png");
				break;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return icon;
	}

	/**
	 * Fits the bitmap inside a square of wantedWidth while keeping its aspect ratio: 200 by 100
	 * with 50 uses 0.25 and gives 50 by 25. On any exception the input is returned as it is, so a
	 * null input comes back null.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float wantedWidth, boolean filter) {
		try {
			float scaleToUse = Math.min(wantedWidth / bitmap.getWidth(), wantedWidth
					/ bitmap.getHeight());
			int scaledWidth = Math.round(bitmap.getWidth() * scaleToUse);
			int scaledHeight = Math.round(bitmap.getHeight() * scaleToUse);
			return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, filter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * endCharacter is a window length, not an index: the result is at most that many characters
	 * from startCharacter. Example: "Partly cloudy" with start 3 and length 7 gives "tly clo",
	 * while start 10 gives only "udy". Messages no longer than the window come back whole.
	 */
	private String getTickerText(String message, int startCharacter, int endCharacter) {
		if (message.length() > endCharacter) {
			try {
				return message.substring(startCharacter, Math.min(message.length(), startCharacter + endCharacter));
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				return message;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				return message;
			} catch (Exception e) {
				e.printStackTrace();

				return message;
			}
		} else {
			return message;
		}
	}

	/**
	 * Moves the start one character only when refresh is 0, and wraps to 0 after the last
	 * character. With updateLongTextRefresh cycling every five calls, the text moves one character
	 * every five frames.
	 */
	private int nextStartCharacter(String message, int startCharacter, int refresh) {
		if (refresh == 0) {
			if (startCharacter < message.length() - 1) {
				return startCharacter + 1;
			} else {
				return 0;
			}
		} else {
			return startCharacter;
		}
	}

	/**
	 * Shrinks the paint by one unit at a time until the text fits widthToBe and leaves the paint
	 * at that size; it never grows it, so callers first call resetTextPaint. Text that already
	 * fits, including an empty string, leaves the size unchanged.
	 */
	private float resizePaintTextSize(String textOfComp, float widthToBe, Paint paint) {
		float size = paint.getTextSize();
		boolean setTextSize = false;
		while (!setTextSize) {
			float textSize = paint.measureText(textOfComp);

			if (textSize > widthToBe) {
				size -= 1.0f;
				paint.setTextSize(size);
			} else {
				setTextSize = true;
			}
		}

		return size;
	}

	//=================complications==============
	private void drawComplications(int typeComp, Bitmap defaultIcon, String title, String text, Canvas canvas) {
		// Nulls become empty strings so the length checks below work.
		if (title == null) title = "";
		if (text == null) text = "";
		String title_text = title;
		String text_text = text;

		switch (typeComp) {
			case COMPLICATION_DIGITAL:
				// Built-in clock, drawn only when the digital switch is on, which is the default.
				if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
					if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
						if (drawAmbient) {
							canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() * 0.5f - digitalAmbientPlateBitmap.getWidth() / 2,
									(canvas.getHeight() * 0.76953125f) - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalGlowPlateBitmap.getWidth() / 2,
									(canvas.getHeight() * 0.76953125f) - digitalGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						final long nowMillis = System.currentTimeMillis();
						digitalCalendar.setTimeInMillis(nowMillis);
						date.setTime(nowMillis);

						String sec = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
						float init_xOffset = canvas.getWidth() * 0.5f;
						float init_yOffset = canvas.getHeight() * 0.76953125f;

						// Baseline shift below the centre line; with an hour size of 48 on a 320
						// px screen it is about 16.3 px.
						float textSize = digitalHourPaint.getTextSize() * 0.34f;
						String hourText;
						if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							hourText = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
						} else {
							// Calendar.HOUR runs 0 to 11, so 0 becomes 12; hours are not padded,
							// giving "9:05" rather than "09:05".
							int hourOfDay = digitalCalendar.get(Calendar.HOUR);
							if (hourOfDay == 0) {
								hourOfDay = 12;
							}

							hourText = String.valueOf(hourOfDay);
						}

						String min = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
						String time = hourText + DIGITAL_COLON_STRING + min;
						canvas.drawText(time, init_xOffset, init_yOffset + textSize, digitalHourPaint);

						// Seconds sit 20% of the width left of centre and AM/PM 20% right; seconds
						// are hidden in ambient and on widgets, AM/PM in 24-hour mode.
						if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
							canvas.drawText(sec, init_xOffset - (canvas.getWidth() * 0.2f), init_yOffset, digitalSecondsPaint);
						}

						if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), init_xOffset + (canvas.getWidth() * 0.2f), init_yOffset, digitalAmPmPaint);
						}
					}
				} else {
					// Third-party mode: layout values are fractions of the canvas height, so on
					// 320 px the text width limit is 112 and the icon 30.
					digitalCenterX = canvas.getWidth() / 2;
					digitalCenterY = canvas.getHeight() * 0.76953125f;
					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.09375f;
					float innerLineWidth = 0.35f;

					float scaledWidth = canvas.getHeight() * innerLineWidth;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					boolean hasLongText = false;
					boolean drawRange = false;
					float value = -1, minRange = -1, maxRange = -1;

					// A record with fewer than seven fields keeps the defaults: empty title, value
					// -1, no long text, so nothing is drawn in this area.
					String[] fields = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_");
					if (fields.length >= 7) {
						drawRange = Boolean.parseBoolean(fields[0]);
						hasLongText = Boolean.parseBoolean(fields[6]);

						title_text = fields[1];
						text_text = fields[2];

						value = Float.parseFloat(fields[3]);
						minRange = Float.parseFloat(fields[4]);
						maxRange = Float.parseFloat(fields[5]);
					}

					// The stored icon is loaded only when field 0 is true; otherwise the default
					// icon, null from drawDigital, is used.
					if (drawRange) {
						icon = getIcon(typeComp);
					}

					if (hasLongText) {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() * 0.5f - digitalAmbientPlateBitmap.getWidth() / 2,
										(canvas.getHeight() * 0.76953125f) - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalGlowPlateBitmap.getWidth() / 2,
										(canvas.getHeight() * 0.76953125f) - digitalGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
							}

							// Wraps the title into lines of about 15 characters; only the first
							// two lines are drawn.
							ArrayList<String> longText = splitLongText(title_text, 15);

							complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);
							// With an icon, the icon goes above the centre and one line of text
							// below it; without one, two lines share the area or a single line is
							// centred.
							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth * 0.6f, true);

								canvas.drawBitmap(icon, digitalCenterX - (icon.getWidth() / 2), digitalCenterY - icon.getHeight()* 0.95f, weatherBitmapPaint);

								resetTextPaint(complication1LongTextPaint, 80, 16);
								resizePaintTextSize(longText.get(0), scaledWidth, complication1LongTextPaint);
								canvas.drawText(longText.get(0), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize()
										* 0.75f, complication1LongTextPaint);
							} else {
								// The reference comparison holds because empty lines are the
								// interned "" literal added by splitLongText. Non-empty lines come
								// from StringBuilder and are always distinct objects.
								if (longText.get(1) != "") {
									resetTextPaint(complication1LongTextPaint, 80, 16);
									resizePaintTextSize(longText.get(0), scaledWidth, complication1LongTextPaint);
									// Both lines share one paint, so the second resize can only
									// shrink it further; both lines are drawn at the smaller size.
									resizePaintTextSize(longText.get(1), scaledWidth, complication1LongTextPaint);

									canvas.drawText(longText.get(0), digitalCenterX, digitalCenterY - complication1LongTextPaint.getTextSize() * 0.1f, complication1LongTextPaint);
									canvas.drawText(longText.get(1), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize()* 0.75f, complication1LongTextPaint);
								} else {
									resetTextPaint(complication1LongTextPaint, 80, 16);
									resizePaintTextSize(longText.get(0), scaledWidth, complication1LongTextPaint);
									canvas.drawText(longText.get(0), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize()* 0.35f, complication1LongTextPaint);
								}
							}
						}
					} else if (value != -1) {
						// Ranged mode is chosen when value is not -1 and long text is off.
						if (drawAmbient) {
							canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() * 0.5f - digitalAmbientPlateBitmap.getWidth() / 2,
									(canvas.getHeight() * 0.76953125f) - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalGlowPlateBitmap.getWidth() / 2,
									(canvas.getHeight() * 0.76953125f) - digitalGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						// Range bar. The span is max − min, since both branches compute the same
						// thing. The filled length is scaledWidth / span × (value − min), measured
						// from the left end. Example: on a 320 px canvas scaledWidth is 112; with
						// min 50, max 100 and value 75 the fill is 56 px. The bar is skipped below
						// API 21.
						if (Build.VERSION.SDK_INT >= 21) {
							float totalToUse;
							if (minRange < 0) {
								totalToUse = maxRange + (minRange * -1);
							} else {
								totalToUse = maxRange - minRange;
							}

							float valueToDraw = value - minRange;

							float drawRangeFinal = (scaledWidth / totalToUse) * valueToDraw;

							float y0 = 0.4f;
							if (!drawAmbient) {
								canvas.drawLine(digitalCenterX - (scaledWidth / 2), digitalCenterY + iconWidth * y0, digitalCenterX + (scaledWidth / 2), digitalCenterY + iconWidth * y0, compRangedValue1Paint);
							}
							canvas.drawLine(digitalCenterX - (scaledWidth / 2), digitalCenterY + iconWidth * y0, digitalCenterX - (scaledWidth / 2) + drawRangeFinal, digitalCenterY + iconWidth * y0, compRangedValue2Paint);
						}

						if (drawRange) {
							icon = getIcon(typeComp);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 0.7f, true);

							// The icon position is measured with whatever size
							// complicationText1Paint holds before the reset below.
							canvas.drawBitmap(icon, digitalCenterX - (complicationText1Paint.measureText(title_text) * 0.55f) - (icon.getWidth() / 2), digitalCenterY - icon.getHeight()* 0.7f, weatherBitmapPaint);

							resetTextPaint(complicationText1Paint, 70, 16);
							resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
							canvas.drawText(title_text, digitalCenterX + (icon.getWidth() * 0.55f), digitalCenterY + complicationText1Paint.getTextSize() * 0.08f, complicationText1Paint);
						} else {
							resetTextPaint(complicationText1Paint, 70, 16);
							resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

							canvas.drawText(title_text + " " + text_text, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 0.07f, complicationText1Paint);
						}
					} else {
						// Short text mode needs a non-empty title; with an icon the text goes
						// right of centre and the icon just left of the text.
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() * 0.5f - digitalAmbientPlateBitmap.getWidth() / 2,
										(canvas.getHeight() * 0.76953125f) - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalGlowPlateBitmap.getWidth() / 2,
										(canvas.getHeight() * 0.76953125f) - digitalGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);

								resetTextPaint(complicationText1Paint, 90, 20);
								resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
								canvas.drawText(title_text, digitalCenterX + (icon.getWidth() * 0.6f), digitalCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
								canvas.drawBitmap(icon, digitalCenterX - (complicationText1Paint.measureText(title_text) / 2) - icon.getWidth() / 2, digitalCenterY - icon.getHeight() / 2, weatherBitmapPaint);
							} else {
								resetTextPaint(complicationText1Paint, 100, 20);
								resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

								canvas.drawText(title_text + " " + text_text, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
							}
						}
					}
				}
				break;
			case COMPLICATION_DATE:
				// Built-in date, drawn only when the date switch is on, which is the default.
				if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
					if (sharedPrefs.getBoolean("isDateSwitch", true)) {
						if (drawAmbient) {
							canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.2828125f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(dateGlowPlateBitmap, canvas.getWidth() / 2 - dateGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.2828125f - dateGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						setDateStrings();
						date_yOffset = (float) (canvas.getHeight() * 0.31);
						date_xOffset = canvas.getWidth() / 2;

						// Width limit of the date text, about 150.5 px on a 320 px canvas.
						float widthMax = canvas.getHeight() * 0.4703125f;

						// The text is sized again only when it changes, so a date that stays the
						// same costs no measuring.
						if (!dateString1.equals(tempDate)) {
							resetTextPaint(datePaint, 100, 24);
							resizePaintTextSize(dateString1, widthMax, datePaint);
							tempDate = dateString1;
						}

						canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
					}
				} else {
					dateCenterX = canvas.getWidth() / 2;
					dateCenterY = canvas.getHeight() * 0.2828125f;

					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.059375f;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					float widthMax = canvas.getHeight() * 0.4703125f;
					boolean hasLongText = false;

					// Date records need all seven fields for the title and flags to count.
					String[] fields = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");
					if (fields.length >= 7) {
						boolean drawRange = Boolean.parseBoolean(fields[0]);
						hasLongText = Boolean.parseBoolean(fields[6]);

						title_text = fields[1];
						text_text = fields[2];

						if (drawRange) {
							icon = getIcon(typeComp);
						}
					}

					if (hasLongText) {
						if (drawAmbient) {
							canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.2828125f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(dateGlowPlateBitmap, canvas.getWidth() / 2 - dateGlowPlateBitmap.getWidth() / 2, canvas.getHeight()
									* 0.2828125f - dateGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);

							String titleUpdate = "";

							// With an icon, titles over 15 characters are cut to 13 plus "...", so
							// "Quarterly planning" shows as "Quarterly pla..."; without an icon
							// the limits are 20 and 18.
							if (title_text.length() > 15) {
								int lastTitleChar = 13;
								titleUpdate = title_text.substring(0, lastTitleChar) + "...";
							} else {
								titleUpdate = title_text.substring(0, title_text.length());
							}

							resetTextPaint(complicationText2Paint, 70, 16);
							resizePaintTextSize(titleUpdate, widthMax - icon.getWidth(), complicationText2Paint);
							canvas.drawText(titleUpdate, dateCenterX + (icon.getWidth() * 0.6f), dateCenterY + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
							// The icon sits left of the text by 55% of the text width.
							canvas.drawBitmap(icon, dateCenterX - (complicationText2Paint.measureText(titleUpdate) * 0.55f) - icon.getWidth() / 2, dateCenterY - icon.getHeight() / 2, watchBitmapPaint);
						} else {
							String titleUpdate = "";

							if (title_text.length() > 20) {
								int lastTitleChar = 18;
								titleUpdate = title_text.substring(0, lastTitleChar) + "...";
							} else {
								titleUpdate = title_text.substring(0, title_text.length());
							}

							resetTextPaint(complicationText2Paint, 70, 16);
							resizePaintTextSize(titleUpdate, widthMax, complicationText2Paint);

							canvas.drawText(titleUpdate, dateCenterX, dateCenterY + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
						}
					} else {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.2828125f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(dateGlowPlateBitmap, canvas.getWidth() / 2 - dateGlowPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.2828125f - dateGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);
								resetTextPaint(complicationText2Paint, 110, 26);
								resizePaintTextSize(title_text, widthMax - icon.getWidth(), complicationText2Paint);
								canvas.drawText(title_text, dateCenterX + (icon.getWidth() * 0.6f), dateCenterY + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
								canvas.drawBitmap(icon, dateCenterX - (complicationText2Paint.measureText(title_text) / 2) - icon.getWidth() / 2, dateCenterY - icon.getHeight() / 2, watchBitmapPaint);
							} else {
								resetTextPaint(complicationText2Paint, 100, 26);
								resizePaintTextSize(title_text + " " + text_text, widthMax, complicationText2Paint);

								canvas.drawText(title_text + " " + text_text, dateCenterX, dateCenterY + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
							}
						}
					}
				}
				break;
			case COMPLICATION_WATCH:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
					// Built-in watch battery, off by default, centred at 25% of the width; the
					// text comes from the "watchBattery" preference.
					if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
						if (drawAmbient) {
							canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.25f - watchAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.25f - watchGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						// Text y uses the width while icon y uses the height; on a square 320 px
						// canvas the text baseline is 198, the icon centre 189.5, the icon x 55
						// and the text x 91.
						watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5921875);
						watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.61875);
						batteryIcon_xOffset = (float) (canvas.getWidth() * 0.171875);
						batteryText_xOffset = (float) (canvas.getWidth() * 0.284375);
						canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
						canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2,
								watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
					}
				} else {
					watchCenterX = canvas.getWidth() * 0.25f;
					watchCenterY = canvas.getHeight() * 0.5921875f;
					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.065625f;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					float widthMax = canvas.getHeight() * 0.1984375f;

					String[] fields = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
					// Watch records need only the first three fields; value and long text do not
					// apply here.
					if (fields.length >= 3) {
						boolean drawRange = Boolean.parseBoolean(fields[0]);

						title_text = fields[1];
						text_text = fields[2];

						if (drawRange) {
							icon = getIcon(typeComp);
						}
					}

					// The title doubles as a type marker: "TYPE-SMALL-IMAGE" draws the icon in
					// full colour, gray in ambient; "TYPE-ICON" draws it with the tinting icon
					// paint; any other title is drawn as text. Both markers fall through to text
					// when no icon exists.
					if (title_text.equals("TYPE-SMALL-IMAGE") && icon != null) {
						if (drawAmbient) {
							canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.25f - watchAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.25f - watchGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);
							if (drawAmbient) {
								canvas.drawBitmap(icon, watchCenterX - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, shortcutBWPaint);
							} else {
								canvas.drawBitmap(icon, watchCenterX - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, shortcutPaint);
							}
						}
					} else if (title_text.equals("TYPE-ICON") && icon != null) {
						if (drawAmbient) {
							canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.25f - watchAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.25f - watchGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - watchGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);
							canvas.drawBitmap(icon, watchCenterX - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, watchBitmapPaint);
						}
					} else {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.25f - watchAmbientPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.5921875f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.25f - watchGlowPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.5921875f - watchGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);
								resetTextPaint(complicationText2Paint, 100, 24);
								resizePaintTextSize(title_text, widthMax - icon.getWidth(), complicationText2Paint);
								canvas.drawText(title_text, watchCenterX + (icon.getWidth() * 0.6f), watchCenterY + complicationText2Paint.getTextSize()* 0.36f, complicationText2Paint);
								// Icon left of the text by 60% of the text width.
								canvas.drawBitmap(icon, watchCenterX - (complicationText2Paint.measureText(title_text) * 0.6f) - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, watchBitmapPaint);
							} else {
								resetTextPaint(complicationText2Paint, 100, 24);
								resizePaintTextSize(title_text + " " + text_text, widthMax, complicationText2Paint);

								canvas.drawText(title_text + " " + text_text, watchCenterX, watchCenterY + complicationText2Paint.getTextSize()* 0.36f, complicationText2Paint);
							}
						}
					}
				}
				break;
			case COMPLICATION_PHONE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
					// Built-in phone battery, off by default, mirrored at 75% of the width with
					// the icon to the right of the text; it reuses the watch offset fields.
					if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
						if (drawAmbient) {
							canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.75f - phoneAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.75f - phoneGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}


						watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5921875);
						watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.61875);
						batteryIcon_xOffset = (float) (canvas.getWidth() * 0.8234375);
						batteryText_xOffset = (float) (canvas.getWidth() * 0.7234375);
						canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, phoneBatteryTextPaint);
						canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2,
								watchBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
					}
				} else {
					phoneCenterX = canvas.getWidth() * 0.75f;
					phoneCenterY = canvas.getHeight() * 0.5921875f;
					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.065625f;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					float widthMax = canvas.getHeight() * 0.1984375f;
					boolean drawRange = false;

					String[] fields = sharedPrefs.getString("COMPLICATION_PHONE_DATA", "").split("_");
					// Phone records, like watch records, need only three fields.
					if (fields.length >= 3) {
						drawRange = Boolean.parseBoolean(fields[0]);

						title_text = fields[1];
						text_text = fields[2];

						if (drawRange) {
							icon = getIcon(typeComp);
						}
					}

					if (title_text.equals("TYPE-SMALL-IMAGE") && icon != null) {
						if (drawAmbient) {
							canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.75f - phoneAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.75f - phoneGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);
							if (drawAmbient) {
								canvas.drawBitmap(icon, phoneCenterX - icon.getWidth() / 2, phoneCenterY - icon.getHeight() / 2, shortcutBWPaint);
							} else {
								canvas.drawBitmap(icon, phoneCenterX - icon.getWidth() / 2, phoneCenterY - icon.getHeight() / 2, shortcutPaint);
							}
						}
					} else if (title_text.equals("TYPE-ICON") && icon != null) {
						if (drawAmbient) {
							canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.75f - phoneAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.75f - phoneGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.5921875f - phoneGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);
							canvas.drawBitmap(icon, phoneCenterX - icon.getWidth() / 2, phoneCenterY - icon.getHeight() / 2, watchBitmapPaint);
						}
					} else {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.75f - phoneAmbientPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.5921875f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.75f - phoneGlowPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.5921875f - phoneGlowPlateBitmap.getHeight() / 2, backgroundColor2TintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);
								resetTextPaint(complicationText2Paint, 100, 24);
								resizePaintTextSize(title_text, widthMax - icon.getWidth(), complicationText2Paint);
								// Text left of centre and icon right of it, the mirror of the
								// watch layout.
								canvas.drawText(title_text, phoneCenterX - (icon.getWidth() * 0.6f), phoneCenterY + complicationText2Paint.getTextSize()* 0.36f, complicationText2Paint);
								canvas.drawBitmap(icon, phoneCenterX + (complicationText2Paint.measureText(title_text) * 0.6f) - icon.getWidth() / 2, phoneCenterY - icon.getHeight() / 2, watchBitmapPaint);
							} else {
								resetTextPaint(complicationText2Paint, 100, 24);
								resizePaintTextSize(title_text + " " + text_text, widthMax, complicationText2Paint);

								canvas.drawText(title_text + " " + text_text, phoneCenterX, phoneCenterY + complicationText2Paint.getTextSize()* 0.36f, complicationText2Paint);
							}
						}
					}
				}
				break;
			case COMPLICATION_WEATHER:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
					// Built-in weather, off by default: the icon just left of centre and the
					// temperature text right, at x 139.5 and 178.5 on a 320 px canvas.
					if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
						if (drawAmbient) {
							canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.18125f - weatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(weatherGlowPlateBitmap, canvas.getWidth() / 2 - weatherGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.18125f - weatherGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.18125) - weatherIconBitmap.getHeight() / 2;
						mYOffset_weatherText = (float) (canvas.getHeight() * 0.2078125);
						mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.4359375) - weatherIconBitmap.getWidth() / 2;
						mXOffset_weatherText = (float) (canvas.getWidth() * 0.5578125);

						canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
						canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
					}
				} else {
					weatherCenterX = canvas.getWidth() / 2;
					weatherCenterY = canvas.getHeight() * 0.18125f;
					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.059375f;
					float innerLineWidth = 0.2421875f;

					float scaledWidth = canvas.getHeight() * innerLineWidth;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					boolean drawRange = false;
					boolean hasLongText = false;
					float value = -1, minRange = -1, maxRange = -1;

					// Weather records need all seven fields; fewer leave the area empty.
					String[] fields = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_");
					if (fields.length >= 7) {
						drawRange = Boolean.parseBoolean(fields[0]);
						hasLongText = Boolean.parseBoolean(fields[6]);

						title_text = fields[1];
						text_text = fields[2];

						value = Float.parseFloat(fields[3]);
						minRange = Float.parseFloat(fields[4]);
						maxRange = Float.parseFloat(fields[5]);
					}

					if (drawRange) {
						icon = getIcon(typeComp);
					}

					if (hasLongText) {
						if (drawAmbient) {
							canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.18125f - weatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(weatherGlowPlateBitmap, canvas.getWidth() / 2 - weatherGlowPlateBitmap.getWidth() / 2, canvas.getHeight()
									* 0.18125f - weatherGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}
						// Long text is left aligned so the ticker window starts at a fixed edge:
						// the area's left side, plus the icon width when there is one.
						complication1LongTextPaint.setTextAlign(Paint.Align.LEFT);

						resetTextPaint(complication1LongTextPaint, 75, 17);

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);

							// With an icon the window is 7 characters, without it 9.
							canvas.drawText(getTickerText(title_text, weatherStartValue, 7), weatherCenterX - (scaledWidth / 2) + (icon.getWidth()
									* 0.95f), weatherCenterY + complication1LongTextPaint.getTextSize() * 0.46f, complication1LongTextPaint);

							// The ticker moves only for titles longer than the window and only off
							// widgets; the counter is read before it is advanced.
							if (title_text.length() > 7) {
								if (!isWidget) {
									weatherStartValue = nextStartCharacter(title_text, weatherStartValue, weatherLongTextRefresh);
									weatherLongTextRefresh = updateLongTextRefresh(weatherLongTextRefresh);
								}
							}

							canvas.drawBitmap(icon, weatherCenterX - (scaledWidth * 0.45f) - icon.getWidth() / 2, weatherCenterY - (icon.getHeight() * 0.4f), weatherBitmapPaint);
						} else {
							canvas.drawText(getTickerText(title_text, weatherStartValue, 9), weatherCenterX - (scaledWidth / 2), weatherCenterY + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);

							if (title_text.length() > 9) {
								if (!isWidget) {
									weatherStartValue = nextStartCharacter(title_text, weatherStartValue, weatherLongTextRefresh);
									weatherLongTextRefresh = updateLongTextRefresh(weatherLongTextRefresh);
								}
							}
						}
					} else if (value != -1) {
						if (drawAmbient) {
							canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.18125f - weatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(weatherGlowPlateBitmap, canvas.getWidth() / 2 - weatherGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.18125f - weatherGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						// Same range bar as the digital area, drawn above the centre. On a 320 px
						// canvas the bar is 77.5 px; with min -20, max 40 and value 10 the span is
						// 60 and the fill 38.75 px.
						if (Build.VERSION.SDK_INT >= 21) {
							float totalToUse;
							if (minRange < 0) {
								totalToUse = maxRange + (minRange * -1);
							} else {
								totalToUse = maxRange - minRange;
							}

							float valueToDraw = value - minRange;

							float drawRangeFinal = (scaledWidth / totalToUse) * valueToDraw;

							float y0 = 0.25f;
							if (!drawAmbient) {
								canvas.drawLine(weatherCenterX - (scaledWidth / 2), weatherCenterY - iconWidth * y0, weatherCenterX + (scaledWidth / 2), weatherCenterY - iconWidth * y0, compRangedValue1Paint);
							}
							canvas.drawLine(weatherCenterX - (scaledWidth / 2), weatherCenterY - iconWidth * y0, weatherCenterX - (scaledWidth / 2) + drawRangeFinal, weatherCenterY - iconWidth * y0, compRangedValue2Paint);
						}

						if (drawRange) {
							icon = getIcon(typeComp);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 0.7f, true);

							canvas.drawBitmap(icon, weatherCenterX - (complicationText1Paint.measureText(title_text) * 0.55f) - (icon.getWidth() / 2), weatherCenterY - icon.getHeight()* 0.1f, weatherBitmapPaint);

							resetTextPaint(complicationText1Paint, 70, 15);
							resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
							canvas.drawText(title_text, weatherCenterX + (icon.getWidth() * 0.55f), weatherCenterY + complicationText1Paint.getTextSize() * 0.65f, complicationText1Paint);
						} else {

							resetTextPaint(complicationText1Paint, 70, 15);
							resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

							canvas.drawText(title_text + " " + text_text, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 0.65f, complicationText1Paint);
						}
					} else {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.18125f - weatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(weatherGlowPlateBitmap, canvas.getWidth() / 2 - weatherGlowPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.18125f - weatherGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);
								resetTextPaint(complicationText1Paint, 90, 20);
								resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
								// Text left of centre and icon right of it.
								canvas.drawText(title_text, weatherCenterX - (icon.getWidth() * 0.55f), weatherCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
								canvas.drawBitmap(icon, weatherCenterX + (complicationText1Paint.measureText(title_text) * 0.55f) - icon.getWidth() / 2, weatherCenterY - icon.getHeight() / 2, weatherBitmapPaint);
							} else {
								resetTextPaint(complicationText1Paint, 90, 20);
								resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

								canvas.drawText(title_text + " " + text_text, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
							}
						}
					}
				}
				break;
			case COMPLICATION_STEP:
				if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
					// Built-in steps, off by default; the icon left of centre and the count right,
					// reusing the weather offset fields.
					if (sharedPrefs.getBoolean("isStepSwitch", false)) {
						if (drawAmbient) {
							canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.40625f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(stepGlowPlateBitmap, canvas.getWidth() / 2 - stepGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.40625f - stepGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.40625) - stepIconBitmap.getHeight() / 2;
						mYOffset_weatherText = (float) (canvas.getHeight() * 0.434375);
						mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.3625) - stepIconBitmap.getWidth() / 2;
						mXOffset_weatherText = (float) (canvas.getWidth() * 0.5375);

						// Formatted with the default locale's grouping, so 12345 shows as "12,345"
						// in US English.
						stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
						NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
						String steps = nf.format(stepsTotal);

						// Width limit of the count, 49 px on a 320 px canvas; it is sized again
						// only when the text changes.
						float widthMax = canvas.getHeight() * 0.153125f;

						if (!steps.equals(tempSteps)) {
							resetTextPaint(stepTextPaint, 100, 25);
							resizePaintTextSize(steps, widthMax, stepTextPaint);
							tempSteps = steps;
						}

						canvas.drawText(steps, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
						canvas.drawBitmap(stepIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
					}
				} else {
					stepCenterX = canvas.getWidth() / 2;
					stepCenterY = canvas.getHeight() * 0.40625f;
					Bitmap icon = defaultIcon;

					float iconWidthDrawn = 0.06875f;
					float innerLineWidth = 0.34375f;

					float scaledWidth = canvas.getHeight() * innerLineWidth;
					float iconWidth = canvas.getHeight() * iconWidthDrawn;

					boolean drawRange = false;
					boolean hasLongText = false;
					float value = -1, minRange = -1, maxRange = -1;

					// Step records need all seven fields.
					String[] fields = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");
					if (fields.length >= 7) {
						drawRange = Boolean.parseBoolean(fields[0]);
						hasLongText = Boolean.parseBoolean(fields[6]);

						title_text = fields[1];
						text_text = fields[2];

						value = Float.parseFloat(fields[3]);
						minRange = Float.parseFloat(fields[4]);
						maxRange = Float.parseFloat(fields[5]);
					}

					if (drawRange) {
						icon = getIcon(typeComp);
					}

					if (hasLongText) {
						if (drawAmbient) {
							canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.40625f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(stepGlowPlateBitmap, canvas.getWidth() / 2 - stepGlowPlateBitmap.getWidth() / 2, canvas.getHeight()
									* 0.40625f - stepGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}
						complication1LongTextPaint.setTextAlign(Paint.Align.LEFT);

						resetTextPaint(complication1LongTextPaint, 80, 18);

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 1.0f, true);

							// With an icon the ticker window is 10 characters, without it 13.
							canvas.drawText(getTickerText(title_text, stepStartValue, 10), stepCenterX - (scaledWidth / 2) + (icon.getWidth()
									* 0.95f), stepCenterY + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);

							if (title_text.length() > 10) {
								if (!isWidget) {
									stepStartValue = nextStartCharacter(title_text, stepStartValue, stepLongTextRefresh);
									stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
								}
							}

							canvas.drawBitmap(icon, stepCenterX - (scaledWidth * 0.45f) - icon.getWidth() / 2, stepCenterY - icon.getHeight() / 2, weatherBitmapPaint);
						} else {
							canvas.drawText(getTickerText(title_text, stepStartValue, 13), stepCenterX - (scaledWidth / 2), stepCenterY + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);

							if (title_text.length() > 13) {
								if (!isWidget) {
									stepStartValue = nextStartCharacter(title_text, stepStartValue, stepLongTextRefresh);
									stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
								}
							}
						}
					} else if (value != -1) {
						if (drawAmbient) {
							canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.40625f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(stepGlowPlateBitmap, canvas.getWidth() / 2 - stepGlowPlateBitmap.getWidth() / 2,
									canvas.getHeight() * 0.40625f - stepGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
						}

						// The bar is drawn below the centre and is 110 px long on a 320 px canvas.
						if (Build.VERSION.SDK_INT >= 21) {
							float totalToUse;
							if (minRange < 0) {
								totalToUse = maxRange + (minRange * -1);
							} else {
								totalToUse = maxRange - minRange;
							}

							float valueToDraw = value - minRange;

							float drawRangeFinal = (scaledWidth / totalToUse) * valueToDraw;

							float y0 = 0.4f;
							if (!drawAmbient) {
								canvas.drawLine(stepCenterX - (scaledWidth / 2), stepCenterY + iconWidth * y0, stepCenterX + (scaledWidth / 2), stepCenterY + iconWidth * y0, compRangedValue1Paint);
							}
							canvas.drawLine(stepCenterX - (scaledWidth / 2), stepCenterY + iconWidth * y0, stepCenterX - (scaledWidth / 2) + drawRangeFinal, stepCenterY + iconWidth * y0, compRangedValue2Paint);
						}

						if (drawRange) {
							icon = getIcon(typeComp);
						}

						if (icon != null) {
							icon = scaleBitmap(icon, iconWidth * 0.7f, true);

							canvas.drawBitmap(icon, stepCenterX - (complicationText1Paint.measureText(title_text) * 0.55f) - (icon.getWidth() / 2), stepCenterY - icon.getHeight()* 0.65f, weatherBitmapPaint);

							// The icon above was placed using the paint's size from before this
							// reset.
							resetTextPaint(complicationText1Paint, 70, 16);
							resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
							canvas.drawText(title_text, stepCenterX + (icon.getWidth() * 0.55f), stepCenterY + complicationText1Paint.getTextSize() * 0.2f, complicationText1Paint);
						} else {

							resetTextPaint(complicationText1Paint, 70, 16);
							resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

							canvas.drawText(title_text + " " + text_text, stepCenterX, stepCenterY + complicationText1Paint.getTextSize() * 0.2f, complicationText1Paint);
						}
					} else {
						if (title_text.length() >= 1) {
							if (drawAmbient) {
								canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.40625f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(stepGlowPlateBitmap, canvas.getWidth() / 2 - stepGlowPlateBitmap.getWidth() / 2,
										canvas.getHeight() * 0.40625f - stepGlowPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
							}

							if (icon != null) {
								icon = scaleBitmap(icon, iconWidth, true);
								resetTextPaint(complicationText1Paint, 90, 20);
								resizePaintTextSize(title_text, scaledWidth - icon.getWidth(), complicationText1Paint);
								canvas.drawText(title_text, stepCenterX + (icon.getWidth() * 0.6f), stepCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
								canvas.drawBitmap(icon, stepCenterX - (complicationText1Paint.measureText(title_text) * 0.6f) - icon.getWidth() / 2, stepCenterY - icon.getHeight() / 2, weatherBitmapPaint);
							} else {
								resetTextPaint(complicationText1Paint, 90, 20);
								resizePaintTextSize(title_text + " " + text_text, scaledWidth, complicationText1Paint);

								canvas.drawText(title_text + " " + text_text, stepCenterX, stepCenterY + complicationText1Paint.getTextSize() * 0.36f, complicationText1Paint);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Only sizeToBe affects the result: the size is scaled from a 300 px reference, so 24 on a 400
	 * px screen gives 32. Before scaleAllImages sets screenWidth the size is 0, so
	 * setPaintTextSizes must come after it.
	 */
	private synchronized void resetTextPaint(Paint textPaint, int widthToBe, int sizeToBe) {
		textPaint.setTextSize(sizeToBe * (screenWidth / 300f));
	}

	/**
	 * Greedy word wrap into exactly three entries, empty ones as ""; empty input gives an empty
	 * list. Example with 15: "Team meeting in room four" becomes "Team meeting in", "room four"
	 * and "".
	 */
	private ArrayList<String> splitLongText(String stringToSet, int sizeMax) {
		String[] separated = stringToSet.split(" ");
		List<String> separatedList = new ArrayList<String>(Arrays.asList(separated));

		boolean eachSet = false;
		ArrayList<String> listOfCorrectValues = new ArrayList<String>();

		if (stringToSet.length() < 1) {
			eachSet = true;
		} else {
			ArrayList<Integer> listToRemove;

			// eachSet never becomes true inside the loop, so all three passes run.
			for (int stringCount = 0; stringCount < 3; stringCount ++) {
				if (!eachSet) {
					StringBuilder stringBuilder = new StringBuilder();
					listToRemove = new ArrayList<Integer>();

					if (separatedList.size() >= 1) {
						boolean addMore = true;

						for (int messageIndex = 0; messageIndex < separatedList.size(); messageIndex ++) {
							// The first word of a line is always taken, so a word longer than
							// sizeMax becomes a line of its own.
							if (stringBuilder.length() == 0) {
								stringBuilder.append(separatedList.get(messageIndex));
								listToRemove.add(messageIndex);
							} else {
								// The joining space is left out of the check, so a line can reach
								// sizeMax + 1 characters.
								int joinedLength = stringBuilder.length() + separatedList.get(messageIndex).length();
								if (joinedLength <= sizeMax && addMore) {
									stringBuilder.append(" ");
									stringBuilder.append(separatedList.get(messageIndex));
									listToRemove.add(messageIndex);
								} else {
									// Once a word does not fit, later shorter words are not pulled
									// forward, which keeps the word order.
									addMore = false;
								}
							}
						}

						if (listToRemove.size() >= 1) {
							// remove by index, highest first
							Collections.reverse(listToRemove);
							// Removing from the highest index keeps the lower indexes valid, and
							// intValue makes the call use remove by index rather than remove by
							// object.
							for (Integer intValue: listToRemove) {
								separatedList.remove(intValue.intValue());
							}
						}
					}

					if (stringBuilder.length() >= 1) {
						listOfCorrectValues.add(stringBuilder.toString());
					} else {
						listOfCorrectValues.add("");
					}
				}
			}
		}

		return listOfCorrectValues;
	}

	/**
	 * Complications always show outside ambient; in ambient only while "isDrawCompsSwitch" is on,
	 * its default. isAlwaysAmbient does not count here.
	 */
	private boolean drawComps() {
		return !sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
	}

	/**
	 * Draws the six areas in a fixed order, so later areas paint over earlier ones where they
	 * overlap; each is passed no default icon, title or text.
	 */
	private void drawDigital(Canvas canvas, long now) {
		drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
		drawComplications(COMPLICATION_DATE, null, null, null, canvas);
		drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
		drawComplications(COMPLICATION_PHONE, null, null, null, canvas);
		drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
		drawComplications(COMPLICATION_STEP, null, null, null, canvas);

	}

	/**
	 * Hand angles come from analogCalendar, so they follow its chosen time zone: 30 degrees per
	 * hour plus half a degree per minute, truncated to int. At 10:15 the hour hand is 307 degrees
	 * and the minute hand 90.
	 */
	private void drawAnalog(Canvas canvas, Time time) {
		long now = System.currentTimeMillis();

		analogCalendar.setTimeInMillis(now);

		// With the analog switch off no hands are drawn at all.
		if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
			int hours = analogCalendar.get(Calendar.HOUR);
			int minutes = analogCalendar.get(Calendar.MINUTE);
			int hoursOffset = (int) (hours * 30 + minutes * 0.5f);
			int minuteOffSet = minutes * 6;

			if (sharedPrefs.getBoolean("inAmbientMode", false)) {
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					analogAmbient(canvas, hoursOffset, minuteOffSet);
				} else {
					analogNonAmbient(canvas, hoursOffset, minuteOffSet, secondsRotation);
				}
			} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					analogAmbient(canvas, hoursOffset, minuteOffSet);
				} else {
					analogNonAmbient(canvas, hoursOffset, minuteOffSet, secondsRotation);
				}
			} else {
				analogNonAmbient(canvas, hoursOffset, minuteOffSet, secondsRotation);
			}
		}
	}

	/**
	 * Each hand turns about the bottom centre of its bitmap, and that point is placed on the face
	 * centre. The ambient hand bitmaps use matrices built from the normal hand bitmaps' sizes, so
	 * both sets need equal dimensions.
	 */
	private void analogAmbient(Canvas canvas, int hoursOffset, int minuteOffSet) {
		//the part that moves
		handHourMatrix.reset();
		handHourMatrix.setRotate(hoursOffset, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1.0f);
		handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2),
				mCenterY - (hourHandBitmap.getHeight() * 1.0f));

		//draw the drawn in hour hand
		canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

		//the part that moves
		handMinuteMatrix.reset();
		handMinuteMatrix.setRotate(minuteOffSet, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1.0f);
		handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2),
				mCenterY - (minuteHandBitmap.getHeight() * 1.0f));

		//draw the drawn in minute hand
		canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
		// Centre cap with a radius of 6% of half the width: a black fill, then a ring whose white
		// the ambient filter turns into the ambient colour.
		ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
		canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2 * 0.06f, ambientCircleCenterPaint);
		ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
		canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2 * 0.06f, ambientCircleCenterPaint);
	}

	/**
	 * Each hand is drawn as shadow, plain body, then colour overlay; hours go under minutes,
	 * minutes under seconds, and the centre cap goes on top. Shadows share the hand's angle and
	 * are moved by the scaled offsets.
	 */
	private void analogNonAmbient(Canvas canvas, int hoursOffset, int minuteOffSet, float seconds) {
		//hour and minute hands
		//the part that moves
		handHourMatrixShadow.reset();
		handHourMatrix.reset();

		handHourMatrixShadow.setRotate(hoursOffset, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 1.0f);
		handHourMatrix.setRotate(hoursOffset, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1.0f);

		handHourMatrixShadow.postTranslate((mCenterX - (hourHandShadowBitmap.getWidth() / 2)) + hourShadowX,
				(mCenterY - (hourHandShadowBitmap.getHeight() * 1.0f)) + hourShadowY);

		handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2),
				mCenterY - (hourHandBitmap.getHeight() * 1.0f));

		canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
		canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
		canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

		//the part that moves
		handMinuteMatrixShadow.reset();
		handMinuteMatrix.reset();

		handMinuteMatrixShadow.setRotate(minuteOffSet, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 1.0f);
		handMinuteMatrix.setRotate(minuteOffSet, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1.0f);

		handMinuteMatrixShadow.postTranslate((mCenterX - (minuteHandShadowBitmap.getWidth() / 2)) + minuteShadowX,
				(mCenterY - (minuteHandShadowBitmap.getHeight() * 1.0f)) + minuteShadowY);

		handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2),
				mCenterY - (minuteHandBitmap.getHeight() * 1.0f));

		canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
		canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
		canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

		// The second hand is left out in ambient and on widgets.
		if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
			handSecondMatrixShadow.reset();
			handSecondMatrix.reset();

			handSecondMatrixShadow.setRotate(seconds, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 1.0f);
			handSecondMatrix.setRotate(seconds, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 1.0f);

			handSecondMatrixShadow.postTranslate((mCenterX - (secondHandShadowBitmap.getWidth() / 2)) + secondShadowX,
					(mCenterY - (secondHandBitmap.getHeight() * 1.0f)) + secondShadowY);
			handSecondMatrix.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2),
					mCenterY - (secondHandBitmap.getHeight() * 1.0f));

			canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
			canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
		}

		//draw the hands center
		canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth() / 2), mCenterY - (centerBitmap.getHeight() / 2), backgroundPaint);
	}

	/**
	 * Numbers follow the numbers switch, except in outline ambient mode, where they are never
	 * drawn.
	 */
	private void drawNumbers(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
				if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
					canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
							canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
				}
			}
		} else {
			if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
				canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
						canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
			}
		}
	}

	/**
	 * Registers the time receiver for non-widgets and rebuilds the formats. isWatchfaceReady
	 * becomes true even when visible is false, so onDraw keeps drawing the face.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (!isWidget)
				registerReceiver();

			initFormats();
		} else if (!isWidget) {
			unregisterReceiver();
		}

		isWatchfaceReady = true;
	}

	/**
	 * Turns the background counter-clockwise by speed degrees: from -354 at speed 6 it reaches
	 * -360 and wraps to 0.
	 */
	private void setBackgroundRotateDegree(int speed) {
		backgroundRotateDegree -= speed;

		if (backgroundRotateDegree <= -360)
			backgroundRotateDegree = 0;
	}

	/**
	 * The first pattern gives the weekday, month abbreviation and day, the second only month and
	 * day, both in the default locale.
	 */
	private void initFormats() {
		dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
		dayOfWeekFormat.setCalendar(digitalCalendar);

		dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
		dateFormat.setCalendar(digitalCalendar);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "connected GoogleAPI");
		stepsRequested = false;
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "suspended GoogleAPI");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "connectionFailed GoogleAPI");
	}

	public boolean isWatchfaceReady() {
		return isWatchfaceReady;
	}

	/**
	 * Chooses the unit with "isCelciusRadio", Celsius by default, and stores the text under
	 * "temp"; commit writes it to disk synchronously.
	 */
	public void setTemp() {
		if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
			currentTemp = tempInCelcius + "°";
			prefEditor.putString("temp", currentTemp).commit();
		} else {
			currentTemp = tempInFahrenheit + "°";
			prefEditor.putString("temp", currentTemp).commit();
		}
	}

	/**
	 * dateString1 changes only when the formatter returns a non-null first line; otherwise the
	 * previous text stays.
	 */
	public void setDateStrings() {
		DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
		String[] dateStrings = dateFormatter.getDateStringArray();

		if (dateStrings[0] != null) {
			dateString1 = dateStrings[0];
		}
	}

	/**
	 * Runs setup off the main thread. Errors and exceptions are logged and swallowed, and
	 * onPostExecute runs anyway.
	 */
	private class SetupTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				setupEverything();

				scaleAllImages();

				setPaintTextSizes();
			} catch (java.lang.OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception");
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onVisibilityChanged(true);
			prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

			//refresh the watch
			if (!isWidget) {
				mHandler = new Handler();
				// Draws a frame, then schedules itself again after "updateTime" milliseconds,
				// which keeps the loop going until endWatchRefresh removes it.
				refreshWatchRunnable = new Runnable() {
					@Override
					public void run() {
						onDraw();
						mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
					}
				};
			}

			// Time zones are set again before the first frame so both calendars match the current
			// preferences.
			setTimeZones();
			onDraw();
			// Running the runnable directly draws a second frame at once and starts the delayed
			// chain.
			refreshWatchRunnable.run();
		}
	}

	/**
	 * The stored temperature is read as Fahrenheit and converted for Celsius; the icon comes from
	 * WeatherIcons for the stored condition, -1 when unset, and is scaled by scale. drawClock is
	 * false while the bitmap is swapped.
	 */
	public void setWeather() {
		drawClock = false;

		tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
		tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
		setTemp();
		weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);

		drawClock = true;
	}

	/**
	 * Sends MSG_UPDATE_TIME after "updateTime" milliseconds; before SetupTask has made the handler
	 * it does nothing.
	 */
	public void updateSeconds() {
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
		}
	}

	/**
	 * "default" means the system zone. Any other id goes to TimeZone.getTimeZone, which gives GMT
	 * for an id it does not know.
	 */
	public void setTimeZones() {
		if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
			analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
		} else {
			analogCalendar.setTimeZone(TimeZone.getDefault());
		}

		if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
			digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
		} else {
			digitalCalendar.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * Guards against registering twice or unregistering a receiver that is not registered, which
	 * Context rejects with an exception.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Listens for both time zone and clock changes with the one receiver.
	 */
	public void registerReceiver() {
		if (isReceiverRegistered) return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		context.registerReceiver(digitalTimeReceiver, filter);
		isReceiverRegistered = true;
	}

	public void unregisterReceiver() {
		if (!isReceiverRegistered) return;
		context.unregisterReceiver(digitalTimeReceiver);
		isReceiverRegistered = false;
	}

	/**
	 * Removes the pending redraw; start schedules it again.
	 */
	public void endWatchRefresh() {
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshWatchRunnable);
		}
	}

	public boolean isWidget() {
		return isWidget;
	}

	/**
	 * Read all through setup and drawing; resetEverything turns it on only for the rebuild.
	 */
	public void setWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}

	public boolean isLiveWallpaper() {
		return isLiveWallpaper;
	}

	public void setLiveWallpaper(boolean isLiveWallpaper) {
		this.isLiveWallpaper = isLiveWallpaper;
	}

	/**
	 * Skips nulls, so it can run before a bitmap has been loaded.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Every bitmap freed here must be rebuilt by scaleAllImages, and emptyWatch by
	 * setupWidgetImage, before the next onDraw; resetEverything and the out-of-memory path in
	 * setLiveWallpaper rebuild them at once.
	 */
	public void recycleAllBitmaps() {
		Log.d(TAG, "recycleAllBitmaps()");
		recycleBitmap(backgroundBitmap);
		recycleBitmap(backgroundGlowBitmap);

		recycleBitmap(ticksBitmap);
		recycleBitmap(ticksSmallBitmap);
		recycleBitmap(numbersBitmap);

		recycleBitmap(hourHandBitmap);
		recycleBitmap(hourHandColorBitmap);
		recycleBitmap(hourHandAmbientBitmap);
		recycleBitmap(hourHandShadowBitmap);
		recycleBitmap(minuteHandBitmap);
		recycleBitmap(minuteHandColorBitmap);
		recycleBitmap(minuteHandAmbientBitmap);
		recycleBitmap(minuteHandShadowBitmap);
		recycleBitmap(secondHandBitmap);
		recycleBitmap(secondHandShadowBitmap);
		recycleBitmap(centerBitmap);

		recycleBitmap(digitalGlowPlateBitmap);
		recycleBitmap(digitalAmbientPlateBitmap);
		recycleBitmap(dateGlowPlateBitmap);
		recycleBitmap(dateAmbientPlateBitmap);
		recycleBitmap(stepGlowPlateBitmap);
		recycleBitmap(stepAmbientPlateBitmap);
		recycleBitmap(weatherGlowPlateBitmap);
		recycleBitmap(weatherAmbientPlateBitmap);
		recycleBitmap(watchGlowPlateBitmap);
		recycleBitmap(watchAmbientPlateBitmap);
		recycleBitmap(phoneGlowPlateBitmap);
		recycleBitmap(phoneAmbientPlateBitmap);

		recycleBitmap(emptyWatch);

		recycleBitmap(watchIconBitmap);
		recycleBitmap(phoneIconBitmap);
		recycleBitmap(weatherIconBitmap);
		recycleBitmap(stepIconBitmap);
	}

	/**
	 * Counter for the ticker pace. It runs 0→1→2→3→4 and then back to 0, so it has a period of
	 * five calls. nextStartCharacter must be given the value from before this update.
	 */
	private int updateLongTextRefresh(int longTextRefreshCount) {
		// Example: 3 gives 4 and 4 gives 0.
		if (longTextRefreshCount <= 3) {
			return longTextRefreshCount + 1;
		} else {
			return 0;
		}
	}
}
