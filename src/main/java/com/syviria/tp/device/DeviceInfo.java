/*
 * Collects device, screen, SIM and storage facts for the app. loadDeviceProps is the entry point:
 * it keeps the resource Configuration and parses manufacturer, model and release from
 * /system/build.prop into static fields. It then samples airplane mode and calls loadSimInfo and
 * loadPhoneNumber. The operator checks combine the country and network codes from that
 * Configuration with the SIM network code read in loadSimInfo, so they report UNKNOWN or false
 * until loadDeviceProps has run. The phone number is held statically and normalized on request,
 * while the remaining helpers query the platform on each call.
 */
package com.syviria.tp.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class DeviceInfo {
    /**
     * Set by loadPhoneNumber with a leading "+" and then a leading "48" removed; it is static, so
     * the number loaded by the last instance is what every caller of getPhoneNumber sees.
     */
    private static String phoneNumber;

    private String appDataDir;
    private String downloadDir;

    private static final String EXTERNAL_FILES_DIR_METHOD = "getExternalFilesDir";

    // SIM network operator codes
    public static final int PLUS_MNC_1 = 1;
    public static final int T_MOBILE_MNC_2 = 2;
    public static final int T_MOBILE_MNC_34 = 34;
    public static final int ORANGE_MNC_3 = 3;
    public static final int ORANGE_MNC_5 = 5;
    public static final int PLAY_MNC_6 = 6;
    public static final int PLAY_MNC_98 = 98;
    /**
     * Network code parsed from the SIM operator string in loadSimInfo; it stays 0 when that read
     * fails, and 0 matches none of the MNC constants.
     */
    private int simMnc = 0;

    /**
     * Kept by loadDeviceProps; it is null before that call or after clearConfiguration, which
     * makes getMcc and getMnc return 0 and makes getScreenSize and isLandscape fall back to their
     * defaults.
     */
    private Configuration configuration;
    private boolean airplaneModeOn;
    private String imsi;

    private static final boolean DEBUG = false;

    private static String TAG = "AndroidDeviceProps";
    private static final String NEWLINE = "\n";

	/**
	 * Each key starts with a newline, so a match needs the key at the start of a line; a key on
	 * the file's very first line is therefore reported as NotFound.
	 */
	private static final String MANUFACTURER_PROP = NEWLINE + "ro.product.manufacturer=";
	/**
	 * These parsed values are static, so they are shared by all instances; "N/A" remains when
	 * loadDeviceProps has not run or could not open the file.
	 */
	private static String manufacturer = "N/A";

	private static final String MODEL_PROP = NEWLINE + "ro.product.model=";
	private static String model = "N/A";

    private static final String VERSION_RELEASE_PROP = NEWLINE + "ro.build.version.release=";
    private static String androidVersion = "N/A";

    private static String cachedValue;

    /**
     * Result of getOperator; UNKNOWN covers any country code other than 260 and any network code
     * that matches none of the MNC constants.
     */
    public enum Operator {
        UNKNOWN,
        PLUS,
        T_MOBILE,
        ORANGE,
        PLAY
    }

    private enum SimState {
        SIM_STATE_UNKNOWN,
        SIM_STATE_ABSENT,
        SIM_STATE_PIN_REQUIRED,
        SIM_STATE_PUK_REQUIRED,
        SIM_STATE_NETWORK_LOCKED,
        SIM_STATE_READY
    }

	/**
	 * This method will try to load the device properties from /system/build.prop
	 *
	 * @param context The context.
	 */
	public void loadDeviceProps(Context context)
	{
        // A failure here leaves configuration as it was, so the MCC/MNC based checks keep their
        // earlier results.
        try {
            this.configuration = context.getResources().getConfiguration();
        } catch (Exception e) {
        }

        try {
            File build = new File("/system/build.prop");
            FileInputStream fis;
            byte buff[];

            // Read the file into a byte[].
            fis = new FileInputStream(build);
            // The buffer is sized to the reported file length, and the loop keeps reading because
            // one read call may return fewer bytes; it stops early at end of stream.
            buff = new byte[(int) build.length()];
            int read = fis.read(buff);
            while (read < build.length()) {
                int n = fis.read(buff, read, (int) build.length() - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            fis.close();

            // Decoded with the platform default charset.
            String buildFile = new String(buff);

            // Find the android version.
            try {
                int index = buildFile.indexOf(VERSION_RELEASE_PROP);
                if (index >= 0) {
                    // The value runs up to the next newline; if the property is the last line with
                    // no trailing newline, end is -1, substring throws and the value becomes
                    // NotParsed.
                    int end = buildFile.indexOf(NEWLINE, index + VERSION_RELEASE_PROP.length());
                    int start = index + VERSION_RELEASE_PROP.length();
                    androidVersion = buildFile.substring(start, end);
                } else {
                    androidVersion = "NotFound";
                }
            } catch (Exception e) {
                androidVersion = "NotParsed";
            }

            // Find the manufacturer.
            try {
                int index = buildFile.indexOf(MANUFACTURER_PROP);
                if (index >= 0) {
                    int end = buildFile.indexOf(NEWLINE, index + MANUFACTURER_PROP.length());
                    int start = index + MANUFACTURER_PROP.length();
                    manufacturer = buildFile.substring(start, end);
                } else {
                    manufacturer = "NotFound";
                }
            } catch (Exception e) {
                manufacturer = "NotParsed";
            }

            // Find the model.
            try {
                int index = buildFile.indexOf(MODEL_PROP);
                if (index >= 0) {
                    // Example: a line ro.product.model=ABC followed by a newline gives start just
                    // after the "=" and end at that newline, so model becomes ABC.
                    int end = buildFile.indexOf(NEWLINE, index + MODEL_PROP.length());
                    int start = index + MODEL_PROP.length();
                    model = buildFile.substring(start, end);
                } else {
                    model = "NotFound";
                }
            } catch (Exception e) {
                model = "NotParsed";
            }
        } catch (Exception e) {
        }

        // Runs even when build.prop could not be read, because that failure is caught above; the
        // airplane, SIM and phone number steps need only the context.
        airplaneModeOn = isAirplaneMode(context);

        loadSimInfo(context);
        loadPhoneNumber(context);
	}

	/**
	 * Get the manufacturer as reported in the device properties file.
	 *
	 * @return The manufacturer.
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * Get the model as reported in the device properties file.
	 *
	 * @return The model.
	 */
	public String getModel() {
		return model;
	}

    /**
	 * Get the android version as reported in the device properties file.
	 *
	 * @return The android version.
	 */
	public String getAndroidVersion() {
		return androidVersion;
	}

    /**
     * Afterwards getMcc and getMnc return 0, so getOperator gives UNKNOWN and every isX operator
     * check is false until loadDeviceProps runs again.
     */
    public void clearConfiguration() {
        this.configuration = null;
    }

    /**
     * Maps the masked screen layout size onto the SCREEN_ constants; normal, undefined or any
     * other size stays SCREEN_NORMAL, as does a null configuration, whose NullPointerException is
     * caught.
     */
    public int getScreenSize() {
        int fdResult = SCREEN_NORMAL;
        try {
            switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    fdResult = SCREEN_SMALL;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    fdResult = SCREEN_LARGE;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    fdResult = SCREEN_XLARGE;
                    break;
            }
        } catch (Exception e) {
        }
        return fdResult;
    }

    public boolean isAirplaneModeOn() {
        return this.airplaneModeOn;
    }

    /**
     * From API 13 the size comes from Display.getSize and older releases use getWidth; the
     * annotation only tells lint that the newer call is guarded by the version check.
     */
    @TargetApi(13)
    public int getScreenWidth(WindowManager manager) {
        int width;
        if (isSdkAtLeastHoneycombMr2()) {
            Point size = new Point();
            manager.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            width = manager.getDefaultDisplay().getWidth();
        }
        return width;
    }

    /**
     * Same API split as getScreenWidth, returning the vertical extent.
     */
    @TargetApi(13)
    public int getScreenHeight(WindowManager manager) {
        int height;
        if (isSdkAtLeastHoneycombMr2()) {
            Point size = new Point();
            manager.getDefaultDisplay().getSize(size);
            height = size.y;
        } else {
            height = manager.getDefaultDisplay().getHeight();
        }
        return height;
    }

    /**
     * False when no configuration is held, so a cleared instance never reports landscape.
     */
    public boolean isLandscape() {
        return this.configuration != null
                && this.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public String getAppDataDir() {
        return appDataDir;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Prefers a .muzo folder under the external files directory and falls back to the fixed base
     * path when that directory is unavailable; DOWNLOAD is then created under whichever base was
     * chosen. Any exception leaves both fields as they were, null on a first call.
     */
    public void initDirectories(Context context) {
        try {
            String base = "/sdcard/.muzo/";
            File sdCard = getExternalStorageDir(context);
            if (sdCard != null) {
                try {
                    File appDataDir = new File(sdCard.getAbsolutePath() + "/.muzo/");
                    if (!appDataDir.exists()) {
                        appDataDir.mkdirs();
                        base = appDataDir.getAbsolutePath();
                    } else {
                        base = appDataDir.getAbsolutePath();
                    }
                } catch (Exception e) {
                }
            }
            // Normalizing through File drops the trailing slash of the fallback path.
            this.appDataDir = new File(base).getAbsolutePath();

            File downloadDir = new File(base, "DOWNLOAD");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            this.downloadDir = downloadDir.getAbsolutePath();
        } catch (Exception e) {
        }
    }

    /**
     * Get the external storage directory (sd card)
     *
     * @param context A context.
     * @return The external storage directory.
     */
    public static File getExternalStorageDir(Context context) {
        final String DIR = ".muzo";
        File result = null;
        // Returns null unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Method method = null;

            // looked up by name through reflection
            for (Method m : context.getClass().getMethods()) {
                if (m.getName().equals(EXTERNAL_FILES_DIR_METHOD)) {
                    method = m;
                    break;
                }
            }

            try {
                result = method == null ? null : (File) method.invoke(context, DIR);
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Get the device id, using the TelephonyManager (run on the spot, no caching)
     *
     * @param context A context
     * @return The device id.
     */
    public static String getDeviceId2(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    private static void cacheBuildProps() {
        File build = new File("/system/build.prop");

        String buildFile = "";
        try {
            FileInputStream fis = new FileInputStream(build);
            byte buff[] = new byte[(int) build.length()];
            int read = fis.read(buff);
            while (read < build.length()) {
                int n = fis.read(buff, read, (int) build.length() - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            fis.close();
            buildFile = new String(buff);
        } catch (Throwable t) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        // Find the android version.
        try {
            int index = buildFile.indexOf(VERSION_RELEASE_PROP);
            if (index >= 0) {
                int end = buildFile.indexOf(NEWLINE, index + VERSION_RELEASE_PROP.length());
                int start = index;
                buf.append(buildFile.substring(start, end));
            }
        } catch (Exception e) {
        }

        // Find the manufacturer.
        try {
            int index = buildFile.indexOf(MANUFACTURER_PROP);
            if (index >= 0) {
                int end = buildFile.indexOf(NEWLINE, index + MANUFACTURER_PROP.length());
                int start = index;
                buf.append(buildFile.substring(start, end));
            }
        } catch (Exception e) {
        }

        // Find the model.
        try {
            int index = buildFile.indexOf(MODEL_PROP);
            if (index >= 0) {
                int end = buildFile.indexOf(NEWLINE, index + MODEL_PROP.length());
                int start = index;
                buf.append(buildFile.substring(start, end));
            }
        } catch (Exception e) {
        }

        buildPropCache = buf.toString();
    }

    private static String buildPropCache;

    public static String getBuildProps() {
        if (buildPropCache == null) {
            cacheBuildProps();
        }
        return "noDataAvailable";
    }

    /**
     * Reads the whole text file in 1024-character chunks until read returns -1; an IOException
     * propagates to the caller.
     */
    private static String readFile(String fileName) throws IOException {

        StringBuffer fileData = new StringBuffer(1000);

        BufferedReader reader = new BufferedReader(new FileReader(fileName));

        char[] buf = new char[1024];
        int readCount = reader.read(buf);
        while (readCount != -1) {
            fileData.append(String.valueOf(buf, 0, readCount));
            readCount = reader.read(buf);
        }
        reader.close();

        return fileData.toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the text of /proc/cpuinfo from the last "Serial", or failing that the last "serial",
     * to the end of the file, label included. It returns the fallback message when no match is
     * found after the file's first character, and null when the file cannot be read.
     */
    public static String getCpuSerial() {
        String cpuSerial = null;
        try {
            String cpuInfo = readFile("/proc/cpuinfo");
            cpuSerial = "couldn't read serial";
            int indexSerial = cpuInfo.lastIndexOf("Serial");
            if (indexSerial < 0) {
                indexSerial = cpuInfo.lastIndexOf("serial");
            }

            if (indexSerial > 0) {
                cpuSerial = cpuInfo.substring(indexSerial);
            }
        } catch (IOException e) {
            cpuSerial = null;
        }
        return cpuSerial;
    }

    /**
     * Each version gate compares the running SDK level with the named platform constant and is
     * true on that release and any newer one.
     */
    public static boolean isSdkAtLeastFroyo() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }

    public static boolean isSdkAtLeastGingerbread() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isSdkAtLeastIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isSdkAtLeastHoneycomb() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isSdkAtLeastHoneycombMr1() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean isSdkAtLeastHoneycombMr2() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean isSdkAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Fills simMnc and imsi from the TelephonyManager.
     */
    public void loadSimInfo(Context context) {
        TelephonyManager tMgr = null;
        isAirplaneMode(context);
        try {
            tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                int state = tMgr.getSimState();
                // getSimOperator returns the MCC followed by the MNC, so everything after the
                // first three digits is the MNC: 26006 gives "06", parsed as 6. An empty or
                // non-numeric string throws, which is caught and leaves simMnc unchanged.
                String sMnc = tMgr.getSimOperator().substring(3);
                simMnc = Integer.parseInt(sMnc);
            }
        } catch (Exception e) {
        }
        String imsi;
        if (tMgr == null) {
            imsi = "NULL";
        } else {
            String tmpImsi = tMgr.getSubscriberId();
            // Concatenation turns a null subscriber id into the text "null", which the
            // case-insensitive NULL check below matches; an empty id is set to NULL on the next
            // line.
            imsi = "" + tmpImsi;
        }
        if (imsi.length() == 0) imsi = "NULL";

        // A six-character subscriber id is re-read from the ril.IMSI system property
        if (!imsi.equalsIgnoreCase("NULL") && imsi.length() == 6) {
            Process imsiProcess = null;
            BufferedReader reader = null;
            try {
                try {
                    String propId = "getprop ril.IMSI";
                    // Only the first line of the command output is used; if there is no output,
                    // readLine returns null and imsi ends up null, while an IOException keeps the
                    // six-character value.
                    imsiProcess = Runtime.getRuntime().exec(propId);
                    InputStreamReader i1 = new InputStreamReader(
                            imsiProcess.getInputStream());
                    reader = new BufferedReader(i1);
                    String s1 = reader.readLine();
                    imsi = s1;
                } catch (IOException ioException) {
                }

                imsiProcess.destroy();
            } catch (Exception exception) {
            }
        }

        this.imsi = imsi;
    }

    /**
     * True when the configuration country code is 260 and either the network code or the SIM code
     * is one of this operator's MNCs. Because both codes are checked, two of these predicates can
     * be true at once when the codes disagree, unlike getOperator.
     */
    public boolean isPlus() {
        return (this.getMcc() == 260 && (this.getMnc() == PLUS_MNC_1
                || this.simMnc == PLUS_MNC_1));
    }

    public boolean isPlay() {
        return (this.getMcc() == 260 && (this.getMnc() == PLAY_MNC_6 || this.getMnc() == PLAY_MNC_98
                || this.simMnc == PLAY_MNC_6 || this.simMnc == PLAY_MNC_98));
    }

    public boolean isTMobile() {
        return (this.getMcc() == 260 && (this.getMnc() == T_MOBILE_MNC_2 || this.getMnc() == T_MOBILE_MNC_34
                || this.simMnc == T_MOBILE_MNC_2 || this.simMnc == T_MOBILE_MNC_34));
    }

    public boolean isOrange() {
        return (this.getMcc() == 260 && (this.getMnc() == ORANGE_MNC_3 || this.getMnc() == ORANGE_MNC_5
                || this.simMnc == ORANGE_MNC_3 || this.simMnc == ORANGE_MNC_5));
    }

    /**
     * The configuration's network code decides first, and the SIM code is consulted only when that
     * code matches no constant. Example: MCC 260, network MNC 0 and SIM MNC 98 give the same
     * Operator as MNC 6. Any other country code, including 0 from a missing configuration, gives
     * UNKNOWN.
     */
    public Operator getOperator() {
        if (this.getMcc() == 260) {
            switch (this.getMnc()) {
                case PLUS_MNC_1: {
                    return Operator.PLUS;
                }
                case T_MOBILE_MNC_2:
                case T_MOBILE_MNC_34: {
                    return Operator.T_MOBILE;
                }
                case ORANGE_MNC_3:
                case ORANGE_MNC_5: {
                    return Operator.ORANGE;
                }
                case PLAY_MNC_6:
                case PLAY_MNC_98: {
                    return Operator.PLAY;
                }
                default: {
                    switch (this.simMnc) {
                        case PLUS_MNC_1: {
                            return Operator.PLUS;
                        }
                        case T_MOBILE_MNC_2:
                        case T_MOBILE_MNC_34: {
                            return Operator.T_MOBILE;
                        }
                        case ORANGE_MNC_3:
                        case ORANGE_MNC_5: {
                            return Operator.ORANGE;
                        }
                        case PLAY_MNC_6:
                        case PLAY_MNC_98: {
                            return Operator.PLAY;
                        }
                    }
                }
            }
        }
        return Operator.UNKNOWN;
    }

    public boolean hasOperator() {
        return !Operator.UNKNOWN.equals(getOperator());
    }

    /**
     * Settings.Global holds the flag from API 17, and earlier releases keep it in Settings.System;
     * a missing setting reads as 0, so the result is false.
     */
    public static boolean isAirplaneMode(Context context) {
        boolean result;
        if (Build.VERSION.SDK_INT < 17) {
            result = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            result = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return result;
    }

    public int getMcc() {
        return this.configuration == null ? 0 : this.configuration.mcc;
    }

    public int getMnc() {
        return this.configuration == null ? 0 : this.configuration.mnc;
    }

    public String getImsi() {
        return this.imsi;
    }

    /**
     * Re-adds the 48 prefix to the stored value: a leading "+" is dropped, a value already
     * starting with 48 is kept, and anything else gets 48 prepended. Example: line number
     * +48123456789 is stored as 123456789 by loadPhoneNumber and returned here as 48123456789. A
     * null, empty or "null" value, or any exception, gives NULL.
     */
    public static String getNormalizedPhoneNumber() {
        String result = null;
        try {
            result = getPhoneNumber();
            if (!"null".equalsIgnoreCase(result) && result != null
                    && (result == null || result.length() != 0)) {
                if (result.charAt(0) == '+') {
                    result = result.substring(1);
                } else if (result.charAt(0) == '4' && result.charAt(1) == '8') {
                } else {
                    result = "48" + result;
                }
            } else {
                result = "NULL";
            }
        } catch (Throwable throwable) {
            result = "NULL";
        }
        return result;
    }

    /**
     * Stores the line number without a leading "+" and then without a leading 48, so
     * getNormalizedPhoneNumber can prepend 48 the same way every time. A null line number becomes
     * the text "null" through the concatenation, which the normalizer later turns into NULL; blank
     * numbers become NULL here.
     */
    public void loadPhoneNumber(Context context) {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String telephone;
        if (tMgr == null) {
            telephone = "NULL";
        } else {
            telephone = tMgr.getLine1Number();
            telephone = telephone + "";
        }
        if (telephone == null ||
                telephone != null
                        && telephone.trim().length() == 0) {
            telephone = "NULL";
        }
        phoneNumber = telephone;
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }
        if (phoneNumber.startsWith("48")) {
            phoneNumber = phoneNumber.substring(2);
        }
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Values returned by getScreenSize, ordered from the smallest layout to the largest.
     */
    public static final int SCREEN_SMALL = 0;
    public static final int SCREEN_NORMAL = 1;
    public static final int SCREEN_LARGE = 2;
    public static final int SCREEN_XLARGE = 3;
}
