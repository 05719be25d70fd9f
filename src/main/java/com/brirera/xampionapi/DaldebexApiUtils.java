/*
 * Static helpers for loading bytes from streams, URLs and files with a 10,000,000-byte cap,
 * parsing a firmware-update JSON list into AvailableUpdate objects, formatting MAC addresses and
 * times, fetching network time over NTP, finding the oldest file in a directory, and checking a
 * sensor ID's range. Each download method goes through Download, which closes the stream.
 * getAvailableUpdates fetches through DownLoadFromURL and hands the bytes to ParseFWInfo. The
 * methods keep no shared state.
 */
package com.brirera.xampionapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Some global (static) helper members
 *
 */
public class DaldebexApiUtils {
    /**
     * Reads the stream to its end in 1024-byte chunks and returns every byte read. The stream is
     * closed in every case, even when read throws. Once more than 10,000,000 bytes have arrived,
     * total is set to -1 as a marker and the method throws instead of returning, so a caller never
     * receives a partial file.
     */
    public static byte[] Download(InputStream is) throws Exception {
        byte[] outBytes;

        ByteArrayOutputStream targetStream = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int bytesRead = 0;
        int total = 0;

        try {
            while((bytesRead = is.read(data)) != -1) {
                targetStream.write(data, 0, bytesRead);

                total += bytesRead;

                if (total > (10 * 1000 * 1000)) {
                    total = -1;
                    break;
                }
            }
        } finally {
            is.close();
        }

        // Only the marker can make total -1, since it otherwise grows upward from zero.
        if (total == -1) {
            targetStream.close();
            throw new Exception("Too big file ( >10MB )");
        } else {
            outBytes = targetStream.toByteArray();
            targetStream.close();
        }

        return outBytes;
    }

    /**
     * Opens the URL and downloads it through Download. Any failure is logged and rethrown, so a
     * normal return always carries an array.
     */
    public static byte[] DownLoadFromURL(URL url) throws Exception {
        byte[] outBytes = null;
        try {


            InputStream in = url.openStream();
            System.out.println("Stream opened:" + in.hashCode());
            outBytes = Download(in);

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        return outBytes;
    }

    /**
     * Works like the URL overload but first builds the URL from the string, so a malformed string
     * surfaces as MalformedURLException through the same log-and-rethrow path.
     */
    public static byte[] DownLoadFromURL(String url) throws Exception {
        byte[] outBytes = null;
        try {
            URL downloadURL = new URL(url);
            InputStream in = downloadURL.openStream();
            System.out.println("Stream opened:" + in.hashCode());
            outBytes = Download(in);

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        return outBytes;
    }

    /**
     * Reads a local file through Download, so the 10,000,000-byte cap applies. A missing file
     * throws FileNotFoundException, which is logged and rethrown.
     */
    public static byte[] DownLoadFromPath(String path) throws Exception {
        byte[] outBytes = null;

        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);

            outBytes = Download(fis);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }

        return outBytes;
    }

    /**
     * Builds the URL first, so a syntax error is thrown before any network access, then downloads
     * the firmware-info JSON and parses it.
     */
    public static ArrayList<AvailableUpdate> getAvailableUpdates(String jsonurl) throws Exception {
        ArrayList<AvailableUpdate> result;

        URL url = new URL(jsonurl);

        byte[] jsfwinfo = DownLoadFromURL(url);

        if (jsfwinfo == null) {
            throw new Exception("Cannot get FWInfo from given URL");
        } else {
            result = ParseFWInfo(jsfwinfo);
        }

        return result;
    }

    public static ArrayList<AvailableUpdate> getAvailableUpdates(URL jsurl) throws Exception {
        ArrayList<AvailableUpdate> result;

        byte[] jsfwinfo = DownLoadFromURL(jsurl);

        if (jsfwinfo == null) {
            throw new Exception("Cannot get FWInfo from given URL");
        } else {
            result = ParseFWInfo(jsfwinfo);
        }

        return result;
    }

