// Stand-in for com.android.volley.request.SimpleMultiPartRequest of the VolleyPlus fork of Volley
// (not served by the registry here), built on the served Volley 1.2.1: a request that sends its
// string and file parts as one multipart/form-data body and hands the reply text to its listener.
// The served Volley writes a request body from one byte array, so the body (files included) is
// built in memory and its length is known before it is sent, and the upload progress is reported
// once, when the server has answered (the whole body has been sent by then).
package com.android.volley.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleMultiPartRequest extends Request<String> {
    /** Uploads are slow: the fork's multipart requests wait 30 s instead of Volley's 2.5 s. */
    private static final int TIMEOUT_MS = 30000;

    private final Response.Listener<String> mListener;
    private final Map<String, String> mStringParams = new LinkedHashMap<>();
    private final Map<String, String> mFileUploads = new LinkedHashMap<>();
    private final String mBoundary = "VolleyBoundary" + Long.toHexString(System.nanoTime());
    private Response.ProgressListener mProgressListener;
    private boolean mFixedStreamingMode;
    private long mBodyLength;

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void addStringParam(String name, String value) {
        mStringParams.put(name, value);
    }

    /** Adds the file at filePath as the part called name (filename = the file's own name). */
    public void addFile(String name, String filePath) {
        mFileUploads.put(name, filePath);
    }

    public void setOnProgressListener(Response.ProgressListener listener) {
        mProgressListener = listener;
    }

    /** The body's length is always known before sending (see the top of the file). */
    public void setFixedStreamingMode(boolean fixedStreamingMode) {
        mFixedStreamingMode = fixedStreamingMode;
    }

    public boolean isFixedStreamingMode() {
        return mFixedStreamingMode;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /** A file that cannot be read fails the request: Volley hands the error to the error listener. */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : mStringParams.entrySet()) {
                writeAscii(out, "--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                writeAscii(out, "\r\n");
            }
            for (Map.Entry<String, String> e : mFileUploads.entrySet()) {
                File file = new File(e.getValue());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(file.toPath()));
                writeAscii(out, "\r\n");
            }
            writeAscii(out, "--" + mBoundary + "--\r\n");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        mBodyLength = out.size();
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, java.nio.charset.Charset.forName(HttpHeaderParser.parseCharset(response.headers)));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mProgressListener != null) {
            mProgressListener.onProgress(mBodyLength, mBodyLength);
        }
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
