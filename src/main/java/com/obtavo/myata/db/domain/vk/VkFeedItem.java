/*
 * A feed post is stored as a database row, mapped to columns by ORMLite annotations and also
 * rebuilt from an Android Cursor by fromCursor. setAttachments flattens a list of attachments into
 * parallel delimited strings (types, picture URLs, sizes, video data), which split helpers read
 * back and getPhotos, getMidPhotos and getFullPhotos keep once computed. createFrames turns the
 * stored widths and heights into rows of image frames, and frame i always shows image i. Counters
 * and flags come in through setComments, setLikes and setReposts, and three flags plus the ad
 * state can be packed into one int and restored from it. equals and hashCode compare post_id and
 * source_id only.
 */
package com.obtavo.myata.db.domain.vk;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obtavo.myata.activity.view.WallPostImageFrame;
import com.obtavo.myata.db.domain.Entity;
import com.obtavo.myata.db.domain.counts.VkCommentsCount;
import com.obtavo.myata.db.domain.counts.VkLikesCount;
import com.obtavo.myata.db.domain.counts.VkRepostsCount;
import com.obtavo.myata.util.ArraysCompat;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The column constants are also the keys fromCursor reads, so renaming one changes both the mapped
 * schema and the cursor lookups.
 */
@DatabaseTable(tableName = VkFeedItem.TABLE_NAME)
public class VkFeedItem extends Entity {
    public static final String TABLE_NAME = "vkFeedItem";

    /**
     * Some of these names are private yet still serve as column names in the annotations and in
     * fromCursor.
     */
    public static final String TEXT = "text";
    public static final String FAVOURITE_DATE = "favourite_date";
    public static final String IS_FAVOURITE = "is_favourite";
    public static final String COMMENTS_COUNT = "comments_count";
    public static final String COMMENTS_CAN_POST = "comments_can_post";
    public static final String LIKES_COUNT = "likes_count";
    public static final String USER_LIKES = "user_likes";
    public static final String CAN_LIKE = "can_like";
    public static final String REPOSTS_COUNT = "reposts_count";
    public static final String USER_REPOSTED = "user_reposted";
    public static final String CAN_PUBLISH = "can_publish";
    public static final String POST_ID = "post_id";
    public static final String SOURCE_ID = "source_id";
    public static final String DATE = "date";
    public static final String IS_OPENED = "is_opened";
    public static final String COMBINED_ID = "combined_id";
    public static final String TYPE = "type";
    private static final String AT_LINK = "at_link";
    private static final String AT_LINK_DESCRIPTION = "at_link_description";
    private static final String AT_LINK_TITLE = "at_link_title";
    public static final String AT_PICS = "at_pics";
    private static final String AT_VIDEO_DESCRIPTIONS = "at_video_descriptions";
    private static final String AT_VIDEO_DURATIONS = "at_video_durations";
    public static final String AT_MID_PICS = "at_mid_pics";
    public static final String AT_FULL_PICS = "at_full_pics";
    private static final String AT_VIDEO_OWNERS = "at_video_owners";
    private static final String AT_VIDS = "at_vids";
    public static final String ACCESS_KEYS = "access_keys";
    public static final String AT_XS = "at_xs";
    public static final String AT_YS = "at_ys";
    public static final String AT_PLAYERS = "at_players";
    public static final String AT_TYPES = "at_types";
    private static final String GROUP_NAME = "group_name";
    private static final String GROUP_IMAGE = "group_image";
    public static final String NEWS_FEED_ID = "news_feed_id";
    private static final String AD_STATES = "ad_states";
    private static final String AD_STATE = "ad_state";
    public static final String NON_OPENED_TEXT = "non_opened_text";
    public static final String AD_ITEM_ID = "ad_item_id";
    public static final String YANDEX_AD_ITEM_ID = "yandex_ad_item_id";
    public static final String CATEGORY_TITLE = "categoryTitle";
    public static final String CATEGORY_ID = "categoryId";
    public static final String FAVOURITES_NEWS_FEED_ID = "favourites_news_feed_id";
    public static final String MY_GROUPS_CATEGORY_ID = "my_groups_category_id";

