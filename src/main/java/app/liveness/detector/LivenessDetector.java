/*
 * Runs one face-liveness session on Android. Preview bytes enter through onPreviewFrame2 and go
 * into a bounded frame queue. Pool workers turn them into ProcessedFrame objects and pass them
 * through a bounded face queue to a single DetectionWorker, which calls the native model per frame
 * and keeps the best distant, near and blink frames. init starts a thread that authenticates,
 * loads the model, creates the queues and pool, waits, starts the workers and then sets up the
 * token client. The running and released flags are shared by all threads and end their loops. When
 * the stage reaches FINAL the kept images go to NativeBridge, fetchFaceMetaData then uploads the
 * session data, and release stops threads, frees the model and saves the report.
 */
package app.liveness.detector;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.datavisor.vangogh.face.DVTokenClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tracking.AnalyticsEvent;
import tracking.CostMonitor;
import tracking.DetectMode;
import tracking.DetectorStage;
import tracking.ErrorCode;
import tracking.EventProvider;
import tracking.EventType;
import tracking.FaceStage;
import tracking.Feature;
import tracking.MetricEvent;
import tracking.MetricsRecorder;

import detection.AbortReason;
import detection.DetectionCallback;
import detection.DetectionListener;
import detection.DetectionResultCode;
import detection.DetectionState;

