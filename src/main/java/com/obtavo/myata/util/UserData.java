/*
 * Keeps the app's persistent settings and account state in Android SharedPreferences behind static
 * getters and setters. Every access goes through prefs. Keys listed in commmon_properties go to
 * one device-wide file, and all other keys go to a file for the current user, so per-user values
 * switch whenever userId changes. Values are stored as primitives, as comma-joined strings for
 * sets and group likes stats, or as JSON written and parsed through RUtils. setApplicationContext
 * must run before any other call, and every write commits synchronously, with a null value
 * removing the key.
 */
package com.obtavo.myata.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.notifications.LocalPushStatItem;
import com.obtavo.myata.db.domain.vk.AdResponse;
import com.obtavo.myata.db.domain.vk.VkProfile;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.type.TypeReference;

public class UserData {

    /**
     * Base name of the per-user files; prefs appends a dot and the current user id to it.
     */
    public static final String SHARED_PREFERENCES = "com.obtavo.shared.preferences";
    /**
     * Name of the single device-wide file that holds every key listed in commmon_properties.
     */
    public static final String SHARED_PREFERENCES_DEFAULT = "com.obtavo.shared.preferences.default";
    /**
     * Decides, for each key, which file it is read from and written to. Moving a key into or out
     * of this set makes later reads look in the other file, where values saved earlier are absent,
     * so those reads fall back to their defaults.
     */
    private static final Set<String> commmon_properties;

    public static final String VK_TOKEN = "vk_token";
    public static final String DEVICE_ID = "device_id";


    private static final String LAST_NOTIFICATION_ID = "last_notification_id";
    private static final String NOTIFICATIONS_SHOWN = "notifications_shown";
    private static final String USER_ID = "user_id";
    private static final String APP_VERSION = "app_version";
    private static final String GROUP_LIKES_STATS = "group_likes_stats";
    private static final String APP_SETTINGS = "app_settings";
    public static final String SELECTED_SUBCATEGORIES = "selected_subcategories";
    private static final String CHOSEN_GROUPS = "chosen_groups";
    private static final String BANNED_GROUPS = "banned_groups";
    private static final String CATEGORY_IDS_BY_SUBCATEGORIES = "category_ids_by_subcategories";
    private static final String FIRST_TIME_CHOOSE_CATEGORIES = "first_time_choose_categories";
    private static final String ALL_CATEGORIES = "all_categories";
    public static final String VK_PROFILE = "vk_profile";
    private static final String DISTRIBUTION_MESSAGE_WAS_SHOWN = "distribution_message_was_shown";
    private static final String APP_DIST_MESSAGE_WAS_SHOWN = "application_distribution_message_was_shown";
    private static final String ALL_SAVED_PUSHES = "all_saved_pushes";
    private static final String ALL_BADGES = "all_badges";
    private static final String LOGIN_SCREEN_WAS_SHOWN = "login_screen_was_shown";

    public static final String CATEGORIES_HINT_IS_SHOWN = "categories_hint_is_shown";
    public static final String FAVORITES_HINT_IS_SHOWN = "favorites_hint_is_shown";
    public static final String PHOTO_BROWSER_HINT_IS_SHOWN = "photo_browser_hint_is_shown";
    public static final String WHATS_NEW_HINT_IS_SHOWN = "whats_new_hint_is_shown";

    public static final String REG_ID_PROPERTY = "reg_id_property";
    public static final String REG_ID_APP_VERSION = "reg_id_app_version";
    private static final String CHOOSE_CATEGORIES_HINT_IS_SHOWN = "choose_categories_hint_is_shown";
    /**
     * Only a prefix: showRestoreGroups and setShowRestoreGroups append the user id to it, e.g.
     * user_id_groups42.
     */
    private static final String USER_ID_GROUPS = "user_id_groups";
    private static final String NEED_RESTORE_BOOKMARKS = "need_restore_bookmarks";