    @DatabaseField(columnName = CATEGORY_TITLE)
    public String categoryTitle;
    @DatabaseField(columnName = CATEGORY_ID)
    public String categoryId;

    @DatabaseField(columnName = AD_ITEM_ID)
    public String adItemId;

    /**
     * Filled by setAdItem with url and image pairs, each value followed by the |,| separator. The
     * string therefore ends with a separator, which String.split drops.
     */
    @DatabaseField(columnName = AD_STATES)
    public String adStates;
    /**
     * Index into the pairs in adStates. nextAdState advances it, and getPackedInt stores it from
     * bit 4 upward.
     */
    @DatabaseField(columnName = AD_STATE)
    public int adState;


    @DatabaseField(columnName = TEXT)
    public String text;
    @DatabaseField(columnName = NON_OPENED_TEXT)
    public String nonOpenedText;

    /**
     * Has no DatabaseField annotation, so it is not persisted, unlike favouriteDate.
     */
    public long favourite_date;
    /**
     * Bit values used by getPackedInt and restoreFromInt. Neither method uses bit 1, and bits from
     * 4 up hold adState.
     */
    final int PACK_IS_OPENED = 2;
    final int PACK_USER_LIKES = 4;
    final int PACK_IS_FAVOURITE = 8;

    @DatabaseField(columnName = IS_FAVOURITE)
    public boolean isFavourite;

    /**
     * ORMLite builds rows through a no-argument constructor. The ad state starts at the first pair
     * and the post starts unopened.
     */
    public VkFeedItem() {
        isOpened = false;
        adState = 0;
    }

    @DatabaseField(columnName = COMMENTS_COUNT)
    public int comments_count;
    @DatabaseField(columnName = COMMENTS_CAN_POST)
    public boolean comments_can_post;

    @DatabaseField(columnName = LIKES_COUNT)
    public int likes_count;
    @DatabaseField(columnName = USER_LIKES)
    public boolean user_likes;
    @DatabaseField(columnName = CAN_LIKE)
    public boolean can_like;


    @DatabaseField(columnName = REPOSTS_COUNT)
    public int reposts_count;
    @DatabaseField(columnName = USER_REPOSTED)
    public boolean user_reposted;
    @DatabaseField(columnName = CAN_PUBLISH)
    public boolean can_publish;


    /**
     * Boxed so they can be null, which equals and hashCode handle. fromCursor always fills them
     * from primitive getLong results, so items built there never hold null here.
     */
    @DatabaseField(columnName = POST_ID)
    public Long post_id;
    @DatabaseField(columnName = SOURCE_ID)
    public Long source_id;
    @DatabaseField(columnName = DATE)
    public Long date;
    @DatabaseField(columnName = FAVOURITE_DATE)
    public Long favouriteDate;
    @DatabaseField(columnName = IS_OPENED)
    public boolean isOpened;
    @DatabaseField(columnName = COMBINED_ID)
    public String combinedId;
    @DatabaseField(columnName = TYPE)
    public String type;

    /**
     * URLs joined with |,|, one per photo or video kept by setAttachments, in the same order as
     * atTypes, atXs and atYs.
     */
    @DatabaseField(columnName = AT_PICS)
    public String atPics;
    @DatabaseField(columnName = AT_MID_PICS)
    public String atMidPics;
    @DatabaseField(columnName = AT_FULL_PICS)
    public String atFullPics;

    @DatabaseField(columnName = AT_LINK)
    public String atLink;
    @DatabaseField(columnName = AT_LINK_TITLE)
    public String atLinkTitle;
    @DatabaseField(columnName = AT_LINK_DESCRIPTION)
    public String atLinkDescription;

    /**
     * Pixel widths and heights joined with commas and parsed back by widths and heights.
     * createFrames divides by these values.
     */
    @DatabaseField(columnName = AT_XS)
    public String atXs;
    @DatabaseField(columnName = AT_YS)
    public String atYs;
    @DatabaseField(columnName = AT_TYPES)
    public String atTypes;
    @DatabaseField(columnName = AT_PLAYERS)
    public String atPlayers;
    /**
     * Written only when setAttachments keeps at least one video, and isVideo tests it.
     */
    @DatabaseField(columnName = ACCESS_KEYS)
    public String accessKeys;
    /**
     * Titles cut to 50 characters, with any |,| inside replaced by a space so the joined value
     * still splits into one entry per attachment.
     */
    @DatabaseField(columnName = AT_VIDEO_DESCRIPTIONS)
    public String atVideoDescriptions;
    @DatabaseField(columnName = AT_VIDEO_OWNERS)
    public String atVideoOwners;
    @DatabaseField(columnName = AT_VIDS)
    public String atVids;
    @DatabaseField(columnName = AT_VIDEO_DURATIONS)
    public String atVideoDurations;

