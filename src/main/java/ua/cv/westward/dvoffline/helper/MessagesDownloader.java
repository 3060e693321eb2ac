/*
 * Mirrors the site's private-message folders into the local database and message files. A sync
 * first fetches an account response and runs it through ApiResponse.parse. Then, for each folder,
 * it compares the message list from MessagesFeedHelper against the stored rows keyed by site id.
 * New messages have their bodies fetched by MessagesLoadHelper before insertion, changed ones get
 * their option bits updated in one batch, and rows gone from the site are deleted along with their
 * files. Each folder's outcome is folded into an int of FLAG_* bits that callers test.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.types.AuthorisationException;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.URLFormEncoder;

/**
 * Downloads mail messages for all folders from the website.
 */
public class MessagesDownloader {

    /**
     * Bits are OR-ed together; for example, a new unread inbox message plus a deleted one give 1 |
     * 2 = 3.
     */
    public static final int FLAG_HAVE_CHANGES   = 1;
    /**
     * Set only for inbox messages that are unread and not yet stored locally.
     */
    public static final int FLAG_NEW_UNREAD     = 2;
    /**
     * Set for inbox messages already stored and still unread on the site, so it can appear even
     * when nothing changed.
     */
    public static final int FLAG_UNREAD         = 4;

    private static final String PM_AUTH_FEED_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=36";
    private static final String PM_INFO_FEED_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=36";

    private final Context mContext;
    private final HttpHelper mHttpHelper;
    private final DBAdapter mDBAdapter;
    /**
     * Created lazily by addMessage or deleteMessage because its constructor needs the cache
     * directory and throws if it cannot be made. Syncs with nothing to add or delete never build
     * it.
     */
    private MessagesLoadHelper mMessageHelper;
    /**
     * One feed parser instance serves every folder in turn; it resets its own state at the start
     * of each document.
     */
    private final MessagesFeedHelper mMessagesListHelper;

    public MessagesDownloader(Context context) {
        mContext = context.getApplicationContext();
        mHttpHelper = HttpHelper.getInstance(mContext);
        mDBAdapter = DBAdapter.getInstance(mContext);
        mMessagesListHelper = new MessagesFeedHelper(mContext);
    }

    /**
     * Downloads main feed from the website.
     *
     * @return combination of FLAG_* bits describing the changes
     * @throws java.io.IOException in the case of any network operations error.
     * @throws ua.cv.westward.dvoffline.types.AuthorisationException
     * @throws ua.cv.westward.dvoffline.types.InvalidFeedException
     */
    public int syncMailboxes(String login, String password) throws IOException, AuthorisationException, InvalidFeedException {
        // The form fields are URL-encoded into the POST body that carries the credentials.
        final URLFormEncoder encoder = new URLFormEncoder();
        encoder.add("login_name", login);
        encoder.add("login_password", password);
        encoder.add("auth", "1");
        encoder.add("login", "submit");

        // The response must pass ApiResponse.parse before any folder is touched. Unlike the other
        // two sync methods, this one stores no mail timestamp afterwards.
        final String feed = mHttpHelper.postString(PM_AUTH_FEED_URL, encoder.toString());
        // will throw AuthorisationException in case of authentication problem
        ApiResponse.parse(mContext, feed);

        // synchronize all folders
        return synchronizeAllFeeds();
    }

    /**
     * Re-downloads all mail messages from the feed
     *
     * @return combination of FLAG_* bits describing the changes
     * @throws java.io.IOException in the case of any network operations error.
     */
    public int syncMailboxes() throws IOException {

        // Fetched without a form body; the same account check still runs before any folder is
        // synced.
        final String feed = mHttpHelper.getString(PM_INFO_FEED_URL);

        // will throw AuthorisationException in case of authentication problem
        ApiResponse.parse(mContext, feed);

        // synchronize all folders
        int rc = synchronizeAllFeeds();

        // post update timestamp
        final Preferences prefs = Preferences.getInstance(mContext);
        // Written only after every folder has synced; an exception from any folder skips it.
        prefs.setTimestamp(Preferences.Timestamp.MAIL);

        return rc;
    }

    /**
     * Re-downloads mail messages of the specified folder from the feed
     *
     * @return combination of FLAG_* bits describing the changes
     * @throws java.io.IOException in the case of any network operations error.
     */
    public int syncMailbox(String mailbox) throws IOException {

        final String response = mHttpHelper.getString(PM_INFO_FEED_URL);

        // will throw AuthorisationException in case of authentication problem
        ApiResponse.parse(mContext, response);

        // sync specified folder
        final MessagesFeed feed = MessagesFeed.valueOf(mailbox);
        // The mailbox string must be the exact name of a feed constant for valueOf to resolve it.
        // Any folder, including outbox, can be synced this way, although synchronizeAllFeeds skips
        // outbox.
        final int rc = synchronizeFeed(feed);

        // post update timestamp
        final Preferences prefs = Preferences.getInstance(mContext);
        prefs.setTimestamp(Preferences.Timestamp.MAIL);

        return rc;
    }

    /**
     * Updates mail messages of all folders except outbox
     *
     * @return combination of FLAG_* bits describing the changes
     */
    private int synchronizeAllFeeds() throws IOException, InvalidFeedException {
        int rc = 0;
        for (MessagesFeed feed : MessagesFeed.values()) {
            if (feed != MessagesFeed.outbox) {
                // Bits accumulate across folders, so one folder with changes sets
                // FLAG_HAVE_CHANGES for the whole result.
                rc |= synchronizeFeed(feed);
            }
        }
        return rc;
    }

