/*
 * Lets the user choose the feed sources to read: categories with their subcategories and, once a
 * VK token exists, the user's VK groups. Loading runs as a chain of network requests, groups first
 * and then categories. The results fill two CategoriesListView pages in a two-page ViewPager. Page
 * 0 lists the top-level entries, and page 1 shows either one category's subcategories or the group
 * list. Choices live in selectedSubcategories, chosenGroups and bannedGroups, which are written to
 * UserData after each change and mirrored onto the isSelected and isShownInAp flags of the loaded
 * objects. The read button, and leaving from page 0, need at least one chosen group or
 * subcategory.
 */
package com.obtavo.myata.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.myata.R;
import com.obtavo.myata.activity.view.CategoriesListView;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.vk.VkConnector;
import com.obtavo.myata.view.textviews.RobotoLightButton;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseCategoriesActivity extends AnalyzedActionBarActivity {

    private RobotoLightButton readButton;
    private TextView titleLabel;
    private View backButton;
    private ProgressBar categoriesProgressBar;
    private CategoriesListView chooseCategoryList, chooseSubcategoryList;
    private List<Category> categories;
    private List<VkGroup> groups;
    /**
     * Ids of VK groups included in the feed. This stays null until a load path sets it: an empty
     * set when there is no token, or the stored set once groups arrive.
     */
    private Set<Long> chosenGroups;
    /**
     * Ids of groups the user switched off. Each single toggle and selectAllGroups move ids between
     * this set and chosenGroups.
     */
    private Set<Long> bannedGroups;
    /**
     * Subcategory ids that are selected. Both single-subcategory toggles and whole-category
     * toggles edit this set.
     */
    private Set<String> selectedSubcategories;
    private View hintLayout;
    private ViewPager viewPager;
    /**
     * True between onStart and onStop. Failed requests schedule a retry only while it is true.
     */
    private boolean reloadEnabled;
    /**
     * Non-null while a load chain is running or a retry is pending. updateView starts nothing
     * while it is set, so two loads never overlap.
     */
    private AsyncTask currentRequest;
    /**
     * Lets the first onStart after onCreate skip merging the stored sets, since onCreate has just
     * read them from UserData.
     */
    private boolean afterCreate = false;


    @Override
    protected void onStop() {
        super.onStop();

        // Once the activity is no longer visible, error handlers stop scheduling retries and clear
        // currentRequest instead.
        reloadEnabled = false;
    }


    @Override
    protected void onStart() {
        super.onStart();

        reloadEnabled = true;

        // categories stays null until a categories request succeeds. updateView restarts loading
        // unless a request is still pending, as it is on the first onStart right after onCreate's
        // call.
        if (categories == null) {
            updateView();
        } else {
            // On a later return to this screen, UserData may have been changed by the opened feed,
            // so the stored sets are merged into the in-memory ones.
            if (!afterCreate) {
                if (bannedGroups != null) {
                    // Banned ids only grow here: ids banned elsewhere are added and none are
                    // removed.
                    bannedGroups.addAll(UserData.bannedGroups());
                }

                if (chosenGroups != null) {
                    HashSet<Long> temp = UserData.chosenGroups();
                    if (temp.size() > 0) {
                        // Intersection: ids dropped elsewhere disappear, and ids added elsewhere
                        // are not picked up. For example, in-memory {1,2,3} with stored {2,4}
                        // gives {2}.
                        chosenGroups.retainAll(temp);
                    } else {
                        chosenGroups.clear();
                    }
                }

                if (selectedSubcategories != null) {
                    HashSet<String> temp = UserData.selectedSubcategories();
                    if (temp.size() > 0) {
                        selectedSubcategories.retainAll(temp);
                    } else {
                        selectedSubcategories.clear();
                    }
                }

                // Recomputes category flags from the merged set before both lists redraw, so the
                // checkmarks match the stored state.
                updateSelectedCategories();

                chooseCategoryList.update();
                chooseSubcategoryList.update();
                updateReadButton();
            }
        }
        afterCreate = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        afterCreate = true;

        setContentView(R.layout.feed_settings);

        categoriesProgressBar = (ProgressBar) findViewById(R.id.categoriesProgressBar);

        ViewGroup viewForPager = (LinearLayout) findViewById(R.id.viewForPager);
        // Pages are switched only programmatically; swiping is disabled
        viewPager = new ViewPager(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return false;
            }
        };

        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        viewForPager.addView(viewPager);

        // Both lists are looked up here and then detached from their layout parents, because the
        // pager adapter adds them as its pages and a view can have only one parent.
        chooseCategoryList = (CategoriesListView) findViewById(R.id.chooseCategoryList);
        chooseSubcategoryList = (CategoriesListView) findViewById(R.id.chooseSubcategoryList);

        ((ViewGroup) chooseCategoryList.getParent()).removeView(chooseCategoryList);
        ((ViewGroup) chooseSubcategoryList.getParent()).removeView(chooseSubcategoryList);

        // Read before any categories can arrive, because updateSelectedCategories and
        // selectCategory use this set without a null check.
        selectedSubcategories = UserData.selectedSubcategories();
        readButton = (RobotoLightButton) findViewById(R.id.readButton);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here means back from the feed does not return to this screen.
                C.event("Choose categories", "read");
                startActivity(new Intent(ChooseCategoriesActivity.this, MainActivity.class));
                finish();
            }
        });

        // Starts the first load. The onStart that follows finds currentRequest set by this call
        // and does not start a second one.
        updateView();

        // Always two pages. Page 1 reuses one list view whose content is replaced by init each
        // time it is opened.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                CategoriesListView view;
                if (position == 0) {
                    view = chooseCategoryList;
                } else {
                    view = chooseSubcategoryList;
                }

                // The page view itself is returned as the page key, which isViewFromObject
                // compares by identity.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                return view;
            }
        });

        // getActionBar exists only from Honeycomb on. The layout supplies its own title and back
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }


    /**
     * Called only from the hint's click listeners, which exist only after showCategoriesList has
     * set hintLayout. The stored flag keeps the hint from appearing after later loads.
     */
    private void hideHint() {
        UserData.setChooseCategoriesHintIsShown();
        hintLayout.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        // On the subcategory or group page, back returns to page 0 and refreshes the category list
        // so changes made on page 1 show there.
        if (viewPager.getCurrentItem() > 0) {
            C.event("Choose categories", "back from subcategories");
            chooseCategoryList.update();
            viewPager.setCurrentItem(0);
            titleLabel.setText(R.string.choose_categories_title);
        } else {
            // The read button's enabled state doubles as the "something is selected" check.
            // Without a selection, leaving is refused with a toast.
            if (readButton.isEnabled()) {
                C.event("Choose categories", "back");
                super.onBackPressed();
            } else {
                Toast.makeText(this, getString(R.string.no_selected_categories), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Without a VK token, the group sets start empty, groups stays null and only categories load.
     * With a token, groups load first and categories are chained after them. currentRequest is
     * cleared when categories succeed, or when a failed request is not retried.
     */
    private void updateView() {
        // A load already in flight or waiting to retry makes this call a no-op.
        if (currentRequest == null) {
            chooseCategoryList.setVisibility(View.INVISIBLE);
            categoriesProgressBar.setVisibility(View.VISIBLE);

            if (UserData.vkToken() == null) {
                chosenGroups = new HashSet<Long>();
                bannedGroups = new HashSet<Long>();
                getCategories();
            } else {
                getUserGroups();
            }
        }
    }


    /**
     * On success, the stored group sets and the group list are kept, then getCategories replaces
     * currentRequest to continue the chain. On error, a retry is posted after 2000 ms while
     * reloadEnabled holds. Meanwhile currentRequest still points at the failed request, so
     * updateView stays blocked.
     */
    private void getUserGroups() {
        currentRequest = VkNetworking.getUserGroups(new SuccessResult<List<VkGroup>>() {
            @Override
            public void success(List<VkGroup> vkGroups) {
                chosenGroups = UserData.chosenGroups();
                bannedGroups = UserData.bannedGroups();
                groups = vkGroups;
                getCategories();
            }
        }, new ErrorResult() {
            @Override
            public void error(RequestError e) {
                Toast.makeText(getApplicationContext(), R.string.category_error, Toast.LENGTH_SHORT).show();
                if (reloadEnabled) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A retry already posted still runs even if onStop has cleared
                            // reloadEnabled in the meantime.
                            getUserGroups();
                        }
                    }, 2000);
                } else {
                    // Without a retry, the next onStart loads again.
                    currentRequest = null;
                }
            }
        });
    }


    /**
     * Last step of every load chain. Retries follow the same 2000 ms rule as getUserGroups.
     */
    private void getCategories() {
        currentRequest = CocktailNetworking.getCategories(new SuccessResult<List<Category>>() {
            @Override
            public void success(List<Category> categories) {
                // The callback parameter shadows the field, hence the qualified assignment.
                ChooseCategoriesActivity.this.categories = categories;
                updateSelectedCategories();
                showCategoriesList();
                // Cleared only after the list is built, so a new updateView call can start a fresh
                // load.
                currentRequest = null;
            }
        }, new ErrorResult() {
            @Override
            public void error(RequestError e) {
                Toast.makeText(getApplicationContext(), R.string.category_error, Toast.LENGTH_SHORT).show();
                if (reloadEnabled) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCategories();
                        }
                    }, 2000);
                } else {
                    currentRequest = null;
                }
            }
        });
    }


    /**
     * Derives the selected flags from selectedSubcategories. For example, category A with
     * subcategories a1 and a2 and selected set {a2} gives a1 false, a2 true and A true. A category
     * without subcategories always ends unselected, since its own id is not checked.
     */
    private void updateSelectedCategories() {
        for (Category c : categories) {
            boolean categoryIsSelected = false;
            if (c.subcategories != null) {
                for (Category sub : c.subcategories) {
                    if (selectedSubcategories.contains(sub.id)) {
                        categoryIsSelected = true;
                        sub.isSelected = true;
                    } else {
                        sub.isSelected = false;
                    }
                }
            }
            c.isSelected = categoryIsSelected;
        }
    }


    /**
     * Each handler below treats a null Category as the groups entry of the list.
     */
    private void showCategoriesList() {
        categoriesProgressBar.setVisibility(View.GONE);
        chooseCategoryList.setVisibility(View.VISIBLE);

        chooseCategoryList.init(chosenGroups, bannedGroups, categories, new CategoriesListView.ChooseCategoryListener() {
            @Override
            public void onCheck(Category c) {
                // A non-null entry toggles a category or subcategory. Null toggles all groups at
                // once.
                if (c != null) {
                    selectCategory(c);
                    UserData.setSelectedSubcategories(selectedSubcategories);
                } else {
                    selectAllGroups();
                }

                updateReadButton();
            }


            @Override
            public void onChoose(Category c) {
                // Without a token, VK login starts, and onActivityResult reloads after a
                // successful login. With a token, page 1 is filled with the loaded groups.
                if (c == null) {
                    if (UserData.vkToken() == null) {
                        C.labeledEvent("Choose categories", "groups", "login to open groups");
                        VkConnector.login(ChooseCategoriesActivity.this, 10100);
                    } else {
                        C.labeledEvent("Choose categories", "groups", "open groups list");
                        chooseSubcategoryList.init(groups, new CategoriesListView.ChooseGroupListener() {
                            @Override
                            public void onCheck(VkGroup c) {
                                // A null isShownInAp counts as hidden, so the first toggle shows
                                // the group.
                                c.isShownInAp = c.isShownInAp == null || !c.isShownInAp;
                                if (c.isShownInAp) {
                                    C.labeledEvent("Choose categories", "groups", "select group");
                                    bannedGroups.remove(c.id);
                                    chosenGroups.add(c.id);
                                } else {
                                    C.labeledEvent("Choose categories", "groups", "deselect group");
                                    bannedGroups.add(c.id);
                                    chosenGroups.remove(c.id);
                                }

                                // Both sets are saved after each toggle so the feed and later
                                // onStart merges see the change.
                                UserData.setChosenGroups(chosenGroups);
                                UserData.setBannedGroups(bannedGroups);
                                updateReadButton();
                            }


                            @Override
                            public void onChoose(VkGroup c) {
                                C.labeledEvent("Choose categories", "groups", "view group");
                                Intent intent = new Intent(ChooseCategoriesActivity.this, MainActivity.class);

                                if (c.name != null) {
                                    intent.putExtra("feedTitle", c.name);
                                }

                                // Opens a feed for just this one group.
                                intent.putExtra("groupIds", new long[]{c.id});

                                startActivity(intent);
                            }


                            @Override
                            public void onOpen(VkGroup c) {
                                // Opening a group behaves exactly like choosing it.
                                onChoose(c);
                            }
                        });
                        titleLabel.setText(R.string.my_groups);
                        viewPager.setCurrentItem(1);
                    }
                } else {
                    C.labeledEvent("Choose categories", "category", "open subcategories", c.title == null ? c.id : c.title.ru);
                    // Page 1 gets this category's subcategories and no group sets.
                    chooseSubcategoryList.init(null, null, c.subcategories, new CategoriesListView.ChooseCategoryListener() {
                        @Override
                        public void onCheck(Category c) {
                            // selectCategory saves the set and recomputes the parent category's
                            // flag.
                            selectCategory(c);
                            updateReadButton();
                        }


                        @Override
                        public void onChoose(Category c) {
                            C.labeledEvent("Choose categories", "subcategory", "view");
                            Intent intent = new Intent(ChooseCategoriesActivity.this, MainActivity.class);

                            if (c.title != null && c.title.ru != null) {
                                intent.putExtra("feedTitle", c.title.ru);
                            }

                            // Opens a feed for just this one subcategory.
                            intent.putExtra("subcategories", new String[]{c.id});

                            startActivity(intent);
                        }


                        @Override
                        public void onOpen(Category c) {
                            onChoose(c);
                        }
                    });
                    viewPager.setCurrentItem(1);
                    if (c.title != null && c.title.ru != null) {
                        titleLabel.setText(c.title.ru);
                    }
                }
            }


            @Override
            public void onOpen(Category c) {
                // With a token and at least one chosen group, opens one feed for all chosen
                // groups. Otherwise this falls back to onChoose, which starts login or shows the
                // group list.
                if (c == null) {
                    if (UserData.vkToken() != null && chosenGroups != null && !chosenGroups.isEmpty()) {
                        if (chosenGroups != null && chosenGroups.size() > 0) {
                            C.labeledEvent("Choose categories", "groups", "view groups");
                            Intent intent = new Intent(ChooseCategoriesActivity.this, MainActivity.class);

                            // The intent extra is a primitive long array. Its order follows the
                            // HashSet's iteration order.
                            long[] groupIds = new long[chosenGroups.size()];
                            int i = 0;
                            for (Long l : chosenGroups) {
                                groupIds[i++] = l;
                            }

                            intent.putExtra("groupIds", groupIds);
                            intent.putExtra("feedTitle", "Мои группы");

                            startActivity(intent);
                        } else {
                            onChoose(c);
                        }
                    } else {
                        onChoose(c);
                    }
                } else {
                    // A selected category with subcategories opens a feed of its selected
                    // subcategories. Any other category opens its subcategory page instead.
                    if (c.isSelected != null && c.isSelected && c.subcategories != null && c.subcategories.size() > 0) {
                        C.labeledEvent("Choose categories", "category", "view category", c.title == null ? c.id : c.title.ru);
                        Intent intent = new Intent(ChooseCategoriesActivity.this, MainActivity.class);

                        List<String> subcategories = new ArrayList<>();
                        for (Category s : c.subcategories) {
                            if (s.isSelected != null && s.isSelected) {
                                subcategories.add(s.id);
                            }
                        }

                        // When no subcategory carries the flag, the intent goes out with only the
                        // title.
                        if (subcategories.size() > 0) {
                            intent.putExtra("subcategories", subcategories.toArray(new String[subcategories.size()]));
                        }

                        if (c.title != null && c.title.ru != null) {
                            intent.putExtra("feedTitle", c.title.ru);
                        }

                        startActivity(intent);
                    } else {
                        onChoose(c);
                    }
                }
            }
        });


        // Sets the button state for the freshly loaded selections.
        updateReadButton();

        // The hint appears after each successful load until the user dismisses it once.
        if (!UserData.chooseCategoriesHintIsShown()) {
            hintLayout = findViewById(R.id.hintLayout);
            TextView hintCategoryTitle = (TextView) findViewById(R.id.categoryTitle);

            // The hint names the list's first category, or shows an empty text when the list is
            // empty or the first entry has no title.
            if (chooseCategoryList.categories == null || chooseCategoryList.categories.isEmpty() || chooseCategoryList.categories.get(0).title == null) {
                hintCategoryTitle.setText("");
            } else {
                hintCategoryTitle.setText(chooseCategoryList.categories.get(0).title.ru);
            }

            View hideHintButton = findViewById(R.id.hideHintButton);

            hintLayout.setVisibility(View.VISIBLE);

            View.OnClickListener hideHintClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideHint();
                }
            };
            hideHintButton.setOnClickListener(hideHintClickListener);
            // When C.height() is below 420, the dismiss button is hidden and a tap anywhere on the
            // hint dismisses it.
            if (C.height() < 420) {
                hideHintButton.setVisibility(View.GONE);
                hintLayout.setOnClickListener(hideHintClickListener);
            } else {
                // Swallow clicks so they don't reach the list below the hint
                hintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }
    }


    /**
     * Enabled when either set has an entry. A null set counts as empty.
     */
    private void updateReadButton() {
        boolean hasSelection = (chosenGroups != null && !chosenGroups.isEmpty()) ||
                (selectedSubcategories != null && !selectedSubcategories.isEmpty());

        readButton.setEnabled(hasSelection);
    }


    /**
     * Works before groups have loaded because missing collections are created first. With any
     * group chosen, all chosen ids move to the banned set and every loaded group is marked hidden.
     * With none chosen, banned ids move to the chosen set and every loaded group is marked shown.
     * For example, chosen {} and banned {5,7} become chosen {5,7} and banned {}.
     */
    private void selectAllGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }

        if (bannedGroups == null) {
            bannedGroups = new HashSet<>();
        }

        if (chosenGroups == null) {
            chosenGroups = new HashSet<>();
        }

        if (!chosenGroups.isEmpty()) {
            C.labeledEvent("Choose categories", "groups", "deselect all groups");

            for (Long chosenGroup : chosenGroups) {
                bannedGroups.add(chosenGroup);
            }
            for (VkGroup group : groups) {
                group.isShownInAp = false;
            }

            chosenGroups.clear();
        } else {
            C.labeledEvent("Choose categories", "groups", "select all groups");

            for (Long gr : bannedGroups) {
                chosenGroups.add(gr);
            }

            for (VkGroup group : groups) {
                group.isShownInAp = true;
            }

            bannedGroups.clear();
        }

        UserData.setChosenGroups(chosenGroups);
        UserData.setBannedGroups(bannedGroups);
    }


    /**
     * A null flag counts as unselected, so the first toggle selects. A subcategory adds or removes
     * its own id. A category applies its new state to every subcategory, so a category shown
     * selected because one subcategory is selected deselects all of them when toggled.
     */
    private void selectCategory(Category c) {
        c.isSelected = c.isSelected == null || !c.isSelected;
        if (c.subcategories == null) {
            if (c.isSelected) {
                C.labeledEvent("Choose categories", "subcategory", "select");
                selectedSubcategories.add(c.id);
            } else {
                C.labeledEvent("Choose categories", "subcategory", "deselect");
                selectedSubcategories.remove(c.id);
            }

            // The parent category stays selected while any of its subcategories is selected
            for (Category category : categories) {
                // Finds the first category whose subcategory list contains c and recomputes its
                // flag from its subcategories' flags.
                if (category.subcategories != null && category.subcategories.contains(c)) {
                    category.isSelected = false;
                    for (Category subcategory : category.subcategories) {
                        if (subcategory.isSelected != null && subcategory.isSelected) {
                            category.isSelected = true;
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            C.labeledEvent("Choose categories", "category", c.isSelected ? "select whole category" : "deselect whole category", c.title == null ? c.id : c.title.ru);
            for (Category sub : c.subcategories) {
                sub.isSelected = c.isSelected;
                if (c.isSelected) {
                    selectedSubcategories.add(sub.id);
                } else {
                    selectedSubcategories.remove(sub.id);
                }
            }
        }

        // Saved after every toggle, whichever branch ran.
        UserData.setSelectedSubcategories(selectedSubcategories);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reacts only to request code 61992 with RESULT_OK while an access token is present.
        // C.sCode 10100 matches the value passed to VkConnector.login above, and updateView then
        // reloads, unless a request is already pending.
        if (requestCode == 61992 && resultCode == RESULT_OK && VKSdk.getAccessToken() != null) {
            switch (C.sCode) {
                case 10100:
                    updateView();
                    break;
                default:
                    break;
            }
        }
    }
}
