/*
 * Lists the user's favourite categories and opens the favourite feed of the one tapped. init
 * builds the list from the category catalogue held in UserData and the favourite categories found
 * in the local item table. When the catalogue is absent, it is fetched with CocktailNetworking,
 * retried on error and cancelled in onStop. onResume first removes favourites queued for deletion
 * by NewsFeedFragment, then builds the list or restarts a cancelled fetch.
 */
package com.obtavo.myata.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.activity.view.CategoryCell;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.categories.CategoryTitle;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.util.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouritesActivity extends AnalyzedActivity {

    /**
     * Loads category images and the profile avatar into the list cells.
     */
    AQuery aq;

    /**
     * The pending category request, cancelled in onStop and replaced by each updateCategories
     * call.
     */
    AsyncTask asyncTask;
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (asyncTask != null)
            asyncTask.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AQuery(this);

        setContentView(R.layout.favourites);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        if (UserData.allCategories() == null) {
            updateCategories();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Deletions queued on the shared static list are applied before the list is built, so
        // removed favourites do not appear. The list is then cleared so they are not applied
        // twice.
        if (NewsFeedFragment.favouriteItemsToDelete != null) {
            for (VkFeedItem item : NewsFeedFragment.favouriteItemsToDelete) {
                DatabaseHelper.helper().itemDao().removeFavourite(item);
            }
            NewsFeedFragment.favouriteItemsToDelete.clear();
        }
        // If the catalogue is still missing, a fetch starts only when none exists or onStop
        // cancelled the last one. Right after onCreate, the fetch it started is still live, so
        // none is duplicated.
        if (UserData.allCategories() != null) {
            init();
        } else if (asyncTask == null || asyncTask.isCancelled()) {
            // The load that onStop cancelled starts again.
            updateCategories();
        }
    }
    
    
    /**
     * Builds the rows in a fixed order: a by-date entry, then catalogue categories with favourites
     * in catalogue order, then favourite categories the catalogue lacks, then the my-groups entry.
     * For example, catalogue A, B, C with favourites in B, X and my_groups yields: by date, B, X,
     * my groups.
     */
    private void init() {
        final List<Category> allCategories = UserData.allCategories();
        
        final VkProfile profile = UserData.vkProfile();
        
        final List<Category> categories = new ArrayList<Category>();
        
        // Keyed by category id. Each matched entry is removed, so what is left are favourites
        // absent from the catalogue.
        Map<String, Category> existingCategories = DatabaseHelper.helper().itemDao().favouriteCategoriesTitles();
        
        Category temp = new Category();
        temp.title = new CategoryTitle(getResources().getString(R.string.by_date));
        categories.add(0, temp);
        
        if (allCategories != null) {
            for (Category category : allCategories) {
                if (existingCategories.containsKey(category.id)) {
                    temp = existingCategories.get(category.id);
                    // The catalogue's title and image replace the stored ones only when present,
                    // so a partial catalogue entry keeps the stored values.
                    if (category.title != null && category.title.ru != null) {
                        temp.title = category.title;
                    }
                    if (category.image != null && category.image.large != null) {
                        temp.image = category.image;
                    }
                    categories.add(temp);
                    existingCategories.remove(category.id);
                }
            }
        }
        // The my-groups entry is taken out before the leftovers are added, so it ends the list
        // under a localized title. The leftovers follow the map's own iteration order.
        final Category myGroupsCategory = existingCategories.get("my_groups_category_id");
        existingCategories.remove("my_groups_category_id");
        for (String id : existingCategories.keySet()) {
            categories.add(existingCategories.get(id));
        }
        if (myGroupsCategory != null) {
            myGroupsCategory.title = new CategoryTitle(getResources().getString(R.string.my_groups));
            categories.add(myGroupsCategory);
        }
        
        ListView listView = (ListView) findViewById(R.id.favouritesList);
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public Object getItem(int arg0) {
                return categories.get(arg0);
            }

            @Override
            public long getItemId(int arg0) {
                return arg0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup arg2) {
                CategoryCell cell;
                // Reuses a recycled CategoryCell; any other view is replaced by a new cell.
                if (convertView != null && convertView instanceof CategoryCell) {
                    cell = (CategoryCell) convertView;
                } else {
                    cell = new CategoryCell(FavouritesActivity.this);
                }

                final Category category = categories.get(position);

                // Row 0 shows a bundled image. The my-groups row shows the profile avatar, or a
                // bundled logo without one. Other rows load the category's large image with memory
                // and file caching on.
                if (position == 0) {
                    cell.categoryImage.setImageResource(R.drawable.favourites_sorted_by_date);
                } else {
                    if ("my_groups_category_id".equals(category.id)) {
                        if (profile != null && profile.getAvatar() != null) {
                            aq.id(cell.categoryImage).image(profile.getAvatar(), true, true, 0, 0);
                        } else {
                            cell.categoryImage.setImageResource(R.drawable.login_logo_big);
                        }
                    } else {
                        aq.id(cell.categoryImage).image(category.image.large, true, true,  0, 0);
                    }
                }

                // The selection marker, the select control and the counter are hidden because rows
                // here only open feeds.
                cell.selectedCategoryIcon.setVisibility(View.GONE);
                cell.categoryTitle.setText(category.title.ru);

                cell.selectCategory.setVisibility(View.GONE);

                cell.categoriesNumber.setVisibility(View.GONE);

                // The listener is set on every bind so a recycled cell opens the category now at
                // its position.
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent mainActivity = new Intent(FavouritesActivity.this, MainActivity.class);
                        mainActivity.putExtra("isFavouriteFeed", true);
                        mainActivity.putExtra("feedTitle", category.title.ru);
                        mainActivity.putExtra("categoryId", category.id);
                        startActivity(mainActivity);
                    }
                });

                return cell;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Cancels any earlier request first. On error it retries every 5 s until onStop cancels the
     * load. The success path ignores its argument, because init reads from UserData.
     */
    private void updateCategories() {
        // A failed cancel is ignored so a new request still starts.
        if (asyncTask != null) {
            try {
                asyncTask.cancel(true);
            } catch (Exception ignored) {}
        }
        asyncTask = CocktailNetworking.getCategories(new SuccessResult<List<Category>>() {
            @Override
            public void success(List<Category> categories) {
                init();
            }
        }, new ErrorResult() {
            @Override
            public void error(RequestError error) {
                // The retry is posted to a Handler created on the thread running this error
                // callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // No retry once onStop has cancelled the load; onResume starts it again.
                        if (!asyncTask.isCancelled()) {
                            updateCategories();
                        }
                    }
                }, 5000);
            }
        });
    }
}