import config.CameraConfig;
import auth.AuthResult;
import video.FrameSample;
import util.DisplayUtil;
import util.Environment;
import util.FileUtil;
import util.ImageUtil;
import util.JsonUtil;
import util.LogUtil;
import util.RunningAverage;
import device.DeviceInfo;
import report.CrashHandler;
import report.CrashReport;
import report.RiskInfoReport;
import security.Keys;
import network.UploadResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LivenessDetector {

    /**
     * Static, so it is shared by every detector in the process. The crash handler sets it on the
     * first crash it handles and nothing shown clears it, so later crashes are not reported.
     */
    public static boolean runningCrashHandling = false;

    public final Context context;
    public final AssetManager assets;
    /**
     * Auth, upload and session cleaning work on SessionToken.copyOf copies, while the tracking
     * helpers pass this instance directly.
     */
    public final SessionToken sessionParams;
    public CrashHandler crashHandler;
    /**
     * Last step reached. It is written only through setDetectorStage, and reportRelease sends its
     * name as final_stage.
     */
    public DetectorStage detectorStage;

    /**
     * Handle of the loaded native model; 0 means not loaded. This is checked after
     * Settings.initModel and before Settings.releaseModel.
     */
    public long nativeHandle;
    /**
     * Current action. It is set from init's argument on the auth thread and replaced by the
     * callback's onActionDone result. Its action field is passed to Settings.detectFace, so it
     * must be non-null once frames are processed.
     */
    public DetectionState state;
    /**
     * Clearing this stops the detection loop and every preprocess worker. It is set true only in
     * startDetection, just before the worker thread starts.
     */
    public volatile boolean running;
    /**
     * Set once in release. initNativeModel and startDetection check it so that no model, queue or
     * worker is created after release.
     */
    public volatile boolean released;
    public CameraSession cameraSession;

    /**
     * Preprocessed frames waiting for the detection worker. Created in initNativeModel with the
     * face-queue capacity; when full, the oldest entry is dropped.
     */
    public LinkedBlockingQueue<ProcessedFrame> faceQueue;
    /**
     * Raw camera frames waiting for preprocessing. It is null until the model loads and again
     * after release, and onPreviewFrame2 rejects frames while it is null.
     */
    public BlockingQueue<CameraFrame> frameQueue;

    /**
     * Fixed pool sized one thread larger than the number of preprocess workers submitted. release
     * shuts it down without interrupting the workers.
     */
    public ExecutorService preprocessExecutor;
    public DetectionWorker detectionWorker;
    /**
     * Guards detectorStage, which several threads write: the auth thread, the detection worker and
     * the release caller.
     */
    public final Object stateLock = new Object();

    /**
     * Extra sleep after a successful model load and before the prepare wait; 0 skips it.
     */
    public long waitBeforePrepareMillis;

    public DetectionCallback callback;
    public DetectionListener listener;
    /**
     * Counts frames accepted by onPreviewFrame2 and gives each CameraFrame its id. Only the
     * preview callback touches it.
     */
    public int frameIndex;
    /**
     * Incremented for each frame that still has face data after preprocessing.
     */
    public final AtomicInteger preprocessFrameCounter;
    /**
     * Frames dropped from a full face queue.
     */
    public final AtomicInteger discardPreprocessCounter;
    /**
     * Frames the detection worker has analysed. It also feeds the frame-lost rate.
     */
    public final AtomicInteger detectedFrameCounter;
    /**
     * Empty 30 ms polls of the frame queue by preprocess workers.
     */
    public final AtomicInteger preprocessWaitCounter;
    /**
     * Empty 30 ms polls of the face queue by the detection worker.
     */
    public final AtomicInteger modelWaitCounter;
    public final CostMonitor costMonitor;
    /**
     * Per-frame model cost before final images are ready; finalCostStats takes the cost after
     * that.
     */
    public final RunningAverage nearCostStats;
    public final RunningAverage finalCostStats;
    /**
     * Ticked once per analysed frame. Its summary goes into the report.
     */
    public final RunningAverage callbackStats;

    public final VideoRecorder videoRecorder;
    public final MetricsRecorder metricsRecorder;

    public SessionLogger logger;

    /**
     * Best near-capture frame so far. A near-stage reset sets it back to null, and
     * buildFinalImages needs it.
     */
    public ProcessedFrame nearFrame;
    /**
     * Best distant-capture frame. The three final images are also taken from it.
     */
    public ProcessedFrame distantFrame;
    /**
     * Frame with the highest blink value. It may stay null, which buildFinalImages allows.
     */
    public ProcessedFrame blinkFrame;
    // 延时采集的一帧，上传人脸数据时一并提交
    public CameraFrame pendingUploadFrame;

    /**
     * Risk report built once in the constructor; it stays null if building it threw.
     */
    public JSONObject riskInfo;

    /**
     * Set in init. isFrameInvalid measures the delay for the pending upload frame from this time.
     */
    public long lastCaptureTime;

    /**
     * Preview rotation in degrees. The 90 default is replaced in the constructor, and the value is
     * stamped onto every CameraFrame.
     */
    public int rotation = 90;

    /**
     * Only sets up counters, recorders, the logger and the crash handler; native loading and
     * network work wait for init. The risk-info metric is posted after loadRiskInfo, so its
     * provider sees the built report or null.
     */
    public LivenessDetector(Activity activity, SessionToken liveParams) {
        setDetectorStage(DetectorStage.constructor_start);
        sessionParams = liveParams;
        context = activity.getApplicationContext();
        // Rotation depends on the configured mode and on the activity's display.
        rotation = DisplayUtil.getRotation(Config.getMode(), activity);
        logger = new SessionLogger(context);
        assets = activity.getAssets();
        costMonitor = new CostMonitor();
        preprocessFrameCounter = new AtomicInteger(0);
        discardPreprocessCounter = new AtomicInteger(0);
        detectedFrameCounter = new AtomicInteger(0);
        preprocessWaitCounter = new AtomicInteger(0);
        modelWaitCounter = new AtomicInteger(0);
        nearCostStats = new RunningAverage();
        finalCostStats = new RunningAverage();
        callbackStats = new RunningAverage();
        videoRecorder = new VideoRecorder();
        metricsRecorder = new MetricsRecorder();
        notifyStageOnly(StageEvent.BEFORE_INIT);
        // The handler registered here is unregistered only at the end of release, so it covers the
        // whole session.
        registerCrashHandler();
        postEventType(EventType.INIT);
        setDetectorStage(DetectorStage.constructor_finish);
        loadRiskInfo();
        // The provider reads the riskInfo field when the tracker calls provide, not at posting
        // time.
        postMetricsEventObject(new EventProvider() {
            @Override
            public MetricEvent provide() {
                return new MetricEvent.Builder("risk_info")
                        .put("risk_info", riskInfo)
                        .build();
            }
        });
    }

    public void setCameraSession(CameraSession cameraSession) {
        this.cameraSession = cameraSession;
    }

    /**
     * Called per preview frame on the camera thread; it returns true only if the frame was queued.
     * isFrameInvalid runs before the other checks, so the delayed upload frame can be kept even
     * when this frame is then rejected.
     */
    public boolean onPreviewFrame2(byte[] frame, Camera.Size size) {
        boolean invalid = isFrameInvalid(frame, size);
        // Frames are rejected until the model is loaded and the worker started, after release, and
        // when the native check finds the frame empty.
        if (frameQueue == null || detectionWorker == null || !running || invalid) return false;
        try {
            // When the queue is full, the oldest frame is removed first so the newest one is kept.
            // For example, with capacity 2 and frames 5 and 6 queued, frame 7 drops frame 5.
            if (frameQueue.size() == Settings.getFrameQueueCapacity()) {//相机回调线程有积压
                frameQueue.poll();
                logger.countDiscardFrame();
            }
            // reportRuntimeMetrics later reports costMonitor's callback-interval average as
            // camera_callback_avg_interval.
            costMonitor.markCameraCallback();
            // The last argument is true when the configured mode differs from ImageUtil's default
            // mode.
            CameraFrame cameraFrame = new CameraFrame(frame,
                    size.width, size.height, rotation,
                    Config.getMode() != ImageUtil.getDefaultMode());
            // An error while assigning the id is reported, but the frame is still queued.
            try {
                frameIndex++;//统计一共有多少帧进入到了SDK
                cameraFrame.setFrameId(frameIndex);
            } catch (Exception e) {
                handleError(e);
            }
            boolean offer = frameQueue.offer(cameraFrame);//给图像预处理线程
            logger.setPreviewSize(size);
            logger.countCameraFrame();
            NativeBridge.clearFrameCache();
            // While recording, each preview frame is also passed to the video recorder with the
            // current wall-clock time.
            if (videoRecorder.isRecording()) {
                videoRecorder.addFrame(new FrameSample(frame, System.currentTimeMillis()));
            }
            return offer;
        } catch (Throwable e) {
            handleError(e);
            return false;
        }
    }

    /**
     * Returns whether the native check finds the frame empty. Empty frames are logged only when a
     * camera config exists. As a side effect it keeps one upload frame: the first non-empty frame
     * that arrives at least delay seconds after init. For example, a delay of 1.5 means 1500 ms
     * after lastCaptureTime. A null delay never keeps a frame.
     */
    public final boolean isFrameInvalid(byte[] frame, Camera.Size size) {
        boolean empty = NativeBridge.isFrameEmpty(frame);
        CameraConfig config = Config.cameraConfig;
        if (config != null) {
            Float delay = config.getDelay();
            if (empty) {
                // The empty check runs before the capture, so an empty frame is never kept for
                // upload.
                logEvent("wt_gt");
                return true;
            }
            // 只保留第一帧超过延时的预览帧
            if (delay != null && System.currentTimeMillis() - lastCaptureTime >= delay * 1000.0F
                    && pendingUploadFrame == null) {
                pendingUploadFrame = new CameraFrame(frame,
                        size.width,
                        size.height,
                        rotation,
                        Config.getMode() != ImageUtil.getDefaultMode());
            }
        }
        return empty;
    }

    /**
     * Runs on the thread started by init and blocks on Settings.fetchAuthResponse. On success it
     * continues through initNativeModel, which itself waits and starts detection, and only then
     * sets up the token client, all on this same thread.
     */
    public final void performAuth() {
        setDetectorStage(DetectorStage.auth_start);
        logger.markAuthStart();
        notifyStageOnly(StageEvent.AUTH_START);
        logger.setRotation(rotation);
        LogUtil.log("auth checking");
        if (listener != null) {
            listener.onAuthStart();
        }
        postEventType(EventType.AUTH_START);
        // The token is copied once, so the auth metric is recorded against a snapshot.
        final SessionToken current = SessionToken.copyOf(sessionParams);
        long begin = System.currentTimeMillis();
        String response = Settings.fetchAuthResponse(Environment.getDeviceId());
        // Newlines are removed before JSON parsing. An empty response is passed to JsonUtil.parse
        // unchanged.
        if (!TextUtils.isEmpty(response)) {
            response = response.replace("\n", "");
        }
        final AuthResult authResult = JsonUtil.parse(response, AuthResult.class);
        // The auth metric, with its round-trip cost, is recorded before either branch runs.
        postAuthResult(authResult, System.currentTimeMillis() - begin, current);
        if (authResult.success) {
            // Stores the current latency flag through FileUtil.write, using the key from
            // Keys.getKey() and the name "l". This happens only on success.
            FileUtil.write(Keys.getKey(), "l", String.valueOf(Settings.getLatencyFlag()));
        }
        if (authResult.success) {
            setDetectorStage(DetectorStage.auth_success);
            notifyStageOnly(StageEvent.AUTH_SUCCESS);
            logger.setAuthResult(authResult.success, authResult.message);
            initNativeModel();
            initDvToken();
        } else {
            setDetectorStage(DetectorStage.auth_failed);
            notifyStageOnly(StageEvent.AUTH_FAILED);
            logger.setAuthResult(authResult.success, authResult.message);
            logger.setAuthResponse(response);
            // Without a listener the failure only goes to the log, so FailureState is not updated
            // through notifyAuthResult.
            if (listener != null) {
                notifyAuthResult(false, authResult.code, authResult.message + "-" + authResult.detail);
            } else {
                LogUtil.log(" sdk auth failed ");
            }
        }
    }

    public void setDebugMode(boolean isDebugMode) {
        logger.setDebugMode(isDebugMode);
    }

    /**
     * Loads the native model and prepares the pipeline in a fixed order. Queues and pool are
     * created only after a non-zero handle, success is announced next, the optional waits follow,
     * and startDetection runs last because it needs the pool. A zero handle gives the listener a
     * MODEL_ERROR failure and creates no queue or worker.
     */
    public final void initNativeModel() {
        if (released) return;
        metricsRecorder.setWindow(Settings.getMetricsWindow());
        // configJson is read now but parsed only inside the provider. A parse error there is
        // reported and the provider returns null.
        final String configJson = NativeBridge.getConfigJson();
        postMetricsEventObject(new EventProvider() {
            @Override
            public MetricEvent provide() {
                try {
                    JSONObject config = new JSONObject(configJson);
                    JsonUtil.put(config, "timeoutLimit", Config.timeoutLimit);
                    JsonUtil.put(config, "resultPictureSize", Config.getResultPictureSize());
                    JsonUtil.put(config, "jniVersion", Config.getSdkVersion());
                    JsonUtil.put(config, "auditConfig", logger.getAuditConfig());
                    return new MetricEvent.Builder("configs").putAll(config).build();
                } catch (Exception e) {
                    handleError(e);
                }
                return null;
            }
        });
        LogUtil.log("sdk auth success");
        notifyStageOnly(StageEvent.NATIVE_INIT_START);
        // Without assets nothing is loaded and detection is not started.
        if (assets == null) return;

        final long begin = System.currentTimeMillis();
        setDetectorStage(DetectorStage.native_init_start);
        // Settings.initModel returns 0 on failure, which the check below relies on.
        nativeHandle = Settings.initModel(assets);
        setDetectorStage(DetectorStage.native_init_finish);

        if (nativeHandle == 0) {
            notifyStageOnly(StageEvent.NATIVE_INIT_FAILED);
            notifyAuthResult(false, ErrorCode.MODEL_ERROR.toString(), "model error");
            postMetricsEvent(new EventProvider() {
                @Override
                public AnalyticsEvent provide() {
                    return new AnalyticsEvent.Builder(EventType.NATIVE_INIT_FINISH)
                            .setCost((int) (System.currentTimeMillis() - begin))
                            .setSuccess(false)
                            .setMessage("model error")
                            .build();
                }
            });
            return;
        }
        postMetricsEvent(new EventProvider() {
            @Override
            public AnalyticsEvent provide() {
                return new AnalyticsEvent.Builder(EventType.NATIVE_INIT_FINISH)
                        .setSuccess(true)
                        .setCost((int) (System.currentTimeMillis() - begin))
                        .build();
            }
        });
        // Queue bounds come from Settings, and onPreviewFrame2 and the preprocess workers compare
        // against the same values when they drop the oldest item.
        frameQueue = new LinkedBlockingQueue<>(Settings.getFrameQueueCapacity());
        faceQueue = new LinkedBlockingQueue<>(Settings.getFaceQueueCapacity());
        // One thread more than the number of preprocess workers that startDetection submits.
        preprocessExecutor = Executors.newFixedThreadPool(Settings.getPreprocessThreads() + 1);
        notifyStageOnly(StageEvent.NATIVE_INIT_SUCCESS);
        logger.markNativeReady();
        // The listener hears of success before the waits below, while detection is not yet
        // running.
        notifyAuthResult(true, "", "");
        if (waitBeforePrepareMillis != 0) {
            notifyStageOnly(StageEvent.WAIT_BEFORE_PREPARE);
            try {
                Thread.sleep(waitBeforePrepareMillis);
            } catch (Throwable e) {
                notifyStageOnly(StageEvent.WAIT_BEFORE_PREPARE_ERROR);
                handleError(e);
            }
        }
        // During this wait the callback shows FACENOTCENTER feedback, and the stage moves to
        // wait_before_detection_start and then to finish. An interrupt is reported and detection
        // still starts.
        int waitDuration = Settings.getPrepareWaitMillis();
        if (waitDuration > 0) {
            reportEvent("prepare_wait_start");
            try {
                if (callback != null) {
                    FaceFeedback feedback = new FaceFeedback(DetectionResultCode.FACENOTCENTER);
                    feedback.visible = true;
                    callback.onFeedback(feedback);
                }
                setDetectorStage(DetectorStage.wait_before_detection_start);
                Thread.sleep(waitDuration);
                setDetectorStage(DetectorStage.wait_before_detection_finish);
            } catch (Throwable e) {
                handleError(e);
            }
            reportEvent("prepare_wait_finished");
        }
        startDetection();
    }

    /**
     * Returns true here, so buildFinalImages takes the path that ends the session.
     */
    public boolean isFinalizeEnabled() {
        return true;
    }

    /**
     * Reports a config change only while the worker is in near-face calibration. Any exception is
     * dropped.
     */
    public void onConfigChanged() {
        try {
            DetectionWorker worker = detectionWorker;
            if (worker != null
                    && worker.currentStage == FaceStage.NEAR_FACE_CALIBRATE.ordinal()) {
                postEventType(EventType.NEAR_ELLIPSE_CONFIG_CHANGED);
            }
        } catch (Exception e) {
        }
    }

    public void setDetectorStage(DetectorStage stage) {
        synchronized (stateLock) {
            detectorStage = stage;
        }
    }

    /**
     * It is read in initNativeModel, so it must be set before the model finishes loading to have
     * any effect.
     */
    public void setWaitBeforePrepare(long waitBeforePrepareMillis) {
        this.waitBeforePrepareMillis = waitBeforePrepareMillis;
    }

    public void setCallbackListener(DetectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Auth and model loading run on a fresh thread, so the caller isn't blocked by the network. A
     * second call while detecting only reports ALREADY_INIT.
     */
    public void init(final DetectionState state, DetectionListener listener) {
        // The listener and lastCaptureTime are set even when the call is rejected, so the
        // upload-delay clock restarts. The state is stored only on the new thread.
        this.listener = listener;
        lastCaptureTime = System.currentTimeMillis();
        // The check only looks at detectionWorker, which exists once startDetection has run.
        if (detectionWorker != null) {
            notifyAuthResult(false, ErrorCode.ALREADY_INIT.toString(), "already init");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                notifyStageOnly(StageEvent.INIT);
                LivenessDetector.this.state = state;
                performAuth();
            }
        }.start();
    }

    /**
     * On the first crash in the process, and only if a native crash event id exists, the crash is
     * sent through the tracker when the CRASH feature is on. Otherwise it is saved as a JSON
     * report through NativeBridge.saveReport, and the saved file is deleted again if
     * NativeBridge.shouldDeleteFile says so. Exceptions inside are dropped, so the handler does
     * not throw.
     */
    public final void registerCrashHandler() {
        setDetectorStage(DetectorStage.handle_crash_start);
        crashHandler = new CrashHandler() {
            @Override
            public void onCrash(final String crashInfo) {
                try {
                    if (context != null && !runningCrashHandling) {
                        runningCrashHandling = true;
                        final String eventId = NativeBridge.getCrashEventId();
                        // Without an event id nothing is reported, but the static flag stays set.
                        if (!TextUtils.isEmpty(eventId)) {
                            if (Settings.isFeatureEnabled(Feature.CRASH)) {
                                Tracker.getInstance().trackCrash(crashInfo, sessionParams);
                            } else {
                                final JSONObject reportData = buildCrashReport(crashInfo, eventId);
                                String result = NativeBridge.saveReport(reportData.toString(), context);
                                // A null result means no report was saved, so there is no file to
                                // check.
                                if (result == null) return;
                                if (NativeBridge.shouldDeleteFile(FileUtil.getFile(context, result))) {
                                    File file = new File(context.getFilesDir(), result);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Builds the crash JSON: the crash text, the event id under both event_id and
            // sdk_single_start_transaction_id, and product, app and SDK values taken from Settings
            // and Config.
            public final JSONObject buildCrashReport(String crashInfo, String eventId) {
                CrashReport crashReport = new CrashReport(context, "LIVENESS_DETECTION_CRASH",
                        Config.getVersion()) {
                    @Override
                    public String getProductId() {
                        return Settings.getAppId();
                    }

                    @Override
                    public String getAppName() {
                        return Config.getAppName();
                    }

                    @Override
                    public String getSdkVersion() {
                        return Config.getSdkVersion();
                    }
                };
                crashReport.putValue("exception", crashInfo);
                crashReport.putString("eventType", "exception");
                crashReport.putString("event_id", eventId);
                crashReport.putString("sdk_single_start_transaction_id", eventId);
                return crashReport.build();
            }
        };
        crashHandler.register();
        logEvent("handle_crash");
        setDetectorStage(DetectorStage.handle_crash_finish);
    }

    /**
     * Called only at the end of release.
     */
    public final void unregisterCrashHandler() {
        if (crashHandler != null) {
            logEvent("un_handle_crash");
            crashHandler.unregister();
        }
    }

    /**
     * Any failure leaves riskInfo null. The risk metric then carries null, and buildReportWithRisk
     * catches the failed lookup.
     */
    public final void loadRiskInfo() {
        try {
            riskInfo = new RiskInfoReport(context, "LIVENESS_RISK_INFO", "1.0").build();
        } catch (Exception e) {
        }
    }

    /**
     * Uploads the session result. It builds the report with risk data, sends the delayed upload
     * frame if one was kept, optionally waits for the back camera, encrypts the payload, uploads
     * it and stores the raw response natively. It then records the outcome in the logger and
     * FailureState, and blocks the caller for the network and the wait.
     */
    public final void uploadFaceData() {
        final JSONObject reportData = buildReportWithRisk();
        CameraFrame uploadFrame = pendingUploadFrame;
        // The upload frame is converted to the AUDIT image. The delay is sent in ms, so a 1.5 s
        // delay becomes 1500.
        if (uploadFrame != null) {
            NativeBridge.uploadFrame(new ProcessedFrame(uploadFrame).getImage(ImageType.AUDIT),
                    pendingUploadFrame.getQuality(), (int) (Config.cameraConfig.getDelay() * 1000.0F));
        }
        logger.markFaceMetaStart();
        setDetectorStage(DetectorStage.upload_face_data_start);
        postEventType(EventType.UPLOAD_FACE_DATA_START);
        final SessionToken current = SessionToken.copyOf(sessionParams);
        // Runs before encryption, so any back-camera wait delays the upload.
        waitBackCameraStart(current);
        byte[] encPayload = NativeBridge.encryptPayload(Environment.getDeviceId(),
                logger.toPayload(reportData),
                "REPLACE_WITH_KEY",
                Keys.getKey());
        // FaceUploader returns the response and its cost; the cost becomes the
        // UPLOAD_FACE_DATA_FINISH cost.
        final Pair<UploadResponse, Integer> response = FaceUploader.upload(DetectMode.DETECTION, encPayload, current);
        final String uploadResult = response.first.getBody();
        // The raw body is stored before parsing, even when it is empty.
        NativeBridge.saveUploadResult(uploadResult, System.currentTimeMillis());
        setDetectorStage(DetectorStage.upload_face_data_finish);
        final AuthResult authResult = JsonUtil.parse(uploadResult, AuthResult.class);
        Tracker.getInstance().record(new EventProvider() {
            @Override
            public AnalyticsEvent provide() {
                return new AnalyticsEvent.Builder(EventType.UPLOAD_FACE_DATA_FINISH)
                        .setSuccess(authResult.success)
                        .setMessage(authResult.message)
                        .setCost(response.second)
                        .setImmediate(true).build();
            }
        }, current);
        logger.finishFaceMetaData();
        // An empty body is treated as a network failure and leaves the result values below unset.
        if (TextUtils.isEmpty(uploadResult)) {
            FailureState.setErrorCode(ErrorCode.CHECKING_BAD_NETWORK);
            FailureState.setMessage("Please check network");
            logger.recordFailure("picture_upload_failed");
            return;
        }

        // Success is read from FailureState, not from the parsed authResult. On failure the error
        // name becomes CHECKING_ plus the server code, so code X gives CHECKING_X.
        if (FailureState.isSuccess()) {
            notifyStageOnly(StageEvent.GET_FACE_META_DATA_SUCCESS);
            NativeBridge.onFaceMetaSuccess();
            logger.putValue("server_detection_success", true);
            logger.putValue("final_success", true);
        } else {
            FailureState.setErrorCodeName("CHECKING_" + authResult.code);
            notifyStageOnly(StageEvent.GET_FACE_META_DATA_FAILED);
            logger.setUploadResult(uploadResult);
            logger.putValue("server_detection_failed_message", authResult.message);
            logger.putValue("server_detection_success", false);
            logger.putValue("final_success", false);
        }
    }

    /**
     * When COLLECT_BACK_IMAGE is on, sleeps in 100 ms steps and stops early once
     * Settings.isCancelled() is true. The step count is (limit + 100) / 100 with integer division:
     * a 250 ms limit gives 3 steps (300 ms), and a 0 limit still gives 1 step.
     */
    public final void waitBackCameraStart(SessionToken token) {
        if (!Settings.isFeatureEnabled(Feature.COLLECT_BACK_IMAGE)) {
            return;
        }
        Tracker.getInstance().track("wait_bk_cam_start", token);
        final long waitStart = System.currentTimeMillis();
        int timeLimit = NativeBridge.getCameraWaitMillis();
        int times = (timeLimit + 100) / 100;
        for (int i = 0; i < times; i++) {
            if (!Settings.isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    handleError(e);
                }
            } else {
                break;
            }
        }
        // Records whether the wait ended cancelled, under the key exist, and the real duration.
        // Both are read when the provider runs.
        Tracker.getInstance().recordMetric(new EventProvider() {
            @Override
            public MetricEvent provide() {
                return new MetricEvent.Builder("wait_bk_cam_finish")
                        .put("exist", Settings.isCancelled())
                        .put("cost", System.currentTimeMillis() - waitStart).build();
            }
        }, token);
    }

    /**
     * Called after detection. With no face or no best image it records NO_UPLOAD_IMAGE and stops.
     * In offline mode it only logs success. Otherwise it uploads through uploadFaceData.
     */
    public void fetchFaceMetaData() {
        notifyStageOnly(StageEvent.GET_FACE_META_DATA_START);
        logger.markFaceMetaStart();
        if (NativeBridge.hasNoFace() || NativeBridge.hasNoImage()) {
            logEvent("no_best_image");
            FailureState.setErrorCode(ErrorCode.NO_UPLOAD_IMAGE);
            FailureState.setMessage("not get best image(sdk message)");
            // The event name is the lowercased stage name plus a suffix, for example
            // get_face_meta_data_failed_no_best_image.
            reportEvent(StageEvent.GET_FACE_META_DATA_FAILED.name().toLowerCase() + "_no_best_image");
            logger.finishFaceMetaData();
            logger.putValue("server_detection_success", false);
            logger.putValue("final_success", false);
            return;
        }
        if (Settings.isOffline()) {
            reportEvent(StageEvent.GET_FACE_META_DATA_SUCCESS.name().toLowerCase() + "_offline");
            return;
        }
        uploadFaceData();
    }

    /**
     * Stage and custom events go only to the session logger, while logEvent and the post methods
     * go to the Tracker.
     */
    public final void reportEvent(String eventType) {
        reportEventWithValue(eventType, null);
    }

    public final void reportEventWithValue(String key, Object value) {
        logger.logEventValue(key, value);
    }

    public final void logEvent(String action) {
        Tracker.getInstance().track(action, sessionParams);
    }

    /**
     * Reports to the logger when one exists and always to the Tracker. The worker catch blocks use
     * it.
     */
    public void handleError(Throwable error) {
        SessionLogger currentLogger = logger;
        if (currentLogger != null) {
            currentLogger.handleError(error);
        }
        Tracker.getInstance().trackError(error, sessionParams);
    }

    /**
     * Copies the runtime counters and averages into the logger, marks success or failure, attaches
     * the session token and returns the logger's JSON. release calls it with false, and the upload
     * path calls it with true.
     */
    public final JSONObject buildReport(boolean success) {
        logger.setCallbackStats(callbackStats.getSummary());
        logger.setNearCostStats(nearCostStats.getSummary());
        logger.setFinalCostStats(finalCostStats.getSummary());
        logger.setFaceCounts(preprocessFrameCounter.get(),
                discardPreprocessCounter.get(),
                detectedFrameCounter.get());
        logger.setWaitCounts(preprocessWaitCounter.get(), modelWaitCounter.get());
        logger.putValue("video_info", videoRecorder.getInfo());
        if (success) {
            logger.finishSuccess();
        } else {
            logger.finishFailure();
        }
        logger.setSessionParams(sessionParams);
        return logger.build();
    }

    /**
     * Copies info.detail from the risk report into info.risk of the session report. If riskInfo is
     * null or lacks those keys, the error is reported and the report is returned without it.
     */
    public final JSONObject buildReportWithRisk() {
        JSONObject object = buildReport(true);
        try {
            object.getJSONObject("info").putOpt("risk", riskInfo.getJSONObject("info").getJSONObject("detail"));
        } catch (Throwable e) {
            handleError(e);
        }
        return object;
    }

    /**
     * Sets up the token client from the JSON in Settings.getDvConfig(). Key "a" switches it on,
     * "d" is passed as the custom domain, and "b" and "c" go to initToken. An empty config does
     * nothing. A missing "a" or invalid JSON ends in the catch and is tracked as a failed
     * DV_INIT_FINISH.
     */
    public final void initDvToken() {
        final String dvConfig = Settings.getDvConfig();
        if (TextUtils.isEmpty(dvConfig)) return;
        final long begin = System.currentTimeMillis();
        try {
            final JSONObject config = new JSONObject(dvConfig);
            if (config.getBoolean("a")) {
                postEventType(EventType.DV_INIT_START);
                final DVTokenClient client = Config.getDvClient();
                reportEventWithValue("dv_token_client_init", client == null ? "no_client" : "init_success");
                postMetricsEvent(new EventProvider() {
                    @Override
                    public AnalyticsEvent provide() {
                        return new AnalyticsEvent.Builder(EventType.DV_INIT_FINISH)
                                .setSuccess(client != null)
                                .setCost((int) (System.currentTimeMillis() - begin))
                                .setMessage(client == null ? "no_client" : null).setImmediate(true).build();
                    }
                });
                // Without a client, the finish event above has already reported no_client, so
                // nothing else runs.
                if (client == null) return;
                client.setDVCustomDomain(JsonUtil.getString(config, "d"));
                final long initStart = System.currentTimeMillis();
                client.initToken(
                        JsonUtil.getString(config, "b"),
                        JsonUtil.getString(config, "c"),
                        null,
                        new DVTokenClient.InitResultListener() {
                            @Override
                            public void onResult(final String token, final int code) {
                                postMetricsEvent(new EventProvider() {
                                    @Override
                                    public AnalyticsEvent provide() {
                                        return new AnalyticsEvent.Builder(EventType.GET_DV_TOKEN_RESULT)
                                                .put("dv_code", code)
                                                .setCost((int) (System.currentTimeMillis() - initStart))
                                                .setImmediate(true)
                                                .build();
                                    }
                                });
                                NativeBridge.saveDvResult(token, code, System.currentTimeMillis());
                            }
                        });

            } else {

                postMetricsEvent(new EventProvider() {
                    @Override
                    public AnalyticsEvent provide() {
                        return new AnalyticsEvent.Builder(EventType.DV_INIT_FINISH)
                                .setCost((int) (System.currentTimeMillis() - begin))
                                .setImmediate(true).setSuccess(false).setMessage("not_open").build();
                    }
                });
                reportEventWithValue("dv_token_client_init", "dfp_closed");
            }
        } catch (final Throwable e) {
            postMetricsEvent(new EventProvider() {
                @Override
                public AnalyticsEvent provide() {
                    return new AnalyticsEvent.Builder(EventType.DV_INIT_FINISH)
                            .setCost((int) (System.currentTimeMillis() - begin))
                            .setImmediate(true)
                            .setSuccess(false)
                            .setError(e)
                            .build();
                }
            });
            reportEventWithValue("dv_token_client_init", e.getMessage());
            handleError(e);
        }
    }

    /**
     * Starts the detection thread once, then submits Settings.getPreprocessThreads() preprocess
     * workers to the pool on each call. If recording is available, it starts before the thread.
     * running is set before start because the worker loop exits at once if it reads false. A
     * released flag or a shut-down pool stops submission.
     */
    public final void startDetection() {
        if (released) return;
        if (detectionWorker == null) {
            if (videoRecorder.isAvailable()) {
                startVideoRecording();
            }
            try {
                running = true;
                (detectionWorker = new DetectionWorker()).start();//人脸检测线程
                setDetectorStage(DetectorStage.start_detection_worker);
                notifyStageOnly(StageEvent.DETECTOR_STARTED);
            } catch (Throwable error) {
                notifyStageOnly(StageEvent.DETECTOR_START_ERROR);
                handleError(error);
            }
        }
        try {
            if (released) return;
            if (preprocessExecutor.isShutdown()) return;

            // Each worker is a Thread subclass, but the pool runs it as a Runnable, so it executes
            // on pool threads and not under its own name.
            for (int i = 0; i < Settings.getPreprocessThreads(); i++) {
                if (released) return;
                if (preprocessExecutor.isShutdown()) return;
                preprocessExecutor.submit(new PreprocessWorker());
            }
            notifyStageOnly(StageEvent.PRE_PROCESS_WORKER_STARTED);
        } catch (Throwable error) {
            notifyStageOnly(StageEvent.PRE_PROCESS_WORKER_START_ERROR);
            handleError(error);
        }
    }

    /**
     * Prepares the recorder with the preview size and an angle kept in 0..359: 360 minus rotation
     * for the front camera, 180 minus rotation for the back one. Front with rotation 90 gives 270.
     * Back with 270 gives -90, then 270. Front with 0 gives 360, then 0. Output goes to a
     * timestamped .mp4 in the app's files directory.
     */
    public final void startVideoRecording() {
        try {
            Camera.Size size = cameraSession.getPreviewSize();
            int angle = cameraSession.isFront() ? 360 : 180;//前置就是360 - rotation，后置就是180 - rotation
            angle -= rotation;
            if (angle < 0) {
                angle += 360;
            }
            if (angle == 360) {
                angle = 0;
            }
            videoRecorder.prepare(size.width, size.height, angle);
            String target = context.getFilesDir() + File.separator + "aai_liveness_" + System.currentTimeMillis() + ".mp4";
            if (videoRecorder.start(target)) {
                reportEvent("video_recorder_started");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Stops only when the recorder is available and recording. Failures are reported, not thrown.
     */
    public void stopVideoRecording() {
        if (videoRecorder.isAvailable() && videoRecorder.isRecording()) {
            try {
                videoRecorder.stop();
                reportEvent("video_recorder_stopped");
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Ends the session; synchronized and guarded by released, so only the first call does any
     * work. An UNDEFINED failure reason becomes USER_GIVE_UP. running is cleared, the pool shut
     * down and the worker joined before the model is freed and frameQueue nulled. The worker
     * therefore never uses a freed handle, and its final metrics can still read the queues.
     */
    public synchronized void release() {
        if (released) return;
        if (ErrorCode.UNDEFINED.name().equals(FailureState.getReason())) {
            FailureState.setErrorCode(ErrorCode.USER_GIVE_UP);
            logger.recordFailure("user_give_up");
        }
        notifyStageOnly(StageEvent.DETECTOR_RELEASE_START);
        // Set before the worker is stopped, so a concurrent initNativeModel or startDetection
        // returns early.
        released = true;
        try {
            if (detectionWorker != null) {
                // If the worker is still looping, the user left mid-detection: the code becomes
                // USER_GIVE_UP, and whether final images were ready is logged.
                if (running) {
                    FailureState.setErrorCode(ErrorCode.USER_GIVE_UP);
                    logger.setFinalImagesReady(detectionWorker.finalImagesReady);
                }
                running = false;
            }
            shutdownExecutor();
            joinDetectorThread();
            listener = null;
            if (nativeHandle != 0) {
                Settings.releaseModel(nativeHandle);
                nativeHandle = 0;
            }
            frameQueue = null;
            metricsRecorder.clear();
        } catch (Throwable e) {
            handleError(e);
        }
        notifyStageOnly(StageEvent.DETECTOR_RELEASE_FINISHED);
        // The failure report is saved and the session cleaned only when not offline. The release
        // metric, unregistering and the tracker flush always run.
        if (!Settings.isOffline()) {
            NativeBridge.saveReport(buildReport(false).toString(), context);
            if (context != null) {
                SessionCleaner.clean(context.getApplicationContext(), SessionToken.copyOf(sessionParams));
            }
        }
        reportRelease();
        unregisterCrashHandler();
        Tracker.getInstance().flush();
        cameraSession = null;
    }

    /**
     * The final reason is the logger's, falling back to FailureState's reason. detectorStage is
     * read when the provider runs.
     */
    public final void reportRelease() {
        postMetricsEvent(new EventProvider() {
            @Override
            public AnalyticsEvent provide() {
                AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder(EventType.DETECTOR_RELEASE);
                String finalReason = logger.getFinalReason();
                builder.put("final_reason", finalReason == null ? FailureState.getReason() : finalReason);
                builder.put("final_stage", detectorStage.name());
                return builder.build();
            }
        });
    }

    public final void notifyStageOnly(StageEvent evt) {
        sendStageWithValue(evt, null);
    }

    public final void sendStageWithValue(StageEvent evt, Object value) {
        logger.logEventValue(evt.name().toLowerCase(), value);
    }

    /**
     * On failure, sets FailureState before the listener is called: NO_RESPONSE becomes
     * AUTH_BAD_NETWORK, and any other code X becomes AUTH_X. The listener is read once into a
     * local because release can set the field to null from another thread.
     */
    public final void notifyAuthResult(
            boolean success,
            String code,
            String message) {
        if (!success) {//鉴权失败给外部报错
            if ("NO_RESPONSE".equals(code)) {
                FailureState.setErrorCode(ErrorCode.AUTH_BAD_NETWORK);
            } else {
                FailureState.setErrorCodeName("AUTH_" + code);
            }
            FailureState.setMessage(message);
        }
        DetectionListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onAuthResult(success, code, message);
        }
    }

    /**
     * Records AUTH_FINISH against the given token copy, with cost, success, message and
     * Config.auth_way, sent immediately.
     */
    public final void postAuthResult(final AuthResult authResult,
                                     final long cost,
                                     SessionToken params) {
        Tracker.getInstance().record(new EventProvider() {
            @Override
            public AnalyticsEvent provide() {
                return new AnalyticsEvent.Builder(EventType.AUTH_FINISH)
                        .setCost((int) cost)
                        .setSuccess(authResult.success)
                        .setMessage(authResult.message)
                        .put("auth_way", Config.auth_way)
                        .setImmediate(true).build();
            }
        }, params);
    }

    /**
     * Only forwards to countHoldStill; it does not stop the worker.
     */
    public void stopDetection() {
        DetectionWorker worker = detectionWorker;
        if (worker != null) {
            worker.countHoldStill();
        }
    }

    public final void postMetricsEvent(EventProvider evt) {
        Tracker.getInstance().record(evt, sessionParams);
    }

    public final void postMetricsEventObject(EventProvider evt) {
        Tracker.getInstance().recordMetric(evt, sessionParams);
    }

    public final void postEventType(EventType evt) {
        Tracker.getInstance().trackEventType(evt, sessionParams);
    }

    /**
     * shutdown lets running tasks finish. The preprocess loops end because running is already
     * false.
     */
    public final void shutdownExecutor() {
        try {
            ExecutorService executor = preprocessExecutor;
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Throwable error) {
            handleError(error);
        }
    }

    /**
     * Blocks until the detection thread's run has returned, including its final metric posts. The
     * field is cleared only after a join that succeeds, so an interrupted join leaves it set.
     */
    public final void joinDetectorThread() {
        try {
            Thread worker = detectionWorker;
            if (worker != null) {
                worker.join();
                detectionWorker = null;
            }
        } catch (Throwable error) {
            handleError(error);
        }
    }

    public static long getSessionTimeout() {
        return Config.sessionTimeout;
    }

    /**
     * Single thread that analyses preprocessed frames in order. Each frame goes through
     * processFrame, feedback, stage tracking and best-frame selection. The loop ends on DONE, on
     * timeout or when running is cleared. The score fields hold the best quality seen per stage,
     * and the counters feed the per-stage summary events.
     */
    public class DetectionWorker extends Thread {
        public long lastFrameTime;
        public double distantScore;
        public double nearScore;
        public double blinkScore;
        /**
         * Set by buildFinalImages. It switches cost tracking, turns on the remaining-time callback
         * and changes the timeout from timeoutLimit to the session timeout.
         */
        public volatile boolean finalImagesReady;
        /**
         * Ordinal of the last non-null FaceStage seen. Other threads read it for hold-still
         * counting, audit images and config events.
         */
        public volatile int currentStage;
        public JSONArray performanceLog;
        public RunningAverage costStats;
        public RunningAverage frameCostStats;
        public int distantCaptureCount;
        public int nearCaptureCount;
        public int distantClearCount;
        public int nearClearCount;
        public int blinkCount;
        // 进入过近距离校准阶段后，再回到远距离校准即视为回退
        public volatile boolean reachedNear = false;
        /**
         * When true, the next detection result ends the stage, with the current frame as the
         * distant frame.
         */
        public boolean completeOnStage = false;
        public boolean firstFrameStarted = false;
        /**
         * Guards performanceLog and the cost averages shared by recordFrameCost and the
         * performance metric.
         */
        public final Object statsLock = new Object();
        public final AtomicInteger distantHoldCounter = new AtomicInteger(0);
        public final AtomicInteger nearHoldCounter = new AtomicInteger(0);
        /**
         * Counts problem codes per stage, meaning every code except FACECAPTURE and OK. The
         * summary providers pick the most frequent one and clear the map.
         */
        public final Map<DetectionResultCode, Integer> codeFrequencies = new HashMap<>();

        public DetectionWorker() {
            super("liveness_worker");
        }

        /**
         * Restarts the stage timer. The run loop measures its timeout from lastFrameTime, so each
         * finished stage restarts the timeout.
         */
        public final void markStart() {
            lastFrameTime = System.currentTimeMillis();
            logger.markStageStart(lastFrameTime);
            if (state != null) {
                reportEvent(state.name().toLowerCase() + "_start");
            }
        }

        @Override
        public void run() {
            // lastFrameTime is set here and by markStart, not per frame, so it marks the start of
            // the current stage.
            lastFrameTime = System.currentTimeMillis();
            final ResultCollector collector = new ResultCollector();
            performanceLog = new JSONArray();
            costStats = new RunningAverage();
            frameCostStats = new RunningAverage();

            // 状态变为 DONE 或者超时后退出循环
            while (running) {
                // Each pass handles at most one frame, and anything thrown is reported before the
                // loop continues. The loop breaks when state is DONE or after a timeout.
                try {
                    if (state != DetectionState.DONE) {
                        long begin = System.currentTimeMillis();
                        // Waits at most 30 ms, so a cleared running flag is noticed quickly. Each
                        // empty wait is counted.
                        final ProcessedFrame faceImage = faceQueue.poll(30L, TimeUnit.MILLISECONDS);
                        if (faceImage == null) {
                            modelWaitCounter.incrementAndGet();
                            continue;
                        }
                        if (!firstFrameStarted) {
                            firstFrameStarted = true;
                            notifyStageOnly(StageEvent.FIRST_FRAME_START_DETECT);
                            logger.markFirstFrameStart();
                            notifyStageOnly(StageEvent.PREPARE_START);
                        }
                        // Remaining time is sent only once final images exist, counted from the
                        // stage start plus the session timeout.
                        if (finalImagesReady && callback != null) {
                            callback.onRemainingTime(lastFrameTime + getSessionTimeout() - System.currentTimeMillis());
                        }
                        FrameResult result = processFrame(faceImage);
                        (finalImagesReady ? finalCostStats : nearCostStats).add(result.costMs);
                        recordFrameCost(result);
                        collector.add(faceImage, result);
                        final int detectedFrames = detectedFrameCounter.incrementAndGet();

                        recordFrameResult(faceImage, result);
                        logger.setFrameIndex(detectedFrames);
                        logger.recordFrameTime(result.costMs, detectedFrames,
                                (int) (System.currentTimeMillis() - begin));
                        onDetectionResult(faceImage, result);
                        handleStageTransition(faceImage, result);//回调状态的变化,以及记录变化前的最好的图像
                        costMonitor.addStageCost(result.stage, result.costMs);
                        callbackStats.tick();
                        // Final images are built once, on the first frame whose stage is FINAL. If
                        // building throws before finalImagesReady is set, the next FINAL frame
                        // tries again.
                        if (!finalImagesReady && result.stage == FaceStage.FINAL) {
                            buildFinalImages();
                        }
                        // Before final images the limit is Config.timeoutLimit; after that it is
                        // the session timeout, both measured from lastFrameTime. With a 20000 ms
                        // limit, a frame arriving 20 s after the stage began aborts with TIMEOUT.
                        // A cleared running flag skips the check and the while condition ends the
                        // loop.
                        if (!running || System.currentTimeMillis() - lastFrameTime <
                                (finalImagesReady ? getSessionTimeout() : Config.timeoutLimit)) {
                            continue;
                        }
                        handleTerminal(AbortReason.TIMEOUT);
                    }
                } catch (Throwable e) {
                    handleError(e);
                    continue;
                }
                // Reached after a timeout, or when state is DONE.
                break;
            }
            // The final metrics are posted from this thread once the loop ends.
            reportRuntimeMetrics();
            reportSessionLog();
        }

        /**
         * Posts runtime metrics and performance details. frame_lost_rate is (camera frames −
         * (analysed + still queued)) / camera frames: 200 camera frames with 170 analysed and 6
         * queued give 24 / 200 = 0.12. When RPT_FRAME is on, the recorder result is stored in the
         * log and merged into the metric without its rpt_array.
         */
        public void reportRuntimeMetrics() {
            final JSONObject rptObject;
            if (Settings.isFeatureEnabled(Feature.RPT_FRAME)) {
                rptObject = metricsRecorder.getResult();
                logger.putValue("rpt_result", rptObject);
            } else {
                rptObject = null;
            }
            // Read now: release() sets frameQueue to null before the provider runs.
            final int queuedFrames = frameQueue.size() + faceQueue.size();
            postMetricsEventObject(new EventProvider() {
                @Override
                public MetricEvent provide() {
                    MetricEvent.Builder builder = new MetricEvent.Builder("runtime_metrics");
                    ConcurrentHashMap<String, RunningAverage> stageCosts = costMonitor.getStageCosts();
                    for (String stageName : stageCosts.keySet()) {
                        RunningAverage avg = stageCosts.get(stageName);
                        if (avg != null) {
                            builder.put(stageName.toLowerCase() + "_stage_avg_cost", Math.round(avg.getAverage()));
                        }
                    }
                    builder.put("compress_avg_cost", Math.round(costMonitor.getCompressCost().getAverage()));
                    builder.put("camera_callback_avg_interval", Math.round(costMonitor.getCallbackInterval().getAverage()));
                    int frameCounterFromCamera = logger.getCameraFrameCount();
                    int frameCounterIntoSdk = detectedFrameCounter.get() + queuedFrames;
                    builder.put("frame_lost_rate", (frameCounterFromCamera - frameCounterIntoSdk) * 1.0f / frameCounterFromCamera);
                    try {
                        DeviceInfo deviceInfo = new DeviceInfo(context);
                        builder.put("cpu_core_number", deviceInfo.getCpuCoreCount());
                        builder.put("memory_total_size", deviceInfo.getTotalMemory());
                        builder.put("os_version", deviceInfo.getOsVersion());
                        builder.put("brandAndCpu", Build.BRAND + "-" + Build.HARDWARE);
                        builder.put("abi", Build.CPU_ABI);
                        if (Settings.isFeatureEnabled(Feature.RPT_FRAME)) {
                            if (rptObject != null) {
                                rptObject.remove("rpt_array");
                            }
                            builder.putAll(rptObject);
                        }
                    } catch (Exception e) {
                    }
                    builder.setImmediate(true);
                    return builder.build();
                }
            });
            // Posted under statsLock. The performanceLog it reports is the same array that
            // recordFrameCost appends to.
            synchronized (statsLock) {
                postMetricsEventObject(new EventProvider() {
                    @Override
                    public MetricEvent provide() {
                        MetricEvent.Builder builder = new MetricEvent.Builder("performance_details");
                        builder.put("cost", performanceLog);
                        builder.put("model_thread_wait_times", modelWaitCounter.get());
                        builder.put("preprocess_thread_wait_times", preprocessWaitCounter.get());
                        builder.put("detected_frame_count", detectedFrameCounter.get());
                        builder.put("preprocess_frame_count", preprocessFrameCounter.get());
                        builder.put("camera_callback_frame_count", logger.getCameraFrameCount());
                        builder.put("discard_camera_frame_count", logger.getDiscardFrameCount());
                        builder.put("discard_preprocess_frame_count", discardPreprocessCounter);
                        builder.setImmediate(true);
                        return builder.build();
                    }
                });
            }
        }

        /**
         * Only the distant and near capture stages count; any other stage ignores the call.
         */
        public void countHoldStill() {
            AtomicInteger counter;
            if (currentStage == FaceStage.DISTANT_FACE_CAPTURE.ordinal()) {
                counter = distantHoldCounter;
            } else {
                if (currentStage != FaceStage.NEAR_FACE_CAPTURE.ordinal()) {
                    return;
                }
                counter = nearHoldCounter;
            }
            counter.incrementAndGet();
        }

        /**
         * Clears the best near frame and score, so the next near capture starts from zero.
         */
        public final void resetNearOnStage(Object reason) {
            nearScore = 0.0;
            nearFrame = null;
            logger.resetNearStage(reason);
            onStageReset(reason);
        }

        /**
         * Also clears reachedNear, so a later distant calibration is not taken as another
         * rollback.
         */
        public final void resetDistantOnStage(Object reason) {
            reachedNear = false;
            distantScore = 0.0;
            distantFrame = null;
            logger.resetDistantStage(reason);
            onStageReset(reason);
        }

        /**
         * Resets both stages, distant first.
         */
        public final void resetAll(Object reason) {
            resetDistantOnStage(reason);
            resetNearOnStage(reason);
            onStageReset(reason);
        }

        /**
         * Turns a result into feedback for the callback; an OK result during blink detection is
         * shown as PLEASE_BLINK. After the callback, a completeOnStage finish comes first.
         * Otherwise OK_ACTIONDONE reports the stage finished, asks the callback for the next state
         * and calls finishStage.
         */
        public final void onDetectionResult(ProcessedFrame image, FrameResult result) {
            DetectionResultCode code;
            if (result.stage == FaceStage.BLINK_DETECTION
                    && result.resultCode == DetectionResultCode.OK) {
                code = DetectionResultCode.PLEASE_BLINK;
            } else {
                code = result.resultCode;
            }

            FaceFeedback feedback = new FaceFeedback(code);

            feedback.score = result.quality;
            feedback.distance = result.distance;
            // Counting uses the mapped code, so PLEASE_BLINK from the blink stage is counted.
            if (code != DetectionResultCode.FACECAPTURE
                    && code != DetectionResultCode.OK) {
                Integer v = codeFrequencies.get(code);
                codeFrequencies.put(code, v == null ? 1 : v.intValue() + 1);
            }
            if (callback != null) {
                callback.onFeedback(feedback);
            }
            if (tryCompleteOnStage(image, feedback)) {
                return;
            }
            DetectionResultCode resultCode = result.resultCode;
            if (resultCode == null) return;
            switch (resultCode) {
                case OK_ACTIONDONE:
                    if (state != null) {
                        reportEvent(state.name().toLowerCase() + "_finished");
                    }
                    if (callback != null) {
                        state = callback.onActionDone(feedback);
                    }
                    finishStage();
                    break;
                default:
                    break;
            }
        }

        /**
         * Counts are read, and codeFrequencies cleared, when the provider runs. A tie keeps the
         * code met first in map order, and an empty map gives "No". The cost runs from the
         * NEAR_FACE_CALIBRATE stage time.
         */
        public final void reportNearSummary() {
            postMetricsEvent(new EventProvider() {
                @Override
                public AnalyticsEvent provide() {
                    AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder(EventType.NEAR_FACE_CAPTURE_SUCCESS);
                    int maxCount = 0;
                    DetectionResultCode maxCode = null;
                    for (DetectionResultCode code : codeFrequencies.keySet()) {
                        Integer count = codeFrequencies.get(code);
                        if (count != null && count.intValue() > maxCount) {
                            maxCount = count;
                            maxCode = code;
                        }
                    }
                    codeFrequencies.clear();
                    builder.put("max_frequency_code", maxCode == null ? "No" : maxCode.name());
                    builder.put("face_captured_change_times", nearCaptureCount);
                    builder.put("face_cleared_times", nearClearCount);
                    builder.put("hold_still_show_times", nearHoldCounter.get());
                    Long stageStart = Tracker.getInstance().getStageTime(FaceStage.NEAR_FACE_CALIBRATE.name(), sessionParams);
                    if (stageStart != null) {
                        builder.setCost((int) (System.currentTimeMillis() - stageStart));
                    }
                    return builder.build();
                }
            });
        }

        /**
         * Same as the near summary, but for distant capture, timed from DISTANT_FACE_CALIBRATE.
         */
        public final void reportDistantSummary() {
            postMetricsEvent(new EventProvider() {
                @Override
                public AnalyticsEvent provide() {
                    AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder(EventType.DISTANT_FACE_CAPTURE_SUCCESS);
                    int maxCount = 0;
                    DetectionResultCode maxCode = null;
                    for (DetectionResultCode code : codeFrequencies.keySet()) {
                        Integer count = codeFrequencies.get(code);
                        if (count != null && count.intValue() > maxCount) {
                            maxCount = count;
                            maxCode = code;
                        }
                    }
                    codeFrequencies.clear();
                    builder.put("max_frequency_code", maxCode == null ? "No" : maxCode.name());
                    builder.put("face_captured_change_times", distantCaptureCount);
                    builder.put("face_cleared_times", distantClearCount);
                    builder.put("hold_still_show_times", distantHoldCounter.get());
                    Long stageStart = Tracker.getInstance().getStageTime(FaceStage.DISTANT_FACE_CALIBRATE.name(), sessionParams);
                    if (stageStart != null) {
                        builder.setCost((int) (System.currentTimeMillis() - stageStart));
                    }
                    return builder.build();
                }
            });
        }

        /**
         * Returns true when it ended the stage. state becomes DONE unless the callback returns
         * another state.
         */
        public final boolean tryCompleteOnStage(ProcessedFrame image, FaceFeedback feedback) {
            if (completeOnStage) {
                distantFrame = image;
                if (state != null) {
                    reportEvent(state.name().toLowerCase() + "_finished");
                }
                state = DetectionState.DONE;
                if (callback != null) {
                    state = callback.onActionDone(feedback);
                }
                finishStage();
                return true;
            }
            return false;
        }

        /**
         * Logs the reason, records it in FailureState and the logger and tells the callback. It
         * then clears running, which ends this loop and every preprocess worker.
         */
        public final void handleTerminal(AbortReason reason) {
            logEvent(reason.name());
            FailureState.recordAbort(reason);
            logger.setAbort(reason, finalImagesReady);
            if (callback != null) {
                callback.onAbort(reason);
            }
            running = false;
        }

        public final void recordFrameResult(ProcessedFrame image, FrameResult result) {
            logger.recordFrame(image, result, finalImagesReady);
        }

        /**
         * Appends {c: frame id, m: cost ms} to performanceLog; frame 42 costing 35 ms gives
         * {"c":42,"m":35}.
         */
        public void recordFrameCost(FrameResult result) {
            try {
                synchronized (statsLock) {
                    JSONObject entry = new JSONObject();
                    JsonUtil.put(entry, "c", result.frameId);
                    JsonUtil.put(entry, "m", result.costMs);
                    performanceLog.put(entry);
                    costStats.add(result.costMs);
                    frameCostStats.add(result.frameId);
                }
            } catch (Exception e) {
                handleError(e);
            }
        }

        /**
         * Maps face stages to detector stages. Any other stage, such as FINAL, leaves
         * detectorStage unchanged.
         */
        public final void setDetectorStageFor(FaceStage stage) {
            switch (stage) {
                case DISTANT_FACE_CALIBRATE:
                    setDetectorStage(DetectorStage.distant_celebration);
                    break;
                case DISTANT_FACE_CAPTURE:
                    setDetectorStage(DetectorStage.distant_capture);
                    break;
                case NEAR_FACE_CALIBRATE:
                    setDetectorStage(DetectorStage.near_celebration);
                    break;
                case NEAR_FACE_CAPTURE:
                    setDetectorStage(DetectorStage.near_capture);
                    break;
                case BLINK_DETECTION:
                    setDetectorStage(DetectorStage.blink_detection);
                    break;
                default:
                    return;
            }
        }

        /**
         * Runs the native model on the frame with the current action and times only the native
         * call. The parsed quality is stored back on the frame. If NativeBridge returns non-empty
         * preview data, it is passed to the camera session as a preview frame.
         */
        public final FrameResult processFrame(ProcessedFrame image) {
            long begin = System.currentTimeMillis();
            String response = Settings.detectFace(nativeHandle, image.faceData, image.width, image.height, state.action);
            FrameResult result = new FrameResult();
            result.costMs = (int) (System.currentTimeMillis() - begin);
            result.parse(response);
            result.frameId = image.frameId;
            image.quality = result.quality;
            byte[] previewData = NativeBridge.convertPreviewData(image.frame.getYuvData(), System.currentTimeMillis());
            if (previewData != null && previewData.length > 0 && cameraSession != null) {
                logEvent("wt_st");
                cameraSession.onPreviewFrame(previewData, cameraSession.getCamera());
            }
            return result;
        }

        public final void onStageReset(Object reason) {
        }

        /**
         * Tracks stage changes and keeps the best frames. Summaries for leaving a stage compare
         * against currentStage before it is updated below: distant capture to near calibrate, near
         * capture to FINAL or blink, blink to FINAL. Next, a rollback resets everything, and a
         * calibrate stage clears its held frame. Failing those, the blink, distant and near best
         * frames are updated.
         */
        public final void handleStageTransition(final ProcessedFrame image, final FrameResult result) {
            FaceStage stage = result.stage;
            if (currentStage == FaceStage.DISTANT_FACE_CAPTURE.ordinal()
                    && stage == FaceStage.NEAR_FACE_CALIBRATE) {
                reportDistantSummary();
                if (Settings.isFeatureEnabled(Feature.COLLECT_PREVIEW_IMAGE)) {
                    NativeBridge.markDistantPreview(encodeBitmap());
                }
            } else if (currentStage == FaceStage.NEAR_FACE_CAPTURE.ordinal()
                    && (stage == FaceStage.FINAL
                    || stage == FaceStage.BLINK_DETECTION)) {
                reportNearSummary();
                if (Settings.isFeatureEnabled(Feature.COLLECT_PREVIEW_IMAGE)) {
                    NativeBridge.markNearPreview(encodeBitmap());
                }
            } else if (currentStage == FaceStage.BLINK_DETECTION.ordinal()
                    && stage == FaceStage.FINAL) {
                reportForcedBlink();
            }
            // A null stage leaves currentStage and detectorStage unchanged, but the camera session
            // still receives the null.
            if (stage != null) {
                setDetectorStageFor(stage);
                Tracker.getInstance().trackStage(stage.name(), sessionParams);
                currentStage = result.stage.ordinal();
            }
            if (cameraSession != null) {
                cameraSession.onStageChanged(stage);
            }
            if (stage == FaceStage.NEAR_FACE_CALIBRATE) {
                reachedNear = true;
            }
            // Reaching distant calibration after near calibration counts as a rollback. The metric
            // name is roll_back_ plus the lowercased result code.
            if (reachedNear && stage == FaceStage.DISTANT_FACE_CALIBRATE) {
                postMetricsEventObject(new EventProvider() {
                    @Override
                    public MetricEvent provide() {
                        return new MetricEvent.Builder("roll_back_" + result.resultCode.name().toLowerCase())
                                .put("r", result.rect)
                                .build();
                    }
                });
                resetAll("ROLL_BACK_" + result.resultCode);
                logger.setRollback(result.resultCode);
                return;
            }
            // Back in distant calibration with a distant frame held, both stages are cleared.
            if (stage == FaceStage.DISTANT_FACE_CALIBRATE
                    && distantFrame != null) {
                distantClearCount++;
                postMetricsEventObject(new EventProvider() {
                    @Override
                    public MetricEvent provide() {
                        return new MetricEvent.Builder("distant_image_clear")
                                .put("times", distantClearCount).put("r", result.rect).build();
                    }
                });
                resetAll(result.resultCode);
                return;
            }
            // Near calibration with a near frame held clears only the near stage.
            if (stage == FaceStage.NEAR_FACE_CALIBRATE
                    && nearFrame != null) {
                nearClearCount++;
                postMetricsEventObject(new EventProvider() {
                    @Override
                    public MetricEvent provide() {
                        return new MetricEvent.Builder("near_image_clear")
                                .put("times", nearClearCount).put("r", result.rect).build();
                    }
                });
                resetNearOnStage(result.resultCode);
                return;
            }
            // Blink frames update only for trackable results in the two capture stages or in blink
            // detection, and only when blink updates are enabled. A higher positive blinkValue
            // replaces the frame; the eye-closed stage is tracked only outside blink detection. A
            // value of 0 or less posts a skip metric.
            if (result.trackable) {
                if ((result.stage == FaceStage.NEAR_FACE_CAPTURE
                        || result.stage == FaceStage.DISTANT_FACE_CAPTURE
                        || result.stage == FaceStage.BLINK_DETECTION)
                        && Settings.isBlinkUpdateEnabled()) {
                    if (result.blinkValue > 0.0) {
                        if (result.blinkValue > blinkScore) {
                            final double oldScore = blinkScore;
                            postMetricsEventObject(new EventProvider() {
                                @Override
                                public MetricEvent provide() {
                                    return new MetricEvent.Builder("blink_image_update")
                                            .put("oldValue", oldScore).put("newValue", result.blinkValue)
                                            .put("isForceEyeClosed", FaceStage.BLINK_DETECTION == result.stage)
                                            .put("r", result.rect)
                                            .build();
                                }
                            });
                            if (result.stage == FaceStage.BLINK_DETECTION) blinkCount++;
                            blinkScore = result.blinkValue;
                            blinkFrame = image;
                            sendStageWithValue(StageEvent.EYE_CLOSED_FACE_CAPTURED_CHANGED, result.blinkValue);
                            logger.putValue("eye_closed_captured_stage", stage);
                            if (result.stage != FaceStage.BLINK_DETECTION) {
                                Tracker.getInstance().trackStage(EventType.SILENCE_EYE_CLOSED_FACE_CAPTURE.name(), sessionParams);
                            }
                        }
                    } else {
                        postMetricsEventObject(new EventProvider() {
                            @Override
                            public MetricEvent provide() {
                                return new MetricEvent.Builder("blink_image_update_skip")
                                        .put("oldValue", blinkScore)
                                        .put("times", distantCaptureCount)
                                        .put("newValue", result.blinkValue).put("r", result.rect).build();
                            }
                        });
                    }
                }
            }
            // A positive score above the best so far replaces distantFrame and updates the native
            // buffer. With a best of 0.6, a new 0.8 replaces it and a new 0.5 is ignored without a
            // metric; 0 or below posts a skip metric. The method returns here either way, so no
            // debug info is shown for this stage.
            if (result.stage == FaceStage.DISTANT_FACE_CAPTURE) {
                FaceQuality quality = result.quality;
                if (quality == null) {
                    return;
                }
                final float score = quality.score;
                if (score > 0.0F) {
                    if (distantFrame == null) {
                        logger.setFirstCaptureStage(result.stage);
                    }
                    if (score > distantScore) {
                        distantCaptureCount++;
                        final double oldScore = distantScore;
                        postMetricsEventObject(new EventProvider() {
                            @Override
                            public MetricEvent provide() {
                                return new MetricEvent.Builder("distant_image_update")
                                        .put("oldValue", oldScore)
                                        .put("times", distantCaptureCount)
                                        .put("newValue", score)
                                        .put("r", result.rect)
                                        .build();
                            }
                        });
                        distantScore = score;
                        distantFrame = image;
                        NativeBridge.updateDistantBuffer(distantFrame.captureData);
                        sendStageWithValue(StageEvent.DISTANT_FACE_CAPTURED_CHANGED, score);
                    }
                } else {
                    postMetricsEventObject(new EventProvider() {
                        @Override
                        public MetricEvent provide() {
                            return new MetricEvent.Builder("distant_image_update_skip")
                                    .put("oldValue", distantScore)
                                    .put("times", distantCaptureCount)
                                    .put("newValue", score)
                                    .put("r", result.rect)
                                    .build();
                        }
                    });
                }
                return;
            }
            // A new near frame needs a score above both nearScore and zero; other scores are
            // ignored. The method returns without showing debug info.
            if (result.stage == FaceStage.NEAR_FACE_CAPTURE) {
                FaceQuality quality = result.quality;
                if (quality == null) {
                    return;
                }
                final float score = quality.score;
                if (score > nearScore) {
                    if (score > 0.0F) {
                        nearCaptureCount++;
                        final double oldScore = nearScore;
                        postMetricsEventObject(new EventProvider() {
                            @Override
                            public MetricEvent provide() {
                                return new MetricEvent.Builder("near_image_update")
                                        .put("oldValue", oldScore)
                                        .put("times", nearCaptureCount)
                                        .put("newValue", score)
                                        .put("r", result.rect)
                                        .build();
                            }
                        });
                        if (nearFrame == null) {
                            logger.setFirstCaptureStage(result.stage);
                        }
                        nearScore = score;//存储质量分数
                        nearFrame = image;//保存当前检测线程的图片
                        //最佳照片更新
                        NativeBridge.updateNearBuffer(nearFrame.captureData);
                        sendStageWithValue(StageEvent.NEAR_FACE_CAPTURED_CHANGED, score);
                    } else {
                        postMetricsEventObject(new EventProvider() {
                            @Override
                            public MetricEvent provide() {
                                return new MetricEvent.Builder("near_image_update_skip")
                                        .put("oldValue", nearScore)
                                        .put("times", nearCaptureCount)
                                        .put("newValue", score)
                                        .put("r", result.rect)
                                        .build();
                            }
                        });
                    }
                }
                return;
            }
            // Debug info is shown only for stages that get this far, that is, not the two capture
            // stages.
            if (cameraSession != null) {
                String faceInfo = NativeBridge.getDebugInfo(nativeHandle);
                cameraSession.showDebugInfo(faceInfo);
            }
        }

        /**
         * Scales and JPEG-compresses the camera session's bitmap using the native size and quality
         * settings, and returns null when there is no bitmap. cameraSession must be non-null here.
         */
        public final byte[] encodeBitmap() {
            Bitmap bitmap = cameraSession.getBitmap();
            if (bitmap != null) {
                return ImageUtil.compress(ImageUtil.scale(bitmap, NativeBridge.getPreviewImageSize()),
                        Bitmap.CompressFormat.JPEG, NativeBridge.getPreviewImageQuality());
            }
            return null;
        }

        /**
         * Reports blink-stage completion with the number of blink frame updates, timed from the
         * BLINK_DETECTION stage start.
         */
        public final void reportForcedBlink() {
            postMetricsEvent(new EventProvider() {
                @Override
                public AnalyticsEvent provide() {
                    AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder(EventType.FORCE_EYE_CLOSED_FACE_CAPTURE_FINISH);
                    builder.setSuccess(true);
                    builder.put("face_captured_times", blinkCount);
                    Long stageStart = Tracker.getInstance().getStageTime(FaceStage.BLINK_DETECTION.name(), sessionParams);
                    if (stageStart != null) {
                        builder.setCost((int) (System.currentTimeMillis() - stageStart));
                    }
                    return builder.build();
                }
            });
        }

        /**
         * DONE ends the loop. Any other state starts the next stage and restarts its timeout.
         */
        public final void finishStage() {
            logger.recordFrameCount();
            logger.setState(state);
            if (state == DetectionState.DONE) {
                logger.finishFinal();
                running = false;
            } else {
                markStart();
            }
        }

        /**
         * Posts the native session logs as one metric after the loop.
         */
        public final void reportSessionLog() {
            postMetricsEventObject(new EventProvider() {
                @Override
                public MetricEvent provide() {
                    return new MetricEvent.Builder("session_log").put("logs", NativeBridge.getSessionLogs()).build();
                }
            });
        }

        /**
         * Hands the kept frames to NativeBridge and ends the session. distantFrame and nearFrame
         * must be non-null; if one is null, the method throws before finalImagesReady is set, and
         * the run loop reports it and retries on the next FINAL frame. blinkFrame is optional.
         */
        public final void buildFinalImages() {
            setDetectorStage(DetectorStage.build_final_images_start);
            byte[][] finalImages = distantFrame.getFinalImages();
            // The three final images are passed in array order 0, 2, 1.
            NativeBridge.saveFinalImages(finalImages[0], finalImages[2], finalImages[1]);

            NativeBridge.saveDistantOriginal(distantFrame.getImage(ImageType.FAR_ORIGINAL_SIZE));
            NativeBridge.saveNearImage(nearFrame.getImage(ImageType.NEAR));
            if (blinkFrame != null) {
                NativeBridge.saveBlinkImage(blinkFrame.getImage(ImageType.BLINK));
            }
            finalImagesReady = true;

            if (callback != null) {
                callback.onFinalImagesReady();
            }
            setDetectorStage(DetectorStage.build_final_images_finish);
            logger.markFinalImages();
            postEventType(EventType.DETECTION_SUCCESS);
            notifyStageOnly(StageEvent.PREPARE_FINISHED);
            if (!isFinalizeEnabled()) {
                logger.setState(state);
                markStart();
                return;
            }
            if (Settings.isFeatureEnabled(Feature.RPT_FRAME)) {
                try {
                    Pair<Integer, Integer> size = metricsRecorder.getFrameCounts();
                    logger.setRptCounts(size.first, size.second);
                } catch (Throwable error) {
                    handleError(error);
                }
            }
            // running is cleared before onActionDone, so the loop stops after this frame whatever
            // state the callback returns.
            logger.finishFinal();
            running = false;
            if (callback != null) {
                state = callback.onActionDone(new FaceFeedback(DetectionResultCode.OK));
            }
        }
    }

    /**
     * Pool task that takes raw camera frames, preprocesses them and feeds the face queue. Several
     * run at once and share only the queues, the atomic counters, costMonitor and the logger;
     * imageAvg is local to each one.
     */
    public class PreprocessWorker extends Thread {

        public PreprocessWorker() {
            super("preprocess_camera_image");
        }

        @Override
        public void run() {
            super.run();
            try {
                // The camera config is read once per worker. Audit images are made only while the
                // detection worker is in near calibration.
                CameraConfig config = Config.cameraConfig;
                boolean isAuditEnabled = config != null && config.isAuditEnabled();
                RunningAverage imageAvg = new RunningAverage();

                while (running) {
                    if (frameQueue != null) {
                        // frameQueue is read again on each pass because release can set it to
                        // null. The 30 ms wait keeps the running check responsive.
                        final CameraFrame rawFrame = frameQueue.poll(30L, TimeUnit.MILLISECONDS);
                        if (rawFrame == null) {
                            preprocessWaitCounter.incrementAndGet();
                            continue;
                        }
                        final long begin = System.currentTimeMillis();
                        final ProcessedFrame image = new ProcessedFrame(rawFrame);
                        image.preprocess();

                        // Frames with no face data after preprocessing are dropped without being
                        // counted.
                        if (image.faceData == null) continue;
                        final int cost = (int) (System.currentTimeMillis() - begin);
                        imageAvg.add(cost);
                        costMonitor.addCompressCost(cost);
                        if (isAuditEnabled
                                && detectionWorker != null
                                && detectionWorker.currentStage ==
                                FaceStage.NEAR_FACE_CALIBRATE.ordinal()) {
                            image.auditImage = image.getImage(ImageType.AUDIT);
                        }
                        int preprocessCount = preprocessFrameCounter.incrementAndGet();

                        logger.setPreprocessIndex(preprocessCount);
                        logger.recordPreprocessFrame(image.frameId, preprocessCount);

                        if (Settings.isFeatureEnabled(Feature.RPT_FRAME)) {
                            // With RPT_FRAME on, the raw frame is also kept in metricsRecorder for
                            // the frame metrics.
                            metricsRecorder.addFrame(rawFrame);
                        }
                        // When the face queue is full, the oldest frame is dropped and counted,
                        // which keeps the detection worker on recent frames.
                        if (faceQueue != null) {
                            if (faceQueue.size() == Settings.getFaceQueueCapacity()) {
                                discardPreprocessCounter.incrementAndGet();
                                faceQueue.poll();//丢弃
                            }
                            faceQueue.offer(image);
                        }
                    }
                }
            } catch (Throwable e) {
                handleError(e);
            }
        }
    }
}