    // Properties stored in the shared default preferences rather than per user
    static {
        commmon_properties = new HashSet<>();
        commmon_properties.add(DEVICE_ID);
        commmon_properties.add(VK_TOKEN);
        commmon_properties.add(USER_ID);
        commmon_properties.add(SELECTED_SUBCATEGORIES);
        commmon_properties.add(VK_PROFILE);
        commmon_properties.add(LOGIN_SCREEN_WAS_SHOWN);
        commmon_properties.add(CATEGORIES_HINT_IS_SHOWN);
        commmon_properties.add(CHOOSE_CATEGORIES_HINT_IS_SHOWN);
        commmon_properties.add(APP_SETTINGS);
        commmon_properties.add(DISTRIBUTION_MESSAGE_WAS_SHOWN);
        commmon_properties.add(REG_ID_APP_VERSION);
        commmon_properties.add(CATEGORY_IDS_BY_SUBCATEGORIES);
        commmon_properties.add(REG_ID_PROPERTY);
        commmon_properties.add(ALL_CATEGORIES);
        commmon_properties.add(FAVORITES_HINT_IS_SHOWN);
        commmon_properties.add(PHOTO_BROWSER_HINT_IS_SHOWN);
        commmon_properties.add(WHATS_NEW_HINT_IS_SHOWN);
        commmon_properties.add(NOTIFICATIONS_SHOWN);
        commmon_properties.add(LAST_NOTIFICATION_ID);
        commmon_properties.add(ALL_SAVED_PUSHES);
        commmon_properties.add(ALL_BADGES);
    }


    /**
     * Context that prefs uses for every read and write; it stays null until setApplicationContext
     * is called, so any access before that fails.
     */
    private static Context ac;

    public static void setApplicationContext(Context ctx) {
        ac = ctx;
    }

    public static void setVkToken(String token, Long userId) {
        // One editor serves both VK_TOKEN and USER_ID because both keys are in commmon_properties
        // and so live in the same device-wide file; if either key moved to the per-user file, this
        // editor would write it to the wrong place.
        SharedPreferences.Editor e = editor(VK_TOKEN);
        if (token == null) {
            C.event("Login", "logout");
            e.remove(VK_TOKEN);
            e.remove(USER_ID);
        } else {
            Crashlytics.setUserIdentifier(String.valueOf(userId));
            C.labeledEvent("Login", "login", "success");
            e.putString(VK_TOKEN, token);
            // userId is unboxed here, so a non-null token must come with a non-null userId.
            e.putLong(USER_ID, userId);
            C.sendRegId();
        }
        // The commit must come before setVkProfile(null): that method checks vkToken(), and only
        // once the token is gone does it clear the stored profile instead of reading fields of the
        // null argument.
        e.commit();
        if (token == null) {
            setVkProfile(null);
        }
    }

    public static String deviceId() {
        SharedPreferences p = prefs(DEVICE_ID);
        String result = p.getString(DEVICE_ID, null);
        // The id is created on first request and kept in the device-wide file, so it stays the
        // same across logins and logouts.
        if (result == null) {
            result = UUID.randomUUID().toString();
            set(DEVICE_ID, result);
        }
        return result;
    }

    public static String vkToken() {
        return prefs(VK_TOKEN).getString(VK_TOKEN, null);
    }

    public static Long userId() {
        // Gives -1 when no user is logged in; the value is boxed, so callers get -1, not null.
        return prefs(USER_ID).getLong(USER_ID, -1);
    }

    public static HashSet<String> selectedSubcategories() {
        return getStringAsSet(SELECTED_SUBCATEGORIES);
    }

    public static void setSelectedSubcategories(Set<String> value) {
        setAsString(SELECTED_SUBCATEGORIES, value);
    }

    public static HashSet<Long> chosenGroups() {
        // Per-user value, parsed by getStringAsSetOfLongs, which drops any piece that is not a
        // number.
        return getStringAsSetOfLongs(CHOSEN_GROUPS);
    }

    public static void setChosenGroups(Set<Long> value) {
        setAsString(CHOSEN_GROUPS, value);
    }

    public static HashSet<Long> bannedGroups() {
        return getStringAsSetOfLongs(BANNED_GROUPS);
    }

    public static void setBannedGroups(Set<Long> value) {
        setAsString(BANNED_GROUPS, value);
    }

    public static void setAllCategories(List<Category> value) {
        if (value == null) {
            setAsJsonString(ALL_CATEGORIES, null);
        } else {
            // Clears each subcategory's parent link before writing, so the JSON holds only the
            // nesting from parent to children. This changes the caller's Category objects, and
            // only the two levels walked here are touched.
            for (Category c : value) {
                if (c.subcategories != null) {
                    for (Category sc : c.subcategories) {
                        sc.parent = null;
                    }
                }
            }
            setAsJsonString(ALL_CATEGORIES, value);
        }
    }

