/*
 * Downloads an XML subscription list from the URL passed as the first argument and collects each
 * item element into the SubscribesInfo it returns. BaseXmlLoader drives SubscribesParser, which
 * fills the shared mInfo field. START and STOP events surround the load; a failure skips STOP, and
 * handleException sends its own event instead.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.articles.subscribes.SubscribesInfo;
import ua.cv.westward.dvoffline.helper.BaseXmlLoader;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class ArticleLoadSubscribesTask extends AbstractServiceTask {
	/**
	 * Created once per task object, so running the same object twice adds to the same result.
	 */
	private final SubscribesInfo mInfo = new SubscribesInfo();
	
	public ArticleLoadSubscribesTask(Context context) {
		super(context);
	}
	
	@Override
	protected Object performTask(Object... args) throws Exception {
		final String url = (String) args[0];
		
		sendMessage(TaskEvent.START);
		new BaseXmlLoader(getContext(), new SubscribesParser())
			.setEncoding("windows-1251")
			.setTag("Article subscribes parser")
			.load(url);
		sendMessage(TaskEvent.STOP);

		return mInfo;
	}
	
	private class SubscribesParser extends DefaultHandler {
		private static final String TAG_ROOT = "subscribe";
		private static final String TAG_ITEM = "item";
		private boolean mValidFeed;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Items are collected only after the root element has been seen, and any item before
			// it is ignored.
			if (mValidFeed) {
				if (localName.equals(TAG_ITEM)) {
					mInfo.add(attributes);
				}
			} else if (localName.equals(TAG_ROOT)) {
				mValidFeed = true;
			}
		}
	}
}
