/*
 * Static helpers for file names and storage. They trim whitespace, strip a fixed set of characters
 * from names, work out an extension or MIME type from a URL or name, and find writable storage
 * volumes. Volumes are found by running the `mount` command and filtering its output line by line.
 * The methods keep no state between calls.
 */
package sellatra.moviedownloader;

import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FileUtils {

    public static ArrayList<String> fileNames = new ArrayList<String>();

    public static ArrayList<String> folderNames = new ArrayList<String>();

    public static ArrayList<String> mimeTypes = new ArrayList<String>();

    public static ArrayList<String> hiddenNames = new ArrayList<String>();

    public static ArrayList<String> downloadExtensions = new ArrayList<String>();

    public static ArrayList<String> blockedNames = new ArrayList<String>();


    /**
     * Skips Character.isWhitespace characters from the front. An empty or all-whitespace string
     * gives "".
     */
    public static String trimLeading(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Checks whether the device has external, readable storage. Will return 'false' if there exists no media.
     * @return Whether the data source is valid.
     */
    static public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Walks back from the last character. For an all-whitespace string i ends at -1, so
     * substring(0, 0) gives "".
     */
    public static String trimTrailing(String s){
        int i = s.length()-1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0,i+1);
    }

    /**
     * The primary external storage directory always comes first. Each `mount` line that mentions
     * vold, a listed filesystem and "rw", and does not mention asec, adds its tokens that start
     * with "/" and do not contain vold. For example, "/dev/block/vold/179:1 /storage/sdcard1 vfat
     * rw,..." adds /storage/sdcard1. Paths already in the list are skipped. If the command fails,
     * out stays "" and only the primary directory is returned.
     */
    public static ArrayList<File> listStorageVolumes(){
        ArrayList<File> files = new ArrayList<File>();

        String out = "";
        files.add(Environment.getExternalStorageDirectory());

        try {
            Process proc = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // The output is read only after the process has exited.
            proc.waitFor();
            byte[] buffer = new byte[1024];
            InputStream in = proc.getInputStream();

            int count;
            while ( (count = in.read(buffer)) != -1 ) {
                // Each chunk is decoded with the platform default charset and appended to the
                // whole output.
                String s = new String(buffer, 0, count);
                out += s;
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (String str: out.split("\n")) {
            if (!str.toLowerCase(Locale.US).contains("asec") && str.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                for (String st: str.split(" ")) {
                    if (st.startsWith("/") && !st.toLowerCase(Locale.US).contains("vold")) {
                        File file = new File(st);
                        if (!files.contains(file)) files.add(file);
                    }
                }
            }
        }
        Log.i("out", files.toString());
        return files;
    }

    /**
     * The extension comes from the URL through MimeTypeMap. An unknown extension gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Trims both ends, then deletes every % & ! ? = @. For example, "  a?b=1.mp4 " becomes
     * "ab1.mp4".
     */
    public static String normalizeString(String input) {
        Log.i("normalizzaStringaInizio", input);
        String output = trimLeading(input);

        output = trimTrailing(output);

        output = output.replace("%", "");
        output = output.replace("&", "");
        output = output.replace("!", "");
        output = output.replace("?", "");
        output = output.replace("=", "");
        output = output.replace("@", "");

        Log.i("normalizzaStringaFine", output);
        return output;

    }

    /**
     * The first listed extension found anywhere in the name wins, in array order, even if it is
     * not at the end. For example, "x.mp4.avi" gives ".mp4". Otherwise the result is four
     * characters from the last dot: "movie.webm" gives ".web". A name with no dot, or with fewer
     * than three characters after the last dot, throws in substring and returns "".
     */
    public static String getFileExtension(String fileName) {
        String[] arrayExtensions = new String[]{".apk", ".mp3", ".ape", ".mp4", ".avi", ".wmv", ".wav", ".asf",
                ".mpg", ".3gp", ".amr", ".ogg", ".oga", ".ogv", ".wma", ".doc", ".ppt", ".pps", ".ppx", ".xls", ".chm", ".txt", ".zip", ".rar", ".pdf", ".mkv",
                ".swf", ".flv", ".pcs", ".mov"};
        String extension;

        for (int i = 0; i < arrayExtensions.length; i++) {
            if (fileName.contains(arrayExtensions[i])) {
                extension = arrayExtensions[i];
                Log.i("getFileExtension", "Found - " + extension);
                return extension;
            }
        }

        extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf("."), fileName.lastIndexOf(".") + 4);

        } catch (StringIndexOutOfBoundsException e) {
            extension = "";
        }

        return extension;
    }
}
