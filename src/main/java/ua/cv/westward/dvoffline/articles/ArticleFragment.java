/*
 * Shows one article in a web view with a title bar and a bottom toolbar, built from the Article
 * passed in its arguments. onCreate reads the article and view options, onCreateView wires the
 * views and buttons, and onActivityCreated loads either the article's inline HTML or its saved
 * file. The reading position is kept as a fraction of content height, saved in onSaveInstanceState
 * and reapplied after the page finishes loading. Read and starred toggles update the title view
 * and the article, then notify the optional callback; the toolbar appears only when the reader
 * reaches the bottom.
 */
package ua.cv.westward.dvoffline.articles;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.comments.CommentsListActivity;
import ua.cv.westward.dvoffline.service.DownloadFileTask;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.ui.ArticleTitleView;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.Utils;

public class ArticleFragment extends SherlockFragment
	implements ArticleTitleView.ArticleTitleEventListener,
		ArticleWebView.OnBottomReachedListener {
	
	/**
	 * Receives the article after each read or starred change made through setRead or setStarred.
	 */
	public interface ArticleEventsCallbacks {
		void onArticleOptionsChanged(Article article);
	}
	
	public static final String TAG_ARTICLE = "Article";
	
	private static final String TAG_POSITION = "Position";
	
	private Preferences mPrefs;
	private ArticlesViewOptions mViewOptions;
	private ArticleWebView mWebView;
	private FrameLayout mWebContainer;
	private ArticleTitleView mTitleView;
	private ArticleToolbarView mToolbar;
	
	private Article mArticle;
	private ArticleEventsCallbacks mEventCallbacks;
	// текущая верт. прокрутка в пропорции к высоте статьи
	private float mPosition = 0.0f;
	
	/**
	 * The article travels in the arguments Bundle rather than a field, so it is restored with the
	 * fragment; onCreate reads it back under TAG_ARTICLE.
	 */
	public static ArticleFragment newInstance(Article article) {
		ArticleFragment fragment = new ArticleFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(TAG_ARTICLE, article);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public void setEventListener(ArticleEventsCallbacks listener) {
		mEventCallbacks = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Needs arguments set by newInstance; without them getArguments() is null and this line
		// throws.
		mArticle = getArguments().getParcelable(TAG_ARTICLE);
		mPrefs = Preferences.getInstance(getActivity());
		mViewOptions = mPrefs.getArticlesViewOptions();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.article_item, container, false);
		mWebView = (ArticleWebView) v.findViewById(R.id.web_view);
		mWebContainer = (FrameLayout) v.findViewById(R.id.web_container);
		mTitleView = (ArticleTitleView) v.findViewById(R.id.head);
		mToolbar = (ArticleToolbarView) v.findViewById(R.id.toolbar);

		mTitleView.setListener(this);
		mTitleView.setViewOptions(mViewOptions);
		mTitleView.setData(mArticle);
		
		setupWebView();
		setupCommentsBtn();
		setupFileBtn();

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A saved fraction replaces the initial 0, so a recreated fragment scrolls back to the
		// same reading point once the page loads.
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getFloat(TAG_POSITION);
		}
		
		// With no inline story the article comes from a file under the configured base path; the
		// custom background is set only when that file exists, so a missing file keeps the default
		// look.
		if (mArticle.getStory() == null) {
			String fname = getArticleFilename();
			
			if (new File(fname).exists()) {
				mWebView.setBackgroundColor(mViewOptions.browserBgColor);
			}
			
			mWebView.loadUrl("file://" + fname);
		}
		else {
			mWebView.loadDataWithBaseURL("", mArticle.getStory(),
					"text/html", "UTF-8", "");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putFloat(TAG_POSITION, calculateProgression());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The web view is detached from its container before destroy(), so it is no longer in the
		// view tree when it is destroyed.
		mWebContainer.removeAllViews();
		mWebView.destroy();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void setupWebView() {
		// Software rendering is used only when the user option is on and the platform is Honeycomb
		// or later, where setLayerType exists.
		if (mViewOptions.get(ArticlesViewOptions.BROWSER_SOFTWARE_LAYER) &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Registers this fragment so onBottomReached can show or hide the toolbar; 50 is passed as
		// the threshold.
		mWebView.setOnBottomReachedListener(this, 50);

		WebSettings ws = mWebView.getSettings();
		ws.setAppCacheEnabled(false);
		ws.setDatabaseEnabled(false);
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String subtitle = "Open URL";

				// Only file: links stay in the web view. Every other URL goes to an outside app
				// via ACTION_VIEW, falling back to a chooser when no handler is found, and any
				// other failure is shown in a warning dialog. Returning true in every case keeps
				// the web view from loading the URL itself.
				if (url.startsWith("file:")) {
					view.loadUrl(url);
				}
				else {
					try {
	    				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        				try {
	        					startActivity(i);
	        				} catch (ActivityNotFoundException ex) {
			        			startActivity(Intent.createChooser(i, subtitle));
	        				}
					} catch (Exception e) {
			    		String s = Utils.buildErrorMessage(subtitle, false, e);
			    		DialogFragment dlg =
			    				WarningDialog.newInstance(R.string.error_title, s);
			    		dlg.show(getFragmentManager(), "ErrorDialog");
					}
				}
				return true;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs only for a positive saved fraction, and mPosition is not cleared, so later
				// page loads in this view scroll the same way. The height is read 300 ms after the
				// page finishes. Example: top 0, content height 2000, fraction 0.25 gives
				// scrollTo(0, 500).
				if (mPosition > 0) {
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							float webviewsize = mWebView.getContentHeight() -
									mWebView.getTop();
							float positionInWV = webviewsize * mPosition;
							int positionY = Math.round(mWebView.getTop() +
									positionInWV);
							mWebView.scrollTo(0, positionY);
						}
					}, 300);
				}
				
				super.onPageFinished(view, url);
			}
		});
	}

	/**
	 * Inverse of the restore in onPageFinished. Example: scrollY 500, top 0, height 2000 gives
	 * 0.25. Float division means a zero content height yields Infinity or NaN instead of an
	 * exception.
	 */
	private float calculateProgression() {
		float positionTopView = mWebView.getTop();
		float contentHeight = mWebView.getContentHeight();
		float currentScrollPosition = mWebView.getScrollY();
		return (currentScrollPosition - positionTopView) / contentHeight;
	}

	private void setupCommentsBtn() {
		int comments_count = mArticle.getCommentsCount();

		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.btn_comments_title));
		// The count is shown only when positive: 12 gives the title plus " (12)", and 0 gives the
		// bare title.
		if (comments_count > 0) {
			sb.append(" (");
			sb.append(comments_count);
			sb.append(')');
		}

		mToolbar.setupCommentsButton(sb.toString(), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores clicks once the fragment is detached, when getActivity() would be null.
				if (isAdded() && mArticle != null) {
					Intent i = new Intent(getActivity(), CommentsListActivity.class);
					i.putExtra(ArticleFragment.TAG_ARTICLE, mArticle);
					
					startActivity(i);
				}
			}
		});
	}
	
	private void setupFileBtn() {
		// An empty file size hides the download button, because a null title and listener make the
		// toolbar set it GONE.
		if (!Utils.isEmpty(mArticle.getFileSize())) {
			String downloadTitle = getString(R.string.btn_download_title);
			String fileSize = mArticle.getFileSize();

			mToolbar.setupDownloadButton(downloadTitle + " (" + fileSize + ")",
					new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isAdded() && mArticle != null) {
						FileDownloader fd = new FileDownloader(v.getContext());
						// File name and size are passed in this order; FileDownloader reads them
						// back by position.
						fd.execute(mArticle.getFileName(), mArticle.getFileSize());
					}
				}
			});
		}
		else {
			mToolbar.setupDownloadButton(null, null);
		}
	}

	@Override
	public void onTitleClick() {
		// Toggles the read flag; setRead updates the title view, then the article, then the
		// callback.
		setRead(!isRead());
	}
	
	@Override
	public void onStarClick() {
		setStarred(!isStarred());
	}
	
	@Override
	public void onBottomReached(View v, boolean value) {
		// true shows the toolbar with its slide-in animation; false removes it with GONE.
		mToolbar.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public Article getArticle() {
		return mArticle;
	}

	private String getArticleFilename() {
		return mArticle.getPath(mViewOptions.basePath);
	}
	
	public String getShareURL() {
		return mArticle.getUrl();
	}
	
	public String getBBCodeURL() {
		return mArticle.getBBCodeUrl();
	}

	public String getTitle() {
		return mArticle.getTitle();
	}
	
	public boolean isRead() {
		return mArticle.getOption(Article.OPTION_READ);
	}

	public boolean isStarred() {
		return mArticle.getOption(Article.OPTION_STARRED);
	}

	public void setRead(boolean value) {
		mTitleView.setRead(value);
		mArticle.setOption(Article.OPTION_READ, value);

		if (mEventCallbacks != null) {
			mEventCallbacks.onArticleOptionsChanged(mArticle);
		}
	}

	public void setStarred(boolean value) {
		mTitleView.setStarred(value);
		mArticle.setOption(Article.OPTION_STARRED, value);

		if (mEventCallbacks != null) {
			mEventCallbacks.onArticleOptionsChanged(mArticle);
		}
	}

	/**
	 * Returns true only when web history was stepped back, so the caller knows whether to handle
	 * Back itself.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Static, so it holds no reference to the fragment; it hands the file to DownloadFileTask on
	 * the AsyncTask's background thread.
	 */
	private static class FileDownloader extends AsyncTask<Object, Void, Void> {
		
		private final DownloadFileTask mTask;
		
		public FileDownloader(Context context) {
			mTask = new DownloadFileTask(context);
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			String fname = (String) params[0];
			String fsize = (String) params[1];
			
			Bundle args = new Bundle();
			// The article's file name is stored under "FileUrl" and its size string under
			// "FileSize".
			args.putString("FileUrl", fname);
			args.putString("FileSize", fsize);
			mTask.execute(args);
			
			return null;
		}
	}
}
