/*
 * Renders one article headline as a row with title, category, author, comment count, date and a
 * star. setViewOptions supplies the date mode and title colors, and setArticle reads them, so
 * options must be set before binding. A tap on the star is passed to the listener with the article
 * last bound. onLayout widens the star's touch area to a square at the right edge whenever the
 * row's size changes.
 */
package ua.cv.westward.dvoffline.sections;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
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
import ua.cv.westward.dvoffline.utils.Utils;

public class HeadlineView extends RelativeLayout {

	private ImageView mIcon;
	private ImageView mStar;
	private TextView mTitle;
	private TextView mCategory;
	private TextView mAuthor;
	private TextView mComments;
	private TextView mDate;
	
	private String mCategoryPrefix;
	private String mAuthorPrefix;
	private String mCommentsPrefix;
	
	private Article mArticle;
	private HeadlineEventListener mListener = null;
	
	private Rect mTouchDelegateRect;
	/**
	 * Starting at -1 makes the first layout always build the touch delegate.
	 */
	private int mPreviousWidth = -1;
	private int mPreviousHeight = -1;

	private boolean mSmartDate;
	private int mReadTitleColor;
	private int mUnreadTitleColor;
	
	public interface HeadlineEventListener {
		public void onHeadlineStarClick(Article article);
	}
	
	public HeadlineView(Context context) {
		// The only constructor; it takes no XML attributes.
		super(context, null);
		init(context);
	}
	
	private void init(Context context) {
		mCategoryPrefix = context.getString(R.string.headline_category);
		mAuthorPrefix = context.getString(R.string.headline_author);
		mCommentsPrefix = context.getString(R.string.headline_comments);

		// Inflated with attach set to true, so the layout's children become children of this view.
		final View root = LayoutInflater.from(context).inflate(R.layout.headlines_item, this, true);
		
		// 8 dp converted to pixels, so the padding scales with screen density.
		final int padding = Utils.convertDip2Pixels(context, 8);
		root.setPadding(padding, padding, padding, padding);

		mIcon = (ImageView)findViewById(R.id.icon);
		mStar = (ImageView)findViewById(R.id.star);
		mTitle = (TextView)findViewById(R.id.title);
		mCategory = (TextView)findViewById(R.id.category);
		mAuthor = (TextView)findViewById(R.id.author);
		mComments = (TextView)findViewById(R.id.comments);
		mDate = (TextView)findViewById(R.id.date);
		
		mStar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the article from the latest setArticle; with no listener the tap is
				// ignored.
				if (mListener != null) mListener.onHeadlineStarClick(mArticle);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		final int width = r - l;
		final int height = b - t;
		
		// Extends the star's touch area to a square at the right edge of the view
		if (width != mPreviousWidth || height != mPreviousHeight) {
			mPreviousWidth = width;
			mPreviousHeight = height;
			// Square side equals the row height: width 480 and height 80 give rect (400, 0, 480,
			// 80), and touches there are forwarded to the star.
			mTouchDelegateRect = new Rect(width - height, 0, width, height);
			setTouchDelegate(new TouchDelegate(mTouchDelegateRect, mStar));
		}
	}

	public Article getArticle() {
		return mArticle;
	}
	
	public void setArticle(Article article) {
		mArticle = article;
		
		mTitle.setText(article.getTitle());
		// Prefix and value are joined and then parsed as HTML, so markup in either one is
		// rendered.
		mCategory.setText(Html.fromHtml(mCategoryPrefix + mArticle.getCategory()));
		mAuthor.setText(Html.fromHtml(mAuthorPrefix + mArticle.getAuthor()));
		
		// A count of zero hides the row with GONE, so it takes no space; a recycled view also
		// loses any old text.
		if (mArticle.getCommentsCount() > 0) {
			mComments.setText(Html.fromHtml(mCommentsPrefix + String.valueOf(mArticle.getCommentsCount())));
			mComments.setVisibility(View.VISIBLE);
		} else {
			mComments.setText(null);
			mComments.setVisibility(View.GONE);
		}
		
		if (mSmartDate) {
			// The smart format uses the context, while the plain format does not.
			mDate.setText(UiUtils.formatDate(this.getContext(), article.getDate()));
		} else {
			mDate.setText(UiUtils.formatDate(article.getDate()));
		}
		
		// Option 1: article read
		if (article.getOption(Article.OPTION_READ)) {
			// Both colors stay 0 until setViewOptions has run.
			mTitle.setTextColor(mReadTitleColor);
		} else {
			mTitle.setTextColor(mUnreadTitleColor);
		}
		
		// Option 2: article starred
		if (article.getOption(Article.OPTION_STARRED)) {
			// Both branches set an image, so a recycled row never keeps the previous article's
			// star.
			mStar.setImageResource(R.drawable.ic_star_on);
		} else {
			mStar.setImageResource(R.drawable.ic_star_off);
		}
	}
	
	public void setIcon(int resid) {
		mIcon.setImageResource(resid);
	}
	
	public void setViewOptions(ArticlesViewOptions viewOptions) {
		// Values are copied once, so later option changes need another call.
		mSmartDate = viewOptions.get(ArticlesViewOptions.VIEW_SMART_DATE);

		mUnreadTitleColor = viewOptions.unreadTitleColor;
		mReadTitleColor = viewOptions.readTitleColor;
	}
	
	public void setListener(HeadlineEventListener listener) {
		mListener = listener;
	}
	
}
