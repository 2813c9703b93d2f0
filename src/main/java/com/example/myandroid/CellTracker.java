/*
 * Runs a map screen that tracks the serving radio cell, signal strength, phone position and
 * battery, draws them on eleven text lines over a map, and logs them as CSV rows. onCreate looks
 * up hidden telephony methods and fields by reflection and builds the map overlays. onResume opens
 * the log files, starts the listeners and registers a broadcast receiver, and onPause, onDestroy
 * and exitApp write a row and undo that setup. processCellInfos and its per-technology helpers
 * turn CellInfo lists into shared fields, which the updateXxxLine methods render and writeCellRow
 * serialises. Base-station positions come from the cell identity, a packed-coordinate fix-up or a
 * CSV table, and mmap requests add a second estimate.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * A MapActivity whose instance fields hold the latest radio, signal, location and battery values
 * shared by every callback. The static fields (flags, home position, log folders) are shared by
 * all instances in the process. Depending on the field, Integer.MAX_VALUE, -1, 0 or 99 marks an
 * unknown reading, as noted at each field.
 */
public class CellTracker extends MapActivity {
	
	/**
	 * Four frames appended in turn to each display line. Each line keeps its own counter and masks
	 * it with 0x3, so the frame advances once per redraw and shows that the line was refreshed.
	 */
	static final String[] SPINNER_FRAMES = { " |", " /", " -", " \\" };
	
	/**
	 * Switch for verbose logging. While it is false, onCreate also forces debugFileEnabled off, so
	 * no debug text lands in the cell log.
	 */
	static boolean DEBUG = false;
	/**
	 * Version name stored by versionInfo() and appended as the last header column of each cell
	 * log. It stays empty until versionInfo has run once.
	 */
	private static String appVersion = "";
	
	static boolean traceEnabled = false;
	static boolean debugFileEnabled = false;
	static boolean periodicPollEnabled = true;
	static boolean locationOnPollEnabled = true;
	static boolean cellLogEnabled = true;
	static boolean gpsLogEnabled = true;
	static boolean nmeaLogEnabled = true;
	static boolean mmapEnabled = true;
	static boolean soundEnabled = false;
	
	/**
	 * While true, writeCellRow fills the mmap latitude and longitude columns whenever both are
	 * non-zero. Otherwise those two columns stay empty.
	 */
	private static boolean includeCoordsInCellRow = true;
	
	static double homeLatitude  = 0.0;
	static double homeLongitude = 0.0;
	/**
	 * Cached cosine of a mean latitude, used to shrink longitude differences. 0.0 means not yet
	 * computed. distanceMeters and getBearing fill it from the first pair of points they see and
	 * reuse it for every later pair.
	 */
	private static double cosineFactor = 0.0;
	
	/**
	 * Folders created lazily by makeAppDir and makeSubDir. A folder that could not be made stays
	 * null, and the open methods then create no file.
	 */
	public static File sdCardDir   = null;
	public static File appDir      = null;
	public static File cellLogDir  = null;
	public static File gpsLogDir   = null;
	public static File crashLogDir = null;
	
	private static final String[] SECTOR_LABELS = {"  ", "SW", "NW",  "E " };
	/**
	 * Labels indexed by sectorStep + 1, so a step of -1, 0 or 1 prints "R", a blank or "L".
	 */
	private static final String[]   STEP_LABELS = {"R",   " ", "L"  };
	/**
	 * Bit mask of the cell-id nibble the last sector guess read: 0, 15 (the low nibble) or 3840
	 * (0xF00, bits 8-11).
	 */
	int sectorMask;
	int sectorDigit;
	int lastSectorDigit;
	
	/**
	 * Base-station position in degrees, meaningful only while baseCoordsValid is set.
	 * baseCoordsFixed and baseCoordsFromTable record which path in convertBaseStation produced it.
	 */
	double baseLatitude;
	double baseLongitude;
	boolean baseCoordsValid;
	boolean baseCoordsFixed;
	boolean baseCoordsFromTable;
	int powerSource;
	int batteryPercent;
	float batteryVoltage;
	float batteryTemperature;
	String batteryHealth;
	
	private String cellFileName;
	private String gpsFileName;
	String crashFileName;
	File crashFile;
	private File cellFile;
	private File gpsFile;
	
	CellItemOverlay cellOverlay;
	ActionBar actionBar;
	
	double mmapLatitude;
	double mmapLongitude;
	int mmapResult;
	int mmapRange;
	
	/**
	 * File name handed to BaseStationLookup in onCreate. Its rows back convertBaseStation when the
	 * cell identity carries no usable coordinates.
	 */
	public String baseStationFileName = "base_station_coordinates.csv";

	/**
	 * Location update thresholds. longTimeEnabled picks 10000 ms over 2000 ms, and
	 * largeStepEnabled picks 100 m over 20 m. Both values are recomputed wherever those flags are
	 * applied.
	 */
	private int minTimeMillis = 2000;
	private float minDistanceMeters = 20.0f;
	boolean centeringEnabled = true;
	/**
	 * Guards registerReceiver in onResume and unregisterReceiver in onPause, so the receiver is
	 * added and removed once per resume/pause pair.
	 */
	private boolean receiverRegistered = false;

	private TextView line1View = null;
	private TextView line2View = null;
	private TextView line3View = null;
	TextView line4View = null;
	TextView line5View = null;
	private TextView line6View = null;
	private TextView line7View = null;
	private TextView ipLineView = null;
	TextView batteryLineView = null;
	private TextView cellIdLineView = null;
	private TextView lteLineView = null;
	
	private SharedPreferences preferences = null;
	private PackageManager packageManagerRef = null;
	private String packageName = null;
	TelephonyManager telephonyManager = null;
	private boolean phoneListening = false;
	
	/**
	 * Number of rows loaded from the base-station table. It is -1 until onCreate loads the table,
	 * and a count of exactly 0 makes convertBaseStation skip the table lookup.
	 */
	private int baseStationCount = -1;
	private BaseStationLookup baseStationLookup = null;
	
	private int phoneType = 0;
	int lastPhoneType = TelephonyManager.PHONE_TYPE_NONE;
	/**
	 * Raw operator strings and the MCC/MNC that parseOperator takes from them. -1 means missing or
	 * unparsable.
	 */
	private String networkCountry  = "";
	private String networkOperator = "";
	private String networkOperatorName = "";
	int netMcc = -1;
	int netMnc = -1;
	
	int lastNetMnc = -1;
	private String simCountry  = "";
	private String simOperator = "";
	private String simOperatorName = "";
	int simMcc = -1;
	int simMnc = -1;
	
	/**
	 * Operator flags set by classifyOperator from the network operator name and the three sid
	 * tables below. They decide which nibble guessSectorDigitCdma reads and whether
	 * updateCellIdLine decodes an LTE sector code.
	 */
	boolean verizonFlag = false;
	boolean sprintFlag = false;
	boolean usCellularFlag = false;
	boolean gsmPhone = false;
	boolean signalIsGsm = false;
	
	private boolean pendingRefresh = false;
	boolean lteNetwork = false;
	boolean wasLteNetwork = false;

	/**
	 * CDMA ids of the current cell. 0 means unknown: processCellInfoCdma maps Integer.MAX_VALUE to
	 * 0, and GSM and WCDMA processing zero these fields.
	 */
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	
	int lastCdmaSid = 0;
	int lastCdmaNid = 0;
	int lastCdmaBid = 0;
	int sectorStep = 0;

	/**
	 * Raw base-station coordinates in 1/14400 degree, taken from the CDMA identity.
	 * Integer.MAX_VALUE marks a missing or out-of-range value, and 0 is also treated as absent.
	 */
	int bsLatRaw = Integer.MAX_VALUE;
	int bsLonRaw = Integer.MAX_VALUE;
	int cdmaDbm = 0;
	int cdmaEcio = 0;
	int gsmLac = 0;
	int gsmCidLow = 0;
	int gsmPsc = -1;
	int gsmCidHigh = 0;
	private int evdoSpare = 0;
	
	/**
	 * gsmCid holds the full cell id. gsmCidLow and gsmCidHigh hold its low 16 bits and the bits
	 * above them.
	 */
	int gsmCid = 0;
	int lastGsmLac = 0;
	int lastGsmCid = 0;
	/**
	 * GSM/WCDMA signal in ASU and the bit error rate. 99 marks an unknown value, which
	 * updateSignalLine shows as -120 dBm and writeCellRow leaves blank.
	 */
	int gsmSignalAsu = 0;
	int gsmBer = 0;

	int evdoDbm = 0;
	int evdoEcio = 0;
	int evdoSnr = 0;
	
	/**
	 * Channel numbers read by reflection, with -1 meaning unknown. When all three are -1,
	 * updateEvdoLine shows EVDO figures instead of channels.
	 */
	int gsmArfcn = -1;
	int gsmBsic = -1;
	int wcdmaUarfcn = -1;
	int lteEarfcn = -1;

	boolean showExtras = false;
	boolean fixedFlagA = false;
	boolean fixedFlagB = false;
	private String localIp = null;
	String publicIp = null;
	/**
	 * Event of the last row written. A TOUCH row that would follow another TOUCH row is skipped by
	 * writeCellRow.
	 */
	private CellEvent lastWriteReason = CellEvent.NOREASON;
	
	boolean airplaneModeOn = false;
	private boolean actionBarEnabled = true;
	/**
	 * Time stamp checked by keepScreenBright. A value within the last second makes it return
	 * without touching the window.
	 */
	long screenDimTime = 0;
	private long lastTouchTime = 0;
	
	// US Cellular system ids
	int[] usCellularCodes = new int[] {
	    271,  427,  445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482
	};

	// Verizon Wireless system ids
	int[] verizonCodes = new int[] {
		   2,   28,   60,  119,  300,  428, 1746, 1748, 2020
	};

	// Sprint system ids
	int[] sprintCodes = new int[] {
	    4106
	};
	
	ConnectivityManager connectivityManager = null;
	
	/**
	 * LTE identity and signal values. For the signal values -1 means unknown, and the ids count as
	 * known only when positive. updateNetworkInfo resets the signal values to -1 whenever the
	 * network type is not LTE.
	 */
	int lteMcc = -1;
	int lteMnc = -1;
	int lteTac = 0;
	int lteCi = 0;
	int ltePci = 0;
	int lteTimingAdvance = 0;
	int lteSs = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	int lteTa = -1;
	private int tdScdmaDbm = -1;
	
	int networkType = 0;
	int dataState = 0;
	String locationProvider = null;
	String spareNameA = null;
	String spareNameB = null;
	
	LocationManager locationManager = null;
	private boolean locationListening = false;
	double altitude = 0.0;
	float accuracyMeters = 0;
	float velocity = 0;
	float azimuth = 0;
	String defaultProvider = "none";
	
	double unusedLatitude = 0;
	double unusedLongitude = 0;
	double lastFixDistance = 0.0;
	int unusedCounterA = 0;
	
	int zoomLevel = 0;
	int currentZoom = 0;
	boolean satelliteView = true;
	private boolean largeStepEnabled = false;
	private boolean longTimeEnabled = false;
	
	/**
	 * rowTimeMillis is the time printed in each cell row. The four last*Time fields give the ages
	 * dCell, dSignal, dData and dFix, each 0 while its time is still 0.
	 */
	long rowTimeMillis = 0;
	long lastCellTime = 0;
	long lastSignalTime = 0;
	long lastDataTime = 0;
	long lastFixTime = 0;
	
	private boolean gpsStatusListening = false;
	private boolean nmeaListening = false;
	
	FileOutputStream cellStream = null;
	FileOutputStream gpsStream = null;
	FileOutputStream crashStream = null;
	
	/**
	 * cellRowCount numbers rows across all cell files. cellRowsInFile counts rows in the open
	 * file, drives the 3333-row rotation and is reset by openCellFile. The GPS pair works the same
	 * way with 6666 rows.
	 */
	private int cellRowCount = 0;
	private int cellRowsInFile = 0;
	private int gpsRowCount = 0;
	private int gpsRowsInFile = 0;
	
	/**
	 * Per-line spinner counters. Overflow is harmless because masking with 0x3 yields 0..3 even
	 * for negative values.
	 */
	private int line1SpinnerIndex = 0;
	private int line2SpinnerIndex = 0;
	private int line3SpinnerIndex = 0;
	int line4SpinnerIndex = 0;
	int line9SpinnerIndex = 0;
	private int line6SpinnerIndex = 0;
	int line5SpinnerIndex = 0;
	
	private int line7SpinnerIndex = 0;
	private int line10SpinnerIndex = 0;
	private int line11SpinnerIndex = 0;
	private int line8SpinnerIndex = 0;
	
	int satellitesUsed = 0;
	int satellitesTracked = 0;
	
	int spareCountY = 0;
	int spareCountZ = 0;
	int spareCountDa = 0;
	int spareCountDb = 0;
	
	/**
	 * Re-entry flags for the two row writers. A writer that finds its flag set logs an error and
	 * drops the row.
	 */
	private boolean writeCellBusy = false;
	private boolean writeGpsBusy = false;
	
	MapView mapView = null;
	MapController mapController = null;
	MyLocationOverlay myLocationOverlay = null;
	private boolean locationEnabled = false;
	GeoPoint mapCenterTarget = null;
	
	private String cellLineCache = "";
	private String lineTwoCache = "";
	String line4Cache = "";
	String line5Cache = "";
	
	/**
	 * Five decimal places resolve about 1.1 m of latitude.
	 */
	DecimalFormat latFormat = new DecimalFormat("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat("###0.00000");
	DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
	
	Handler handler = null;
	private ToneGenerator toneGenerator = null;
	
	/**
	 * Handles to non-public methods found by getDeclaredMethod in onCreate. A handle stays null
	 * when its lookup failed, or when an earlier lookup in the same try block failed.
	 */
	Method timeStampTypeMethod = null;
	Method timeStampStringMethod = null;
	private Method networkTypeNameMethod = null;
	private Method networkClassMethod = null;
	private Method lteSignalStrengthMethod = null;
	private Method lteRsrpMethod = null;
	private Method lteRsrqMethod = null;
	private Method lteRssnrMethod = null;
	private Method lteCqiMethod = null;
	private Method lteTimingAdvanceMethod = null;
	private Method tdScdmaMethod = null;
	Method cdmaLteCellIdMethod = null;
	Method cdmaLteTacMethod = null;
	Method gsmArfcnMethod = null;
	Method gsmBsicMethod = null;
	Method lteEarfcnMethod = null;
	Method wcdmaUarfcnMethod = null;
	private Method phoneTypeMethod = null;
	
	/**
	 * Private fields of the CellSignalStrength classes, made accessible in onCreate.
	 * processCellInfoLte, processCellInfoGsm and processCellInfoWcdma read the raw values through
	 * them.
	 */
	Field lteSignalStrengthField = null;
	Field lteRsrpField = null;
	Field lteRsrqField = null;
	Field lteRssnrField = null;
	Field lteCqiField = null;
	Field lteTimingAdvanceField = null;
	Field gsmSignalField = null;
	Field gsmBerField = null;
	Field wcdmaSignalField = null;
	Field wcdmaBerField = null;
	
	/**
	 * Four marker icons per array, indexed by sector digit (cell icons) or by mmap status (cat
	 * icons). Index 0 is used for any value outside 0..3.
	 */
	Drawable[] cellIcons = new Drawable[4];
	Drawable[] catIcons = new Drawable[4];
	
	// Cell marker
	OverlayItem cellMarker = null;
	// MMAP marker and range overlay
	OverlayItem catMarker = null;
	/**
	 * Range circle for the last mmap answer. It is kept so showMmapOverlay can remove it from the
	 * map before adding the next one.
	 */
	RangeCircleOverlay rangeOverlay = null;

	private int debugTokenA = 0;
	private int debugTokenB = 0;
	private int debugTokenC = 0;
	private int debugTokenD = 0;
	private int debugTokenE = 0;
	private int debugTokenF = 0;
	private int debugTokenG = 0;
	private int debugTokenH = 0;
	
	SignalStrength signalStrength = null;
	CellLocation cellLocation = null;
	
	/**
	 * Runnables and listeners built once around this activity. The same instances must be passed
	 * to the matching add/remove and post/removeCallbacks calls, so they are kept as fields rather
	 * than created per call.
	 */
	Runnable screenDimTask = new ScreenDimTask(this);
	
	private View.OnLongClickListener lineOneLongClick = new LineOneLongClickListener(this);
	private View.OnLongClickListener extraLongClick   = new ExtraLineLongClickListener(this);
	
	private Runnable firstFixTask = new FirstFixTask(this);
	
	BroadcastReceiver connectionReceiver = new CellTrackerReceiver(this);

	Runnable cellPollTask = new CellInfoRefresher(this);
	private PhoneStateListener phoneListener = new CellStateListener(this);
	private LocationListener locationListener = new LocationUpdateListener(this);
	private GpsStatus.Listener gpsListener = new GpsStatusListener(this);
	private GpsStatus.NmeaListener nmeaListener = new NmeaMessageListener(this);
	
	/**
	 * Indexed by 6 + status in updateMmapLine, so statuses -6..1 map onto the eight names. Status
	 * -6, set by mmapRequestLocation for unusable ids, shows IDLE, and status 1 shows NOT FOUND.
	 */
	String[] mmapStatusNames =
			{ "IDLE", "I/O EXP", "PROTOCOL", "MALFORMED", "TIMEOUT", "SEARCHING", "OK", "NOT FOUND" };

	/**
	 * Posted by exitApp to run 10 s after an exit message has been shown.
	 */
	private Runnable exitTask = new ExitDelayTask(this);
	
	// MMAP support
	int mmapProtocolMajor = 21;
	/**
	 * Protocol numbers written into each mmap request and compared with the reply header by
	 * readMmapData. A mismatch is only logged.
	 */
	int mmapProtocolMinor = 27;
	/**
	 * 4 for CDMA requests and 0 for GSM. writeMmapRequest overwrites it on every call.
	 */
	int mmapMode = 4;
	String mmapUrl = "https://www.google.com/glm/mmap";
	// A plain-text service that answers the caller's address and a newline
	String publicIpUrl = "https://checkip.amazonaws.com/";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(DEBUG) Log.i("onCreate", "******************************************** onCreate");
		if(DEBUG) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);
		// Debug-file output is allowed only when DEBUG is on. This clears any value the static
		// field kept from earlier in the process.
		if(!DEBUG) debugFileEnabled = false;
        super.onCreate(savedInstanceState);
        
        // These values only set fields before the layout exists. onResume later overwrites every
        // one of them from preferences and applies zoom and satellite mode to the map.
        if(savedInstanceState != null){
        	restoreState(savedInstanceState);
        }
        
        // Must come before initializeTextViews and setupMapView, which look views up by id in this
        // layout.
        setContentView(R.layout.main);
        
        // Private preferences of this activity, the same object that onResume and saveState use.
        preferences = getPreferences(Activity.MODE_PRIVATE);
        
		// Created on the main thread, so the handler runs the poll, screen-dim and exit tasks
		// posted through it on the UI thread.
		handler = new Handler();
		packageManagerRef = getPackageManager();
        packageName = getPackageName();
        if(DEBUG) Log.d("onCreate", "PackageName " + packageName);
        
        initializeTextViews();
        
        // System services are fetched only while still null, so a value already set is kept.
        if (telephonyManager == null)
        	telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (connectivityManager == null)
        	connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (locationManager == null)
        	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // Measures the display and logs build and screen facts when DEBUG is on. Nothing is
        // stored.
        getDeviceInfo();
        
        // Must run before the overlay setup at the end of onCreate, which reads
        // mapView.getOverlays().
        setupMapView();

        if (actionBarEnabled) {
        	actionBar = getActionBar();
        	if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
		}
        