    @DatabaseField(columnName = GROUP_NAME)
    public String groupName;
    @DatabaseField(columnName = GROUP_IMAGE)
    public String groupImage;
    @DatabaseField(columnName = NEWS_FEED_ID)
    public String newsFeedId;

    /**
     * Matches bracketed mentions such as "[id123|Name]". Group 1 gives "id123", group 2 gives "id"
     * and group 3 gives "Name".
     */
    public static Pattern pattern = Pattern.compile("\\[((id|club)\\d+)\\|([^]]+)\\]");
    /**
     * Split results filled on the first call to the matching getter and then reused.
     */
    private String[] photos;
    private String[] midPhotos;
    private String[] fullPhotos;

    /**
     * Neither field is persisted or read by fromCursor. hasForbiddenAttachments is set by
     * setAttachments when an attachment is not a usable video, photo or link.
     */
    public Integer feedCount;
    public boolean hasForbiddenAttachments;

    /**
     * Reads each field by column name, so the cursor must include every column listed here.
     * Booleans are stored as integers, and any value above 0 counts as true.
     */
    public static VkFeedItem fromCursor(Cursor c) {
        VkFeedItem item = new VkFeedItem();
        item._id = c.getInt(c.getColumnIndex("_id"));
        item.atPics = c.getString(c.getColumnIndex(AT_PICS));
        item.atMidPics = c.getString(c.getColumnIndex(AT_MID_PICS));
        item.atFullPics = c.getString(c.getColumnIndex(AT_FULL_PICS));
        item.atXs = c.getString(c.getColumnIndex(AT_XS));
        item.atYs = c.getString(c.getColumnIndex(AT_YS));
        item.type = c.getString(c.getColumnIndex(TYPE));
        item.source_id = c.getLong(c.getColumnIndex(SOURCE_ID));
        item.combinedId = c.getString(c.getColumnIndex(COMBINED_ID));
        item.date = c.getLong(c.getColumnIndex(DATE));
        item.post_id = c.getLong(c.getColumnIndex(POST_ID));
        item.text = c.getString(c.getColumnIndex(TEXT));
        item.nonOpenedText = c.getString(c.getColumnIndex(NON_OPENED_TEXT));
        item.comments_count = c.getInt(c.getColumnIndex(COMMENTS_COUNT));
        item.comments_can_post = c.getInt(c.getColumnIndex(COMMENTS_CAN_POST)) > 0;
        item.likes_count = c.getInt(c.getColumnIndex(LIKES_COUNT));
        item.user_likes = c.getInt(c.getColumnIndex(USER_LIKES)) > 0;
        item.can_like = c.getInt(c.getColumnIndex(CAN_LIKE)) > 0;
        item.can_publish = c.getInt(c.getColumnIndex(CAN_PUBLISH)) > 0;

        item.reposts_count = c.getInt(c.getColumnIndex(REPOSTS_COUNT));
        item.user_reposted = c.getInt(c.getColumnIndex(USER_REPOSTED)) > 0;
        item.atTypes = c.getString(c.getColumnIndex(AT_TYPES));
        item.atPlayers = c.getString(c.getColumnIndex(AT_PLAYERS));
        item.accessKeys = c.getString(c.getColumnIndex(ACCESS_KEYS));
        item.atVideoDescriptions = c.getString(c.getColumnIndex(AT_VIDEO_DESCRIPTIONS));
        item.atVideoDurations = c.getString(c.getColumnIndex(AT_VIDEO_DURATIONS));
        item.atVideoOwners = c.getString(c.getColumnIndex(AT_VIDEO_OWNERS));
        item.atVids = c.getString(c.getColumnIndex(AT_VIDS));
        item.isOpened = c.getInt(c.getColumnIndex(IS_OPENED)) > 0;
        item.groupName = c.getString(c.getColumnIndex(GROUP_NAME));
        item.groupImage = c.getString(c.getColumnIndex(GROUP_IMAGE));
        item.atLink = c.getString(c.getColumnIndex(AT_LINK));
        item.atLinkTitle = c.getString(c.getColumnIndex(AT_LINK_TITLE));
        item.atLinkDescription = c.getString(c.getColumnIndex(AT_LINK_DESCRIPTION));
        item.adItemId = c.getString(c.getColumnIndex(AD_ITEM_ID));
        item.adStates = c.getString(c.getColumnIndex(AD_STATES));
        item.adState = c.getInt(c.getColumnIndex(AD_STATE));
        item.newsFeedId = c.getString(c.getColumnIndex(NEWS_FEED_ID));
        item.categoryTitle = c.getString(c.getColumnIndex(CATEGORY_TITLE));
        item.categoryId = c.getString(c.getColumnIndex(CATEGORY_ID));
        item.favouriteDate = c.getLong(c.getColumnIndex(FAVOURITE_DATE));
        item.isFavourite = c.getInt(c.getColumnIndex(IS_FAVOURITE)) > 0;
        return item;
    }

