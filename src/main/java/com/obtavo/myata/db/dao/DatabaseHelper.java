/*
 * Defines the app's SQLite database, creates and migrates its three tables, and hands out lazily
 * built DAOs for them. A process-wide instance comes from ORMLite's OpenHelperManager through init
 * and is cleared by releaseHelper; helper() returns it, or null before init or after release. Each
 * DAO accessor builds its DAO on first call over the helper's connection source and caches it for
 * later calls.
 */
package com.obtavo.myata.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obtavo.myata.db.domain.vk.AdShowItem;
import com.obtavo.myata.db.domain.vk.VkComment;
import com.obtavo.myata.db.domain.vk.VkFeedItem;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  public static final String DATABASE_NAME = "com.obtavo.myata.db";
  /**
   * Raising this makes Android call onUpgrade on existing installs.
   */
  public static final int DATABASE_VERSION = 36;

  private static DatabaseHelper databaseHelper;

  private VkFeedItemDao vkFeedItemDao;
  private AdShowItemDao adShowItemDao;
  private VkCommentDao commentsDao;

  public DatabaseHelper(Context context) {

    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public static DatabaseHelper helper() {

    return databaseHelper;
  }

  public static void init(Context context) {

    databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
  }

  public static void releaseHelper() {

    // Also drops the static reference, so helper() returns null until init runs again.
    OpenHelperManager.releaseHelper();
    databaseHelper = null;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

    try {
      TableUtils.createTable(connectionSource, VkFeedItem.class);
      TableUtils.createTable(connectionSource, AdShowItem.class);
      TableUtils.createTable(connectionSource, VkComment.class);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int
      newVersion) {

    try {
      // Every version change recreates the ad-show and comment tables empty, so their rows are not
      // kept.
      TableUtils.dropTable(connectionSource, AdShowItem.class, true);
      TableUtils.dropTable(connectionSource, VkComment.class, true);

      TableUtils.createTable(connectionSource, AdShowItem.class);
      TableUtils.createTable(connectionSource, VkComment.class);

      // Feed items, favourites included, are wiped only when coming from below 30: 29 to 36 clears
      // them, 30 to 36 keeps them.
      if (oldVersion < 30) {
        TableUtils.dropTable(connectionSource, VkFeedItem.class, true);
        TableUtils.createTable(connectionSource, VkFeedItem.class);
      }
    } catch (SQLException e) {
      // Errors are logged and not rethrown, so the upgrade returns normally.
      Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
    }
  }

  public VkFeedItemDao itemDao() {

    if (vkFeedItemDao == null) {
      try {
        vkFeedItemDao = new VkFeedItemDao(getConnectionSource());
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
    return vkFeedItemDao;
  }

  /**
   * Unlike itemDao, returns null instead of throwing when the DAO can't be built, and tries again
   * on the next call; commentsDao behaves the same way.
   */
  public AdShowItemDao adShowItemDao() {

    if (adShowItemDao == null) {
      try {
        adShowItemDao = new AdShowItemDao(getConnectionSource());
      } catch (SQLException ignored) {
        return null;
      }
    }
    return adShowItemDao;
  }

  public VkCommentDao commentsDao() {

    if (commentsDao == null) {
      try {
        commentsDao = new VkCommentDao(getConnectionSource());
      } catch (SQLException ignored) {
        return null;
      }
    }
    return commentsDao;
  }

}