    /**
     * Downloads site messages from the website.
     *
     * @return combination of FLAG_* bits describing the changes
     * @throws java.io.IOException in the case of any network operations error.
     * @throws ua.cv.westward.dvoffline.types.InvalidFeedException
     */
    private int synchronizeFeed(MessagesFeed feed) throws IOException, InvalidFeedException {
        int rc = 0;
        // Unread flags are reported only for the inbox; other folders yield at most
        // FLAG_HAVE_CHANGES.
        final boolean isInbox = (feed == MessagesFeed.inbox);
        // Created only if some stored message needs its options updated.
        List<SiteMessage> queueList = null;

        final List<MailMessage> siteList = mMessagesListHelper.getMessagesFeed(feed);
        // Stored messages of this folder keyed by site id. Entries are removed as the site list
        // matches them, leaving only the ones to delete.
        SparseArray<MailMessage> localMap = getLocalMap(feed);

        for (MailMessage siteMsg : siteList) {
            // With site ids {10, 11} and stored ids {11, 12}: 10 is new and added; 11 is compared
            // and removed from the map; 12 stays in the map and is deleted after the loop.
            final MailMessage localMsg = localMap.get(siteMsg.getSiteId());
            // option 1: message is unread
            final boolean unreadSiteMsg = siteMsg.getOption(SiteMessage.OPTION_UNREAD_MESSAGE);

            if (localMsg == null) {
                rc |= FLAG_HAVE_CHANGES;
                if (isInbox && unreadSiteMsg) {
                    rc |= FLAG_NEW_UNREAD;
                }
                // The body download and insertion happen inside the loop, so a failure here aborts
                // the folder sync with earlier messages already inserted.
                addMessage(feed, siteMsg);
            } else {
                if (isInbox && unreadSiteMsg) {
                    rc |= FLAG_UNREAD;
                }
                // option 8 (new) is the app's own mark, kept until the inbox is left
                siteMsg.setOption(SiteMessage.OPTION_NEW_MESSAGE, localMsg.getOption(SiteMessage.OPTION_NEW_MESSAGE));
                // After copying the new mark, any remaining difference comes from the site side;
                // equal bit sets need no write.
                if (localMsg.getOptions() != siteMsg.getOptions()) {
                    if (queueList == null) {
                        queueList = new ArrayList<SiteMessage>();
                    }
                    // The stored object takes the site bits and is queued, so the update targets
                    // the existing record.
                    localMsg.setOptions(siteMsg.getOptions());
                    queueList.add(localMsg);
                }
                localMap.delete(siteMsg.getSiteId()); // processed
            }
        }
        if (queueList != null) {
            rc |= FLAG_HAVE_CHANGES;
            // All option changes for this folder go to the database in one call.
            modifyMessages(queueList);
        }
        if (localMap.size() > 0) {
            rc |= FLAG_HAVE_CHANGES;
            // Whatever the site list did not match is no longer on the site and is removed
            // together with its files.
            deleteMessages(localMap);
        }

        return rc;
    }

    private SparseArray<MailMessage> getLocalMap(MessagesFeed feed) {
        final SparseArray<MailMessage> map = new SparseArray<MailMessage>();

        // The cursor must be a DBAdapter.MessageCursorWrapper, since each row is cast to it to
        // build a message.
        final Cursor cursor = mDBAdapter.getMessagesCursor(feed.getType(), SiteMessage.OPTION_NO_FLAGS);
        try {
            if (cursor.moveToFirst()) {
                do {
                    final MailMessage msg = new MailMessage((DBAdapter.MessageCursorWrapper)cursor);
                    // append expects ascending keys but still handles any order by falling back to
                    // a sorted insert.
                    map.append(msg.getSiteId(), msg);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return map;
    }

    /**
     * Add new site message to the database
     *
     * @param msg site message to add
     * @throws java.io.IOException in the case of any network operations error.
     */
    private void addMessage(MessagesFeed feed, MailMessage msg) throws IOException, InvalidFeedException {
        // unread inbox message is marked as new (option 8)
        if (msg.getOption(SiteMessage.OPTION_UNREAD_MESSAGE) && feed == MessagesFeed.inbox) {
            msg.setOption(SiteMessage.OPTION_NEW_MESSAGE, true);
        }

        if (mMessageHelper == null) {
            mMessageHelper = new MessagesLoadHelper(mContext);
        }

        // The body is fetched and stored before the row is inserted, so a failed download leaves
        // no row for this message.
        mMessageHelper.load(feed, msg);
        mDBAdapter.insertMessage(msg);
    }

    /**
     * Delete site message from the database
     *
     * @param msg mail message to delete
     * @throws java.io.IOException in the case of any file operations error.
     */
    private void deleteMessage(MailMessage msg) throws IOException {
        if (mMessageHelper == null) {
            mMessageHelper = new MessagesLoadHelper(mContext);
        }
        // Files go first, then the row. If file removal throws, the row stays and the next sync
        // finds it unmatched and tries again.
        FileUtils.deleteMessage(mMessageHelper.getBasePath(), msg);
        mDBAdapter.deleteMessage(msg);
    }

    /**
     * Update site messages in the database
     *
     * @param messages list to modify
     */
    private void modifyMessages(List<SiteMessage> messages)  {
        mDBAdapter.updateMessages(messages);
    }

    /**
     * Delete list of site messages from the database
     *
     * @param messages list of site messages to delete
     * @throws java.io.IOException in the case of any file operations error.
     */
    private void deleteMessages(SparseArray<MailMessage> messages) throws IOException  {
        final int cnt = messages.size();
        for (int i = 0; i < cnt; ++i) {
            // Each remaining stored message is looked up by its key and deleted in turn.
            final MailMessage msg = messages.get(messages.keyAt(i));
            deleteMessage(msg);
        }
    }
}
