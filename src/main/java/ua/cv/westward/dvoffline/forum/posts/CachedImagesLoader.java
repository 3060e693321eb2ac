/*
 * Renders post HTML into an HtmlView, with inline images held in a memory cache keyed by URL.
 * setContentTo parses the HTML at once, using cached images and starting a background download for
 * each image that is missing. Each finished download is put in the cache, and the same HTML is
 * parsed again and handed to the view. The view thus gets the content once up front and once more
 * for each image that loads.
 */
package ua.cv.westward.dvoffline.forum.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.Spanned;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CachedImagesLoader {

	public interface HtmlView {
		void setContent(Spanned content);
	}

	private LruCache<String, Drawable> mCache;

	public CachedImagesLoader(Context context) {
		// The limit is 2 MiB, counted in the bytes that sizeOf reports.
		int cacheSize = 2 * 1024 * 1024;

		mCache = new LruCache<String, Drawable>(cacheSize) {

			@Override
			protected int sizeOf(String key, Drawable value) {
				// Cached values come only from AsyncLoadTask, which makes BitmapDrawables. Size is
				// row bytes times height, so 100 rows of 400 bytes count as 40000.
				BitmapDrawable d = (BitmapDrawable) value;
				return d.getBitmap().getRowBytes() * d.getBitmap().getHeight();
			}
		};
	}

	public void setContentTo(final String source, final HtmlView view) {
		if (source != null) {
			Spanned s = Html.fromHtml(source, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String url) {
					Drawable d = mCache.get(url);
					// A miss returns null, so Html.fromHtml leaves that image out, and it starts a
					// download. The same URL missed again before that download ends starts another
					// one.
					if (d == null) {
						AsyncLoadTask task = new AsyncLoadTask(view, source,
								url);
						task.execute();
					}
					return d;
				}
			}, null);

			view.setContent(s);
		} else {
			view.setContent(null);
		}
	}

	private class AsyncLoadTask extends AsyncTask<Void, Void, Drawable> {

		private HtmlView htmlView;
		private String source;
		private String url;

		public AsyncLoadTask(HtmlView view, String source, String url) {
			htmlView = view;
			this.source = source;
			this.url = url;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			BitmapDrawable drawable = null;

			try {
				InputStream is = (InputStream) new URL(url).getContent();
				Bitmap bm;
				try {
					bm = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
				// decodeStream yields null for data that is not an image. Raising an IOException
				// sends that case to the same null result as a failed fetch.
				if (bm == null) {
					throw new IOException("Not an image: " + url);
				}
				drawable = new BitmapDrawable(bm);
				drawable.setTargetDensity(bm.getDensity());
				// Bounds are set to the intrinsic size, since the image spans draw within the
				// drawable's bounds.
				drawable.setBounds(0, 0, 0
						+ drawable.getIntrinsicWidth(), 0
						+ drawable.getIntrinsicHeight());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				drawable = null;
			} catch (IOException e) {
				e.printStackTrace();
				drawable = null;
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(final Drawable result) {
			// A failed download changes nothing; the view keeps the content without that image.
			if (result != null) {
				mCache.put(url, result);
				if (htmlView != null) {
					Spanned s = Html.fromHtml(source, new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String url) {
							// Only this download's URL gets its image; other images come from the
							// cache or stay missing.
							return mCache.get(url);
						}
					}, null);
					htmlView.setContent(s);
				}
			}
		}
	}

}
