/*
 * Shows a dialog where the user turns an article's comment and update subscriptions on or off.
 * newInstance puts the article in the arguments and onViewCreated reads it back. onActivityCreated
 * then starts a loader that fetches the current flags through SubscribesLoader. onLoadFinished
 * keeps those flags and uses them to set and enable the checkboxes. When OK is pressed, the
 * checkboxes are compared with the loaded flags, and only the changed subscriptions are sent on a
 * background task whose result string appears as a toast. Between onStart and onStop the dialog
 * also observes ActionInformer and closes itself on auth or error events.
 */
package ua.cv.westward.dvoffline.articles.subscribes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.service.ArticleSubscribesTask;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class SubscribesDialog extends DialogFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<SubscribesInfo> {
    private static final String TAG_REQUEST = "RequestCode";
    private static final String TAG_ARTICLE = "Article";

    private static final int REQUEST_GET_SUBSCRIBES = 1;

    private ActionInformer mActionInformer;

    private Article mArticle;
    /**
     * Stays null until the loader delivers non-null data, and onClick sends no commands while it
     * is null, so pressing OK before loading finishes changes nothing.
     */
    private SubscribesInfo mSubscribesInfo;

    /**
     * These are enabled only in onLoadFinished, once the real subscription state is known.
     */
    private CheckBox mCommentsCheck;
    private CheckBox mUpdatesCheck;

    /**
     * The article travels in the arguments bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    public static SubscribesDialog newInstance(Article article) {
        SubscribesDialog dlg = new SubscribesDialog();
        Bundle args = new Bundle();
        args.putParcelable(TAG_ARTICLE, article);
        dlg.setArguments(args);

        return dlg;
    }
    /* Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to be called here, before the dialog is built, or the theme is not applied.
        setStyle(STYLE_NORMAL, R.style.Theme_Custom_Holo_Dialog);

        mActionInformer = ActionInformer.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The generic template provides the title and the OK and Cancel buttons, and the
        // subscription checkboxes are inflated into its content frame.
        View v = inflater.inflate(R.layout.dialog_holo_template, container);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.articles_subscribe_title);
        FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
        inflater.inflate(R.layout.dialog_articles_subscribe, content);
        mCommentsCheck = (CheckBox) v.findViewById(R.id.subscribe_comments);
        mUpdatesCheck = (CheckBox) v.findViewById(R.id.subscribe_updates);
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.ok_btn).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mArticle has to be set here because onCreateLoader reads it, and onActivityCreated,
        // which starts the loader, runs after this callback.
        mArticle = getArguments().getParcelable(TAG_ARTICLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loader.
        Bundle args = new Bundle();
        args.putInt(TAG_REQUEST, REQUEST_GET_SUBSCRIBES);
        // initLoader reuses an existing loader with id 0 after re-creation and hands back its
        // cached result instead of fetching again.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The observer is registered only while the dialog is started, so task events raised while
        // it is stopped are never seen.
        mActionInformer.addObserver(onActionInformerUpdated);
    }

    @Override
    public void onStop() {
        super.onStop();

        mActionInformer.deleteObserver(onActionInformerUpdated);
    }

    /* EOF Lifecycle */

    Observer onActionInformerUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            TaskEvent event = (TaskEvent) data;

            // On AUTH the dialog closes and an authorisation dialog opens with the informer's
            // extra message, and on ERROR the dialog only closes. All other events are ignored.
            if (event == TaskEvent.AUTH) {
                dismiss();
                String msg = mActionInformer.getExtraMessage();
                Commands.showAuthorisationDialog(getActivity(), msg);
            } else if (event == TaskEvent.ERROR) {
                dismiss();
            }
        }
    };

    /* Implements OnClickListener */

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.ok_btn) {
            // Prepare list of api commands
            List<String> commands = new ArrayList<>(2);
            // Current subscribes are unknown until the loader has finished
            if (mSubscribesInfo != null) {
                // Add subscribe for comments
                if(mCommentsCheck.isChecked() != mSubscribesInfo.isCommentsSet()) {
                    int api_cmd = mCommentsCheck.isChecked() ? Article.COMMENTS_SUBSCRIBE : Article.COMMENTS_UNSUBSCRIBE;
                    commands.add(mArticle.getSubscribesApiUrl(api_cmd));
                }
                // Add subscribe for updates
                if(mUpdatesCheck.isChecked() != mSubscribesInfo.isUpdatesSet()) {
                    int api_cmd = mUpdatesCheck.isChecked() ? Article.UPDATES_SUBSCRIBE : Article.UPDATES_UNSUBSCRIBE;
                    commands.add(mArticle.getSubscribesApiUrl(api_cmd));
                }
            }

            // If nothing changed, no request is made, but the dialog is still dismissed below.
            if (commands.size() > 0) {
                // Perform api command
                AsyncApiCommandCall sendApiCommand = new AsyncApiCommandCall(getActivity());
                // The whole list goes in as the single varargs element, so doInBackground receives
                // an array that holds the list.
                sendApiCommand.execute(commands);
            }

            // Release the dialog
            dismiss();
        } else if (id == R.id.cancel_btn) {
            dismiss();
        }
    }

    /* EOF Implements OnClickListener */

    /* Implements LoaderCallbacks */

    @Override
    public Loader<SubscribesInfo> onCreateLoader(int id, Bundle args) {
        String url = mArticle.getSubscribesUrl();
        return new SubscribesLoader(getActivity(), url, null);
    }

    @Override
    public void onLoadFinished(Loader<SubscribesInfo> loader, SubscribesInfo data) {
        // A null result, such as a failed load, leaves the checkboxes as the layout set them and
        // mSubscribesInfo null, so OK then sends nothing.
        if (data != null) {
            // Store data
            mSubscribesInfo = data;
            // Update state of checkboxes
            mCommentsCheck.setEnabled(true);
            mCommentsCheck.setChecked(data.isCommentsSet());
            mUpdatesCheck.setEnabled(true);
            mUpdatesCheck.setChecked(data.isUpdatesSet());
        }
    }

    @Override
    public void onLoaderReset(Loader<SubscribesInfo> loader) {
        // Nothing to do with ...
    }

    /* EOF Implements LoaderCallbacks */

    private class AsyncApiCommandCall extends AsyncTask<Object, Void, String> {
        private final Context mContext;
        private final ArticleSubscribesTask mTask;

        public AsyncApiCommandCall(final Context ctx) {
            mContext = ctx;
            mTask = new ArticleSubscribesTask(ctx);
        }

        @Override
        protected String doInBackground(Object... urls) {
            return (String) mTask.execute(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            // Show the result of operation
            UiUtils.showToast(mContext, result);
        }
    }
}
