/*
 * Download states, each carrying a display label that getText returns.
 */
package ua.cv.westward.dvoffline.downloads;

public enum Status {
    STARTED("Загружается"),
    FINISHED("Загружен"),
    ERROR("Ошибка");
    
    private final String mText;
    
    Status(String text) {
        mText = text;
    }
    
    public String getText() {
    	return mText;
    }
}
