/*
 * Forum post row: a RelativeLayout that inflates the post layout into itself and fills a header of
 * number, author and formatted date. Rendered post content arrives through setContent, the
 * CachedImagesLoader.HtmlView method.
 */
package ua.cv.westward.dvoffline.forum.posts;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.utils.LinkMovementMethod;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class PostListItem extends RelativeLayout implements CachedImagesLoader.HtmlView {

    private TextView mPostNumber;
    private TextView mAuthor;
    private TextView mPostDate;

    private TextView mPostText;

    public PostListItem(Context context) {
        super(context);
        // With attach set to true, inflate returns this item itself, so the 8 dip padding below is
        // applied to this row.
        View view = LayoutInflater.from(context).inflate(R.layout.forum_post_item, this, true);
        int padding = Utils.convertDip2Pixels(context, 8);
        view.setPadding(padding, padding, padding, padding);
        mPostNumber = (TextView) view.findViewById(R.id.post_number);
        mAuthor = (TextView) view.findViewById(R.id.post_author);
        mPostDate = (TextView) view.findViewById(R.id.post_date);
        mPostText = (TextView) view.findViewById(R.id.post_text);
        // Post text uses the app's LinkMovementMethod, the object a TextView hands its touch and
        // key events to, so spans in the content can respond.
        mPostText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHeader(int postNumber, String author, Date postDate) {
        // The number is shown with a leading hash, so 7 becomes #7.
        mPostNumber.setText("#" + String.valueOf(postNumber));
        mAuthor.setText(author);
        mPostDate.setText(UiUtils.formatDate(getContext(), postDate));
    }

    @Override
    public void setContent(Spanned content) {
        mPostText.setText(content);
    }

}
