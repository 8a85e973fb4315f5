// Stand-in for com.android.volley.error.VolleyError of the VolleyPlus fork of Volley (not served by
// the registry here): the error type its Response.ErrorListener is handed. Made from the served
// Volley 1.2.1's com.android.volley.VolleyError, which it extends.
package com.android.volley.error;

public class VolleyError extends com.android.volley.VolleyError {

    public VolleyError(com.android.volley.VolleyError cause) {
        super(cause.networkResponse);
        initCause(cause);
    }
}
