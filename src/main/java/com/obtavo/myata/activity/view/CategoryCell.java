/*
 * Renders one row of the categories list for three kinds of item: a category with a subcategory
 * counter, a VK group with its shown-in-app check state, or null for a header row. setObject first
 * restores the default visibilities, because list rows are reused, and then fills the fields for
 * that kind. The header's content depends on UserData's VK token and profile. The fields are
 * public so the owning list can attach click handlers and refresh the counter.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obtavo.myata.R;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.util.UserData;

public class CategoryCell extends LinearLayout {

    public TextView categoriesNumber;
    public CheckBox selectCategory;
    public Category category;
    public VkGroup group;
    public ImageView categoryImage;
    public TextView categoryTitle;
    public ImageView defaultProfileImage;
    public ImageView selectedCategoryIcon;
    private AQuery aq;

    public CategoryCell(Context context) {
        super(context);
        init(context);
    }

    public CategoryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.category_item, this, true);
        }

        aq = new AQuery(this);

        categoryImage = (ImageView)findViewById(R.id.categoryImage);
        categoriesNumber = (TextView)findViewById(R.id.categoriesNumber);
        categoryTitle = (TextView)findViewById(R.id.categoryTitle);
        selectCategory = (CheckBox)findViewById(R.id.selectCategory);
        defaultProfileImage = (ImageView)findViewById(R.id.defaultProfileImage);
        selectedCategoryIcon = (ImageView)findViewById(R.id.selectedCategoryIcon);
    }

    /**
     * Any non-null object that is not a Category is cast to VkGroup. hasChosenGroups matters only
     * for the header row, and only when a VK token exists.
     */
    public void setObject(Object o, boolean hasChosenGroups) {
        // Cleared first so the click handlers never see the previous row's item.
        category = null;
        group = null;

        categoriesNumber.setVisibility(VISIBLE);
        selectCategory.setVisibility(VISIBLE);
        categoryImage.setVisibility(VISIBLE);
        defaultProfileImage.setVisibility(INVISIBLE);
        selectedCategoryIcon.setVisibility(GONE);

        if (o != null) {
            if (o instanceof Category) {
                category = (Category)o;
                if (category.image != null) {
                    aq.id(categoryImage).image(category.image.large, true, true);
                }
                if (category.title != null) {
                    categoryTitle.setText(category.title.ru);
                }
                selectCategory.setChecked(category.isSelected != null && category.isSelected);
                // The icon here depends on the category's own flag; updateCategoriesNumber, called
                // next, sets it again from the subcategory selections.
                if (selectCategory.isChecked() && category.subcategories != null) {
                    selectedCategoryIcon.setVisibility(VISIBLE);
                }
                updateCategoriesNumber();
            } else {
                group = (VkGroup)o;
                if (group.bestImage() != null) {
                    aq.id(categoryImage).image(group.bestImage());
                }
                categoryTitle.setText(group.name);
                selectCategory.setChecked(group.isShownInAp != null && group.isShownInAp);
                categoriesNumber.setVisibility(GONE);
            }
        } else if (UserData.vkToken() == null) {
            defaultProfileImage.setVisibility(VISIBLE);
            categoryImage.setVisibility(INVISIBLE);
            categoryTitle.setText(R.string.login_to_read_your_groups);
            categoriesNumber.setVisibility(GONE);
            selectCategory.setVisibility(GONE);
        } else {
            if (hasChosenGroups) {
                selectedCategoryIcon.setVisibility(VISIBLE);
            }
            categoryTitle.setText(R.string.my_groups);
            VkProfile vkProfile = UserData.vkProfile();
            if (vkProfile != null) {
                aq.id(categoryImage).image(vkProfile.getAvatar());
            }
        }
    }

    /**
     * Precondition: category is non-null. For example, 2 of 5 selected subcategories give "2/5"
     * and a visible icon, while 0 of 5 give "0/5" and hide it. A category without subcategories
     * hides the counter.
     */
    public void updateCategoriesNumber() {
        if (category.subcategories != null) {
            int selected = 0;
            for (Category c : category.subcategories) {
                if (c.isSelected != null && c.isSelected) {
                    selected++;
                }
            }
            categoriesNumber.setText(selected + "/" + category.subcategories.size());
            selectedCategoryIcon.setVisibility((selected > 0) ? VISIBLE : GONE);
        } else {
            categoriesNumber.setVisibility(GONE);
        }
    }
}
