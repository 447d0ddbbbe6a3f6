/*
 * Stacks one ChecklistItemView per ingredient in a vertical list, each followed by a thin divider.
 * A tap on any row is forwarded to the single registered listener along with that row's
 * ingredient. setListener must be called before rows can be tapped, because onClick calls the
 * listener directly.
 */
package com.calrozo.cureit.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calrozo.cureit.model.Ingredient;

import java.util.List;

public class ChecklistItemsContainer extends LinearLayout implements View.OnClickListener {

    public interface IngredientClickListener {
        void onIngredientClick(Ingredient ingredient);
    }

    private IngredientClickListener listener;

    public ChecklistItemsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setListener(IngredientClickListener listener) {
        this.listener = listener;
    }

    public void clearChecklist() {
        removeAllViews();
    }

    /**
     * Appends to any rows already present instead of replacing them, so callers call
     * clearChecklist first to rebuild. Every row, the last one included, gets a divider after it.
     */
    public void setChecklistItems(List<Ingredient> recipeIngredients) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        for(Ingredient i : recipeIngredients) {
            ChecklistItemView child = new ChecklistItemView(getContext(), i);
            child.setOnClickListener(this);
            addView(child, lp);
            addDivider();
        }
    }

    @Override
    public void onClick(View v) {
        // Only ChecklistItemView children are given this container as their click listener; the
        // dividers have none, so the cast holds.
        listener.onIngredientClick(((ChecklistItemView)v).getIngredient());
    }

    private void addDivider(){
        View v = new View(getContext());
        v.setBackgroundColor(Color.parseColor("#D4EBB5"));
        // The height of 2 is in pixels, not dp, so the divider's thickness on screen changes with
        // screen density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
        addView(v, lp);
    }
}
