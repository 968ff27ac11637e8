/*
 * Shows the comments of one post and lets the user post a new one. After each successful
 * VkNetworking load, the list is rebuilt from a cursor over the local comments table. The header
 * row starts loads with update false. Startup, the update button and a successful send load with
 * update true. All these paths share taskInProgress and currentTask, so only one load runs at a
 * time.
 */
package com.obtavo.myata.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.myata.R;
import com.obtavo.myata.activity.view.VkCommentCell;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkComment;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;

public class CommentsActivity extends AnalyzedActivity {

    private ImageButton backButton;
    private EditText commentArea;
    private Button sendCommentButton;
    private ListView listView;
    /**
     * Post identifiers read from the launching intent. A missing extra leaves -1, which is passed
     * to the network calls unchanged.
     */
    private Long source_id;
    private Long post_id;
    private CursorAdapter adapter;
    private Cursor cursor;
    private ProgressBar progressBar;
    private ViewGroup headerView;
    private TextView headerViewTitle;
    private ProgressBar headerViewProgressBar;
    /**
     * The comment request now running. Both callbacks set it back to null so getMoreComments can
     * start the next one.
     */
    private AsyncTask currentTask;
    private ImageButton updateButton;
    private ViewGroup footerView;
    private ProgressDialog progressDialog;
    
