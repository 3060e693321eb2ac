/*
 * Shows an article's title, category, date and star icon from an inflated layout, and forwards
 * title and star taps to a single listener. setViewOptions must run before setData, because
 * setData reads the date mode and title colors that it stores. onLayout widens the star's tap area
 * to a square at the right edge and rebuilds it only when the view size changes.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class ArticleTitleView extends RelativeLayout
{
	public interface ArticleTitleEventListener
	{
		public void onStarClick();
		public void onTitleClick();
	}

	private TextView
		mTitle,
		mCategory,
		mDate;

	private ImageView
		mStar;

	private Rect
		mTouchDelegateRect;

	/**
	 * Start at -1 so the first layout always differs and installs the touch delegate.
	 */
	private int
		mPreviousWidth = -1,
		mPreviousHeight = -1;
	
	private int
		mReadTitleColor,
		mUnreadTitleColor;
	
	private boolean
		mSmartDate;
	
	private ArticleTitleEventListener
		mCallbackListener = null;

	public ArticleTitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		View root = inflater.inflate(R.layout.article_head, this, true);
		mTitle = (TextView) findViewById(R.id.title);    
		mCategory = (TextView) findViewById(R.id.category);
		mDate = (TextView) findViewById(R.id.date);
		
		mStar = (ImageView) findViewById(R.id.star);
        
		root.setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Taps are dropped while no listener is set.
				if (mCallbackListener != null) mCallbackListener.onTitleClick();
			}
		});

		mStar.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mCallbackListener != null) mCallbackListener.onStarClick();
			}
		});	        
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		int w = r - l;
		int h = b - t;

		// For a 480 by 60 view the area is Rect(420, 0, 480, 60); an unchanged size keeps the
		// existing delegate.
		if (w != mPreviousWidth || h != mPreviousHeight)
		{
			mPreviousWidth = w;
			mPreviousHeight = h;

			// a square area at the right edge forwards touches to the star
			mTouchDelegateRect = new Rect(w - h, 0, w, h);
			setTouchDelegate(new TouchDelegate(mTouchDelegateRect, mStar));
		}
	}

	public void setListener(ArticleTitleEventListener listener)
	{
		mCallbackListener = listener;
	}
	
	public void setViewOptions(final ArticlesViewOptions viewOptions)
	{
		// Until this runs, mSmartDate is false and both colors are 0.
		mSmartDate = viewOptions.get(ArticlesViewOptions.VIEW_SMART_DATE);
		mUnreadTitleColor = viewOptions.unreadTitleColor;
		mReadTitleColor = viewOptions.readTitleColor; 
	}
	
	public void setData(final Article article)
	{
		mCategory.setText(article.getCategory());
		// Smart mode formats with the context; otherwise the context-free overload is used.
		if (mSmartDate)
			mDate.setText(UiUtils.formatDate(getContext(), article.getDate()));
		else
			mDate.setText(UiUtils.formatDate(article.getDate()));
		
		mTitle.setText(article.getTitle());
		// Read and starred state come from the article options, so the title color and star icon
		// follow each bind.
		setRead(article.getOption(Article.OPTION_READ));
		setStarred(article.getOption(Article.OPTION_STARRED));
	}
	
	public void setRead(final boolean value)
	{
		int color = value ? mReadTitleColor : mUnreadTitleColor;
		mTitle.setTextColor(color);
	}
	
	public void setStarred(final boolean value)
	{
		int icon = value ? R.drawable.ic_star_on : R.drawable.ic_star_off;
		mStar.setImageResource(icon);
	}
}
