/*
 * Makes one blocking HTTP call to the service and reports the outcome through a two-method
 * callback. Each request calls exactly one of the two methods.
 */
package sellatra.moviedownloader.prefs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import sellatra.moviedownloader.AppConfig;

/**
 * Calls AppConfig.serviceUrl + "/" + path on the calling thread. A 2xx answer goes to onSuccess;
 * any other code, or a failed connection (code 0), goes to onFailure.
 */
public class ApiClient {

    public interface ResponseCallback {
        void onSuccess(int statusCode, String body);

        void onFailure(int statusCode, String body);
    }

    public static void request(String params, String path, boolean post, ResponseCallback callback) {
        int code = 0;
        String body = "";
        try {
            // Any exception from here on is caught below and reported to onFailure with
            // e.toString() as the body. This includes a null params on a POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serviceUrl + "/" + path).openConnection();
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null.
            // Codes 300 to 399 are read normally but still end in onFailure.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                // The \\A delimiter makes the whole stream a single token, so next() returns the
                // full body, and an empty stream leaves body empty.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
        } catch (Exception e) {
            // code is still 0 if the failure came before any response, or the real status if
            // reading the body failed.
            callback.onFailure(code, e.toString());
            return;
        }
        if (code >= 200 && code < 300) {
            callback.onSuccess(code, body);
        } else {
            callback.onFailure(code, body);
        }
    }
}
