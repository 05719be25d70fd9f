/*
 * Static helpers used across the router: sleeping, range-checked integer parsing, dotted IPv4
 * checks, fixed-decimal formatting, date stamps and file utilities rooted at external storage.
 * getUploadableFiles lists the directory returned by getLocalDirectory and keeps the entries that
 * a caller-supplied UploadFileValidator accepts. isUploadName can serve as that test, since it
 * matches the upload prefix and extension from AppConstants. The class keeps no state, so its
 * methods can be called in any order.
 */
package io.daldebex.router;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppHelpers
{
    /**
     * Returns false instead of throwing when the sleep is interrupted, so callers can tell that it
     * woke early.
     */
    public static boolean trySleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
            return true;

        } catch (Exception e) { return false; }
    }

    /**
     * Returns false both for text that does not parse and for a value outside the inclusive range;
     * e.g. "101" with 0..100 gives false.
     */
    public static final boolean checkInt(String percent_str, int minvalue, int maxvalue)
    {
        try
        {
            int iperc = Integer.parseInt(percent_str);
            if (iperc >= minvalue && iperc <= maxvalue)
                return true;

        } catch (Exception e) {}
        return false;
    }

    /**
     * Unlike checkInt, this lets the NumberFormatException from Integer.parseInt propagate. It
     * throws InvalidParameterException when the parsed value lies outside the inclusive range.
     */
    public static final int checkParseInt(String percent_str, int minvalue, int maxvalue) throws InvalidParameterException
    {
        int iperc = Integer.parseInt(percent_str);
        if (iperc >= minvalue && iperc <= maxvalue)
            return iperc;

        throw new InvalidParameterException("Value out of range");
    }

    public static boolean isValidV4Ip(String ipAddress)
    {
        try
        {
            // four dotted decimal parts of 0..255
            String[] parts = ipAddress.split("\\.", -1);
            // The -1 split limit keeps trailing empty parts, so "1.2.3.4." yields an empty fifth
            // part that fails the digit match. "1.2.3" passes every part check but fails the
            // length test.
            for (String part : parts)
                if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255)
                    return false;
            return parts.length == 4;
        }
        catch (Exception e) { return false; }
    }

    public static String oneDecimalString(double value)
    {
        // Locale.US forces a dot as the decimal separator whatever the device locale; e.g. 3.14159
        // gives "3.1".
        return String.format(Locale.US,"%.1f", value);
    }
    public static String twoDecimalString(double value)
    {
        return String.format(Locale.US,"%.2f", value);
    }
    public static String threeDecimalString(float value)
    {
        return String.format(Locale.US,"%.3f", value);
    }
    public static String fourDecimalString(float value)
    {
        return String.format(Locale.US,"%.4f", value);
    }

    public interface UploadFileValidator
    {
        boolean isUploadableFile(String Filename);
    }

    /**
     * Hands each entry's absolute path to the validator. Returns null, not an empty array, when
     * nothing matches or the directory cannot be listed.
     */
    public static String [] getUploadableFiles(final UploadFileValidator validator)
    {
        File dir = new File(getLocalDirectory());
        File [] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getAbsolutePath();
                return (validator.isUploadableFile(name));
            }
        });

        if (files != null && files.length > 0)
        {
            String [] result = new String[files.length];
            for (int f = 0; f < files.length; ++f)
                result[f] = files[f].getAbsolutePath();
            return result;
        }
        return null;
    }

    public static String getLocalDirectory()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Adds a trailing slash when missing, so callers can append a file name directly.
        if (!path.endsWith("/"))
            path += "/";
        return path;
    }


    public static String underScoreSimpleDate()
    {
        long date = System.currentTimeMillis();
        // Uses the default locale and time zone; underscores separate day-month-year from hours,
        // minutes and seconds so the stamp fits into file names.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HH_mm_ss");
        return sdf.format(new Date(date));
    }

    public static String simpleDate()
    {
        return simpleDate(System.currentTimeMillis());
    }

    public static String simpleDate(long date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        return sdf.format(new Date(date));
    }

    public static boolean fileExists(final String path)
    {
        File f = new File(path);
        // Directories count as absent; only an existing non-directory entry returns true.
        return (f.exists() && f.isDirectory() == false);
    }

    /**
     * Returns trimmed, non-empty lines, or null when there are none. Any read error discards the
     * lines already collected and also ends in null.
     */
    public static String[] linesFromFile(String path)
    {
        BufferedReader br = null;
        FileReader fr = null;
        List<String> lns = new ArrayList<>();

        try
        {
            fr = new FileReader(path);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                line = line.replace("\n","");
                line = line.replace("\r","");
                if (line.isEmpty())
                    continue;
                lns.add(line);
            }
        }
        catch (Exception e) {e.printStackTrace(); lns.clear();}

        // Errors while closing are ignored.
        try { br.close(); fr.close(); }
        catch (Exception e){}

        if (lns.size() > 0)
        {
            return lns.toArray(new String[0]);
        }
        else return null;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return (s == null || s.isEmpty());
    }

    /**
     * e.g. "/sdcard/Upload_1.JSON" reduces to "upload_1.json" and matches.
     */
    public static boolean isUploadName(String fname)
    {
        if (AppHelpers.isNullOrEmpty(fname)) return false;

        // Only the last path segment is compared, case-insensitively.
        int k = fname.lastIndexOf('/');
        if (k < 0)
            fname = fname.toLowerCase();
        else
            fname = fname.substring(k + 1).toLowerCase();

        return fname.startsWith(AppConstants.UPLOAD_FILE_PREFIX) &&
                fname.endsWith(AppConstants.UPLOAD_FILE_EXT);
    }

    /**
     * Returns the text after the last '/', the whole path when there is no slash, and an empty
     * string for null or empty input; e.g. "/a/b.txt" gives "b.txt".
     */
    public static String getFileNameExt(String path)
    {
        String ext = "";
        if (!AppHelpers.isNullOrEmpty(path))
        {
            int k = path.lastIndexOf('/');
            if (k < 0)
                return path;

            return path.substring(k + 1);
        }
        return ext;
    }

    /**
     * Copies in 2048-byte chunks; any existing destination file is overwritten. Try-with-resources
     * closes both streams even when a read or write throws, and the byte total is only logged.
     */
    public static void copyFile(String src, String dst) throws IOException, FileNotFoundException
    {
        byte[] buffer = new byte[2048];
        int readBytes = 0;
        int totalBytes = 0;

        try (InputStream is = new FileInputStream(new File(src));
             OutputStream os = new FileOutputStream(new File(dst)))
        {
            while ((readBytes = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, readBytes);
                totalBytes += readBytes;
            }
        }

        Log.d("FILECOPY", src + " --> " + dst + ": " + totalBytes + " bytes.");
    }

    public static final String okFail(boolean setting)
    {
        return (setting)? "OK" : "FAIL";
    }

    public static final String onOff(boolean setting)
    {
        return (setting)? "ON" : "OFF";
    }

    public static final String yesNo(boolean setting)
    {
        return (setting)? "YES" : "NO";
    }



}