        findViewById(R.id.txt_message_1).setOnLongClickListener(lineOneLongClick);
        findViewById(R.id.txt_message_9).setOnLongClickListener(extraLongClick);
        findViewById(R.id.txt_message_10).setOnLongClickListener(extraLongClick);
        findViewById(R.id.txt_message_11).setOnLongClickListener(extraLongClick);
        // Keeps the screen on while the window is visible. keepScreenBright later changes only the
        // brightness and sets this flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	getWindow().getDecorView();
		
		// The default handler intercepts all exceptions on threads
		// that have no UncaughtExceptionHandler of their own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		// Hidden APIs, looked up by reflection
		try {
		    // Each try block groups several lookups. When one throws, the later lookups in the
		    // same block are skipped and their handles stay null, while the earlier ones keep
		    // their values.
		    lteSignalStrengthMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getLteSignalStrength");
		    if (DEBUG) Log.v("getByReflection", lteSignalStrengthMethod.toString());

		    lteRsrpMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getLteRsrp");
		    if (DEBUG) Log.v("getByReflection", lteRsrpMethod.toString());

		    lteRsrqMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getLteRsrq");
		    if (DEBUG) Log.v("getByReflection", lteRsrqMethod.toString());
		
		    lteRssnrMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getLteRssnr");
		    if (DEBUG) Log.v("getByReflection", lteRssnrMethod.toString());

		    lteCqiMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getLteCqi");
		    if (DEBUG) Log.v("getByReflection", lteCqiMethod.toString());

		    tdScdmaMethod = android.telephony.SignalStrength.class.
		    		getDeclaredMethod("getTdScdmaDbm");
		    if (DEBUG) Log.v("getByReflection", tdScdmaMethod.toString());
		    
		} catch (Exception e) {
			Log.e("getByReflection", "Exception SignalStrength " + e);
		}
			
        try {
        	// setAccessible(true) is needed because get() on a private field otherwise throws
        	// IllegalAccessException.
        	lteSignalStrengthField = android.telephony.CellSignalStrengthLte.
       			 class.getDeclaredField("mSignalStrength");
        	lteSignalStrengthField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteSignalStrengthField.toString());

