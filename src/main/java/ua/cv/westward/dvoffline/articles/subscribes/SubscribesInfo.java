/*
 * Holds an article's two subscription flags, which start false and are set either from SAX
 * attribute pairs or directly. Nothing in this class ever clears a flag once it is set.
 */
package ua.cv.westward.dvoffline.articles.subscribes;

import org.xml.sax.Attributes;

public class SubscribesInfo {
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";

    private static final String ATTR_COMMENTS = "file_comments";
    private static final String ATTR_UPDATES = "file_updates";

    private boolean mComments;
    private boolean mUpdates;

    /**
     * A flag is set only when value is exactly "1". For example, name="file_updates" value="1"
     * sets updates, while a missing attribute, an unknown name or any other value is ignored.
     */
    public void add(final Attributes attr) {
        String name = attr.getValue(ATTR_NAME);
        String value = attr.getValue(ATTR_VALUE);
        if (name != null && value != null) {
            if (name.equals(ATTR_COMMENTS) && value.equals("1")) {
                mComments = true;
            } else if (name.equals(ATTR_UPDATES) && value.equals("1")) {
                mUpdates = true;
            }
        }
    }

    public boolean isCommentsSet() {
        return mComments;
    }

    public boolean isUpdatesSet() {
        return mUpdates;
    }

    public void setComments() {
        mComments = true;
    }

    public void setUpdates() {
        mUpdates = true;
    }
}