    /**
     * Decodes the bytes with the platform default charset and builds one AvailableUpdate per
     * element of the top-level fwinfo array. A JSONException, such as a missing key, stops parsing
     * and returns the entries built so far, possibly none. A non-numeric versioncode instead
     * throws NumberFormatException out of the method.
     */
    private static ArrayList<AvailableUpdate> ParseFWInfo(byte[] jsfwinfo) {
        String jsonStr = new String(jsfwinfo);
        System.out.println(jsonStr);
        ArrayList<AvailableUpdate> result = new ArrayList<AvailableUpdate>();

        JSONObject jobj;
        try {
            jobj = new JSONObject(jsonStr);

            JSONArray jarr = jobj.getJSONArray("fwinfo");
            for (int i = 0; i < jarr.length(); i++) {
                AvailableUpdate upd = new AvailableUpdate();
                JSONObject jar = jarr.getJSONObject(i);

                upd.mName = jar.getString("name");
                upd.mType = jar.getString("type");
                upd.mDescr = jar.getString("descr");
                upd.mNotes = jar.getString("notes");
                upd.mVersion = jar.getString("version");
                try {
                    // Version "2.5" gives major 2 and minor 5. Because "3" has no second part and
                    // "x.1" is not numeric, both fall back to 0.
                    String[] names = upd.mVersion.split("\\.");
                    upd.mVersionMajor = Integer.parseInt(names[0]);
                    upd.mVersionMinor = Integer.parseInt(names[1]);
                } catch (Exception ex) {
                    upd.mVersionMajor = 0;
                    upd.mVersionMinor = 0;
                }
                upd.mVersionCode = Integer.parseInt(jar.getString("versioncode"));
                try {
                    // releasedate holds seconds since the epoch as a string and is rendered as
                    // day.month.year. If it fails to parse, the exception's message is stored as
                    // the date text.
                    upd.mReleaseDate = timeFromSeconds("dd.MM.yyyy", Integer.parseInt(jar.getString("releasedate")));
                } catch (Exception ex) {
                    upd.mReleaseDate = ex.getMessage();
                }
                try {
                    // The file name is the last path segment, e.g. /fw/app_1.2.bin gives
                    // app_1.2.bin. A malformed URL leaves mUrl null and mFileName unset.
                    upd.mUrl = new URL(jar.getString("url"));
                    String file = upd.mUrl.getFile();
                    upd.mFileName = file.substring(file.lastIndexOf('/') + 1);
                } catch (MalformedURLException e) {
                    upd.mUrl = null;
                }
                upd.mMD5 = jar.getString("md5");
                upd.mDeployment = jar.getString("deployment");
                // Entries are split on commas only, so whitespace around them is kept.
                upd.mProducts = jar.getString("products").split(",");
                result.add(upd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Formats exactly six bytes as upper-case colon-separated hex, e.g. 0x0A then (byte)0xBC gives
     * "0A:BC:...". Null or any other length gives null.
     */
    public static String getMACString(byte[] mac) {
        String res;

        if ((mac != null) && (mac.length == 6)) {
            res = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2],
                    mac[3], mac[4], mac[5]);
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Multiplying by 1000L makes the product a long, so e.g. 2,000,000,000 seconds does not
     * overflow int. The result uses the default time zone.
     */
    public static final String timeFromSeconds(String pattern, int ts_seconds) throws Exception {
        Date time = new Date(ts_seconds * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(time);
    }

    /**
     * Formats epoch milliseconds down to the millisecond in the default time zone.
     */
    public static final String timeEpocMsToString(long msTime) {
        Date time = new Date(msTime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
        return sdf.format(time);
    }

    /**
     * Returns the current time in epoch milliseconds, or 0 if no host resolves or the query fails.
     * Each query waits at most 3000 ms.
     */
    public static long getNtpTime() {
        String[] ntpHosts = {
                "0.debian.pool.ntp.org",
                "1.debian.pool.ntp.org",
                "2.debian.pool.ntp.org",
                "3.debian.pool.ntp.org"
        };

        NTPUDPClient client;
        InetAddress inetAddress = null;
        TimeInfo timeInfo;
        long returnTime = 0;

        try {
            client = new NTPUDPClient();
            client.setDefaultTimeout(3000);
            // Only the first host whose name resolves is queried. A timeout there does not fall
            // back to the next host.
            for (String host : ntpHosts) {
                try {
                    inetAddress = InetAddress.getByName(host);
                } catch (Exception e) {
                    /* Do nothing */
                    continue;
                }
                break;
            }

            if (inetAddress != null) {
                System.out.println("Trying the acquire time from " + inetAddress.toString());

                try {
                    timeInfo = client.getTime(inetAddress);
                    timeInfo.computeDetails();
                    // local receive time corrected by the server's clock offset
                    returnTime = timeInfo.getReturnTime() + timeInfo.getOffset();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                client.close();
            } else {
                System.out.println("Could not find NTP host.");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return returnTime;
    }

    /**
     * Returns the absolute path of the least recently modified non-directory entry directly inside
     * dirPath. On equal times, the first one listed wins. Returns null when the path cannot be
     * listed or holds no files.
     */
    public static String getOldestFile(String dirPath) {
        String res;
        File f = new File(dirPath);
        File[] files = f.listFiles();

        // Starting bound: a file whose modification time is not below it is never chosen.
        long ts = 9990000000000L;

        if (files != null) {
            res = null;

            for (File inFile : files) {
                if (inFile.isDirectory())
                    continue;

                if (inFile.lastModified() < ts) {
                    ts = inFile.lastModified();
                    res = inFile.getAbsolutePath();
                }
            }
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Accepts IDs from Constant.SENSOR_ID_ADDITION through 86398, both inclusive.
     */
    public static boolean isValidSensorId(int sensorId) {
        if (sensorId < Constant.SENSOR_ID_ADDITION) {
            return false;
        } else if (sensorId > 86398) {
            return false;
        }

        return true;
    }
}
