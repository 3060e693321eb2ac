package ua.cv.westward.dvoffline.utils.export;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Utility class that helps export application database and preferences to a file in XML format.
 * Generated files can be imported back to the application using {@link ImportHelper}
 * class.
 */
public class ExportHelper {

    /**
     * One serializer per instance is pointed at each new writer, so an instance can run only one
     * export at a time.
     */
    private final XmlSerializer mSerializer;

    /**
     * Create ExportHelper instance.
     */
    public ExportHelper() {
        mSerializer = Xml.newSerializer();
    }

    /**
     * Exports application preferences to the file in XML format.
     * @param preferences - Source preferences to export.
     * @param file - Target export file.
     * @throws IOException - In a case of any failure.
     */
    public void exportPreferences(SharedPreferences preferences, File file) throws IOException {
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                // FileWriter truncates the file, so earlier content is replaced, not appended to.
                file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(file));
            exportStart(writer, Tags.TAG_PREFERENCES);
            Map<String, ?> updatedPreferences = preferences.getAll();
            for (Map.Entry<String, ?> entry : updatedPreferences.entrySet()) {
                exportPreference(entry.getKey(), entry.getValue());
            }
            exportEnd(Tags.TAG_PREFERENCES);
        } finally {
            if (writer != null) {
                // This runs after a failure too, so a partial document may be left in the file.
                // A failed flush still closes the file.
                try {
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        }
    }

    /**
     * Exports application database to the file in XML format.
     * @param database - Source database to export.
     * @param tables - Export list tables.
     * @param file - Target export file.
     * @throws IOException - In a case of any failure.
     */
    public void exportDatabase(SQLiteDatabase database, String[] tables, File file) throws IOException {
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(file));
            exportStart(writer, Tags.TAG_DATABASE);
            for (String table : tables) {
                exportTable(database, table);
            }
            exportEnd(Tags.TAG_DATABASE);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        }
    }

    private void exportStart(Writer writer, String tag) throws IOException {
        mSerializer.setOutput(writer);
        // Declares UTF-8, standalone. The newline text nodes only make the file readable; the
        // importer's handlers ignore text.
        mSerializer.startDocument("UTF-8", true);
        mSerializer.text("\n");
        mSerializer.startTag(null, tag);
        mSerializer.text("\n");
    }

    private void exportEnd(String tag) throws IOException {
        mSerializer.endTag(null, tag);
        mSerializer.endDocument();
    }

    private void exportTable(SQLiteDatabase database, String table) throws IOException {
        mSerializer.startTag(null, Tags.TAG_TABLE);
        mSerializer.attribute(null, Tags.ATTR_NAME, table);
        mSerializer.text("\n");
        // Reads every column and row of the table, with no ordering.
        Cursor cursor = database.query(table, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    exportRow(cursor);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        mSerializer.endTag(null, Tags.TAG_TABLE);
        mSerializer.text("\n");
    }

    private void exportRow(Cursor cursor) throws IOException {
        mSerializer.startTag(null, Tags.TAG_ROW);
        int columnCount = cursor.getColumnCount();
        for (int index = 0; index < columnCount; index++) {
            String column = cursor.getColumnName(index);
            String value = cursor.getString(index);
            // SQL NULL is written as an empty attribute, so after import such columns hold empty
            // strings. Column names become attribute names and must be valid XML names.
            if (value == null) {
                value = "";
            }
            mSerializer.attribute(null, column, value);
        }
        mSerializer.endTag(null, Tags.TAG_ROW);
        mSerializer.text("\n");
    }

    private void exportPreference(String key, Object value) throws IOException {
        // Float and string-set values fall back to the string tag via toString(), and the importer
        // restores them as strings.
        String tag = Tags.TAG_STRING;
        if (value instanceof Integer) {
            tag = Tags.TAG_INTEGER;
        } else if (value instanceof Long) {
            tag = Tags.TAG_LONG;
        } else if (value instanceof Boolean) {
            tag = Tags.TAG_BOOLEAN;
        }
        mSerializer.startTag(null, tag);
        mSerializer.attribute(null, Tags.ATTR_NAME, key);
        mSerializer.attribute(null, Tags.ATTR_VALUE, value.toString());
        mSerializer.endTag(null, tag);
        mSerializer.text("\n");
    }
}