    public static List<Category> allCategories() {
        String strJ = prefs(ALL_CATEGORIES).getString(ALL_CATEGORIES, null);
        try {
            // Returns null both when nothing is stored and when the JSON cannot be parsed; the
            // anonymous TypeReference carries the element type so Jackson builds Category objects
            // rather than maps.
            return strJ == null ? null : RUtils.mapper().readValue(strJ, new TypeReference<List<Category>>() {
            });
        } catch (IOException e) {
            return null;
        }
    }

    public static List<LocalPushStatItem> getAllSavedPushes() {
        String strJ = prefs(ALL_SAVED_PUSHES).getString(ALL_SAVED_PUSHES, null);
        try {
            // Same pattern as allCategories: null for a missing key or for unreadable JSON.
            return strJ == null ? null : RUtils.mapper().readValue(strJ, new TypeReference<List<LocalPushStatItem>>() {
            });
        } catch (IOException e) {
            return null;
        }
    }

    public static void setAllSavedPushes(List<LocalPushStatItem> pushes) {
        if (pushes == null) {
            setAsJsonString(ALL_SAVED_PUSHES, null);
        } else {
            setAsJsonString(ALL_SAVED_PUSHES, pushes);
        }
    }

    public static List<Integer> getAllBadges() {
        String strJ = prefs(ALL_BADGES).getString(ALL_BADGES, null);
        try {
            // A missing key and a parse failure both give null, never an empty list.
            return strJ == null ? null : RUtils.mapper().readValue(strJ, new TypeReference<List<Integer>>() {
            });
        } catch (IOException e) {
            return null;
        }
    }

    public static void setAllBadges(List<Integer> badges) {
        if (badges == null) {
            setAsJsonString(ALL_BADGES, null);
        } else {
            setAsJsonString(ALL_BADGES, badges);
        }
    }

    public static Map<Long, String> categoryIdsBySubcategories() {
        String strJ = prefs(CATEGORY_IDS_BY_SUBCATEGORIES).getString(CATEGORY_IDS_BY_SUBCATEGORIES, null);
        try {
            // JSON object keys are text, so the TypeReference makes Jackson turn each key back
            // into a Long; unparsable data gives null.
            return strJ == null ? null : RUtils.mapper().readValue(strJ, new TypeReference<Map<Long, String>>() {
            });
        } catch (IOException e) {
            return null;
        }
    }

    public static void setCategoryIdsBySubcategories(Map<Long, String> value) {
        setAsJsonString(CATEGORY_IDS_BY_SUBCATEGORIES, value);
    }

    public static boolean firstTimeChooseCategories() {
        // Defaults to true until false is stored. The key is per-user, so a user id whose file
        // lacks it starts at true again.
        return prefs(FIRST_TIME_CHOOSE_CATEGORIES).getBoolean(FIRST_TIME_CHOOSE_CATEGORIES, true);
    }

    public static void setFirstTimeChooseCategories(boolean value) {
        set(FIRST_TIME_CHOOSE_CATEGORIES, value);
    }

    public static VkProfile vkProfile() {
        String strJ = prefs(VK_PROFILE).getString(VK_PROFILE, null);
        // Null when no profile is stored; otherwise RUtils.read turns the JSON back into a
        // VkProfile.
        return strJ == null ? null : RUtils.read(strJ, VkProfile.class);
    }

