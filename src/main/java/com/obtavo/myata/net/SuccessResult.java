/*
 * Callback for a parsed reply; results may arrive as null, and the feed, category and ad handlers
 * check for that.
 */
package com.obtavo.myata.net;

public interface SuccessResult<T> {

	void success(T result);
}
