/*
 * Builds and sends requests to a VK-style HTTP API through VkR. It also updates the locally stored
 * group selection, the feed-clean flag and the saved comments from the replies. Each public method
 * fills in a VkR request with query or POST parameters and passes one or two success callbacks
 * plus an error callback to build(), then calls execute() and returns the resulting AsyncTask.
 * Where two success callbacks are given, the first does the storage work (feed processing, comment
 * saving) and the second reports to the caller. getFeed delegates to getGroupWall when exactly one
 * group is resolved. The chosen and banned group sets held in UserData are read and rewritten by
 * getUserGroups, getFeed and joinGroup.
 */
package com.obtavo.myata.net;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.R;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.response.FeedResponse;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkCommentsResponse;
import com.obtavo.myata.db.domain.response.VkExtendedWallResp;
import com.obtavo.myata.db.domain.response.VkGroupResponse;
import com.obtavo.myata.db.domain.response.VkGroups;
import com.obtavo.myata.db.domain.response.VkNewsFeedResponse;
import com.obtavo.myata.db.domain.response.VkProfileResponse;
import com.obtavo.myata.db.domain.response.VkVideoResponse;
import com.obtavo.myata.db.domain.vk.VkComment;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.db.domain.vk.VkVideo;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.NumberUtils;
import com.obtavo.myata.util.StringUtils;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.VkR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VkNetworking {

	/**
	 * Name of the API version parameter. Every request built in this class sends it with
	 * API_VSERSION.
	 */
	private static String API_VSERSION_PARAM = "v";
	private static String API_VSERSION = "5.0";

	/**
	 * Asks for one profile by uid. An empty or missing list reaches error with a null
	 * RequestError, and otherwise only the first profile is passed on.
	 */
	public static AsyncTask getUser(final Long uid, final SuccessResult<VkProfile> success, final ErrorResult error) {
		VkR<VkProfileResponse> res = new VkR<>("/users.get", VkProfileResponse.class);
		res.queryParam("fields", "photo,photo_medium,photo_big,first_name,last_name,screen_name");
		res.queryParam("user_ids", uid);
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<VkProfileResponse>() {
			@Override
			public void success(VkProfileResponse response) {
				if (response == null || response.response == null || response.response.isEmpty()) {
					error.error(null);
				} else {
					success.success(response.response.get(0));
				}
			}
		}, error).execute();
	}

	/**
	 * Fetches the user's groups and merges them with the saved chosen and banned id sets before
	 * handing the list to success. A missing body or item list calls error with null, but only
	 * when error is non-null.
	 */
	public static AsyncTask getUserGroups(final SuccessResult<List<VkGroup>> success, final ErrorResult error) {
		VkR<VkGroupResponse> res = new VkR<>("/getGroupsFull", VkGroupResponse.class);
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<VkGroupResponse>() {

			@Override
			public void success(VkGroupResponse groupResponse) {
				if (groupResponse == null || groupResponse.getResponse() == null || groupResponse.getResponse().getItems() == null) {
					if (error != null) {
						error.error(null);
					}
					return;
				}

				VkGroups vkGroups = groupResponse.getResponse();
				for (VkGroup gr : vkGroups.getItems()) {
					// all will be unselected
					gr.isShownInAp = false;
				}

				List<VkGroup> groups = vkGroups.getItems();
				List<Long> existingGroupIds = new ArrayList<>();
				HashSet<Long> chosenGroups = UserData.chosenGroups();
				HashSet<Long> bannedGroups = UserData.bannedGroups();
				// Precedence per group: a saved chosen id wins over a saved banned id. A group in
				// neither set is filed into one of them by its isShownInAp value, which was reset
				// to false just above.
				for (VkGroup gr : groups) {
					existingGroupIds.add(gr.id);
					if (chosenGroups.contains(gr.id)) {
						gr.isShownInAp = true;
					} else if (bannedGroups.contains(gr.id)) {
						gr.isShownInAp = false;
					} else if (gr.isShownInAp){
						chosenGroups.add(gr.id);
					} else {
						bannedGroups.add(gr.id);
					}
				}

				//noinspection SuspiciousMethodCalls
				chosenGroups.retainAll(existingGroupIds);
				//noinspection SuspiciousMethodCalls
				bannedGroups.retainAll(existingGroupIds);

				UserData.setChosenGroups(chosenGroups);
				UserData.setBannedGroups(bannedGroups);

				success.success(vkGroups.getItems());
			}
		}, error).execute();
	}

	/**
	 * Loads a feed page of 30 posts for a source resolved in this order: explicit groupIds and
	 * categoryIds, then the saved chosen groups plus selected subcategories, then no group filter
	 * at all. A single resolved group switches to getGroupWall.
	 */
	public static AsyncTask getFeed(final String newsFeedId,
			long[] groupIds,
	                                String[] categoryIds,
	                                final Integer offset,
	                                String from,
									final boolean shouldCheckExistingPosts,
	                                final SuccessResult<FeedResponse> success,
	                                final ErrorResult error) {
		VkR<VkNewsFeedResponse> res = new VkR<>("/execute.get_news_feed_new", "POST", VkNewsFeedResponse.class);
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		// The version is sent both in the query string and in the POST body.
		res.postParam(API_VSERSION_PARAM, API_VSERSION);

		if (from != null) {
			res.postParam("from", from);
		}
		if (offset != null) {
			res.postParam("offset", offset);
		}
		res.postParam("count", 30);
		boolean hasOnlyGroups = false;
		// Explicit ids override the saved selection. Any resolved count other than one, including
		// zero, posts group_ids and skips the UserData lookup below.
		if (groupIds != null || categoryIds != null) {
			int groupIdsLength = groupIds != null ? groupIds.length : 0;
			int catsLength = categoryIds != null ? categoryIds.length : 0;
			long[] groupsToRequest = new long[groupIdsLength + catsLength];
			int index = 0;
			if (groupIds != null) {
				for (long id : groupIds) {
					groupsToRequest[index++] = id;
				}
			}
			if (categoryIds != null) {
				for (String id : categoryIds) {
					try {
						// Category ids carry a "sub_" prefix that is stripped before parsing. For
						// example, groupIds [10] with categoryIds ["sub_20", a separator] gives
						// [10, 20], which is then joined with separator "," and prefix "g".
						long id_long = Long.valueOf(id.replace("sub_", ""));
						groupsToRequest[index++] = id_long;
					} catch (NumberFormatException exc) {
						// comes from a separator
					}
				}
				// Slots left by separators are dropped, so no group 0 is asked for.
				groupsToRequest = Arrays.copyOf(groupsToRequest, index);
			}
			// Exactly one id returns the group-wall task instead, so this request is never
			// executed.
			if (groupsToRequest.length == 1) {
				return getGroupWall(newsFeedId, groupsToRequest[0], offset, shouldCheckExistingPosts, success, error);
			}
			hasOnlyGroups = true;
			res.postParam("group_ids", StringUtils.joinWithPrefix(groupsToRequest, ",", "g"));
		}
		if (!hasOnlyGroups) {
			Set<Long> chosenGroups = UserData.chosenGroups();
			Set<String> selectedSubcategories = UserData.selectedSubcategories();
			// Selected subcategory ids are added to the chosen group ids with the same "sub_"
			// stripping. Entries that fail to parse are skipped.
			for (String catId : selectedSubcategories) {
				try {
					long id_long = Long.valueOf(catId.replace("sub_", ""));
					chosenGroups.add(id_long);
				} catch (NumberFormatException exc) {
					// comes from a separator
				}
			}
			if (!chosenGroups.isEmpty()) {
				if (chosenGroups.size() == 1) {
					Long gid = chosenGroups.iterator().next();
					return getGroupWall(newsFeedId, gid, offset, shouldCheckExistingPosts, success, error);
				}
				String groupIdsList = StringUtils.joinWithPrefix(chosenGroups, ",", "g");
				res.postParam("group_ids", groupIdsList);
			}
		}

		// Without a stored token, the request is marked as unauthenticated through the
		// notAuthorized flag.
		if (UserData.vkToken() == null) {
			res.postParam("notAuthorized", "YES");
		}

		// The first callback hands the feed to processFeed. The second wraps it for the caller, or
		// calls error when the body is missing.
		return res.build(new SuccessResult<VkNewsFeedResponse>() {
			@Override
			public void success(VkNewsFeedResponse response) {
				// A missing body skips processing here. The second callback then reports it as an
				// error.
				if (response == null || response.response == null) {
					return;
				}

				CocktailNetworking.processFeed(response.response, shouldCheckExistingPosts, newsFeedId);
			}
		}, new SuccessResult<VkNewsFeedResponse>() {
			@Override
			public void success(VkNewsFeedResponse response) {
				if (response == null || response.response == null) {
					error.error(new RequestError("No response in the feed reply"));
					return;
				}
				success.success(new FeedResponse(response.response));
			}
		}, error).execute();
	}
	/**
	 * Loads one page of a single group's wall and converts it to a FeedResponse with its own
	 * paging. The first callback runs processFeed and stores its result in the reply. The second
	 * callback builds the caller's FeedResponse from that same reply.
	 */
	private static AsyncTask getGroupWall(final String newsFeedId,
	                                      long gid,
	                                      final Integer offset,
	                                      final boolean shouldCheckExistingPosts,
	                                      final SuccessResult<FeedResponse> success,
	                                      final ErrorResult error) {
		VkR<VkExtendedWallResp> res = new VkR<>("/execute.group_records", VkExtendedWallResp.class);
		res.queryParam("offset", offset);
		res.queryParam("count", 30);
		res.queryParam("gid", gid);
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<VkExtendedWallResp>() {
			@Override
			public void success(VkExtendedWallResp response) {
				if (response != null && response.response != null) {
					// shouldUpdateFeed is kept on the response object so that the second callback
					// can copy it into the FeedResponse.
					response.shouldUpdateFeed = CocktailNetworking.processFeed(response.response.toFeedResponse(), shouldCheckExistingPosts, newsFeedId);
				}
			}
		}, new SuccessResult<VkExtendedWallResp>() {
			@Override
			public void success(VkExtendedWallResp response) {
				if (response == null || response.response == null) {
					error.error(new RequestError("No response in the group wall reply"));
					return;
				}
				FeedResponse feedResponse = new FeedResponse();
				// The request asks for 30 records, and more pages are assumed only when at least
				// 31 items come back.
				feedResponse.hasMoreRecords = response != null && response.response != null && response.response.items != null && response.response.items.size() >= 31;
				if (feedResponse.hasMoreRecords) {
					// For example, offset 30 with 31 items gives newOffset 60, and a null offset
					// with 31 items gives 30. Without more records the offset resets to 0.
					feedResponse.newOffset = offset == null ? response.response.items.size() - 1 : offset + response.response.items.size() - 1;
				} else {
					feedResponse.newOffset = 0;
				}
				feedResponse.shouldUpdateFeed = response.shouldUpdateFeed;
				feedResponse.items = response.response.vkFeedItems;
				// success may be null here, unlike error, which is called without a check above.
				if (success != null) {
					success.success(feedResponse);
				}
			}
		}, error).execute();
	}

	/**
	 * Asks the server to clean the feed. On success it records that the restore option should be
	 * shown and shows a toast. On failure it logs the error to Crashlytics and shows a
	 * server-unavailable message.
	 */
	public static AsyncTask hideGroups() {
		VkR<Void> res = new VkR<>("/execute.clean_feed", "POST");
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void emptyParcel) {
				UserData.setShowRestoreGroups(true);
				C.showToast(R.string.Feed_cleaned);
			}
		}, new ErrorResult() {
			@Override
			public void error(RequestError error) {
				Crashlytics.logException(error);
				C.showError(R.string.Server_unavailable_try_later);
			}
		}).execute();
	}

	/**
	 * Reverses hideGroups and clears the flag that offers restoring.
	 */
	public static AsyncTask restoreGroups() {
		VkR<Void> res = new VkR<>("/execute.restore_feed", "POST");
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void emptyParcel) {
				UserData.setShowRestoreGroups(false);
				C.showToast(R.string.Feed_restored);
			}
		}, new ErrorResult() {
			@Override
			public void error(RequestError error) {
				Crashlytics.logException(error);
				C.showError(R.string.Server_unavailable_try_later);
			}
		}).execute();
	}

	/**
	 * Looks up one video by its "ownerId_vid" key and access key. The player value of the first
	 * returned video with a non-null vid goes to successResult. A missing body or no such video
	 * calls errorResult with an empty RequestError.
	 */
	public static AsyncTask updateVideo(String ownerId, String vid, String accessKey, final SuccessResult<String> successResult, final ErrorResult errorResult) {
		VkR<VkVideoResponse> res = new VkR<>("/video.get", VkVideoResponse.class);
		res.queryParam("videos", ownerId + "_" + vid);
		res.queryParam("access_key", accessKey);
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<VkVideoResponse>() {
			@Override
			public void success(VkVideoResponse response) {
				if (response == null || response.response == null) {
					errorResult.error(new RequestError());
					return;
				}
				for (VkVideo video : response.response) {
					if (video.vid != null) {
						successResult.success(video.player);
						return;
					}
				}
				// no video with an id in the response
				errorResult.error(new RequestError());
			}
		}, errorResult).execute();
	}

	/**
	 * Likes a post. The wrappers pass a null value to successResult and forward the error
	 * unchanged.
	 */
	public static AsyncTask like(long ownerId, long post_id, final SuccessResult<Void> successResult, final ErrorResult errorResult) {
		VkR<Void> res = new VkR<>("/likes.add", "POST");
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.postParam("owner_id", ownerId);
		res.postParam("item_id", post_id);
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		res.postParam("type", "post");
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void aVoid) {
				successResult.success(null);
			}
		}, new ErrorResult() {
			@Override
			public void error(RequestError error) {
				errorResult.error(error);
			}
		}).execute();
	}

	/**
	 * Removes a like from a post, with the same callback handling as like.
	 */
	public static AsyncTask dislike(long ownerId, long post_id, final SuccessResult<Void> successResult, final ErrorResult errorResult) {
		VkR<Void> res = new VkR<>("/likes.delete", "POST");
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.postParam("owner_id", ownerId);
		res.postParam("item_id", post_id);
		res.postParam("type", "post");
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void aVoid) {
				successResult.success(null);
			}
		}, new ErrorResult() {
			@Override
			public void error(RequestError error) {
				errorResult.error(error);
			}
		}).execute();
	}

	/**
	 * Reposts a post through a server-side execute method, with repost fixed to "1".
	 */
	public static AsyncTask repost(long ownerId, long post_id, final SuccessResult<Void> successResult, final ErrorResult errorResult) {
		VkR<Void> res = new VkR<>("/execute.new_repost", "POST");
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.postParam("owner_id", ownerId);
		res.postParam("repost", "1");
		res.postParam("post_id", post_id);
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void aVoid) {
				successResult.success(null);
			}
		}, new ErrorResult() {
			@Override
			public void error(RequestError error) {
				errorResult.error(error);
			}
		}).execute();
	}

	/**
	 * Joins a group. On success the group becomes chosen unless the user has banned it.
	 * successResult is optional, while errorResult is handed straight to VkR.
	 */
	public static AsyncTask joinGroup(final long groupId, final SuccessResult<Void> successResult, final ErrorResult errorResult) {
		VkR<Void> res = new VkR<>("/groups.join", "POST");
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.postParam("group_id", groupId);
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		return res.build(new SuccessResult<Void>() {
			@Override
			public void success(Void aVoid) {
				if (!UserData.bannedGroups().contains(groupId)) {
					HashSet<Long> chosenGroups = UserData.chosenGroups();
					chosenGroups.add(groupId);
					UserData.setChosenGroups(chosenGroups);
				}
				if (successResult != null) {
					successResult.success(aVoid);
				}
			}
		}, errorResult).execute();
	}

	public static AsyncTask getComments(final long sourceId, final long postId, boolean update, final SuccessResult<Integer> successResult, final ErrorResult errorResult) {
		// update restarts from the newest comment. Otherwise the next page begins after however
		// many comments the comments DAO already reports.
		final int offset = update ? 0 : (int) DatabaseHelper.helper().commentsDao().count();
		VkR<VkCommentsResponse> res = new VkR<>("/wall.getComments", VkCommentsResponse.class);
		res.queryParam("owner_id", sourceId);
		res.queryParam("post_id", postId);
		res.queryParam("count", 100);
		res.queryParam(API_VSERSION_PARAM, API_VSERSION);
		res.queryParam("sort", "desc");
		res.queryParam("offset", String.valueOf(offset));
		return res.build(new SuccessResult<VkCommentsResponse>() {
			@Override
			public void success(VkCommentsResponse response) {
				Set<Long> userIds = new HashSet<>();
				Map<Long, VkProfile> profilesMap = new HashMap<>();
				// Replies with one item or fewer are treated as having no comments, so
				// leftComments becomes 0 in the else branch.
				if (response != null && response.response != null && response.response.items.size() > 1) {
					for (VkComment vkComment : response.response.items) {
						if (vkComment != null) {
							// Items with a from_id are comments. An item without one but with
							// countComments carries the total, from which this page and the offset
							// are subtracted.
							if (vkComment.from_id != null) {
								userIds.add(vkComment.from_id);
							} else if (vkComment.countComments != null) {
								// For example, a total of 250 at offset 0 with 101 items (100
								// comments plus the total item) gives 250 - 0 - 100 = 150 left.
								response.leftComments = NumberUtils.minus(NumberUtils.minus(vkComment.countComments, offset), response.response.items.size() - 1);
							}
						}
					}
					VkR<VkProfileResponse> profileRequest = new VkR<>("/users.get", VkProfileResponse.class);
					profileRequest.queryParam("user_ids", StringUtils.join(userIds, ","));
					profileRequest.queryParam(API_VSERSION_PARAM, API_VSERSION);
					profileRequest.queryParam("fields", "photo,photo_medium,photo_big,first_name,last_name,screen_name");
					// A second request for the authors' profiles is made inside this callback with
					// request(), not through an AsyncTask.
					VkProfileResponse postProfiles = profileRequest.request();
					if (postProfiles != null && postProfiles.response != null) {
						for (VkProfile profile : postProfiles.response) {
							if (profile != null && profile.id != null) {
								profilesMap.put(profile.id, profile);
							}
						}
					}
					List<VkComment> realComments = new ArrayList<>();
					for (VkComment vkComment : response.response.items) {
						// The total-count item and null entries are left out, so only real
						// comments get a profile attached and are saved.
						if (vkComment == null || vkComment.from_id == null) {
							continue;
						}
						vkComment.setProfile(profilesMap.get(vkComment.from_id));
						realComments.add(vkComment);
					}
					DatabaseHelper.helper().commentsDao().save(realComments);
				} else if (response != null) {
					response.leftComments = 0;
				}
			}
		}, new SuccessResult<VkCommentsResponse>() {
			@Override
			public void success(VkCommentsResponse response) {
				if (response == null || response.response == null) {
					errorResult.error(null);
					return;
				}
				// leftComments is set only by the first callback above, so without it this reports
				// -1.
				successResult.success(response.leftComments);
			}
		}, errorResult).execute();
	}

	/**
	 * Posts the app to the user's wall with no callbacks and returns no task, so the caller gets
	 * no result.
	 */
	public static void shareMyataOnTheWall() {
		VkR<Void> res = new VkR<>("/execute.post_app_distribute", "POST");
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		res.build(null, null).execute();
	}

	/**
	 * Adds a comment to a post and hands the caller's callbacks to VkR without wrapping them.
	 */
	public static AsyncTask sendComment(Long sourceId, Long postId, String comment, SuccessResult<Void> successResult, ErrorResult errorResult) {
		VkR<Void> res = new VkR<>("/wall.addComment", "POST");
		res.header("Content-Type", "application/x-www-form-urlencoded");
		res.postParam("owner_id", sourceId);
		res.postParam("post_id", postId);
		res.postParam(API_VSERSION_PARAM, API_VSERSION);
		res.postParam("text", comment);
		return res.build(successResult, errorResult).execute();
	}
}
