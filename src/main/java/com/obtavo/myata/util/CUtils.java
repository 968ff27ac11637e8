/*
 * Request builder for the app's backend. Each constructor prefixes the given path with a base URL,
 * which it reads from a system property at construction time and which falls back to a built-in
 * default. It passes that URL to the RUtils constructor and then sets a User-Agent header. The
 * overridden builder methods only narrow the return type, so chained calls keep the CUtils type;
 * the casts hold because each base method returns this.
 */
package com.obtavo.myata.util;

import com.androidquery.util.AQUtility;

import org.codehaus.jackson.type.TypeReference;

public class CUtils<T> extends RUtils<T> {


	public CUtils(String url, Class<T> clazz) {
		super(System.getProperty("myata.backend.url", "https://legacy-api.example/api") + url, clazz);
		header("User-Agent", userAgent());
	}

    public CUtils(String url, String httpMethod, Class<T> clazz) {
        super(System.getProperty("myata.backend.url", "https://legacy-api.example/api") + url, httpMethod, clazz);
        header("User-Agent", userAgent());
    }

    public CUtils(String url, String httpMethod, Class<T> clazz,  boolean isNewApi) {
        // With isNewApi true the base URL comes from the new_url property instead; false gives the
        // same base as the other constructors.
        super((isNewApi ? System.getProperty("myata.backend.new_url", "https://new-api.example/api"): System.getProperty("myata.backend.url", "https://legacy-api.example/api")) + url, httpMethod, clazz);
        header("User-Agent", userAgent());
    }

	public CUtils(String url, TypeReference<T> typeReference) {
		super(System.getProperty("myata.backend.url", "https://legacy-api.example/api") + url, typeReference);
		header("User-Agent", userAgent());
	}

	public CUtils(String url, String httpMethod, TypeReference<T> typeReference) {
		super(System.getProperty("myata.backend.url", "https://legacy-api.example/api") + url, httpMethod, typeReference);
		header("User-Agent", userAgent());
	}

	@Override
	public CUtils<T> header(String header, String value) {
		return (CUtils<T>) super.header(header, value);
	}

	@Override
	public CUtils<T> queryParam(String name, Object value) {
		return (CUtils<T>) super.queryParam(name, value);
	}

	@Override
	public CUtils<T> postParam(String name, Object value) {
		return (CUtils<T>) super.postParam(name, value);
	}


	@Override
	public CUtils<T> body(Object body) {
		return (CUtils<T>) super.body(body);
	}

	/**
	 * Builds the header from a fixed app label, then the device id after " did", then " sid" and
	 * the user id only when a user id exists, e.g. "... did<deviceId> sid42" for user 42.
	 */
	private String userAgent(){
		String result = "Myata Android v1.6.9";
		result = result + " did" + UserData.deviceId();
        AQUtility.debug("deviceid", UserData.deviceId());
		Long uid = UserData.userId();
		if(uid != null ){
			result += " sid"+uid;
		}

		return result;
	}

}
