/*
 * Downloads queued titles one file at a time inside an IntentService and reports through a
 * foreground notification and AIR events; it also posts one-off form requests. The static entry
 * points and the service share the static queue, the current title and the server address.
 * addToTitleQueue enqueues, start polls the next title, and processDownloadQueue picks that
 * title's next file and sends ACTION_GET_FILE. On the worker thread, onHandleIntent goes
 * foreground and handleActionGetFile runs an HttpDownload with this service as its listener. Its
 * callbacks fetch the next file, retry from another location, or finish the title and call start
 * again, and they stop the service when start finds nothing.
 */
package com.galnefen.ane;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.widget.Toast;

import com.galnefen.ane.utils.TitleFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class HttpDownloadService extends IntentService implements HttpDownload.HttpDownloadEventListener
{    
    private static final String LOG_TAG=HttpDownloadService.class.getSimpleName();  
    private static final String ACTION_GET_STRING="elibane.ACTION_GET_STRING";
    private static final String ACTION_GET_FILE="elibane.ACTION_GET_FILE";
    private static final String ACTION_GET_TITLE="elibane.ACTION_GET_TITLE";
    /**
     * EXTRA_PARAM1 carries the request url and EXTRA_PARAM2 the serializable form map for
     * ACTION_GET_STRING; ACTION_GET_FILE intents carry no extras.
     */
    private static final String EXTRA_PARAM1="extra.PARAM1";
    private static final String EXTRA_PARAM2="extra.PARAM2";
    public static final String PARAMS_ALL="extra_hmap";
    
    public static final String PARAM_USERID="user_name";
    public static final String PARAM_PASSWORD="user_pass";
    public static final String PARAM_TITLE_ID="title_id";
    
    /**
     * The title being downloaded. Null means nothing is in progress; addToTitleQueue checks for
     * that before calling start, and onDestroy sets it back.
     */
    private static Title currentTitle;
    /**
     * Base that each file's encoded path is appended to; it is refreshed from the title when the
     * title starts and again on every download error.
     */
    private static  String downloadServerAddress;
    /**
     * The tag moves from "init" (generic preparing text) to "running" (title text) on the first
     * CREATED or retry event; progress is only drawn once it is "running".
     */
    private NotificationsHelper.NotificationBuilder mNotifyBuilder;
    /**
     * startForeground is called once per service instance; onCreate resets the flag.
     */
    private boolean isForeground;
    private static Queue<Title> titleDownloadQueue;

    static {
        titleDownloadQueue=new ArrayDeque<>();
    }

    /**
     * Returns false when a title with the same id is already waiting; the title now downloading
     * has been polled out of the queue, so it is not compared.
     */
    public static synchronized boolean addToTitleQueue(Title title){
        boolean result=true;
        synchronized (titleDownloadQueue) {
            for (Title t : titleDownloadQueue) {
                if (t.getTitleId().equals(title.getTitleId())) {
                    result = false;
                    break;
                }
            }
            if (result) {
                titleDownloadQueue.add(title);
                // When something is already downloading, the new title just waits; the completion
                // or error path calls start to reach it.
                if(currentTitle==null)
                    start();
            }
        }
        return result;
    }

    /**
     * Returns false when the queue was empty, which tells the completion and error callbacks to
     * stop the service.
     */
    private static boolean start(){
        boolean result=false;
        synchronized (titleDownloadQueue) {
            currentTitle = titleDownloadQueue.poll();
            if (currentTitle != null) {
                // Each title gets its own download location before its first file is requested.
                downloadServerAddress = currentTitle.getNewDownloadLocation();
                currentTitle.deleteExtraFiles();
                processDownloadQueue();
                result=true;
            }
        }
        return result;
    }
    
    /**
     * When the current title has no file left, start is called, which polls the next title and
     * comes back here, so titles with nothing to fetch are passed over until one has a file or the
     * queue is empty.
     */
    private static void processDownloadQueue()
    {
        TitleFileInfo fInfo;
        if (currentTitle!=null && currentTitle.hasDownloads())
        {
            fInfo = currentTitle.getNextDownload();
            
            try
            {
                // The whole path is form-encoded, separators included: "docs/a b.pdf" becomes
                // "docs%2Fa+b.pdf", which is then appended to downloadServerAddress.
                fInfo.setDownloadUrl(URLEncoder.encode(fInfo.getPath(),"UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                fInfo.setDownloadUrl(fInfo.getPath());
            }
            // The intent sent next carries only the action, so handleActionGetFile reads the
            // chosen file back from the current title.
            currentTitle.setCurrentTitleInfo(fInfo);
            startActionGetFile(currentTitle.getContext(), currentTitle.getTitleId());
        }else{
            start();
        }
    }

    public static void startActionGetFile(Context context, String titleId) {
        Intent intent = new Intent(context, HttpDownloadService.class);
        intent.setAction(ACTION_GET_FILE);
        // From Android O, a service started this way must call startForeground shortly, which
        // onHandleIntent does before downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
    
    public static void startActionGetString(Context context, String url, HashMap<String, String> params) {
        Intent intent = new Intent(context, HttpDownloadService.class);
        intent.setAction(ACTION_GET_STRING);
        intent.putExtra(EXTRA_PARAM1, url);
        intent.putExtra(EXTRA_PARAM2, params);
        Logger.Write("HttpDownloadService ->", url);
        // String requests use a plain start, so they never put the service in the foreground.
        context.startService(intent);
    }
    
    public HttpDownloadService() {
        super("HttpDownloadService");        
    }
   
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
                       
            if (ACTION_GET_FILE.equals(action)) {

                // The placeholder is built once per instance and is what startForeground shows
                // until a CREATED or retry event replaces it.
                if (mNotifyBuilder == null) {
                    mNotifyBuilder = getNewNotification("Preparing to download", "Please wait...",0);
                    mNotifyBuilder.setTag("init");
                }

                if (!isForeground) {
                    startForeground(NotificationsHelper.SERVICE_NOTIFICATION_ID, mNotifyBuilder.build());
                    isForeground=true;
                }
                handleActionGetFile();
            }else if (ACTION_GET_STRING.equals(action)) {               
                
                String sUrl=intent.getStringExtra(EXTRA_PARAM1);
                HashMap<String,String> hmap=(HashMap<String,String>)intent.getSerializableExtra(EXTRA_PARAM2);
                handleActionGetString(sUrl, hmap);
            }
        }
    }
    
    /**
     * POSTs the params as form fields to the url and hands the answer's body to AIR as
     * EVENT_RAW_DATA, or the failure's message as EVENT_ERROR.
     */
    private void handleActionGetString(String sUrl, HashMap<String,String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String,String> p : params.entrySet()) {
                    // Pairs are joined with '&' in HashMap order: {user_name="a b",
                    // user_pass="x&y"} gives user_name=a+b and user_pass=x%26y joined by '&'.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(sUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", AppGlobals.USER_AGENT_NAME);
            // Asking for the output stream with doOutput set sends the request as a POST.
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Error statuses become an exception so their text reaches AIR as EVENT_ERROR, for
            // example "[Error 404] Not Found".
            if (conn.getResponseCode() >= 400)
                throw new Exception("[Error " + conn.getResponseCode() + "] " + conn.getResponseMessage());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                body.write(buffer, 0, n);
            in.close();
            // The body is decoded only after every chunk is collected, so a UTF-8 character split
            // across two 4096-byte reads still decodes whole.
            AIR.dispatchEvent(AIR.EVENT_RAW_DATA, body.toString("UTF-8"));
        } catch (Exception ex) {
            Logger.Write(this, ex);
            AIR.dispatchEvent(AIR.EVENT_ERROR, ex.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds the file url from downloadServerAddress plus the encoded path, starts at the length
     * already recorded for the file and tags the download with the title id. Errors thrown while
     * setting up are only logged.
     */
    private void handleActionGetFile() {
        try {
            HttpDownload downloader;
            String titleId= currentTitle.getTitleId();
            TitleFileInfo fInfo = currentTitle.getCurrentTitleInfo();
            downloader = new HttpDownload(titleId, downloadServerAddress + fInfo.getDownloadUrl(), fInfo.getLocalPath(), this);
            downloader.setPosition(fInfo.getLengthDownloaded());
            downloader.setTag(titleId);
            downloader.Start();
        } catch (Exception ex){
            Logger.Write(this,ex);
        }
    }

    @Override
    public void onCreate() {
        Logger.Write(this, "Service Started");
        super.onCreate();
        isForeground=false;
        // Without a current title the service was started for ACTION_GET_STRING.
        if (currentTitle != null) {
            AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.START + "|" + currentTitle.getTitleId());
            AIR.showToast("Starting download.");
        }
    }

    @Override
    public void onDestroy() {
        if (currentTitle != null) {
            currentTitle.dispose();
        }
        currentTitle = null;
        NotificationsHelper.hideServiceNotifications();
        Logger.Write(this, "Exiting HttpDownloadService service.");
        super.onDestroy();
    }

    @Override
    public void OnError(HttpDownload.HttpDownloadException e) {
        Exception ex = e.InnerException;
        // Statuses 301 to 399 count as API errors and are never retried from a mirror; 300 and 400
        // fall outside this range.
        Boolean isApiError = (e.ResponseCode > 300 && e.ResponseCode < 400);

        // Each error asks the title for another location; the same file is retried there unless
        // the location is null or the error is an API error.
        downloadServerAddress = currentTitle.getNewDownloadLocation();

        if (downloadServerAddress != null && !isApiError) {
            handleActionGetFile();
            AIR.showToast("Could not download. Retrying from mirror...");
        } else {
            NotificationsHelper.hideServiceNotifications();

            // An error with no message skips silently to the next title. The message "exists"
            // counts the file as done, as COMPLETED does.
            if (ex == null || ex.getMessage() == null) {
                if (!start())
                    stopSelf();
            }else if (ex.getMessage().equals("exists")) {
                OnStatusChange(new HttpDownload.HttpDownloadEvent(HttpDownload.Status.COMPLETED, currentTitle.getTitleId()));
            } else {
                AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + currentTitle.getTitleId());
                String msg = "Could not download.\n";
                // Codes of 10 or less are not shown, so a 404 reads "Could not download.\n[Error
                // 404] " followed by the exception text.
                if (e.ResponseCode > 10) {
                    msg += "[Error " + e.ResponseCode + "] ";
                }

                AIR.showToast(msg + ex.getMessage(),Toast.LENGTH_LONG);

                if(!start())
                    stopSelf();
            }
        }
    }

    @Override
    public void OnStatusChange(HttpDownload.HttpDownloadEvent event) {
        HttpDownload.Status status = event.status;
        // String.valueOf turns a null payload into "null", so the equals calls below never see
        // null.
        String message = String.valueOf(event.data);
        
        switch (status) {
            case CREATED:
                Logger.Write(this, "CREATED: " + message);

                // Only the first CREATED swaps the placeholder for a title notification; later
                // ones re-post the "running" builder unchanged.
                if(mNotifyBuilder != null
                        && mNotifyBuilder.getTag().equals("init") ){

                            mNotifyBuilder=getNewNotification(currentTitle.getDescription(),currentTitle.getDownloadState(), 0);
                            mNotifyBuilder.setTag("running");
                }
                NotificationsHelper.showServiceNotification(mNotifyBuilder.build());
                break;

            case STARTED:
                Logger.Write(this, "STARTED: " + message);
                break;

            case COMPLETED:
                // A completion whose id is not the current title's skips straight to the next
                // title without saving anything.
                if (currentTitle != null && message.equals(currentTitle.getTitleId())) {
                    if (currentTitle.hasDownloads()) {
                        processDownloadQueue();
                    } else {                    
                        Logger.Write(this, "COMPLETED TITLE ID: " + message);
                        currentTitle.writeCacheFile();
                        AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.FINISH + "|" + currentTitle.getTitleId());
                        
                        // New titles are added and existing ones updated. For addTitle, any result
                        // above -1 counts as success, and only a success produces the toast and
                        // EVENT_TITLE_LIST_UPDATED.
                        if (!DBManager.getInstance(getApplicationContext()).hasTitle(currentTitle.getTitleId())) {
                            if (DBManager.getInstance(getApplicationContext()).addTitle(currentTitle) > -1) {
                                AIR.showToast(currentTitle.getDescription() + " downloaded.");
                                AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, currentTitle.getDescription());
                            }
                        }else if(DBManager.getInstance(getApplicationContext()).updateTitle(currentTitle)){
                            AIR.showToast(currentTitle.getDescription() + " updated.");
                            AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, currentTitle.getDescription());
                        }
                        
                        // The finished title is disposed before start replaces currentTitle with
                        // the next one.
                        currentTitle.dispose();
                        if (!start())
                           stopSelf();
                    }
                }else{
                    if (!start())
                        stopSelf();
                }
                break;
                
            case PAUSED:
                Logger.Write(this, "PAUSED: " + message);
                break;
                
            case RETRYING_START:
            // Both retry statuses refresh the notification with the seconds remaining, but only
            // RETRYING_START adds a toast, so the wait updates stay quiet.
            case RETRYING_WAIT:
                Logger.Write(this, "RETRYING in " + message);

                if(mNotifyBuilder != null
                        && (mNotifyBuilder.getTag().equals("init")
                        || mNotifyBuilder.getTag().equals("running"))){

                    mNotifyBuilder = getNewNotification(currentTitle.getDescription(),
                            "Retrying download in " + message + " secs.",0);
                    mNotifyBuilder.setTag("running");
                }
                
                NotificationsHelper.showServiceNotification(mNotifyBuilder.build());
                if(status==HttpDownload.Status.RETRYING_START)
                    AIR.showToast("Could not download " + currentTitle.getDescription()
                            + ".\nRetrying in " + message + " secs.");
                break;
            default:
                break;
        }
        
    }

    @Override
    public void OnProgress(long bytesDownloaded) {
        
        if(currentTitle!=null) {
            currentTitle.setSizeDownloaded(currentTitle.getSizeDownloaded() + bytesDownloaded);
            // Multiplying before dividing keeps the integer percentage exact: 30 of 120 bytes
            // gives 3000 / 120 = 25.
            int per = (int) ((currentTitle.getSizeDownloaded() * 100) / currentTitle.getSizeTotalToDownload());

            // The placeholder tagged "init" is left alone; only the title notification shows the
            // bar.
            if(mNotifyBuilder != null && mNotifyBuilder.getTag().equals("running")){
                mNotifyBuilder.setProgress(100, per, false);
                mNotifyBuilder.setContentText((Title.STATE_UPDATING.equals(currentTitle.getDownloadState()) ? "Downloading updates... " : "Downloading content... ") + per + "% done");

                NotificationsHelper.showServiceNotification(mNotifyBuilder.build());
            }

            AIR.dispatchEvent(AIR.EVENT_PROGRESS, String.valueOf(per));
        }
    }

    class DownloadServiceBinder extends Binder
    {
        public HttpDownloadService getService()
        {
            return HttpDownloadService.this;
        }
        
        public boolean isAlive(){
            return this.isBinderAlive();
        }
    }

    /**
     * Every notification goes to the service channel and is ongoing, so the user cannot swipe it
     * away while a download runs.
     */
    private NotificationsHelper.NotificationBuilder getNewNotification(String contentTitle, String contentText, int progress){
        NotificationsHelper.NotificationBuilder notification=(NotificationsHelper.NotificationBuilder)new NotificationsHelper.NotificationBuilder(this, NotificationsHelper.SERVICE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setTicker("Download created.")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(null)
                .setOngoing(true);

        // progress 0 means an indeterminate bar
        if(progress==0)
            notification.setProgress(0,0,true);
        else
            notification.setProgress(100,progress,false);

        return notification;
    }
}
