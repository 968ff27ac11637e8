/*
 * Renders one VK comment as a list row: init inflates comment_item and keeps its views, and
 * populate fills in the author name, a round avatar loaded through AQuery, the formatted date and
 * the comment text passed through VkWallPostCell.crSpannable. Rows alternate background colours by
 * their index.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.obtavo.myata.R;
import com.obtavo.myata.db.domain.vk.VkComment;
import com.obtavo.myata.util.C;

public class VkCommentCell extends LinearLayout {
    Context context;
    private AQuery aq;

    private ImageView avatar;
    private TextView title;
    private TextView date;
    private TextView commentTextView;

    /**
     * A single options object shared by every cell; the static block sets round to 180 once,
     * before any avatar loads.
     */
    private static final ImageOptions imageOptions = new ImageOptions();
    static {
        imageOptions.round=180;
    }

    public VkCommentCell(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VkCommentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        aq = new AQuery(getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) inflater.inflate(R.layout.comment_item, this, true);

        avatar = (ImageView) findViewById(R.id.avatar);
        title = (TextView) findViewById(R.id.titleLabel);
        date = (TextView) findViewById(R.id.dateLabel);
        commentTextView = (TextView) findViewById(R.id.commentTextView);
        // Without LinkMovementMethod the link spans produced in populate would show but not
        // respond to taps.
        commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void populate(VkComment comment, int idx) {
        title.setText(comment.profileName);
        aq.id(avatar).image(comment.profileImage, imageOptions);
        date.setText(C.dateForFeed(comment.date));
        Pair<Boolean, CharSequence> pair = VkWallPostCell.crSpannable(getContext(), comment.text, false);
        commentTextView.setText(pair.second);
        // Even indexes get white and odd ones light grey, so idx 3 gives rgb(245, 245, 245).
        setBackgroundColor(idx%2==0 ? Color.WHITE : Color.rgb(245, 245, 245));
    }
}
