/*
 * Turns a raw API reply into a result according to its form. An XML reply yields the contents of
 * its text element, and an HTML page is read as an authorisation failure that always ends in an
 * exception. An empty reply yields a localized notice, so callers get a message string or an
 * exception, never the raw body.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.types.AuthorisationException;
import ua.cv.westward.dvoffline.types.IPLockException;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.utils.Utils;

public class ApiResponse {

    private static final String XML_FEED_HEADER = "<?xml";

    private static final String HTML_AUTH_MSG = "Ошибка авторизации";
    private static final String HTML_AUTH_TITLE_ID = "title";
    private static final String HTML_AUTH_MESSAGE_ID = "message";
    private static final String HTML_IP_LOCK_MSG = "Вы включили блокировку";

    public static String parse(Context context, String response) throws IOException {
        if (!Utils.isEmpty(response)) {
            // The check is case-sensitive and the declaration must open the reply, so leading
            // whitespace sends the reply down the HTML path.
            if (response.startsWith(XML_FEED_HEADER)) {
                return parseXMLResponse(context, response);
            } else {
                // This call returns only by throwing, so the line below is reached only when the
                // reply counts as empty.
                parseHTMLResponse(context, response);
            }
        }
        return context.getString(R.string.msg_empty_response);
    }

    private static String parseXMLResponse(Context context, String response) {
        final String openTag = "<text>";
        final String closeTag = "</text>";

        // Only the first open tag and the first close tag count: a reply holding <text>Done</text>
        // yields Done, and a reply missing either tag yields the unknown-response notice.
        int start = response.indexOf(openTag);
        int end = response.indexOf(closeTag);

        if (start != -1 && end != -1) {
            return response.substring(start + openTag.length(), end);
        }

        return context.getString(R.string.msg_unknown_response);
    }

    private static void parseHTMLResponse(Context context, String response) throws IOException {
        Document doc = Jsoup.parse(response);
        Element title = doc.getElementById(HTML_AUTH_TITLE_ID);

        if (title == null || !title.text().contains(HTML_AUTH_MSG)) {
            throw new InvalidFeedException("Unknown html response: " + response);
        }

        String msg;
        Element messageElement = doc.getElementById(HTML_AUTH_MESSAGE_ID);

        if (messageElement != null) {
            msg = messageElement.html();
        } else {
            msg = context.getString(R.string.msg_bad_auth_message);
        }

        // Both branches throw; the IP lock marker is looked for in the message body, not in the
        // title.
        if (msg.contains(HTML_IP_LOCK_MSG)) {
            throw new IPLockException(msg);
        } else {
            throw new AuthorisationException(msg);
        }
    }

}