    /**
     * Any part that is not a number throws NumberFormatException, and so does an empty stored
     * string, because it splits into one empty part.
     */
    private static int[] stringToInt(String[] s) {
        int[] ints = new int[s.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(s[i]);
        }
        return ints;
    }

    /**
     * Two items are equal when both post_id and source_id match, with null matching only null.
     * Every other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VkFeedItem that = (VkFeedItem) o;

        if (post_id != null ? !post_id.equals(that.post_id) : that.post_id != null) return false;
        if (source_id != null ? !source_id.equals(that.source_id) : that.source_id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items hash alike. For example, source_id
        // null and post_id 5 give 31 * 0 + 5 = 5.
        int result = source_id != null ? source_id.hashCode() : 0;
        result = 31 * result + (post_id != null ? post_id.hashCode() : 0);
        return result;
    }

    /**
     * Passes the text through C.handleText. On OutOfMemoryError it requests a collection and
     * retries once, and if that also fails it stores the raw text unchanged.
     */
    public void setText(String text) {
        try {
            this.text = C.handleText(text);
        } catch (OutOfMemoryError exception) {
            System.gc();
            try {
                this.text = C.handleText(text);
            } catch (OutOfMemoryError e) {
                this.text = text;
            }
        }
    }

    /**
     * A null count leaves the current values as they are. Null parts default to no posting and
     * zero comments.
     */
    public void setComments(VkCommentsCount count) {
        if (count != null) {
            comments_can_post = count.can_post == null ? false : count.can_post;
            comments_count = count.count == null ? 0 : count.count;
        }
    }

    /**
     * A missing can_like or can_publish defaults to true, while a missing user_likes defaults to
     * false and a missing count to 0.
     */
    public void setLikes(VkLikesCount count) {
        if (count != null) {
            likes_count = count.count == null ? 0 : count.count;
            user_likes = count.user_likes == null ? false : count.user_likes;
            can_like = count.can_like == null ? true : count.can_like;
            can_publish = count.can_publish == null ? true : count.can_publish;
        }
    }

    /**
     * A null count keeps the old values. Null parts fall back to 0 reposts and not reposted.
     */
    public void setReposts(VkRepostsCount count) {
        if (count != null) {
            reposts_count = count.count == null ? 0 : count.count;
            user_reposted = count.user_reposted == null ? false : count.user_reposted;
        }
    }

