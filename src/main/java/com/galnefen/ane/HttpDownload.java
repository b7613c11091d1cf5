/*
 * Downloads one URL to a local file over HttpURLConnection and can resume from the last written
 * byte with a Range header. Start runs the whole transfer on the calling thread and reports
 * CREATED, STARTED, progress and COMPLETED through the listener. When a failure yields no HTTP
 * status, Start waits and then calls itself again with a higher retryCount, allowing up to three
 * retries. The position field carries the byte count across those attempts, so a later attempt
 * appends instead of starting over. After a success or a final failure, the listener reference is
 * dropped.
 */
package com.galnefen.ane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class HttpDownload {
    /**
     * Static counter shared by all instances and used only to tag log lines; for example, the
     * third instance created is tagged "HttpDownload_3".
     */
    private static int id = 0;
    private static final String SUFFIX = "!";
    private static final int BUFFER_SIZE = 4096;
    private static final int MAX_RETRIES = 3;

    private String identifier;
    private String downloadId;
    private String remoteUrl;
    private String localPath;
    private String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Number of bytes already written to the local file; it survives between attempts and sets the
     * Range start, so calling setPosition before Start resumes an existing partial file.
     */
    private long   position;
    /**
     * Starts at 1 and rises once per retry; with MAX_RETRIES at 3, at most four attempts run.
     */
    private int   retryCount;
    /**
     * True only during the wait between a failed attempt and the next one.
     */
    public Boolean isRetrying;
    private static String USER_AGENT = "ebooklib";
    public enum Status {CREATED, STARTED, PAUSED, COMPLETED, RETRYING_START, RETRYING_WAIT}
    private HttpDownloadEventListener httpDownloadEventListener;
    private Object tag;

    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public long getPosition() { return position; }
    public void setPosition(long position) { this.position = position; }


    public HttpDownload(String downloadId, String remoteUrl, String localPath, HttpDownloadEventListener onStatusChangeListener) {
        this.downloadId = downloadId;
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
        this.httpDownloadEventListener = onStatusChangeListener;
        id++;
        identifier = LOG_TAG + "_" + id;
        position  = 0;
        retryCount = 1;
        isRetrying = false;

    }

    public void Start() {

        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        int responseCode = -1;
        // This name, taken from the local path, is the one shown in the error message when an
        // attempt fails before any headers arrive.
        String fileName = new File(localPath).getName();
        Boolean shouldRetry = true;

        if (this.httpDownloadEventListener != null)
            this.httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(Status.CREATED, String.format("Created file download %1$s: for %2$s, at: %3$s,  from %4$s", identifier + ":" + retryCount, fileName, position, remoteUrl)));

        try {
            URL url = new URL(remoteUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            // This is a static setting, so it applies to every HttpURLConnection in the process,
            // not only this one.
            HttpURLConnection.setFollowRedirects(true);
            httpConn.setUseCaches( false );

            // For example, with position 4000 the request carries "Range: bytes=4000-".
            if (position > 0) {
                httpConn.setRequestProperty("Range", "bytes="+position+"-");
            }
            httpConn.addRequestProperty("User-Agent", USER_AGENT);

            httpConn.setConnectTimeout(60000); //60 seconds
            httpConn.setReadTimeout(60000); //60 seconds

            // Stays -1 when the connection throws before a status is read, and getResponseCode
            // also returns -1 for a reply that is not valid HTTP.
            responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                // The file name worked out from these headers is only reported in the STARTED
                // event and the log; the bytes always go to localPath.
                String disposition = httpConn.getHeaderField("Content-Disposition");
                String contentType = httpConn.getContentType();
                long contentLength = httpConn.getContentLength();
                
                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    if (index > 0) {
                        // Takes the value up to the next ';', without quotes. For example,
                        // 'attachment; filename="a b.pdf"' gives 'a b.pdf'.
                        fileName = disposition.substring(index + 9).split(";")[0].replace("\"", "").trim();
                    }
                } else {
                    // extracts file name from URL
                    fileName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);

                }

                try {
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A malformed escape leaves the name as it is.
                    e.printStackTrace();
                }


                String message = "Content-Type = " + contentType
                        + "\\nContent-Disposition = " + disposition
                        + "\\nContent-Length = " + contentLength
                        + "\\nfileName = " + fileName
                        + "\\nlocalPath = " + localPath;
                Logger.Write(LOG_TAG, identifier + message);

                if (this.httpDownloadEventListener != null)
                    this.httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(Status.STARTED, fileName));

                // Spaces in the local path are replaced by underscores.
                // Other special characters are left as they are.
                String finalFilePath = localPath.replaceAll(" ", "_");
                File mFile = new File(finalFilePath);
                File mDir = mFile.getParentFile();
                if(!mDir.exists())
                    mDir.mkdirs();

                // opens input stream from the HTTP connection
                inputStream = httpConn.getInputStream();
                // opens an output stream to save into file

                // A 200 answer is the whole file, sent when the server ignores the Range header.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    position = 0;
                // A zero position truncates the file, while any other value appends after the
                // bytes already kept.
                if (position == 0)
                    outputStream = new FileOutputStream(finalFilePath);
                else
                    outputStream = new FileOutputStream(finalFilePath, true);

                int bytesRead = -1;
                long totalBytesRead = position;
                // The Content-Length of a 206 answer counts only the bytes after position.
                contentLength += position;
                byte[] buffer = new byte[BUFFER_SIZE];
                double lastPercent = 0;
                long bytesCount = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {

                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Updated after every chunk, so a read failure leaves position at the last
                    // written byte and the next attempt resumes from there.
                    position = totalBytesRead;
                    bytesCount += bytesRead;
                    // The division is done in long arithmetic, so the result is already whole.
                    // With a total of 10000, the first 4096 bytes give 409600/10000 = 40, which is
                    // more than 0. That sends OnProgress(4096) and resets bytesCount, so each
                    // report carries the bytes received since the previous report.
                    double percent = (100 * totalBytesRead) / contentLength;
                    if (Math.floor(percent) > lastPercent) {
                        lastPercent = Math.floor(percent);
                        if (this.httpDownloadEventListener != null) {
                            this.httpDownloadEventListener.OnProgress(bytesCount);
                        }
                        bytesCount = 0;
                    }
                }
                if (this.httpDownloadEventListener != null)
                    this.httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(Status.COMPLETED, downloadId)); //Send the download id
                // Stops any retry, and also lets the finally block clear the listener.
                shouldRetry = false;

            } else  {
                String msg = "No connection available.";
                if (responseCode > 0)
                    msg = !(httpConn.getResponseMessage() == null || httpConn.getResponseMessage().isEmpty() ) ? httpConn.getResponseMessage() : "Unknown Error" ;
                // Only the -1 code for "no HTTP status" is retried; for example, a 404 gives
                // false, so the error is reported at once with no wait.
                shouldRetry = responseCode < 10;
                // Produces text such as "Not Found. File 'a.pdf'".
                throw new Exception(String.format("%2$s. File '%1$s'", fileName, msg));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A retryable failure stays silent until the attempt with retryCount 4, so OnError
            // fires once, for the final or non-retryable failure.
            if (this.httpDownloadEventListener != null && (!shouldRetry || retryCount > MAX_RETRIES))
                this.httpDownloadEventListener.OnError(new HttpDownloadException(ex,responseCode));
            Logger.Write(LOG_TAG, ex);
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                // The streams are closed before the wait, so the file is complete on disk before a
                // retry appends to it.
                if (httpConn != null) httpConn.disconnect();

            } catch (Exception ex) {

            }

            if (shouldRetry &&  retryCount <= MAX_RETRIES) {
                // Check the network wait and resume.
                try {
                    if (this.httpDownloadEventListener != null)
                        this.httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(Status.RETRYING_START, String.valueOf(retryCount * 15)));

                    // Waits 15, 30 and then 45 seconds, counting down in one-second steps and
                    // sending a RETRYING_WAIT event for each second.
                    int timeout = retryCount * 15;
                    while (timeout > 0) {
                        if (this.httpDownloadEventListener != null)
                            this.httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(Status.RETRYING_WAIT, String.valueOf(timeout)));

                        isRetrying = true;
                        Thread.sleep(1000);
                        timeout--;

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt cancels the download: the flag is kept and no attempt follows.
                    Thread.currentThread().interrupt();
                }
                isRetrying = false;
                retryCount++;
                // The retry is a nested call on the same thread, so the first Start returns only
                // after every attempt has finished.
                if (!Thread.currentThread().isInterrupted())
                    Start();
            } else {
                //Clear the Listener after final retry.
                this.httpDownloadEventListener = null;
            }

        }
    }

    private Boolean IsApiError(int responseCode) {
        return responseCode > 300 && responseCode < 400;
    }

    /**
     * The meaning of data depends on status: a description for CREATED, the file name for STARTED,
     * the downloadId for COMPLETED, the total wait in seconds for RETRYING_START and the seconds
     * left for RETRYING_WAIT.
     */
    public static class HttpDownloadEvent {
        public Status status = Status.CREATED;
        public Object data = null;

        public HttpDownloadEvent(Status status, Object data) {
            this.status = status;
            this.data = data;
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing HttpDownload, which Start
     * provides.
     */
    public class HttpDownloadException extends Exception {
        public  Exception InnerException;
        /**
         * Set to -1 when no HTTP status was obtained, and to 0 by the one-argument constructor.
         */
        public  int ResponseCode;
        HttpDownloadException(Exception innerException, int responseCode) {
            InnerException = innerException;
            ResponseCode = responseCode;
        }

        HttpDownloadException(Exception innerException) {
            InnerException = innerException;
            ResponseCode = 0;
        }
    }

    /**
     * All callbacks run on the thread that called Start, including during the waits between
     * retries.
     */
    public interface HttpDownloadEventListener {
        public void OnProgress(long value);
        public void OnStatusChange(HttpDownloadEvent value);
        public void OnError(HttpDownloadException value);
    }

}
