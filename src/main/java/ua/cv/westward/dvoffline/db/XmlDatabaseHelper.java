/*
 * Imports XML data into SQLite as a SAX handler. insertValues parses the stream with this object
 * as the callback and closes the stream whether or not parsing fails. A table element sets the
 * current table name. The attributes of each record element are gathered into one shared map,
 * which becomes a row when the element ends and is then cleared. Rows are inserted only for the
 * SECTIONS table, through Section.
 */
package ua.cv.westward.dvoffline.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.types.Section;

/**
 * Reads data in XML format and write it to database
 */
public class XmlDatabaseHelper extends DefaultHandler {
    private static final String TAG_NEW_TABLE = "table";
    private static final String TAG_NEW_RECORD = "record";
    private static final String TAG_SECTIONS = "SECTIONS";

    /**
     * This is used only by the synchronous parse inside insertValues, so the database must be open
     * for writing for the whole call.
     */
    private SQLiteDatabase mDataBase;
    /**
     * This map is created anew in startDocument and reused for every record, so the record-end
     * clear is what stops fields leaking into the next row.
     */
    private HashMap<String, String> mValues;
    private String mTableName;

    public XmlDatabaseHelper() {
    }

    public void insertValues(final InputStream is, final SQLiteDatabase db) throws IOException, SAXException {
        mDataBase = db;
        try {
            Xml.parse(is, Xml.Encoding.UTF_8, this);
        } finally {
            is.close();
        }
    }

    @Override
    public void startDocument() throws SAXException {
        mValues = new HashMap<>();
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
                             final Attributes attrs) throws SAXException {
        // Tag names match regardless of case, while the table name is compared exactly further
        // down. When a record repeats an attribute name, the later value overwrites the earlier
        // one in the map.
        if (localName.equalsIgnoreCase(TAG_NEW_RECORD)) {
            int count = attrs.getLength();
            for (int i = 0; i < count; i++) {
                mValues.put(attrs.getLocalName(i), attrs.getValue(i));
            }
        } else if (localName.equalsIgnoreCase(TAG_NEW_TABLE)) {
            // Get table name
            mTableName = attrs.getValue("name");
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (localName.equalsIgnoreCase(TAG_NEW_RECORD)) {
            // Write filled up values to DataBase
            if (mTableName != null) {
                // Records belonging to any other table are dropped without being inserted.
                if (mTableName.equals(TAG_SECTIONS)) {
                    try {
                        Section sc = new Section(mValues);
                        mDataBase.insertOrThrow(mTableName, null, sc.getValues());
                    } catch (Exception e) {
                        // A conversion or insert failure stops the parse as a SAXException
                        // carrying only the message, and rows inserted before it are not removed
                        // here.
                        throw new SAXException(e.getMessage());
                    }
                }
            }
            // Clear filled up values
            mValues.clear();
        }
    }
}
