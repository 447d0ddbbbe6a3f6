/*
 * Builds one clickable checklist row for an ingredient. It inflates its layout into itself, fills
 * the image and name from the ingredient, and keeps the ingredient so a click handler can read it
 * back through getIngredient.
 */
package com.calrozo.cureit.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ingredient;
import com.loopj.android.image.SmartImageView;

public class ChecklistItemView extends RelativeLayout {

    private Ingredient ingredient;

    public ChecklistItemView(Context context, Ingredient value) {
        super(context);
        this.ingredient = value;

        LayoutInflater.from(context).inflate(R.layout.checklist_item, this);

        SmartImageView ivIngredient = (SmartImageView) findViewById(R.id.img);

        // With a null or empty image URL the default drawable is set at once; otherwise the same
        // drawable is passed as the fallback for loading from the URL.
        if(!TextUtils.isEmpty(value.ImageUrl)) {
            ivIngredient.setImageUrl(value.ImageUrl, R.drawable.default_ingredient);
        } else {
            ivIngredient.setImageResource(R.drawable.default_ingredient);
        }

        TextView tvName = (TextView) findViewById(R.id.name);
        tvName.setText(this.ingredient.Name);

        setClickable(true);
        setBackgroundResource(R.drawable.checklist_selector);
    }

    public Ingredient getIngredient() {
        return ingredient;
    }
}
