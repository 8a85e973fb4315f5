// Stand-in for the Response class of the VolleyPlus fork of Volley (dev.dworks.libs:volleyplus, not
// served by the registry here), which the ghost upload in BKVideoBaseActivity is written against.
// It replaces the served Volley 1.2.1's com.android.volley.Response (same members, so the served
// Volley keeps working with it) and adds the fork's two differences the app uses:
// ProgressListener, and an ErrorListener that is handed the fork's com.android.volley.error.VolleyError.
package com.android.volley;

public class Response<T> {

    /** Callback for a successful response. */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Callback for an error response, with the fork's error type. */
    public interface ErrorListener {
        void onErrorResponse(com.android.volley.error.VolleyError error);

        /** The served Volley's call: hands the error on as the fork's type. */
        default void onErrorResponse(VolleyError error) {
            onErrorResponse(error instanceof com.android.volley.error.VolleyError
                    ? (com.android.volley.error.VolleyError) error
                    : new com.android.volley.error.VolleyError(error));
        }
    }

    /** The fork's upload progress callback. */
    public interface ProgressListener {
        void onProgress(long transferredBytes, long totalSize);
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<>(result, cacheEntry);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(error);
    }

    public final T result;

    public final Cache.Entry cacheEntry;

    public final VolleyError error;

    public boolean intermediate = false;

    public boolean isSuccess() {
        return error == null;
    }

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
