package kr.velrovio.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data POST over HttpURLConnection. Header fields, form fields and file parts are
 * collected first; finish() sends them with a fixed content length, so large files are streamed
 * rather than buffered, and reads the reply.
 */
public class BKMultipartUtility {

    /**
     * onProg reports the file bytes sent so far against the total given to the constructor.
     * onClose is for the caller's own end-of-upload report.
     */
    public interface OnProgressListener {
        void onProg(String msg, long sent, long total);
        void onClose(int result, String msg);
    }

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final long nTotalBytes;
    private final HttpURLConnection httpConn;
    private final List<Part> parts = new ArrayList<>();
    /**
     * A running total across every file part of this request. It is not reset between files.
     */
    private long nSentBytes = 0;

    private static class Part {
        byte[] head;
        File file;
        OnProgressListener listener;
    }

    /**
     * @param totalBytes the size of all the files to send, for progress reports
     */
    public BKMultipartUtility(String requestURL, String charset, long totalBytes) throws IOException {
        this.charset = charset;
        this.nTotalBytes = totalBytes;
        // The boundary must not occur inside any part's content. It is taken from the clock once
        // per request.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Adds a request header.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        Part part = new Part();
        // Form field head: boundary line, disposition and type lines, a blank line, then the value
        // and its closing CRLF. Everything is in the head, so finish() adds nothing after it.
        part.head = ("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED).getBytes(charset);
        parts.add(part);
    }

    /**
     * @param listener gets the progress while this file is sent; may be null
     */
    public void addFilePart(String fieldName, File uploadFile, OnProgressListener listener) throws IOException {
        String fileName = uploadFile.getName();
        // Returns null for unknown extensions, which then fall back to octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null)
            contentType = "application/octet-stream";
        Part part = new Part();
        part.head = ("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + contentType + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED).getBytes(charset);
        part.file = uploadFile;
        part.listener = listener;
        parts.add(part);
    }

    /**
     * Sends the request and returns the lines of the reply.
     *
     * @throws IOException on a network error or when the server does not answer 200
     */
    public List<String> finish() throws IOException {
        byte[] lineFeed = LINE_FEED.getBytes(charset);
        byte[] tail = ("--" + boundary + "--" + LINE_FEED).getBytes(charset);

        // Must equal, byte for byte, what the loop below writes. With fixed-length streaming any
        // difference makes the request fail. Example: a 150-byte head plus a 1000-byte file plus 2
        // for CRLF, with a 30-byte tail, gives 1182.
        long nLength = tail.length;
        for (Part part : parts) {
            nLength += part.head.length;
            if (part.file != null)
                nLength += part.file.length() + lineFeed.length;
        }
        // Must be set before getOutputStream. It also keeps HttpURLConnection from buffering the
        // whole body in memory.
        httpConn.setFixedLengthStreamingMode(nLength);

        try {
            OutputStream out = httpConn.getOutputStream();
            for (Part part : parts) {
                out.write(part.head);
                if (part.file != null) {
                    writeFile(out, part);
                    // Only file parts get this CRLF before the next boundary. Form field heads
                    // already end with theirs.
                    out.write(lineFeed);
                }
            }
            out.write(tail);
            out.flush();
            out.close();

            int status = httpConn.getResponseCode();
            // Any code other than 200 is an error here, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Server returned non-OK status: " + status);

            List<String> response = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            return response;
        } finally {
            // Runs on every path, so the connection is dropped after a failure as well.
            httpConn.disconnect();
        }
    }

    private void writeFile(OutputStream out, Part part) throws IOException {
        InputStream in = new FileInputStream(part.file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int nRead;
            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
                // Progress counts across all files, so each file's listener sees a running total
                // measured against the constructor's totalBytes.
                nSentBytes += nRead;
                if (part.listener != null)
                    part.listener.onProg(null, nSentBytes, nTotalBytes);
            }
        } finally {
            in.close();
        }
    }
}
