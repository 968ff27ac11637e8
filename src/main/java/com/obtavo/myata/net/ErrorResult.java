/*
 * Callback for a failed request; callers in this package sometimes pass a null RequestError.
 */
package com.obtavo.myata.net;

import com.obtavo.myata.db.domain.response.RequestError;

public interface ErrorResult {
	public void error(RequestError fail);
}
