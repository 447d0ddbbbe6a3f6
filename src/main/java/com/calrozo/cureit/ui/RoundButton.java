/*
 * Compound button that inflates a text label and a progress bar into itself. The showText
 * attribute can make the label visible, setText changes its text, and setProgressEnabled shows or
 * removes the progress bar.
 */
package com.calrozo.cureit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrozo.cureit.R;

public class RoundButton extends RelativeLayout {

    private TextView tv;
    private ProgressBar progress;

    public RoundButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.round_button, this);

        tv = (TextView) findViewById(R.id.txt);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RoundButton, 0, 0);
        // When the attribute is absent, the text stays as the layout sets it. The array is recycled
        // right after reading.
        boolean showText = a.getBoolean(R.styleable.RoundButton_showText, false);
        a.recycle();

        if(showText) {
            tv.setVisibility(View.VISIBLE);
        }

        setClickable(true);
        // This empty listener makes clicks do nothing until a caller sets its own with
        // setOnClickListener, which replaces it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        progress = (ProgressBar) findViewById(R.id.progress);
    }

    public void setText(String text) {
        tv.setText(text);
    }

    public void setProgressEnabled(boolean enabled) {
        // GONE rather than INVISIBLE means the hidden bar takes no space in the layout.
        progress.setVisibility(enabled ? VISIBLE : GONE);
    }
}
