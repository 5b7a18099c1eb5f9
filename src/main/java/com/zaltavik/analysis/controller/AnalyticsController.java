/*
 * Runs the analytics layer as a process-wide singleton: init stores the keys, opens a per-device
 * event database queue and starts a background handler thread. refreshValues then runs on that
 * thread and merges stored preferences (customer id, user id, privacy flag, session time, event
 * config) into the shared AnalyticsConfig. Events become database orders. Events that arrive
 * before initialization wait in a bounded buffer until refreshValues replays them. The class also
 * serves as callback for the session manager and the database queue: it throttles send scheduling
 * on inserts and answers network and user-readiness checks. User-id listeners wait in a list until
 * setUserId or a failure message answers them, and the user-data setters forward to a lazily
 * created UserDataLayer.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.db.SessionCallback;
import com.zaltavik.analysis.db.SessionManager;
import com.zaltavik.analysis.db.send.SessionManagerImpl;
import com.zaltavik.analysis.basicdata.UserDataLayer;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.event.EventConverter;
import com.zaltavik.analysis.event.PendingEvent;
import com.zaltavik.analysis.component.monitor.ComponentManager;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkCallback;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.uff3f.db.DispatchCallback;
import com.zaltavik.analysis.uff3f.queue.DbQueue;
import com.zaltavik.analysis.uff3f.queue.DbWriteQueue;
import com.zaltavik.analysis.storage.order.DbOrder;
import com.zaltavik.analysis.storage.order.EventBuilder;
import com.zaltavik.analysis.storage.order.EventData;
import com.zaltavik.analysis.storage.order.OrderType;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.JsonConverter;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分析数据控制，初始化，控制数据处理
 *
 */

public class AnalyticsController implements SessionCallback, DispatchCallback {

    private Context mContext ;
    /**
     * Created lazily by getInstance, and every call in this class that reaches the config goes
     * through this one instance.
     */
    private static AnalyticsController instance ;
    /**
     * Assigned here and never reassigned in this class, so getConfig returns a non-null value.
     */
    private AnalyticsConfig config = new AnalyticsConfig();
    private DbQueue dbQueue = new DbWriteQueue();
    private SessionManager sessionManager = new SessionManagerImpl();
    /**
     * Handler on the analysis_controller thread started by initCore; it stays null until the first
     * init attempt.
     */
    private Handler mHandler ;
    private SdkCallback sdkCallback ;
    /**
     * Customer id given by setCustomerId, possibly before init; refreshValues merges it with the
     * stored value.
     */
    private String customerId ;
    /**
     * Set only after the database queue has been opened and registered; it gates enqueueEvent and
     * needsRefresh.
     */
    private boolean initialized ;

    /**
     * One-way flag: once it is true, refreshValues persists it, and nothing in this class sets it
     * back to false.
     */
    private boolean disableAccessPrivacy ;
    private List<GetUerIdListener> userIdListeners = new CopyOnWriteArrayList<>() ;
    private UserDataLayer userDataLayer ;
    private AFConversionDataResultListener conversionListener ;
    /**
     * Time of the last scheduleSend triggered by onDataInserted, used to throttle later calls.
     */
    private long lastSessionCheckTime;

    /**
     * Trimming starts only once the buffer holds more than this many events.
     */
    private static final int MAX_PENDING_EVENTS = 512 ;

    /**
     * Events received before initialization, kept in arrival order until refreshValues replays
     * them.
     */
    private Vector<PendingEvent> pendingEvents = new Vector<>(10) ;

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static AnalyticsController getInstance(){
    	if (instance == null){
    		synchronized (AnalyticsController.class){
    			if (instance == null) instance = new AnalyticsController();
    		}
    	}
    	return instance ;
    }

    public boolean isInitialized(){
        return this.initialized ;
    }

    /**
     * Keeps the application context, starts the handler thread once and initializes PrefsStore if
     * needed. Any error here is swallowed, so init goes on and may fail at a later step instead.
     */
    private void initCore(Context context){
        try {
            mContext = context.getApplicationContext();
            // A retry after a failed init keeps the thread the first call started.
            if (mHandler == null) {
                HandlerThread handlerThread = new HandlerThread("analysis_controller");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }

            sessionManager.setSessionCallback(this);

            if (!PrefsStore.isInitialized()) {
                PrefsStore.init(mContext);
            }
        } catch (Throwable t){
        }
    }

    public AnalyticsConfig getConfig() {
        return config;
    }

