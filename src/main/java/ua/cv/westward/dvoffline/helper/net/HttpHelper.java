/*
 * Wraps HttpURLConnection behind one process-wide instance whose cookie manager is shared by every
 * request. openConnection is the common entry point: it sets timeouts, redirect following and the
 * system user agent, adds the stored cookies and, when asked, fails on any status but 200. The
 * POST methods open the connection unchecked and write the body. Then they check the status and
 * store the reply's cookies before reading it; getString and getFile check at once and store no
 * cookies. Text is windows-1251, replies are joined without line breaks, and static helpers report
 * network state.
 */
package ua.cv.westward.dvoffline.helper.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * HttpHelper class, let's remove all boilerplate for HTTP here and call it a
 * day.
 */
public class HttpHelper {

    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process.
     */
    private static HttpHelper mInstance = null;
    /**
     * Session cookies, filled from POST replies and sent with every connection opened here.
     */
    private final CookieManager mCookieManager;

    /**
     * Charset for POST bodies, multipart headers and decoding every text reply.
     */
    private static final String DATA_ENCODING = "windows-1251";

    /**
     * Both values are milliseconds, so a stalled connect or read fails after ten seconds with an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Each multipart part opens with TWO_HYPHENS + BOUNDARY + CRLF, and the body closes with the
     * same pair followed by TWO_HYPHENS.
     */
    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY = "14533641411256388721853833262";
    private static final String CRLF = "\r\n";

    /**
     * Protected so callers go through getInstance, which always passes the application context.
     */
    protected HttpHelper(Context context) {
        mCookieManager = new CookieManager(context, "dimonvideo.ru");
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances with separate cookie
     * stores.
     */
    public static synchronized HttpHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public void deleteCookies() {
        mCookieManager.deleteCookies();
    }

    /**
     * Nothing is sent unless checkResponse is true, because getResponseCode makes the request go
     * out; callers that write a body pass false and check afterwards.
     */
    public HttpURLConnection openConnection(String url, boolean checkResponse)
            throws IOException {
        URL addr = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) addr
                .openConnection();
        setDefaultProperties(connection);
        mCookieManager.setCookies(connection);
        if (checkResponse) {
            checkResponse(connection);
        }
        return connection;
    }

