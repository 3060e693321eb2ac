/*
 * Runs article searches for SearchActivity and keeps their results. Because it is retained across
 * configuration changes, mFoundArticles outlives the activity, and calls without forceSearch
 * return the cached list. A local search matches the query case-insensitively against each article
 * title in the section, then against the lines of that article's cached HTML file. A web search
 * passes the section's search URL to SectionSearchTask.
 */
package ua.cv.westward.dvoffline.articles.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.service.SectionSearchTask;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class SearchDataFragment extends Fragment {
	
	/**
	 * Null until a search stores results, and also when a local search finds nothing. Both search
	 * kinds share it, so a call without forceSearch returns whatever the last search stored.
	 */
	private List<Article> mFoundArticles;
	private String mBasePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		
		// Root directory that Article.getPath resolves article files against.
		mBasePath = FileUtils.getCacheDir(getActivity(), "cache", false);
	}
	
	public List<Article> findLocalArticles(Section section, String query, 
			boolean forceSearch) 
	{
		List<Article> retVal = null;
		
		// An empty query returns null and leaves the cache untouched.
		if (!Utils.isEmpty(query)) {
			if (forceSearch || mFoundArticles == null) {
				// Reset first because addItem only appends; when nothing matches, the result stays
				// null rather than becoming an empty list.
				mFoundArticles = null;
				
				String what = query.toLowerCase(Locale.getDefault());
				DBAdapter dba = DBAdapter.getInstance(getActivity());
				
				ArticleCursorWrapper cursor = dba.getArticlesCursor(section.getId());
				if (cursor.moveToFirst()) {
					do {
						Article article = new Article(cursor);
						// A title match skips reading the article file.
						if (article.getTitle().toLowerCase(Locale.getDefault()).contains(what)) {
							addItem(article);
						} else {
							String fpath = article.getPath(mBasePath);							
							try {
								if (findInLocalHtmlFile(fpath, what))
									addItem(article);
							} catch (IOException e) {
								Log.w(getClass().getSimpleName(), e.getMessage());
							}
						}
						
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			retVal = mFoundArticles;
		}
		
		return retVal;
	}

	public List<Article> findWebArticles(Section section, String query,
			boolean forceSearch) 
	{
		List<Article> retVal = null;
		
		if (!Utils.isEmpty(query)) {
			if (forceSearch || mFoundArticles == null) {
				Bundle args = new Bundle();
				args.putString("Url", section.getSearchUrl(query));
				args.putParcelable("Section", section);
				
				SectionSearchTask task = new SectionSearchTask(getActivity());
				task.execute(args);
				
				mFoundArticles = task.getData();
			}
			
			retVal = mFoundArticles;
		}
		
		return retVal;
	}
	
	public List<Article> getLastResults() {
		return mFoundArticles;
	}
	
	/* Private */

	private void addItem(Article a) {
		// The list is created on the first match.
		if (mFoundArticles == null)
			mFoundArticles = new ArrayList<Article>();
		
		mFoundArticles.add(a);
	}
	
	private boolean findInLocalHtmlFile(String fpath, String what) throws IOException {
		boolean retVal = false;
		BufferedReader reader = null;
		
		try {
			InputStream is = new FileInputStream(fpath);
			reader = new BufferedReader(new InputStreamReader(is), 2048);
			
			// Stops at the first line containing the lowercased query; matching happens within
			// single lines.
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.toLowerCase(Locale.getDefault()).contains(what)) {
					retVal = true;
					break;
				}
			}
		} finally {
			// reader stays null if opening the file throws, so only an opened reader is closed.
			if (reader != null)
				reader.close();
		}
		
		return retVal;
	}
}