    /**
     * A null or empty list returns without touching any field. The arrays are sized to the whole
     * list, but count advances only for kept videos and photos, so each array is cut to count
     * before it is joined.
     */
    public void setAttachments(List<VkAttachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        int size = attachments.size();
        String[] at_pics = new String[size];
        String[] at_mid_pics = new String[size];
        String[] at_full_pics = new String[size];
        String[] accessKeys = new String[size];
        String[] at_players = new String[size];
        String[] at_vids = new String[size];
        String[] at_video_owners = new String[size];
        String[] at_video_descriptions = new String[size];

        int[] xs = new int[size];
        int[] ys = new int[size];
        int[] videoDurations = new int[size];
        String[] types = new String[size];

        int count = 0;
        boolean contains_video = false;
        for (int i = 0; i < attachments.size(); i++) {
            VkAttachment attachment = attachments.get(i);
            if (attachment != null) {
                // A video needs a small image and an access key. It has no size of its own, so a
                // fixed 320 by 240 is stored for frame layout.
                if (attachment.video != null && attachment.video.getSmallImage() != null && attachment.video.access_key != null) {
                    xs[count] = 320;
                    ys[count] = 240;
                    types[count] = "video";

                    at_pics[count] = attachment.video.getSmallImage();
                    at_mid_pics[count] = attachment.video.getMiddleImage();
                    at_full_pics[count] = attachment.video.getFullImage();

                    at_players[count] = attachment.video.player;
                    accessKeys[count] = attachment.video.access_key;

                    if (attachment.video.duration != null) {
                        videoDurations[count] = attachment.video.duration;
                    }
                    if (attachment.video.title != null) {
                        String title = attachment.video.title;
                        // The cut happens before the separator is replaced, so a title longer than
                        // 50 characters is shortened first.
                        if (title.length() > 50) {
                            title = title.substring(0, 50);
                        }
                        at_video_descriptions[count] = title.replace("|,|", " ");
                    }

                    if (attachment.video.owner_id != null) {
                        at_video_owners[count] = attachment.video.owner_id.toString();
                    }

                    if (attachment.video.vid != null) {
                        at_vids[count] = attachment.video.vid.toString();
                    }

                    contains_video = true;
                    count++;
                } else if (attachment.photo != null && attachment.photo.getWidth() != null && attachment.photo.getHeight() != null) {
                    xs[count] = attachment.photo.getWidth();
                    ys[count] = attachment.photo.getHeight();
                    types[count] = "photo";
                    at_pics[count] = attachment.photo.getSmallPhotoUrl();
                    at_mid_pics[count] = attachment.photo.getMiddlePhotoUrl();
                    at_full_pics[count] = attachment.photo.getBestPhotoUrl();
                    count++;
                } else if (attachment.link != null) {
                    atLink = attachment.link.url;
                    atLinkDescription = attachment.link.linkDescription;
                    atLinkTitle = attachment.link.title;
                } else {
                    hasForbiddenAttachments = true;
                }
            }
        }

        // When count is 0, because only links or unsupported attachments were given, the picture
        // and size fields keep their previous values.
        if (count > 0) {
            this.atTypes = StringUtils.join(ArraysCompat.copyOfRange(types, 0, count), ",");
            this.atPics = StringUtils.join(ArraysCompat.copyOfRange(at_pics, 0, count), "|,|");
            this.atMidPics = StringUtils.join(ArraysCompat.copyOfRange(at_mid_pics, 0, count), "|,|");
            this.atFullPics = StringUtils.join(ArraysCompat.copyOfRange(at_full_pics, 0, count), "|,|");
            this.atXs = StringUtils.join(ArraysCompat.copyOfRange(xs, 0, count), ",");
            this.atYs = StringUtils.join(ArraysCompat.copyOfRange(ys, 0, count), ",");

            // Photo positions keep their default null or 0 entries in these arrays, so the video
            // values stay aligned by index with atPics.
            if (contains_video) {
                this.atPlayers = StringUtils.join(ArraysCompat.copyOfRange(at_players, 0, count), "|,|");
                this.accessKeys = StringUtils.join(ArraysCompat.copyOfRange(accessKeys, 0, count), "|,|");
                this.atVideoDescriptions = StringUtils.join(ArraysCompat.copyOfRange(at_video_descriptions, 0, count), "|,|");
                this.atVideoDurations = StringUtils.join(ArraysCompat.copyOfRange(videoDurations, 0, count), ",");
                this.atVids = StringUtils.join(ArraysCompat.copyOfRange(at_vids, 0, count), ",");
                this.atVideoOwners = StringUtils.join(ArraysCompat.copyOfRange(at_video_owners, 0, count), ",");
            }
        }
    }

