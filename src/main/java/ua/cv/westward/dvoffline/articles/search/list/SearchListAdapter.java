/*
 * Shows the found articles as HeadlineView rows that all share one icon and one set of view
 * options; only the article changes from row to row.
 */
package ua.cv.westward.dvoffline.articles.search.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ua.cv.westward.dvoffline.sections.HeadlineView;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;

/**
 * Builds HeadlineView rows for the found articles.
 */
public class SearchListAdapter extends ArrayAdapter<Article> {

    private final ArticlesViewOptions mViewOptions;
    private final int mIconId;

    public SearchListAdapter(Context context, ArticlesViewOptions options, int iconResId,
        List<Article> articles)
    {
        // Resource 0 is never inflated, because getView builds every row itself.
        super(context, 0, articles);
        mViewOptions = options;
        mIconId = iconResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeadlineView hv = (HeadlineView)convertView;
        // Icon and options are set only on new views. A reused view already has them, since every
        // row comes from here with the same values.
        if (hv == null) {
            hv = new HeadlineView(getContext());
            hv.setIcon(mIconId);
            hv.setViewOptions(mViewOptions);
        }
        hv.setArticle(getItem(position));
        return hv;
    }
}
