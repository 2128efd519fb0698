/*
 * Sends one HTTP request to the server named in the app's manifest and parses the answer as JSON.
 * request sends a GET and post sends a POST, both through send, where a null payload means GET.
 * Any failure reaches the caller as MktoException, so callers handle a single exception type.
 */
package dorderia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Calls the SDK's server, whose address the app gives as the meta-data "dorderia.server" of its
 * manifest's application, and returns the server's JSON answer.
 */
public final class ApiClient
{
    /**
     * GETs the path from the server
     */
    public static JSONObject request(String url, Context context) throws MktoException
    {
        // A null payload is what makes send leave the method as GET and ask buildHeaders for the
        // GET headers.
        return send(url, null, context);
    }

    /**
     * POSTs the newline-joined events to the path
     */
    public static JSONObject post(String url, String payload, Context context) throws MktoException
    {
        // A null payload here would be sent as a GET, so callers must pass a non-null string.
        return send(url, payload, context);
    }

    /**
     * A failed connection, an error status or an answer that is not JSON throws MktoException.
     */
    private static JSONObject send(String path, String payload, Context context) throws MktoException
    {
        HttpURLConnection connection = null;
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all ends up here as null and is refused below, the
            // same as a missing key.
            String server = info.metaData != null ? info.metaData.getString("dorderia.server") : null;
            if (server == null || path == null)
                throw new MktoException("No server address in the manifest, or no path");

            connection = (HttpURLConnection) new URL(server + path).openConnection();
            // Both timeouts are in milliseconds. A slow connect and a slow read each fail on their
            // own limit, and either failure is wrapped below.
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            // The saved ETag goes with the GET requests only.
            for (Header header : DorderiaUtils.buildHeaders(context, payload == null))
                connection.setRequestProperty(header.getName(), header.getValue());

            if (payload != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                // Writing the body must come after all request properties are set, because headers
                // cannot be changed once the output stream is open.
                OutputStream out = connection.getOutputStream();
                out.write(payload.getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is refused before the body is read. A 304 answer to an
            // ETag GET is refused here too.
            if (status < 200 || status >= 300)
                throw new MktoException("Server answered " + status + " for " + path);

            StringBuilder answer = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops each line ending and a '\n' is appended in its place. The extra
            // whitespace does not change how the JSON parses.
            for (String line; (line = reader.readLine()) != null;)
                answer.append(line).append('\n');
            reader.close();
            return new JSONObject(answer.toString());
        }
        catch (MktoException e)
        {
            // Rethrowing keeps this method's own messages unwrapped, since the generic catch below
            // would otherwise prefix them.
            throw e;
        }
        catch (Exception e)
        {
            // The message carries the path and the cause's toString, so a malformed URL, a timeout
            // or a JSON error all remain readable in the log.
            throw new MktoException("Failed to call " + path + ": " + e);
        }
        finally
        {
            // This runs on success and on every failure once a connection was opened. When the
            // manifest check fails, no connection exists and it is skipped.
            if (connection != null)
                connection.disconnect();
        }
    }
}