    /**
     * adItem must not be null. Two states give "u1|,|i1|,|u2|,|i2|,|". With no states, adStates
     * keeps its previous value.
     */
    public void setAdItem(AdItem adItem) {
        this.adItemId = adItem.itemId;
        if (adItem.adItemStates != null && !adItem.adItemStates.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (AdItemState adItemState : adItem.adItemStates) {
                stringBuilder.append(adItemState.actionUrl).append("|,|").append(adItemState.buttonImage).append("|,|");
            }
            adStates = stringBuilder.toString();
        }
    }

    /**
     * A null group leaves name and image unchanged.
     */
    public void setGroup(VkGroup group) {
        if (group != null) {
            this.groupImage = group.bestImage();
            this.groupName = group.name;
        }
    }

    /**
     * Returns null when the sizes are missing or the two lists differ in length. Otherwise every
     * image gets one frame at the same index.
     */
    public WallPostImageFrame[] createFrames() {
        int[] heights = heights();
        int[] widths = widths();

        if (heights == null || widths == null || heights.length != widths.length) {
            return null;
        }

        WallPostImageFrame[] frames = new WallPostImageFrame[heights.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new WallPostImageFrame();
        }

        // Sums each image's height when scaled to the C.width() value, giving the total height of
        // a single-column layout.
        float height = 0;
        for (int i = 0; i < heights.length; i++) {
            height += (float) heights[i] * C.width() / widths[i];
        }
        // scale is the most images per row. Three 400 by 300 images give 0.75 + 0.75 + 0.75 = 2.25
        // widths of height, and round(2.25 / 5) + 1 = 1.
        int scale = Math.round((height / C.width()) / 5) + 1;


        int l = 0;
        int f = 0;
        int layout = 0;
        // With one or two images per row, the first image gets its own full-width frame and row.
        if (scale <= 2) {
            frames[f].width = C.width();
            frames[f].height = (int) (((float) C.width()) / widths[l] * heights[l]);
            frames[f].image_url = getMidPhotos()[l];
            frames[f].layout = layout++;
            f++;
            l++;
        }
        // With scale 1 the loop stops one image early, so the last image is left for the
        // full-width block at the end.
        int attachments = scale > 1 ? heights.length : heights.length - 1;
        int n;
        // Images are laid out in rows of up to "scale" images scaled to a common height
        for (; l < attachments && f < frames.length; l += n) {
            float scaledWidth = 0;
            n = 0;
            // Adds the width-to-height ratios of up to scale images starting at l. n counts how
            // many were taken.
            for (int j = l; j < heights.length && j < l + scale; j++) {
                n++;
                float imageSize = widths[j] / (float) heights[j];
                scaledWidth += imageSize;
            }
            // Dividing the width by the ratio sum makes the row's frame widths add up to the full
            // width. For 400 by 300 and 300 by 300, the ratios sum to 2.333, so the row height is
            // about 0.43 of the width and the frame widths are about 0.57 and 0.43.
            float rowHeight = (C.width() - (n - 1) * 0) / scaledWidth;
            for (int j = l; j < l + n; j++) {
                frames[f].height = (int) rowHeight;
                frames[f].width = (int) ((widths[j] / (float) heights[j]) * rowHeight);
                // Frames at least 200 by 200 get the middle-size URL. Smaller ones get the small
                // URL.
                frames[f].image_url = (frames[f].width >= 200 && frames[f].height >= 200) ? getMidPhotos()[j] : getPhotos()[j];
                frames[f].layout = layout;
                f++;
                // When the frames run out inside a row, a last frame that sits alone in its row
                // gets the middle-size URL. The break leaves only the inner loop, and the outer
                // loop then stops on f.
                if (f >= frames.length) {
                    if (frames.length > 1) {
                        if (frames[frames.length - 1].layout != frames[frames.length - 2].layout) {
                            frames[frames.length - 1].image_url = getMidPhotos()[frames.length - 1];
                        }
                    }
                    break;
                }
            }
            layout++;
        }

        // Any inner frame alone in its row gets the middle-size URL whatever its size. In the
        // three-image trace, frame 1 sits between layouts 0 and 2 and is switched.
        if (frames.length > 2) {
            for (int i = frames.length - 2; i > 0; i--) {
                if (frames[i].layout != frames[i - 1].layout && frames[i].layout != frames[i + 1].layout) {
                    frames[i].image_url = getMidPhotos()[i];
                }
            }
        }

        // An image still left after the rows, such as the last one when scale is 1, gets a
        // full-width frame in a new layout if a slot is free.
        if (l < heights.length && heights.length > 1) {
            if (f < frames.length) {
                frames[f].width = C.width();
                frames[f].height = (int) (((float) C.width()) / widths[l] * heights[l]);
                frames[f].image_url = getMidPhotos()[l];
                frames[f].layout = layout;
            }
        }
        return frames;
    }

