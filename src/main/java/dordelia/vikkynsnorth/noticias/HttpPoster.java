/*
 * Sends a form-encoded POST and returns the reply as text, folding every failure into "" so
 * callers need only check the result. The fields are joined in HashMap iteration order and sent as
 * UTF-8, and the body is read only on HTTP 200.
 */
package dordelia.vikkynsnorth.noticias;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the app's backend.
 */
public class HttpPoster {

    /** Posts the fields form-encoded and returns the response body, "" on any failure. */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder form = new StringBuilder();
            // Builds key=value pairs joined by '&', with both sides URL-encoded; for example, a
            // value "a b" is sent as a+b.
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
            // Both limits are 15 s, so a silent backend fails after at most about 15 s to connect
            // and 15 s per read instead of holding the background task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 gives "", the same result as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets '\n' back, and CRLF replies
                    // come out as LF.
                    response.append(line).append('\n');
                }
            }
            return response.toString();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
