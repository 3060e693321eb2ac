/*
 * Element and attribute names that ExportHelper writes when exporting preferences or database
 * tables as XML; the constants are package-private.
 */
package ua.cv.westward.dvoffline.utils.export;

public class Tags {
    static final String TAG_PREFERENCES = "preferences";
    static final String TAG_DATABASE = "database";
    static final String TAG_TABLE = "table";
    static final String TAG_ROW = "row";
    /**
     * Chosen by preference value type; any type other than Integer, Long or Boolean is written
     * under the string tag.
     */
    static final String TAG_BOOLEAN = "boolean";
    static final String TAG_INTEGER = "integer";
    static final String TAG_LONG = "long";
    static final String TAG_STRING = "string";
    
    static final String ATTR_NAME  = "name";
    static final String ATTR_VALUE = "value";
}