    /**
     * Parsed again on every call, and a non-numeric entry throws.
     */
    public int[] widths() {
        return atXs == null ? null : stringToInt(atXs.split(","));
    }

    public int[] heights() {
        return atYs == null ? null : stringToInt(atYs.split(","));
    }

    private String[] images() {
        return atPics == null ? null : atPics.split("\\|,\\|");
    }

    /**
     * Falls back to the small pictures when no middle-size list is stored. fullImages does the
     * same.
     */
    private String[] midImages() {
        return atMidPics == null ? images() : atMidPics.split("\\|,\\|");
    }

    private String[] fullImages() {
        return atFullPics == null ? images() : atFullPics.split("\\|,\\|");
    }

    /**
     * An entry that fails to parse stays 0 after its stack trace is printed, and the rest are
     * still read. Photo positions hold the 0 written by setAttachments.
     */
    public int[] videoDurations() {
        if (atVideoDurations == null) return null;
        String[] strings = atVideoDurations.split(",");
        int[] ints = new int[strings.length];
        int i = 0;
        for (String s : strings) {
            try {
                ints[i] = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            i++;
        }
        return ints;
    }

    /**
     * Returns source_id negated, so -42 gives 42. A null source_id gives -1.
     */
    public long groupId() {
        return source_id == null ? -1 : -source_id;
    }

    /**
     * True once setAttachments kept a video, or when fromCursor read a non-null access_keys value.
     */
    public boolean isVideo() {
        return accessKeys != null;
    }

    public boolean isAd() {
        return adItemId != null;
    }

    /**
     * Calling equals on the constant handles a null adItemId, which gives false.
     */
    public boolean isYandexAd() {
        return YANDEX_AD_ITEM_ID.equals(adItemId);
    }

    public void nextAdState() {
        // adStates holds url and image pairs, so half the split count is the number of states.
        // Three states split into six parts, giving 2. The state steps by one and stays at that
        // last index; it is 0 when no states are stored.
        adState = adStates == null ? 0 : Math.min(adStates.split("\\|,\\|").length / 2 - 1, adState + 1);
    }


    /**
     * The split result is kept for the life of the object, so it reflects atPics as it was at the
     * first non-null call. A null result is worked out again on the next call.
     */
    public String[] getPhotos() {
        if (photos == null) {
            photos = images();
        }
        return photos;
    }

    public String[] getMidPhotos() {
        if (midPhotos == null) {
            midPhotos = midImages();
        }
        return midPhotos;
    }

    public String[] getFullPhotos() {
        if (fullPhotos == null) {
            fullPhotos = fullImages();
        }
        return fullPhotos;
    }

    /**
     * An opened, favourite, not liked item with adState 1 packs to 2 | 8 | 16 = 26.
     */
    public int getPackedInt() {
        int result = 0;
        result |= isOpened ? PACK_IS_OPENED : 0;
        result |= user_likes ? PACK_USER_LIKES : 0;
        result |= isFavourite ? PACK_IS_FAVOURITE : 0;
        result |= adState << 4;
        return result;
    }

    /**
     * 26 restores opened, not liked, favourite, and adState 26 >> 4 = 1. Bit 1 of the input is
     * ignored, and all other fields are left unchanged.
     */
    public void restoreFromInt(int i) {
        isOpened = (i & PACK_IS_OPENED) == PACK_IS_OPENED;
        user_likes = (i & PACK_USER_LIKES) == PACK_USER_LIKES;
        isFavourite = (i & PACK_IS_FAVOURITE) == PACK_IS_FAVOURITE;
        adState = (i >> 4);
    }
}
