/*
 * Downloads one folder's message list and parses it with SAX into MailMessage objects.
 * getMessagesFeed records the folder and streams the reply as windows-1251 into Xml.parse, with
 * this object as the handler. It then returns the list the callbacks filled. The callbacks keep
 * their state in fields, so calls on one instance must not overlap.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.types.XmlFeedValues;

public class MessagesFeedHelper extends DefaultHandler {

    private static final String TAG_MESSAGE = "message";

    private final HttpHelper mHttpHelper;
    private MessagesFeed mFeed;
    /**
     * Replaced at each startDocument, so a list already returned is not touched by the next call.
     */
    private List<MailMessage> mList;
    private boolean mValidFeed;

    public MessagesFeedHelper(Context context) {
        mHttpHelper = HttpHelper.getInstance(context);
    }

    public List<MailMessage> getMessagesFeed(MessagesFeed feed) throws IOException, InvalidFeedException {
        mFeed = feed;
        HttpURLConnection connection = null;

        try {
            connection = mHttpHelper.openConnection(feed.getUrl(), true);
            InputStream in = null;
            Reader reader = null;
            try {
                in = connection.getInputStream();
                reader = new InputStreamReader(in, "windows-1251");
                Xml.parse(reader, this);
            } catch (SAXException e) {
                // Handler errors, including wrapped InvalidFeedException messages from
                // startElement, arrive here and are reported with the folder name.
                throw new InvalidFeedException("Messages list for " + mFeed.name() + " folder\n" + "XML parser: " + e.getMessage());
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

        return mList;
    }

    @Override
    public void startDocument() throws SAXException {
        // Reset for every parse so one instance can serve each folder in turn.
        mList = new ArrayList<MailMessage>();
        mValidFeed = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!mValidFeed) {
            // The first element must be named after the folder constant; for example, the inbox
            // feed must open with an inbox element.
            if (localName.equals(mFeed.name())) {
                mValidFeed = true;
            } else {
                throw new SAXException("incorrect feed name, expected " + mFeed.name());
            }
        }
        if (localName.equals(TAG_MESSAGE)) {
            final XmlFeedValues values = new XmlFeedValues();
            final int cnt = attributes.getLength();
            for (int i = 0; i < cnt; ++i) {
                // All attributes are copied by local name; the MailMessage constructor receives
                // them all and may reject them with InvalidFeedException.
                values.put(attributes.getLocalName(i), attributes.getValue(i));
            }
            try {
                MailMessage msg = new MailMessage(mFeed, values);
                mList.add(msg);
            } catch (InvalidFeedException e) {
                // Handler methods may throw only SAXException, so the feed error is wrapped here
                // and turned back into an InvalidFeedException by getMessagesFeed.
                throw new SAXException(e.getMessage());
            }
        }
    }
}
