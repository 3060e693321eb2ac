/*
 * Streams an XML feed over HTTP into a SAX handler supplied by the caller, so the handler does all
 * the work while parsing runs. Configuration calls return the loader and must come before load. A
 * reply that is not well-formed XML goes through ApiResponse, so the caller gets the server's
 * message as an InvalidFeedException or the authorisation exception that ApiResponse throws.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.types.InvalidFeedException;

public class BaseXmlLoader {

    private final Context mContext;
    private final DefaultHandler mHandler;
    private String mEncoding = "UTF-8";
    /**
     * Prefix for SAX error messages: a tag of Feed and an error text of X become Feed (X).
     */
    private String mTag = getClass().getSimpleName();

    public BaseXmlLoader(Context appContext, DefaultHandler handler) {
        mContext = appContext;
        mHandler = handler;
    }

    public BaseXmlLoader setEncoding(String encoding) {
        mEncoding = encoding;
        return this;
    }

    public BaseXmlLoader setTag(String tag) {
        mTag = tag;
        return this;
    }

    public void load(String url) throws IOException {
        if (mHandler == null) {
            throw new IllegalStateException("XML parser's handler is not defined");
        }

        HttpURLConnection connection = null;

        try {
            HttpHelper httpHelper = HttpHelper.getInstance(mContext);
            connection = httpHelper.openConnection(url, true);

            Reader isReader = null;

            try {
                InputStream is = connection.getInputStream();
                // Decodes with the configured charset, which is UTF-8 unless setEncoding changed
                // it.
                isReader = new InputStreamReader(is, mEncoding);
                Xml.parse(isReader, mHandler);
            } catch (SAXParseException e) {
                // Not an XML feed: fetch the response again and report the server's message
                String message = ApiResponse.parse(mContext, httpHelper.getString(url));
                throw new InvalidFeedException(message);
            } catch (SAXException e) {
                throw new InvalidFeedException(
                        new StringBuilder(mTag)
                                .append(" (").append(e.getMessage()).append(')').toString()
                );
            } finally {
                // The reader is closed before the outer finally disconnects the connection, on
                // both success and failure.
                if (isReader != null) {
                    isReader.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
