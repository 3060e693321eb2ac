/*
 * Fetches one private message's body and stores it as localized HTML in the mail cache directory.
 * load requests the message XML by site id and walks it with a pull parser whose events drive
 * onStartDocument, onStartTag and onEndTag. It then hands the text taken from the text element to
 * HtmlLoader under a file name built from the message type and site id. The parsed body lives in a
 * field between these steps, so one instance handles one message at a time.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ua.cv.westward.dvoffline.helper.html.HtmlLoader;
import ua.cv.westward.dvoffline.helper.html.MessageHtmlLoaderOptions;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class MessagesLoadHelper {

    private static final String PM_MESSAGE_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=6&ops=";

    private static final String TAG_FEED = "pm";
    private static final String TAG_TEXT = "text";
    private static final String TAG_EXTRA = "doptext";

    /**
     * Cache directory for mail, fixed at construction; MessagesDownloader also uses it when
     * deleting message files.
     */
    private final String mBasePath;
    private final HttpHelper mHttpHelper;
    private final HtmlLoader mHtmlLoader;
    /**
     * Body text of the last parsed message: empty when the reply had no text element, and null
     * when that element had no content.
     */
    private String mHtmlMessage;
    private boolean mValidFeed;

    /**
     * Creates the instance of this class.
     *
     * @throws IOException if SD card is not found or permissions are not correct
     */
    public MessagesLoadHelper(Context context) throws IOException {
        mHttpHelper = HttpHelper.getInstance(context);
        mHtmlLoader = new HtmlLoader(context, new MessageHtmlLoaderOptions(context));
        
        mBasePath = FileUtils.getCacheDir(context, "mail", true);
        // A null path means the directory could not be obtained, so construction fails and a
        // helper never exists without a base path.
        if (mBasePath == null) {
            throw new IOException("Can't create app directory on sdcard");
        }
    }

    /**
     * Download site message from website.
     *
     * @param message mail message to load
     * @throws java.io.IOException in the case of any network operations error.
     * @throws ua.cv.westward.dvoffline.types.InvalidFeedException
     */
    public void load(MessagesFeed feed, MailMessage message) throws IOException, InvalidFeedException {
        loadXmlFeed(feed, message);
        final StringBuilder sb = new StringBuilder(mBasePath);
        sb.append('/');
        sb.append(message.getType());
        sb.append('-');
        sb.append(message.getSiteId());
        // For a base path of /cache/mail, type 2 and site id 15, the target is /cache/mail/2-15.
        mHtmlLoader.localize(mHtmlMessage, sb.toString());
    }

    public String getBasePath() {
        return mBasePath;
    }

    private void loadXmlFeed(MessagesFeed feed, MailMessage msg) throws IOException, InvalidFeedException {
        final StringBuilder url = new StringBuilder(PM_MESSAGE_URL);
        // The site id is appended as the last query value.
        url.append(msg.getSiteId());
        HttpURLConnection connection = null;

        try {
            connection = mHttpHelper.openConnection(url.toString(), true);
            InputStream in = null;
            Reader reader = null;
            try {
                in = connection.getInputStream();
                reader = new InputStreamReader(in, "windows-1251");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(reader);
                String text = null;
                // The first event is START_DOCUMENT, which resets state left over from the
                // previous message.
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_DOCUMENT) {
                        onStartDocument();
                    } else if(eventType == XmlPullParser.START_TAG) {
                        // Cleared at every start tag so an end tag sees only text that followed
                        // the latest opening tag; an element with no content ends with null.
                        text = null;
                        onStartTag(xpp.getName());
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Trimmed, and a later text event replaces an earlier one, so only the
                        // last piece before the end tag is kept.
                        text = xpp.getText().trim();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        onEndTag(xpp.getName(), text);
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                // Only pull-parser errors are wrapped here; an InvalidFeedException from
                // onStartTag passes through unchanged.
                throw new InvalidFeedException("Folder: " + feed.name() + ", message id: " + msg.getSiteId() + "\nXML parser: " + e.getMessage());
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
    }

    ///////////////////////////////////////////////////////////////////////////
    public void onStartDocument() {
        mValidFeed = false;
        // Starts empty, so a reply lacking a text element leaves an empty body rather than the
        // previous message's text.
        mHtmlMessage = "";
    }

    public void onStartTag(String tag) throws InvalidFeedException {
        // Only the first start tag is checked; once pm has been seen, any nested tag is accepted.
        if (!mValidFeed) {
            if (TAG_FEED.equals(tag)) {
                mValidFeed = true;
            } else {
                throw new InvalidFeedException("message feed should start with '" + TAG_FEED + "' tag");
            }
        }
    }

    public void onEndTag(String tag, String text) {
        if (TAG_TEXT.equals(tag)) {
            // A second text element would replace the first.
            mHtmlMessage = text;
        } else if (TAG_EXTRA.equals(tag)) {
            // extra text is ignored
        }
    }
}
