/*
 * Displays one category as a tappable tile with an image, a title and a check mark, and flips the
 * category's own isSelected flag when the tile is tapped. init inflates the layout and wires the
 * click, while populate binds a category (or none) and a callback. Each tap first updates the mark
 * and then calls that callback with null.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obtavo.myata.R;
import com.obtavo.myata.db.domain.categories.Category;

public class BestCategoryCell extends FrameLayout {

    private ViewGroup mainLayout;
    private Category category;
    private ImageView categoryImage;
    private ViewGroup checkBox;
    private TextView categoryTitle;
    private Handler<Void> updateHandler;
    private AQuery aq;

    public BestCategoryCell(Context context) {
        super(context);
        init(context);
    }

    public BestCategoryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BestCategoryCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.best_category_item, this, true);
        }

        aq = new AQuery(this);

        // Zero width with weight 1 lets the cell share a horizontal LinearLayout row evenly with
        // its sibling cells.
        setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
        categoryImage = (ImageView)findViewById(R.id.categoryImage);
        checkBox = (ViewGroup) findViewById(R.id.checkBox);
        categoryTitle = (TextView)findViewById(R.id.categoryTitle);

        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category != null) {
                    // A null flag counts as unselected, so the first tap on such a category yields
                    // true.
                    category.isSelected = category.isSelected == null || !category.isSelected;
                    updateCheckBox();
                    if (updateHandler != null) {
                        // Called after the flag has changed, so the owner can react to the new
                        // selection; the argument carries nothing.
                        updateHandler.handle(null);
                    }
                }
            }
        });

    }

    /**
     * Both arguments are stored even when category is null; a later tap on the hidden tile then
     * does nothing because of the null check in the click handler.
     */
    public void populate(Category category, Handler<Void> updateHandler) {
        this.category = category;
        this.updateHandler = updateHandler;
        if (category == null) {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the remaining tiles in
            // the row keep their widths.
            mainLayout.setVisibility(View.INVISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            updateCheckBox();
            categoryTitle.setText(category.title != null ? category.title.ru : "");
            aq.id(categoryImage).image(category.image == null ? null : category.image.large);
        }
    }

    /**
     * Precondition: category is non-null, and both callers check this first. Both false and null
     * hide the mark.
     */
    private void updateCheckBox() {
        checkBox.setVisibility((category.isSelected != null && category.isSelected) ? View.VISIBLE : View.INVISIBLE);
    }

}
