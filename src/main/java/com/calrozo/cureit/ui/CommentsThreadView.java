/*
 * Renders a flat list of comments as an indented thread. Comments are sorted by numeric id and
 * each is inflated into a row. A reply is inserted just below its parent row, with a left margin
 * one offset deeper than the parent's. Each row's reply view carries the comment id as its tag,
 * which serves both the click callback and the lookup of parent rows. mapCommentsMargins records
 * the margin given to each nested comment so that deeper levels can add to it.
 */
package com.calrozo.cureit.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.RemedyComment;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CommentsThreadView extends LinearLayout implements View.OnClickListener {

    /**
     * Left margin added per nesting level, in pixels: a reply to a top-level comment gets 30 and a
     * reply to that reply gets 60.
     */
    private static final int SUB_COMMENT_OFFSET = 30;

    public interface OnCommentClickListener {
        void onCommentClick(String commentId);
    }

    private OnCommentClickListener listener;
    private HashMap<String, Integer> mapCommentsMargins = new HashMap<String, Integer>();

    public CommentsThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    public void clearComments() {
        removeAllViews();
    }

    public void showComments(List<RemedyComment> comments) {
        // Sorts the caller's list in place. Every id must parse as an integer or valueOf throws.
        // Ascending order lets a parent be added before its replies when parents have lower ids; a
        // reply whose parent row is not yet present is dropped in addComment.
        Collections.sort(comments, new Comparator<RemedyComment>(){
            public int compare(RemedyComment o1, RemedyComment o2) {
                return Integer.valueOf(o1.commentId) - Integer.valueOf(o2.commentId);
            }
        });

        LayoutInflater li = LayoutInflater.from(getContext());

        for(RemedyComment c : comments) {
            View v = li.inflate(R.layout.remedy_comment, null);

            TextView tvUserName = (TextView)v.findViewById(R.id.userName);
            tvUserName.setText(c.user.UserName);

            TextView tvText = (TextView)v.findViewById(R.id.text);
            tvText.setText(c.text);

            TextView tvReply = (TextView)v.findViewById(R.id.reply);
            tvReply.setOnClickListener(this);
            tvReply.setTag(c.commentId);

            addComment(c, v);
        }
        invalidate();
    }

    @Override
    public void onClick(View v) {
        String commentId = (String)v.getTag();
        listener.onCommentClick(commentId);
    }

    private void addComment(RemedyComment c, View commentView) {
        if(TextUtils.isEmpty(c.hierarchyCommentId)) {
            addView(commentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            // The tagged view is the parent's reply view, and its parent view is treated as that
            // comment's row when finding the insert position.
            View v = findViewWithTag(c.hierarchyCommentId);
            if(v != null) {
                View parentView = (View)v.getParent();

                Integer parentMargin = mapCommentsMargins.get(c.hierarchyCommentId);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if(parentMargin != null) {
                    lp.leftMargin = parentMargin.intValue() + SUB_COMMENT_OFFSET;
                } else {
                    lp.leftMargin = SUB_COMMENT_OFFSET;
                }
                int index = indexOfChild(parentView);
                // Inserting right after the parent row places later replies above earlier ones to
                // the same parent: replies 5 and 7 to comment 2 end up ordered 2, 7, 5.
                addView(commentView, index + 1, lp);
                mapCommentsMargins.put(c.commentId, lp.leftMargin);
            }
        }
    }
}
