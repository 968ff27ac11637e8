/*
 * Static entry points that build requests to the app server through CUtils and turn the replies
 * into app state: feed pages, bookmarks, categories, like statistics and ads. getFeed and
 * getBookmarks hand build two success callbacks. One runs processFeed, which filters items by
 * likes, attaches groups and categories, and splices ads into result.items in place; the other
 * reports to the caller. processFeed reads state shared with other code: UserData's ad settings,
 * categories and like stats, and the static ad counters in VkWallPostCell, advancing currentAd as
 * it inserts ads. updateAds keeps refreshing itself once a minute through a Handler.
 */
package com.obtavo.myata.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.dao.AdShowItemDao;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.dao.VkFeedItemDao;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.request.ItemsRequest;
import com.obtavo.myata.db.domain.response.FeedResponse;
import com.obtavo.myata.db.domain.response.ParseCategoriesResponse;
import com.obtavo.myata.db.domain.response.ParseNewsFeedResponse;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkFeedResponse;
import com.obtavo.myata.db.domain.vk.AdItem;
import com.obtavo.myata.db.domain.vk.AdRequest;
import com.obtavo.myata.db.domain.vk.AdResponse;
import com.obtavo.myata.db.domain.vk.AdShowItem;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.CUtils;
import com.obtavo.myata.util.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public class CocktailNetworking {

    /**
     * groupIds takes precedence over subs. When both are null, the request uses the user's
     * selected subcategories and chosen groups from UserData.
     */
    public static AsyncTask getFeed(final String newsFeedId, final long[] groupIds, final String[] subs, final Long offset, final boolean shouldCheckExistingPosts, final SuccessResult<FeedResponse> success, final ErrorResult error) {
        CUtils<ParseNewsFeedResponse> request = new CUtils<>("/items", "POST", ParseNewsFeedResponse.class);
        ItemsRequest itemsRequest = new ItemsRequest();
        if (groupIds != null) {
            itemsRequest.groups = new ArrayList<>(groupIds.length);
            for (long group : groupIds) {
                itemsRequest.groups.add(group);
            }
        } else if (subs != null) {
            itemsRequest.subcategories = new ArrayList<>(subs.length);
            Collections.addAll(itemsRequest.subcategories, subs);
        } else {
            itemsRequest.subcategories = UserData.selectedSubcategories();
            itemsRequest.groups = UserData.chosenGroups();
        }
        // A null offset means the first page. The offset is sent as an int.
        itemsRequest.offset = offset == null ? 0 : offset.intValue();
        request.body(itemsRequest);
        SuccessResult<ParseNewsFeedResponse> successResult = new SuccessResult<ParseNewsFeedResponse>() {
            @Override
            public void success(ParseNewsFeedResponse response) {
                if(response != null) {
                    processFeed(response.result, shouldCheckExistingPosts, newsFeedId);
                }
            }
        };
        SuccessResult<ParseNewsFeedResponse> resultWrapper = new SuccessResult<ParseNewsFeedResponse>() {
            @Override
            public void success(ParseNewsFeedResponse response) {
                // A missing response or missing result is reported as error(null), so ErrorResult
                // implementations must accept a null RequestError.
                if(response == null || response.result == null){
                    error.error(null);
                } else {
                    success.success(new FeedResponse(response.result));
                }
            }
        };
        return request.build(successResult, resultWrapper, error).execute();
    }

    /**
     * Bookmarked items go through processFeed without the existing-posts rule and are tagged with
     * an empty newsFeedId.
     */
    public static AsyncTask getBookmarks(final SuccessResult<FeedResponse> success, final ErrorResult error) {
        CUtils<ParseNewsFeedResponse> request = new CUtils<>("/device_bookmarks_get", "GET", ParseNewsFeedResponse.class, true);
        SuccessResult<ParseNewsFeedResponse> successResult = new SuccessResult<ParseNewsFeedResponse>() {
            @Override
            public void success(ParseNewsFeedResponse response) {
                if(response != null) {
                    processFeed(response.result, false, "");
                }
            }
        };
        SuccessResult<ParseNewsFeedResponse> resultWrapper = new SuccessResult<ParseNewsFeedResponse>() {
            @Override
            public void success(ParseNewsFeedResponse response) {
                if(response == null || response.result == null){
                    error.error(null);
                } else {
                    success.success(new FeedResponse(response.result));
                }
            }
        };
        return request.build(successResult, resultWrapper, error).execute();
    }

    /**
     * Builds a map from each group id in every subcategory to its top-level category id. It stores
     * that map and the category list in UserData before calling success.
     */
    public static AsyncTask getCategories(final SuccessResult<List<Category>> success, final ErrorResult error) {
        CUtils<ParseCategoriesResponse> request = new CUtils<>("/categories", ParseCategoriesResponse.class);
        return request.build(new SuccessResult<ParseCategoriesResponse>() {
            @Override
            public void success(ParseCategoriesResponse parseCategoriesResponse) {
                if (parseCategoriesResponse != null && parseCategoriesResponse.result != null) {
                    Map<Long, String> categoryIdsBySubcategories = new HashMap<>();
                    List<Category> result = parseCategoriesResponse.result;
                    for(Category c : result){
                        if (c.id != null && c.subcategories != null) {
                            for(Category sub : c.subcategories){
                                if(sub.group_ids != null) {
                                    for (Long g : sub.group_ids) {
                                        // A group listed under two categories ends up mapped to
                                        // the last category visited.
                                        categoryIdsBySubcategories.put(g, c.id);
                                    }
                                }
                            }
                        }
                    }
                    UserData.setCategoryIdsBySubcategories(categoryIdsBySubcategories);
                    UserData.setAllCategories(result);
                    success.success(result);
                } else if (error != null) {
                    error.error(null);
                }
            }
        }, error).execute();
    }

    public static void updateGroupLikesStats(){
        CUtils<Map<String, Float>> request = new CUtils<>("/groups_likes_stats", new TypeReference<Map<String, Float>>(){});
        request.build(new SuccessResult<Map<String, Float>>() {
            @Override
            public void success(Map<String, Float> result) {
                // An empty or null reply keeps the previously stored stats.
                if (result != null && !result.isEmpty()) {
                    UserData.setGroupLikesStats(result);
                }
            }
        }, null, null).execute();
    }

    public static void updateAds() {
        try {
            AdRequest request = new AdRequest();
            // The server is sent the union of chosen and banned groups as existingGroups.
            HashSet<Long> groups = UserData.chosenGroups();
            groups.addAll(UserData.bannedGroups());
            request.existingGroups = groups;
            request.selectedSubcategories = UserData.selectedSubcategories();
            request.adIsOn = true;
            new CUtils<>("/ads", "POST", AdResponse.class)
                    .body(request)
                    .build(new SuccessResult<AdResponse>() {
                @Override
                public void success(AdResponse result) {
                    // A reply missing items or groups is dropped and, unlike the error path, does
                    // not schedule another refresh.
                    if (result != null && result.items != null && result.groups != null) {
                        Map<Long, VkGroup> map = new HashMap<>();
                        for (VkGroup g : result.groups) {
                            map.put(g.id, g);
                        }
                        for (VkFeedItem item : result.items) {
                            item.setGroup(map.get(item.groupId()));
                        }
                        // Each ad item receives its group through the id map first; the groups
                        // list is then cleared before the settings are stored.
                        result.groups = null;
                        // An empty ad list gets one placeholder item carrying an AdItem id. After
                        // a complete reply the stored list is therefore never empty, and
                        // processFeed will insert that placeholder.
                        if (result.items.isEmpty()) {
                            AdItem adItem = new AdItem();
                            adItem.setItemId("yandex_ad_item_id");
                            VkFeedItem feedItem = new VkFeedItem();
                            feedItem.setAdItem(adItem);
                            result.items.add(feedItem);
                        }
                        UserData.setAppSettings(result);
                        // new Handler() binds to the Looper of the thread running this callback
                        // and re-requests ads after 60 000 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateAds();
                            }
                        }, 60 * 1000);
                    }
                }
            }, new ErrorResult() {
                @Override
                public void error(RequestError error) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAds();
                        }
                    }, 60 * 1000);
                }
            }).execute();
        } catch (Exception e){}
    }

    /**
     * Returns true only when at least one feed item survives filtering. Ads are inserted only
     * after a kept item, so they alone never make the result true.
     */
    public static boolean processFeed(VkFeedResponse result, boolean shouldCheckExistingPosts, String newsFeedId) {
        boolean ret;
        if(result == null) {
            ret = false;
        } else {
            AdResponse appSettings = UserData.appSettings();
            // frequency is the number of kept items between two ads; Integer.MAX_VALUE when no ad
            // settings exist.
            int frequency = appSettings == null ? Integer.MAX_VALUE : appSettings.frequency;
            // position is the kept-item count at which the next ad goes in. It is
            // Integer.MAX_VALUE, meaning no ads, when settings are missing, frequency is 0 or
            // there are no ad items. Before any ad has been viewed, the first ad follows
            // startOffset items. After that it is frequency minus the posts already shown since
            // the last ad, but at least 1 when checking existing posts and at least startOffset
            // otherwise. Example: frequency 5, 6 sequential posts, startOffset 2 gives max(-1, 1)
            // = 1 or max(-1, 2) = 2.
            int position = appSettings == null || appSettings.frequency == 0 || appSettings.items == null || appSettings.items.size() == 0
                ? Integer.MAX_VALUE
                : VkWallPostCell.viewedAdsCounter < 1 ? appSettings.startOffset :
                    Math.max(appSettings.frequency - VkWallPostCell.numberOfSequentialNonAdPosts, shouldCheckExistingPosts ? 1 : appSettings.startOffset);
            List<VkFeedItem> items = new ArrayList<>();
            if (result.items != null && !result.items.isEmpty()) {
                List<Category> categories = UserData.allCategories();
                Map<Long, Category> map = null;
                if(categories != null) {
                    map = new HashMap<>();
                    for(Category c : categories){
                        // Unlike getCategories, this map keeps the whole Category and includes
                        // only categories that have a Russian title.
                        if (c.id != null && c.title.ru != null && c.subcategories != null) {
                            for (Category sub : c.subcategories) {
                                if (sub.group_ids != null) {
                                    for (Long g : sub.group_ids) {
                                        map.put(g, c);
                                    }
                                }
                            }
                        }
                    }
                }
                // Set whenever the input was non-empty, even if every item is filtered out below.
                result.hasMoreItems = true;
                int index = 0;
                VkFeedItemDao itemDao = DatabaseHelper.helper().itemDao();
                // Favourites are looked up once for all incoming items, before any filtering.
                Set<String> favourites = itemDao.existingInFavourites(result.items);
                Map<String, Float> groupLikesStats = UserData.groupLikesStats();
                // Empty stats start an asynchronous refresh. This call proceeds without like
                // filtering because the four keys are absent.
                if(groupLikesStats.isEmpty()){
                    updateGroupLikesStats();
                }
                Float mins1 = groupLikesStats.get("minutes_for_min_likes");
                Float mins2 = groupLikesStats.get("minutes_for_max_likes");
                Float l1 = groupLikesStats.get("k_for_min_likes");
                Float l2 = groupLikesStats.get("k_for_max_likes");
                boolean filter = false;
                float k = 0;
                float b = 0;
                // Fits a line through (mins1, l1) and (mins2, l2). Example: 60 min → 0.5 and 600
                // min → 2 give k = 1.5/540 ≈ 0.00278 and b ≈ 0.333, so at 300 minutes normal ≈
                // 1.17.
                if(mins1 != null && mins2 != null && l1 != null && l2 != null){
                    filter = true;
                    k = (l2 - l1) / (mins2 - mins1);
                    b = l2 - k * mins2;
                }
                Map<Long, VkGroup> groups = new HashMap<>();
                if(result.groups != null){
                    for (VkGroup vkGroup : result.groups) {
                        groups.put(vkGroup.id, vkGroup);
                    }
                }
                for(VkFeedItem item : result.items){
                    // Skipped items do not advance index, so they do not count toward ad
                    // placement.
                    if (item.source_id == null || item.post_id == null || item.date == null || item.hasForbiddenAttachments) continue;
                    String combinedId = item.source_id + "_" + item.post_id;
                    if (filter) {
                        // The per-group factor is keyed by the group id as a string; a group with
                        // no factor is never filtered.
                        Float f = groupLikesStats.get(String.valueOf(item.groupId()));
                        if (f != null) {
                            long now = System.currentTimeMillis();
                            long itemTime = item.date * 1000;
                            // date is in seconds and is scaled to milliseconds; the age is
                            // truncated to whole minutes.
                            long minutes = ((now - itemTime) / (1000 * 60));
                            // Posts younger than mins1 are never filtered. Beyond mins2 the
                            // threshold stops growing at its value for mins2.
                            if (minutes > mins1) {
                                float normal;
                                if (minutes > mins2) {
                                    normal = k * mins2 + b;
                                } else {
                                    normal = k * minutes + b;
                                }
                                // Drops the post when its likes fall below factor times normal.
                                // For example, factor 10 and normal 1.17 require about 11.7 likes,
                                // so a post with 11 is dropped.
                                if (item.likes_count < f * normal) {
                                    Log.d("Filtered ad", combinedId);
                                    continue;
                                }
                            }
                        }
                    }
                    item.setGroup(groups.get(item.groupId()));
                    item.newsFeedId = newsFeedId;
                    if(map != null){
                        // Categories are keyed by group id and looked up with the negated
                        // source_id, so source id -123 matches group id 123.
                        Category cat = map.get(-item.source_id);
                        if (cat != null ) {
                            item.categoryId = cat.id;
                            // Packs the category id, Russian title and large image URL into one
                            // string joined by the same literal token; whatever reads
                            // categoryTitle has to split on that token.
                            item.categoryTitle = cat.id + "zv35UjHRB5" + cat.title.ru + "zv35UjHRB5" + cat.image.large;
                        }
                    }
                    item.combinedId = combinedId;
                    item.isFavourite = favourites.contains(item.combinedId);
                    items.add(item);
                    index++;
                    // Example: position 2 and frequency 5 put ads after the 2nd, 7th and 12th kept
                    // items. currentAd cycles through the ad list. The stored ad object itself is
                    // modified and inserted, dated one second before the post it follows.
                    if (position <= index) {
                        VkFeedItem feedItem = appSettings.items.get(VkWallPostCell.currentAd++ % appSettings.items.size());
                        feedItem.date = item.date - 1;
                        feedItem.newsFeedId = newsFeedId;
                        items.add(feedItem);
                        position += frequency;
                    }
                }
                // Replaces the contents of the caller's list in place, so anyone holding result
                // sees only the kept items and ads.
                result.items.clear();
                result.items.addAll(items);
                ret = !items.isEmpty();
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Posts the ad's current state and whether the action finished to the click endpoint, with the
     * ad id in the path. Any exception is swallowed.
     */
    public static void adClick(VkFeedItem feedItem, boolean actionFinished) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("currentState", String.valueOf(feedItem.adState));
            body.put("actionFinished", String.valueOf(actionFinished));
            new CUtils<>("/click_ad/" + feedItem.adItemId, "POST", (Class<Void>) null).body(body).build(null, null).execute();
        } catch (Exception e) { }
    }


    public static void sendShownAds() {
        try {
            List<AdShowItem> shownAds = null;
            final AdShowItemDao dao = DatabaseHelper.helper().adShowItemDao();
            if(dao != null){
                shownAds = dao.getAll();
            }
            if (shownAds != null && !shownAds.isEmpty()) {
                // Keyed by show date, so two records with the same date send only the later
                // itemId.
                Map<Long, String> body = new HashMap<>();
                for(AdShowItem item : shownAds){
                    body.put(item.date, item.itemId);
                }
                new CUtils<>("/show_ad", "POST", (Class<Void>) null).body(body).build(new SuccessResult<Void>() {
                            @Override
                            public void success(Void result) {
                                // Clears the stored show records only after the server accepts the
                                // batch; on failure they remain for the next call.
                                dao.removeAll();
                            }
                        }, null, null).execute();
            }
        } catch (Exception e) { }
    }


    /**
     * A null token does nothing. Otherwise the token and current app version are saved locally
     * before the send, whatever its outcome.
     */
    public static void sendToken(String regId) {
        if (regId != null) {
            UserData.setRegIdAppVersion(C.getAppVersion());
            UserData.setRegId(regId);
            Map<String, String> body = new HashMap<>();
            body.put("token", regId);
            new CUtils<>("/messages/add_token", "POST", (Class<Void>) null).body(body).build(null, null).execute();
        }
    }


}
