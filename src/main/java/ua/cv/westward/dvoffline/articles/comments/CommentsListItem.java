/*
 * Builds one row of the comments list. The constructor inflates the row layout into this
 * RelativeLayout and keeps its three text views, and setData fills them from an ArticleComment,
 * rendering the comment body as HTML.
 */
package ua.cv.westward.dvoffline.articles.comments;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.types.ArticleComment;
import ua.cv.westward.dvoffline.utils.Utils;

public class CommentsListItem extends RelativeLayout {
	
	private final TextView mAuthor;
	
	private final TextView mDate;
	
	private final TextView mText;

	public CommentsListItem(Context context) {
		super(context);
		
		// With attachToRoot set to true, inflate returns this layout itself, so v is this view.
		View v = LayoutInflater.from(context).inflate(R.layout.comments_list_item, this, true);

		mAuthor = (TextView) v.findViewById(R.id.author_text);
		mDate = (TextView) v.findViewById(R.id.date_text);
		mText = (TextView) v.findViewById(R.id.comment_text);

		// Padding of 8 dp is converted to pixels, so the spacing scales with screen density.
		int padding = Utils.convertDip2Pixels(context, 8);		
		setPadding(padding, padding, padding, padding);
	}

	public void setData(ArticleComment comment) {
		
		mAuthor.setText(comment.getAuthor());
		mDate.setText(comment.getDate());
		// If HTML parsing throws, the row shows an error message in place of the comment text, and
		// the exception is not passed on.
		try {
			mText.setText(Html.fromHtml(comment.getText()));
		} catch (Exception e) {
			String message = Utils.buildErrorMessage("Show html text", false, e);
			mText.setText(message);
		}
	}
}
