/*
 * Runs an article search. It reads a URL and a Section from the argument bundle, loads the XML at
 * that URL through BaseXmlLoader with a SAX handler, and keeps the parsed articles for getData.
 * The nested handler ignores everything until it meets the root element, then builds one Article
 * per article element, fills in its story text, and tags it with the section's id and name. START
 * is sent before loading, and STOP after the list is stored.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.helper.BaseXmlLoader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.Section;

public class SectionSearchTask extends AbstractServiceTask {

	public static final String TAG_SECTION = "Section";
	public static final String TAG_URL = "Url";

	/**
	 * Null until performTask finishes, and still null when the response held no article elements,
	 * because the handler creates its list only at the first article.
	 */
	private List<Article> mArticles = null;

    public SectionSearchTask(Context context) {
        super(context);
    }

	public List<Article> getData() {
		return mArticles;
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);

        String url = args.getString(TAG_URL);
        Section section = args.getParcelable(TAG_SECTION);

		SearchParser parser = new SearchParser(section);
		// The response is decoded as windows-1251 rather than by the loader's default.
		new BaseXmlLoader(getContext(), parser)
            .setEncoding("windows-1251")
            .setTag("Articles search XML parser")
            .load(url);
        mArticles = parser.getArticles();

		sendMessage(TaskEvent.STOP);
	}

    private static class SearchParser extends DefaultHandler {

        private static final String TAG_ROOT = "articles";

        private static final String TAG_ARTICLE = "article";
        private static final String TAG_STORY = "story";

        private final Section mSection;

        private List<Article> mArticles;
        private Article mArticle;

        /**
         * Turns true at the first root element; before that, article and story elements are not
         * handled.
         */
        private boolean mValidFeed;

        private StringBuilder mTextBuffer;

        public SearchParser(Section section) {
            super();

            mSection = section;
        }

        public List<Article> getArticles() {
            return mArticles;
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {

            if (mValidFeed) {
                if (localName.equals(TAG_ARTICLE)) {
                    mArticle = new Article(attributes);
                }
                else if (localName.equals(TAG_STORY)) {
                    // A new buffer at each story start keeps one story's text from carrying into
                    // the next; text is gathered across calls because SAX may deliver it in
                    // several pieces.
                    mTextBuffer = new StringBuilder();
                }
            }
            else if (localName.equals(TAG_ROOT)) {
                mValidFeed = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (mTextBuffer != null) {
                mTextBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            if (mValidFeed) {
                if (localName.equals(TAG_ARTICLE)) {
                    // Every article gets the search's section id and name when its element closes,
                    // so each result can be traced to its section.
                    mArticle.setSectionId(mSection.getId());
                    mArticle.setSectionName(mSection.getName());

                    if (mArticles == null) {
                        mArticles = new ArrayList<Article>();
                    }

                    mArticles.add(mArticle);
                }
                else if (localName.equals(TAG_STORY)) {
                    // Sets the story on the current article, so a story element is expected to sit
                    // inside an article element.
                    mArticle.setStory(mTextBuffer != null ? mTextBuffer.toString() : null);
                }
            }
        }
    }
}