    // Computes the age from the birth date and stores it in the profile
    public static void setVkProfile(VkProfile vkProfile) {
        // Without a token the stored profile is always cleared, whatever was passed. With a token
        // the argument must not be null, because its bdate is read right away.
        if (vkToken() == null) {
            vkProfile = null;
        } else {
            // Birth dates are parsed as day.month.year, e.g. 05.03.1990. A value that does not
            // match throws ParseException, which is only printed, and the profile is then saved
            // without setAge being called.
            SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
            try {
                if (!TextUtils.isEmpty(vkProfile.bdate)) {
                    Date date = dt.parse(vkProfile.bdate);
                    if (date != null) {
                        String res = getAge(date.getTime());
                        vkProfile.setAge(res);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // When there is no token, vkProfile is null here, so setAsJsonString removes the key.
        setAsJsonString(VK_PROFILE, vkProfile);
    }

    /**
     * @param birthday
     * @return age / convert to age
     */
    public static String getAge(long birthday) {

        // Compares the birth date with the current date in the default time zone: the year
        // difference, lowered by one if this year's birthday has not come yet. E.g. born
        // 20.10.1990 and today 05.03.2024: 2024 - 1990 = 34, March comes before October, so 33. On
        // the birthday itself month and day are equal and no decrement happens.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTimeInMillis(birthday);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Month and day are compared, as day-of-year numbers shift by one after a leap February.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // The age is returned as a decimal string, the form setVkProfile passes to setAge.
        Integer ageInt = new Integer(age);
        String ageS = ageInt.toString();

        return ageS;
    }

    //////////////////////////////////////////////////////////////////
    // Boolean

    public static boolean loginScreenWasShown() {
        // Device-wide flag, false until it is set.
        return prefs(LOGIN_SCREEN_WAS_SHOWN).getBoolean(LOGIN_SCREEN_WAS_SHOWN, false);
    }

    public static void setLoginScreenWasShown(boolean value) {
        set(LOGIN_SCREEN_WAS_SHOWN, value);
    }

    public static boolean distMessageWasShown() {
        return prefs(DISTRIBUTION_MESSAGE_WAS_SHOWN).getBoolean(DISTRIBUTION_MESSAGE_WAS_SHOWN, false);
    }

    public static void setDistMessageWasShown(boolean dist) {
        set(DISTRIBUTION_MESSAGE_WAS_SHOWN, dist);
    }

    ///////////////////////////////////////////////////////////////
    // Group likes

    public static Map<String, Float> groupLikesStats() {
        // Stored as one string of alternating keys and values, each followed by a comma, e.g.
        // a,0.5,b,1.0, with a trailing comma. split drops the trailing empty piece, leaving four
        // items and the map {a=0.5, b=1.0}.
        String temp = prefs(GROUP_LIKES_STATS).getString(GROUP_LIKES_STATS, null);

        Map<String, Float> result = new HashMap<>();
        if (temp != null) {
            String[] split = temp.split(",");

            // Pairs are read by position, so keys must not contain commas. With an odd count the
            // last lone item is ignored, and a value that is not a number throws
            // NumberFormatException out of this method.
            for (int i = 0; i < split.length / 2; i++) {
                result.put(split[i * 2], Float.valueOf(split[i * 2 + 1]));
            }
        }

        return result;
    }

    public static void setGroupLikesStats(Map<String, Float> data) {

        // A null map removes the key, so groupLikesStats then returns an empty map.
        if (data == null) {
            set(GROUP_LIKES_STATS, (String) null);
        } else {
            StringBuilder sb = new StringBuilder();
            // Writes key, comma, value, comma for each entry in the map's iteration order, the
            // layout groupLikesStats parses.
            for (String key : data.keySet()) {
                sb.append(key).append(",").append(data.get(key)).append(",");
            }
            set(GROUP_LIKES_STATS, sb.toString());
        }

    }

    ///////////////////////////////////////////////////////////////////
    // Hints

    public static boolean categoriesHintIsShown() {
        // Hint flags default to false, and their setters only store true; setAppVersion is the one
        // place here that resets the what's-new flag to false.
        return prefs(CATEGORIES_HINT_IS_SHOWN).getBoolean(CATEGORIES_HINT_IS_SHOWN, false);
    }

    public static void setCategoriesHintIsShown() {
        set(CATEGORIES_HINT_IS_SHOWN, true);
    }

    public static boolean favoritesHintIsShown() {
        return prefs(FAVORITES_HINT_IS_SHOWN).getBoolean(FAVORITES_HINT_IS_SHOWN, false);
    }

    public static void setFavoritesHintIsShown() {
        set(FAVORITES_HINT_IS_SHOWN, true);
    }

    public static boolean photoBrowserHintIsShown() {
        return prefs(PHOTO_BROWSER_HINT_IS_SHOWN).getBoolean(PHOTO_BROWSER_HINT_IS_SHOWN, false);
    }

    public static void setPhotoBrowserHintIsShown() {
        set(PHOTO_BROWSER_HINT_IS_SHOWN, true);
    }

    public static boolean whatsNewHintIsShown() {
        return prefs(WHATS_NEW_HINT_IS_SHOWN).getBoolean(WHATS_NEW_HINT_IS_SHOWN, false);
    }

    public static void setWhatsNewHintIsShown() {
        set(WHATS_NEW_HINT_IS_SHOWN, true);
    }

    public static void setChooseCategoriesHintIsShown() {
        set(CHOOSE_CATEGORIES_HINT_IS_SHOWN, true);
    }

    public static boolean chooseCategoriesHintIsShown() {
        return prefs(CHOOSE_CATEGORIES_HINT_IS_SHOWN).getBoolean(CHOOSE_CATEGORIES_HINT_IS_SHOWN, false);
    }

    ///////////////////////////////////////////////////////////////////
    // Application distribution message
    public static boolean appDistMessageWasShown() {
        // Per-user flag, unlike the device-wide distribution message flag above.
        return prefs(APP_DIST_MESSAGE_WAS_SHOWN).getBoolean(APP_DIST_MESSAGE_WAS_SHOWN, false);
    }

    public static void setAppDistMessageWasShown(boolean appDistMessageWasShown) {
        set(APP_DIST_MESSAGE_WAS_SHOWN, appDistMessageWasShown);
    }

    ////////////////////////////////////////////////////////////////
    // Registration id
    public static String regId() {
        // The registration id and the app version it was stored for are both device-wide;
        // regIdAppVersion gives -1 when none was stored.
        return prefs(REG_ID_PROPERTY).getString(REG_ID_PROPERTY, null);
    }

    public static void setRegId(String regId) {
        set(REG_ID_PROPERTY, regId);
    }

    public static int regIdAppVersion() {
        return prefs(REG_ID_APP_VERSION).getInt(REG_ID_APP_VERSION, -1);
    }

    public static void setRegIdAppVersion(int appVersion) {
        set(REG_ID_APP_VERSION, appVersion);
    }

    /////////////////////////////////////////////////////////////////////
    // Notifications
    public static int getNotificationsCount() {
        // Starts at 0 and goes up by one for each setLastNotificationId call; the count is
        // device-wide.
        return prefs(NOTIFICATIONS_SHOWN).getInt(NOTIFICATIONS_SHOWN, 0);
    }

    public static void incNotificationsCount() {
        set(NOTIFICATIONS_SHOWN, getNotificationsCount() + 1);
    }

    public static String getLastNotificationId() {
        return prefs(LAST_NOTIFICATION_ID).getString(LAST_NOTIFICATION_ID, null);
    }

    public static void setLastNotificationId(String value) {
        set(LAST_NOTIFICATION_ID, value);
        // The count goes up on every call, even when the same id is stored again, and the two keys
        // are written in two separate commits.
        incNotificationsCount();
    }

    ////////////////////////////////////////////////////////////////////
    // App Settings
    public static AdResponse appSettings() {
        // The settings are kept as the JSON of an AdResponse; null when none is stored.
        String strJ = prefs(APP_SETTINGS).getString(APP_SETTINGS, null);
        return strJ == null ? null : RUtils.read(strJ, AdResponse.class);
    }

    public static void setAppSettings(AdResponse settings) {
        setAsJsonString(APP_SETTINGS, settings);
    }


    /////////////////////////////////////////////////////////////////////
    // Restore groups
    public static boolean showRestoreGroups() {
        // The key carries the user id, e.g. user_id_groups42, and is read from that user's own
        // file; with nobody logged in, userId() gives -1 and the key becomes user_id_groups-1.
        if (userId() != null) {
            String idGroup = USER_ID_GROUPS + userId();
            return prefs(idGroup).getBoolean(idGroup, false);
        }
        return false;
    }

    public static void setShowRestoreGroups(boolean value) {
        // Writes the same per-user key that showRestoreGroups reads.
        if (userId() != null) {
            set(USER_ID_GROUPS + userId(), value);
        }
    }

    /////////////////////////////////////////////////////////////////////
    // App version
    public static float getAppVersion() {
        // Gives 0 when no version was ever stored, as on a fresh install.
        return prefs(APP_VERSION).getFloat(APP_VERSION, 0f);
    }

    public static void setAppVersion() {
        float prefAppVer = getAppVersion();
        // A fresh install reads 0 and also passes, so the what's-new hint is shown once; after
        // 1.69 is stored the check fails and nothing changes. APP_VERSION is kept per user while
        // the hint flag is device-wide, so a user id whose file has no version yet resets the hint
        // again.
        if (prefAppVer < 1.69f) {
            // Показ What's new при обновлении
            set(WHATS_NEW_HINT_IS_SHOWN, false);
            set(APP_VERSION, 1.69f);
        }
    }


    ///////////////////////////////////////////////////////////////////
    // Need make restore flag for bookmarks - after app creation flag is true
    public static boolean isNeedRestoreBookmarks() {
        // Defaults to true until false is stored; per user, so each account's file starts out
        // true.
        return prefs(NEED_RESTORE_BOOKMARKS).getBoolean(NEED_RESTORE_BOOKMARKS, true);
    }

    public static void setNeedRestoreBookmarks(boolean value) {
        set(NEED_RESTORE_BOOKMARKS, value);
    }

    /////////////////////////////////////////////////////////////////
    // Internal Setters
    private static void set(String field, Boolean value) {
        // Every set overload follows this shape: a null value removes the key, otherwise the typed
        // put, then a synchronous commit. Callers pass primitives that autobox to choose the
        // overload, e.g. set(APP_VERSION, 1.69f) uses the Float one.
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            e.putBoolean(field, value);
        }
        e.commit();
    }

    private static void set(String field, Long value) {
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            e.putLong(field, value);
        }
        e.commit();
    }

    private static void set(String field, Float value) {
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            e.putFloat(field, value);
        }
        e.commit();
    }

    private static void set(String field, Integer value) {
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            e.putInt(field, value);
        }
        e.commit();
    }

