package com.dalmeno.datecamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Deprecation warnings are silenced because the class is built on android.hardware.Camera and on
 * BitmapFactory options that the platform marks deprecated.
 */
@SuppressWarnings("deprecation")
public class DateCamera extends Activity{
	
	/**
	 * Alpha of 0x90 (144 of 255) makes the main-screen and review icons partly see-through over
	 * the preview.
	 */
	private static final int BUTTON_ALPHA = 0x90;
	/**
	 * Full alpha, used for the settings page icons so they are drawn opaque.
	 */
	private static final int BUTTON_SELECT_ALPHA = 0xff;

	/**
	 * Milliseconds between MyTimer ticks; the same step drives overlay redraws, the location
	 * refresh cycle and the countdown in timerCount.
	 */
	private static final int TICK_INTERVAL = 500;

	/**
	 * Date patterns for the stamp, picked by formatDate and offered as-is in the date-format
	 * spinner, so a spinner position is the array index. Entry 0 is an empty pattern, which makes
	 * SimpleDateFormat print nothing and leaves only the time part; the default index 1 gives a
	 * year-month-day form with dashes.
	 */
	static private final String[] dateFormatStr = new String[] {
		"", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy年MM月dd日", "yyyy년MM월dd일",
		"dd-MM-yyyy", "MM-dd-yyyy",
		"dd/MM/yyyy", "MM/dd/yyyy",
		"dd.MM.yyyy", "MM.dd.yyyy",
		"MM-dd", "MM/dd",
		"MMM d",
		"MM月dd日", "MM월dd일", 
		"yyyy-MM", "yyyy/MM",
		"yyyy MMM",
		"yyyy年MM月", "yyyy년MM월"
	};

	/**
	 * Time patterns for the stamp, picked by formatTime the same way; entry 0 again prints
	 * nothing, so with both indices at 0 getDateString returns a single space.
	 */
	static private final String[] timeFormatStr = new String[] {
		"", "HH:mm:ss", "HH:mm",
		"hh:mm:ss a", "hh:mm a",
		"HH時mm分ss秒", "HH時mm分",
		"HH시mm분ss초", "HH시mm분"
	};
	
	/**
	 * Request codes for permission results; onCreate asks for all four permissions under
	 * CAMERA_PERMISSION, and onRequestPermissionsResult treats every one of these codes alike.
	 */
	private static final int CAMERA_PERMISSION = 1;
	private static final int LOCATION_PERMISSION = 2;
	private static final int WRITE_PERMISSION = 3;
	private static final int AUDIO_PERMISSION = 4;

	/**
	 * Banner size in dp; calParameter turns both into pixels, and the pixel height is taken off
	 * the usable screen height.
	 */
	private static final int ADVIEW_WIDTH = 320;
	private static final int ADVIEW_HEIGHT = 50;

	/**
	 * Cap on pixel count (width times height) for camera sizes chosen in surfaceChanged, and the
	 * area used to derive maxW and maxH for decoding imported pictures.
	 */
	private static final int MAX_PIC_SIZE = 8000000;
	
	/**
	 * Name of the private preferences file; every setting is stored as a string and parsed back in
	 * getPref.
	 */
	private static final String PREF = "DALMENO_DATECAMERA";
	private static final String PREF_TIMER = "DATECAMERA_TIMER";
	private static final String PREF_SOUND = "DATECAMERA_SOUND";
	private static final String PREF_VIBRATE = "DATECAMERA_VIBRATE";
	private static final String PREF_FRONTCAMERA = "DATECAMERA_FRONTCAMERA";
	/**
	 * Keys for the drag offset of the stamp from its default anchor, saved when a drag ends.
	 */
	private static final String PREF_DRAWTEXTSHIFTX = "DATECAMERA_DRAWTEXTSHIFTX";
	private static final String PREF_DRAWTEXTSHIFTY = "DATECAMERA_DRAWTEXTSHIFTY";
	private static final String PREF_INTRODUCTION = "DATECAMERA_INTRODUCTION";
	private static final String PREF_DATEFORMAT = "DATECAMERA_DATEFORMAT";
	private static final String PREF_TIMEFORMAT = "DATECAMERA_TIMEFORMAT";
	private static final String PREF_DATECOLOR = "DATECAMERA_DATECOLOR";
	private static final String PREF_TEXTCOLOR = "DATECAMERA_TEXTCOLOR";
	/**
	 * Index into sizeStr for the stamp text size.
	 */
	private static final String PREF_TEXTSIZEIND = "DATECAMERA_TEXTSIZEIND";
	/**
	 * Written as "0" just before showPicture is started from the open-file icon.
	 */
	private static final String PREF_RESIND = "DATECAMERA_RESIND";
	/**
	 * Position of the chosen picture size in the sorted size list, or -1 when none has been saved
	 * yet.
	 */
	private static final String PREF_RESOLUTION = "DATECAMERA_RESOLUTION";
	private static final String PREF_AUTOSAVE = "DATECAMERA_AUTOSAVE";
	/**
	 * Written as "0" for the date-colour icon and "1" for the text-colour icon just before
	 * PickColor is started.
	 */
	private static final String PREF_COLORIND = "DATECAMERA_COLORIND";
	private static final String PREF_RECORDAUDIO = "DATECAMERA_RECORDAUDIO";
	/**
	 * The user's free text line, which may contain the placeholders below; it defaults to CITY.
	 */
	private static final String PREF_TEXTSTR = "DATECAMERA_TEXTSTR";
	
	/**
	 * Placeholders replaced in getTextStr: WHERE by the locality (or country), LOC by latitude and
	 * longitude, CITY by the admin area (or country). None of the three is a prefix of another, so
	 * the replacements don't clash.
	 */
	private static final String WHERE = "@where";
	private static final String LOC = "@loc";
	private static final String CITY = "@city";
	
	/**
	 * Request code for the image picker started from the edit-file icon and answered in
	 * onActivityResult.
	 */
	private static final int SELECT_IMAGE = 100;
	
