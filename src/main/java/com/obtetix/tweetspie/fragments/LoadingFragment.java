/*
 * Runs the first GetTimeline load and reflects each page callback in a progress bar and a "page n
 * of MAX_PAGES" text. When the load succeeds, it starts MainActivity and finishes the host; when
 * it fails, it shows an alert and stays on this screen. The task is kept in a field of the
 * retained instance, so a view rebuilt after rotation reuses the running task and only redraws the
 * progress.
 */
package com.obtetix.tweetspie.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtetix.tweetspie.MainActivity;
import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.asyncs.GetTimeline;
import com.obtetix.tweetspie.interfaces.RetweetsInterface;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import static com.obtetix.tweetspie.utils.Const.MAX_PAGES;

/**
 * Shown after sign-in: loads the first timeline into the database page by page, then opens
 * MainActivity. It is retained, so a rotation neither restarts nor loses the load.
 */
public class LoadingFragment extends Fragment implements RetweetsInterface {

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private GetTimeline mTask;
    /**
     * Counts the pages reported so far. Because the instance is retained, the count survives view
     * rebuilds, and showProgress restores the bar from it.
     */
    private int mPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_loading);
        mProgressText = (TextView) view.findViewById(R.id.txt_loading);
        showProgress();

        // mTask is set only once per retained instance, so a later onCreateView skips starting a
        // second load and just reattaches the views.
        if (mTask == null) {
            mTask = new GetTimeline();
            mTask.setContext(getActivity().getApplicationContext());
            mTask.setCallback(this);
            mTask.execute();
        }
        return view;
    }

    private void showProgress() {
        mProgressBar.setProgress(mPage);
        // mPage is 0 until the first page arrives, so Math.max makes the text read page 1 instead
        // of 0. With three pages, the text shows 1, 1, 2, 3 as the callbacks come in.
        mProgressText.setText(getString(R.string.loading_page, Math.max(mPage, 1), MAX_PAGES));
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate() {
        mPage++;
        showProgress();
    }

    @Override
    public void onPostExecute(boolean success) {
        if (success) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            // Finishing the host after starting MainActivity means Back does not return to the
            // sign-in and loading screen.
            getActivity().finish();
        } else {
            Crouton.makeText(getActivity(), R.string.toast_timeline_error, Style.ALERT).show();
        }
    }

    @Override
    public void setLastOpenedDrawer(View drawer) {
        // This screen has no drawers.
    }
}