    public static void setDefaultProperties(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestProperty("User-Agent",
            System.getProperty("http.agent"));
        // Below Froyo, keep-alive is switched off through a system property, which affects every
        // connection in the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private static void checkResponse(HttpURLConnection connection)
            throws IOException {
        // Any status other than 200, including other 2xx codes, becomes a ConnectException such as
        // (404) Not Found; redirects have already been followed by this point.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new ConnectException(String.format(Locale.US, "(%d) %s",
                    responseCode, connection.getResponseMessage()));
        }
    }

    public String postString(String url, String data) throws IOException {
        HttpURLConnection conn = null;
        String result;
        try {
            // Encoded before connecting, so an unsupported charset fails without opening a
            // connection.
            byte[] postBody = data.getBytes(DATA_ENCODING);
            conn = openConnection(url, false);
            // Allow Inputs & Outputs
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Enable POST method
            conn.setRequestMethod("POST");
            // Names the charset so the server decodes the form with the same encoding used for
            // postBody.
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset="
                            + DATA_ENCODING);
            DataOutputStream out = new DataOutputStream(
                    conn.getOutputStream());
            BufferedReader reader = null;
            try {
                out.write(postBody);
                out.close();
                // Checked only after the body is closed, since reading the status sends the
                // request.
                checkResponse(conn);
                // Stores cookies from this reply so every later openConnection sends them.
                mCookieManager.getCookies(conn);
                InputStream is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is,
                        DATA_ENCODING), 1024);
                StringBuilder sb = new StringBuilder();
                String temp;
                // readLine drops line terminators, so a reply with lines a and b comes back as ab.
                while ((temp = reader.readLine()) != null) {
                    sb.append(temp);
                }
                result = sb.toString();
            } finally {
                if (out != null) {
                    out.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    public String postMessage(
        String url,
        Map<String, String> data,
        File file) throws IOException {
        HttpURLConnection conn = null;
        String result;

        try {
            conn = openConnection(url, false);
            // Allow Inputs & Outputs
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Enable POST method
            conn.setRequestMethod("POST");
            // Stream the body in chunks of default size
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            BufferedReader reader = null;
            try {
                // Prepare POST parameters
                for (String key: data.keySet()) {
                    byte[] postBody = prepareParameter(key, data.get(key)).
                            getBytes(DATA_ENCODING);
                    out.write(postBody);
                }
                out.flush();

                // Append file
                if (file != null) {
                    // The file always goes under the form field file1 with its own name as
                    // filename; no Content-Type line is sent for it.
                    byte[] postBody = prepareFileParameter(file.getName()).
                            getBytes(DATA_ENCODING);
                    out.write(postBody);
                    out.flush();
                    FileInputStream fis = null;
                    try {
                        // File bytes are copied raw in 1 KB blocks, not re-encoded like the text
                        // parts.
                        fis = new FileInputStream(file);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    // Ends the file content so that the closing delimiter starts on a new line. The
                    // body then ends with "...file bytes\r\n--" + BOUNDARY + "--\r\n"; a field
                    // part already ends with CRLF.
                    out.write(CRLF.getBytes());
                }
                out.flush();
                {
                    // Closing delimiter --BOUNDARY--CRLF, telling the server no more parts follow.
                    byte[] postBody = prepareFinalParameter().
                            getBytes(DATA_ENCODING);
                    out.write(postBody);
                    out.flush();
                }
                // Closed before the reply is read, as in postString: once the reply is read the
                // connection has closed the chunked stream itself, and a later flush would fail.
                out.close();
                // The status is read only after the whole body is written, since reading it
                // completes the request.
                checkResponse(conn);
                mCookieManager.getCookies(conn);
                InputStream is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is,
                        DATA_ENCODING), 1024);
                StringBuilder sb = new StringBuilder();
                String temp;
                while ((temp = reader.readLine()) != null) {
                    sb.append(temp);
                }
                result = sb.toString();
            } finally {
                if (out != null) {
                    out.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static String prepareParameter(String key, String value) {
        return TWO_HYPHENS + BOUNDARY + CRLF +
                "Content-Disposition: form-data; name=\"" + key + "\"" +
                CRLF + CRLF + value + CRLF;
    }

    private static String prepareFileParameter(String filename) {
        return TWO_HYPHENS + BOUNDARY + CRLF +
                "Content-Disposition: form-data; name=\"file1\"; filename=\"" +
                filename + "\"" + CRLF + CRLF;
    }

    private static String prepareFinalParameter() {
        StringBuilder sb = new StringBuilder();
        sb.append(TWO_HYPHENS)
            .append(BOUNDARY)
            .append(TWO_HYPHENS)
            .append(CRLF);

        return sb.toString();
    }

    /**
     * GET that fails before reading on any non-200 status; the body is decoded as windows-1251
     * through a 4 KB buffer and joined without line breaks.
     */
    public String getString(String url) throws IOException {
        String result;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, true);
            BufferedReader reader = null;
            try {
                InputStream is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is,
                        DATA_ENCODING), 4096);
                StringBuilder sb = new StringBuilder();
                String temp;
                while ((temp = reader.readLine()) != null) {
                    sb.append(temp);
                }
                result = sb.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Streams the response into file in 4 KB blocks; the file is created or truncated only after
     * the 200 check, and if the copy fails midway the part already written stays on disk.
     */
    public void getFile(String url, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            connection = openConnection(url, true);
            is = connection.getInputStream();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null both when there is no active network and when one exists but is not connected,
     * so callers need only a null check.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo == null || !netinfo.isConnected()) {
            netinfo = null;
        }
        return netinfo;
    }

    /**
     * True only for a connected active network.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo ni = getNetworkInfo(context);
        return (ni != null) && (ni.isConnected());
    }

}
