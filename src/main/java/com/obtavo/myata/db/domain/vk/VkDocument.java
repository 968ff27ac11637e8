package com.obtavo.myata.db.domain.vk;

/**
 * A document attachment. The feed shows none, so nothing of it is read: VkFeedItem counts a post
 * that carries one as having forbidden attachments.
 */
public class VkDocument {
}
