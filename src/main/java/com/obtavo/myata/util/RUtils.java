/*
 * Builds and runs one JSON HTTP call and delivers the parsed result. A caller sets the URL, method
 * and target type in a constructor, adds headers, query params and either form params or a JSON
 * body, then either calls build and executes the returned AsyncTask or calls request directly.
 * request calls makeRequest, which assembles and sends the call and stores any transport or status
 * error in error. request then copies that error or parses the response into clazz or
 * typeReference. The errors and the collected params live on the instance, so each instance
 * carries the state of its last call.
 */
package com.obtavo.myata.util;

import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

public class RUtils<T> {
    public static final String GET = "GET";
    private static final String POST = "POST";
    private static final String DELETE = "DELETE";
    private static final String PUT = "PUT";
    /**
     * One mapper shared by every instance and by the static read and write helpers.
     */
    protected final static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // The settings apply in order, so the INDENT_OUTPUT feature enabled at the end of this
        // block overrides the disable made here. JSON properties the target type lacks are skipped
        // on read instead of failing the parse.
        objectMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, false);

        objectMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        objectMapper.setDeserializationConfig(objectMapper.getDeserializationConfig().without(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES));

        objectMapper.setSerializationConfig(objectMapper.getSerializationConfig().with(SerializationConfig.Feature.INDENT_OUTPUT));
    }

    /**
     * Bytes already in hand for the response; when set, request parses them instead of the network
     * stream, and makeRequest leaves the response entity unread.
     */
    protected byte[] responseBody;
    protected String url;
    protected String method;
    protected Map<String, String> headers;
    protected Map<String, Object> queryParams;
    protected Map<String, Object> postParams;
    protected Object body;
    private Class<T> clazz;
    private TypeReference<T> typeReference;
    /**
     * The error that onPostExecute and onError report; it takes either the error from makeRequest
     * or a parse failure in request.
     */
    protected RequestError requestError;
    protected SuccessResult<T> successCallback;
    protected SuccessResult<T> backgroundCallback;
    protected ErrorResult errorCallback;
    /**
     * Set by makeRequest from the HTTP status or from an exception while sending; null after a 2xx
     * reply.
     */
    protected RequestError error;

    protected RUtils(String url) {
        this(url, GET);
    }

    public RUtils(String url, TypeReference<T> typeReference) {
        this(url, GET, typeReference);
    }

    public RUtils(String url, Class<T> clazz) {
        this(url, GET, clazz);
    }

    protected RUtils(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public RUtils(String url, String httpMethod, Class<T> clazz) {
        this.url = url;
        this.method = httpMethod;
        this.clazz = clazz;
    }

    public RUtils(String url, String httpMethod, TypeReference<T> typeReference) {
        this.url = url;
        this.method = httpMethod;
        this.typeReference = typeReference;
    }

    public static ObjectMapper mapper() {
        return objectMapper;
    }

    /**
     * Makes a new client on every call, with 60 000 ms for connecting and for waiting on socket
     * data.
     */
    public static DefaultHttpClient client() {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 60000; //Миллисекунды
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 60000; //Миллисекунды
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        return new DefaultHttpClient(httpParameters);

    }

    /**
     * Logs the input and returns null when val can't be parsed into clazz, so callers must handle
     * null.
     */
    public static <T> T read(String val, Class<T> clazz) {
        T o;

        try {
            o = mapper().readValue(val, clazz);

        } catch (Exception e) {
            Log.e("Serializer", "Unable to deserialize: " + val, e);
            o = null;
        }

        return o;
    }

    /**
     * Unlike writeValueAsString, this method rethrows a serialization failure as an unchecked
     * exception.
     */
    public static void writeValue(Object o, OutputStream os) {
        try {
            objectMapper.writeValue(os, o);

        } catch (IOException e) {
            Log.e("Serializer", "Unable to serialize", e);
            throw new RuntimeException(e);
        }
    }

    public static String writeValueAsString(Object o) {
        String s;

        try {
            s = objectMapper.writeValueAsString(o);

        } catch (IOException e) {
            Log.e("Serializer", "Unable to serialize", e);
            s = null;
        }

        return s;
    }

    /**
     * Plain GET with a fixed browser-like user agent; it uses neither this builder's headers nor
     * client()'s timeouts. Lines are concatenated without line breaks, and each literal
     * backslash-u0026 sequence becomes &. An IO or state failure returns null.
     */
    public static String getUrl(String url) {
        String s = null;
        try {
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0.1)";
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.useragent", userAgent);

            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);

            InputStream in = response.getEntity().getContent();   //Get the data in the entity

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line.replace("\\u0026", "&"));
            }
            in.close();
            return str.toString();

        } catch (IOException | IllegalStateException e) {
        }

        return s;
    }

    /**
     * Headers go into a lazily created map, so a repeated name keeps only its last value.
     */
    public RUtils<T> header(String header, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(header, value);
        return this;
    }

    /**
     * Same map rules as header; a null value is stored but skipped when the URL is built.
     */
    public RUtils<T> queryParam(String name, Object value) {
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        queryParams.put(name, value);
        return this;
    }

    /**
     * Form params and a JSON body exclude each other, and neither is allowed for GET or DELETE;
     * these checks also keep the entity cast in makeRequest from failing for those methods.
     */
    public RUtils<T> postParam(String name, Object value) {
        if (GET.equals(method) || DELETE.equals(method)) {
            throw new RuntimeException("You can not specify post params for GET methods");
        }

        if (this.body != null) {
            throw new RuntimeException("You can not specify post params if you already set body");
        }

        if (postParams == null) {
            postParams = new HashMap<>();
        }

        postParams.put(name, value);
        return this;
    }

    /**
     * Rejected once any form param is present; an empty param map does not block it.
     */
    public RUtils<T> body(Object body) {
        if (GET.equals(method) || DELETE.equals(method)) {
            throw new RuntimeException("You can not specify body for GET methods");
        }

        if (postParams != null && !postParams.isEmpty()) {
            throw new RuntimeException("You can not specify body if you already specified post params");
        }

        this.body = body;
        return this;
    }

    public AsyncTask<Void, Void, T> build(SuccessResult<T> success, ErrorResult error) {
        return build(null, success, error);
    }

    /**
     * The callbacks are stored in fields as well as captured by the task. The background callback
     * runs on the worker thread with the result even when the call failed, so it may receive null.
     */
    public AsyncTask<Void, Void, T> build(final SuccessResult<T> backgroundProcessing, final SuccessResult<T> success, final ErrorResult error) {
        backgroundCallback = backgroundProcessing;
        successCallback = success;
        errorCallback = error;

        return new AsyncTask<Void, Void, T>() {
            boolean isError = false;
            @Override
            protected T doInBackground(Void... params) {
                T result = request();
                if (backgroundProcessing != null) {
                    backgroundProcessing.success(result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(T t) {
                // Runs on the main thread; any requestError sends the error callback instead of
                // the success one, and success is skipped when its callback is null.
                if (requestError != null || isError) {
                    onError(error);
                } else {
                    if (success != null) {
                        onSuccess(success, t);
                    }
                }
            }
        };
    }

    /**
     * Reports the instance's requestError, not a value passed in.
     */
    protected void onError(ErrorResult errorCallback) {
        if (errorCallback != null) {
            errorCallback.error(requestError);
        }
    }

    protected void onSuccess(SuccessResult<T> successCallback, T result) {
        if (successCallback != null) {
            successCallback.success(result);
        }
    }

    /**
     * Runs the call on the calling thread and blocks until the response is read. Returns null when
     * the call or the parse failed. It also returns null when neither a class nor a type reference
     * was given, and in that case the body is not read.
     */
    public T request() {
        InputStream src = makeRequest();
        T result = null;

        // A failed request has nothing to parse, and its error is kept as it is.
        if (error != null) {
            requestError = error;
        } else if (typeReference != null) {
            try {

                if (responseBody != null) {
                    result = objectMapper.readValue(responseBody, typeReference);
                } else {
                    result = objectMapper.readValue(src, typeReference);
                }

            } catch (IOException e) {
                // Parse errors are caught here, so the caller sees them only through requestError.
                requestError = new RequestError("Unable to parse response with type reference: " + typeReference, e);
                AQUtility.debug(e);
            }

        } else if (clazz != null) {
            try {
                if (responseBody != null) {
                    // A String target takes the raw bytes decoded with the platform default
                    // charset, without JSON parsing.
                    if (String.class.equals(clazz)) {
                        result = (T) new String(responseBody);
                    } else {
                        result = objectMapper.readValue(responseBody, clazz);
                        Log.d("RESPONSE", new String(responseBody));
                    }
                } else {
                    if (String.class.equals(clazz)) {
                        byte[] data = IOUtils.readBytes(src);
                        result = (T) new String(data);

                    } else {
                        result = objectMapper.readValue(src, clazz);
                    }
                }

            } catch (Throwable e) {
                // Any Throwable while reading or parsing ends up in requestError, and result stays
                // null.
                requestError = new RequestError("Unable to parse response with class: " + clazz, e);
                AQUtility.debug(e);
            }
        }

        return result;
    }

    private InputStream makeRequest() {
        String urlToRequest = url;
        AQUtility.debug("inputstream_url",url);
        // Appends & after an existing query or starts one with ?. Each non-null value is
        // URL-encoded as UTF-8, names are not encoded, and a trailing & is left, e.g. "/a?x=1"
        // with b="c d" gives "/a?x=1&b=c+d&". Parameter order follows HashMap iteration, not
        // insertion.
        if (queryParams != null && !queryParams.isEmpty()) {
            if (urlToRequest.contains("?")) {
                urlToRequest += "&";
            } else {
                urlToRequest += "?";
            }

            for (String q : queryParams.keySet()) {
                try {
                    Object o = queryParams.get(q);

                    if (o != null) {
                        urlToRequest += q + "=" + URLEncoder.encode(o.toString(), "UTF-8") + "&";
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        HttpUriRequest request;
        // Only GET, POST, DELETE and PUT are accepted; any other method throws before anything is
        // sent.
        if (GET.equals(method)) {
            request = new HttpGet(urlToRequest);

        } else if (POST.equals(method)) {
            request = new HttpPost(urlToRequest);

        } else if (DELETE.equals(method)) {
            request = new HttpDelete(urlToRequest);

        } else if (PUT.equals(method)) {
            request = new HttpPut(urlToRequest);
        } else             throw new RuntimeException();

        Log.d("REQUEST:", urlToRequest);
        if (queryParams != null) {
            Log.d("REQUEST param:", queryParams.toString());
        }

        if (headers != null) {
            for (String h : headers.keySet()) {
                request.setHeader(h, headers.get(h));
            }
        }
        InputStream stream = null;

        // Failures while serializing the entity or sending the call become an "Unknown network
        // error" in error, and null is returned.
        try {
            // The body is sent as its JSON text in UTF-8.
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body == null ? "{}" : objectMapper.writeValueAsString(body), "UTF-8"));
                Log.d("REQUEST POST param:", objectMapper.writeValueAsString(body));
            }

            // Form params become name=value pairs joined by &, with a trailing &, e.g. a=1&b=x+y&.
            if (postParams != null) {

                String entity = "";
                for (String p : postParams.keySet()) {
                    // Null values are dropped, as for query params.
                    if (postParams.get(p) != null) {
                        entity += p + "=" + URLEncoder.encode(postParams.get(p).toString(), "UTF-8") + "&";
                    }
                }

                ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(entity, "UTF-8"));
                Log.d("REQUEST POST param:", entity);
            }

            HttpResponse response = client().execute(request);

            // The stream is returned only for a 2xx reply when no responseBody is preset;
            // otherwise the result is null.
            error = checkError(response);
            if (error == null) {
                if (responseBody == null) {
                    stream = response.getEntity().getContent();
                }

            }

        } catch (Exception e) {
            error = new RequestError("Unknown network error", e);

        }
        return stream;

    }

    /**
     * Integer division keeps the hundreds digit, so any 2xx passes; e.g. 404 / 100 = 4 returns an
     * error whose message is "404".
     */
    public RequestError checkError(HttpResponse response) {
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            String message = "" + response.getStatusLine().getStatusCode();
            return new RequestError(message);
        }
        return null;
    }
}