    /**
     * Set from the start of a comments request until either callback runs. While it is set, the
     * header, the update button and getMoreComments all refuse to start another request.
     */
    private boolean taskInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments);

        source_id = getIntent().getLongExtra("source_id", -1);
        post_id = getIntent().getLongExtra("post_id", -1);

        listView = (ListView) findViewById(R.id.commentsList);
        // Kept hidden until the first successful update or any error, so the user sees the
        // progress bar instead of an empty list.
        listView.setVisibility(View.INVISIBLE);
        backButton = (ImageButton) findViewById(R.id.backButton);
        updateButton = (ImageButton) findViewById(R.id.updateButton);
        commentArea = (EditText) findViewById(R.id.commentTextArea);
        sendCommentButton = (Button) findViewById(R.id.sendComment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!taskInProgress) {
                    // The footer is appended and the list scrolled to its end so the footer shows
                    // during the load. Both callbacks remove it again.
                    listView.addFooterView(footerView);
                    listView.setSelection(listView.getCount());
                    getMoreComments(true);
                }
            }
        });
        
        initHeader();
        initFooter();
        
        // Stored comments are wiped before the adapter exists, so the list only shows comments
        // fetched while this screen is open.
        DatabaseHelper.helper().commentsDao().removeAll();

        // Starts with no cursor; updateList supplies one after each load. Each row is a
        // VkCommentCell filled from the current cursor row and its position.
        adapter = new CursorAdapter(this, null, false) {

            @Override
            public View newView(Context context, Cursor arg1, ViewGroup arg2) {
                return new VkCommentCell(context);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((VkCommentCell) view).populate(VkComment.fromCursor(cursor), cursor.getPosition());
            }

        };

        headerViewTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Tapping the header loads with update false. The title is swapped for the spinner
                // until a callback restores it.
                if (!taskInProgress) {
                    headerViewTitle.setVisibility(View.GONE);
                    headerViewProgressBar.setVisibility(View.VISIBLE);
                    getMoreComments(false); 
                }
            }
        });
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the first tap and reused. On Honeycomb and later it is
                // wrapped in the Holo light dialog theme.
                if (progressDialog == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        progressDialog = new ProgressDialog(new ContextThemeWrapper(CommentsActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                    } else {
                        progressDialog = new ProgressDialog(CommentsActivity.this);
                    }
                    progressDialog.setMessage(getString(R.string.sending));
                }

                String comment = commentArea.getText().toString().trim();

                // A failure while hiding the keyboard is ignored so it cannot stop the send.
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentArea.getWindowToken(), 0);
                } catch (Exception ignored) {}

                // Blank or whitespace-only text sends nothing and shows no dialog, though the
                // keyboard is still hidden.
                if (comment.length() > 0) {
                    progressDialog.show();
                    // The input and the button stay disabled until success or onUnableToSend,
                    // which blocks a second send of the same text.
                    commentArea.setEnabled(false);
                    sendCommentButton.setEnabled(false);
                    VkNetworking.sendComment(source_id, post_id, comment, new SuccessResult<Void>() {

                        @Override
                        public void success(Void arg0) {
                            sendCommentButton.setEnabled(true);
                            commentArea.setEnabled(true);
                            commentArea.setText("");
                            // A successful send reloads with update true, which scrolls to the
                            // last row once the list is refreshed.
                            getMoreComments(true);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                    }, new ErrorResult() {

                        @Override
                        public void error(RequestError error) {
                            onUnableToSend(true);
                        }
                    });
                }
            }
        });
        
        if (!taskInProgress) {
            // The header is added before setAdapter, which ListView requires on older platform
            // versions.
            listView.addHeaderView(headerView);
            listView.setAdapter(adapter);
            
            getMoreComments(true);
        }
    }

    /**
     * Starts a comments request only when none is pending: currentTask is null, or it has finished
     * and taskInProgress is clear. A call made while a load runs is dropped, not queued. The
     * update flag decides whether the list scrolls to the bottom or to the top after a successful
     * load.
     */
    private void getMoreComments(final boolean update) {
        if (currentTask == null || (currentTask.getStatus() == AsyncTask.Status.FINISHED && !taskInProgress)) {
            taskInProgress = true;
            currentTask = VkNetworking.getComments(source_id, post_id, update, new SuccessResult<Integer>() {
                @Override
                public void success(Integer commentsNumber) {
                    progressBar.setVisibility(View.GONE);
                    headerViewProgressBar.setVisibility(View.GONE);
                    headerViewTitle.setVisibility(View.VISIBLE);
                    listView.removeFooterView(footerView);
                    
                    // With zero or a negative count, the header has nothing to load, so it is
                    // removed if still attached. Otherwise its title shows the count.
                    if (commentsNumber <= 0) {
                        if (headerView.getParent() != null) {
                            listView.removeHeaderView(headerView);
                        }
                    } else {
                        // The count is used twice: quantity selects the plural form and
                        // commentsNumber fills the format argument.
                        int quantity = C.localizedNumber(commentsNumber);
                        headerViewTitle.setText(getResources().getQuantityString(R.plurals.commentsPlural, quantity, commentsNumber));
                    }

                    updateList();

                    if (update) {
                        // Scrolls by the stored comment count: with 10 comments in the table, the
                        // selection becomes 9. An empty table gives -1.
                        int position = (int) DatabaseHelper.helper().commentsDao().count() - 1;
                        listView.setSelection(position);
                        if (listView.getVisibility() == View.INVISIBLE) {
                            listView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setSelection(0);
                    }
                    // Both fields are reset last, so every UI change above happens before another
                    // load can start.
                    currentTask = null;
                    taskInProgress = false;
                }
            }, new ErrorResult() {
                @Override
                public void error(RequestError error) {
                    // A failed first load leaves the loading state too, so the header can retry.
                    progressBar.setVisibility(View.GONE);
                    if (listView.getVisibility() == View.INVISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    headerViewProgressBar.setVisibility(View.GONE);
                    headerViewTitle.setVisibility(View.VISIBLE);
                    listView.removeFooterView(footerView);
                    currentTask = null;
                    taskInProgress = false;
                }
            });
        }
    }
    
    /**
     * The header is wrapped in a FrameLayout so it can be added and removed as a single view. Its
     * title and spinner are looked up inside the wrapper.
     */
    private void initHeader() {
        headerView = new FrameLayout(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.load_more_comments_button, headerView, true);
        }
        headerViewTitle = (TextView) headerView.findViewById(R.id.loadMoreTitle);
        headerViewProgressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
    }
    
    private void initFooter() {
        footerView = new FrameLayout(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.comments_footer, footerView, true);
        }
    }
    
    /**
     * The old cursor is closed only after the adapter holds the new one, so the list never binds
     * rows from a closed cursor. Honeycomb and later use swapCursor; older versions use
     * changeCursor.
     */
    private void updateList() {
        Cursor temp = cursor;
        cursor = DatabaseHelper.helper().commentsDao().getCursor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.swapCursor(cursor);
            if (temp != null) {
                temp.close();
            }
        } else {
            adapter.changeCursor(cursor);
            if (temp != null) {
                temp.close();
            }
        }
        
    }
    
    /**
     * Restores the inputs after a failed send but keeps the typed text, so the user can retry.
     * showToast chooses whether the failure message appears.
     */
    private void onUnableToSend(boolean showToast) {
        sendCommentButton.setEnabled(true);
        commentArea.setEnabled(true);
        if (showToast) {
            Toast.makeText(CommentsActivity.this, R.string.unable_to_send_comment, Toast.LENGTH_LONG).show();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the last cursor that updateList opened; earlier ones were closed on each swap.
        if (cursor != null) {
            cursor.close();
        }
    }
}
