/*
 * Lays categories out as a grid by making each list row a horizontal strip of BestCategoryCell
 * tiles separated by thin spacers. The column count is fixed at construction. The adapter maps row
 * i to the categories starting at i times the column count and hides tiles past the end. The
 * update handler given to init is passed to every tile when it is bound.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.util.C;

import java.util.List;

public class FirstChooseCategoryListView extends ListView {

    /**
     * One column plus one for every 200 units of C.pixelsToDp(C.width()). For example, 360 gives 2
     * columns and 800 gives 5, which the constructors then cap at 4.
     */
    private int numberOfColumns = 1 + (int)(((float)C.pixelsToDp(C.width())) / 200);
    private Handler<Void> updatehandler;
    private List<Category> categories;
    private FirstChooseCategoryAdapter adapter;

    public FirstChooseCategoryListView(Context context) {
        super(context);
        if (numberOfColumns > 4) {
            numberOfColumns = 4;
        }
    }

    public FirstChooseCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (numberOfColumns > 4) {
            numberOfColumns = 4;
        }
    }

    public FirstChooseCategoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (numberOfColumns > 4) {
            numberOfColumns = 4;
        }
    }

    /**
     * A new adapter is set on every call. The handler is stored after notifying, and it is read
     * when rows are bound in getView.
     */
    public void init(List<Category> categories, Handler<Void> updateHandler) {
        adapter = new FirstChooseCategoryAdapter();
        setAdapter(adapter);
        this.categories = categories;
        adapter.notifyDataSetChanged();
        this.updatehandler = updateHandler;
    }

    private class FirstChooseCategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rounds up: 7 categories in 2 columns give 6/2+1 = 4 rows. An empty list yields one
            // row, because -1/2 is 0 in Java integer division, and all of that row's tiles are
            // hidden.
            return (categories == null ? 0 : (categories.size() - 1) / numberOfColumns + 1);
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new LinearLayout(getContext());
                // Row height is C.width() divided by the column count and then by 1.88.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(((float)C.width()) / numberOfColumns / 1.88)));
                ((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
                final ViewGroup cell = (ViewGroup)view;
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // consumes clicks on the row background
                    }
                });

                // Adds numberOfColumns tiles, with a spacer C.dpToPixels(2) wide before every tile
                // except the first.
                for (int j=0; j< numberOfColumns; j++) {
                    if (j > 0) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(C.dpToPixels(2), ViewGroup.LayoutParams.MATCH_PARENT);
                        View v = new View(getContext());
                        v.setLayoutParams(params);
                        cell.addView(v);
                    }
                    cell.addView(new BestCategoryCell(getContext()));
                }
            }

            ViewGroup cell = (ViewGroup)view;
            // Spacers are skipped, so index advances only per tile. For example, row 3 with 2
            // columns and 7 categories binds category 6 and hides the second tile.
            int index = i * numberOfColumns;
            for (int j=0; j<cell.getChildCount(); j++) {
                View v = cell.getChildAt(j);
                if (!(v instanceof BestCategoryCell)) {
                    continue;
                }
                BestCategoryCell bestCategoryCell = (BestCategoryCell)v;
                bestCategoryCell.populate(categories != null && index < categories.size() ? categories.get(index) : null, updatehandler);
                index++;
            }

            return cell;
        }
    }
}