    /**
     * A call after a successful init returns at once. If any step throws, initialized goes back to
     * false so that a later call can try again.
     */
    public void init(Context context, String appId, String key, boolean isDebug, final SdkCallback callback){
        if (this.isInitialized()) return ;
        try {
            initCore(context);
            this.sdkCallback = callback ;

            ALYSDKConstant.isDebugMode = isDebug;
            ALYSDKConstant.syncLogFlags();
            config.appKey = key;
            config.appId = appId ;
            // One database file per device uid, built from a fixed prefix and the uid.
            String dbName = ApiNames.DB_PATH_PREFIX + DeviceExtras.getDeviceUid(mContext) + ".db";
            dbQueue.init(mContext, dbName, 4);

            // Registers this object for the table, so onDataInserted and the other
            // DispatchCallback methods are called for it.
            dbQueue.registerCallback(ApiNames.TABLE_NAME, this);

            this.initialized = true ;
            // Delay 0 still queues onto the background thread; initialized is set before the post,
            // so refreshValues sees it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshValues(sdkCallback) ;
                    }catch (Throwable t){}
                }
            }, 0);
        }catch (Throwable e){
            this.initialized = false ;
        }
    }

    /**
     * Sets isDebugEnabled according to whether a marker file exists in the external data
     * directory. If the path is empty or the directory is missing, the flag keeps its current
     * value.
     */
    private void checkDataDir(){
        try {
            String dataDirPath = ALYSDCardUtil.getExternalSDPath(mContext);
            LogUtil.debug("xxx ==> dataDir: " + dataDirPath);
            if (!TextUtils.isEmpty(dataDirPath)){
                File fileDir = new File(dataDirPath);
                if (fileDir.exists()){
                    File checkFile = new File(fileDir, ApiNames.EXISTS_CHECK_FILE);
                    ALYSDKConstant.isDebugEnabled = checkFile.exists() ;
                    LogUtil.debug("xxx ==> dataDir exist: " + ALYSDKConstant.isDebugEnabled);
                }else {
                    LogUtil.debug("xxx ==> dataDir path not exist ");
                }
            }
        }catch (Throwable t){
            LogUtil.debug("xxx ==> dataDir Path has error" + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread after init, and the order of steps matters. Send states are reset
     * before scheduleSend, UserDataLayer exists before refresh and load, and buffered events are
     * replayed last, once the config is filled.
     */
    private void refreshValues(SdkCallback callback){

        // An invalid ApiNames set is only logged; the refresh still carries on.
        if (!ApiNames.isValid()){
            LogUtil.debug("freshValues failed, exist empty values.");
        }

        checkDataDir();

        resetSendState();

        if (!ComponentManager.getInstance().isReady()){
            ComponentManager.getInstance().init(mContext);
        }

        // A flag set in memory before init is written to storage. Otherwise the stored value is
        // read, and only 1 means disabled.
        if (!disableAccessPrivacy){
            int disablePrivacy = PrefsStore.getInt(ApiNames.KEY_DISABLE_PRIVACY) ;
            disableAccessPrivacy = (disablePrivacy == 1) ;
        }else {
            PrefsStore.putInt(ApiNames.KEY_DISABLE_PRIVACY, 1);
        }

        config.disablePrivacy = disableAccessPrivacy ;
        // The stored id wins unless an in-memory id is set and differs. Stored "a" with none in
        // memory gives "a". Stored "a" with "b" in memory stores and uses "b". Nothing stored with
        // "b" in memory stores "b". Both empty leaves the id empty.
        String lastCustomerId = PrefsStore.getString(ApiNames.KEY_CUSTOMER_ID) ;
        if (!TextUtils.isEmpty(lastCustomerId)) {
            if (TextUtils.isEmpty(customerId) || lastCustomerId.equals(customerId)){
                customerId = lastCustomerId ;
            }else {
                lastCustomerId = customerId ;
                PrefsStore.putString(ApiNames.KEY_CUSTOMER_ID, lastCustomerId);
            }
        }else {
            if (!TextUtils.isEmpty(customerId)){
                lastCustomerId = customerId ;
                PrefsStore.putString(ApiNames.KEY_CUSTOMER_ID, lastCustomerId);
            }
        }
        config.customerId = lastCustomerId ;
        if (ALYSDKConstant.isDebugEnabled){
            LogUtil.debug("===> xxx customerid: " + lastCustomerId);
            LogUtil.debug("===> xxx customerid: " + lastCustomerId);
            LogUtil.debug("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
            LogUtil.debug("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
        }

        config.userId = PrefsStore.getString(ApiNames.KEY_USER_ID);
        config.deviceId = DeviceExtras.getDeviceId(mContext) ;
        config.lastSessionTime = PrefsStore.getLong(ApiNames.KEY_LAST_SESSION_TIME);

        // A non-empty stored value is replaced with "_CI"; an empty one is left as it is.
        String lastCI = PrefsStore.getString(ApiNames.KEY_LAST_CI);
        if (!TextUtils.isEmpty(lastCI)) PrefsStore.putString(ApiNames.KEY_LAST_CI, "_CI");

        sessionManager.scheduleSend() ;

        // Reuses a layer that the setters may have created before init, so listeners registered
        // early are kept.
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        // A refresh is requested only when no user id is stored yet.
        if (TextUtils.isEmpty(config.userId)){
            userDataLayer.refresh();
        }

        // Reloads the config that an earlier parseAndSaveConfig saved; parsing it writes the same
        // text back to the same file.
        File dir = mContext.getFilesDir();
        if (dir.exists()){
            File configFile = new File(dir, ApiNames.USER_FILE_PREFIX + "_" + DeviceExtras.getDeviceUid(mContext) + ".txt") ;
            String json = DeviceExtras.readFile(configFile) ;
            if (!TextUtils.isEmpty(json)){
                parseAndSaveConfig(json);
            }
        }
        userDataLayer.load();


        // The init callback and notifyInited run only in the main process. needsRefresh also
        // records the first session time when none was stored.
        if (DeviceExtras.isMainProcess(mContext)){

            if (callback != null) {
                callback.doBackgroundOnInting(PrefsStore.getString(ApiNames.KEY_PROMOTION_DATA), config.userId);
            }

            if (needsRefresh()){
                SdkRegistry.notifyInited();
            }
        }

        // Copies the buffer and clears it first. Because initialized is now true, each
        // enqueueEvent goes straight to the database queue, oldest event first.
        if (pendingEvents.size() > 0) {
            try {
                Vector<PendingEvent> replay = new Vector<>(pendingEvents) ;
                pendingEvents.clear();
                for (int i = replay.size() ; i > 0 ; i--){
                    PendingEvent event = replay.remove(0);
                    enqueueEvent(event);
                }
            } catch (Exception e){
            }
        }

    }

    /**
     * 客户自定义id
     */
    public void setCustomerId(String customID) {
        // An empty id is kept in memory but not persisted. A changed non-empty id is stored,
        // copied into the config and triggers a user-data refresh; an unchanged one does nothing
        // more.
        this.customerId = customID ;
        if (AnalyticsController.getInstance().getConfig() == null) return;
        if (!TextUtils.isEmpty(customerId)){
            String lastCustomerId = AnalyticsController.getInstance().getConfig().customerId ;
            if (TextUtils.isEmpty(lastCustomerId) || !lastCustomerId.equals(customerId)){
                lastCustomerId = customerId ;
                PrefsStore.putString(ApiNames.KEY_CUSTOMER_ID, lastCustomerId);
                AnalyticsController.getInstance().getConfig().customerId = lastCustomerId ;

                if (userDataLayer != null){
                    userDataLayer.refresh() ;
                }
            }
        }
    }

    /**
     * Prefers the config value, which refreshValues and setCustomerId keep in line with storage,
     * and falls back to the in-memory id before either has run.
     */
    public String getCustomerId(){
       if (getInstance().getConfig() == null) return customerId ;
       String configCustomerId = getInstance().getConfig().customerId ;
       if (TextUtils.isEmpty(configCustomerId)) return customerId ;
       return configCustomerId ;
    }

    /**
     * Records the opt-out in memory, in storage and in the config; this class offers no call that
     * re-enables it.
     */
    public void disableAccessPrivacyInformation(){
        disableAccessPrivacy = true ;
        if (AnalyticsController.getInstance().getConfig() == null) return ;
        PrefsStore.putInt(ApiNames.KEY_DISABLE_PRIVACY, 1);
        AnalyticsController.getInstance().getConfig().disablePrivacy = true ;
    }

    /**
     * Returns true when privacy access is disabled, by either the in-memory flag or the stored
     * value 1.
     */
    public boolean getAccessPrivacyInformation(){
        return disableAccessPrivacy || PrefsStore.getInt(ApiNames.KEY_DISABLE_PRIVACY) == 1;
    }

    /**
     * Returns true only when initialized and either no session time is known, in which case the
     * current time is saved first, or the interval below has passed. The time is not updated in
     * the second case.
     */
    public boolean needsRefresh(){
        if (config != null && initialized){
            if (config.lastSessionTime == 0){
                saveSessionTime();
                return true ;
            }
            // 21,595,000 ms is 5 h 59 min 55 s. Example: a last session at hour 0 checked at hour
            // 6 gives 21,600,000 > 21,595,000, so the result is true.
            long refreshInterval = 21595000L ;
            long now = System.currentTimeMillis() ;
            return (now - config.lastSessionTime) > refreshInterval ;
        }
        return false ;
    }

    /**
     * Persists the current time so that needsRefresh measures from this moment even after a
     * restart.
     */
    public void saveSessionTime(){
        if (config != null) {
            PrefsStore.putLong(ApiNames.KEY_LAST_SESSION_TIME, System.currentTimeMillis());
            config.lastSessionTime = System.currentTimeMillis();
        }
    }

    /**
     * Removing a listener that was never added changes nothing, but UserDataLayer.notifyListeners
     * still runs whenever the layer exists.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener){
        if (listener == null) return ;
        if (userIdListeners.size() > 0){
            synchronized (userIdListeners){
                if (userIdListeners.contains(listener)){
                    userIdListeners.remove(listener);
                }
            }
        }
        if (userDataLayer != null) userDataLayer.notifyListeners(); 
    }

    /**
     * A known id, from the config or from storage, answers the listener at once, and the listener
     * is not kept. Otherwise it is added once to this list and to UserDataLayer, where it waits
     * for setUserId or a failure.
     */
    public void registGetUserIdListener(GetUerIdListener listener){
        if (listener == null) return ;
        if (!TextUtils.isEmpty(config.userId)) {
            listener.onSuccess(config.userId);
        }else {
            String storedUserId = PrefsStore.getString(ApiNames.KEY_USER_ID) ;
            if (!TextUtils.isEmpty(storedUserId)){
                listener.onSuccess(storedUserId);
            }else {
                synchronized (userIdListeners){
                    if (!userIdListeners.contains(listener)){
                        userIdListeners.add(listener);
                    }
                }
                if (userDataLayer != null) userDataLayer.addUserIdListener(listener);
                // An id set after the check above found none is delivered here.
                if (!TextUtils.isEmpty(config.userId)) notifyUserIdListeners("");
            }
        }
    }

    /**
     * Empty ids are ignored. A new or changed id is stored, tells the session manager the user is
     * ready and answers the waiting listeners; the same id skips that part.
     */
    public void setUserId(String userId) {

        if (TextUtils.isEmpty(userId)) return ;

        if (TextUtils.isEmpty(config.userId) || !config.userId.equals(userId)){
            config.userId = userId ;
            PrefsStore.putString(ApiNames.KEY_USER_ID, config.userId);

            if (!TextUtils.isEmpty(config.userId)){
                sessionManager.onUserReady();

                notifyUserIdListeners("");
            }

        }

        // This check runs whether or not the id changed, so each call in the promotion case
        // schedules doSomethingAfterInit one second later on the handler thread.
        if (sdkCallback != null && (sdkCallback.isApkPromotion() ||
                !TextUtils.isEmpty(PrefsStore.getString(ApiNames.KEY_PROMOTION_DATA)))) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sdkCallback != null) sdkCallback.doSomethingAfterInit();
                }
            }, 1000);
        }

    }

    /**
     * A non-empty failure message goes to every waiting listener's onFail; an empty one does
     * nothing.
     */
    public void setUserIdIfValid(String failure) {
        if (TextUtils.isEmpty(failure)) return ;

        notifyUserIdListeners(failure);
    }

    // a non-empty message reports failure to the waiting listeners, an empty one delivers the stored user id;
    // each listener is taken out before it is answered, so two calls at once never answer it twice
    private void notifyUserIdListeners(String failure) {
        // Each loop iterates a copy-on-write snapshot, so removing inside it does not disturb the
        // iteration. With an empty message and no user id yet, the listeners keep waiting.
        if (userIdListeners.size() <= 0) return ;

        if (!TextUtils.isEmpty(failure)) {

            for (GetUerIdListener listener : userIdListeners) {
                if (userIdListeners.remove(listener)) listener.onFail(failure);
            }
            return ;

        } else if (!TextUtils.isEmpty(config.userId)) {

            for (GetUerIdListener listener : userIdListeners) {
                if (userIdListeners.remove(listener)) listener.onSuccess(config.userId);
            }
        }
    }

    /**
     * Accepts 1 to 128 characters, each printable ASCII from 32 (space) to 126. For example
     * "level_up" passes, while a 129-character name or one containing a tab or an accented letter
     * fails.
     */
    private boolean isValidKey(String key){
        if (TextUtils.isEmpty(key)) return false ;
        int length = key.length() ;
        if (length > 128){
            if (ALYSDKConstant.isDebugEnabled) LogUtil.debug("the key's length: " + length);
            return false ;
        }
        for (char c : key.toCharArray()){
            if (c < 32 || c >= 127){
                if (ALYSDKConstant.isDebugEnabled) LogUtil.debug("the key invalid char: " + c);
                return false;
            }
        }

        return true ;
    }

    /**
     * An invalid name is always disabled. With no config, no events map, no entry for the name or
     * an entry that is not a JSONObject, the event is enabled. A JSONObject entry is enabled only
     * when its enable field reads "1", so a missing field, which optString returns as empty,
     * disables the event.
     */
    public boolean isEventEnabled(String event){

        if (!isValidKey(event)) return false ;

        if (config != null && config.eventConfig != null){
            Object events = config.eventConfig.get(ApiNames.CONFIG_KEY_EVENTS);
            if (events != null && (events instanceof Map)){
                Map<String, JSONObject> eventMap = (Map)events ;
                if (eventMap.containsKey(event)){
                    Object conf = eventMap.get(event) ;
                    if (conf instanceof JSONObject){
                        JSONObject jsonObject = (JSONObject)conf ;
                        String enable = jsonObject.optString(ApiNames.EVENT_FIELD_ENABLED);
                        if (enable != null) return enable.equals("1") ;
                    }

                }
            }
        }

        return true ;
    }

    /**
     * Saves the raw text to the per-device file before parsing, so text that fails to parse is
     * still written and is reloaded by the next refreshValues; the previous event config then
     * stays in place. Empty text and the literal "null" are skipped.
     */
    public void parseAndSaveConfig(String json){
        if (TextUtils.isEmpty(json) || "null".equals(json)) return ;
        try {

            File dir = mContext.getFilesDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File configFile = new File(dir, ApiNames.USER_FILE_PREFIX + "_" + DeviceExtras.getDeviceUid(mContext) + ".txt") ;
            DeviceExtras.writeFile(json, configFile);

            JSONObject jsonObject = new JSONObject(json) ;
            String value = jsonObject.optString(ApiNames.JSON_KEY_TYPE_CONFIG);
            String events = jsonObject.optString(ApiNames.JSON_KEY_EVENTS);

            if (config.eventConfig == null) {
                config.eventConfig = new ConcurrentHashMap<>();
            }
            // The map is built before the lock is taken, so readers wait only for the clear and
            // the two puts.
            Map<String, JSONObject> eventMap = parseJsonMap(events);
            synchronized (config.eventConfig) {
                config.eventConfig.clear();
                config.eventConfig.put(ApiNames.CONFIG_KEY_VERSION, value);
                config.eventConfig.put(ApiNames.CONFIG_KEY_EVENTS, eventMap);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each value is turned back into text and parsed as an object. Values that are not objects,
     * such as numbers or arrays, are skipped one at a time, and text that is not a JSON object at
     * all yields an empty map.
     */
    private Map<String, JSONObject> parseJsonMap(String json){
        Map<String, JSONObject> map = new ConcurrentHashMap<>() ;
        if (TextUtils.isEmpty(json)) return map ;
        try {
            JSONObject jsonObject = new JSONObject(json) ;
            Iterator<String> keys = jsonObject.keys() ;
            while (keys.hasNext()){
                String key = keys.next() ;
                String value = jsonObject.get(key).toString() ;
                try {
                    JSONObject object = new JSONObject(value) ;
                    map.put(key, object) ;
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return map ;
    }

    public Context getContext(){
        return mContext ;
    }

    public Handler getHandler(){
        return mHandler ;
    }

    /**
     * Sets sendState to '1' and failtime to 0 on every row where either one differs, queued as a
     * database order like any other write.
     */
    private void resetSendState(){
        String sql = "UPDATE " + ApiNames.TABLE_NAME + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        DbOrder order = EventBuilder.buildSqlOrder(sql, OrderType.ALYDBOrderTypeResetSendState) ;
        enqueueOrder(order);
    }

    /**
     * Null orders are dropped.
     */
    public void enqueueOrder(DbOrder order){
        if (order != null && dbQueue != null) dbQueue.addOrder(order);
    }

    /**
     * Before initialization, events go to pendingEvents. Once it holds more than 512, the loop
     * removes the 7 oldest (index runs from 1 to 7 while below 8) before adding. Example: with 513
     * buffered, the next event leaves 507.
     */
    public void enqueueEvent(PendingEvent event){
        if (event != null && dbQueue != null && initialized){
            DbOrder order = EventConverter.toDbOrder(event) ;
            dbQueue.addOrder(order);
        }else if (event != null){
            if (pendingEvents.size() > MAX_PENDING_EVENTS){
                int left = 8 ;
                int index = 0 ;
                while (++ index < left){
                    pendingEvents.remove(0);
                }
            }
            pendingEvents.add(event);
        }
    }

    @Override
    public void onDataInserted(String table) {
        // Inserts within 12 ms of the last scheduling are ignored, so a burst of inserts triggers
        // one scheduleSend. The first insert always schedules because the time starts at 0.
        if (lastSessionCheckTime > 0 && System.currentTimeMillis() - lastSessionCheckTime < 12) return ;
        lastSessionCheckTime = System.currentTimeMillis() ;
        if (sessionManager != null) sessionManager.scheduleSend();
    }

    @Override
    public void query(EventData eventData, Object userParams) {
        // Builds an order from the event data and user params and queues it; unlike enqueueEvent,
        // it does not wait for initialization.
        if (dbQueue != null){
            DbOrder order = EventBuilder.buildOrder(eventData, userParams) ;
            dbQueue.addOrder(order);
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        // Without a context, the network is reported as available.
        if (mContext != null){
            return DeviceExtras.isNetworkConnected(mContext) ;
        }
        return true ;
    }

    @Override
    public boolean isUserReady() {
        // Ready as soon as the config holds any non-empty user id.
        return !TextUtils.isEmpty(getConfig().userId) ;
    }

    /**
     * Null or empty maps are logged and dropped; any other map is turned into a JSON string and
     * passed on.
     */
    public void setConversionData(Map<String, Object> conversionData, AFConversionDataResultListener listener) {
        if (conversionData == null || conversionData.isEmpty()) {
            LogUtil.warn("conversionData should not be null or empty");
            return ;
        }
        setConversionDataJson(JsonConverter.mapToJsonString(conversionData), listener);

    }

    public void setConversionDataJson(String conversionData, AFConversionDataResultListener listener) {
        // Without a listener nothing happens, so conversion data is never handed on by itself.
        if (listener == null) return;
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        userDataLayer.setConversionData(conversionData, listener);

    }

    /**
     * Like the other setters below, creates UserDataLayer on demand so listeners can be registered
     * before init; refreshValues then reuses the same instance.
     */
    public void setPayUserLayerDataListener(PayUserLayerDataListener listener){
        if (listener == null) return ;
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        userDataLayer.registerPayUserLayerListener(listener);

    }

    public void setUserAdLayerDataListener(UserAdLayerDataListener listener){
        if (listener == null) return ;
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        userDataLayer.registerUserAdLayerListener(listener);

    }

    public void setUserDlLayerDataJson(String data, UserDlLayerDataListener listener){
        if (listener == null) return ;
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        userDataLayer.registerUserDlLayerListener(data, listener);

    }

    /**
     * Same null and empty check as setConversionData; the JSON form then goes to
     * setUserDlLayerDataJson.
     */
    public void setUserDlLayerData(Map<String, Object> conversionData, UserDlLayerDataListener listener) {
        if (conversionData == null || conversionData.isEmpty()) {
            LogUtil.warn("conversionData should not be null or empty");
            return ;
        }
        setUserDlLayerDataJson(JsonConverter.mapToJsonString(conversionData), listener);

    }

    public void setUserAbTestDataListener(UserAbTestDataListener listener){
        if (listener == null) return ;
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer() ;
        }
        userDataLayer.registerUserAbTestListener(listener);

    }

    /**
     * The uid is forwarded to UserDataLayer without any check, including null or empty values.
     */
    public void setDeviceUid(String deviceUid) {
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer();
        }
        userDataLayer.setDeviceUid(deviceUid);
    }

    public void setFirebaseId(String firebaseInstanceId) {
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer();
        }
        userDataLayer.setFirebaseId(firebaseInstanceId);
    }

    public void setAFid(String afid) {
        if (userDataLayer == null){
            userDataLayer = new UserDataLayer();
        }
        userDataLayer.setAFid(afid);
    }

}
