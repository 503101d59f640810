/*
 * Uploads scratch-paper images saved on external storage for each question of a worksheet, one
 * multipart POST per image. launchAttachScratchPadService gathers work record and question ids
 * into parallel arrays and calls startService, which first takes a shared partial wake lock. Each
 * intent runs on the IntentService worker thread and counts itself as pending work, and doWork
 * adds one pending count and one wake-lock hold for every queued request. finishRequest undoes one
 * of each when the intent ends and when each upload succeeds or fails. The Volley queue lives
 * until the pending count falls back to zero.
 */
package com.android.tenmarks.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.ScratchPaperAttachResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.toolbox.GsonMultipartRequest;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.RequestUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class AttachScratchPaperService extends IntentService {

    public static final String KEY_WORKSHEET_ASSIGNABLE_ID = "WorkSheetAssignableId";
    public static final String KEY_WORK_RECORD_IDS = "WorkRecordIds";
    public static final String KEY_QUESTION_IDS = "QuestionIds";

    private static final String NAME = "AttachScratchPaperService";
    private static final String TAG = "AttachScratchPaperService";


    /**
     * One wake lock per process, shared by all intents and uploads. It is volatile and created
     * under the synchronized getLock, so it is built only once.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Ensures CPU stays running when upload tasks are in progress
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            // Reference counted, so each acquire needs its own release, and the CPU stays held
            // until the last outstanding intent or upload releases it.
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }


    private RequestQueue mRequestQueue;

    // Intents being handled plus uploads not yet answered; the queue is stopped when it reaches 0.
    private int mPendingUploads = 0;

    private synchronized void beginUpload() {
        mPendingUploads++;
    }

    /**
     * Synchronized because upload callbacks run on Volley's delivery thread while onHandleIntent
     * runs on the service worker thread. Stopping and dropping the queue at zero lets doWork build
     * a fresh one for the next intent. Example: one intent with three images counts 1, then 4,
     * then 3 when the intent ends, and the queue stops after the third upload answers.
     */
    private synchronized void endUpload() {
        mPendingUploads--;
        if (mPendingUploads == 0 && mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
    }

    /**
     * Called once per intent and once per upload reply. The isHeld check avoids releasing a
     * reference-counted lock that is no longer held, since release would throw in that case.
     */
    private void finishRequest() {
        endUpload();
        PowerManager.WakeLock lock = getLock(getApplicationContext());
        if (lock.isHeld()) {
            lock.release();
        }
    }



    public AttachScratchPaperService() {
        super(NAME);
        // With redelivery on, an intent whose handling was cut short by the process dying is
        // delivered again, so its uploads are attempted again.
        setIntentRedelivery(true);
    }


    public static void launchAttachScratchPadService(Context context,
                                                     WorkRecordResponse workRecordResponse,
                                                     AssignableResponse.AssignableData assignableResponse){
        // Nothing is started when the work record response has no work views.
        if(workRecordResponse == null || workRecordResponse.data == null
                || workRecordResponse.data.studentWorkViews == null){
            return;
        }

        // Both arrays share the work view index, so workRecordIds[i] and questionIds[i] name the
        // same question. doWork relies on that pairing to build each folder path.
        int numRecords = workRecordResponse.data.studentWorkViews.size();
        long[] workRecordIds = new long[numRecords];
        String[] questionIds = new String[numRecords];
        for(int i = 0; i < numRecords; i++){
            workRecordIds[i] = workRecordResponse.data.studentWorkViews.get(i).id;
            questionIds[i] = workRecordResponse.data.studentWorkViews.get(i).ccQuestionId;
        }

        Intent attachScratchPad = new Intent(context, AttachScratchPaperService.class);
        attachScratchPad.putExtra(KEY_WORKSHEET_ASSIGNABLE_ID, assignableResponse.assignableId);
        attachScratchPad.putExtra(KEY_WORK_RECORD_IDS, workRecordIds);
        attachScratchPad.putExtra(KEY_QUESTION_IDS, questionIds);
        startService(context, attachScratchPad);

    }

    /**
     * Starts the IntentService; acquires a WakeLock
     */
    public static void startService(Context context, Intent i) {
        // Acquired before the service starts, so the CPU stays awake between this call and
        // onStartCommand. The hold is released in finishRequest once the intent has been handled.
        getLock(context.getApplicationContext()).acquire();

        context.startService(i);
    }


    /**
     * Actual service entry point. Manages WakeLock lifecycle.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getLock(getApplicationContext());

        // Acquires again when the lock is not held, for example after a process restart when a
        // redelivered intent arrives without startService. It also acquires whenever the
        // redelivery flag is set.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        super.onStartCommand(intent, flags, startId);

        // Asks the system to redeliver the last intent if the process dies before onHandleIntent
        // returns.
        return START_REDELIVER_INTENT;
    }

    /**
     * Called by superclass after onStartCommand() to actually run our code
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Counting the intent itself keeps the queue alive while doWork is still adding
            // requests, even if earlier uploads answer meanwhile. The finally block removes that
            // count and its wake-lock hold on every exit, including doWork's early returns.
            beginUpload();
            doWork(intent);
        }
        finally {
            finishRequest();
        }

        // TODO clean up the directory
    }

    private void doWork(Intent intent){
        // Created when needed and reused for later intents until all uploads have finished.
        synchronized (this) {
            if (this.mRequestQueue == null){
                this.mRequestQueue = Volley.newRequestQueue(this);
            }
        }

        // An empty username stops the work, since the image folder path below is keyed by user.
        String[] userNamePassword = LoginUtils.getUsernamePassword(this);
        final String username = userNamePassword[0];

        if (TextUtils.isEmpty(username)) {
            return;
        }

        long workSheetAssignableId = 0;
        if (intent.hasExtra(KEY_WORKSHEET_ASSIGNABLE_ID)) {
            workSheetAssignableId = intent.getLongExtra(KEY_WORKSHEET_ASSIGNABLE_ID, 0);
        }
        long[] workRecordIds = null;
        if (intent.hasExtra(KEY_WORK_RECORD_IDS)) {
            workRecordIds = intent.getLongArrayExtra(KEY_WORK_RECORD_IDS);
        }
        String[] questionIds = null;
        if(intent.hasExtra(KEY_QUESTION_IDS)){
            questionIds = intent.getStringArrayExtra(KEY_QUESTION_IDS);
        }

        // An assignable id of 0 counts as missing, the same as absent id arrays.
        if(workSheetAssignableId == 0 || workRecordIds == null || questionIds == null){
            return;
        }


        int numQuestions = workRecordIds.length;

        // Images are looked up under <external
        // storage>/tenmarks/scratch_pads/<username>/<assignable id>/<work record id>/<question
        // id>. Every file in a question folder is sent, whatever its extension.
        String tempFolder = Environment.getExternalStorageDirectory() + File.separator + "tenmarks"
                + File.separator + "scratch_pads" + File.separator + username + File.separator
                + workSheetAssignableId + File.separator;

        for(int i = 0; i < numQuestions; i++){
            String tempFolderForQuestion = tempFolder + workRecordIds[i] + File.separator + questionIds[i];
            LogUtils.LOGD(TAG, "--saved scratch pad from: " + tempFolderForQuestion);
            File file = new File(tempFolderForQuestion);
            if(file.exists()){
                File[] allPngs = file.listFiles();
                // listFiles returns null when the path is not a readable directory, so that
                // question is skipped.
                if(allPngs == null){
                    continue;
                }
                int length = allPngs.length;
                for(int j = 0; j < length; j++){
                    File bitmapFile = allPngs[j];
                    LogUtils.LOGD(TAG, "--saved png: " + bitmapFile.getAbsolutePath());
                    if (this.mRequestQueue != null){
                        Request<ScratchPaperAttachResponse> request = getRequest(workRecordIds[i],
                                bitmapFile.getAbsolutePath());

                        if (request != null){
                        RequestUtils.preAdd(this, request);
                        // One wake-lock hold and one pending count per queued request, each
                        // released by finishRequest in that request's listener.
                        getLock(getApplicationContext()).acquire();
                        beginUpload();
                        this.mRequestQueue.add(request);
                            LogUtils.LOGD(TAG, "added request");
                    }
                }
            }

        }

    }

    }

    private Request<ScratchPaperAttachResponse> getRequest(long workRecordId, String bitmapFileName) {
        File bitmapFile = new File(bitmapFileName);
        // The page number comes from the first character of the file name. For example, a file
        // named 2.png gives index 2 and posts to scratch_paper/3.
        int index = Character.getNumericValue(bitmapFile.getName().charAt(0));

        String url = Urls.makeUrl(String.format("/student_work/v/2/%s/" +
                "scratch_paper/%s", workRecordId, index + 1));

        Request<ScratchPaperAttachResponse> request = null;
        // Returns null if the file no longer exists; doWork then skips it without counting it.
        if (bitmapFile.exists()) {
            request = new GsonMultipartRequest<>(Request.Method.POST,
                    url, bitmapFile, ScratchPaperAttachResponse.class, null,
                    new Response.Listener<ScratchPaperAttachResponse>() {
                        @Override
                        public void onResponse(ScratchPaperAttachResponse response) {
                            LogUtils.LOGD(TAG, "bitmap Response: " + response.toString());
                            finishRequest();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.LOGD(TAG, "volley error on image: " + error.toString());
                            LogUtils.LOGD(TAG, "volley error on image: " + error.getMessage());
                            error.printStackTrace();
                            finishRequest();
                        }
                    });
            // Each attempt waits up to 25 seconds, and a failed upload is retried up to 8 more
            // times, with the timeout growing by Volley's default backoff multiplier on each
            // retry.
            int socketTimeout = 25000;
            int maxNumRetries = 8;
            request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
                    maxNumRetries,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }


        return request;


    }

}