    private static void set(String field, String value) {
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            e.putString(field, value);
        }
        e.commit();
    }

    private static void setAsString(String field, Set value) {
        SharedPreferences.Editor e = editor(field);
        if (value == null) {
            e.remove(field);
        } else {
            // Elements are joined with commas, e.g. {3, 7} becomes 3,7 in the set's iteration
            // order. Elements must not contain commas, or they come back split into separate
            // entries.
            e.putString(field, StringUtils.join(value, ","));
        }
        e.commit();
    }

    private static void setAsJsonString(String field, Object value) {
        String json = null;
        // A null value clears the key; otherwise RUtils produces the JSON text stored under it.
        if (value == null) {
            json = null;
        } else {
            json = RUtils.writeValueAsString(value);
        }
        SharedPreferences.Editor e = editor(field);
        if (json == null) {
            e.remove(field);
        }
        e.putString(field, json);
        e.commit();
    }

    private static List<String> getStringAsList(String field) {
        SharedPreferences p = prefs(field);
        String res = p.getString(field, null);
        // A missing key gives a new empty list. Otherwise Arrays.asList returns a fixed-size list
        // over the split array, so callers cannot add or remove items, and empty pieces are kept,
        // unlike in getStringAsSet.
        return res == null ? new ArrayList<String>() : Arrays.asList(res.split(","));
    }

    private static HashSet<String> getStringAsSet(String field) {
        SharedPreferences p = prefs(field);
        String res = p.getString(field, null);
        HashSet<String> result = new HashSet<>();
        if (res != null) {
            String[] strings = res.split(",");
            for (String s : strings) {
                // Empty pieces from input such as a,,b are dropped, giving {a, b}.
                if (s.length() > 0) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    private static HashSet<Long> getStringAsSetOfLongs(String field) {
        SharedPreferences p = prefs(field);
        String res = p.getString(field, null);
        HashSet<Long> result = new HashSet<>();
        if (res != null) {
            String[] strings = res.split(",");
            for (String s : strings) {
                try {
                    // Splitting an empty stored string yields one empty piece; Long.valueOf throws
                    // on it and the catch skips it, so the result is an empty set.
                    result.add(Long.valueOf(s));
                } catch (NumberFormatException e) {
                    // values that are not numbers are skipped
                }
            }
        }
        return result;
    }

    private static SharedPreferences.Editor editor(String property) {
        // The editor comes from the same file prefs chooses, so a write lands where the matching
        // read looks.
        return prefs(property).edit();
    }

    private static SharedPreferences prefs(String property) {
        // Keys in commmon_properties live in one device-wide file. Every other key lives in a
        // per-user file named after userId(), for example "com.obtavo.shared.preferences.42", or
        // "com.obtavo.shared.preferences.-1" while nobody is logged in. USER_ID must stay in
        // commmon_properties: otherwise prefs(USER_ID) would call userId(), which calls
        // prefs(USER_ID) again without end.
        return commmon_properties.contains(property) ? ac.getSharedPreferences(SHARED_PREFERENCES_DEFAULT, Context.MODE_PRIVATE) :
                ac.getSharedPreferences(SHARED_PREFERENCES + "." + userId(), Context.MODE_PRIVATE);
    }

}