	/**
	 * Registers an already written JPEG with the media store by inserting a row whose DATA column
	 * holds the file path and whose taken time is the current time; the file itself is not
	 * touched.
	 */
	public static void addImageToGallery(final String filePath, final Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Same registration for a finished MP4, inserted into the video table so the clip appears in
	 * the gallery.
	 */
	public static void addVideoToGallery(final String filePath, final Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Builds both formatters on every call, since this runs on each overlay draw and each recorded
	 * frame and the chosen indices can change at any time. Example: at 14:07:30 with formatTime 2
	 * the time part is "14:07", appended after the date part and a space.
	 */
	private String getDateString() {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormatStr[formatDate]);
		SimpleDateFormat formatter2 = new SimpleDateFormat(timeFormatStr[formatTime]);
		return (formatter.format(new Date()) + " " + formatter2.format(new Date()));
	}

	/**
	 * System vibrator, used by playSound for a 100 ms buzz on each click.
	 */
	private Vibrator vibrator;
	private LinearLayout layoutDemo = null;
	private MediaPlayer mpSound = null;
	/**
	 * True while the settings page is shown instead of the main icons.
	 */
	private boolean bSetting = false;
	/**
	 * bRecord is set when the user starts a video, bRecordStart once the recorder has actually
	 * been created and started on a preview frame; stopping clears both.
	 */
	private boolean bRecord;
	private boolean bRecordStart;
	private boolean bLight = false;
	private boolean bFrontCamera = false;
	private boolean bSound;
	/**
	 * Self-timer choice: 0 none, 1 two seconds, 2 five seconds, 3 ten seconds, cycled by the timer
	 * icon.
	 */
	private int timerInd;
	private boolean bVibrate;
	private boolean bIntro = false;
	/**
	 * Milliseconds left on the self-timer; zero means no countdown is running.
	 */
	private int timerCount = 0;
	/**
	 * Intro page shown while bIntro is set: 0, 1 or 2, and reaching 3 ends the intro.
	 */
	private int introStage = 0;
	private Camera camera = null;
	private Camera.Parameters cameraParameters = null;
	/**
	 * Colour effects the camera reports, cached in surfaceChanged and read by setFilter.
	 */
	private List<String> supportColorEffects = null;
	/**
	 * Colour effect in use, 0 none and 1 to 8 the effects in setFilter's order; it is reset to 0
	 * on every getPref and not saved.
	 */
	private int filterInd;
	/**
	 * Index into pictureSizeWidth, pictureSizeHeight and pictureSizeStr, which are sorted largest
	 * first; pictureSizeNum is their length.
	 */
	private int pictureSizeInd;
	private int pictureSizeNum;
	private String[] pictureSizeStr;
	/**
	 * True from the moment takePicture is called until pic_callback has stamped the photo; while
	 * set, further shots, preview frames and timer ticks are ignored.
	 */
	private boolean bShotCheck = false;
	/**
	 * Pixel size of bitmap_take, used to scale the stamp from screen coordinates and to fit the
	 * picture onto the display.
	 */
	private int width_take;
	private int height_take;
	private int[] previewSizeWidth;
	private int[] previewSizeHeight;
	private int[] pictureSizeWidth;
	private int[] pictureSizeHeight;
	private int highWidth;
	private int highHeight;
	private int lowWidth;
	private int lowHeight;
	/**
	 * The current stamped image: the last photo, the imported picture being edited, or the latest
	 * recorded frame.
	 */
	private Bitmap bitmap_take = null;
	/**
	 * True while a photo taken with auto-save off is shown for save, share or discard.
	 */
	private boolean bShot = false;
	/**
	 * Set when a touch goes down in the drag area; drawTextInitX and drawTextInitY hold the last
	 * touch point so each move adds only its own delta.
	 */
	private boolean bMoveDrawText;
	private int drawTextInitX;
	private int drawTextInitY;
	/**
	 * True while an imported picture, not the live camera, is the image being stamped.
	 */
	private boolean bEditFile = false;
	private Uri selectedImage;
	private int formatDate = 1;
	private int formatTime = 1;
	private int drawTextSizeInd;
	private int colorDate;
	private int colorText;
	private boolean bAutoSave;
	private EditText editText_source;
	private String textStr = "";
	private String whereStr = "";
	private String cityStr = "";
	private String locStr = "";
	/**
	 * Tick counter cycling 0 to 5; location is refreshed when it is 3, so once every six ticks,
	 * which is every 3 s.
	 */
	private int locCount = 0;
	private String recordFilename;
	private boolean bRecordAudio;
	/**
	 * Sample rate shared by the AudioRecord and the recorder so both agree on the audio timing.
	 */
	private int sampleAudioRateInHz = 44100;
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRecordRunnable;
	private Thread audioThread;
	/**
	 * Written on the UI thread and read in the audio loop, hence volatile; clearing it lets the
	 * audio thread leave its loop so join() returns.
	 */
	volatile boolean runAudioThread = false;
	private FFmpegFrameRecorder recorder;
	/**
	 * Wall-clock milliseconds when recording was pressed, then when the recorder started; it sets
	 * frame timestamps and the on-screen clock.
	 */
	private long startTime;
	private Bitmap bitmapRecordAudio;
	private Bitmap bitmapNoRecordAudio;
	private Bitmap bitmapAutoSave;
	private Bitmap bitmapPreviewPhoto;
	private Bitmap bitmapShare;

	/**
	 * The one-day ticker started in onCreate and onResume and cancelled in onPause, onStop and
	 * onDestroy.
	 */
	private MyTimer mt;
	private InterstitialAd interstitial;

	/**
	 * Seven stamp text sizes in pixels, filled by calParameter; the size spinner shows these
	 * strings and drawing parses the chosen one back to an int.
	 */
	private String[] sizeStr = new String[7];
	
	/**
	 * Derives every on-screen position and size from the display metrics and loads the icon
	 * bitmaps. It must run before the first draw and before any photo is taken, since the overlay,
	 * the stamp and the touch tests all read these fields.
	 */
	private void calParameter() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		// width_disp and height_disp keep the full display size before the banner height is taken
		// off; they are used to fit bitmap_take onto the screen.
		width_disp = screenWidth;
		screenHeight = metrics.heightPixels;
		height_disp = screenHeight;

		// Largest picture with the display's shape and about MAX_PIC_SIZE pixels. Example: for
		// 1080 x 1920, maxH = sqrt(8,000,000 x 1920 / 1080) = 3771 and maxW = 3771 x 1080 / 1920 =
		// 2121, and 2121 x 3771 is close to 8,000,000.
		maxH = (int) Math.sqrt(((float)MAX_PIC_SIZE) * height_disp / width_disp);
		maxW = maxH * screenWidth / screenHeight;
		
		Resources resources = this.getResources();
		// dp to pixels at the device density; at density 3 the banner becomes 150 px high and 960
		// px wide.
		adview_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ADVIEW_HEIGHT, resources.getDisplayMetrics());
		adview_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ADVIEW_WIDTH, resources.getDisplayMetrics());

		// From here screenHeight is the area above the banner, e.g. 1920 - 150 = 1770, while
		// height_disp keeps 1920.
		screenHeight -= adview_height;
		
		introX = 0;
		introY = 0;
		
		// Intro buttons are one-ninth squares in the bottom ninth of that area, placed in the last
		// three ninths across: skip, then previous, then next.
		skipY = nextY = prevY = screenHeight * 8 / 9;
		skipW = nextW = prevW = screenWidth / 9;
		skipH = nextH = prevH = screenHeight / 9;
		skipX = screenWidth * 6 / 9;
		prevX = screenWidth * 7 / 9;
		nextX = screenWidth * 8 / 9;

		// Icons are square, one sixth of the usable height; for 1770 that is 295 px.
		iconWidth = screenHeight / 6;
		iconHeight = iconWidth;

		// Settings icons sit in five columns centred on the sixths of the width, in one row two
		// icons below the top and one row three icons above the bottom of the full display.
		soundX = vibrateX = screenWidth / 6 - iconWidth / 2;
		filterX = timerX = screenWidth / 6 * 2 - iconWidth / 2;
		lightX = cameraSwitchX = screenWidth / 6 * 3 - iconWidth / 2;
		resolutionX = showIntroX = screenWidth / 6 * 4 - iconWidth / 2;
		recordAudioX = autoSaveX = screenWidth / 6 * 5 - iconWidth / 2;

		timerY = cameraSwitchY = resolutionY = vibrateY = autoSaveY = iconHeight * 2;
		filterY = lightY = showIntroY = soundY = recordAudioY = screenHeight + adview_height - iconHeight * 3;
		
		// Setting, record, shot and open-file icons share a right-hand column at rows 0, 1, 2 and
		// 3 fifths of the height; the edit-file icon sits left of the setting icon in the top row.
		// The first assignment of recordY and shotY is overwritten by the next lines.
		openFileX = shotX = recordX = settingX = screenWidth - iconWidth * 5 / 4;
		editFileX = screenWidth - iconWidth * 10 / 4;
		editFileY = shotY = recordY = settingY = screenHeight / 5 * 0 + iconHeight / 4;
		recordY = screenHeight / 5 * 1 + iconHeight / 4;
		shotY = screenHeight / 5 * 2 + iconHeight / 4;
		openFileY = screenHeight / 5 * 3 + iconHeight / 4;
		
		// spacing of the left-hand column of icons
		int leftStep = (int) (screenHeight / 6.2);
		// Left-hand icons alternate between x = 0 and x = iconWidth/3 in six steps down the
		// screen, each raised by one icon and lowered by the banner height.
		sizeX = textColorX = dateFormatX = 0;
		sizeY = leftStep * 1 + adview_height - iconHeight;
		dateColorX = textX = timeFormatX = iconWidth / 3;
		timeFormatY = leftStep * 2 + adview_height - iconHeight;
		dateFormatY = leftStep * 3 + adview_height - iconHeight;
		dateColorY = leftStep * 4 + adview_height - iconHeight;
		textColorY = leftStep * 5 + adview_height - iconHeight;
		textY = leftStep * 6 + adview_height - iconHeight;

		// The countdown digit is drawn one icon above the shot icon.
		digX = shotX;
		digY = shotY - iconHeight;
		
		// Text sizes step by a tenth of an icon around two thirds of an icon. Example: icon 295
		// gives 196 and a step of 29, so sizeStr is 109, 138, 167, 196, 225, 254, 283. Because
		// onCreate calls getPref first, the reset of drawTextSizeInd to 3 holds until onResume
		// reads the saved index again.
		defaultTextSize = iconWidth * 2 / 3;
		int dts = iconWidth / 10;
		// The stamp is right-aligned at 59/60 of the width, with its text line just above this y
		// and its date line one text size below.
		drawTextX = screenWidth * 59 / 60;
		drawTextY = screenHeight - iconHeight * 2 / 7;
		sizeStr[0] = String.valueOf(defaultTextSize - 3 * dts);
		sizeStr[1] = String.valueOf(defaultTextSize - 2 * dts);
		sizeStr[2] = String.valueOf(defaultTextSize - 1 * dts);
		sizeStr[3] = String.valueOf(defaultTextSize);
		sizeStr[4] = String.valueOf(defaultTextSize + 1 * dts);
		sizeStr[5] = String.valueOf(defaultTextSize + 2 * dts);
		sizeStr[6] = String.valueOf(defaultTextSize + 3 * dts);
		drawTextSizeInd = 3;
		
		// Save, share and discard icons on the review page sit in one column at the first three
		// quarters of the height.
		saveX = shareX = deleteX = screenWidth - iconWidth * 3 / 2;
		deleteY = screenHeight / 4 * 1 - iconHeight / 2;
		shareY = screenHeight / 4 * 2 - iconHeight / 2;
		saveY = screenHeight / 4 * 3 - iconHeight / 2;
		
		// Centre of the recording clock, near the top of the screen.
		timeX = screenWidth / 2;
		timeY = iconHeight * 3 / 4;
		
		// Icons are decoded as RGB_565, which halves memory against ARGB_8888, and each is scaled
		// to the icon square.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapRecordAudio = BitmapFactory.decodeResource(getResources(), R.drawable.record_audio, options);
		bitmapRecordAudio = Bitmap.createScaledBitmap(bitmapRecordAudio, iconWidth, iconHeight, true);
		bitmapNoRecordAudio = BitmapFactory.decodeResource(getResources(), R.drawable.no_record_audio, options);
		bitmapNoRecordAudio = Bitmap.createScaledBitmap(bitmapNoRecordAudio, iconWidth, iconHeight, true);
		bitmapAutoSave = BitmapFactory.decodeResource(getResources(), R.drawable.auto_save, options);
		bitmapAutoSave = Bitmap.createScaledBitmap(bitmapAutoSave, iconWidth, iconHeight, true);
		bitmapPreviewPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.preview_photo, options);
		bitmapPreviewPhoto = Bitmap.createScaledBitmap(bitmapPreviewPhoto, iconWidth, iconHeight, true);
		bitmapSize = BitmapFactory.decodeResource(getResources(), R.drawable.size, options);
		bitmapSize = Bitmap.createScaledBitmap(bitmapSize, iconWidth, iconHeight, true);
		bitmapText = BitmapFactory.decodeResource(getResources(), R.drawable.note, options);
		bitmapText = Bitmap.createScaledBitmap(bitmapText, iconWidth, iconHeight, true);
		bitmapDateColor = BitmapFactory.decodeResource(getResources(), R.drawable.date_color, options);
		bitmapDateColor = Bitmap.createScaledBitmap(bitmapDateColor, iconWidth, iconHeight, true);
		bitmapTextColor = BitmapFactory.decodeResource(getResources(), R.drawable.note_color, options);
		bitmapTextColor = Bitmap.createScaledBitmap(bitmapTextColor, iconWidth, iconHeight, true);
		bitmapDateFormat = BitmapFactory.decodeResource(getResources(), R.drawable.date_format, options);
		bitmapDateFormat = Bitmap.createScaledBitmap(bitmapDateFormat, iconWidth, iconHeight, true);
		bitmapTimeFormat = BitmapFactory.decodeResource(getResources(), R.drawable.time_format, options);
		bitmapTimeFormat = Bitmap.createScaledBitmap(bitmapTimeFormat, iconWidth, iconHeight, true);
		bitmapOpenCamera = BitmapFactory.decodeResource(getResources(), R.drawable.return_shooting, options);
		bitmapOpenCamera = Bitmap.createScaledBitmap(bitmapOpenCamera, iconWidth, iconHeight, true);
		bitmapEditFile = BitmapFactory.decodeResource(getResources(), R.drawable.search_photo, options);
		bitmapEditFile = Bitmap.createScaledBitmap(bitmapEditFile, iconWidth, iconHeight, true);
		bitmapRecordStart = BitmapFactory.decodeResource(getResources(), R.drawable.start, options);
		bitmapRecordStart = Bitmap.createScaledBitmap(bitmapRecordStart, iconWidth, iconHeight, true);
		bitmapRecordStop = BitmapFactory.decodeResource(getResources(), R.drawable.stop, options);
		bitmapRecordStop = Bitmap.createScaledBitmap(bitmapRecordStop, iconWidth, iconHeight, true);
		bitmapShot = BitmapFactory.decodeResource(getResources(), R.drawable.shooting, options);
		bitmapShot = Bitmap.createScaledBitmap(bitmapShot, iconWidth, iconHeight, true);
		bitmapSetting = BitmapFactory.decodeResource(getResources(), R.drawable.setting, options);
		bitmapSetting = Bitmap.createScaledBitmap(bitmapSetting, iconWidth, iconHeight, true);
		bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.back, options);
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth, iconHeight, true);
		bitmapVibrateOn = BitmapFactory.decodeResource(getResources(), R.drawable.shock_on, options);
		bitmapVibrateOn = Bitmap.createScaledBitmap(bitmapVibrateOn, iconWidth, iconHeight, true);
		bitmapVibrateOff = BitmapFactory.decodeResource(getResources(), R.drawable.shock_off, options);
		bitmapVibrateOff = Bitmap.createScaledBitmap(bitmapVibrateOff, iconWidth, iconHeight, true);
		bitmapSoundOn = BitmapFactory.decodeResource(getResources(), R.drawable.sound_on, options);
		bitmapSoundOn = Bitmap.createScaledBitmap(bitmapSoundOn, iconWidth, iconHeight, true);
		bitmapSoundOff = BitmapFactory.decodeResource(getResources(), R.drawable.sound_off, options);
		bitmapSoundOff = Bitmap.createScaledBitmap(bitmapSoundOff, iconWidth, iconHeight, true);
		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(), R.drawable.camera_switch, options);
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch, iconWidth, iconHeight, true);
		bitmapOpenFile = BitmapFactory.decodeResource(getResources(), R.drawable.selectphoto, options);
		bitmapOpenFile = Bitmap.createScaledBitmap(bitmapOpenFile, iconWidth, iconHeight, true);
		bitmapLightOn = BitmapFactory.decodeResource(getResources(), R.drawable.light, options);
		bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth, iconHeight, true);
		bitmapLightOff = BitmapFactory.decodeResource(getResources(), R.drawable.light_off, options);
		bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth, iconHeight, true);
		bitmapHigh = BitmapFactory.decodeResource(getResources(), R.drawable.high, options);
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth, iconHeight, true);
		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low, options);
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight, true);
		bitmapDig1 = BitmapFactory.decodeResource(getResources(), R.drawable.dig1, options);
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth, iconHeight, true);
		bitmapDig2 = BitmapFactory.decodeResource(getResources(), R.drawable.dig2, options);
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth, iconHeight, true);
		bitmapDig3 = BitmapFactory.decodeResource(getResources(), R.drawable.dig3, options);
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth, iconHeight, true);
		bitmapDig4 = BitmapFactory.decodeResource(getResources(), R.drawable.dig4, options);
		bitmapDig4 = Bitmap.createScaledBitmap(bitmapDig4, iconWidth, iconHeight, true);
		bitmapDig5 = BitmapFactory.decodeResource(getResources(), R.drawable.dig5, options);
		bitmapDig5 = Bitmap.createScaledBitmap(bitmapDig5, iconWidth, iconHeight, true);
		bitmapDig6 = BitmapFactory.decodeResource(getResources(), R.drawable.dig6, options);
		bitmapDig6 = Bitmap.createScaledBitmap(bitmapDig6, iconWidth, iconHeight, true);
		bitmapDig7 = BitmapFactory.decodeResource(getResources(), R.drawable.dig7, options);
		bitmapDig7 = Bitmap.createScaledBitmap(bitmapDig7, iconWidth, iconHeight, true);
		bitmapDig8 = BitmapFactory.decodeResource(getResources(), R.drawable.dig8, options);
		bitmapDig8 = Bitmap.createScaledBitmap(bitmapDig8, iconWidth, iconHeight, true);
		bitmapDig9 = BitmapFactory.decodeResource(getResources(), R.drawable.dig9, options);
		bitmapDig9 = Bitmap.createScaledBitmap(bitmapDig9, iconWidth, iconHeight, true);
		bitmapDig10 = BitmapFactory.decodeResource(getResources(), R.drawable.dig10, options);
		bitmapDig10 = Bitmap.createScaledBitmap(bitmapDig10, iconWidth, iconHeight, true);
		bitmapNoFilter = BitmapFactory.decodeResource(getResources(), R.drawable.no_filter, options);
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth, iconHeight, true);
		bitmapAqua = BitmapFactory.decodeResource(getResources(), R.drawable.aqua, options);
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth, iconHeight, true);
		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(), R.drawable.black_board, options);
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard, iconWidth, iconHeight, true);
		bitmapMono = BitmapFactory.decodeResource(getResources(), R.drawable.mono, options);
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth, iconHeight, true);
		bitmapNegative = BitmapFactory.decodeResource(getResources(), R.drawable.negative, options);
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth, iconHeight, true);
		bitmapPosterize = BitmapFactory.decodeResource(getResources(), R.drawable.posterize, options);
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth, iconHeight, true);
		bitmapSepia = BitmapFactory.decodeResource(getResources(), R.drawable.sepia, options);
		bitmapSepia = Bitmap.createScaledBitmap(bitmapSepia, iconWidth, iconHeight, true);
		bitmapSolarize = BitmapFactory.decodeResource(getResources(), R.drawable.solarize, options);
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth, iconHeight, true);
		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(), R.drawable.white_board, options);
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard, iconWidth, iconHeight, true);
		bitmapNoTimer = BitmapFactory.decodeResource(getResources(), R.drawable.time_off, options);
		bitmapNoTimer = Bitmap.createScaledBitmap(bitmapNoTimer, iconWidth, iconHeight, true);
		bitmapSec2 = BitmapFactory.decodeResource(getResources(), R.drawable.sec2, options);
		bitmapSec2 = Bitmap.createScaledBitmap(bitmapSec2, iconWidth, iconHeight, true);
		bitmapSec5 = BitmapFactory.decodeResource(getResources(), R.drawable.sec5, options);
		bitmapSec5 = Bitmap.createScaledBitmap(bitmapSec5, iconWidth, iconHeight, true);
		bitmapSec10 = BitmapFactory.decodeResource(getResources(), R.drawable.sec10, options);
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth, iconHeight, true);
		bitmapShowIntro = BitmapFactory.decodeResource(getResources(), R.drawable.intro, options);
		bitmapShowIntro = Bitmap.createScaledBitmap(bitmapShowIntro, iconWidth, iconHeight, true);
		bitmapSave = BitmapFactory.decodeResource(getResources(), R.drawable.save, options);
		bitmapSave = Bitmap.createScaledBitmap(bitmapSave, iconWidth, iconHeight, true);
		bitmapShare = BitmapFactory.decodeResource(getResources(), R.drawable.share_file, options);
		bitmapShare = Bitmap.createScaledBitmap(bitmapShare, iconWidth, iconHeight, true);
	}
	
	private File folder = null;
	
	/**
	 * Uses a "DateCamera" folder under external storage, or a relative "DateCamera" path when the
	 * storage root does not exist. The result of mkdirs is not checked, so a later save can still
	 * fail and show the save-error toast.
	 */
	private void createFolder() {
		File sd = Environment.getExternalStorageDirectory();
		if (sd.exists()) {
			folder = new File(Environment.getExternalStorageDirectory(), "DateCamera");
			if (!folder.exists()) folder.mkdirs();
		}
		else {
			folder = new File("DateCamera");
			if (!folder.exists()) folder.mkdirs();
		}
	}
	
	/**
	 * Loads all settings from the preferences file into fields. Numbers are stored as strings, so
	 * a stored value that is not a number makes Integer.parseInt throw. It runs in onCreate and
	 * again in onResume, which is how a colour picked in PickColor reaches colorDate or colorText,
	 * and it ends with createFolder so folder is set before any save.
	 */
	private void getPref() {
		SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);

		filterInd = 0;
		timerInd = Integer.parseInt(pref.getString(PREF_TIMER, "0"));

		String soundStr = pref.getString(PREF_SOUND, "true");
		if (soundStr.equals("true")) bSound = true;
		else bSound = false;

		String vibrateStr = pref.getString(PREF_VIBRATE, "true");
		if (vibrateStr.equals("true")) bVibrate = true;
		else bVibrate = false;
		
		String frontCameraStr = pref.getString(PREF_FRONTCAMERA, "false");
		if (frontCameraStr.equals("true")) bFrontCamera = true;
		else bFrontCamera = false;

		// -1 means no size saved; surfaceChanged then picks the smallest suitable size.
		pictureSizeInd = Integer.parseInt(pref.getString(PREF_RESOLUTION, "-1"));

		String introStr = pref.getString(PREF_INTRODUCTION, "true");
		if (introStr.equals("true")) bIntro = true;
		else bIntro = false;
		
		formatDate = Integer.parseInt(pref.getString(PREF_DATEFORMAT, "1"));
		formatTime = Integer.parseInt(pref.getString(PREF_TIMEFORMAT, "1"));
		colorDate = Integer.parseInt(pref.getString(PREF_DATECOLOR, String.valueOf(Color.BLUE)));
		colorText = Integer.parseInt(pref.getString(PREF_TEXTCOLOR, String.valueOf(Color.MAGENTA)));
		drawTextSizeInd = Integer.parseInt(pref.getString(PREF_TEXTSIZEIND, "3"));
		textStr = pref.getString(PREF_TEXTSTR, CITY);
		drawTextShiftX = Integer.parseInt(pref.getString(PREF_DRAWTEXTSHIFTX, "0"));
		drawTextShiftY = Integer.parseInt(pref.getString(PREF_DRAWTEXTSHIFTY, "0"));

		String autoSaveStr = pref.getString(PREF_AUTOSAVE, "true");
		if (autoSaveStr.equals("true")) bAutoSave = true;
		else bAutoSave = false;
		
		String recordAudioStr = pref.getString(PREF_RECORDAUDIO, "true");
		if (recordAudioStr.equals("true")) bRecordAudio = true;
		else bRecordAudio = false;
		
		createFolder();
	}

	/**
	 * Fills whereStr, cityStr and locStr from the last known fix, GPS first and network as
	 * fallback, returning early without location permission or without any fix. Only the first
	 * geocoder result is used, and each string falls back to the country name and then to an empty
	 * string. If the geocoder gives no address or throws IOException, the three strings keep their
	 * earlier values.
	 */
	private void setLocStr() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation == null) return;
			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
			if (addresses.size() > 0) {
				// Coordinates are printed in the default locale with at most four decimals, e.g.
				// 35.658581 becomes 35.6586.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(4);
				locStr = nf.format(lastLocation.getLatitude()) + ", " + nf.format(lastLocation.getLongitude());
				whereStr = addresses.get(0).getLocality();
				if (whereStr == null) whereStr = addresses.get(0).getCountryName();
				if (whereStr == null) whereStr = "";
				cityStr = addresses.get(0).getAdminArea();
				if (cityStr == null) cityStr = addresses.get(0).getCountryName();
				if (cityStr == null) cityStr = "";
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Maps a placeholder number to its text: 1 coordinates, 2 admin area, anything else locality.
	 */
	private String getSubTextStr(final int where) {
		switch (where) {
			case 1: return locStr;
			case 2: return cityStr;
			default: return whereStr;
		}
	}

	private String getTextStr() {
		String text = textStr;
		if (text.contains(WHERE)) text = text.replace(WHERE, getSubTextStr(0));
		if (text.contains(LOC)) text = text.replace(LOC, getSubTextStr(1));
		if (text.contains(CITY)) text = text.replace(CITY, getSubTextStr(2));
		return text;
	}

	private DemoView demoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// wake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The vibrator must be obtained before any touch reaches playSound.
		vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);	
		setContentView(R.layout.activity_date_camera);

		// request runtime permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			// Permissions are asked for without waiting; onCreate carries on, and the result
			// handler later restarts or closes the activity.
			ActivityCompat.requestPermissions(this, new String[] 
					{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
					CAMERA_PERMISSION);
		}

		// Settings load before layout, and both come before the callbacks and views below that
		// read them.
		getPref();
		
		calParameter();

		// Turns the JPEG from takePicture into the stamped bitmap_take: decode, mirror for the
		// front camera, copy to a mutable bitmap, draw the text and date scaled from screen to
		// picture pixels, then hand over to shot2 and clear bShotCheck so new shots are accepted.
		pic_callback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				try{
					// inNativeAlloc is set through reflection only where the field exists; on
					// platforms without it the exception is ignored and decoding goes on normally.
					java.lang.reflect.Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
					f.setBoolean(options,true);
				} catch (Exception ex){}
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (bitmap == null) return;
				
				width_take = bitmap.getWidth();
				height_take = bitmap.getHeight();
				
				if (bFrontCamera) {
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0f, 1.0f);
					// Horizontal mirror for the front camera, matching the mirrored preview the
					// user saw.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width_take, height_take, matrix, false);
				}
			
				// Decoded bitmaps are immutable, so a mutable RGB_565 copy is made for the Canvas
				// and the original is recycled.
				bitmap_take = bitmap.copy(Bitmap.Config.RGB_565, true);
				bitmap.recycle();
				// Screen-to-picture scale. Example: a 4000-pixel-wide photo on a 1080-wide screen
				// gives rx of about 3.70, so text size 196 becomes about 726 px. The vertical
				// scale uses the full height including the banner, matching how the picture is
				// shown.
				float rx = (float) width_take / screenWidth;
				float ry = (float) height_take / (screenHeight + adview_height);
				Canvas canvas_take = new Canvas(bitmap_take);
				Paint paint2 = new Paint();
				paint2.setAntiAlias(true);
				paint2.setStyle(Paint.Style.FILL);
				paint2.setTextAlign(Paint.Align.RIGHT);
				paint2.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]) * rx);
				paint2.setColor(colorText);
				// The text line sits iconHeight/10 above the anchor and the date line one text
				// size below it, both moved by the saved drag offset.
				canvas_take.drawText(getTextStr(), (drawTextX + drawTextShiftX) * rx, (drawTextY - iconHeight / 10 + drawTextShiftY) * ry, paint2);
				paint2.setColor(colorDate);
				canvas_take.drawText(getDateString(), (drawTextX + drawTextShiftX) * rx, (drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY) * ry, paint2);

				shot2();
				bShotCheck = false;
			}
		};

		// The overlay view sits in the layout above the camera preview and draws every icon and
		// the live stamp.
		layoutDemo = (LinearLayout) findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		// The banner takes the bottom adview_height pixels that calParameter kept out of
		// screenHeight.
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
	    // Create the interstitial.
		interstitial = new InterstitialAd(this);
		// The interstitial is loaded once here and again after each close, so one is usually ready
		// when displayInterstitial is called.
		String unitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		interstitial.setAdUnitId(unitId);
		AdRequest adRequest2 = new AdRequest.Builder().build();
	    // Begin loading your interstitial.
		interstitial.loadAd(adRequest2);
	    // Set the AdListener.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
		        super.onAdClosed();
				// After the ad closes, the next one is requested and the activity is recreated,
				// reopening the camera that restart releases.
				interstitial.loadAd(new AdRequest.Builder().build());
				restart();
		      }
		});
		
		// preview
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
		    // The camera surface is only built when permission is already granted; otherwise the
		    // permission result recreates the activity.
		    preview = new Preview(this);
		    frameLayout = (FrameLayout) findViewById(R.id.preview);
		    frameLayout.addView(preview);
	    }

	    // One Spinner and one EditText are reused by every settings dialog; each dialog first
	    // removes them from their previous parent, because a view can have only one parent.
	    spinner_source = new Spinner(this);
	    editText_source = new EditText(this);
	    editText_source.setSingleLine(true);
	    
		demoView.invalidate();
		// ticks every TICK_INTERVAL ms for one day
		mt = new MyTimer(86400000L, TICK_INTERVAL);
		// Starting the ticker runs one tick at once and then one every TICK_INTERVAL, keeping the
		// stamp's clock current even without preview frames.
		mt.start();
        
        // When the intro is enabled, a dialog asks whether to show it. OK leaves the intro pages
        // up; cancel hides them and stores "false" so the dialog no longer appears, with the hint
        // toast shown only the first time.
        if (bIntro) {
        	AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
    		dialog.setMessage(getString(R.string.showIntro));
    		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				bIntro = false;
    				SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
    				String introStr = pref.getString(PREF_INTRODUCTION, "true");
    				if (introStr.equals("true")) {
    					pref.edit().putString(PREF_INTRODUCTION, "false").commit();
    					Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
    				}
    				demoView.invalidate();
    			}
    		});
    		dialogShow = dialog.show();
        }
	}
	
	/**
	 * Only the first result, the camera, decides. On grant a fresh instance is started in place of
	 * this one so onCreate runs with the permission in place; on refusal the activity closes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CAMERA_PERMISSION: case LOCATION_PERMISSION: case WRITE_PERMISSION: case AUDIO_PERMISSION: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startActivity(new Intent(this, DateCamera.class));
				finish();
			} else {
				Toast.makeText(this, getString(R.string.grant), Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
		}
	}

	/**
	 * Shows the interstitial only when one has finished loading; otherwise nothing happens.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	@Override
	public void onResume() {
		// Re-reading settings here picks up changes made in other activities, such as a colour
		// chosen in PickColor.
		getPref();
		if (demoView != null) demoView.invalidate();
		super.onResume();
		// start() restarts the countdown from its full day, so ticks resume after a pause.
		if (mt != null) mt.start();
	}

    @Override
    public void onDestroy() {
		// The open dialog is dismissed so it isn't left attached to a destroyed window.
		if (dialogShow != null) dialogShow.dismiss();
		if (mt != null) mt.cancel();
		// A recording still running is finished so the video is complete and the microphone freed.
		if (bRecordStart) {
			bRecordStart = false;
			runAudioThread = false;
			try {
				if (audioThread != null) audioThread.join();
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
			}
		}
    	super.onDestroy();
    }

	@Override
	protected void onPause() {
		// The click player is released so no MediaPlayer outlives the visible activity; the camera
		// itself is released by surfaceDestroyed.
		super.onPause();
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		if (mt != null) mt.cancel();
	}
	
	@Override
	protected void onStop() { 
		super.onStop();
		if (mt != null) mt.cancel();
	}

	/**
	 * Camera preview surface. Its callbacks own the camera: opened when the surface is created,
	 * configured when its size is known, and released when it is destroyed.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;

		Preview(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers were needed for camera preview on platforms before Android 3.0; later
			// versions set this type on their own and ignore the call.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera == null) {
				if (bFrontCamera) {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} catch (Exception e){
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				else {
					try {
						camera = Camera.open();
					} catch (Exception e){
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				if (camera != null && holder != null) {
					try {
						camera.setPreviewDisplay(holder);
						// The preview callback redraws the overlay on every frame and, while
						// recording, is where frames are stamped and encoded.
						camera.setPreviewCallback(previewCallback);
					} catch (IOException exception) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			float previewAspectRatio = (float) (screenHeight + adview_height) / screenWidth;
			if (camera != null) {
				cameraParameters = camera.getParameters();
				// get picture size
 				List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
				if (pictureSizes != null) {
					// The supported sizes are copied into parallel arrays so they can be sorted
					// while the camera's list keeps its order.
					pictureSizeNum = pictureSizes.size();
					pictureSizeWidth = new int[pictureSizeNum];
					pictureSizeHeight = new int[pictureSizeNum];
					pictureSizeStr = new String[pictureSizeNum];
					for (int i = 0; i < pictureSizeNum; i++) {
						pictureSizeWidth[i] = pictureSizes.get(i).width;
						pictureSizeHeight[i] = pictureSizes.get(i).height;
						pictureSizeStr[i] = String.valueOf(pictureSizeWidth[i]) + "x" + String.valueOf(pictureSizeHeight[i]);
					}
					// sort by size, largest first
					for (int i = 0; i < pictureSizeNum - 1; i++) {
						// Exchange sort, largest first by width plus height; the three arrays are
						// swapped together so index i names the same size in each, and the
						// resolution spinner and pictureSizeInd use this order.
						for (int j = i+1; j < pictureSizeNum; j++) {
							if (pictureSizeWidth[i] + pictureSizeHeight[i] < pictureSizeWidth[j] + pictureSizeHeight[j]) {
								int temp = pictureSizeWidth[i]; pictureSizeWidth[i] = pictureSizeWidth[j]; pictureSizeWidth[j] = temp;
								temp = pictureSizeHeight[i]; pictureSizeHeight[i] = pictureSizeHeight[j]; pictureSizeHeight[j] = temp;
								String tempStr = pictureSizeStr[i]; pictureSizeStr[i] = pictureSizeStr[j]; pictureSizeStr[j] = tempStr;
							}
						}
					}
					// Keeps the largest half of the sizes (by width plus height) that stay under
					// MAX_PIC_SIZE, in descending order, as indices into the unsorted camera list;
					// entry 0 of that list is skipped. Example: 10 sizes give a 5-entry table,
					// each candidate going into the first slot it beats and pushing the rest down.
					int maxPictureSizeNum = pictureSizes.size() / 2;
					int[] maxPicSize = new int[maxPictureSizeNum];
					for (int i = 0; i < maxPictureSizeNum; i++) maxPicSize[i] = -1;
					int[] maxPicInd = new int[maxPictureSizeNum];
					for (int i = 0; i < maxPictureSizeNum; i++) maxPicInd[i] = -1;
					for (int i = 1; i < pictureSizes.size(); i++) {
						size_search_1: for (int j = 0; j < maxPictureSizeNum; j++) {
							if (pictureSizes.get(i).width + pictureSizes.get(i).height < maxPicSize[j] ||
									pictureSizes.get(i).width * pictureSizes.get(i).height > MAX_PIC_SIZE)
								continue;
							for (int k = maxPictureSizeNum-1; k > j; k--) {
								maxPicSize[k] = maxPicSize[k-1];
								maxPicInd[k] = maxPicInd[k-1];
							}
							maxPicInd[j] = i;
							maxPicSize[j] = pictureSizes.get(i).width + pictureSizes.get(i).height;
							break size_search_1;
						}
					}
					int highestInteger = 0;
					float highestFloat = (float) 9999.;
					// Among table entries from the second on, picks the size whose height/width is
					// closest to previewAspectRatio; if none qualifies the index stays 0, the
					// camera's first size.
					for (int i = 1; i < maxPictureSizeNum; i++) {
						if (maxPicInd[i] == -1) continue;
						if (highestFloat > Math.abs((float) (pictureSizes.get(maxPicInd[i]).height) / pictureSizes.get(maxPicInd[i]).width - previewAspectRatio)) {
							highestFloat = Math.abs((float) (pictureSizes.get(maxPicInd[i]).height) / pictureSizes.get(maxPicInd[i]).width - previewAspectRatio);
							highestInteger = maxPicInd[i];
						}
					}
					
					Camera.Size maxPictureSize = pictureSizes.get(highestInteger);
					highWidth = maxPictureSize.width;
					highHeight = maxPictureSize.height;
					
					// minimum
					int[] minPicSize = new int[maxPictureSizeNum];
					// Same table for the smallest half: slots start at 99999999 so any size under
					// the cap fits, and each candidate goes before the first larger entry.
					for (int i = 0; i < maxPictureSizeNum; i++) minPicSize[i] = 99999999;
					int[] minPicInd = new int[maxPictureSizeNum];
					for (int i = 0; i < maxPictureSizeNum; i++) minPicInd[i] = -1;
					for (int i = 1; i < pictureSizes.size(); i++) {
						size_search_2: for (int j = 0; j < maxPictureSizeNum; j++) {
							if (pictureSizes.get(i).width + pictureSizes.get(i).height > minPicSize[j] ||
								pictureSizes.get(i).width * pictureSizes.get(i).height > MAX_PIC_SIZE)
								continue;
							for (int k = maxPictureSizeNum-1; k > j; k--) {
								minPicSize[k] = minPicSize[k-1];
								minPicInd[k] = minPicInd[k-1];
							}
							minPicInd[j] = i;
							minPicSize[j] = pictureSizes.get(i).width + pictureSizes.get(i).height;
							break size_search_2;
						}
					}
					// Closest-aspect pick among the small sizes, as above; the result is still an
					// index into the camera's own list.
					int lowestInteger = 0;
					float lowestFloat = (float) 9999.;
					for (int i = 1; i < maxPictureSizeNum; i++) {
						if (minPicInd[i] == -1) continue;
						if (lowestFloat > Math.abs((float) (pictureSizes.get(minPicInd[i]).height) / pictureSizes.get(minPicInd[i]).width - previewAspectRatio)) {
							lowestFloat = Math.abs((float) (pictureSizes.get(minPicInd[i]).height) / pictureSizes.get(minPicInd[i]).width - previewAspectRatio);
							lowestInteger = minPicInd[i];
						}
					}
					
					Camera.Size minPictureSize = pictureSizes.get(lowestInteger);
					lowWidth = minPictureSize.width;
					lowHeight = minPictureSize.height;

					// Finds the small size's place in the sorted arrays, because pictureSizeInd
					// indexes those; if no match were found lowestInteger would keep the
					// camera-list index.
					for (int i = 0; i < pictureSizeNum; i++) {
						if (lowWidth == pictureSizeWidth[i] && lowHeight == pictureSizeHeight[i]) {
							lowestInteger = i;
							break;
						}
					}
					// The small size is the default when nothing is saved, or when the saved index
					// is past the end of this camera's list, e.g. after switching to a camera with
					// fewer sizes.
					if (pictureSizeInd == -1) pictureSizeInd = lowestInteger;
					if (pictureSizeInd >= pictureSizeNum) pictureSizeInd = lowestInteger;
					// pictureSizeInd must be valid here and before setPreviewSize, which reads the
					// same arrays.
					cameraParameters.setPictureSize(pictureSizeWidth[pictureSizeInd], pictureSizeHeight[pictureSizeInd]);
				}
				// get preview size
				List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
				// Preview sizes are copied for setPreviewSize, which matches them to the chosen
				// picture shape.
				if (sizes != null) {
					previewSizeWidth = new int[sizes.size()];
					previewSizeHeight = new int[sizes.size()];
					for (int i = 0; i < sizes.size(); i++) {
						previewSizeWidth[i] = sizes.get(i).width;
						previewSizeHeight[i] = sizes.get(i).height;
					}
					int maxPicSizeNum = sizes.size() / 2;
					int[] maxPicSize = new int[maxPicSizeNum];
					for (int i = 0; i < maxPicSizeNum; i++) maxPicSize[i] = -1;
					int[] maxPicInd = new int[maxPicSizeNum];
					for (int i = 0; i < maxPicSizeNum; i++) maxPicInd[i] = -1;
					for (int i = 1; i < sizes.size(); i++) {
						size_search_3: for (int j = 0; j < maxPicSizeNum; j++) {
							if (sizes.get(i).width + sizes.get(i).height < maxPicSize[j] ||
								sizes.get(i).width * sizes.get(i).height > MAX_PIC_SIZE)
								continue;
							for (int k = maxPicSizeNum-1; k > j; k--) {
								maxPicSize[k] = maxPicSize[k-1];
								maxPicInd[k] = maxPicInd[k-1];
							}
							maxPicInd[j] = i;
							maxPicSize[j] = sizes.get(i).width + sizes.get(i).height;
							break size_search_3;
						}
					}
					int highestInteger = 0;
					float highestFloat = (float) 9999.;
					for (int i = 1; i < maxPicSizeNum; i++) {
						if (maxPicInd[i] == -1) continue;
						if (highestFloat > Math.abs((float) (sizes.get(maxPicInd[i]).height) / sizes.get(maxPicInd[i]).width - previewAspectRatio)) {
							highestFloat = Math.abs((float) (sizes.get(maxPicInd[i]).height) / sizes.get(maxPicInd[i]).width - previewAspectRatio);
							highestInteger = maxPicInd[i];
						}
					}
					
					setPreviewSize();
				}
				// Cached for setFilter, which cycles only through effects listed here.
				supportColorEffects = cameraParameters.getSupportedColorEffects();

				// Parameters are applied before startPreview so the preview starts with the chosen
				// sizes.
				camera.setParameters(cameraParameters);
				
				try {
					camera.startPreview();
					if (camera == null) return;
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				// One autofocus pass with no callback; failures, e.g. from cameras without
				// autofocus, are ignored.
				try {
					// auto focus
					camera.autoFocus(null);
				} catch (Exception exception) {
				}
			}
		}
	}
	
	/**
	 * preview is only set when camera permission was already granted in onCreate.
	 */
	private Preview preview;
	private FrameLayout frameLayout;
	/**
	 * The still-photo callback built in onCreate and passed to takePicture by shot.
	 */
	private Camera.PictureCallback pic_callback;

    private int iconWidth;
    private int iconHeight;
    private int timerX;
    private int timerY;
    private int filterX;
    private int filterY;
    private int cameraSwitchX;
    private int cameraSwitchY;
    private int lightX;
    private int lightY;
    private int resolutionX;
    private int resolutionY;
    private int showIntroX;
    private int showIntroY;
    private int soundX;
    private int soundY;
    private int vibrateX;
    private int vibrateY;
    private int autoSaveX;
    private int autoSaveY;
    private int recordAudioX;
    private int recordAudioY;
    private int shotX;
    private int shotY;
    private int recordX;
    private int recordY;
    private int openFileX;
    private int openFileY;
    private int dateFormatX;
    private int dateFormatY;
    private int timeFormatX;
    private int timeFormatY;
    private int dateColorX;
    private int dateColorY;
    private int textColorX;
    private int textColorY;
    private int textX;
    private int textY;
    private int digX;
    private	int digY;
    /**
     * Anchor of the right-aligned stamp in screen pixels, before the drag offset is added.
     */
    private int drawTextX;
    private int drawTextY;
    private AlertDialog dialogShow;
    private Spinner spinner_source;
    /**
     * Overwritten by calParameter with two thirds of an icon before any use.
     */
    private int defaultTextSize = 3;
    /**
     * Drag offset of the stamp from its anchor, clamped during drags and saved in preferences.
     */
    private int drawTextShiftX;
    private int drawTextShiftY;
    private int settingX;
    private int settingY;
    private int deleteX;
    private int deleteY;
    private int shareX;
    private int shareY;
    private int saveX;
    private int saveY;
    private int editFileX;
    private int editFileY;
    private int sizeX;
    private int sizeY;
    private int timeX;
    private int timeY;

	private Bitmap bitmapDig1;
	private Bitmap bitmapDig2;
	private Bitmap bitmapDig3;
	private Bitmap bitmapDig4;
	private Bitmap bitmapDig5;
	private Bitmap bitmapDig6;
	private Bitmap bitmapDig7;
	private Bitmap bitmapDig8;
	private Bitmap bitmapDig9;
	private Bitmap bitmapDig10;
	private Bitmap bitmapBack;
	private Bitmap bitmapRecordStart;
	private Bitmap bitmapRecordStop;
	private Bitmap bitmapShot;
	private Bitmap bitmapSetting;
	private Bitmap bitmapVibrateOn;
	private Bitmap bitmapVibrateOff;
	private Bitmap bitmapSoundOn;
	private Bitmap bitmapSoundOff;
	private Bitmap bitmapAqua;
	private Bitmap bitmapBlackBoard;
	private Bitmap bitmapMono;
	private Bitmap bitmapNegative;
	private Bitmap bitmapPosterize;
	private Bitmap bitmapSepia;
	private Bitmap bitmapSolarize;
	private Bitmap bitmapWhiteBoard;
	private Bitmap bitmapNoFilter;
	private Bitmap bitmapLightOn;
	private Bitmap bitmapLightOff;
	private Bitmap bitmapLow;
	private Bitmap bitmapHigh;
	private Bitmap bitmapCameraSwitch;
	private Bitmap bitmapOpenFile;
	private Bitmap bitmapDateFormat;
	private Bitmap bitmapTimeFormat;
	private Bitmap bitmapOpenCamera;
	private Bitmap bitmapEditFile;
	private Bitmap bitmapDateColor;
	private Bitmap bitmapTextColor;
	private Bitmap bitmapSize;
	private Bitmap bitmapText;
	private Bitmap bitmapNoTimer;
	private Bitmap bitmapSec2;
	private Bitmap bitmapSec5;
	private Bitmap bitmapSec10;
	private Bitmap bitmapShowIntro;
	private Bitmap bitmapSave;
	
	private int adview_height;
	private int adview_width;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Top-left of the full-screen intro image, and the hit rectangles of the skip, previous and
	 * next buttons.
	 */
	private int introX, introY;
	private int skipX, skipY, skipW, skipH;
	private int nextX, nextY, nextW, nextH;
	private int prevX, prevY, prevW, prevH;

	/**
	 * Vibrates first when enabled, so vibration works with sound off. Any earlier player is
	 * stopped and released, leaving only one MediaPlayer at a time. sid 1 to 3 pick named sounds
	 * and any other value the shutter sound; create may return null, so start is only called on a
	 * player that exists.
	 */
	private void playSound(final int sid) {
		if (bVibrate) vibrator.vibrate(100);
		if (!bSound) return;
		
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		switch (sid) {
			case 1: mpSound = MediaPlayer.create(this, R.raw.click); break;
			case 2: mpSound = MediaPlayer.create(this, R.raw.deleteme); break;
			case 3: mpSound = MediaPlayer.create(this, R.raw.rotate2); break;
			default: mpSound = MediaPlayer.create(this, R.raw.cameraclick); break;
		}
		if (mpSound != null) mpSound.start();
	}

    /**
     * Back steps out of the current page: from the review page it clears bShot and restarts the
     * preview, from settings it closes the page, and from the main screen it asks before
     * finishing. The key is always consumed here.
     */
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bShot) {
				bShot = false;
				camera.startPreview();
			}
			else if (bSetting) bSetting = false;
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
				dialog.setMessage(getString(R.string.exitMessage));
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialogShow = dialog.show();
			}
		}
		else return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * For an imported picture, stamps text and date straight onto bitmap_take with the same
	 * scaling as pic_callback and calls shot2. For the camera, bShotCheck blocks a second press
	 * until the picture is done, and takePicture hands the result to pic_callback.
	 */
	private void shot() {
		if (bEditFile) {
			// Nothing to stamp until the picker has returned a decoded picture.
			if (bitmap_take == null) return;
			float rx = (float) width_take / screenWidth;
			float ry = (float) height_take / (screenHeight + adview_height);
			Canvas canvas_take = new Canvas(bitmap_take);
			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setStyle(Paint.Style.FILL);
			paint2.setTextAlign(Paint.Align.RIGHT);
			paint2.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]) * rx);
			paint2.setColor(colorText);
			canvas_take.drawText(getTextStr(), (drawTextX + drawTextShiftX) * rx, (drawTextY - iconHeight / 10 + drawTextShiftY) * ry, paint2);
			paint2.setColor(colorDate);
			canvas_take.drawText(getDateString(), (drawTextX + drawTextShiftX) * rx, (drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY) * ry, paint2);

			shot2();
		}
		else {
			if (bShotCheck) return;
			if (camera != null) {
				bShotCheck = true;
				try {
					// The preview is stopped and started again before takePicture, which needs a
					// running preview.
					camera.stopPreview();
					preview.mHolder.addCallback(preview);
					preview.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					camera.startPreview();
					camera.takePicture(null, null, pic_callback);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * With auto-save on the photo is written at once and savePhoto recreates the activity;
	 * otherwise bShot shows the review page with save, share and discard.
	 */
	private void shot2() {
		playSound(0);
		if (bAutoSave) savePhoto();
		else bShot = true;
		demoView.invalidate();
	}
	
	/**
	 * A one-day CountDownTimer used as a repeating ticker; its ticks run on the main thread that
	 * started it, so they can touch views and camera state directly.
	 */
	private class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// No ticks are handled while a photo is being taken, so the countdown can't fire a
			// second shot and the overlay isn't redrawn mid-capture.
			if (bShotCheck) return;
			if (locCount == 3) setLocStr();
			locCount++;
			if (locCount > 5) locCount = 0;
			
			// Each tick removes TICK_INTERVAL from timerCount. The first tick comes as soon as mt
			// starts and leaves 2000 for the 2-second timer, which reaches zero on the fifth tick,
			// 2 s after the press, and the shot is then taken.
			if (timerCount > 0) {
				timerCount -= TICK_INTERVAL;
				if (timerCount <= 0) {
					timerCount = 0;
					shot();
				}
			}
			// Each tick redraws the overlay so the stamped time, the countdown digit and the
			// recording clock stay current.
			demoView.invalidate();
		}

		@Override
		public void onFinish() {
		}
	}
	
	/**
	 * Moves to the next colour effect the camera supports, wrapping after 8 to 0, skipping
	 * unlisted ones, then shows its name and applies it. Example: from 2 with mono unlisted, 3 is
	 * skipped and 4 (negative) is chosen. Without parameters or an effect list it shows a failure
	 * toast and changes nothing on the camera.
	 */
	private void setFilter() {
		boolean supported;
		do {
			filterInd++;
			if (filterInd >= 9) filterInd = 0;
			if (cameraParameters == null && camera != null) cameraParameters = camera.getParameters();
			if (cameraParameters == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			if (supportColorEffects == null) supportColorEffects = cameraParameters.getSupportedColorEffects();
			if (supportColorEffects == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			switch (filterInd) {
				case 1:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_AQUA) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
					break;
				case 2:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
					break;
				case 3:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_MONO) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
					break;
				case 4:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
					break;
				case 5:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
					break;
				case 6:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_SEPIA) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
					break;
				case 7:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
					break;
				case 8:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
					break;
				default:
					supported = supportColorEffects.indexOf(Camera.Parameters.EFFECT_NONE) != -1;
					if (supported) cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
					break;
			}
		} while (!supported || cameraParameters.getColorEffect() == null);
		
		// The toast names the effect that ended the loop.
		switch (filterInd) {
			case 1: Toast.makeText(getApplicationContext(), getString(R.string.aqua), Toast.LENGTH_SHORT).show(); break;
			case 2: Toast.makeText(getApplicationContext(), getString(R.string.blackboard), Toast.LENGTH_SHORT).show(); break;
			case 3: Toast.makeText(getApplicationContext(), getString(R.string.mono), Toast.LENGTH_SHORT).show(); break;
			case 4: Toast.makeText(getApplicationContext(), getString(R.string.negative), Toast.LENGTH_SHORT).show(); break;
			case 5: Toast.makeText(getApplicationContext(), getString(R.string.posterize), Toast.LENGTH_SHORT).show(); break;
			case 6: Toast.makeText(getApplicationContext(), getString(R.string.sepia), Toast.LENGTH_SHORT).show(); break;
			case 7: Toast.makeText(getApplicationContext(), getString(R.string.solarize), Toast.LENGTH_SHORT).show(); break;
			case 8: Toast.makeText(getApplicationContext(), getString(R.string.whiteboard), Toast.LENGTH_SHORT).show(); break;
			default: Toast.makeText(getApplicationContext(), getString(R.string.no_filter), Toast.LENGTH_SHORT).show(); break;
		}
		try {
			// setParameters can throw for an effect the driver rejects; the toast reports it and
			// the setting is not kept by the camera.
			if (camera != null && cameraParameters != null) camera.setParameters(cameraParameters);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes bitmap_take as a quality-100 JPEG named "DateCamera" plus ten digits of month, day,
	 * hour, minute and second, registers it with the gallery, and counts it towards the
	 * interstitial. A save in the same second reuses the name. restart() follows whether or not
	 * the save worked.
	 */
	private void savePhoto() {
		try {
			String filename = "DateCamera" + new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".jpg";
			File saveImage = new File(folder.toString(), filename);
			FileOutputStream outStream = new FileOutputStream(saveImage);
			boolean saved = bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			// compress reports failure by returning false, which is turned into an exception so
			// the error toast is shown.
			if (!saved) throw new IOException();
			Toast.makeText(getApplicationContext(), getString(R.string.savefile) + filename, Toast.LENGTH_LONG).show();
			addImageToGallery(saveImage.getCanonicalPath(), this);
			adCnt++;
			// adCnt is raised before the test, so the interstitial appears on saves number 2, 10,
			// 18 and so on.
			if (adCnt % 8 == 2) displayInterstitial();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
		}
		restart();
	}

	/**
	 * Static so the count survives restart(), which recreates the activity after every save within
	 * the same process.
	 */
	private static int adCnt = 0;
	private int width_disp;
	private int height_disp;
	private int maxW;
	private int maxH;
	
	/**
	 * Microphone capture loop run on its own thread while a video records. It fills a short buffer
	 * as long as runAudioThread is set, passes each read to the recorder only while bRecordStart
	 * holds, and stops and releases the AudioRecord when the loop ends, which join() in the stop
	 * paths waits for.
	 */
	class AudioRecordRunnable implements Runnable {

		@Override
		public void run() {
			// Urgent-audio priority lowers the chance of gaps in the microphone stream.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Audio

			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			// getMinBufferSize returns bytes; the buffer is allocated as that many shorts, twice
			// the minimum in bytes.
			bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz, 
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz, 
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			audioData = new short[bufferSize];

			// Recording starts before the loop so the first read already returns samples.
			audioRecord.startRecording();

			// Audio Capture/Encoding Loop
			while (runAudioThread) {
				// Read from audioRecord
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				if (bufferReadResult > 0 && bRecordStart) {
					try {
						recorder.recordSamples(ShortBuffer.wrap(audioData, 0, bufferReadResult));
					} catch (FrameRecorder.Exception e) {
						Log.e("HI",e.getMessage());
						e.printStackTrace();
					}
				}
			}
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
	
	/**
	 * Releases the camera before finishing so the new instance can open it, then relaunches with
	 * the same intent. This is the common way back to a fresh camera after saving, sharing,
	 * discarding or an ad.
	 */
	private void restart() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		Intent intent = getIntent();
		if (intent != null) {
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Loads the shared spinner with the given labels and preselects ind; the dialog that shows it
	 * reads the final position when OK is pressed.
	 */
	private void setSpinnerSource(final String[] source, final int ind) {
        // スピナーをセット
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, source);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_source.setAdapter(adapter);
        spinner_source.setSelection(ind);
        adapter.notifyDataSetChanged();
	}

	/**
	 * Chooses the widest preview size whose width/height equals the chosen picture's exactly and
	 * which is no wider than the picture. Example: for 4000 x 3000 (1.333), from 1440 x 1080, 1920
	 * x 1080 and 640 x 480 it picks 1440 x 1080. If nothing matches, maxInd stays 0 and the first
	 * listed size is used.
	 */
	private void setPreviewSize() {
		float pictureAspectRatio = (float) pictureSizeWidth[pictureSizeInd] / pictureSizeHeight[pictureSizeInd];
		int maxWidth = 0;
		int maxInd = 0;
		for (int i = 0; i < previewSizeWidth.length; i++) {
			if ((float) previewSizeWidth[i] / previewSizeHeight[i] != pictureAspectRatio) continue;
			if (previewSizeWidth[i] <= maxWidth) continue;
			if (previewSizeWidth[i] > pictureSizeWidth[pictureSizeInd]) continue;
			maxWidth = previewSizeWidth[i];
			maxInd = i;
		}
		cameraParameters.setPreviewSize(previewSizeWidth[maxInd], previewSizeHeight[maxInd]);
	}

    /**
     * Runs for every preview frame. When not recording it only redraws the overlay. While
     * recording it turns the frame into a bitmap, mirrors it for the front camera, stamps text and
     * date, starts the recorder on the first such frame and records the frame. Frames are ignored
     * during a shot, while editing an imported picture and on the review page.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] imageBytes, Camera mCamera) {
			if (bShotCheck) return;
			if (bEditFile) return;
			if (bShot) return;
			if (!bRecord) {
    			demoView.invalidate();
				return;
			}
			int imageFormat = cameraParameters.getPreviewFormat();
			Bitmap bitmap;
			// YUV preview data can't be decoded by BitmapFactory, so those formats are compressed
			// to a JPEG at quality 80 first and then decoded.
			if (imageFormat == ImageFormat.NV21 || imageFormat == ImageFormat.YUY2 || imageFormat == ImageFormat.NV16) {
				int w = cameraParameters.getPreviewSize().width;
				int h = cameraParameters.getPreviewSize().height;
				YuvImage yuvimage = new YuvImage(imageBytes, imageFormat, w, h, null);
				Rect rect = new Rect(0, 0, w, h);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				yuvimage.compressToJpeg(rect, 80, baos);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
			}
			else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
			}
			if (bitmap == null) return;
			
			width_take = bitmap.getWidth();
			height_take = bitmap.getHeight();
			
			if (bFrontCamera) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width_take, height_take, matrix, false);
			}
		
			// ARGB_8888 is used here, unlike the RGB_565 stills; the frame converter reads this
			// bitmap when the frame is recorded.
			bitmap_take = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			float rx = (float) width_take / screenWidth;
			float ry = (float) height_take / (screenHeight + adview_height);
			Canvas canvas_take = new Canvas(bitmap_take);
			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setStyle(Paint.Style.FILL);
			paint2.setTextAlign(Paint.Align.RIGHT);
			paint2.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]) * rx);
			paint2.setColor(colorText);
			canvas_take.drawText(getTextStr(), (drawTextX + drawTextShiftX) * rx, (drawTextY - iconHeight / 10 + drawTextShiftY) * ry, paint2);
			paint2.setColor(colorDate);
			canvas_take.drawText(getDateString(), (drawTextX + drawTextShiftX) * rx, (drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY) * ry, paint2);

			// record
			if (!bRecordStart) {
				// The first recording frame creates and starts the recorder, using this frame's
				// size as the video size. It also saves the frame as a still named "preview" plus
				// the video name plus ".jpg", next to the video. Audio capture starts only if
				// enabled. A failure here stops the recording and says so.
				bRecordStart = true;
				// Ten digits of month, day, hour, minute and second plus ".mp4" form the video
				// name; recordFilename keeps it for the stop toast and gallery entry.
				String filename = new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".mp4";
				recordFilename = "DateCameraVideo" + filename;
	            // The video size is fixed to this first frame's size, so every later frame must
	            // have the same size.
	            recorder = new FFmpegFrameRecorder(folder.toString() + "/DateCameraVideo" + filename, width_take, height_take);
	            recorder.setFormat("mp4");
	            // Quality 0 asks the encoder for its best quality, and the "ultrafast" preset
	            // keeps encoding cheap enough to run per frame.
	            recorder.setVideoQuality(0.);
	            recorder.setVideoOption("preset", "ultrafast");
				recorder.setSampleRate(sampleAudioRateInHz);
				recorder.setAudioChannels(1);
				// image
				try {
		            File saveImage = new File(folder.toString() + "/preview" + filename + ".jpg");
					FileOutputStream outStream = new FileOutputStream(saveImage);
					boolean saved = bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.flush();
					outStream.close();
					if (!saved) throw new IOException();

	    			recorder.start();
					startTime = System.currentTimeMillis();

					if (bRecordAudio) {
						runAudioThread = true;
						audioRecordRunnable = new AudioRecordRunnable();
						audioThread = new Thread(audioRecordRunnable);
						audioThread.start();
					}
				} catch (Exception e) {
					bRecord = false;
					bRecordStart = false;
					Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_LONG).show();
				}
			}

            // Frame timestamps are in microseconds since startTime and only move forward. Example:
            // a frame 1.5 s in gets 1,500,000 unless the recorder's own timestamp is already
            // later. Errors while recording one frame are ignored so later frames are still tried.
            AndroidFrameConverter converterToBitmap = new AndroidFrameConverter();
			try {
				long t = 1000 * (System.currentTimeMillis() - startTime);
				if (t > recorder.getTimestamp()) recorder.setTimestamp(t);
				Frame frame = converterToBitmap.convert(bitmap_take);
				recorder.record(frame);
			} catch (Exception e) {
			}
			demoView.invalidate();
		}
	};

	/**
	 * Decodes a picked image in two passes: the first reads only its size, the second decodes with
	 * a power-of-two sample size. The loop stops when either half falls below maxW or maxH.
	 * Example with maxW 2121 and maxH 3771: 12000 x 16000 gives scale 4, i.e. 3000 x 4000, while
	 * 8000 x 6000 stops at once with scale 1. Each pass opens its own stream because the first one
	 * is used up.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, o);
		try { in.close(); } catch (IOException e) {}

		// New Width and Height
		int scale = 1;
		int w = o.outWidth;
		int h = o.outHeight;
		while (true) {
			w /= 2;
			if (w < maxW) break;
			h /= 2;
			if (h < maxH) break;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		try{
			java.lang.reflect.Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
			f.setBoolean(o2,true);
		} catch (Exception ex){}
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		try { in.close(); } catch (IOException e) {}
		return bitmap;
	}
	
	/**
	 * Handles the picker result. bEditFile is cleared first and set again only when a picture was
	 * decoded, so a cancelled or failed pick returns to the camera view. The decoded picture is
	 * copied to a mutable RGB_565 bitmap so shot can draw on it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		switch (requestCode) {
			case SELECT_IMAGE:
				bEditFile = false;
				if (resultCode == Activity.RESULT_OK) {
					if (bitmap_take != null) {
						bitmap_take.recycle();
						bitmap_take = null;
					}
					// The old bitmap is recycled and a collection requested before decoding, to
					// give the large decode as much memory as possible.
					System.gc();
					selectedImage = data.getData();
					try {
						Bitmap bitmap = decodeUri(selectedImage);
						if (bitmap == null) return;
						bitmap_take = bitmap.copy(Bitmap.Config.RGB_565, true);
						bitmap.recycle();

						width_take = bitmap_take.getWidth();
						height_take = bitmap_take.getHeight();
						
						bEditFile = true;
						demoView.invalidate();
					} catch (Exception e) {
					}
				}
				break;
		}
	}
	
	/**
	 * Overlay view above the camera preview: it draws whichever page is active and turns touches
	 * into actions by testing icon rectangles.
	 */
	private class DemoView extends View {

		public DemoView(Context context) {
			super(context);
		}

	    /**
	     * On a touch down, regions are tested in a fixed order: intro buttons, review buttons, the
	     * setting icon, the settings page, then main-screen icons. The first match wins, and a
	     * down that hits nothing starts an autofocus. Move and up events only drag the stamp. The
	     * view is redrawn after every down, and every event is consumed.
	     */
	    @Override
	    @SuppressLint("SimpleDateFormat")
	    public boolean onTouchEvent(MotionEvent event) {
	    	float x = event.getX();
	        float y = event.getY();
			super.onTouchEvent(event);
			
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// Each new touch starts with dragging off; only a down in the drag area turns it
	        	// on.
	        	bMoveDrawText = false;
	        	if (bIntro) {
	                // Skip ends the intro at once and stores that it was seen, showing the hint
	                // toast only the first time.
	                if (x >= skipX && x <= skipX + skipW && y >= skipY && y <= skipY + skipH) {
	                	bIntro = false;
	        			playSound(1);
	                    SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    String introStr = pref.getString(PREF_INTRODUCTION, "true");
	                    if (introStr.equals("true")) {
	                    	pref.edit().putString(PREF_INTRODUCTION, "false").commit();
	                    	Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
	                    }
	                    demoView.invalidate();
	                }
	                else
	                if (x >= prevX && x <= prevX + prevW && y >= prevY && y <= prevY + prevH) {
	                	// Previous never goes below page 0.
	                	if (introStage > 0) introStage--;
	    				playSound(1);
	                    demoView.invalidate();
	                }
	                else
	                if (x >= nextX && x <= nextX + nextW && y >= nextY && y <= nextY + nextH) {
	                	// Next past the last page (2) ends the intro and stores it the same way
	                	// skip does.
	                	introStage++;
	    				playSound(1);
	                    if (introStage == 3) {
	                    	bIntro = false;
	                    	SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    	String introStr = pref.getString(PREF_INTRODUCTION, "true");
	                    	if (introStr.equals("true")) {
	                    		pref.edit().putString(PREF_INTRODUCTION, "false").commit();
	                    		Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
	                    	}
	                    }
	                    demoView.invalidate();
	                }
	        	}
	        	else if (bShot) {
	        		// Save writes the reviewed photo; savePhoto recreates the activity afterwards.
	        		if (x >= saveX && x <= saveX + iconWidth && y >= saveY && y <= saveY + iconHeight) {
	    				playSound(1);
	    				savePhoto();
	        		}
	        		else if (x >= shareX && x <= shareX + iconWidth && y >= shareY && y <= shareY + iconHeight) {
	    				// Share writes the photo to a fixed "DateCameraShare.jpg", replaced on
	    				// each share, and sends it through a content URI from the app's
	    				// FileProvider, whose authority is the package name plus ".provider". The
	    				// read grant lets the chosen app open it.
	    				playSound(1);
	    				try {
	    					File saveImage = new File(folder.toString(), "DateCameraShare.jpg");
	    					FileOutputStream outStream = new FileOutputStream(saveImage);
	    					boolean saved = bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	    					outStream.flush();
	    					outStream.close();
	    					if (!saved) throw new IOException();
	    					Toast.makeText(getApplicationContext(), getString(R.string.savefile) + "DateCameraShare.jpg", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				            intent.putExtra( android.content.Intent.EXTRA_TITLE, getString(R.string.share_title) );
							Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", saveImage);
							intent.putExtra( android.content.Intent.EXTRA_STREAM, uri);
							intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setType("image/jpeg");
				            DateCamera.this.startActivity(Intent.createChooser(intent, getString(R.string.share_choose)));
	    				} catch (Exception e) {
	    					Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
	    				}
	        		}
	        		else if (x >= deleteX && x <= deleteX + iconWidth && y >= deleteY && y <= deleteY + iconHeight) {
	        			// Discard leaves the photo unsaved and recreates the activity to return to
	        			// the camera.
	        			bShot = false;
	    				playSound(1);
	        			restart();
	        		}
	        	}
	        	else if (x >= settingX && x <= settingX + iconWidth && y >= settingY && y <= settingY + iconHeight) {
	        		// The setting icon, at the same place as the back icon on the settings page,
	        		// opens and closes the page.
	        		bSetting = !bSetting;
					playSound(1);
	        	}
	        	else if (bSetting) {
	                // Each settings toggle flips its flag, redraws, stores "true" or "false" and
	                // then clicks. playSound runs after the flip, so turning sound on plays the
	                // click and turning it off is silent.
	                if (x >= soundX && x <= soundX + iconWidth && y >= soundY && y <= soundY + iconHeight) {
	                	bSound = !bSound;
	                    demoView.invalidate();
	                    SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    String soundStr = (bSound) ? "true" : "false";
	                    pref.edit().putString(PREF_SOUND, soundStr).commit();
	    				playSound(1);
	                    if (bSound) Toast.makeText(getApplicationContext(), getString(R.string.sound_on), Toast.LENGTH_SHORT).show();
	    				else Toast.makeText(getApplicationContext(), getString(R.string.sound_off), Toast.LENGTH_SHORT).show();
	                }
	                else if (x >= vibrateX && x <= vibrateX + iconWidth && y >= vibrateY && y <= vibrateY + iconHeight) {
	                	// Same order for vibration, so turning it on gives a buzz right away.
	                	bVibrate = !bVibrate;
	                    demoView.invalidate();
	                    SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    String vibrateStr = (bVibrate) ? "true" : "false";
	                    pref.edit().putString(PREF_VIBRATE, vibrateStr).commit();
	    				playSound(1);
	                    if (bVibrate) Toast.makeText(getApplicationContext(), getString(R.string.vibrate_on), Toast.LENGTH_SHORT).show();
	    				else Toast.makeText(getApplicationContext(), getString(R.string.vibrate_off), Toast.LENGTH_SHORT).show();
	                }
	                else if (x >= autoSaveX && x <= autoSaveX + iconWidth && y >= autoSaveY && y <= autoSaveY + iconHeight) {
	                	// Auto-save decides in shot2 whether a photo is saved at once or first
	                	// shown for review.
	                	bAutoSave = !bAutoSave;
	                    demoView.invalidate();
	                    SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    String autoSaveStr = (bAutoSave) ? "true" : "false";
	                    pref.edit().putString(PREF_AUTOSAVE, autoSaveStr).commit();
	    				playSound(1);
	                    if (bAutoSave) Toast.makeText(getApplicationContext(), getString(R.string.autosave_on), Toast.LENGTH_SHORT).show();
	    				else Toast.makeText(getApplicationContext(), getString(R.string.autosave_off), Toast.LENGTH_SHORT).show();
	                }
	                else if (x >= recordAudioX && x <= recordAudioX + iconWidth && y >= recordAudioY && y <= recordAudioY + iconHeight) {
	                	// The stored choice is read when recording starts, when the audio thread
	                	// is or isn't launched.
	                	bRecordAudio = !bRecordAudio;
	                    demoView.invalidate();
	                    SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	                    String recordAudioStr = (bRecordAudio) ? "true" : "false";
	                    pref.edit().putString(PREF_RECORDAUDIO, recordAudioStr).commit();
	    				playSound(1);
	                    if (bRecordAudio) Toast.makeText(getApplicationContext(), getString(R.string.recordaudio_on), Toast.LENGTH_SHORT).show();
	    				else Toast.makeText(getApplicationContext(), getString(R.string.recordaudio_off), Toast.LENGTH_SHORT).show();
	                }
	        		else if (x >= filterX && x <= filterX + iconWidth && y >= filterY && y <= filterY + iconHeight) {
	        			// setFilter cycles to the next supported effect and applies it to the live
	        			// camera.
	        			setFilter();
	        			demoView.invalidate();
	    				playSound(1);
	        		}
	        		else if (x >= timerX && x <= timerX + iconWidth && y >= timerY && y <= timerY + iconHeight) {
	        			// Cycles 0, 1, 2, 3 and back to 0, storing the choice and naming it in a
	        			// toast.
	        			timerInd = (timerInd == 3) ? 0 : timerInd+1;
	        			demoView.invalidate();
	        			SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        			pref.edit().putString(PREF_TIMER, String.valueOf(timerInd)).commit();
	    				playSound(1);
	    				switch (timerInd) {
	    				case 1: Toast.makeText(getApplicationContext(), getString(R.string.sec2), Toast.LENGTH_SHORT).show(); break;
	    				case 2: Toast.makeText(getApplicationContext(), getString(R.string.sec5), Toast.LENGTH_SHORT).show(); break;
	    				case 3: Toast.makeText(getApplicationContext(), getString(R.string.sec10), Toast.LENGTH_SHORT).show(); break;
	    				default: Toast.makeText(getApplicationContext(), getString(R.string.no_timer), Toast.LENGTH_SHORT).show(); break;
	    				}
	        		}
	        		else if (x >= cameraSwitchX && x <= cameraSwitchX + iconWidth && y >= cameraSwitchY && y <= cameraSwitchY + iconHeight) {
	    				// Switching needs more than one camera; the choice is stored, the camera
	    				// released and the activity recreated, so surfaceCreated opens the other
	    				// camera.
	    				playSound(1);
	    				if (Camera.getNumberOfCameras() <= 1) {
	    					Toast.makeText(getApplicationContext(), getString(R.string.camera_one), Toast.LENGTH_SHORT).show();
	    				} else {
	    					bFrontCamera = !bFrontCamera;
	    					SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	    					String frontCameraStr = (bFrontCamera) ? "true" : "false";
	    					pref.edit().putString(PREF_FRONTCAMERA, frontCameraStr).commit();
	    					if (camera != null) {
		    					camera.setPreviewCallback(null);
			                    camera.release();
			                    camera = null;
	    					}
	    	                Intent intent = getIntent();
	    	                finish();
	    	                DateCamera.this.startActivity(intent);
	    				}
	        		}
	        		else if (x >= lightX && x <= lightX + iconWidth && y >= lightY && y <= lightY + iconHeight) {
	        			// The light uses torch mode, only when the camera lists it; bLight flips
	        			// only then, and each failure path shows the same flash-disabled toast.
	        			demoView.invalidate();
	    				playSound(1);
	    				if (cameraParameters == null && camera != null) cameraParameters = camera.getParameters();
	    				if (cameraParameters == null) {
	    					Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
	    				}
	    				else {
	        				List<String> list = cameraParameters.getSupportedFlashModes();
	        				if (list == null) {
	        					Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
	        				}
	        				else if (list.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
	        					bLight = !bLight;
	        					if (bLight) {
				        			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				        			Toast.makeText(getApplicationContext(), getString(R.string.flash_on), Toast.LENGTH_SHORT).show();
	        					}
	        					else {
				        			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				        			Toast.makeText(getApplicationContext(), getString(R.string.flash_off), Toast.LENGTH_SHORT).show();
	        					}
	        					try {
	        						camera.setParameters(cameraParameters);
	        					} catch (Exception e) {
	        						Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
	        					}
	        				}
	        				else {
	        					Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
	        				}
	    				}
	        		}
	        		else if (x >= resolutionX && x <= resolutionX + iconWidth && y >= resolutionY && y <= resolutionY + iconHeight) {
	    				// Lets the user pick a size from the sorted list. On OK the preview is
	    				// stopped, a matching preview size chosen, the new picture size applied
	    				// and the preview restarted, and the index is stored. Cancel changes
	    				// nothing.
	    				playSound(1);
	    				AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
	            		dialog.setMessage(getString(R.string.set_picture_size) + "\n" + getString(R.string.resolution_high) + "\n" + getString(R.string.resolution_low));
	            		// spinner
	                	setSpinnerSource(pictureSizeStr, pictureSizeInd);
	                    if (spinner_source.getParent() != null) {
	                    	((ViewGroup) spinner_source.getParent()).removeView(spinner_source);
	                    }
	                    dialog.setView(spinner_source);
	            		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	        					pictureSizeInd = spinner_source.getSelectedItemPosition();
	            				if (cameraParameters != null) {
	            					camera.stopPreview();
	            					setPreviewSize();
	        			            cameraParameters.setPictureSize(pictureSizeWidth[pictureSizeInd], pictureSizeHeight[pictureSizeInd]);
	        			            camera.setParameters(cameraParameters);
	        			            camera.startPreview();
	            				}
	        	                SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        	                pref.edit().putString(PREF_RESOLUTION, String.valueOf(pictureSizeInd)).commit();
	            			}
	            		});
	            		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            			}
	            		});
	            		dialogShow = dialog.show();
	        		}
	        		else if (x >= showIntroX && x <= showIntroX + iconWidth && y >= showIntroY && y <= showIntroY + iconHeight) {
	    				// Shows the intro from its first page; it ends through skip or next as at
	    				// start-up.
	    				playSound(1);
	    				bIntro = true;
	    				introStage = 0;
	                }
	        		else {
	        			// A tap on the settings page outside every icon closes the page.
	        			bSetting = false;
	    				playSound(1);
	        		}
	        	}
	        	else if (x >= openFileX && x <= openFileX + iconWidth && y >= openFileY && y <= openFileY + iconHeight) {
	        		// Opens the picture browser only when the folder has at least one file whose
	        		// name starts with "DateCamera"; the sorted list is scanned from the end so
	        		// the check stops at the last such name. A null listing, when the folder can't
	        		// be read, gives the no-memory-card toast.
	        		demoView.invalidate();
					playSound(1);
					File listFile[] = folder.listFiles();
					if (listFile != null) {
						Arrays.sort(listFile);
						int i;
						for (i = listFile.length-1; i >= 0; i--) {
							File f = listFile[i];
							if (!f.isDirectory()) {
								if (f.getName().startsWith("DateCamera")) break;
							}
						}
						if (i < 0) Toast.makeText(getApplicationContext(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
						else {
							SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
							pref.edit().putString(PREF_RESIND, String.valueOf(0)).commit();
	    	                Intent intent = new Intent();
							intent.setClass(DateCamera.this, showPicture.class);
							DateCamera.this.startActivity(intent);
						}
					}
					else Toast.makeText(getApplicationContext(), getString(R.string.no_memory_card), Toast.LENGTH_SHORT).show();
	        	}
	        	else if (x >= adview_width && x <= screenWidth && y >= openFileY + iconHeight && y <= screenHeight + adview_height) {
	        		// A down inside the drag area (right of the banner width and below the
	        		// open-file icon) records the start point; later moves shift the stamp by
	        		// their deltas.
	        		drawTextInitX = (int) x;
	        		drawTextInitY = (int) y;
	        		bMoveDrawText = true;
	        	}
	            else if (x >= recordX && x <= recordX + iconWidth && y >= recordY && y <= recordY + iconHeight) {
	            	// The first press only sets bRecord and startTime; the recorder is created on
	            	// the next preview frame. Stopping signals the audio thread and waits for it to end,
	            	// then stops and releases the recorder and registers the MP4.
	            	if (bRecord) {
	            		// Tapping the record icon flips recording on or off.
	            		bRecord = false;
	            		if (bRecordStart) {
	                		bRecordStart = false;
		                    runAudioThread = false;
		                    try {
								if (audioThread != null) audioThread.join();
								recorder.stop();
								recorder.release();
								Toast.makeText(getApplicationContext(), getString(R.string.savefile) + recordFilename, Toast.LENGTH_LONG).show();
								addVideoToGallery(new File(folder.toString(), recordFilename).getCanonicalPath(), getContext());
								adCnt++;
								if (adCnt % 8 == 2) displayInterstitial();
							} catch (Exception e) {
							}
		                }
	            	}
	            	else {
	            		bRecord = true;
	            		startTime = System.currentTimeMillis();
	            	}
	            }
	            else if (x >= shotX && x <= shotX + iconWidth && y >= shotY && y <= shotY + iconHeight) {
	            	// Ignored while recording. With a timer set, mt is restarted so ticks count
	            	// from this press. timerCount is 2000, 5000 or 10000 for timerInd 1, 2 or 3, plus
	            	// the TICK_INTERVAL that the tick run at once by mt.start() takes off.
	            	if (!bRecord) {
		        		// The shot icon is only shown and active while not recording.
		        		if (timerInd == 0) shot();
		        		else {
		        			playSound(1);
							mt.cancel();
							if (timerInd == 1) timerCount = 2000;
							else if (timerInd == 2) timerCount = 5000;
							else timerCount = 10000;
							timerCount += TICK_INTERVAL;
							mt.start();
		        		}
	            	}
	            }
	        	else if (x >= editFileX && x <= editFileX + iconWidth && y >= editFileY && y <= editFileY + iconHeight) {
					// The edit-file icon toggles between the camera and an imported picture;
					// turning it on opens the image picker, whose result arrives in
					// onActivityResult.
					playSound(1);
	        		bEditFile = !bEditFile;
	        		if (bEditFile) {
	                    Intent intent = new Intent();
	                    intent.setType("image/*");
	                    intent.setAction(Intent.ACTION_PICK);
	                    DateCamera.this.startActivityForResult(intent, SELECT_IMAGE);
	        		}
	            }
	        	else if (x >= dateFormatX && x <= dateFormatX + iconWidth && y >= dateFormatY && y <= dateFormatY + iconHeight) {
					// Date format, time format and text size each use the shared spinner in a
					// dialog; OK stores the selected position, which is an index into the array
					// shown.
					playSound(1);
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
	        		dialog.setMessage(getString(R.string.set_date_format));
	        		// スピナー
	            	setSpinnerSource(dateFormatStr, formatDate);
	                if (spinner_source.getParent() != null) {
	                	((ViewGroup) spinner_source.getParent()).removeView(spinner_source);
	                }
	                dialog.setView(spinner_source);
	        		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	    					formatDate = spinner_source.getSelectedItemPosition();
	        	            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        	            pref.edit().putString(PREF_DATEFORMAT, String.valueOf(formatDate)).commit();
	        			}
	        		});
	        		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		});
	        		dialogShow = dialog.show();
	            }
	        	else if (x >= timeFormatX && x <= timeFormatX + iconWidth && y >= timeFormatY && y <= timeFormatY + iconHeight) {
					playSound(1);
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
	        		dialog.setMessage(getString(R.string.set_time_format));
	        		// スピナー
	            	setSpinnerSource(timeFormatStr, formatTime);
	                if (spinner_source.getParent() != null) {
	                	((ViewGroup) spinner_source.getParent()).removeView(spinner_source);
	                }
	                dialog.setView(spinner_source);
	        		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	    					formatTime = spinner_source.getSelectedItemPosition();
	        	            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        	            pref.edit().putString(PREF_TIMEFORMAT, String.valueOf(formatTime)).commit();
	        			}
	        		});
	        		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		});
	        		dialogShow = dialog.show();
	            }
	        	else if (x >= sizeX && x <= sizeX + iconWidth && y >= sizeY && y <= sizeY + iconHeight) {
					playSound(1);
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
	        		dialog.setMessage(getString(R.string.set_size));
	        		// スピナー
	            	setSpinnerSource(sizeStr, drawTextSizeInd);
	                if (spinner_source.getParent() != null) {
	                	((ViewGroup) spinner_source.getParent()).removeView(spinner_source);
	                }
	                dialog.setView(spinner_source);
	        		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				drawTextSizeInd = spinner_source.getSelectedItemPosition();
	        	            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        	            pref.edit().putString(PREF_TEXTSIZEIND, String.valueOf(drawTextSizeInd)).commit();
	        			}
	        		});
	        		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		});
	        		dialogShow = dialog.show();
	            }
	            else if (x >= dateColorX && x <= dateColorX + iconWidth && y >= dateColorY && y <= dateColorY + iconHeight) {
					// The date- and text-colour icons store which colour PickColor should set (0
					// date, 1 text) and open it; the new colour reaches this screen through
					// getPref in onResume.
					playSound(1);
					SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
					pref.edit().putString(PREF_COLORIND, "0").commit();
	                Intent intent = new Intent();
					intent.setClass(DateCamera.this, PickColor.class);
					DateCamera.this.startActivity(intent);
	            }
	            else if (x >= textColorX && x <= textColorX + iconWidth && y >= textColorY && y <= textColorY + iconHeight) {
	    			playSound(1);
					SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
					pref.edit().putString(PREF_COLORIND, "1").commit();
					Intent intent = new Intent();
					intent.setClass(DateCamera.this, PickColor.class);
					DateCamera.this.startActivity(intent);
	            }
	            else if (x >= textX && x <= textX + iconWidth && y >= textY && y <= textY + iconHeight) {
					// Edits the free text line, which may hold placeholders; both OK and cancel
					// refresh the location so the placeholders show current values.
					playSound(1);
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(DateCamera.this);
	        		dialog.setTitle(getString(R.string.set_text));
	        		dialog.setMessage(getString(R.string.set_text_msg));
	                if (editText_source.getParent() != null) {
	                	((ViewGroup) editText_source.getParent()).removeView(editText_source);
	                }
	                dialog.setView(editText_source);
	                editText_source.setText(textStr);
	        		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				textStr = editText_source.getText().toString();
	        				setLocStr();
	        	            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
	        	            pref.edit().putString(PREF_TEXTSTR, textStr).commit();
	        			}
	        		});
	        		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				setLocStr();
	        			}
	        		});
	        		dialogShow = dialog.show();
	        	}
				else if (camera != null) {
					// A tap on empty screen triggers autofocus; failures are ignored.
					try {
						// auto focus
						camera.autoFocus(null);
			    	} catch (Exception e) {
			    	}
				} 
	        	demoView.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves the stamp by each move's delta, only while the drag started in the area
				// and the finger stays in it. The offset is clamped to -screenWidth/2 ..
				// screenWidth/4 across and plus or minus half the banner height down. Example:
				// 1080 wide with a 150 px banner allows -540 to 270 and -75 to 75. The float
				// deltas are truncated to whole pixels.
				if (bMoveDrawText && x >= adview_width && x <= screenWidth && y >= openFileY + iconHeight && y <= screenHeight + adview_height) {
	        		drawTextShiftX += x - drawTextInitX;
	        		drawTextShiftY += y - drawTextInitY;
	        		if (drawTextShiftX >= screenWidth/ 4) drawTextShiftX = screenWidth /4;
	        		if (drawTextShiftX <= -screenWidth /2) drawTextShiftX = -screenWidth /2;
	        		if (drawTextShiftY >= adview_height/2) drawTextShiftY = adview_height/2;
	        		if (drawTextShiftY <= -adview_height/2) drawTextShiftY = -adview_height/2;
	        		drawTextInitX = (int) x;
	        		drawTextInitY = (int) y;
				}
				break;
			// Lifting the finger inside the area adds the last delta, clamps the same way and
			// stores both offsets so the position is kept across restarts.
			case MotionEvent.ACTION_UP:
				if (bMoveDrawText && x >= adview_width && x <= screenWidth && y >= openFileY + iconHeight && y <= screenHeight + adview_height) {
					bMoveDrawText = false;
	        		drawTextShiftX += x - drawTextInitX;
	        		drawTextShiftY += y - drawTextInitY;
	        		if (drawTextShiftX >= screenWidth / 4) drawTextShiftX = screenWidth / 4;
	        		if (drawTextShiftX <= -screenWidth / 2) drawTextShiftX = -screenWidth / 2;
	        		if (drawTextShiftY >= adview_height / 2) drawTextShiftY = adview_height / 2;
	        		if (drawTextShiftY <= -adview_height / 2) drawTextShiftY = -adview_height / 2;
		            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
		            pref.edit().putString(PREF_DRAWTEXTSHIFTX, String.valueOf(drawTextShiftX)).commit();
		            pref.edit().putString(PREF_DRAWTEXTSHIFTY, String.valueOf(drawTextShiftY)).commit();
				}
				break;
	        }
			return true;
	    }

		/**
		 * Draws one of four pages, checked in this order: the intro image with its buttons, the
		 * review page with the photo, the settings page, or the main screen with the live stamp
		 * and icons. A new Paint is made on each draw.
		 */
		@Override
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			// Intro images are decoded and scaled to the usable area on every draw, which happens
			// on each tick while the intro is shown, and are drawn only if the page image decoded.
			if (bIntro) {
				if (screenWidth <= 0 || screenHeight <= 0) return;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap;
				switch (introStage) {
					case 1:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.explanation_camera_setting, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
					case 2:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_save_introduction, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
					default:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_shoot_introduction, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
				}

				Bitmap bitmapSkip = BitmapFactory.decodeResource(getResources(), R.drawable.skip, options);
				bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW, skipH, true);
				Bitmap bitmapPrev = BitmapFactory.decodeResource(getResources(), R.drawable.prev, options);
				bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW, prevH, true);
				Bitmap bitmapNext = BitmapFactory.decodeResource(getResources(), R.drawable.next, options);
				bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW, nextH, true);
			
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, introX, introY, paint);
					canvas.drawBitmap(bitmapSkip, skipX, skipY, paint);
					canvas.drawBitmap(bitmapPrev, prevX, prevY, paint);
					canvas.drawBitmap(bitmapNext, nextX, nextY, paint);
				}
			}
			else if (bShot) {
				// The photo is scaled to fill the full display, then the canvas is scaled back
				// before the icons are drawn at screen positions.
				paint.setAlpha(255);
				if (bitmap_take != null) {
					canvas.scale((float) width_disp / width_take, (float) height_disp / height_take);
					canvas.drawBitmap(bitmap_take, 0, 0, paint);
					canvas.scale((float) width_take / width_disp, (float) height_take / height_disp);
				}
               	paint.setAlpha(BUTTON_ALPHA);
           		canvas.drawBitmap(bitmapSave, saveX, saveY, paint);
				canvas.drawBitmap(bitmapShare, shareX, shareY, paint);
				canvas.drawBitmap(bitmapBack, deleteX, deleteY, paint);
			}
			else if (bSetting) {
				// Settings icons are drawn at full alpha and show the current state of each
				// toggle, effect and timer.
				paint.setAlpha(BUTTON_SELECT_ALPHA);
               	canvas.drawBitmap(bitmapBack, settingX, settingY, paint);
				if (bSound) canvas.drawBitmap(bitmapSoundOn, soundX, soundY, paint);
				else canvas.drawBitmap(bitmapSoundOff, soundX, soundY, paint);
				if (bVibrate) canvas.drawBitmap(bitmapVibrateOn, vibrateX, vibrateY, paint);
				else canvas.drawBitmap(bitmapVibrateOff, vibrateX, vibrateY, paint);
				if (bAutoSave) canvas.drawBitmap(bitmapAutoSave, autoSaveX, autoSaveY, paint);
				else canvas.drawBitmap(bitmapPreviewPhoto, autoSaveX, autoSaveY, paint);
				if (bRecordAudio) canvas.drawBitmap(bitmapRecordAudio, recordAudioX, recordAudioY, paint);
				else canvas.drawBitmap(bitmapNoRecordAudio, recordAudioX, recordAudioY, paint);
				switch (filterInd) {
					case 1: canvas.drawBitmap(bitmapAqua, filterX, filterY, paint); break;
					case 2: canvas.drawBitmap(bitmapBlackBoard, filterX, filterY, paint); break;
					case 3: canvas.drawBitmap(bitmapMono, filterX, filterY, paint); break;
					case 4: canvas.drawBitmap(bitmapNegative, filterX, filterY, paint); break;
					case 5: canvas.drawBitmap(bitmapPosterize, filterX, filterY, paint); break;
					case 6: canvas.drawBitmap(bitmapSepia, filterX, filterY, paint); break;
					case 7: canvas.drawBitmap(bitmapSolarize, filterX, filterY, paint); break;
					case 8: canvas.drawBitmap(bitmapWhiteBoard, filterX, filterY, paint); break;
					default: canvas.drawBitmap(bitmapNoFilter, filterX, filterY, paint); break;
				}
				switch (timerInd) {
					case 1: canvas.drawBitmap(bitmapSec2, timerX, timerY, paint); break;
					case 2: canvas.drawBitmap(bitmapSec5, timerX, timerY, paint); break;
					case 3: canvas.drawBitmap(bitmapSec10, timerX, timerY, paint); break;
					default: canvas.drawBitmap(bitmapNoTimer, timerX, timerY, paint); break;
				}
				canvas.drawBitmap(bitmapCameraSwitch, cameraSwitchX, cameraSwitchY, paint);
				if (bLight) canvas.drawBitmap(bitmapLightOn, lightX, lightY, paint);
				else canvas.drawBitmap(bitmapLightOff, lightX, lightY, paint);
				// The sizes are sorted largest first, so an index in the first half shows the
				// high-resolution icon; e.g. with 10 sizes, indices 0 to 4.
				if (pictureSizeInd < pictureSizeNum / 2) canvas.drawBitmap(bitmapHigh, resolutionX, resolutionY, paint);
				else canvas.drawBitmap(bitmapLow, resolutionX, resolutionY, paint);
				canvas.drawBitmap(bitmapShowIntro, showIntroX, showIntroY, paint);
			}
			else {
				// While an imported picture is being edited, it is drawn under the stamp preview,
				// scaled to the full display.
				if (bEditFile && bitmap_take != null) {
					canvas.scale((float) width_disp / width_take, (float) height_disp / height_take);
					canvas.drawBitmap(bitmap_take, 0, 0, paint);
					canvas.scale((float) width_take / width_disp, (float) height_take / height_disp);
				}
				// The live stamp uses the unscaled screen size and position, the same values
				// pic_callback, shot and previewCallback scale up to image pixels.
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]));
				paint.setColor(colorText);
				canvas.drawText(getTextStr(), drawTextX + drawTextShiftX, drawTextY - iconHeight / 10  + drawTextShiftY, paint);
				paint.setColor(colorDate);
				canvas.drawText(getDateString(), drawTextX + drawTextShiftX, drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY, paint);
				// Digits exist for 1 to 10 seconds, covering the longest timer of 10 s.
				if (timerCount > 0) {
					paint.setAlpha(255);
					// Seconds left, rounded up, so 2000 and 1500 show 2 and the last 500 ms
					// shows 1.
					switch ((timerCount + 999) / 1000) {
					case 1: canvas.drawBitmap(bitmapDig1, digX, digY, paint); break;
					case 2: canvas.drawBitmap(bitmapDig2, digX, digY, paint); break;
					case 3: canvas.drawBitmap(bitmapDig3, digX, digY, paint); break;
					case 4: canvas.drawBitmap(bitmapDig4, digX, digY, paint); break;
					case 5: canvas.drawBitmap(bitmapDig5, digX, digY, paint); break;
					case 6: canvas.drawBitmap(bitmapDig6, digX, digY, paint); break;
					case 7: canvas.drawBitmap(bitmapDig7, digX, digY, paint); break;
					case 8: canvas.drawBitmap(bitmapDig8, digX, digY, paint); break;
					case 9: canvas.drawBitmap(bitmapDig9, digX, digY, paint); break;
					case 10: canvas.drawBitmap(bitmapDig10, digX, digY, paint); break;
					}
				}
               	paint.setAlpha(BUTTON_ALPHA);
				if (bEditFile) canvas.drawBitmap(bitmapOpenCamera, editFileX, editFileY, paint);
				else canvas.drawBitmap(bitmapEditFile, editFileX, editFileY, paint);
				// While recording, the elapsed time since startTime is shown as minutes and
				// seconds, e.g. 75 s as "01:15", and the stop icon replaces the record and shot
				// icons.
				if (bRecord) {
					paint.setColor(Color.WHITE);
					paint.setTextAlign(Paint.Align.CENTER);
					long t = System.currentTimeMillis();
					canvas.drawText(String.format("%02d", (t - startTime) / 1000 / 60) + ":" + String.format("%02d", (t - startTime) / 1000 % 60), timeX, timeY, paint);
					canvas.drawBitmap(bitmapRecordStop, recordX, recordY, paint);
				}
				else {
					canvas.drawBitmap(bitmapRecordStart, recordX, recordY, paint);
					canvas.drawBitmap(bitmapShot, shotX, shotY, paint);
				}
				canvas.drawBitmap(bitmapOpenFile, openFileX, openFileY, paint);
				canvas.drawBitmap(bitmapSetting, settingX, settingY, paint);
				canvas.drawBitmap(bitmapDateFormat, dateFormatX, dateFormatY, paint);
				canvas.drawBitmap(bitmapTimeFormat, timeFormatX, timeFormatY, paint);
				canvas.drawBitmap(bitmapDateColor, dateColorX, dateColorY, paint);
				canvas.drawBitmap(bitmapTextColor, textColorX, textColorY, paint);
				canvas.drawBitmap(bitmapSize, sizeX, sizeY, paint);
				canvas.drawBitmap(bitmapText, textX, textY, paint);
			}
		}
	}

}