		    lteRsrpField = android.telephony.CellSignalStrengthLte.
		    		class.getDeclaredField("mRsrp");
		    lteRsrpField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteRsrpField.toString());

		    lteRsrqField = android.telephony.CellSignalStrengthLte.
		    		class.getDeclaredField("mRsrq");
		    lteRsrqField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteRsrqField.toString());

		    lteRssnrField = android.telephony.CellSignalStrengthLte.
		    		class.getDeclaredField("mRssnr");
		    lteRssnrField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteRssnrField.toString());

		    lteCqiField = android.telephony.CellSignalStrengthLte.
		    		class.getDeclaredField("mCqi");
		    lteCqiField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteCqiField.toString());
		    
		    lteTimingAdvanceField = android.telephony.CellSignalStrengthLte.
		    		class.getDeclaredField("mTimingAdvance");
		    lteTimingAdvanceField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", lteTimingAdvanceField.toString());
        } catch (Exception e) {
        	Log.e("getByReflection", "Exception CellSignalStrengthLte " + e);
        }
	
    	try {
        	gsmSignalField = android.telephony.CellSignalStrengthGsm.
       			 class.getDeclaredField("mSignalStrength");
        	gsmSignalField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", gsmSignalField.toString());

		    gsmBerField = android.telephony.CellSignalStrengthGsm.
		    		class.getDeclaredField("mBitErrorRate");
		    gsmBerField.setAccessible(true);
		    if (DEBUG) Log.v("getByReflection", gsmBerField.toString());
        } catch (Exception e) {
        	Log.e("getByReflection", "Exception CellSignalStrengthGsm " + e);
        }
	
	    // Attempted only from API 18, where the WCDMA signal class exists. On older devices both
	    // fields stay null.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	    	try {
	        	wcdmaSignalField = android.telephony.CellSignalStrengthWcdma.
	       			 class.getDeclaredField("mSignalStrength");
	        	wcdmaSignalField.setAccessible(true);
			    if (DEBUG) Log.v("getByReflection", wcdmaSignalField.toString());
	
			    wcdmaBerField = android.telephony.CellSignalStrengthWcdma.
			    		class.getDeclaredField("mBitErrorRate");
			    wcdmaBerField.setAccessible(true);
			    if (DEBUG) Log.v("getByReflection", wcdmaBerField.toString());
	        } catch (Exception e) {
	        	Log.e("getByReflection", "Exception CellSignalStrengthWcdma " + e);
	        }
	
	    // Attempted only below API 21. From API 21 on, both handles stay null.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        try {
	        	cdmaLteCellIdMethod = android.telephony.cdma.CdmaCellLocation.class.
	        			getDeclaredMethod("getLteCellId");
	        	if (DEBUG) Log.v("getByReflection", cdmaLteCellIdMethod.toString());
	        } catch (Exception e) {
	        	Log.e("getByReflection", "Exception CdmaCellLocation " + e);
	        }
	        try {
	        	cdmaLteTacMethod = android.telephony.cdma.CdmaCellLocation.class.
	        			getDeclaredMethod("getLteTac");
	        	if (DEBUG) Log.v("getByReflection", cdmaLteTacMethod.toString());
	        } catch (Exception e) {
	        	Log.e("getByReflection", "Exception CdmaCellLocation " + e);
	        }
	    }
		
		try {
			// Both methods take an int network type, hence the Integer.TYPE parameter list.
			// getCurrentPhoneType takes no argument.
			networkClassMethod = TelephonyManager.class.
					getDeclaredMethod("getNetworkClass", new Class[] { Integer.TYPE });
			if (DEBUG) Log.v("getByReflection", networkClassMethod.toString());
			
			networkTypeNameMethod = TelephonyManager.class.
					getDeclaredMethod("getNetworkTypeName", new Class[] { Integer.TYPE });
			if (DEBUG) Log.v("getByReflection", networkTypeNameMethod.toString());
			
			phoneTypeMethod = TelephonyManager.class.
					getDeclaredMethod("getCurrentPhoneType");
			if (DEBUG) Log.v("getByReflection", phoneTypeMethod.toString());
		} catch (Exception e) {
			Log.e("getByReflection", "Exception TelephonyManager " + e + " " + e.getCause());
		}

	    try {
			timeStampTypeMethod = android.telephony.CellInfo.class.
					getDeclaredMethod("getTimeStampType");
			if (DEBUG) Log.v("getByReflection", timeStampTypeMethod.toString());
			
			timeStampStringMethod = android.telephony.CellInfo.class.
					getDeclaredMethod("timeStampTypeToString", new Class[] { Integer.TYPE });
			// Only this handle is made accessible. The other method handles are invoked exactly as
			// they were found.
			timeStampStringMethod.setAccessible(true);
			if (DEBUG) Log.v("getByReflection", timeStampStringMethod.toString());
	    } catch (Exception e) {
	    	Log.e("getByReflection", "Exception CellInfo " + e);
	    }

		try {
	    	gsmArfcnMethod = android.telephony.CellIdentityGsm.class.
	    			getDeclaredMethod("getArfcn");
	    	if (DEBUG) Log.v("getByReflection", gsmArfcnMethod.toString());
	    	
	    	gsmBsicMethod = android.telephony.CellIdentityGsm.class.
	    			getDeclaredMethod("getBsic");
	    	if (DEBUG) Log.v("getByReflection", gsmBsicMethod.toString());
		} catch (Exception e) {
			Log.e("getByReflection", "Exception CellIdentityGsm " + e);
		}

		try {
	    	lteEarfcnMethod = android.telephony.CellIdentityLte.class.
	    			getDeclaredMethod("getEarfcn");
	    	if (DEBUG) Log.v("getByReflection", lteEarfcnMethod.toString());
		} catch (Exception e) {
			Log.e("getByReflection", "Exception CellIdentityLte " + e);
		}

		try {
	    	wcdmaUarfcnMethod = android.telephony.CellIdentityWcdma.class.
	    			getDeclaredMethod("getUarfcn");
	    	if(DEBUG) Log.v("getByReflection", wcdmaUarfcnMethod.toString());
		} catch (Exception e) {
			Log.e("getByReflection", "Exception CellIdentityWcdma " + e);
		}

		// mapView was set by setupMapView. The returned list is the map's live overlay list, so
		// adding to it displays the overlay.
		final List<Overlay> mapOverlays = mapView.getOverlays();

        // Icon order must match the sector digits 0..3 that showBaseOverlay uses as indexes.
        cellIcons[0] = getResources()
        		.getDrawable(R.drawable.circlered_small);
        cellIcons[1] = getResources()
        		.getDrawable(R.drawable.circlered_small_030);
        cellIcons[2] = getResources()
        		.getDrawable(R.drawable.circlered_small_150);
        cellIcons[3] = getResources()
        		.getDrawable(R.drawable.circlered_small_270);

        // Same index order, used by showMmapOverlay with the mmap status as index.
        catIcons[0] = getResources()
        		.getDrawable(R.drawable.cat_favicon_transparent);
        catIcons[1] = getResources()
        		.getDrawable(R.drawable.cat_favicon_030);
        catIcons[2] = getResources()
        		.getDrawable(R.drawable.cat_favicon_150);
        catIcons[3] = getResources()
        		.getDrawable(R.drawable.cat_favicon_270);

        // The plain red circle is the overlay's default marker. Items added later carry their own
        // icon.
        cellOverlay = new CellItemOverlay(cellIcons[0], this);
        mapOverlays.add(cellOverlay);

        // The returned count decides in convertBaseStation whether the table is consulted at all.
        baseStationLookup = new BaseStationLookup(baseStationFileName);
        baseStationCount = baseStationLookup.loadStations();

	}   // end onCreate()
	
	private void initializeTextViews(){
		if(DEBUG) Log.d("initializetxt", "in [initializetxt()]...");
		line1View = (TextView) findViewById(R.id.txt_message_1);
		line2View = (TextView) findViewById(R.id.txt_message_2);
		line3View = (TextView) findViewById(R.id.txt_message_3);
		line4View = (TextView) findViewById(R.id.txt_message_4);
		line5View = (TextView) findViewById(R.id.txt_message_5);
		line6View = (TextView) findViewById(R.id.txt_message_6);
		line7View = (TextView) findViewById(R.id.txt_message_7);
		ipLineView = (TextView) findViewById(R.id.txt_message_8);
		batteryLineView = (TextView) findViewById(R.id.txt_message_9);
		cellIdLineView = (TextView) findViewById(R.id.txt_message_10);
		lteLineView = (TextView) findViewById(R.id.txt_message_11);
	}
	
	/**
	 * Works out the screen diagonal in inches from pixel counts and dpi. For example, 1080 x 1920
	 * pixels at 420 dpi gives 2.57 x 4.57 inches and a 5.25-inch diagonal. The values are only
	 * logged, when DEBUG is on.
	 */
	private void getDeviceInfo(){
		int apiLevel = Build.VERSION.SDK_INT;
		String release = Build.VERSION.RELEASE;
		if(DEBUG){
			Log.i("getDeviceInfo", "API: " + apiLevel + " Android: " + release);
			Log.i("getDeviceInfo", "Model: " + Build.MODEL + " device: " + Build.DEVICE
					+ " product:" + Build.PRODUCT + " board: " + Build.BOARD);
			Log.i("getDeviceInfo", "Brand: " + Build.BRAND + " display: " + Build.DISPLAY);
			Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
			Log.i("getDeviceInfo", "Host: " + Build.HOST);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		float widthInches = widthPixels / xdpi;
		float heightInches = heightPixels / ydpi;
		float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		if(DEBUG) Log.i("getDeviceInfo", "Screen  " + widthPixels + " x " + heightPixels
				+ " (" + xdpi + " x " + ydpi + " dpi) (" + widthInches + "\" x " + heightInches
				+ "\" -> " + diagonalInches + "\")");
	}
	
	/**
	 * Starts at zoom 14, the same default onResume uses when no zoom preference exists, and adds
	 * the my-location overlay as the first overlay.
	 */
	private void setupMapView(){
		if(DEBUG) Log.d("setupMapView", "in [setupMapView()]...");
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.setZoom(14);
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * GeoPoint takes microdegrees, so degrees are scaled by 1,000,000 and rounded. For example,
	 * 40.1234567 becomes 40123457.
	 */
	static GeoPoint toGeoPoint(double latitude, double longitude){
		int iLat;
		int iLon;
		iLat = (int) Math.round(latitude * 1000000);
		iLon = (int) Math.round(longitude * 1000000);
		return new GeoPoint(iLat, iLon);
	}

	// encoded coordinates are in units of 1/14400 degree
	private static double intToDegrees(int encodedLocation) {
		// Multiplying by 625/9 and dividing by a million equals dividing by 14400. For example,
		// 576000 * 625 = 360,000,000, and / 9 = 40,000,000, giving 40.0 degrees. The int product
		// stays below 2^31 for inputs within ±2592000. The division by 9 truncates before the
		// conversion, so 1 gives 0.000069 rather than 0.0000694.
		return ((encodedLocation * 625) / 9) / 1000000d;
	}

	/**
	 * Inverse of intToDegrees, rounded. For example, 40.5 degrees becomes 583200.
	 */
	private static int toEncodedCoord(double coordinate) {
		return ((int) Math.round(14400 * coordinate));
	}


	/**
	 * Returns early if screenDimTime is set and under a second old. Otherwise it restores
	 * brightness and pushes the dim task 60 s ahead, so every call postpones dimming.
	 */
	private void keepScreenBright(){
        // The stamp is compared with System.currentTimeMillis(), so screenDimTime must be stored
        // in that same clock.
        if (screenDimTime > 0 && System.currentTimeMillis() < (screenDimTime + 1000)){
        	return;
        } else {
        	// Keep the screen on. Set brightness -1.
        	WindowManager.LayoutParams screenFlags = getWindow().getAttributes();
        	screenFlags.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        	// -1 is the window's "no override" brightness, so the system brightness setting
        	// applies again.
        	screenFlags.screenBrightness = -1;
        	getWindow().setAttributes(screenFlags);

        	// Cancel any previous timer messages.
        	handler.removeCallbacks(screenDimTask);
			if (DEBUG) Log.i("setupScreenBright", "Screen dimmer timer set for 60 sec");
			// Post a reset timer message to run 60 seconds from now.
			handler.postDelayed(screenDimTask, 60000);
        }
	}

	/**
	 * Treats a touch as new only when it comes more than 1000 ms after the previous event.
	 * lastTouchTime is updated on every event, so a gesture whose events are under a second apart
	 * triggers once. A new touch writes a TOUCH row, restarts the dim timer and pushes the next
	 * cell poll 15 s ahead. Every event is then passed on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		float touchX = motionEvent.getX();
        float touchY = motionEvent.getY();
        long touchTime = motionEvent.getEventTime();
        if(lastTouchTime == 0 || touchTime > (lastTouchTime + 1000)) {
        	if(DEBUG) Log.v("dispatchTouchEvent", "touch at x " + touchX + " y " + touchY + " t " + touchTime);
        	if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.TOUCH);
        	keepScreenBright();
        	
        	// Removing before posting keeps at most one poll pending. Frequent touches therefore
        	// keep postponing the poll instead of stacking polls.
        	if(periodicPollEnabled){
    			// Cancel any previous poll and post a new one
        		if(DEBUG) Log.i("dispatchTouchEvent", "Posting call to getAllCellInfos (from dispatchTouchEvent)");
        		handler.removeCallbacks(cellPollTask);
        		handler.postDelayed(cellPollTask, 15000);
        		// Asks the platform for a fresh cell-location report to listeners registered with
        		// LISTEN_CELL_LOCATION.
        		if(locationOnPollEnabled) CellLocation.requestLocationUpdate();
        	}
        }
        lastTouchTime = touchTime;
        return super.dispatchTouchEvent(motionEvent);
	}
	
	/**
	 * MapActivity requires this answer. No route is drawn, while isLocationDisplayed reports the
	 * my-location overlay as shown.
	 */
	@Override
	public boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean isLocationDisplayed() {
		return true;
	}
	
	/**
	 * Second-resolution stamp used in log file names. Two files opened with the same header in the
	 * same second get the same name.
	 */
	static String timestampString() {
		return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
	}
	
	/**
	 * Creates or reuses a CellTracker folder on external storage and returns it. It returns null
	 * when the path cannot be made or exists but is not a directory. sdCardDir is set on first use
	 * and kept for the process.
	 */
	public static File makeAppDir() {
			
			if (sdCardDir == null )
				sdCardDir = Environment.getExternalStorageDirectory();
			if (DEBUG) Log.v("makeAppDir", "sdCard " + sdCardDir);
			
			String dirPath = sdCardDir.getAbsolutePath();
			if (DEBUG) Log.v("makeAppDir", "dirPath " + dirPath);

			String dirName = dirPath + File.separator + "CellTracker";
			if (DEBUG) Log.v("makeAppDir", "dirName " + dirName);

			File dir = new File(dirName);
			if (dir.exists()) {
				Log.i("makeAppDir", "OK, folder exists " + dir);
			} else {
				if (dir.mkdirs()) {
					Log.i("makeAppDir", "Made new directory " + dirName);
				} else {
					Log.e("makeAppDir", "Failed to make directory " + dirName);
				}
			}
			if (!dir.isDirectory()) {
				Log.e("makeAppDir", dirName + " is not a directory");
				dir = null;
			}
			return dir;
	}
	
	/**
	 * Builds CellTracker/<theType> under sdCardDir, making the app folder first, and returns null
	 * if either folder is unavailable. The path is rebuilt from sdCardDir rather than appDir; once
	 * makeAppDir has run, both name the same folder.
	 */
	private static File makeSubDir(String theType) {
		File dir = null;
		if(appDir == null) appDir = makeAppDir();
		if(appDir != null) {
			String dirPath = sdCardDir.getAbsolutePath();
			String dirName = dirPath + File.separator + "CellTracker" + File.separator + theType;
			dir = new File(dirName);
			if (dir.exists()) {
				Log.i("makeSubDir", "OK, folder exists " + dir);
			} else {
				if (dir.mkdirs()) {
					Log.i("makeSubDir", "Made new directory " + dirName);
				} else {
					Log.e("makeSubDir", "Failed to make directory " + dirName);
				}
			}
			if (!dir.isDirectory()) {
				Log.e("makeSubDir", dirName + " is not a directory");
				dir = null;
			}
		}
		return dir;
	}
	
	/**
	 * Opens a new cell CSV only when none is open, named header_<stamp>.csv in a subfolder named
	 * after the header. The folder is resolved once and cached in cellLogDir. If the header row
	 * cannot be written, the file is closed again and callers see cellStream null.
	 */
	private void openCellFile(String header){

		if(cellStream == null){
			if(DEBUG) Log.d("setupCellFile", "in [setupCellFile()]...");
			cellFileName = header + "_" + timestampString() + ".csv";
			if(cellLogDir == null) cellLogDir = makeSubDir(header);
			if(cellLogDir != null) {
				cellFile = new File(cellLogDir, cellFileName);
				try {
					// FileOutputStream truncates an existing file of the same name.
					cellStream = new FileOutputStream(cellFile);
					if(DEBUG) Log.d("setupCellFile", "Opened: " + cellLogDir.toString() + File.separator
						                         + cellFileName);
				} catch (IOException e) {
					cellStream = null;
					Log.e("setupCellFile", "File open failed: e " + e);
				}
				
				// Write headers
				cellRowsInFile = 0;
				StringBuilder buffer = null;
				if(cellLogEnabled && cellStream != null) {
					buffer = new StringBuilder(256);
					buffer.append("id").append(",");
					buffer.append("source").append(",");
					buffer.append("mUTC").append(",");
					buffer.append("connection").append(",");
					buffer.append("c_dt").append(",");
					buffer.append("MCC").append(",");
					buffer.append("MNC").append(",");
					buffer.append("LAC").append(",");
					buffer.append("CID").append(",");
					buffer.append("PSC").append(",");
					buffer.append("SID").append(",");
					buffer.append("NID").append(",");
					buffer.append("BID").append(",");
					buffer.append("s_dt").append(",");
					buffer.append("gsmSS").append(",");
					buffer.append("gsmBER").append(",");
					buffer.append("Cdma_Lat").append(",");
					buffer.append("Cdma_Lon").append(",");
					buffer.append("CDMA_dBm").append(",");
					buffer.append("CDMA_Ecio").append(",");
					buffer.append("EvDo_dBm").append(",");
					buffer.append("EvDo_Ecio").append(",");
					buffer.append("EvDo_Snr").append(",");
					buffer.append("TAC").append(",");
					buffer.append("CI").append(",");
					buffer.append("PCI").append(",");
					buffer.append("lteSS").append(",");
					buffer.append("lteRsrp").append(",");
					buffer.append("lteRsrq").append(",");
					buffer.append("lteRssnr").append(",");
					buffer.append("lteCqi").append(",");
					buffer.append("n_dt").append(",");
					buffer.append("NetworkType").append(",");
					buffer.append("g_dt").append(",");
					buffer.append("Provider").append(",");
					buffer.append("Phone_Lat").append(",");
					buffer.append("Phone_Lon").append(",");
					buffer.append("Phone_Alt").append(",");
					buffer.append("Accuracy").append(",");
					buffer.append("Speed").append(",");
					buffer.append("Bearing").append(",");
					buffer.append("UsedSats").append(",");
					buffer.append("TrackedSats").append(",");
					buffer.append("mmap_Lat").append(",");
					buffer.append("mmap_Lon").append(",");
					buffer.append("ARFCN").append(",");
					buffer.append("BSIC").append(",");
					// Refreshes appVersion so that the last header column carries the package
					// version name.
					versionInfo();
					buffer.append(appVersion).append("\n");
					if(!writeCellString(buffer.toString())) closeCellFile();
				}
			}
		}
	}
	
	/**
	 * Same pattern as openCellFile for the GPS/NMEA file, but no header is written. GPS and NMEA
	 * rows share this one stream.
	 */
	private void openGpsNmeaFile(String header){

		if(gpsStream == null){
			if(DEBUG) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
			gpsFileName = header + "_" + timestampString() + ".csv";
			if(gpsLogDir == null) gpsLogDir = makeSubDir(header);
			if(gpsLogDir != null) {
				gpsFile = new File(gpsLogDir, gpsFileName);
				try {
					gpsStream = new FileOutputStream(gpsFile);
					if(DEBUG) Log.d("setupGpsNmeaFile", "Opened: " + gpsLogDir.toString()
												   + File.separator + gpsFileName);
				} catch (IOException e) {
					gpsStream = null;
					Log.e("setupGpsNmeaFile", "File open failed: e " + e);
				}
				
				gpsRowsInFile = 0;
			}
		}

	}
	
	/**
	 * Does nothing when no stream is open. Otherwise cellStream becomes null whether or not close
	 * succeeds, so the next openCellFile starts a fresh file.
	 */
	private void closeCellFile(){
		if(cellStream != null){
			try {
				cellStream.close();
				if(DEBUG) Log.d("closeCellFile", "Closed: " + cellLogDir.toString()
						+ File.separator + cellFileName  + " with " + cellRowsInFile + " rows");
			} catch (IOException e) {
				Log.e("closeCellFile", "Cell data file close failed: e " + e);
			}

			cellStream = null;
			// Make cellFile immediately visible in Media Gallery UI:
			scanMediaFile(cellFile);
		}
	}
	
	/**
	 * Mirrors closeCellFile for the shared GPS/NMEA stream, including the media-scanner
	 * announcement.
	 */
	private void closeGpsNmeaFile(){
		if(gpsStream != null){
			try {
				gpsStream.close();
				if(DEBUG) Log.d("closeGpsNmeaFile", "Closed: " + gpsLogDir.toString()
						+ File.separator + gpsFileName  + " with " + gpsRowsInFile + " rows");
			} catch (IOException e) {
				Log.e("closeGpsNmeaFile", "GPS file close failed: e " + e);
			}
			gpsStream = null;
			// Make gpsFile immediately visible in Gallery UI:
			scanMediaFile(gpsFile);
		}
	}
	
	/**
	 * Closes the crash file, clears the stream even if close throws, and announces the file to the
	 * media scanner.
	 */
	void closeCrashFile(){
		if(crashStream != null){
			try {
				crashStream.close();
				if(DEBUG) Log.d("closeCrashFile", "Closed: " + crashLogDir + File.separator + crashFileName);
			} catch (IOException e) {
				Log.e("closeCrashFile", "Crash data file close failed " + e);
			}
			crashStream = null;
			scanMediaFile(crashFile);
		}
	}
	
	/**
	 * Opens a text file for crash output in a folder named after the header, unless one is already
	 * open. On any failure crashStream stays null, and writeCrashString then writes nothing to
	 * disk.
	 */
	void setupCrashFile(String header){
		if(crashStream == null){
			crashFileName = header + "_" + timestampString() + ".txt";
			if(DEBUG) Log.w("setupCrashFile", "Will write to " + crashFileName);
			if(crashLogDir == null) crashLogDir = makeSubDir(header);
			if(crashLogDir != null){
				crashFile = new File(crashLogDir, crashFileName);
				try {
					crashStream = new FileOutputStream(crashFile);
				} catch (IOException e) {
					Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
					crashStream = null;
				}
			}
		}
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI, so the media store indexes it
	 * without a full rescan.
	 */
	private void scanMediaFile(File file){
	    Uri contentUri = Uri.fromFile(file);
	    if(DEBUG) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}
	
	private static double degreesToRadians(double degrees){
		return (degrees * Math.PI / 180);
	}
	
	/**
	 * Flat-earth approximation: the latitude difference and the cosine-scaled longitude
	 * difference, in degrees, are combined by Pythagoras, converted to radians and multiplied by
	 * the mean earth radius. For example, a pure 0.01-degree latitude step gives 0.01 × π/180 ×
	 * 6,371,007 ≈ 1112 m. The cosine comes from the static cache, so it reflects the mean latitude
	 * of the first pair ever measured.
	 */
	public static double distanceMeters(double latitude, double longitude,
			                            double otherLatitude, double otherLongitude){
		double degreesBetweenLongitude;
	    double degreesBetweenLatitude;
	    double distance;
	    if(cosineFactor == 0.0){
	    	cosineFactor = Math.cos(degreesToRadians((latitude + otherLatitude) / 2));
	    }
	    degreesBetweenLatitude = otherLatitude - latitude;
	    degreesBetweenLongitude = (otherLongitude - longitude) * cosineFactor;
	    distance = Math.sqrt((degreesBetweenLatitude * degreesBetweenLatitude)
	    		           + (degreesBetweenLongitude * degreesBetweenLongitude));
	    // mean earth radius in meters
	    return degreesToRadians(distance) * 6.371007E06;
	}
	
	/**
	 * Distance from a point to the current phone position. It is measured against 0,0 while no fix
	 * has arrived.
	 */
	public static double distanceToHome(double latitude, double longitude){
		return distanceMeters(latitude, longitude, homeLatitude, homeLongitude);
	}
	
	/**
	 * Returns one of eight two-character compass labels for the direction from the first point to
	 * the second. Easting is the longitude difference scaled by the cached cosine. A direction
	 * within 22.5 degrees of an axis gives N, S, E or W, and anything else gives a diagonal. For
	 * example, northing 1 with easting 0.3 gives "N " because 0.3 < 0.414, and northing 1 with
	 * easting 1 gives "NE".
	 */
	private static String getBearing(double latitude, double longitude,
			                         double otherLatitude, double otherLongitude){
	    if(cosineFactor == 0.0){
	    	cosineFactor = Math.cos(degreesToRadians((latitude + otherLatitude) / 2));
	    }
	    double northing = otherLatitude - latitude;
	    double easting = (otherLongitude - longitude) * cosineFactor;
	    // 0.4142135 = tan(22.5 degrees): splits the compass into eight sectors
	    if(northing >= 0.0){
	    	if(Math.abs(easting) < 0.4142135 * northing) return "N ";
	    	// easting > northing / tan 22.5 means the direction is more than 67.5 degrees from
	    	// north, that is within 22.5 degrees of east.
	    	if(easting > northing / 0.4142135) return "E ";
	    	if(easting < -northing / 0.4142135) return "W ";
	    	return easting > 0.0 ? "NE" : "NW";
	    }
	    // The southern half repeats the tests with -northing, which is positive here.
	    if(Math.abs(easting) < 0.4142135 * -northing) return "S ";
	    if(easting > -northing / 0.4142135) return "E ";
	    if(easting < northing / 0.4142135) return "W ";
	    return easting > 0.0 ? "SE" : "SW";
	}
	
	/**
	 * When active, replaces the previous mmap marker with one at the mmap position, titled with
	 * the current cell identity, and replaces the range circle. When inactive, it removes only the
	 * marker and leaves any range circle on the map. The status picks the icon, and statuses
	 * outside 0..3 use icon 0.
	 */
	void showMmapOverlay(boolean overlayActive, int mmapStatus){

		if (overlayActive) {
			
			String cellIdentity;
			double oLat = 0.0;
	        double oLon = 0.0;           
			int range = 0;
			
			// Refreshes gsmPhone so the title uses LAC:CID on GSM phones and SID:NID:BID
			// otherwise.
			updatePhoneType();
			
			if(gsmPhone){
				cellIdentity = gsmLac + ":" + gsmCid;
			} else {
				cellIdentity = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
			oLat = mmapLatitude;
			oLon = mmapLongitude;
			
			range = mmapRange;
			
	        GeoPoint point = toGeoPoint (oLat, oLon);
			// The old item is removed first; otherwise each update would leave one more marker
			// behind.
			if (catMarker != null) cellOverlay.removeItem (catMarker);
			catMarker = new OverlayItem (point, "MMAP "+cellIdentity, oLat+" "+oLon);
			
			Drawable icon;
			if(mmapStatus >= 0 && mmapStatus <= 3){
				icon = catIcons[mmapStatus];
			} else {
				icon = catIcons[0];
			}
			
			cellOverlay.addItem (catMarker, icon);
					
			if(DEBUG) Log.i("showOverlayB", cellIdentity+" "+oLat+" "+oLon+" "+mmapStatus);
			
			List<Overlay> mapOverlays = mapView.getOverlays();
			
			// The range circle sits directly in the map's overlay list, not in cellOverlay, so it
			// is swapped there.
			if (rangeOverlay != null) mapOverlays.remove (rangeOverlay);
			
			rangeOverlay = new RangeCircleOverlay (oLat, oLon, range);
			mapOverlays.add(rangeOverlay);
			
		} else {
			
			if (catMarker != null) { //  delete last marker
				cellOverlay.removeItem (catMarker);
			}
			catMarker = null;
			
		}
		
		return;
	}
	
	/**
	 * Same marker replacement as showMmapOverlay, but for the base-station position. The sector
	 * digit picks one of the four rotated cell icons, and no range circle is drawn.
	 */
	void showBaseOverlay(boolean overlayActive, int sector){

		if (overlayActive) {
			
			String cellIdentity;
			
			updatePhoneType();
			
			if(gsmPhone){
				cellIdentity = gsmLac + ":" + gsmCid;
			} else {
				cellIdentity = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
			double bLat = baseLatitude;
			double bLon = baseLongitude;
			
	        GeoPoint point = toGeoPoint (bLat, bLon);
			if (cellMarker != null) cellOverlay.removeItem (cellMarker);
			cellMarker = new OverlayItem (point, "BASE "+cellIdentity, bLat+" "+bLon);
			
			Drawable icon;
			if(sector >= 0 && sector <= 3){
				icon = cellIcons[sector];
			} else {
				icon = cellIcons[0];
			}
			
			cellOverlay.addItem (cellMarker, icon);
					
			if(DEBUG) Log.i("showOverlayA", cellIdentity+" "+bLat+" "+bLon+" "+sector);
			
		} else {
			
			if (cellMarker != null) { //  delete last marker
				cellOverlay.removeItem (cellMarker);
			}
			cellMarker = null;
			
		}
	}
	
	/**
	 * Takes the public getPhoneType value, then replaces it with the hidden getCurrentPhoneType
	 * result when that method was found. The result sets gsmPhone, which is true only for
	 * PHONE_TYPE_GSM, and lastPhoneType. Does nothing while telephonyManager is null.
	 */
	final void updatePhoneType(){
		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();

			if (phoneTypeMethod != null)
				try {
					phoneType = (Integer) phoneTypeMethod.invoke(telephonyManager);
					Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
				} catch (Exception e) {
					Log.e("getPhoneType", "CurrentPhoneType " + e);
				}

			if (phoneType == TelephonyManager.PHONE_TYPE_GSM){
				gsmPhone = true;
			} else {
				gsmPhone = false;
			}
			
			lastPhoneType = phoneType;

		}
		return;
	}
	
	/**
	 * Reads the SIM operator strings and stores the MCC/MNC parsed from simOperator into simMcc
	 * and simMnc. An empty operator string leaves both unchanged.
	 */
	final void updateSimInfo() {
		if (telephonyManager != null) {
			
			simCountry = telephonyManager.getSimCountryIso();
			simOperator = telephonyManager.getSimOperator();
			simOperatorName = telephonyManager.getSimOperatorName();
			if(DEBUG) Log.d("getPhoneInfo", "SimOperator: \""+simOperator+"\"" 
					   + " SimOperatorName: \"" + simOperatorName + "\"" 
					   + " SimCountryCode: \""  + simCountry + "\"");

			parseOperator(simOperator, true);
			
			if(DEBUG) Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) 
				           + " MCC:MNC " + simMcc + ":" + simMnc);
		    
		}
		return;
	}
	
	final void updateNetworkInfo() {
		networkCountry = telephonyManager.getNetworkCountryIso();
	    networkOperator = telephonyManager.getNetworkOperator();
	    networkOperatorName = telephonyManager.getNetworkOperatorName();
	    
	    // Matches one exact English operator text and shows it as a toast with tone type 2.
	    if(networkOperatorName.equals("Searching for Service")){
	        showToast(networkOperatorName, 2);
	    }
	    
	    if(DEBUG) Log.d("getRegisteredInfo", "NetworkOperator: \""+networkOperator+"\""
		           + " NetworkOperatorName: \"" + networkOperatorName + "\""
		           + " NetworkCountryCode: \"" + networkCountry + "\"");

	    parseOperator(networkOperator, false);
	    
	    if(DEBUG) Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType)
		           + " MCC:MNC " + netMcc + ":" + netMnc);
	    
	    networkType = telephonyManager.getNetworkType();
	    
		if(DEBUG) Log.d("getRegisteredInfo", "Network Data: "
		           + networkTypeName(networkType) + " (" + networkType + ")");

		if(networkType != TelephonyManager.NETWORK_TYPE_LTE){
			lteCqi = -1;
			lteRssnr = -1;
			lteRsrq = -1;
			lteRsrp = -1;
			lteSs = -1;
			updateLocationLine(TelephonyManager.PHONE_TYPE_GSM);
		} else {
			lteNetwork = true;
		}
		
		return;
	}
	
	
	/**
	 * Splits an operator code into the MCC (first three characters) and the MNC (the rest). For
	 * example, "310260" gives 310 and 260, and "3101" gives 310 and 1. A code of one or two
	 * characters leaves both -1. A non-numeric MCC leaves both -1, and a non-numeric MNC leaves
	 * only the MNC -1. An empty string returns -1 without touching the fields; otherwise isSim
	 * picks the SIM or network pair and 0 is returned.
	 */
	private int parseOperator(String operatorId, boolean isSim){
		
		int mcc = -1;
		int mnc = -1;
		int operatorLength = operatorId.length();
		if(operatorLength == 0){
			Log.e("parseOperator", "operator " + operatorId + " string " + operatorLength + " length");
			return -1;
		}
		
		try{
			if(operatorLength >= 3){
				mcc = Integer.parseInt(operatorId.substring(0, 3));
			}
			if(operatorLength >= 4){
				mnc = Integer.parseInt(operatorId.substring(3));
			}
		} catch (NumberFormatException e) {
			Log.e("parseOperator", "NumberFormatException " + e);
		} catch (StringIndexOutOfBoundsException e) {
			Log.e("parseOperator", "SubString " + e);
		}
		
		if(DEBUG) Log.v("parseOperator", "MCC " + mcc
				     + " MNC " + mnc + " (" + operatorId + ") " + (isSim ? "SIM" : "NET"));

		if(isSim) simMcc = mcc;
		if(isSim) simMnc = mnc;
		if(!isSim) netMcc = mcc;
		if(!isSim) netMnc = mnc;
		
		return 0;
	}
	
	final void fetchIpInfo() {
		publicIp = null;
		localIp = findLocalIp();
		if(localIp != null) Log.i("getIpInfo", "Local IP " + localIp);
		if(localIp != null) updateIpLine();
		
		Runnable task = new PublicIpTask(this);
		Thread tr = new Thread(task);
		tr.start();
	}
	
	static String describeNetwork(NetworkInfo netInfo){
		String description;
		if (netInfo == null){
			description = "no connection";
		} else {
			String tName = netInfo.getTypeName();
			String sName = netInfo.getSubtypeName();
			description = "NetType: " + tName
					   + " " + sName
					   + " available: " + netInfo.isAvailable()
					   + " connected: " + netInfo.isConnected();
		}
		return description;
	}
	
	/**
	 * Maps a data state to a word and appends the raw number. For example, DATA_CONNECTED (2)
	 * gives "connected (2)".
	 */
	static String dataStateName(int state){
		String stateName;
		switch (state) {
			case TelephonyManager.DATA_DISCONNECTED: stateName = "disconnected"; break;
			case TelephonyManager.DATA_CONNECTING:   stateName = "connecting";   break;
			case TelephonyManager.DATA_CONNECTED:    stateName = "connected";    break;
			case TelephonyManager.DATA_SUSPENDED:    stateName = "suspended";    break;
			default: stateName = "unknown";      break;
		}
		return stateName + " (" + state + ")";
	}
	
	static String providerStatusName(int status){
		String statusName;
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:          statusName = "Out of service";          break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE: statusName = "Temporarily unavailable"; break;
			case LocationProvider.AVAILABLE:               statusName = "Available";               break;
			default: statusName = "unknown " + status;       break;
		}
		return statusName;
	}

	
	@Override
	public void onStart(){
		if(DEBUG) Log.d("onStart", "in [onStart()]...");
		super.onStart();
	}
	
	/**
	 * Loads persisted settings into the fields and the map, opens any missing log files and writes
	 * a RESUME row. Then it restores brightness, starts all listeners, registers the receiver,
	 * refreshes phone, SIM, network and IP facts, and schedules a cell poll 15 s out. The RESUME
	 * row needs the file opened just before it. updateNetworkInfo and fetchIpInfo draw text from
	 * the MCC/MNC values read just before them.
	 */
	@Override
	public void onResume(){

		if(DEBUG) Log.d("onResume", "in [onResume()]...");
        super.onResume();
        
        if(preferences == null) preferences = getPreferences(Activity.MODE_PRIVATE);
        
        // Preference values overwrite whatever restoreState put into these fields, so stored
        // preferences win after a restart.
        zoomLevel = preferences.getInt("Zoom", 14);
        satelliteView = preferences.getBoolean("Satellite", true);
        centeringEnabled = preferences.getBoolean("Centering", true);
        longTimeEnabled = preferences.getBoolean("LongTime", false);
        largeStepEnabled = preferences.getBoolean("LargeStep", false);
        cellLogEnabled = preferences.getBoolean("CellWrite", true);
        gpsLogEnabled = preferences.getBoolean("GpsWrite",  true);
        nmeaLogEnabled = preferences.getBoolean("NmeaWrite", false);
        soundEnabled = preferences.getBoolean("Sound",  false);
        mmapUrl = preferences.getString("MmapUrl", mmapUrl);
        publicIpUrl = preferences.getString("PublicIpUrl", publicIpUrl);
        // The map shows the zoom and satellite mode that saveState read back from it.
        mapController.setZoom(zoomLevel);
        mapView.setSatellite(satelliteView);

        // Derived from the two flags just loaded, before startListening registers location updates
        // with them.
        minTimeMillis    = longTimeEnabled  ? 10000 : 2000;
        minDistanceMeters = largeStepEnabled ? 100f  : 20f;
        if(DEBUG) Log.i("restoreState", describeState());

        // The tone generator is created lazily and only while sound is on. onDestroy releases it.
        if (soundEnabled && toneGenerator == null)
        	toneGenerator = new ToneGenerator (AudioManager.STREAM_SYSTEM, 100);
        // Files open only while their logging flag is on and no stream exists, so a resume after a
        // pause keeps appending to the same files.
        if(cellLogEnabled && cellStream == null) openCellFile("cell");
        if((gpsLogEnabled || nmeaLogEnabled) && gpsStream == null) openGpsNmeaFile("gps");
        
        if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.RESUME);
        
        keepScreenBright();
        
        startListening();
        
        // One receiver handles all seven actions. Each registerReceiver call adds a filter, and
        // the single unregisterReceiver in onPause removes all of them. ACTION_BATTERY_CHANGED is
        // sticky, so the receiver gets the current battery state right after registering.
        if(!receiverRegistered){
        	registerReceiver(connectionReceiver, 
    		         	new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(connectionReceiver, 
            			 new IntentFilter(Intent.ACTION_BATTERY_LOW));
            registerReceiver(connectionReceiver, 
            			 new IntentFilter(Intent.ACTION_BATTERY_OKAY));
            registerReceiver(connectionReceiver, 
            			 new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(connectionReceiver, 
            			 new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            registerReceiver(connectionReceiver, 
              	         new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            registerReceiver(connectionReceiver, 
              	         new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
        	Log.e("onResume", "broadcastReceiver already registered!");
        }
        receiverRegistered = true;
        
        updatePhoneType();
        updateSimInfo();
        
        // Detect Current Networking Info
        if (connectivityManager != null) {
        	NetworkInfo netInfo;
        	netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null){
            	Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
            } else {
            	if(DEBUG) Log.d("getNetworkingInfo", "Mobile " + describeNetwork(netInfo));
            }
            netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo == null){
            	Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
            } else {
            	if(DEBUG) Log.d("getNetworkingInfo", "WiFi   " + describeNetwork(netInfo));
            }
            netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo == null){
            	Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
            } else {
            	if(DEBUG) Log.d("getNetworkingInfo", "Active " + describeNetwork(netInfo));
            }
        }
        
        updateNetworkInfo();
        
        fetchIpInfo();
        
        // Kick off initial cell poll
    	if(periodicPollEnabled){
    		// Cancel any previous poll and post a new one
    		if(DEBUG) Log.i("onResume", "Posting call to getAllCellInfos (from onResume)");
    		// Same 15 s delay as in dispatchTouchEvent. onPause cancels the pending poll.
    		handler.removeCallbacks(cellPollTask);
    		handler.postDelayed(cellPollTask, 15000);
    		if(locationOnPollEnabled) CellLocation.requestLocationUpdate();
    	}

	}
	
	/**
	 * Each registration is guarded by its own flag, so repeated calls register nothing twice. GPS
	 * and network location updates go to the same listener with the current thresholds, and only
	 * when ACCESS_FINE_LOCATION is granted. The GPS-status and NMEA listeners are added only while
	 * their logging flags are on.
	 */
	final void startListening() {

		int telephonyEvents = (PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION);
		
		// LISTEN_CELL_INFO exists from API 17. Older devices get only the three basic events.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	telephonyEvents |= PhoneStateListener.LISTEN_CELL_INFO;
        }
		
		if (telephonyManager != null && !phoneListening) {
       	 	telephonyManager.listen(phoneListener, telephonyEvents);
        	phoneListening = true;
        }
        
        if (locationManager != null && !locationListening) {
        	minTimeMillis    = longTimeEnabled  ? 10000 : 2000;
        	minDistanceMeters = largeStepEnabled ? 100f  : 20f;
			if(packageManagerRef.checkPermission("android.permission.ACCESS_FINE_LOCATION",
					          												packageName)
                          													== PackageManager.PERMISSION_GRANTED)
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						minTimeMillis, minDistanceMeters, locationListener);
        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        				minTimeMillis, minDistanceMeters, locationListener);
        		locationListening = true;
			} else {
				Log.e("startUp", "ACCESS_FINE_LOCATION permission not granted");
			}
        }

        if (locationManager != null) {
        	if (gpsLogEnabled && !gpsStatusListening) {
        		locationManager.addGpsStatusListener(gpsListener);
    			gpsStatusListening = true;
        	}
    		if (nmeaLogEnabled && !nmeaListening) {
        		locationManager.addNmeaListener(nmeaListener);
    			nmeaListening = true;
        	}
        }

        // Enables the my-location overlay, queues firstFixTask to run on its first fix, and turns
        // on map interaction, which stopListening turns off.
        if (myLocationOverlay != null && !locationEnabled) {

    		if(DEBUG) Log.d("startupOverlay", "in [startupOverlay()]...");

			if(DEBUG) Log.d("initOverlay", "in [initOverlay()]...");
			if (!locationEnabled) {
				myLocationOverlay.enableMyLocation ();
				locationEnabled = true;
			}
			myLocationOverlay.runOnFirstFix(firstFixTask);

			mapView.setEnabled (true);
			mapView.setClickable (true);
			
			if (!locationEnabled) {
				myLocationOverlay.enableMyLocation ();
				locationEnabled = true;
			}
			
			mapView.setEnabled (true);
			mapView.setClickable (true);
        }

		return;
		
	}
	
	private String describeState(){
		return " Zoom: " + zoomLevel
                 + " Satellite: " + satelliteView
                 + " Center: " + centeringEnabled
                 + " LongTime: " + longTimeEnabled
                 + " LargeStep: " + largeStepEnabled
                 + " CellWrite: " + cellLogEnabled
                 + " GpsWrite: " + gpsLogEnabled
                 + " NmeaWrite: " + nmeaLogEnabled
                 + " Sound: " + soundEnabled;
	}
	
	/**
	 * Reads zoom and satellite mode back from the map, so changes made through the map controls
	 * are kept, then commits every setting. commit writes before returning, which matters in
	 * exitApp, where the process exits right after.
	 */
	private void saveState(){
		
		if(preferences == null) preferences = getPreferences(Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor appPreferences = preferences.edit();
		currentZoom = mapView.getZoomLevel();
		appPreferences.putInt("Zoom", currentZoom);
		satelliteView = mapView.isSatellite();
		appPreferences.putBoolean("Satellite", satelliteView);
		appPreferences.putBoolean("Centering", centeringEnabled);
		appPreferences.putBoolean("LongTime", longTimeEnabled);
		appPreferences.putBoolean("LargeStep", largeStepEnabled);
		appPreferences.putBoolean("CellWrite", cellLogEnabled);
		appPreferences.putBoolean("GpsWrite", gpsLogEnabled);
		appPreferences.putBoolean("NmeaWrite", nmeaLogEnabled);
		appPreferences.putBoolean("Sound", soundEnabled);
		appPreferences.commit();
		
		if(DEBUG) Log.i("saveState", describeState());
        return;
        
	}

	/**
	 * Copies settings from a bundle into the fields and derives the location thresholds. It does
	 * not touch the map or the listeners.
	 */
	private void restoreState(Bundle state){
		zoomLevel = state.getInt("Zoom", 14);
        satelliteView = state.getBoolean("Satellite", true);
        centeringEnabled = state.getBoolean("Centering", true);
        longTimeEnabled = state.getBoolean("LongTime", true);
        largeStepEnabled = state.getBoolean("LargeStep", true);
        cellLogEnabled = state.getBoolean("CellWrite", true);
        gpsLogEnabled = state.getBoolean("GpsWrite",  true);
        nmeaLogEnabled = state.getBoolean("NmeaWrite", true);
        soundEnabled = state.getBoolean("Sound",  false);

        minTimeMillis    = longTimeEnabled  ? 10000 : 2000;
        minDistanceMeters = largeStepEnabled ? 100f  : 20f;
		if(DEBUG) Log.w("recoverInstanceState", describeState());
	}
	
	/**
	 * Uses the same keys as saveState, so restoreState can read either source. Zoom and satellite
	 * mode are read from the map at this moment.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		currentZoom = mapView.getZoomLevel();
		bundle.putInt("Zoom", currentZoom);
		satelliteView = mapView.isSatellite();
		bundle.putBoolean("Satellite", satelliteView);
		bundle.putBoolean("Centering", centeringEnabled);
		bundle.putBoolean("LongTime", longTimeEnabled);
		bundle.putBoolean("LargeStep", largeStepEnabled);
		bundle.putBoolean("CellWrite", cellLogEnabled);
		bundle.putBoolean("GpsWrite", gpsLogEnabled);
		bundle.putBoolean("NmeaWrite", nmeaLogEnabled);
		bundle.putBoolean("Sound", soundEnabled);
		if(DEBUG) Log.w("onSaveInstanceState", describeState());
		return;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle){
		if(DEBUG) Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + bundle);
		super.onRestoreInstanceState(bundle);
		if(bundle != null) restoreState(bundle);
		return;
	}
	
	@Override
	public void onBackPressed(){
		if(DEBUG) Log.w("onBackPressed", "in [onBackPressed()]...");
		super.onBackPressed();
		return;
	}
	
	@Override
	public void onRestart(){
		if(DEBUG) Log.w("onRestart", "in [onRestart()]...");
		super.onRestart();
	}
	
	/**
	 * The PAUSE row is written before the listeners stop, so it still carries the latest values.
	 * Then the receiver is removed, both pending tasks are cancelled and settings are saved. Log
	 * files stay open, so logging continues in the same files after onResume.
	 */
	@Override
	public void onPause(){

		if(DEBUG) Log.d("onPause", "in [onPause()]...");
		
		if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.PAUSE);
		
		stopListening();
		
		if(receiverRegistered){
			unregisterReceiver(connectionReceiver);
		} else {
			Log.e("onPause", "broadcastReceiver not registered?");
		}
        // Cleared even when unregistering was skipped, keeping the flag in step with onResume's
        // guard.
        receiverRegistered = false;
        
		handler.removeCallbacks(cellPollTask);
		handler.removeCallbacks(screenDimTask);
		saveState();
		super.onPause();
		return;
		
	}
	
	@Override
	public void onStop(){
		if(DEBUG) Log.i("onStop", "in [onStop()]...");

		super.onStop();
	}
	
	/**
	 * Writes a DESTROY row, then closes both log files so they are flushed and announced to the
	 * media scanner. It also releases the tone generator, stops the listeners and saves settings.
	 */
	@Override 
	public void onDestroy(){
		if(DEBUG) Log.d("onDestroy", "in [onDestroy()]...");
		
		if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.DESTROY);
		
		if(cellStream != null) closeCellFile();
		if(gpsStream != null) closeGpsNmeaFile();
		if(toneGenerator != null) toneGenerator.release();
		
		stopListening();
		
		saveState();
		if(DEBUG) Log.i("onDestroy", "******************************************** onDestroy");
		super.onDestroy();
		return;		
	}

	@Override
	public void onLowMemory() {
		Log.e("onLowMemory", "in [onLowMemory()]...");
		super.onLowMemory();
	}
	
	/**
	 * Reverses startListening. Each removal runs only while its flag shows the registration is
	 * active, and then clears the flag. Location updates are removed only when the permission
	 * check passes; otherwise locationListening stays true. Disabling the my-location overlay also
	 * disables and unclicks the map view.
	 */
	final void stopListening() {

		if (telephonyManager != null && phoneListening) {
			telephonyManager.listen (phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListening = false;
		}
		
		if (locationManager != null && locationListening) {
			if(packageManagerRef.checkPermission("android.permission.ACCESS_FINE_LOCATION",
					          												packageName)
                          													== PackageManager.PERMISSION_GRANTED)
			{
				locationManager.removeUpdates(locationListener);
				locationManager.removeUpdates(locationListener);
				locationListening = false;
			} else {
				Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");
			}
		}
		if (locationManager != null) {
			if (gpsStatusListening) {
				locationManager.removeGpsStatusListener(gpsListener);
				gpsStatusListening = false;
			}
        	if (nmeaListening) {
				locationManager.removeNmeaListener(nmeaListener);
				nmeaListening = false;
			}
		}

		if (myLocationOverlay != null && locationEnabled) {
			locationEnabled = false;
			myLocationOverlay.disableMyLocation();
			mapView.setEnabled(false);
			mapView.setClickable(false);
		}

		return;

	}
	
	/**
	 * Pans to mapCenterTarget when force is set, or when the centre is off by more than 1% of the
	 * visible span on either axis. For example, with a latitude span of 20000 microdegrees, an
	 * offset above 200 triggers animateTo. Does nothing without a controller or a target.
	 */
	void centerMap(boolean force) {
	    if (mapController == null || mapCenterTarget == null) return;
	    GeoPoint center = mapView.getMapCenter();
	    int latSpan = mapView.getLatitudeSpan();
	    int lonSpan = mapView.getLongitudeSpan();
	    int latOffset = center.getLatitudeE6() - mapCenterTarget.getLatitudeE6();
	    int lonOffset = center.getLongitudeE6() - mapCenterTarget.getLongitudeE6();
	    if (force || Math.abs(latOffset) > latSpan/100 || Math.abs(lonOffset) > lonSpan/100) {
	    	mapController.animateTo(mapCenterTarget);
	    }
	}
	
	// Restores the upper 16 bits of a wrapped coordinate, choosing the
	// candidate closest to the reference coordinate
	private static int unwrapCoord(int refLatLong, int encGeoPart) {
		int intDiff;
		int prefixedLatLong;
		int modulatedLatLong;
		
		// Keeps the reference's upper 16 bits and takes the lower 16 from the encoded part, then
		// compares with the candidate one 65536 step up or down and keeps the closer. For example,
		// reference 583200 (0x0008E620) with part 0x0010 gives 524304, which is 58896 away. Adding
		// 65536 gives 589840, only 6640 away, so 589840 is returned.
		prefixedLatLong = (refLatLong & 0xFFFF0000) | encGeoPart;
		intDiff = Math.abs(prefixedLatLong - refLatLong);
		
		if (prefixedLatLong < refLatLong) {
			modulatedLatLong = prefixedLatLong + (0x00000001 << 16);
			
			int intModDiff = Math.abs(modulatedLatLong - refLatLong);
			// If the modulated coordinate differs less from the original,
			// it is used instead of the original.
			if (intModDiff < intDiff) prefixedLatLong = modulatedLatLong;
			
		} else {
			// 0xFFFFFFFF << 16 equals -65536, so this candidate lies one step below.
			modulatedLatLong = prefixedLatLong + (0xFFFFFFFF << 16);
			
			int intModDiff = Math.abs(modulatedLatLong - refLatLong);
			//  If the modulated coordinate differs less from the original,
			//  it is used instead of the original.
			if (intModDiff < intDiff) prefixedLatLong = modulatedLatLong;
			
		}
		
		return prefixedLatLong;
		
	}
	
	/**
	 * Clears the three operator flags, then sets them from substrings of networkOperatorName. It
	 * next checks the sid tables in order: the single-entry table, the nine-entry table, then the
	 * twelve-entry table, returning at the first match. A flag set from the name stays set, so two
	 * flags can end up true at once.
	 */
	private void classifyOperator(int sidCode){
				
		verizonFlag = false;
		usCellularFlag = false;
		sprintFlag = false;
		
		if(networkOperatorName.contains("Verizon")) verizonFlag = true;
		if(networkOperatorName.contains("U.S. Cellular")) usCellularFlag = true;
		if(networkOperatorName.contains("Sprint")) sprintFlag = true;
		
		for(int thisSpCode : sprintCodes){
			if(sidCode == thisSpCode){
				sprintFlag = true;
				return;
			}
		}
		
		for(int thisVzCode : verizonCodes){
			if(sidCode == thisVzCode){
				verizonFlag = true;
				return;
			}
		}
		
		for(int thisUCcode : usCellularCodes){
			if(sidCode == thisUCcode){
				usCellularFlag = true;
				return;
			}
		}
		
		return;
		
	}
	
	/**
	 * Picks which nibble of the base-station id holds the sector. Bits 8-11 are used when the flag
	 * of the nine- or single-entry sid table is set, the low nibble when only the twelve-entry
	 * table's flag is set, and none otherwise. For example, id 0x1234 gives 2 in the first case.
	 * In the second case its low nibble 4 is above 3, so 0 is returned. The result is also stored
	 * in sectorDigit.
	 */
	int guessSectorDigitCdma(int sidCode, int cellCode){
		classifyOperator(sidCode);
		if(!verizonFlag && !sprintFlag){
			if(usCellularFlag){
				sectorDigit = cellCode & 0xF;
				sectorMask = 15;
			} else {
				sectorDigit = 0;
				sectorMask = 0;
			}
		} else {
			sectorDigit = cellCode >>> 8 & 0xF;
			sectorMask = 3840;
		}
		String sectorString = "sectorDigit (CDMA) " + sectorDigit + " " + cellCode + " (0x"
				+ Integer.toHexString(cellCode).toUpperCase(Locale.US) + ") ";
		if(verizonFlag) sectorString = sectorString + " (verizon)";
		if(sprintFlag) sectorString = sectorString + " (SPRINT)";
		if(usCellularFlag) sectorString = sectorString + " (US Cellular)";
		if(sectorDigit > 0 && sectorDigit <= 3){
			Log.i("guessSectorDigit_cdma", sectorString);
		} else {
			Log.e("guessSectorDigit_cdma", sectorString);
		}
		if(sectorDigit > 3) sectorDigit = 0;
		return sectorDigit;
	}
	
	/**
	 * A jump of two sectors below -1 is one step the other way round the three sectors.
	 */
	final void decreaseSectorStep() {
		sectorStep += 3;
	}

	/**
	 * Mirror of decreaseSectorStep: subtracting 3 turns a step of +2 into -1, which keeps
	 * sectorStep within the -1..1 range that STEP_LABELS covers.
	 */
	final void increaseSectorStep() {
		sectorStep -= 3;
	}

	/**
	 * Ids below 65535 use their last decimal digit, since % 15 leaves values 0..9 unchanged; for
	 * example, 12343 gives 3. Ids below 16777215 use the low hex nibble, and larger ids give 0.
	 * Digits above 3 are logged as errors and returned as 0.
	 */
	int guessSectorDigitGsm(int cellId){
		if(cellId < 65535){
			sectorDigit = cellId % 10 % 15;
			sectorMask = 0;
		} else if(cellId < 16777215){
			sectorDigit = cellId & 0xF;
			sectorMask = 15;
		} else {
			sectorDigit = 0;
			sectorMask = 0;
		}
		String sectorString = "sectorDigit (GSM) " + sectorDigit + " " + cellId + " (0x"
				+ Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";
		if(sectorDigit > 0 && sectorDigit <= 3){
			Log.i("guessSectorDigit_gsm", sectorString);
		} else {
			Log.e("guessSectorDigit_gsm", sectorString);
		}
		if(sectorDigit > 3) sectorDigit = 0;
		return sectorDigit;
	}
	
	/**
	 * Clears what the previous cell's base station left, so a new cell without coordinates gets
	 * no old base position in its BASE row and no old marker.
	 */
	final void resetCellState() {
		baseCoordsValid = false;
		baseCoordsFromTable = false;
	}

	/**
	 * Whether the current base coordinates came from the packed-coordinate fix-up.
	 */
	final boolean isBaseCoordsFixed() {
		return baseCoordsValid && baseCoordsFixed;
	}

	/**
	 * Fills the base position by one of three paths. In-range raw values, ±1296000 and ±2592000
	 * (±90 and ±180 degrees in 1/14400 units), are converted directly. Any other non-zero,
	 * non-sentinel latitude is treated as packed and unwrapped near a non-zero phone position;
	 * with no fix, nothing changes. A zero or sentinel latitude falls back to the table keyed by
	 * SID, NID and BID, where a 0,0 answer changes nothing. processCellInfoCdma clamps
	 * out-of-range values and skips zero ones, so from there only the first path runs.
	 */
	final void convertBaseStation() {
		if(bsLatRaw >= -1296000 && bsLatRaw <= 1296000
		&& bsLonRaw >= -2592000 && bsLonRaw <= 2592000){
			baseLatitude = intToDegrees(bsLatRaw);
			baseLongitude = intToDegrees(bsLonRaw);
			baseCoordsValid = true;
			baseCoordsFromTable = false;
			baseCoordsFixed = false;
			if(DEBUG) Log.v("convertLatLong", "bsLat/bsLon Raw "
			+ bsLatRaw + " " + bsLonRaw
			+ " => " + baseLatitude + " " + baseLongitude);
		} else if (bsLatRaw != 0 && bsLatRaw != Integer.MAX_VALUE){
		
		Pair<Integer,Integer> bsPoint;
		if(homeLatitude != 0 && homeLongitude != 0){
			bsPoint = pcscCoordinateFixup(bsLatRaw, bsLonRaw, homeLatitude, homeLongitude);
			int newLat = bsPoint.first;
			int newLon = bsPoint.second;
			baseLatitude = intToDegrees(newLat);
			baseLongitude = intToDegrees(newLon);
			baseCoordsFixed = true;
			baseCoordsValid = true;
			baseCoordsFromTable = false;
			if(DEBUG) Log.w("convertLatLong", "bsLat/bsLon Adjusted "
			+ newLat + " " + newLon
			+ " => " + baseLatitude + " " + baseLongitude);
		}
		
		} else {
			// Look up base station coordinates from the CSV table
			if(baseStationCount != 0){
				Pair<Double,Double> bsPoint
					= baseStationLookup.lookup(cdmaSid, cdmaNid, cdmaBid);
				baseLatitude = bsPoint.first;
				baseLongitude = bsPoint.second;
				if(baseLatitude != 0 && baseLongitude != 0){
					baseCoordsFromTable = true;
					baseCoordsValid = true;
					baseCoordsFixed = false;
					if(DEBUG) Log.w("convertLatLong", "bsLat/bsLon Table "
							+ baseLatitude + " " + baseLongitude);
				}
			}
		}
	} // convertBaseStation()
	
	/**
	 * Reads both coordinates from bsLatRaw alone: the low 16 bits carry latitude and the high 16
	 * bits longitude. unwrapCoord restores each to a full value against the home position in
	 * 1/14400 degree. bsLonRaw is not read. Returns (0, 0) when bsLatRaw is zero or the home
	 * position is 0,0.
	 */
	static Pair<Integer,Integer>
	pcscCoordinateFixup(int bsLatRaw, int bsLonRaw,
	                        double homeLatitude, double homeLongitude) {

		if (bsLatRaw != 0 && (homeLatitude != 0 || homeLongitude != 0)) {
			// Both parts are packed into bsLatRaw; pick the alternative
			// closest to the current location
			int encodedLatitude  = toEncodedCoord(homeLatitude);
			int encodedLongitude = toEncodedCoord(homeLongitude);
			int unwrappedLat = unwrapCoord(encodedLatitude,  bsLatRaw & 0xFFFF);
			// The unsigned shift gives the upper half as 0..65535, the same 16-bit range as the
			// latitude part passed above.
			int unwrappedLon = unwrapCoord(encodedLongitude, bsLatRaw >>> 16);
			if (DEBUG) Log.w("sgxLocationFix", "Corrected bsLat " + unwrappedLat
			                             + "  corrected bsLon " + unwrappedLon);
			return Pair.create(unwrappedLat, unwrappedLon);
		}
		return Pair.create(0, 0);
	} // pcscCoordinateFixup()
	
	/**
	 * Reads LTE values from a SignalStrength through the reflected getters, skipping any that were
	 * not found and counting the misses for the debug log. Integer.MAX_VALUE is mapped to -1,
	 * except the signal strength, which maps MAX_VALUE or 0 to 99. A failing invocation ends the
	 * remaining reads, and their fields keep their earlier values.
	 */
	final void extractLteSignal(SignalStrength signalStrength) {
	    try {
	        int errorCount = 0;

	        if(lteSignalStrengthMethod != null){
	        	lteSs = (Integer) lteSignalStrengthMethod.invoke(signalStrength);
	        } else {
	        	errorCount++;
	        }
	        if(lteRsrpMethod != null){
	        	lteRsrp = (Integer) lteRsrpMethod.invoke(signalStrength);
	        } else {
	        	errorCount++;
	        }
	        if(lteRsrqMethod != null){
	        	lteRsrq = (Integer) lteRsrqMethod.invoke(signalStrength);
	        } else {
	        	errorCount++;
	        }
	        if(lteRssnrMethod != null){
	        	lteRssnr = (Integer) lteRssnrMethod.invoke(signalStrength);
	        } else {
	        	errorCount++;
	        }
	        if(lteCqiMethod != null){
	        	lteCqi = (Integer) lteCqiMethod.invoke(signalStrength);
	        } else {
	        	errorCount++;
	        }
	        if(tdScdmaMethod != null){
	        	tdScdmaDbm = (Integer) tdScdmaMethod.invoke(signalStrength);
	        	if(tdScdmaDbm != Integer.MAX_VALUE) Log.e("extractSignalStrengthLteSS", "TD-SCDMA Dbm " + tdScdmaDbm);
	        }
	        if(lteTimingAdvanceMethod != null){
	        	lteTa = (Integer) lteTimingAdvanceMethod.invoke(signalStrength);
	        	Log.e("extractSignalStrengthLteSS", "LTE TA " + lteTa);
	        }
	        if(DEBUG && errorCount > 0) Log.e("extractSignalStrengthLteSS", "failed invocations "
	        		          										+ errorCount);
	        if(lteSs != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE
	     	&& lteRsrq != Integer.MAX_VALUE){
	     		if(DEBUG) Log.i("extractSignalStrengthLteSS",
	     				"SS: " + lteSs + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq
	      		 + " RSSNR: " + lteRssnr + " CQI: " + lteCqi + " TA " + lteTa);
	        }
	        if(lteSs == Integer.MAX_VALUE || lteSs == 0) lteSs = 99;
	        if(lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;
	        if(lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;
	        if(lteRssnr == Integer.MAX_VALUE) lteRssnr = -1;
	        if(lteCqi == Integer.MAX_VALUE) lteCqi = -1;
	        if(lteTa == Integer.MAX_VALUE) lteTa = -1;
	    } catch (Exception e) {
	        Log.e("extractSignalStrengthLteSS", "Exception " + e);
	    }
	}
	
	final void updateCellLine(boolean forceIt, int caseValue) {
				
		StringBuilder buffer = new StringBuilder(64);
		if(forceIt) {
			int ci = -1;
			String hexCi;
			String hexString;
			
			switch (caseValue) {
				case TelephonyManager.PHONE_TYPE_NONE:
					buffer.append("NONE - no radio?");
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					buffer.append("GSM  ");
					buffer.append(gsmLac);
					buffer.append(":");
					buffer.append(gsmCid);
					ci = gsmCid;
					if(gsmPsc >= 0) buffer.append(":").append(gsmPsc);
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					buffer.append("CDMA ");
					buffer.append(cdmaSid);
					buffer.append(":");
					buffer.append(cdmaNid);
					buffer.append(":");
					buffer.append(cdmaBid);
					// Pads base-station ids below 1000 with a space, so the hex part starts at a
					// steadier column.
					if(cdmaBid < 1000) buffer.append(" ");
					ci = cdmaBid;
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					buffer.append("SIP  ");
					break;
				default: buffer.append("PhoneType ").append(phoneType);
					break;
			}
			// -1 means this case has no id (NONE, SIP or another type) and is shown as FFFF. Ids
			// with fewer than four hex digits get one leading zero, so 0x5 appears as 0x05.
			if(ci == -1){
				hexCi = "FFFF";
			} else {
				hexCi = Integer.toHexString(ci).toUpperCase(Locale.US);
			}
			if(hexCi.length() < 4){
				hexString = "0x0" + hexCi;
			} else {
				hexString = "0x" + hexCi;
			}
			buffer.append(" (").append(hexString).append(") ");
			
			if(sectorDigit >= 0 && sectorDigit <= 3){
				buffer.append(SECTOR_LABELS[sectorDigit]);
			} else {
				buffer.append("  ");
			}
			
			buffer.append(" ");
			
			// sectorStep is -1, 0 or 1, shifted by one to index STEP_LABELS; other values print a
			// blank.
			if(sectorStep >= -1 && sectorStep <= 1){
				buffer.append(STEP_LABELS[sectorStep+1]);
			} else {
				buffer.append(" ");
			}
			
			cellLineCache = buffer.toString();
			
		} else {
			buffer.append(cellLineCache);
		}

		// The number in parentheses counts rows in the current cell file only.
		buffer.append(" (").append(cellRowsInFile).append(")");
	
		int spinnerIndex = (line1SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);
		String cellString = buffer.toString();
		line1View.setText(cellString);
		if(forceIt && DEBUG) Log.d("Line 1", cellString);
	}  // updateCellLine()
	
	void updateSignalLine(int caseValue) {
		int gsmDbm;
		StringBuilder buffer = new StringBuilder(64);
		switch (caseValue) {
			case TelephonyManager.PHONE_TYPE_NONE:
				buffer.append("NONE - no radio?");
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				buffer.append("GSM");
				buffer.append(" dBm ");
				gsmDbm = (gsmSignalAsu != 99) ? ((gsmSignalAsu * 2) - 113) : -120;
				buffer.append(gsmDbm);
				buffer.append(" (ASU ").append(gsmSignalAsu).append(")");
				buffer.append(" BER ").append(gsmBer);
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				
				if(cdmaDbm <= -120 && cdmaEcio <= (-160)){
					buffer.append("CDMA N/A");
					
				} else {
					
					buffer.append("CDMA dBm ");
					if (cdmaDbm > -100) buffer.append(" ");
					buffer.append(cdmaDbm);
					buffer.append(" EcIo ");
					if(isWholeNumber(cdmaEcio/10d)){
						buffer.append((int) (cdmaEcio/10d));
					} else {
						buffer.append(cdmaEcio/10d);
					}

				}
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				buffer.append("SIP  ");
				break;
			default: buffer.append("PhoneType ").append(phoneType);
				break;
		}
		
		// Add a spinner character to show time we actually got a signal strength event
		int spinnerIndex = (line2SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);

	    String signalString = buffer.toString();
		line2View.setText(signalString);
		lineTwoCache = signalString;
	}
	
	final void updateEvdoLine() {
		StringBuilder buffer = new StringBuilder(64);

		if(gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0){
			if(evdoDbm == -120 && evdoSnr == -1 && evdoEcio == -1){
				buffer.append("EVDo N/A --- ");
			} else {
				buffer.append("EvDo dBm ");
				if(evdoDbm > -100) buffer.append(" ");
				buffer.append(evdoDbm).append(" ");
				if(evdoEcio != -1) buffer.append("EcIo ").append(evdoEcio).append(" ");
				buffer.append("SNR ");
				if(evdoSnr >= 0) buffer.append(" ");
				buffer.append(evdoSnr).append(" ");
			}
		} else {
			// The GSM ARFCN is shown only together with a valid BSIC.
			if(gsmArfcn >= 0 && gsmBsic >= 0){
				buffer.append("GSM ARFCN " + gsmArfcn + " BSIC " + gsmBsic + " ");
			}
			if(wcdmaUarfcn >= 0){
				buffer.append("WCDMA UARFCN " + wcdmaUarfcn + " ");
			}
			if(lteEarfcn >= 0){
				buffer.append("LTE EARFCN " + lteEarfcn + " ");
			}
		}
		buffer.append(networkTypeName(networkType));
		if(DEBUG){
			buffer.append(" ").append(debugTokenE).append(debugTokenA);
			buffer.append(" ").append(debugTokenF).append(debugTokenB);
			buffer.append(" ").append(debugTokenG).append(debugTokenC);
			buffer.append(" ").append(debugTokenH).append(debugTokenD);
		}
		
		int spinnerIndex = (line3SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);
		String evdoString = buffer.toString();
		line3View.setText(evdoString);

		if(DEBUG){
			Log.d("Line 2 & 3", lineTwoCache + " " + evdoString);
		}
		lineTwoCache = "";
		
	}
	
	/**
	 * Provider names are upper-cased with Locale.US so the text does not vary with the device
	 * locale.
	 */
	void updatePhoneLocationLine() {
		StringBuilder buffer = new StringBuilder(64);
		if(locationProvider == null){
			buffer.append(defaultProvider.toUpperCase(Locale.US));
		} else {
			buffer.append(locationProvider.toUpperCase(Locale.US));
		}
		// With extras, the provider gets a second space and the altitude is appended, rounded to
		// whole metres.
		if(showExtras) buffer.append(" ");
		buffer.append(" ");
		buffer.append(latFormat.format(homeLatitude));
		buffer.append(" ");
		buffer.append(lonFormat.format(homeLongitude));
		if(showExtras){
			buffer.append(" h ");
			buffer.append(Math.round(altitude));
		}
		int spinnerIndex = (line4SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);
	    String locationString = buffer.toString();
		line4View.setText(locationString);
		if(DEBUG) line4Cache = locationString;
	}
	
	void updateFixLine(boolean forceIt) {
		StringBuilder buffer = new StringBuilder(64);
		if(forceIt){
			int accuracy = (int) accuracyMeters;
			buffer.append("R ");
			if(accuracy < 10){
				buffer.append("  ");
			} else if(accuracy < 100){
				buffer.append(" ");
			}
			buffer.append(accuracy);
			if(showExtras){
				buffer.append(" vel ");
				buffer.append(twoDecimalFormat.format(velocity));
				int bearing = (int) azimuth;
				buffer.append(" azi ");
				if(bearing < 10){
					buffer.append("  ");
				} else if(bearing < 100){
					buffer.append(" ");
				}
				buffer.append(bearing);
			}
			line5Cache = buffer.toString();
		} else {
			buffer.append(line5Cache);
		}
		if(line5Cache.length() > 0 && (satellitesTracked > 0 || satellitesUsed > 0)){
			buffer.append(" Sat ");
			buffer.append(satellitesUsed);
			buffer.append("/");
			buffer.append(satellitesTracked);
		}
		int spinnerIndex = (line5SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);
	    String fixString = buffer.toString();
		line5View.setText(fixString);
		if(forceIt && DEBUG){
			String debugString = fixString + " (dR " + (int) lastFixDistance + ")";
			Log.d("Line 4 & 5", line4Cache + " " + debugString);
		}
		line4Cache = "";
	}
	
	void updateLocationLine(int caseValue) {
		StringBuilder buffer = new StringBuilder(64);

		switch (caseValue) {
			
			case TelephonyManager.PHONE_TYPE_CDMA:
			case TelephonyManager.PHONE_TYPE_SIP:
				if(baseCoordsValid){
					buffer.append("BASE ");
					buffer.append(latFormat.format(baseLatitude)+" ");
					buffer.append(lonFormat.format(baseLongitude));
					if(homeLatitude != 0 && homeLongitude != 0 && showExtras){
						int meters = (int) distanceMeters(homeLatitude, homeLongitude,
								                          baseLatitude, baseLongitude);
						String bearing = getBearing (homeLatitude, homeLongitude,
								                     baseLatitude, baseLongitude);
						buffer.append(" d ").append(meters).append(" ").append(bearing);
					}
					if(baseCoordsFixed) buffer.append(" (FXD)");
					if(baseCoordsFromTable) buffer.append(" (TBL)");
					break;
				}
				if ((bsLatRaw != 0 && bsLatRaw != Integer.MAX_VALUE)
					    || (bsLonRaw != 0 && bsLonRaw != Integer.MAX_VALUE)) {
					buffer.append("BAD ");
					buffer.append("(LAT ")
					      .append(Integer.toHexString(bsLatRaw).toUpperCase(Locale.US))
					      .append(" LONG ")
					      .append(Integer.toHexString(bsLonRaw).toUpperCase(Locale.US))
					      .append(")");
					break;
				}
				// no base station coordinates: show the operator instead
			case TelephonyManager.PHONE_TYPE_GSM:
				if (netMcc >= 0 && netMnc >= 0) {
					if(networkOperator.length() > 3){
						buffer.append("MCC:MNC ").append(netMcc).append(":").append(netMnc);
					} else {
						buffer.append("NetworkOperator ").append(networkOperator);
					}
				} else {
					buffer.append("NetworkOperator ").append(networkOperator);
				}
				buffer.append(" ").append(networkOperatorName);
				break;
			
			default:
				break;
		}
		
		int spinnerIndex = (line6SpinnerIndex++ & 0x3);
	    buffer.append(SPINNER_FRAMES[spinnerIndex]);
	    
	    String locationString = buffer.toString();
		line6View.setText(locationString);
		if(DEBUG){
			if(caseValue == TelephonyManager.PHONE_TYPE_CDMA){
				locationString = locationString + " (Lat/Lon Raw " + bsLatRaw + " " + bsLonRaw + ")";
			}
			Log.d("Line 6", locationString);
		}
	} // updateLocationLine()
	
	void updateMmapLine(int mmapStatus, boolean isForGsm) {
		StringBuilder b = new StringBuilder("MMAP ");
		
		if (mmapStatus == 0) {
			b.append(latFormat.format(mmapLatitude));
			b.append(" ");
			b.append(lonFormat.format(mmapLongitude))
			 .append(" s ")
			 .append(mmapRange);
		} else {
			// −6 + 6 = 0 selects the first name and 1 + 6 = 7 the last.
			if (mmapStatus < 2 && mmapStatus >= -6) {
				b.append(mmapStatusNames[6+mmapStatus]);
			} else {
				b.append(mmapStatus);
			}
			b.append(" for ");
			if (isForGsm) {
				if(lteMnc > 0){
					b.append(netMnc);
				} else {
					b.append(simMnc);
				}
				b.append(":")
				 .append(gsmLac)
				 .append(":")
				 .append(gsmCid);
			} else {
				b.append(cdmaSid)
				 .append(":")
				 .append(cdmaNid)
				 .append(":")
				 .append(cdmaBid);
			}
		}
		
		int spinnerIndex = (line7SpinnerIndex++ & 0x3);
	    b.append(SPINNER_FRAMES[spinnerIndex]);
	    
	    String mmapString = b.toString();
		line7View.setText(mmapString);
		if(DEBUG){
			if(mmapStatus == 0){
				if(isForGsm){
					mmapString = mmapString + " for "+netMnc+":"+gsmLac+":"+gsmCid;
				} else {
					mmapString = mmapString + " for "+cdmaSid+":"+cdmaNid+":"+cdmaBid;
				}
			}
			Log.d("Line 7", mmapString);
		}
	}  // updateMmapLine()
	
	void mmapRequestLocation(int mcc, int mnc, int lac, int cid, boolean isGsm) {
		mmapLongitude = 0.0;
		mmapLatitude = 0.0;
		if(mnc > 0 && lac > 0 && cid > 0 && lac != 65535 && cid != 65535
				&& lac != Integer.MAX_VALUE && cid != Integer.MAX_VALUE){
			MmapRequestTask task = new MmapRequestTask(this, mcc, mnc, lac, cid, isGsm);
			if(DEBUG) Log.i("mmapRequestLocation", isGsm
					? "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid + " gsm"
					: "MCC " + mcc + " SID " + mnc + " NID " + lac + " BID " + cid + " cdma");
			new Thread(task).start();
		} else {
			mmapResult = -6;
			updateMmapLine(mmapResult, isGsm);
			// sectorDigit fills the status slot, but with false showMmapOverlay removes the marker
			// without reading the status.
			showMmapOverlay(false, sectorDigit);
			if(catMarker != null) cellOverlay.removeItem(catMarker);
			catMarker = null;
		}
	}
	
	/**
	 * Serialises a request with DataOutputStream: big-endian numbers and length-prefixed modified
	 * UTF-8 strings. The field order is fixed: protocol major, a zero long, four fixed strings,
	 * protocol minor, two zero ints, the mode and an empty string. Then come cell id, area code,
	 * MNC (negative sent as 0), MCC, −1 and 0. The mode is 4 for CDMA and 0 for GSM. readMmapData
	 * parses the answer.
	 */
	void writeMmapRequest(OutputStream stream, int mcc, int mnc, int lac, int cid, boolean isGsm)
			throws IOException {
		if(!isGsm){
			mmapMode = 4;
		} else {
			mmapMode = 0;
		}
		DataOutputStream out = new DataOutputStream(stream);
		out.writeShort(mmapProtocolMajor);
		out.writeLong(0L);
		out.writeUTF("us");
		out.writeUTF("Motorola Nexus 6");
		out.writeUTF("1.0");
		out.writeUTF("Web");
		out.writeByte(mmapProtocolMinor);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(mmapMode);
		out.writeUTF("");
		out.writeInt(cid);
		out.writeInt(lac);
		out.writeInt(mnc < 0 ? 0 : mnc);
		out.writeInt(mcc);
		out.writeInt(-1);
		out.writeInt(0);
		out.flush();
	}
	
	/**
	 * Parses a reply. A short and a byte are compared with the request's protocol numbers, and a
	 * mismatch is only logged; then comes the result code. Result 0 is followed by latitude and
	 * longitude in microdegrees (40123456 becomes 40.123456), a range, one skipped int and a
	 * string that is only logged. Any other result clears position and range. The result code is
	 * stored and returned.
	 */
	int readMmapData(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		short major = in.readShort();
		byte minor = in.readByte();
		if(major != mmapProtocolMajor || minor != mmapProtocolMinor){
			Log.e("ReadMmapData", "MMAP n1r n2r " + major + " " + minor
					+ " versus " + mmapProtocolMajor + " " + mmapProtocolMinor);
		}
		mmapResult = in.readInt();
		if(mmapResult == 0){
			int rawLat = in.readInt();
			int rawLon = in.readInt();
			mmapLatitude = rawLat / 1E06;
			mmapLongitude = rawLon / 1E06;
			mmapRange = in.readInt();
			in.readInt();
			String extra = in.readUTF();
			if(extra.length() > 0){
				Log.i("ReadMmapData", "MMAP " + major + " " + minor + " "
						+ rawLat + " " + rawLon + " " + extra);
			}
		} else {
			mmapRange = 0;
			mmapLongitude = 0.0;
			mmapLatitude = 0.0;
		}
		return mmapResult;
	}

	final void updateIpLine() {
		StringBuilder builder = new StringBuilder("IP ");
		if(localIp != null){
			builder.append(localIp);
		}
		if(publicIp != null && publicIp.length() < 12){
			builder.append(" ").append(publicIp);
			int end = builder.length() - 1;
			if(builder.charAt(end) == '\n'){
				builder.deleteCharAt(end);
			}
		} else {
			// Actual MCC:MNC from network
			builder.append(" MCC:MNC ").append(netMcc).append(":").append(netMnc);
			// SIM MCC:MNC, if different
			if(simMcc != netMcc || simMnc != netMnc){
				builder.append(" (").append(simMcc).append(":").append(simMnc).append(")");
			}
		}
		int spinnerIndex = (line8SpinnerIndex++ & 0x3);
	    builder.append(SPINNER_FRAMES[spinnerIndex]);
	    
		String ipString = builder.toString();
		ipLineView.setText(ipString);
	} // updateIpLine()
	
	void updateBatteryLine() {
		StringBuilder b = new StringBuilder(64);
		switch (powerSource) {
			case 0:                                      b.append("BAT "); break;
			case BatteryManager.BATTERY_PLUGGED_AC:       b.append("PWR "); break;
			case BatteryManager.BATTERY_PLUGGED_USB:      b.append("USB "); break;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS: b.append("WiF "); break;
			default: b.append("??? "); break;
		}
		b.append(batteryPercent);
		b.append("% ");
		b.append(batteryVoltage);
		b.append(" V ");
		if(isWholeNumber(batteryTemperature)){
			b.append((int) batteryTemperature);
		} else {
			b.append(batteryTemperature);
		}
		int spinnerIndex = (line9SpinnerIndex++ & 0x3);
		String batteryString = b.append(" C ").append(batteryHealth).append(SPINNER_FRAMES[spinnerIndex]).toString();
		batteryLineView.setText(batteryString);
		if(DEBUG) Log.d("Line 9", batteryString);
	}

	final void updateCellIdLine() {
		StringBuilder b = new StringBuilder(64);
		
		if(lteCi > 0 && lteTac > 0){
			b.append("LTE ");
			b.append(lteTac);
			b.append(":");
			b.append(lteCi);
			b.append(" (0x");
			b.append(Integer.toHexString(lteCi).toUpperCase(Locale.US));
			b.append(") ");
			b.append(ltePci);
			
			// Reruns classifyOperator with cdmaSid, rewriting the shared flags. After GSM or WCDMA
			// processing cdmaSid is 0, which matches no table, so only the name check can set a
			// flag.
			classifyOperator(cdmaSid);
			if(verizonFlag){
				
				int sector = decodeSectorCode(lteCi);
				
				if(sector > 0){
					b.append(" (");
					b.append(sector);
					b.append(")");
				}
				
			}
			
		} else {
			b.append(networkClass(networkType)).append("G ");
			b.append("MCC:MNC ");
			if(lteMcc > 0){
				b.append(lteMcc);
			} else {
				b.append(simMcc);
			}
			b.append(":");
			if(lteMnc > 0){
				b.append(lteMnc);
			} else {
				b.append(simMnc);
			}
			
			if(lteMcc <= 0 || lteMnc <= 0){
				b.append(" (SIM)");
			}
			
		}
		
		int spinnerIndex = (line10SpinnerIndex++ & 0x3);
	    b.append(SPINNER_FRAMES[spinnerIndex]);
	    
	    String cellIdString = b.toString();
		cellIdLineView.setText(cellIdString);
	} // updateCellIdLine()
	
	final void updateLteSignalLine() {
		StringBuilder b = new StringBuilder(64);

		if(lteCi > 0 && lteTac > 0){
			b.append("LTE SS ").append(lteSs);
			b.append(" RP ").append(lteRsrp);
			b.append(" RQ ").append(lteRsrq);
			b.append(" SNR ").append(lteRssnr);
			b.append(" CQI ").append(lteCqi);
			if(lteTimingAdvance >= 0){
				b.append(" TA ").append(lteTimingAdvance);
			}
			
		} else {
			b.append(networkClass(networkType)).append("G ");
			b.append(networkTypeName(networkType));
		}
		
		int spinnerIndex = (line11SpinnerIndex++ & 0x3);
	    b.append(SPINNER_FRAMES[spinnerIndex]);
	    
	    String lteSignalString = b.toString();
	    
		lteLineView.setText(lteSignalString);
	} // updateLteSignalLine()

	/**
	 * True when the value equals its int truncation, so 3.0 gives true and 3.5 false. NaN and
	 * values beyond the int range give false.
	 */
	private static boolean isWholeNumber(double theDouble){
		int theInt = (int) theDouble;
		return (theDouble == theInt);
	}
	
	/**
	 * Walks a CellInfo list and hands each entry to the helper for its type. Null entries are
	 * skipped without advancing index, so "first" means the first non-null entry. Each helper
	 * updates the shared cell state only from the registered entry or from index 0. With a
	 * neighbour at index 0 and the registered cell later, the later one wins. The all flag changes
	 * only log text, and the registered count is only logged.
	 */
	void processCellInfos(List<CellInfo> cellInfos, boolean all) {
		if(cellInfos == null){
			Log.e("processCellInfos", "cellInfos is null (no connection?)");
			return;
		}
		int size = cellInfos.size();
		if(size == 0){
			Log.e("processCellInfos", "cellInfos has zero elements (no connection?)");
			return;
		}
		String scope = all ? " (all)" : " (single)";
		if(DEBUG) Log.i("processCellInfos", "cellInfos for " + size + " cells " + scope + ":");
		if(debugFileEnabled) writeCellString("// processCellInfos cellInfos for " + size + " cells " + scope + ":\n");
		
		int index = 0;
		int registeredCount = 0;
		for(CellInfo info : cellInfos){
			if(info == null) continue;
			boolean registered = info.isRegistered();
			if(registered) registeredCount++;
			if(timeStampTypeMethod != null && timeStampStringMethod != null){
				try {
					int stampType = (Integer) timeStampTypeMethod.invoke(info);
					timeStampStringMethod.invoke(info, stampType);
				} catch (Exception e) {
					Log.e("getTimeStampType", "Exception " + e);
				}
			}
			if(info instanceof CellInfoCdma){
				processCellInfoCdma((CellInfoCdma) info, index, registered);
			} else if(info instanceof CellInfoLte){
				processCellInfoLte((CellInfoLte) info, index, registered);
			} else if(info instanceof CellInfoGsm){
				processCellInfoGsm((CellInfoGsm) info, index, registered);
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				if(info instanceof CellInfoWcdma){
					processCellInfoWcdma((CellInfoWcdma) info, index, registered);
				}
			} else {
				lastPhoneType = TelephonyManager.PHONE_TYPE_NONE;
				Log.e("processCellInfos", "CellInfo is class " + String.valueOf(info.getClass()));
				Log.e("processCellInfos", "CellInfo " + index
						+ (registered ? " (registered) " : " (not reg) ") + info);
				gsmCidHigh = 0;
				gsmCidLow = 0;
				gsmCid = 0;
				gsmLac = 0;
				gsmPsc = -1;
				cdmaBid = 0;
				cdmaNid = 0;
				cdmaSid = 0;
				if(DEBUG) writeCellString("// ERROR: processCellInfos " + info + "\n");
			}
			index++;
		}
		if(registeredCount == 0){
			Log.w("processCellInfos", "No registered cells");
		}
		if(registeredCount > 2){
			Log.e("processCellInfos", "More than two registered cells " + registeredCount);
		} else if(registeredCount > 1){
			Log.w("processCellInfos", "More than one registered cells " + registeredCount);
		}
	}
	
	private void processCellInfoCdma(CellInfoCdma cdma, int index, boolean registered) {
		boolean first = (index == 0);
		String regLabel = registered ? " (registered) " : " (not reg) ";
		CellIdentityCdma cellIdentity = cdma.getCellIdentity();
		if(DEBUG) Log.i("processCellInfoCdma", "CDMA " + index + regLabel + cellIdentity);
		if(debugFileEnabled) writeCellString("// processCellInfoCdma CDMA " + index + regLabel + cellIdentity + "\n");
		int systemId = cellIdentity.getSystemId();
		int networkId = cellIdentity.getNetworkId();
		int basestationId = cellIdentity.getBasestationId();
		bsLatRaw = cellIdentity.getLatitude();
		bsLonRaw = cellIdentity.getLongitude();
		// Channel numbers belong to GSM, WCDMA and LTE cells, so they are cleared for a CDMA
		// serving cell. This also lets updateEvdoLine show EVDO figures.
		if(registered || first){
			lteEarfcn = -1;
			wcdmaUarfcn = -1;
			gsmBsic = -1;
			gsmArfcn = -1;
		}
		if(systemId == Integer.MAX_VALUE) systemId = 0;
		if(networkId == Integer.MAX_VALUE) networkId = 0;
		if(basestationId == Integer.MAX_VALUE) basestationId = 0;
		if(bsLatRaw > 1296000 || bsLatRaw < -1296000) bsLatRaw = Integer.MAX_VALUE;
		if(bsLonRaw > 2592000 || bsLonRaw < -2592000) bsLonRaw = Integer.MAX_VALUE;
		if(registered && (basestationId == 0 || networkId == 0 || systemId == 0)){
			if(DEBUG) Log.w("processCellInfoCdma", "BAD CDMA ID   SID " + systemId
					+ " NID " + networkId + " BID " + basestationId);
		} else {
			if(registered || first){
				cdmaBid = basestationId;
				cdmaNid = networkId;
				cdmaSid = systemId;
				gsmCidHigh = 0;
				gsmCidLow = 0;
				gsmCid = 0;
				gsmLac = 0;
				gsmPsc = -1;
				lastPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
				updateCellLine(true, lastPhoneType);
			}
			if(bsLatRaw != Integer.MAX_VALUE && bsLatRaw != 0
					&& bsLonRaw != Integer.MAX_VALUE && bsLonRaw != 0){
				convertBaseStation();
				// PHONE_TYPE_SIP takes the same branch as CDMA in updateLocationLine.
				updateLocationLine(TelephonyManager.PHONE_TYPE_SIP);
				if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.CELLINFO);
			}
			if(DEBUG) Log.i("processCellInfoCdma", "CDMA ID  SID " + systemId + " NID " + networkId
					+ " BID " + basestationId + " " + baseLatitude + " " + baseLongitude);
		}
		CellSignalStrengthCdma cellSignalStrength = cdma.getCellSignalStrength();
		if(DEBUG) Log.i("processCellInfoCdma", "CDMA " + index + regLabel + cellSignalStrength);
		if(debugFileEnabled) writeCellString("// processCellInfoCdma CDMA " + index + regLabel + cellSignalStrength + "\n");
		cdmaDbm = cellSignalStrength.getCdmaDbm();
		cdmaEcio = cellSignalStrength.getCdmaEcio();
		evdoDbm = cellSignalStrength.getEvdoDbm();
		evdoEcio = cellSignalStrength.getEvdoEcio();
		evdoSnr = cellSignalStrength.getEvdoSnr();
		if(registered || first){
			if(cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE){
				updateSignalLine(lastPhoneType);
			} else if(DEBUG){
				Log.w("processCellInfoCdma", "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm
						+ " cdmaEcio=" + cdmaEcio);
			}
			if(evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE){
				updateEvdoLine();
			} else {
				if(DEBUG) Log.w("processCellInfoCdma", "No useful EVDO SIGNAL info evdoDBm=" + evdoDbm
						+ " evdoEcio=" + evdoEcio + " EvdoSnr=" + evdoSnr);
				if(gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) updateEvdoLine();
			}
		}
	}
	
	private void processCellInfoLte(CellInfoLte lte, int index, boolean registered) {
		boolean first = (index == 0);
		String regLabel = registered ? " (registered) " : " (not reg) ";
		CellIdentityLte cellIdentity = lte.getCellIdentity();
		if(DEBUG) Log.i("processCellInfoLte", "LTE  " + index + " " + regLabel + cellIdentity);
		if(debugFileEnabled) writeCellString("// processCellInfoLte LTE   " + index + regLabel + cellIdentity + "\n");
		int mcc = cellIdentity.getMcc();
		int mnc = cellIdentity.getMnc();
		int tac = cellIdentity.getTac();
		int ci = cellIdentity.getCi();
		int pci = cellIdentity.getPci();
		if(registered || first){
			lteEarfcn = -1;
			wcdmaUarfcn = -1;
			gsmBsic = -1;
			gsmArfcn = -1;
			// EARFCN is read by reflection only for the registered or first entry. If the call
			// fails, it stays -1.
			if(lteEarfcnMethod != null){
				try {
					lteEarfcn = (Integer) lteEarfcnMethod.invoke(cellIdentity);
					Log.w("processCellInfoLte", "(LTE) EARFCN " + lteEarfcn);
				} catch (Exception e) {
					Log.e("processCellInfoLte", "getEarfcn failed");
				}
			}
		}
		if(mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
		if(mnc == Integer.MAX_VALUE) mnc = -1;
		if(tac == Integer.MAX_VALUE) tac = -1;
		if(ci == Integer.MAX_VALUE) ci = -1;
		if(pci == Integer.MAX_VALUE) pci = -1;
		if(registered && (mcc == -1 || mnc == -1 || tac == -1 || ci == -1 || pci < 0 || pci > 503)){
			if(DEBUG) Log.w("processCellInfoLte", "BAD LTE ID MCC " + mcc + " MNC " + mnc
					+ " TAC " + tac + " CI " + ci + " PCI " + pci);
		} else if(mcc != -1 && mnc != -1 && tac != -1 && ci != -1){
			if(DEBUG) Log.i("processCellInfoLte", "LTE ID MCC " + mcc + " MNC " + mnc
					+ " TAC " + tac + " CI " + ci + " PCI " + pci);
			if(registered || first){
				lteMcc = mcc;
				lteMnc = mnc;
				lteTac = tac;
				lteCi = ci;
				ltePci = pci;
				updateCellIdLine();
				updateLteSignalLine();
			}
		}
		CellSignalStrengthLte cellSignalStrength = lte.getCellSignalStrength();
		if(DEBUG) Log.i("processCellInfoLte", "LTE  " + index + " " + regLabel + cellSignalStrength);
		if(debugFileEnabled) writeCellString("// processCellInfoLte LTE  " + index + regLabel + cellSignalStrength + "\n");
		int dbm = cellSignalStrength.getDbm();
		if(dbm == Integer.MAX_VALUE) dbm = -1;
		lteTimingAdvance = cellSignalStrength.getTimingAdvance();
		if(lteTimingAdvance == Integer.MAX_VALUE) lteTimingAdvance = -1;
		try {
			// Each field is read only if its handle was found, so a missing handle leaves the
			// previous value in place. The sentinel mapping below then applies to whatever value
			// is there.
			if(lteSignalStrengthField != null) lteSs = (Integer) lteSignalStrengthField.get(cellSignalStrength);
			if(lteRsrpField != null) lteRsrp = (Integer) lteRsrpField.get(cellSignalStrength);
			if(lteRsrqField != null) lteRsrq = (Integer) lteRsrqField.get(cellSignalStrength);
			if(lteRssnrField != null) lteRssnr = (Integer) lteRssnrField.get(cellSignalStrength);
			if(lteCqiField != null) lteCqi = (Integer) lteCqiField.get(cellSignalStrength);
			if(lteTimingAdvanceField != null) lteTa = (Integer) lteTimingAdvanceField.get(cellSignalStrength);
			if(lteSs == Integer.MAX_VALUE || lteSs == 0) lteSs = 99;
			if(lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;
			if(lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;
			if(lteRssnr == Integer.MAX_VALUE) lteRssnr = -1;
			if(lteCqi == Integer.MAX_VALUE) lteCqi = -1;
			if(lteTa == Integer.MAX_VALUE) lteTa = -1;
		} catch (Exception e) {
			Log.e("extractSignalStrengthLte", "Reflection LTE " + e);
		}
		if(lteCqi != -1) Log.w("processCellInfoLte", "CQI: " + lteCqi);
		if(lteTa != -1) Log.w("processCellInfoLte", "TA: " + lteTa);
		// Compares the reflected RSRP with the public getDbm value and logs any difference.
		if(lteRsrp != dbm) Log.w("processCellInfoLte", "RSRP " + lteRsrp + " Dbm " + dbm);
		if(registered && (lteSs == -1 || lteRsrp == -1 || lteRsrq == -1 || lteRsrp > 0 || lteRsrq > 0)){
			if(DEBUG) Log.w("processCellInfoLte", "BAD LTE SS SS " + lteSs + " RSRP " + lteRsrp
					+ " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
		} else {
			if(DEBUG) Log.i("processCellInfoLte", "LTE SS SS " + lteSs + " RSRP " + lteRsrp
					+ " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
			if(registered || first){
				updateLteSignalLine();
				if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.CELLINFO);
			}
		}
	}
	
	private void processCellInfoGsm(CellInfoGsm gsm, int index, boolean registered) {
		boolean first = (index == 0);
		String regLabel = registered ? " (registered) " : " (not reg) ";
		CellIdentityGsm cellIdentity = gsm.getCellIdentity();
		if(DEBUG) Log.i("processCellInfoGsm", "GSM  " + index + regLabel + cellIdentity);
		if(debugFileEnabled) writeCellString("// processCellInfoGsm GSM  " + index + regLabel + cellIdentity + "\n");
		int mcc = cellIdentity.getMcc();
		int mnc = cellIdentity.getMnc();
		int cid = cellIdentity.getCid();
		int lac = cellIdentity.getLac();
		if(registered || first){
			lteEarfcn = -1;
			wcdmaUarfcn = -1;
			gsmBsic = -1;
			gsmArfcn = -1;
			if(gsmArfcnMethod != null){
				try {
					gsmArfcn = (Integer) gsmArfcnMethod.invoke(cellIdentity);
					// BSIC is read in the same try as ARFCN. If the BSIC call throws, ARFCN is
					// already set while BSIC stays -1.
					gsmBsic = (Integer) gsmBsicMethod.invoke(cellIdentity);
					Log.w("processCellInfoGsm", "(GSM) ARFCN " + gsmArfcn + " BSIC " + gsmBsic);
				} catch (Exception e) {
					Log.e("processCellInfoGsm", "getArfcn failed");
				}
			}
		}
		if(mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
		if(mnc == Integer.MAX_VALUE) mnc = -1;
		if(lac == Integer.MAX_VALUE) lac = -1;
		if(cid == Integer.MAX_VALUE) cid = -1;
		if(registered && (cid == -1 || lac == -1 || cid > 65535 || lac > 65535)){
			if(DEBUG) Log.w("processCellInfoGsm", "BAD GSM  LAC " + lac + " CID " + cid);
		} else if(cid != -1 && lac != -1){
			if(DEBUG) Log.i("processCellInfoGsm", "GSM ID LAC " + lac + " CID " + cid);
			if(registered || first){
				gsmCid = cid;
				gsmCidLow = gsmCid & 0xFFFF;
				gsmCidHigh = gsmCid >> 16;
				gsmLac = lac;
				gsmPsc = -1;
				lteMcc = mcc;
				lteMnc = mnc;
				lastPhoneType = TelephonyManager.PHONE_TYPE_GSM;
				cdmaBid = 0;
				cdmaNid = 0;
				cdmaSid = 0;
				updateCellLine(true, lastPhoneType);
			}
		}
		CellSignalStrengthGsm cellSignalStrength = gsm.getCellSignalStrength();
		if(DEBUG) Log.i("processCellInfoGsm", "GSM  " + index + regLabel + cellSignalStrength);
		if(debugFileEnabled) writeCellString("// processCellInfoGsm GSM  " + index + regLabel + cellSignalStrength + "\n");
		try {
			if(gsmSignalField != null) gsmSignalAsu = (Integer) gsmSignalField.get(cellSignalStrength);
			if(gsmBerField != null) gsmBer = (Integer) gsmBerField.get(cellSignalStrength);
		} catch (Exception e) {
			Log.e("extractSignalStrengthGsm", "Reflection GSM " + e);
		}
		if(gsmSignalAsu == Integer.MAX_VALUE || gsmSignalAsu < 0) gsmSignalAsu = 99;
		if(gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
		if((registered || first) && (gsmSignalAsu != 99 || gsmBer != 99)){
			updateSignalLine(lastPhoneType);
		}
	}
	
	/**
	 * Handles WCDMA like GSM: values are stored in the GSM fields, the phone type is reported as
	 * GSM and the scrambling code goes to gsmPsc. A registered entry needs a PSC in 0..511, and
	 * accepting the ids needs a known PSC. The API check repeats the caller's guard because the
	 * WCDMA classes exist only from API 18.
	 */
	private void processCellInfoWcdma(CellInfoWcdma wcdma, int index, boolean registered) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
		boolean first = (index == 0);
		String regLabel = registered ? " (registered) " : " (not reg) ";
		CellIdentityWcdma cellIdentity = wcdma.getCellIdentity();
		if(DEBUG) Log.i("processCellInfoWcdma", "WCDMA " + index + regLabel + cellIdentity);
		if(debugFileEnabled) writeCellString("// processCellInfoWcdma WCDMA " + index + regLabel + cellIdentity + "\n");
		int mcc = cellIdentity.getMcc();
		int mnc = cellIdentity.getMnc();
		int cid = cellIdentity.getCid();
		int lac = cellIdentity.getLac();
		int psc = cellIdentity.getPsc();
		if(registered || first){
			lteEarfcn = -1;
			wcdmaUarfcn = -1;
			gsmArfcn = -1;
			if(wcdmaUarfcnMethod != null){
				try {
					wcdmaUarfcn = (Integer) wcdmaUarfcnMethod.invoke(cellIdentity);
					Log.w("processCellInfoWcdma", "(WCDMA) UARFCN " + wcdmaUarfcn);
				} catch (Exception e) {
					Log.e("processCellInfoWcdma", "getUarfcn failed");
				}
			}
		}
		if(mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
		if(mnc == Integer.MAX_VALUE) mnc = -1;
		if(lac == Integer.MAX_VALUE) lac = -1;
		if(cid == Integer.MAX_VALUE) cid = -1;
		if(psc == Integer.MAX_VALUE) psc = -1;
		if(registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511)){
			if(DEBUG) Log.w("processCellInfoWcdma", "BAD WCDMA  LAC " + lac + " CID " + cid + " PSC " + psc);
		} else if(cid != -1 && lac != -1 && psc != -1){
			if(DEBUG) Log.i("processCellInfoWcdma", "WCDMA ID LAC " + lac + " CID " + cid + " PSC " + psc);
			if(registered || first){
				gsmCid = cid;
				gsmCidLow = gsmCid & 0xFFFF;
				gsmCidHigh = gsmCid >> 16;
				gsmLac = lac;
				gsmPsc = psc;
				lteMcc = mcc;
				lteMnc = mnc;
				lastPhoneType = TelephonyManager.PHONE_TYPE_GSM;
				cdmaBid = 0;
				cdmaNid = 0;
				cdmaSid = 0;
				updateCellLine(true, lastPhoneType);
			}
		}
		CellSignalStrengthWcdma cellSignalStrength = wcdma.getCellSignalStrength();
		if(DEBUG) Log.i("processCellInfoWcdma", "WCDMA " + index + regLabel + cellSignalStrength);
		if(debugFileEnabled) writeCellString("// processCellInfoWcdma WCDMA " + index + regLabel + cellSignalStrength + "\n");
		try {
			if(wcdmaSignalField != null) gsmSignalAsu = (Integer) wcdmaSignalField.get(cellSignalStrength);
			if(wcdmaBerField != null) gsmBer = (Integer) wcdmaBerField.get(cellSignalStrength);
		} catch (Exception e) {
			Log.e("extractSignalStrengthWcdma", "Reflection WCDMA " + e);
		}
		if(gsmSignalAsu == Integer.MAX_VALUE || gsmSignalAsu < 0) gsmSignalAsu = 99;
		if(gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
		if((registered || first) && (gsmSignalAsu != 99 || gsmBer != 99)){
			updateSignalLine(lastPhoneType);
		}
	}

	/**
	 * Appends one CSV row whose columns follow the header written by openCellFile. Unknown values
	 * are left empty: ids unless positive, ASU and BER when 99, CDMA dBm at −120 or below. The LTE
	 * signal columns are filled only after updateNetworkInfo has seen LTE. Returns true when the
	 * row was written or skipped as a repeated TOUCH. After a write the counters advance, and a
	 * file passing 3333 rows is closed and replaced.
	 */
	synchronized boolean writeCellRow(CellEvent cellEvent) {
		boolean isDone = false;
		if(cellLogEnabled && cellStream != null){
			// A TOUCH right after a TOUCH adds nothing new, so it counts as done without writing
			// or changing lastWriteReason.
			if(cellEvent == CellEvent.TOUCH && lastWriteReason == CellEvent.TOUCH){
				isDone = true;
			} else if(writeCellBusy){
				Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
			} else {
				writeCellBusy = true;
				int dCell = 0;
				int dSignal = 0;
				int dData = 0;
				int dFix = 0;
				// Each age is rowTimeMillis minus the last event time, cast to int. A last time of
				// 0 leaves the age at 0.
				if(lastCellTime != 0) dCell = (int) (rowTimeMillis - lastCellTime);
				if(lastSignalTime != 0) dSignal = (int) (rowTimeMillis - lastSignalTime);
				if(lastDataTime != 0) dData = (int) (rowTimeMillis - lastDataTime);
				if(lastFixTime != 0) dFix = (int) (rowTimeMillis - lastFixTime);
				StringBuilder buffer = new StringBuilder(300);
				buffer.append(cellRowCount).append(",");
				buffer.append(cellEvent.toString()).append(",");
				buffer.append(rowTimeMillis).append(",");
				buffer.append(phoneTypeName(lastPhoneType)).append(",");
				buffer.append(dCell).append(",");

				if(lteMcc > 0) buffer.append(lteMcc);
				buffer.append(",");
				if(lteMnc > 0) buffer.append(lteMnc);
				buffer.append(",");
				if(gsmLac > 0) buffer.append(gsmLac);
				buffer.append(",");
				if(gsmCid > 0) buffer.append(gsmCid);
				buffer.append(",");
				if(gsmPsc > 0) buffer.append(gsmPsc);
				buffer.append(",");
				if(cdmaSid > 0) buffer.append(cdmaSid);
				buffer.append(",");
				if(cdmaNid > 0) buffer.append(cdmaNid);
				buffer.append(",");
				if(cdmaBid > 0) buffer.append(cdmaBid);

				buffer.append(",").append(dSignal);
				buffer.append(",");
				if(gsmSignalAsu != 99) buffer.append(gsmSignalAsu);
				buffer.append(",");
				if(gsmBer != 99) buffer.append(gsmBer);
				buffer.append(",");
				// Valid base coordinates are written in degrees, otherwise the raw 1/14400-degree
				// values. Either way, a column stays empty while its raw value is the sentinel.
				if(baseCoordsValid){
					if(bsLatRaw != Integer.MAX_VALUE) buffer.append(baseLatitude);
					buffer.append(",");
					if(bsLonRaw != Integer.MAX_VALUE) buffer.append(baseLongitude);
				} else {
					if(bsLatRaw != Integer.MAX_VALUE) buffer.append(bsLatRaw);
					buffer.append(",");
					if(bsLonRaw != Integer.MAX_VALUE) buffer.append(bsLonRaw);
				}
				buffer.append(",");
				if(cdmaDbm > -120) buffer.append(cdmaDbm);
				buffer.append(",");
				if(cdmaEcio > -160) buffer.append(cdmaEcio);
				buffer.append(",");
				if(evdoDbm > -120) buffer.append(evdoDbm);
				buffer.append(",");
				if(evdoEcio != -1) buffer.append(evdoEcio);
				buffer.append(",");
				if(evdoSnr > 0) buffer.append(evdoSnr);
				buffer.append(",");
				if(lteTac > 0) buffer.append(lteTac);
				buffer.append(",");
				if(lteCi > 0) buffer.append(lteCi);
				buffer.append(",");
				if(ltePci > 0) buffer.append(ltePci);
				buffer.append(",");
				if(lteNetwork){
					buffer.append(lteSs).append(",");
					buffer.append(lteRsrp).append(",");
					buffer.append(lteRsrq).append(",");
					buffer.append(lteRssnr).append(",");
					if(lteCqi > 0 && lteCqi != Integer.MAX_VALUE){
						buffer.append(lteCqi);
					}
				} else {
					buffer.append(",,,,");
				}

				buffer.append(",").append(dData).append(",");
				buffer.append(networkTypeName(networkType)).append(",");
				buffer.append(dFix).append(",");
				if(locationProvider == null){
					buffer.append(defaultProvider);
				} else {
					buffer.append(locationProvider);
				}
				buffer.append(",");
				buffer.append(homeLatitude).append(",");
				buffer.append(homeLongitude).append(",");
				if(isWholeNumber(altitude)){
					buffer.append((int)(altitude));
				} else {
					buffer.append(altitude);
				}
				buffer.append(",");

				if(isWholeNumber(accuracyMeters)){
					buffer.append((int)(accuracyMeters));
				} else {
					buffer.append(accuracyMeters);
				}
				buffer.append(",");

				if(velocity != 0) buffer.append(velocity);
				buffer.append(",");
				if(azimuth != 0) buffer.append(azimuth);
				buffer.append(",");
				if(satellitesUsed > 0) buffer.append(satellitesUsed);
				buffer.append(",");
				if(satellitesTracked > 0) buffer.append(satellitesTracked);
				buffer.append(",");
				if(includeCoordsInCellRow && mmapLatitude != 0 && mmapLongitude != 0){
					buffer.append(mmapLatitude).append(",");
					buffer.append(mmapLongitude).append(",");
				} else {
					buffer.append(",,");
				}
				
				// The ARFCN column takes the first known of GSM ARFCN, WCDMA UARFCN and LTE
				// EARFCN. Both columns stay empty when none of the three reflected getters was
				// found.
				if(gsmArfcnMethod != null || wcdmaUarfcnMethod != null || lteEarfcnMethod != null){
					if(gsmArfcn >= 0){
						buffer.append(gsmArfcn);
					} else if(wcdmaUarfcn >= 0){
						buffer.append(wcdmaUarfcn);
					} else if(lteEarfcn >= 0){
						buffer.append(lteEarfcn);
					}
					buffer.append(",");
					if(gsmBsic >= 0) buffer.append(gsmBsic);
					buffer.append(",");
				} else {
					buffer.append(",,");
				}
				
				buffer.append("\n");
				String theRow = buffer.toString();
				if(!writeCellString(theRow)){
					closeCellFile();
					writeCellBusy = false;
				} else {
					cellRowCount++;
					cellRowsInFile++;
					// openCellFile writes a fresh header and resets cellRowsInFile, so every file
					// starts with a header row.
					if(cellRowsInFile > 3333){
						closeCellFile();
						openCellFile("cell");
					}
					lastWriteReason = cellEvent;
					isDone = true;
					writeCellBusy = false;
				}

			} // end else !writeCellBusy
		} // end if cellLogEnabled...
		return isDone;
	} // writeCellRow()
	
	/**
	 * Writes the text as bytes in the platform default charset. An IOException drops the stream
	 * reference, so later writes, and writeCellRow, find no open file.
	 */
	boolean writeCellString(String theString) {
		boolean isDone = false;
		if(cellStream != null){
			byte[] byteArray = theString.getBytes();
			try {
				cellStream.write(byteArray, 0, byteArray.length);
				isDone = true;
			} catch (IOException e) {
				Log.e("writeCellString", "File write failed " + e);
				cellStream = null;
			}
		}
		return isDone;
	}
	
	/**
	 * Like writeCellString for the crash file. In debug builds it also logs the text, even when no
	 * file is open.
	 */
	boolean writeCrashString(String theString) {
		boolean isDone = false;
		byte[] byteArray = theString.getBytes();
		if(DEBUG) Log.e("writeCrashString", theString);
		if(crashStream != null){
			try {
				crashStream.write(byteArray, 0, byteArray.length);
				isDone = true;
			} catch (IOException e) {
				Log.e("writeCrashString", "File write failed " + e);
				crashStream = null;
			}
		}
		return isDone;
	}
	
	/**
	 * Appends a caller-formatted row to the shared GPS/NMEA file, with the same re-entry guard as
	 * writeCellRow. It switches to a new file after 6666 rows, and no header is written.
	 */
	synchronized boolean writeGpsRow(String theRow) {
		boolean isDone = false;
		if(gpsStream != null){
			if(writeGpsBusy){
				Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
			} else {
				writeGpsBusy = true;
				if(!writeGpsString(theRow)){
					closeGpsNmeaFile();
					writeGpsBusy = false;
				} else {
					gpsRowCount++;
					gpsRowsInFile++;
					if(gpsRowsInFile > 6666){
						closeGpsNmeaFile();
						openGpsNmeaFile("gps");
					}
					isDone = true;
					writeGpsBusy = false;
				}

			} // end else !writeGpsBusy
		} // end if gpsStream != null
		return isDone;
	} // writeGpsRow()

	private boolean writeGpsString(String theString) {
		boolean isDone = false;
		if(gpsStream != null){
			byte[] byteArray = theString.getBytes();
			try {
				gpsStream.write(byteArray, 0, byteArray.length);
				isDone = true;
			} catch (IOException e) {
				Log.e("writeGpsString", "File write failed " + e);
				gpsStream = null;
			}
		}
		return isDone;
	}
	
	/**
	 * Restores brightness, plays the given tone for 500 ms when sound is on and toneType is
	 * positive, and shows a long toast. Callers pass -1 for silence.
	 */
	void showToast(CharSequence message, int toneType){

		keepScreenBright();
		
		if(soundEnabled && toneType > 0 && toneGenerator != null)
			toneGenerator.startTone(toneType, 500);
		Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	Menu mainMenu;
	
	/**
	 * From API 17 the menu is inflated from R.menu.mainmenu, with check marks set in
	 * onPrepareOptionsMenu. Below that, fillMenu builds text items whose asterisks mark the
	 * current choice.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu inputMenu){
		if(DEBUG) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        mainMenu = inputMenu;
			getMenuInflater().inflate(R.menu.mainmenu, inputMenu);
	    } else {
	        super.onCreateOptionsMenu(inputMenu);
			fillMenu(inputMenu);
	    }
		
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		if(DEBUG) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
		
		// Check marks are copied from the fields each time the menu opens. Airplane mode is read
		// from the global settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
	        menu.findItem(R.id.menuCenter).setChecked(centeringEnabled);
	        menu.findItem(R.id.menuLargeStep).setChecked(largeStepEnabled);
	        menu.findItem(R.id.menuLongTime).setChecked(longTimeEnabled);
	        menu.findItem(R.id.menuCell).setChecked(cellLogEnabled);
	        menu.findItem(R.id.menuGps).setChecked(gpsLogEnabled);
	        menu.findItem(R.id.menuNmea).setChecked(nmeaLogEnabled);
	        menu.findItem(R.id.menuSound).setChecked(soundEnabled);
	        menu.findItem(R.id.menuAirplane)
	        	.setChecked(Settings.Global.getInt( this.getContentResolver(),
	                                  Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
	        menu.findItem(R.id.menuDebug).setChecked(debugFileEnabled);
	        
	    } else {
	    	// The menu is rebuilt each time, so the asterisks in the item titles match the current
	    	// settings.
	    	menu.clear ();
		    fillMenu (menu);
	    }
		return true;
	}
	
	/**
	 * Writes a SAVE row, then closes and reopens each open log file. The finished file is scanned
	 * and reported in a toast, and logging continues in a new file. The toast reads the row count
	 * before openCellFile resets it.
	 */
	private void saveLogs(){
		
		if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.SAVE);
		if(cellStream != null){
			closeCellFile();
			showToast("Saved: " + cellLogDir.toString()
					  + File.separator + cellFileName + " with "
					  + cellRowsInFile + " lines", 7);
			openCellFile("cell");
		}
		if(gpsStream != null){
			closeGpsNmeaFile();
			showToast("Saved: " + gpsLogDir.toString()
					  + File.separator + gpsFileName + " with "
					  + gpsRowsInFile + " lines", 7);
			openGpsNmeaFile("gps");
		}
	}
	
	/**
	 * Writes an EXIT row and stops the listeners. exitApp, called without a message, then closes
	 * the files, saves settings and ends the process at once.
	 */
	private void doExit(){

		if(cellLogEnabled && cellStream != null) writeCellRow(CellEvent.EXIT);
		if(DEBUG) Log.d("doExit", "leaving activity...");
		stopListening();
		exitApp(null, CellEvent.EXIT);
	}

	/**
	 * The onMenuXxx methods are public and take a MenuItem, the signature required of
	 * android:onClick handlers on menu items.
	 */
	public void onMenuSave(MenuItem item){
		if(DEBUG) Log.w("onMenuSave", "Save " + String.valueOf(item));
        saveLogs();
	}
	
	public void onMenuExit(MenuItem item){
		if(DEBUG) Log.w("onMenuExit", "Exit " + String.valueOf(item));
        doExit();
	}
	
	public void onMenuFlush(MenuItem item){
		if(DEBUG) Log.w("onMenuFlush", String.valueOf(item));
		// Only hides the action bar.
		actionBar.hide();
	}
	
	public void onMenuVersion(MenuItem item){
		if(DEBUG) Log.w("onMenuVersion", "Version " + String.valueOf(item));
        showToast (versionInfo(), -1);
	}

	/**
	 * Each toggle below flips the item's check mark and the matching field, based on the item's
	 * current state.
	 */
	public void onMenuSatellite(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			satelliteView = false;
		} else {
			item.setChecked(true);
			satelliteView = true;
		}
        mapView.setSatellite(satelliteView);
	}
	
	/**
	 * Turning centering on also centres the map at once.
	 */
	public void onMenuCenter(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			centeringEnabled = false;
		} else {
			item.setChecked(true);
			centeringEnabled = true;
			// Turn auto centering on and center now
			centerMap(true);
		}
	}
	
	/**
	 * setGpsParams recomputes minDistanceMeters from largeStepEnabled and re-registers location
	 * updates, so the flag decides the final value of 100 m or 20 m.
	 */
	public void onMenuLargeStep(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			largeStepEnabled = false;
			minDistanceMeters = 100f;
		} else {
			item.setChecked(true);
			largeStepEnabled = true;
			minDistanceMeters = 20f;
		}
		setGpsParams();
	}
	
	public void onMenuLongTime(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			longTimeEnabled = false;
			minTimeMillis = 2000;
		} else {
			item.setChecked(true);
			longTimeEnabled = true;
			minTimeMillis = 10000;
		}
		setGpsParams();
	}
	
	/**
	 * Turning cell logging off ends the current file. Turning it back on starts a new file rather
	 * than reopening the old one.
	 */
	public void onMenuCell(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			if(cellStream != null) closeCellFile();
			cellLogEnabled = false;
		} else {
			item.setChecked(true);
			cellLogEnabled = true;
			if(cellStream == null) openCellFile("cell");
		}
	}
	
	/**
	 * The stream is shared with NMEA output, so it is closed only when NMEA logging is also off.
	 */
	public void onMenuGps(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			if(gpsStream != null && !nmeaLogEnabled) closeGpsNmeaFile();
			gpsLogEnabled = false;
		} else {
			item.setChecked(true);
			if(gpsStream == null) openGpsNmeaFile("gps");
			gpsLogEnabled = true;
		}
	}
	
	public void onMenuNmea(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			if(gpsStream != null && !gpsLogEnabled) closeGpsNmeaFile();
			nmeaLogEnabled = false;
		} else {
			item.setChecked(true);
			if(gpsStream == null) openGpsNmeaFile("gps");
			nmeaLogEnabled = true;
		}
	}
	
	public void onMenuSound(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			soundEnabled = false;
		} else {
			item.setChecked(true);
			soundEnabled = true;
			if(toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		}
	}
	
	public void onMenuDebug(MenuItem item){
		if(item.isChecked()){
			item.setChecked(false);
			debugFileEnabled = false;
		} else {
			item.setChecked(true);
			debugFileEnabled = true;
		}
	}
	
	/**
	 * Opens the system airplane-mode settings screen. The setting itself is not changed here.
	 */
	public void onMenuAirplane(MenuItem item){
		startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
	}
	
	/**
	 * Builds the pre-API-17 menu in five groups, with MenuAction ordinals as item ids and the
	 * order numbers fixing the display order. Paired items mark the active choice with an
	 * asterisk; for example, "Small Step 20 m *" appears while minDistanceMeters is 20.
	 */
	private void fillMenu (Menu menu) {

		if (DEBUG) Log.e("fillMenu", "in [FillMenu()]..." + menu);
		menu.add(1, MenuAction.IEXIT.ordinal(), 3, "Exit");
		menu.add(1, MenuAction.ISAVE.ordinal(), 6, "Save");
		menu.add(1, MenuAction.IVERSION.ordinal(), 7, "Version Info");
		menu.add(1, MenuAction.IAIRPLANE.ordinal(), 8, "Toggle Airplane Mode");
		
		String s1 = "Map View ";
		s1 += ((satelliteView) ? "" : "*");
		menu.add(2, MenuAction.IMAPVIEW.ordinal(), 1, s1);
		String s2 = "Satellite ";
		s2 += ((satelliteView) ? "*" : "");
		menu.add(2, MenuAction.ISATELLITE.ordinal(), 4, s2);
		
		String s3 = "Auto Center ";
		s3 += ((centeringEnabled) ? "*" : "");
		menu.add(3, MenuAction.ICENTERVIEW.ordinal(), 2, s3);
		String s4 = "Don't Center ";
		s4 += ((centeringEnabled) ? "" : "*");
		menu.add(3, MenuAction.IDONTCENTER.ordinal(), 5, s4);
		
		String s5 = "Small Step 20 m ";
		s5 += ((minDistanceMeters == 20) ? "*" : "");
		menu.add(4, MenuAction.ISMALLSTEP.ordinal(), 9, s5);
		String s6 = "Large Step 100 m ";
		s6 += ((minDistanceMeters == 100) ? "*" : "");
		menu.add(4, MenuAction.ILARGESTEP.ordinal(), 10, s6);
		
		String s7 = "Short Time 2 sec ";
		s7 += ((minTimeMillis == 2000) ? "*" : "");
		menu.add(5, MenuAction.ISHORTTIME.ordinal(), 11, s7);
		String s8 = "Long Time 10 sec ";
		s8 += ((minTimeMillis == 10000) ? "*" : "");
		menu.add(5, MenuAction.ILONGTIME.ordinal(), 12, s8);
	}

	/**
	 * Maps the item id back to a MenuAction and applies it, and unknown ids go to the superclass.
	 * The step and time choices only set their flag. setGpsParams then derives the thresholds from
	 * the flags and re-registers location updates.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		
		if (DEBUG) Log.e("onOptionsItemSelected", "Menu Item: ID [" + menuId + "] selected");

		MenuAction menuItem = MenuAction.fromId(menuId);

		switch (menuItem) {
		  case ISAVE        : saveLogs();                       		break;
		  case IEXIT        : doExit();                        		break;
		  case IVERSION     : showToast(versionInfo(), -1);    		break;
		  // Accepted and reported as handled without any action.
		  case IAIRPLANE	: break;
		  case IMAPVIEW     :
			satelliteView = false;
			mapView.setSatellite(false);         		            break;
		  case ISATELLITE	:
			satelliteView = true;
			mapView.setSatellite(true);             	            break;
		  case ICENTERVIEW  :
			centeringEnabled = true;                               	
			centerMap(true);                                        break;
		  case IDONTCENTER  : centeringEnabled = false;              break;
		  case ISMALLSTEP   : largeStepEnabled = false;
		                      setGpsParams();                       break;
		  case ILARGESTEP   : largeStepEnabled = true;
		                      setGpsParams();                       break;
		  case ISHORTTIME   : longTimeEnabled = false;
		                      setGpsParams();                       break;
		  case ILONGTIME    : longTimeEnabled = true;
		                      setGpsParams ();                      break;
		  default:
			  if(DEBUG) Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + menuId);
			  return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Reads the package's versionName and versionCode, stores the name in appVersion for the cell
	 * log header, and returns "Version <name>  (<code>) release". If the package is not found, it
	 * returns a fixed message.
	 */
	final String versionInfo() {
		PackageManager pm = getPackageManager();
		String pkg = getPackageName();
		
		String retVal;
		try {
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			CellTracker.appVersion = pi.versionName;
			retVal = "Version "
					 + pi.versionName + "  ("
					 + pi.versionCode + ")";
			retVal += " release";
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("versionInfo", "Version info not found for " + pkg);
			retVal = "Unable to obtain version info";
		}
		return retVal;
	} // versionInfo ()
	
	
	/**
	 * Writes a final row with the given event, closes both log files and saves settings. With a
	 * message, it shows a toast and posts exitTask for 10 s later. Without one, it ends the
	 * process at once through Runtime.exit(0), skipping any remaining lifecycle callbacks.
	 */
	void exitApp(String statusMessage, CellEvent cellEvent) {
		
		// Final cell write
		if(cellLogEnabled && cellStream != null) writeCellRow(cellEvent);
		if(cellStream != null) closeCellFile();
		if(gpsStream != null) closeGpsNmeaFile();
		
		saveState();
		
		if(DEBUG) Log.i("exitApp", "******************************************** exitApp");
		
		if(statusMessage != null){
			showToast("Exiting: " + statusMessage, 11);
			handler.postDelayed(exitTask, 10000);
			return;
		}
		
		System.runFinalization ();
		Runtime.getRuntime().exit(0);
	} // exitApp()

	/**
	 * Applies new time and distance thresholds: it removes the current location updates,
	 * recomputes both values from the flags and requests updates again from the GPS and network
	 * providers. It also starts updates when none were active. Without the location permission,
	 * nothing is removed or requested. Does nothing while locationManager is null.
	 */
	private void setGpsParams(){
		if(DEBUG) Log.d("setGPSParams", "in [setGPSParams()]...");
		if (locationManager != null) {
        	if (locationListening) {
        		if(packageManagerRef.checkPermission("android.permission.ACCESS_FINE_LOCATION",
        				                             packageName)
                                          		== PackageManager.PERMISSION_GRANTED)
        		{
					locationManager.removeUpdates(locationListener);
					locationManager.removeUpdates(locationListener);
					locationListening = false;
        		} else {
        			Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
        		}
        	}
        	minTimeMillis    = longTimeEnabled  ? 10000 : 2000;
        	minDistanceMeters = largeStepEnabled ? 100f  : 20f;
        	if(DEBUG) Log.d("setGPSParams", "GPS minDistance "
        				 + minDistanceMeters + " minTime " + minTimeMillis);
        	if (!locationListening) {

				if(packageManagerRef.checkPermission("android.permission.ACCESS_FINE_LOCATION",
					        									packageName)
                     								== PackageManager.PERMISSION_GRANTED)
				{
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
								   minTimeMillis, minDistanceMeters, locationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								   minTimeMillis, minDistanceMeters, locationListener);
					locationListening = true;
				} else {
					Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
				}
			}
		}

    } // setGpsParams()

	private static String phoneTypeName(int phoneType){
		String sPhoneType;
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:   sPhoneType = "NONE";     break;
		case TelephonyManager.PHONE_TYPE_GSM:    sPhoneType = "GSM";      break;
		case TelephonyManager.PHONE_TYPE_CDMA:   sPhoneType = "CDMA";     break;
		case TelephonyManager.PHONE_TYPE_SIP:    sPhoneType = "SIP";      break;
		default: sPhoneType = "Unknown PhoneType " + phoneType;
		}
		return sPhoneType;
	}
	
	/**
	 * Returns the text after the last dot; for example, "android.intent.action.BATTERY_LOW" gives
	 * "BATTERY_LOW". A string without a dot, or ending in one, is returned whole.
	 */
	static String shortenAction(String actionString){
		String shortString;
		int theLength = actionString.length();
		int lastDot = actionString.lastIndexOf('.');
		if(lastDot < 0 || (lastDot + 1) >= theLength){
			shortString = actionString;
		} else {
			try{
				shortString = actionString.substring(lastDot + 1);
			} catch (StringIndexOutOfBoundsException e) {
				Log.e("actionString", "StringIndexOutOfBounds " + e);
				shortString = actionString;
			}
		}
		return shortString;
	}
	
	/**
	 * Prefers the hidden getNetworkTypeName and shortens its CDMA wording: "CDMA - EvDo rev. A"
	 * becomes "EvDo rev. A" and then "EvDo A". If the method is missing or fails, including a null
	 * result that makes startsWith throw, the switch below supplies the name. Types it does not
	 * list give "unknown N".
	 */
	String networkTypeName(int theType){
		String typeString;
		if(networkTypeNameMethod != null){
		try {
			typeString = (String) networkTypeNameMethod.invoke(telephonyManager, theType);
			if(typeString.startsWith("CDMA - ")){
				typeString = typeString.substring(7);
			}
			if(typeString.startsWith("EvDo rev. ")){
				typeString = "EvDo " + typeString.substring(10);
			}
			return typeString;
		} catch (SecurityException e) {
			Log.e("decodeNetworkType", "SecurityException " + e);
		} catch (InvocationTargetException e) {
			Log.e("decodeNetworkType", "InvocationTargetException " + e);
        } catch (IllegalAccessException e) {
        	Log.e("decodeNetworkType", "IllegalAccessException " + e);
        } catch (IllegalArgumentException e) {
        	Log.e("decodeNetworkType", "IllegalArgumentException " + e);
        } catch (Exception e) {
        	Log.e("decodeNetworkType", "Exception " + e);
        }

		}
		    
		switch(theType){
		    case TelephonyManager.NETWORK_TYPE_UNKNOWN:  typeString = "UNKNOWN"; break;
		    case TelephonyManager.NETWORK_TYPE_GPRS:     typeString = "GPRS";    break;
		    case TelephonyManager.NETWORK_TYPE_EDGE:     typeString = "EDGE";    break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:     typeString = "UMTS";    break;
		    case TelephonyManager.NETWORK_TYPE_CDMA:     typeString = "CDMA";    break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_0:   typeString = "EvDo 0";  break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_A:   typeString = "EvDo A";  break;
		    case TelephonyManager.NETWORK_TYPE_1xRTT:    typeString = "1xRTT";   break;
		    case TelephonyManager.NETWORK_TYPE_HSDPA:    typeString = "HSDPA";   break;
		    case TelephonyManager.NETWORK_TYPE_HSUPA:    typeString = "HSUPA";   break;
		    case TelephonyManager.NETWORK_TYPE_HSPA:     typeString = "HSPA";    break;
		    case TelephonyManager.NETWORK_TYPE_IDEN:     typeString = "iDEN";    break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_B:   typeString = "EvDo B";  break;
		    case TelephonyManager.NETWORK_TYPE_LTE:      typeString = "LTE";     break;
		    case TelephonyManager.NETWORK_TYPE_EHRPD:    typeString = "eHRPD";   break;
		    case TelephonyManager.NETWORK_TYPE_HSPAP:    typeString = "HSPA+";   break;
		    default: typeString = "unknown " + theType;
		}

		return typeString;
	}
	
	/**
	 * Returns the hidden getNetworkClass result plus one when that call works. Otherwise it
	 * classifies the type itself: 4 for LTE, 3 for the listed UMTS, EVDO, HSPA and eHRPD types, 2
	 * for GPRS, EDGE, CDMA, 1xRTT and iDEN, and 0 otherwise. A type of 0 is first replaced by the
	 * current network type. Callers print the result followed by "G".
	 */
	private int networkClass(int theType){
		
		if(networkClassMethod != null){
        try {
			return ((Integer) networkClassMethod.invoke(telephonyManager, theType))+1;
		} catch (SecurityException e) {
			Log.e("decodeNetworkClass", "SecurityException " + e);
		} catch (InvocationTargetException e) {
			Log.e("decodeNetworkClass", "InvocationTargetException " + e);
        } catch (IllegalAccessException e) {
        	Log.e("decodeNetworkClass", "IllegalAccessException " + e);
        } catch (IllegalArgumentException e) {
        	Log.e("decodeNetworkClass", "IllegalArgumentException " + e);
        } catch (Exception e) {
        	Log.e("decodeNetworkClass", "Exception " + e);
        }

		}

		// 4G
		boolean isLte = false;
		int selType = (theType == 0) ? telephonyManager.getNetworkType() : theType;
		switch(selType){
		    case TelephonyManager.NETWORK_TYPE_LTE: isLte = true; break;
		    default: isLte = false;
		}
		
		if(isLte){
		    return 4;
		}

		// 3G
		boolean is3G = false;
		selType = (theType == 0) ? telephonyManager.getNetworkType() : theType;
		switch(selType){
		    // The cases fall through to the break, so every listed type ends with the flag true.
		    case TelephonyManager.NETWORK_TYPE_UMTS: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_EVDO_0: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_EVDO_A: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_HSDPA: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_HSUPA: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_HSPA: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_EVDO_B: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_EHRPD: is3G = true;
		    case TelephonyManager.NETWORK_TYPE_HSPAP: is3G = true; break;
		    default: is3G = false;
		}

		if(is3G){
			return 3;
		}

		// 2G
		boolean is2g = false;
		selType = (theType == 0) ? telephonyManager.getNetworkType()
				                 : theType;

		switch(selType){
		    case TelephonyManager.NETWORK_TYPE_GPRS: is2g = true;
		    case TelephonyManager.NETWORK_TYPE_EDGE: is2g = true;
		    case TelephonyManager.NETWORK_TYPE_CDMA: is2g = true;
		    case TelephonyManager.NETWORK_TYPE_1xRTT: is2g = true;
		    case TelephonyManager.NETWORK_TYPE_IDEN: is2g = true; break;
		    default: is2g = false;
		}

		if(is2g){
			return 2;
		}

		return 0;
	}
	
	/**
	 * Returns the first non-loopback address whose text contains a dot, which picks IPv4 forms
	 * over colon-only IPv6 forms. Returns null when there is none or the interfaces cannot be
	 * listed. Each candidate is also written into localIp along the way, and fetchIpInfo then
	 * overwrites that with the return value.
	 */
	private String findLocalIp(){

        try {
            for(Enumeration<NetworkInterface>en = NetworkInterface.
            		                                getNetworkInterfaces();
            		en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress>enumIpAddr = 
                		                   intf.getInetAddresses();
                		enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress()) {
                    	localIp = inetAddress.getHostAddress();
                    	if(localIp.indexOf('.') >= 0){
                        	return localIp;
                    	}
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getAndroidIP", "SockedException in getting local IP " + e);
        }
        return null;
    }
	
	// Decodes the sector from an LTE cell id; -1 if the layout does not match
	private static int decodeSectorCode(int cellId) {

		int bits = cellId;
		// The part above the low byte is first reduced modulo 1000, then six nibbles are read, and
		// nibbles 1 and 5 must be zero. The sector is nibbles 4, 0, 3 and 2 in that order. For
		// example, 66051 (0x10203) has 258 above its low byte, so nothing is removed, and nibbles
		// 3,0,2,0,1,0 give 0x1302 = 4866.
		int thousands = (bits >>> 8) / 1000;
		bits = bits - (thousands * 1000 << 8);
		int nibbles[] = new int[6];
		for(int i = 0; i < 6; i++){
			nibbles[i] = bits & 0x000F;
			bits = bits >>> 4;
		}

		if(nibbles[5] != 0 || nibbles[1] != 0) return -1;
		int sector = (nibbles[4] << 12) | (nibbles[0] << 8) | (nibbles[3] << 4) | nibbles[2];
		return sector;
	}
	
}
