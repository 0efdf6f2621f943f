/*
 * Static helpers shared across the service: hex and Base64 conversion, MAC address formatting and
 * checks, logging to logcat and an optional Logger, device capability checks, named handler
 * threads, reading advertisement data, and choosing the current access record. Several methods
 * read the application Context through the context field, so setContext must run before them or
 * they fail with a NullPointerException. The three protocol sets are filled only by
 * loadProtocolVersions, which runs through logProtocolVersions or lazily from
 * isResourceProtocolSupported. isApduProtocolSupported reads apduProtocols without loading
 * anything, so it returns false until one of those paths has run. Access-record selection reads
 * resource and protocol schedules from AppState and compares them with the current day and time.
 */
package fi.oblenex.service.common;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;

import fi.oblenex.service.OblenexService;
import fi.oblenex.service.R;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.model.AccessRecord;
import fi.oblenex.service.model.ProtocolSchedule;
import fi.oblenex.service.model.ResourceSchedule;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataBlock;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Util {
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Weekday and month abbreviations follow the default locale when the class loads, giving text
     * like weekday, day number, month and four-digit year.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm aaa", Locale.getDefault());

    /**
     * Indexed by a nibble value 0 to 15, so toHex always produces upper-case digits.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Holds the application context once setContext has been called; until then it is null, and
     * any helper that dereferences it throws.
     */
    private static Context context = null;
    /**
     * Optional second sink: when set, each log call sends the same tag and message here after
     * writing to logcat.
     */
    private static Logger logger = null;
    /**
     * Maps a thread name to the Handler on its own HandlerThread. It is read and written only
     * inside the synchronized getNamedHandler, and the name "MAIN" is never stored here.
     */
    private static HashMap<String, Handler> handlers = new HashMap<>();
    private static Random random = new SecureRandom();
    /**
     * Created lazily by getMainHandler and then reused for the life of the process.
     */
    private static Handler mainHandler = null;

    /**
     * Null gives null here, unlike toHex, which turns a null array into the text "null". For
     * example, "AQI=" decodes to bytes 01 02 and comes back as "0102".
     */
    public static String decodeBase64ToHex(String base64) {
        if (base64 == null) {
            return null;
        }
        return toHex(decodeBase64(base64));
    }

    /**
     * Each byte is masked to 0..255, then its high nibble and low nibble pick two digits, so byte
     * -1 becomes 0xFF and then "FF". A null array returns the literal "null" so it can go straight
     * into log text.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Input that already has a colon after its first character, or that is shorter than 12
     * characters, is returned unchanged. Otherwise a colon goes between every two characters, so
     * "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
     */
    public static String formatMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        if (macAddress.indexOf(":") > 0) {
            return macAddress;
        }
        if (macAddress.length() < 12) {
            return macAddress;
        }
        String mac = macAddress.substring(0, 2);
        for (int i = 2; i < macAddress.length(); i += 2) {
            mac += ":" + macAddress.substring(i, i + 2);
        }
        return mac;
    }

    /**
     * A null or empty array gives false, following isAllBytesEqual.
     */
    public static boolean isAllZero(byte[] bytes) {
        return isAllBytesEqual((byte) 0x00, bytes);
    }

    /**
     * Synchronized so that concurrent first calls create only one Handler on the main looper.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean hasLocationPermission() {
        return (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Converts by way of bytes, for example "0102" to {1, 2} to "AQI=". When hexToBytes fails and
     * returns null, encodeBase64 passes that null through.
     */
    public static String hexToBase64(String hex) {
        if (hex == null) {
            return null;
        }
        return encodeBase64(hexToBytes(hex));
    }

    /**
     * Builds each byte as the high digit shifted left by four plus the low digit, so "abc" is
     * padded to "0abc" and gives {0x0A, 0xBC}. Any exception is logged together with the input,
     * and null is returned.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            int len = hex.length();
            // Odd-length input is treated as having a leading zero nibble, so the first byte holds
            // only one digit.
            if (len % 2 == 1) {
                hex = "0" + hex;
                len++;
            }
            byte data[] = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i + 1), 16));
            }
            return data;
        } catch (Exception e) {
            log("Util", "Bad hex string: '" + hex + "'");
            log("Util", e.getMessage(), e);
            return null;
        }
    }

    /**
     * A device with no Bluetooth adapter reports false rather than failing.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    public static boolean hasBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null);
    }

    /**
     * API 23 and later ask whether the device itself is secured; older releases fall back to
     * asking whether the keyguard is secure.
     */
    public static boolean isDeviceSecure() {
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            return keyguardManager.isDeviceSecure();
        } else {
            return keyguardManager.isKeyguardSecure();
        }
    }

    /**
     * Concatenation turns a null message into "null", and the current thread name is added to the
     * tag, so "Util" on the main thread becomes "Util,main". The message goes to logcat at error
     * level in chunks, and the Logger receives the same modified tag and message.
     */
    public static void log(String tag, String msg) {
        msg = "" + msg;
        tag += "," + Thread.currentThread().getName();
        logChunked(tag, msg);

        if (logger != null) {
            logger.log(tag, msg);
        }
    }

    /**
     * Reads the context field directly, so it needs setContext to have run first.
     */
    public static boolean isKeyguardRestricted() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * Any Throwable is caught, errors included, and gives false. Only a SUCCESS result from the
     * availability check counts as available.
     */
    public static boolean hasGooglePlayServices() {
        boolean result = false;
        try {
            GoogleApiAvailability requestor = GoogleApiAvailability.getInstance();
            int playStoreAvailable = requestor.isGooglePlayServicesAvailable(context);
            if (playStoreAvailable == ConnectionResult.SUCCESS) {
                result = true;
            } else {
                result = false;
            }
        } catch (Throwable t) {
            result = false;
        }
        return result;
    }

    /**
     * From Android P onward, LocationManager answers directly and a missing manager counts as
     * disabled. Before P, the secure LOCATION_MODE setting is read, and if the setting is absent
     * it defaults to OFF.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }
            return lm.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * A null default adapter means the device reports no NFC hardware.
     */
    public static boolean hasNfc() {
        final NfcManager manager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
        final NfcAdapter adapter = manager.getDefaultAdapter();
        return (adapter != null);
    }

    /**
     * Availability means only that obtaining a SafetyNet client did not throw; any Throwable gives
     * false.
     */
    public static boolean hasSafetyNet() {
        try {
            SafetyNet.getClient(context);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Walks the parser events of R.xml.nfcservice and logs the name attribute of each aid-filter
     * element. It returns false when the resource cannot be read or parsing throws, and the parser
     * is closed in finally on every path.
     */
    private static boolean logNfcAids() {
        XmlResourceParser xpp = null;
        try {
            log("Util", "Supported AIDs for NFC: ");
            xpp = getXmlResource(getContext(), R.xml.nfcservice);
            if (xpp == null) {
                log("Util", "ERROR: failed to read res/xml/nfcservices.xml");
                return false;
            }

            // Now parse AID list from XML.
            int i = -1;
            // i starts at -1 so the first event is examined before next() is called, and the loop
            // ends once next() reports END_DOCUMENT.
            while (i != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                if ("aid-filter".equalsIgnoreCase(name)) {
                    // First looks up the attribute by the literal qualified name with no
                    // namespace; the namespaced lookup below runs only when this finds nothing.
                    String aid = xpp.getAttributeValue(null, "android:name");

                    if (aid == null) {
                        // Fall back to the namespaced attribute lookup.
                        final String xmlns = "http://schemas.android.com/apk/res/android";
                        aid = xpp.getAttributeValue(xmlns, "name");
                    }


                    if (aid != null) {
                        log("Util", " - " + aid);
                    }
                }
                i = xpp.next();
            }

            return true;
        } catch (Exception e) {
            log("Util", e.getMessage(), e);
            return false;
        } finally {
            if (xpp != null) {
                xpp.close();
            }
        }
    }

    /**
     * Besides logging, this fills the protocol sets as a side effect. Because they are sets,
     * repeated calls add no duplicates.
     */
    public static void logProtocolVersions() {
        logNfcAids();
        loadProtocolVersions();
    }

    public static void setLogger(Logger logger) {
        Util.logger = logger;
    }

    /**
     * Reads the configuration JSON and logs both version lists. Each resource version is stored
     * whole in resourceProtocols and, up to and including its first dot, in
     * resourceProtocolPrefixes, so "2.1" adds "2.1" and "2.". APDU versions go into apduProtocols.
     * It returns false if the configuration or either array is missing, and resource versions
     * added before a missing APDU array stay in the set.
     */
    private static boolean loadProtocolVersions() {
        log("Util", "Supported resource protocol versions: ");

        JSONObject json = Util.loadConfiguration(getContext());
        if (json == null) {
            log("Util", "ERROR: Could not find configuration.json");
            return false;
        }

        // first resource protocols
        JSONArray supportedResourceVersions = json.optJSONArray("supportedResourceProtocols");
        if (supportedResourceVersions == null) {
            log("Util", "ERROR: Could not find 'supportedResourceProtocols' in oblenex_configuration.json");
            return false;
        }
        String resourceProtocolVersionString = null;
        for (int i = 0; i < supportedResourceVersions.length(); i++) {
            String resourceProtocolVersion = supportedResourceVersions.optString(i);
            if (resourceProtocolVersionString == null) {
                resourceProtocolVersionString = " - " + resourceProtocolVersion;
            } else {
                resourceProtocolVersionString += ", " + resourceProtocolVersion;
            }
            resourceProtocols.add(resourceProtocolVersion);
            // The index > 0 check means a version with no dot, or one that starts with a dot, adds
            // no prefix.
            int index = resourceProtocolVersion.indexOf(".");
            if (index > 0) {
                resourceProtocolPrefixes.add(resourceProtocolVersion.substring(0, index + 1));
            }
        }

        // Reached only when the array exists but is empty.
        if (resourceProtocolVersionString == null) {
            resourceProtocolVersionString = " - none (should not happen)";
        }
        log("Util", resourceProtocolVersionString);

        // now APDU protocols
        log("Util", "Supported APDU protocol versions: ");
        JSONArray supportedApduProtocolVersions = json.optJSONArray("supportedApduProtocols");
        if (supportedApduProtocolVersions == null) {
            log("Util", "ERROR: Could not find 'supportedApduProtocols' in oblenex_configuration.json");
            return false;
        }
        String apduProtocolVersionString = null;
        for (int i = 0; i < supportedApduProtocolVersions.length(); i++) {
            String protocolVersion = supportedApduProtocolVersions.optString(i);
            if (apduProtocolVersionString == null) {
                apduProtocolVersionString = " - " + protocolVersion;
            } else {
                apduProtocolVersionString += ", " + protocolVersion;
            }
            apduProtocols.add(protocolVersion);
        }
        if (apduProtocolVersionString == null) {
            apduProtocolVersionString = " - none (should not happen)";
        }
        log("Util", apduProtocolVersionString);

        return true;
    }

    /**
     * NO_WRAP matches the encoder below; text that is not valid Base64 makes the platform decoder
     * throw IllegalArgumentException.
     */
    public static byte[] decodeBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Runs "logcat -g" with stderr merged into stdout and returns the text between the prefix and
     * " (" on the first matching line, for example "256Kb". It returns null if no line matches or
     * reading fails, and the process is destroyed on every path.
     */
    public static String readLogBufferSize() {
        Process process = null;
        try {
            final String prefix = "main: ring buffer is ";
            process = new ProcessBuilder().command("logcat", "-g").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                if (line.startsWith(prefix)) {
                    int index = line.indexOf(" (");
                    // Requires at least one character between the prefix and " (", so an empty
                    // size is never returned.
                    if (index > prefix.length()) {
                        return line.substring(prefix.length(), index);
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
        } finally {
            // Destroying the process also closes the pipe the reader reads.
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * Returns the manifest meta-data string for key, or null when the key is absent. An app with
     * no meta-data bundle, or a context that was never set, raises a NullPointerException, which
     * is caught and logged and gives null.
     */
    public static String getMetaData(String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            log("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            log("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    /**
     * Strips the colons, parses the rest as hex, rebuilds upper-case colon-separated pairs and
     * compares the result with the input ignoring case. "a1:b2:c3" passes, "A1B2C3" fails for
     * lacking colons, and any number of pairs is accepted. A non-hex character makes
     * Character.digit return -1, which changes the rebuilt byte so the comparison fails. Null or
     * empty input throws inside the try and gives false.
     */
    public static boolean isMacAddressValid(String macAddress) {
        try {
            byte[] macAddressBytes = Util.hexToBytes(macAddress.replace(":", ""));

            String parsedMacAddress = String.format("%02X", macAddressBytes[0]);
            for (int i = 1; i < macAddressBytes.length; i++) {
                parsedMacAddress += ":" + String.format("%02X", macAddressBytes[i]);
            }

            if (macAddress.equalsIgnoreCase(parsedMacAddress)) {
                return true;
            }
        } catch (Throwable th) {
            // Failed to parse mac address
        }
        return false;
    }

    /**
     * NO_WRAP keeps the output on one line with no trailing newline.
     */
    public static String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Messages over 4000 characters are split recursively. Each cut falls at the last newline at
     * or before index 3000, and that newline is dropped; without such a newline the cut is at
     * exactly 4000. For example, 9000 characters with no newline are logged as 4000, 4000 and
     * 1000, all at error level.
     */
    private static void logChunked(String tag, String msg) {
        if (msg.length() > 4000) {
            int index = msg.lastIndexOf('\n', 3000);
            if ((index != -1) && (index <= 4000)) {
                Log.e(tag, msg.substring(0, index));
                msg = msg.substring(index + 1);
            } else {
                Log.e(tag, msg.substring(0, 4000));
                msg = msg.substring(4000);
            }
            logChunked(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    /**
     * Versions 1.3.0 through 1.6.0 are looked up under the single key "legacy", so the
     * configuration lists "legacy" rather than each of them. Any other version is looked up as it
     * stands, and null gives false.
     */
    public static boolean isApduProtocolSupported(String version) {
        log("Util", "isApduProtocolSupported: " + version);
        if (version == null) {
            return false;
        }

        String key = version;
        switch (version) {
            case "1.3.0":
            case "1.4.0":
            case "1.5.0":
            case "1.6.0":
                key = "legacy";
        }

        return (apduProtocols.contains(key));
    }

    /**
     * Only entries whose start and end times, parsed as epoch milliseconds, strictly enclose the
     * current time are considered. The first such entry with resource type 0 is returned at once.
     * Otherwise the active entries with a nonzero type go to findMatchingEntry. When nothing is
     * active, a new empty AccessRecord is returned. Non-numeric times throw NumberFormatException
     * to the caller.
     */
    public static AccessRecord selectCurrentEntry(String resourceCode, List<AccessRecord> entries) {
        AccessRecord bestMatch = new AccessRecord();
        boolean isFallback = true;

        List<AccessRecord> protocolEntries = new ArrayList<>();
        List<String> protocolEntryTypes = new ArrayList<>();

        for (AccessRecord currentEntry : entries) {
            if ((Long.parseLong(currentEntry.getEndTime()) > (new Date()).getTime()
                    && Long.parseLong(currentEntry.getStartTime()) < (new Date()).getTime())) {
                if (currentEntry.getResourceType() == 0) {
                    isFallback = false;
                    bestMatch = currentEntry;
                    break;
                } else {
                    protocolEntryTypes.add(String.valueOf(currentEntry.getResourceType()));
                    protocolEntries.add(currentEntry);
                }
            }
        }

        // protocolEntryTypes serves only this size check; its size always equals that of
        // protocolEntries.
        if (isFallback && protocolEntryTypes.size() > 0) {
            bestMatch = findMatchingEntry(resourceCode, protocolEntries);

            // Without data, fall back to the first entry that has a resource type
            if (bestMatch.getData() == null || bestMatch.getData().length == 0) {
                // Every entry in protocolEntries has a nonzero resource type, so this yields the
                // first active entry in list order.
                bestMatch = findFirstEntry(protocolEntries);
            }
        }
        return bestMatch;
    }

    public static boolean isNfcPermissionGranted() {
        return (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns the cached handler for name while its looper thread is alive. A dead thread, or a
     * check that throws, triggers an error report through the service's Debug.sendErrorReport and
     * a replacement. A new name gets a started HandlerThread of that name, cached for later calls.
     * "MAIN" always resolves to the main-looper handler and is never cached.
     */
    public static synchronized Handler getNamedHandler(String name) {
        Handler result = handlers.get(name);
        if (result != null) {
            try {
                if (!result.getLooper().getThread().isAlive()) {
                    log("Util", "Handler '" + name + "' is not alive, restarting...");
                    OblenexService.Debug.sendErrorReport("Handler restart!", true);
                    result = null;
                }
            } catch (Throwable t) {
                log("Util", t.getMessage(), t);
                log("Util", "Handler '" + name + "' is not working properly, restarting...");
                OblenexService.Debug.sendErrorReport("Handler restart!", true);
                result = null;
            }
        }

        if (result == null) {
            if ("MAIN".equals(name)) {
                return getMainHandler();
            }

            HandlerThread thread = new HandlerThread(name);
            thread.start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the Handler is never built on a null looper.
            result = new Handler(thread.getLooper());
            handlers.put(name, result);
        }

        return result;
    }

    /**
     * Null or empty arrays give false for both checks.
     */
    public static boolean isAllZeroOrFF(byte[] bytes) {
        if (isAllBytesEqual((byte) 0x00, bytes)) {
            return true;
        }
        if (isAllBytesEqual((byte) 0xFF, bytes)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the two-argument form, this logs in one call with no chunking and passes the
     * Throwable so logcat and the Logger both get the stack trace.
     */
    public static void log(String tag, String msg, Throwable tr) {
        msg = "" + msg;
        tag += "," + Thread.currentThread().getName();
        android.util.Log.e(tag, msg, tr);

        if (logger != null) {
            logger.log(tag, msg, tr);
        }
    }

    /**
     * Maps the logcat size text to kilobytes, so "1Mb" gives 1024. Unrecognised text, or a failed
     * read, gives -1.
     */
    public static int getLogBufferSize() {
        String value = readLogBufferSize();
        if (value == null) {
            return -1;
        }
        switch (value) {
            case "256Kb":
                return 256;
            case "1Mb":
                return 1024;
            case "4Mb":
                return 4096;
            case "16Mb":
                return 16384;
            case "64Kb":
                return 64;
        }
        return -1;
    }

    /**
     * Keeps the application context, which lives as long as the process, rather than the component
     * passed in. Null is ignored and the earlier value stays.
     */
    public static void setContext(Context context) {
        if (context != null) {
            Util.context = context.getApplicationContext();
        }
    }

    /**
     * Encodes to UTF-8 bytes and reads each byte back as one Latin-1 character. ASCII is
     * unchanged, but "é" (bytes C3 A9) becomes the two characters "Ã©". Null input throws.
     */
    public static String utf8ToLatin1(String utf8) {
        return new String(utf8.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /**
     * For each schedule with the same resource type, today's English weekday name is turned into
     * its Calendar number (SUNDAY 1 through SATURDAY 7). A match needs fromDay <= today <= toDay
     * and the current time strictly inside the time range. A span such as FRIDAY to MONDAY (6 to
     * 2) therefore never matches. An unknown fromDay gives -1, which leaves the start open, while
     * an unknown toDay blocks every day.
     */
    private static boolean matchesSchedule(int resourceType,
                                           List<ResourceSchedule> accessTimes) {
        String currentDay;
        boolean result = false;
        for (ResourceSchedule schedule : accessTimes) {
            if (resourceType == schedule.getResourceType()) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                currentDay = sdf.format(new Date());

                int fromDay = getDayOfWeekNumber(schedule.getFromDay());
                int toDay = getDayOfWeekNumber(schedule.getToDay());

                int currentDayNumber = getDayOfWeekNumber(currentDay);

                if (fromDay <= currentDayNumber && currentDayNumber <= toDay) {
                    if (isWithinTimeRange(schedule.getFromTime(), schedule.getToTime())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isVersionCheckIgnored() {
        return FeatureFlags.getInstance().isEnabled("resource.protocol.version.check.ignore");
    }

    /**
     * Case-insensitive. The result uses Calendar constants, so SUNDAY is 1 and SATURDAY is 7, and
     * unrecognised or null input gives -1.
     */
    public static int getDayOfWeekNumber(String currentDay) {
        if (currentDay == null) {
            return -1;
        }
        int result = -1;
        switch (currentDay.toUpperCase()) {
            case "MONDAY":
                result = Calendar.MONDAY;
                break;

            case "TUESDAY":
                result = Calendar.TUESDAY;
                break;

            case "WEDNESDAY":
                result = Calendar.WEDNESDAY;
                break;

            case "THURSDAY":
                result = Calendar.THURSDAY;
                break;

            case "FRIDAY":
                result = Calendar.FRIDAY;
                break;

            case "SATURDAY":
                result = Calendar.SATURDAY;
                break;

            case "SUNDAY":
                result = Calendar.SUNDAY;
                break;

        }

        return result;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * For each entry, isValid tests the resource schedule, hasProtocolOption tests whether any
     * protocol schedule for the entry's protocol type is dated today, and hasMatchingEntry is true
     * when such a schedule has no times or the current time lies outside them. The first entry
     * chosen is either protocol type 0 with a valid resource schedule, a type whose every schedule
     * today has a range containing now, or a type with no schedule today and a valid resource
     * schedule. For example, protocol type 2 with today's range 08:00:00 to 17:00:00 at 12:00 is
     * chosen whatever its resource schedule says.
     */
    private static AccessRecord findMatchingEntry(String resourceCode, List<AccessRecord> protocolEntries) {
        AccessRecord bestMatch = new AccessRecord();
        List<ResourceSchedule> resourceSchedule = AppState.getResourceSchedules(resourceCode);
        List<ProtocolSchedule> protocolSchedule = AppState.getProtocolSchedules(resourceCode);
        for (AccessRecord currentEntry : protocolEntries) {
            boolean isValid = matchesSchedule(currentEntry.getResourceType(), resourceSchedule);
            boolean hasProtocolOption = hasEntryForToday(currentEntry.getProtocolType(), protocolSchedule);
            boolean isProtocolAllowedToday = hasMatchingEntry(currentEntry.getProtocolType(), protocolSchedule);

            if ((currentEntry.getProtocolType() == 0 && currentEntry.getResourceType() != 0 && isValid)
                    || (hasProtocolOption && !isProtocolAllowedToday)
                    || (!hasProtocolOption && currentEntry.getResourceType() != 0 && isValid)) {
                bestMatch = currentEntry;
                break;
            }
        }
        // Without a match this is an empty AccessRecord; the caller checks its data to decide on
        // its fallback.
        return bestMatch;
    }

    /**
     * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    private static AccessRecord findFirstEntry(List<AccessRecord> protocolEntries) {
        AccessRecord bestMatch = new AccessRecord();
        for (AccessRecord currentEntry : protocolEntries) {
            if (currentEntry.getResourceType() != 0) {
                bestMatch = currentEntry;
                break;
            }
        }
        return bestMatch;
    }

    /**
     * Today is formatted as yyyy-MM-dd and compared with the schedule date as text. True when a
     * same-type schedule dated today has both times empty or null, or when the current time is not
     * strictly inside its range. A range that fails to parse counts as not containing now, so it
     * also gives true.
     */
    private static boolean hasMatchingEntry(int protocolType,
                                            List<ProtocolSchedule> accessTimes) {
        for (ProtocolSchedule schedule : accessTimes) {
            if (protocolType == schedule.getProtocolType()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String scheduleDate = schedule.getDate();
                String todayDate = format.format(new Date());
                if (scheduleDate != null && todayDate.equals(scheduleDate)) {
                    String fromTime = schedule.getFromTime();
                    String toTime = schedule.getToTime();
                    // Matches when no time range is set or the current time is outside of it
                    if (((fromTime == null || fromTime.isEmpty()) && (toTime == null || toTime.isEmpty()))
                            || !isWithinTimeRange(fromTime, toTime)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches only the protocol type and today's date as yyyy-MM-dd text; times are ignored.
     */
    private static boolean hasEntryForToday(int protocolType,
                                            List<ProtocolSchedule> accessTimes) {
        for (ProtocolSchedule schedule : accessTimes) {
            if (protocolType == schedule.getProtocolType()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String scheduleDate = schedule.getDate();
                String todayDate = format.format(new Date());

                if (scheduleDate != null && todayDate.equals(scheduleDate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Base64 (NO_WRAP) of the raw advertisement bytes. A null record gives null.
     */
    public static String scanRecordToBase64(ScanRecord scanRecord) {
        if(scanRecord == null) {
            return null;
        }
        return encodeBase64(scanRecord.getBytes());
    }

    /**
     * Uses the context passed in, not the stored one. Any exception while reading or parsing is
     * logged and gives null.
     */
    public static JSONObject loadConfiguration(Context context) {
        try {
            return readRawJson(context, R.raw.oblenex_configuration);
        } catch (Exception e) {
            log("Util", e.getMessage(), e);
        }
        return null;
    }

    private static XmlResourceParser getXmlResource(Context context, int resource) {
        return context.getResources().getXml(resource);
    }

    /**
     * Both bounds and the current time are parsed with HH:mm:ss onto the same base day, so only
     * the time of day is compared. Both ends are exclusive: from 08:00:00 to 17:00:00, 12:00:00 is
     * inside but 08:00:00 is not. A range crossing midnight, such as 22:00:00 to 06:00:00, never
     * matches. Text that does not fit the pattern gives false.
     */
    public static boolean isWithinTimeRange(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date fromDate = format.parse(from);
            Date toDate = format.parse(to);

            // Formatting and then reparsing now drops its date part, so it lines up with the
            // parsed bounds.
            Date now = format.parse(format.format(new Date()));

            return (now.after(fromDate) && now.before(toDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAllBytesEqual(byte comparison, byte[] data) {
        // Prevent accidents: Zero array length should not be equal
        if (data == null) {
            return false;
        }
        if (data.length == 0) {
            return false;
        }

        // Builds an array of the same length filled with comparison so Arrays.equals can check
        // every byte in one call.
        byte[] expected = new byte[data.length];
        Arrays.fill(expected, comparison);

        if (Arrays.equals(data, expected)) {
            return true;
        }

        return false;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        assert cm != null;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Takes the manufacturer-specific data for ID 0x0836, parses it into blocks, and maps the
     * one-byte payload of the first type-72 block to a status name. An unlisted byte gives
     * RESERVATION_STATUS_UNKNOWN and logs its unsigned value, so 0x85 logs 133. A missing record,
     * missing data, a payload of any other length, or a parse failure all give null.
     */
    public static String getReservationStatus(ScanRecord scanRecord) {
        //Get status from ScanRecord
        String currentReservationStatus = null;

        if (scanRecord == null) {
            return currentReservationStatus;
        }

        byte[] data = scanRecord.getManufacturerSpecificData(0x0836);

        if (data == null) {
            return currentReservationStatus;
        }

        try {
            List<ManufacturerDataBlock> dataBlocks = ManufacturerDataBlock.parse(data);

            for (ManufacturerDataBlock dataBlock : dataBlocks) {
                if (dataBlock.getType() == 72) {
                    byte[] payload = dataBlock.getValue();

                    if (payload.length == 1) {
                        switch (payload[0]) {
                            case 0x00:
                                currentReservationStatus = "RESERVATION_STATUS_ASSIGNED";
                                break;

                            case 0x01:
                                currentReservationStatus = "RESERVATION_STATUS_FREE";
                                break;

                            case 0x02:
                                currentReservationStatus = "RESERVATION_STATUS_BOOKED_LOCKED";
                                break;

                            case 0x03:
                                currentReservationStatus = "RESERVATION_STATUS_RELEASING";
                                break;

                            case 0x04:
                                currentReservationStatus = "RESERVATION_STATUS_EXPIRED";
                                break;

                            default:
                                currentReservationStatus = "RESERVATION_STATUS_UNKNOWN";
                                log("Util", "WARNING: Unknown reservation status: " + (payload[0] & 255));
                                break;
                        }
                    }
                    // Stops at the first type-72 block even if its payload length is not 1, so
                    // later blocks of that type are never read.
                    break;
                }
            }
        } catch (ManufacturerDataException e) {
            log("Util", e.getMessage(), e);
        }
        return currentReservationStatus;
    }

    public static boolean isScanLoggingEnabled() {
        return FeatureFlags.getInstance().isEnabled("log.bluetooth.scanning");
    }

    /**
     * Sizes the buffer from available(), reads it once, decodes the bytes as UTF-8 and parses
     * them. JSON or IO errors propagate to loadConfiguration.
     */
    private static JSONObject readRawJson(Context context, int jsonResource) throws IOException, JSONException {
        InputStream is = context.getResources().openRawResource(jsonResource);
        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String json = new String(buffer, "UTF-8");
        return new JSONObject(json);
    }

    /**
     * The feature flag bypasses every check. A failed configuration load allows regular opening
     * but lets retries continue against the empty sets. A null version is allowed for regular
     * opening and refused on retry. A retry drops the last dotted part and needs an exact match,
     * so "2.1.5" needs "2.1". A regular opening needs only the major prefix, so "2.1.5" needs
     * "2.".
     */
    public static boolean isResourceProtocolSupported(String version, boolean isRetry) {
        log("Util", "isResourceProtocolSupported: " + version + ", " + isRetry);
        if (isVersionCheckIgnored()) {
            return true;
        }

        // Loading is tried only while the set is empty, so a configuration that lists no resource
        // protocols is read again on every call.
        if (resourceProtocols.size() == 0) {
            if (!loadProtocolVersions()) { // read configuration once.
                // Without a configuration, regular opening is allowed.
                if (!isRetry) {
                    log("Util", "WARNING: configuration.json was not found, for regular opening we assume resource protocol is supported!");
                    return true;
                }
            }
        }

        if (version == null) {
            if (isRetry) {
                return false;
            } else {
                log("Util", "We are doing regular opening of the resource, but resource protocol version is unknown most likely due to retry functionality -> allowing opening (assuming version is supported");
                return true;
            }
        }

        if (isRetry) {
            // Compare the version without its last part against the configured versions.
            String prefix = version.substring(0, version.lastIndexOf("."));
            return resourceProtocols.contains(prefix);
        } else {
            // Compare the major version prefix against the configured prefixes.
            String prefix = version.substring(0, version.indexOf(".") + 1);
            // A version with no dot gives the empty prefix, which is never stored, so it is
            // refused.
            return resourceProtocolPrefixes.contains(prefix);
        }
    }

    /**
     * Only status 0 maps to a granted label. Each listed nonzero code has its own denied label,
     * and any other value falls to DENIED_06.
     */
    public static String getPermissionStatusName(int status) {

        switch (status) {
            case 0:
                return "GRANTED_01";

            case 516:
                return "DENIED_01";

            case 257:
                return "DENIED_04";

            case 262:
                return "DENIED_03";

            case 263:
                return "DENIED_02";

            case 264:
                return "DENIED_05";

            default:
                return "DENIED_06";
        }
    }

    /**
     * Full APDU version strings from the configuration, possibly including "legacy"; filled by
     * loadProtocolVersions and never cleared.
     */
    private static final Set<String> apduProtocols = new HashSet<>();
    /**
     * Full resource protocol versions from the configuration, matched exactly on retries.
     */
    private static final Set<String> resourceProtocols = new HashSet<>();
    /**
     * Resource version prefixes up to and including the first dot, such as "2.", matched on
     * regular openings.
     */
    private static final Set<String> resourceProtocolPrefixes = new HashSet<>();
}
