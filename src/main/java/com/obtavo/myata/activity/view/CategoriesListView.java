/*
 * Shows either a list of categories or a list of VK groups through one internal adapter, depending
 * on which init overload was called last. Each overload clears the other mode's data and listener.
 * In category mode, passing chosen or banned group ids adds a leading header row bound to null,
 * and that row shows group counts. Both modes put selected or shown items ahead of the rest. Cells
 * are built once with click handlers that forward open, choose and check actions to whichever
 * listener is set, and they read the item the cell is bound to at click time.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.vk.VkGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoriesListView extends ListView {

    private ChooseGroupListener chooseGroupListener;
    public List<Category> categories;
    private ChooseCategoryListener chooseCategoryListener;
    private CategoriesAdapter categoriesAdapter;
    private List<VkGroup> groups;
    /**
     * True when the list has the extra header row at position 0, so every item position is shifted
     * by one.
     */
    private boolean isMainCategoriesList;
    /**
     * These ids are used only for the header row's count: the chosen ones are the numerator, and
     * chosen plus banned are the denominator.
     */
    private Collection<Long> chosenGroups;
    private Collection<Long> bannedGroups;

    public CategoriesListView(Context context) {
        super(context);
        init();
    }

    public CategoriesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoriesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, so the adapter exists before any init overload or getView call.
     */
    private void init() {
        categoriesAdapter = new CategoriesAdapter();
        setAdapter(categoriesAdapter);
    }

    public void init(Collection<Long> chosenGroups, Collection<Long> bannedGroups, List<Category> categories, ChooseCategoryListener listener) {

        // Either collection being non-null, even if it is empty, turns on the header row.
        isMainCategoriesList = chosenGroups != null || bannedGroups != null;
        this.chosenGroups = chosenGroups;
        this.bannedGroups = bannedGroups;

        chooseCategoryListener = listener;
        chooseGroupListener = null;
        groups = null;

        this.categories = null;
        // Builds a new list in two passes: selected categories first, then the rest, and each pass
        // keeps the input order. For example, [A, B*, C, D*] becomes [B*, D*, A, C]. The caller's
        // list itself is not reordered.
        if (categories != null) {
            this.categories = new ArrayList<Category>();
            for (Category c : categories) {
                if (c.isSelected != null && c.isSelected) {
                    this.categories.add(c);
                }
            }
            for (Category c : categories) {
                if (c.isSelected != null && c.isSelected) {
                    continue;
                }
                this.categories.add(c);
            }
        }
        categoriesAdapter.notifyDataSetChanged();
        // Scrolls back to the first row after the new data is bound.
        setSelection(0);
    }

    public void init(List<VkGroup> groups, ChooseGroupListener listener) {

        chooseCategoryListener = null;
        chooseGroupListener = listener;
        categories = null;
        this.groups = null;

        // Uses the same two-pass ordering as for categories, with groups shown in the app placed
        // first.
        if (groups != null) {
            this.groups = new ArrayList<VkGroup>();

            for (VkGroup gr : groups) {
                if (gr.isShownInAp != null && gr.isShownInAp) {
                    this.groups.add(gr);
                }
            }
            for (VkGroup gr : groups) {
                if (gr.isShownInAp != null && gr.isShownInAp) {
                    continue;
                }
                this.groups.add(gr);
            }
        }
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinds the visible rows after the caller has changed item state in place.
     */
    public void update() {
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Example: 3 chosen and 2 banned ids give the text "3/5", a checked box and a visible icon.
     * With no chosen ids the box is unchecked and the icon is gone.
     */
    private void updateGroupsNumber(CategoryCell convertView) {
        int bannedGroupsSize = (bannedGroups == null ? 0 : bannedGroups.size());
        int chosenGroupsSize = (chosenGroups == null ? 0 : chosenGroups.size());

        convertView.categoriesNumber.setText(String.valueOf(chosenGroupsSize) + "/" + String.valueOf(bannedGroupsSize + chosenGroupsSize));
        convertView.selectCategory.setChecked(chosenGroupsSize > 0);
        convertView.selectedCategoryIcon.setVisibility(chosenGroupsSize > 0 ? VISIBLE : GONE);
    }

    private class CategoriesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // In header mode the count is one more than the number of categories, so 5 categories
            // give 6 rows. With neither list set the count is 0.
            int cnt = 0;
            if (categories != null) {
                cnt = categories.size();
                if (isMainCategoriesList) {
                    cnt++;
                }
            } else if (groups != null) {
                cnt = groups.size();
            }
            return cnt;
        }

        @Override
        public Object getItem(int i) {
            Object o = null;
            if (categories != null) {
                if (isMainCategoriesList) {
                    // Position 0 is the header and maps to null; every later position is shifted
                    // back by one.
                    o = i == 0 ? null : categories.get(i - 1);
                } else {
                    o = categories.get(i);
                }
            } else if (groups != null) {
                o = groups.get(i);
            }
            return o;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Handlers are attached only when a cell is first built. Because they read
            // cell.category and cell.group at click time, a recycled cell reports the item it
            // currently shows.
            if (convertView == null) {
                convertView = new CategoryCell(getContext());
                final CategoryCell cell = (CategoryCell) convertView;
                cell.categoryImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The category listener takes precedence, although each init overload
                        // leaves only one of the two non-null.
                        if (chooseCategoryListener != null) {
                            chooseCategoryListener.onOpen(cell.category);
                        } else if (chooseGroupListener != null) {
                            chooseGroupListener.onOpen(cell.group);
                        }
                    }
                });
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chooseCategoryListener != null) {
                            chooseCategoryListener.onChoose(cell.category);
                        } else if (chooseGroupListener != null) {
                            chooseGroupListener.onChoose(cell.group);
                        }
                    }
                });
                cell.selectCategory.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chooseCategoryListener != null) {
                            chooseCategoryListener.onCheck(cell.category);
                            // A null category means the header row, whose count comes from the
                            // group collections rather than from subcategories.
                            if (cell.category != null) {
                                cell.updateCategoriesNumber();
                            } else {
                                updateGroupsNumber(cell);
                            }
                        } else if (chooseGroupListener != null) {
                            chooseGroupListener.onCheck(cell.group);
                        }
                    }
                });
            }
            // Binding repeats the getItem mapping. The else branch is reached only when groups are
            // set, since getCount is 0 when both lists are null.
            if (convertView instanceof CategoryCell) {
                Object o = null;
                if (categories != null) {
                    if (isMainCategoriesList) {
                        o = i == 0 ? null : categories.get(i - 1);
                    } else {
                        o = categories.get(i);
                    }
                } else {
                    o = groups.get(i);
                }
                ((CategoryCell) convertView).setObject(o, chosenGroups != null && chosenGroups.size() > 0);
                // setObject has just reset the icon, so the header's counter, box and icon are set
                // afterwards from the group collections.
                if (o == null) {
                    updateGroupsNumber((CategoryCell) convertView);
                }
            }

            return convertView;

        }
    }

    /**
     * Callbacks for category mode: onOpen comes from the image, onChoose from the row and onCheck
     * from the check box. For the header row the category passed is null.
     */
    public interface ChooseCategoryListener {

        void onOpen(Category category);

        void onChoose(Category category);

        void onCheck(Category category);
    }

    /**
     * The same three callbacks for group mode, each receiving the group that the tapped cell is
     * bound to.
     */
    public interface ChooseGroupListener {

        void onOpen(VkGroup group);

        void onChoose(VkGroup group);

        void onCheck(VkGroup group);
    }
}
