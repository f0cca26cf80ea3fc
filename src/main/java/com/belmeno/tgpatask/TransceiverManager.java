/*
 * Keeps one shared manager for the whole process. It initializes the SDK, loads the cloud control
 * switches from a cached file or an HTTPS fetch, and runs a queue of command tasks on one worker
 * thread. Callers run init or initByXid first, which set the context, host and scene. After that,
 * start, the detect methods and the QoS calls check that state and the control switches before
 * doing any work. The task worker, QoS requests and network detections each run on a new thread.
 * Results go back through VmpCallback or NetworkInfoCallback and through ReportBase reports, and
 * public fields such as netaccesstype and rttEventId are read and written from these threads as
 * plain fields.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.local.IpInfoQuery;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单例类
 */
public class TransceiverManager {
    /**
     * app info
     */
    public String openid = "";//用户角色id
    /**
     * Copied from ConfigConsts.VERSION when the instance is built; getVersion reads the constant
     * directly and does not use this field.
     */
    public String version = ConfigConsts.VERSION;
    /**
     * Log tag for the Log and LogUtil calls in this class, except the detection result lines,
     * which log under their own tag.
     */
    private final String tag = "TGPATask";
    /**
     * Overwritten with the context's package name on every successful initBase.
     */
    public String appid = "";//用户所在appid
    /**
     * Stored by initBase only when the xid has at least 32 characters; a shorter one is dropped
     * and this keeps its previous value.
     */
    public String xid = "";//用户xid
    /**
     * Refreshed together with netaccesstype by refreshNetworkInfo, after each task pass of the
     * worker and before each QoS start.
     */
    public String netprottype = "";//网络协议
    /**
     * startQos compares this against "4G" and "5G" right after refreshing it, so it holds the
     * access type as of the last refresh.
     */
    public String netaccesstype = "";//网络环境
    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl = null;
    //任务执行队列
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();
    /**
     * rebuildTaskList refuses to rebuild until MIN_QUERY_TASKCLOUD_INTERVAL milliseconds after
     * this value; starting at 0, the first check passes on any real clock.
     */
    public long lastQueryTaskCloudTime = 0L;//上次请求任务的时间

    /**
     * Default callback for localTaskApi and localTaskTapd, and the target of QoS state notices
     * from startQos and stopQos; registerCallback replaces it.
     */
    public VmpCallback signalPipeCallback = null;//由外部指定的回调, 将信息传回外部

    /**
     * Worker thread built by start; it is kept after it ends so start can log its state, and it is
     * replaced only once it is no longer alive.
     */
    private Thread mThread = null;//运行task的线程对象
    /**
     * Volatile so the worker sees stop clearing it; the worker tests it only between tasks, so a
     * task already running finishes its pass first.
     */
    private volatile boolean runningFlag = false;//是否运行中
    /**
     * Set by initBase; while it is null, start and every detect method refuse to run, and no cloud
     * fetch is made.
     */
    private Context mContext = null;
    /**
     * Passed to each AutoInitTask when it is built and reported by initBase; updateScene can
     * change it at any time.
     */
    public String scene = SceneID.START.getSceneID();  //初始化的场景

    /**
     * Holds the host that every HTTPS URL here is built from; initBase overwrites the host with
     * its domain argument.
     */
    private BaseConfig baseConfig = new BaseConfig();//基本配置, 包括访问的域名
    /**
     * Filled by parseCloudConfig and keeps its defaults until then; its switches gate start, stop,
     * the local monitor and QoS.
     */
    private ControlConfig controlConfig = new ControlConfig();//云控获取的配置

    /**
     * Created lazily by startLocalMonitor and dropped by stopLocalMonitor, so at most one monitor
     * is held at a time.
     */
    private PingMonitor pingMonitorInstance = null;

    /**
     * Returns the live object, so callers see any later cloud update.
     */
    public ControlConfig getControlConfig() {
        return controlConfig;
    }


    /**
     * Private so the only instance is the one built by the holder class at the end of this class.
     */
    private TransceiverManager() {
    }

    /**
     * Every caller gets the same object.
     */
    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * 设置任务的运行环境, 支持 正式, 测试等环境的设置
     */
    public synchronized void setTaskConfig(String resource) {
        // Hands the JSON to BaseConfig.parseJson; any host it sets is overwritten by a later
        // successful initBase, which always calls setHost with its domain, so the call order
        // decides the host.
        baseConfig.parseJson(resource);
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    /**
     * 更新接入vmp的场景
     */
    public void updateScene(String scene) {
        // Affects only tasks built afterwards and the report of the current scene; a later
        // initBase overwrites this field with its own scene argument.
        this.scene = scene;
    }

    /**
     * 设置debug开关
     */
    public void enableDebugMode() {
        // Turns on verbose logging for the process; initBase does the same when it finds the debug
        // log file.
        LogUtil.setLevel(Log.VERBOSE);
    }

    /**
     * 初始化并启动展示完毕场景的任务
     */
    public synchronized void init(String userid, String domain, Context context) {
        // Checks userid, domain and context in this order and logs only the first one that fails,
        // in which case nothing is initialized. This path always passes MAIN_UI, so initBase's
        // START auto-start branch never runs from here.
        if (TextUtils.isEmpty(userid)) {
            Log.e(tag, "userid is null!");
        } else if (TextUtils.isEmpty(domain)) {
            Log.e(tag, "domain is null!");
        } else if (context == null) {
            Log.e(tag, "context is null!");
        } else {
            // 初始化mode模块
            this.initBase(userid, "", domain, context, SceneID.MAIN_UI.getSceneID());
        }
    }

    /**
     * 通过xid初始化, 场景固定为start
     */
    public synchronized void initByXid(String xid, String domain, Context context) {
        // Unlike init, the domain is not checked here; initBase rejects an empty domain or one
        // shorter than 3 characters and logs the error itself.
        if (TextUtils.isEmpty(xid)) {
            Log.e(tag, "xid is null!");
        } else if (context == null) {
            Log.e(tag, "context is null!");
        } else {
            this.scene = SceneID.START.getSceneID();
            // 初始化mode模块
            this.initBase("", xid, domain, context, SceneID.START.getSceneID());
        }
    }


    /**
     * 初始化并启动登录场景的任务
     */
    public void initBase(String userid, String xid, String domain, Context context, String scene) {
        // Needs at least one of userid or xid; the log names userid in both cases.
        if (TextUtils.isEmpty(userid) && TextUtils.isEmpty(xid)) {
            Log.e(tag, "userid is null!");
        } else if (context == null) {
            Log.e(tag, "context is null!");
        } else if (TextUtils.isEmpty(domain) || domain.length() < 3) {
            // Example: "ab" has length 2 and is rejected; "a.b" passes.
            Log.e(tag, "domain is invalid!");
        } else {
            // 可以初始化的情况
            if (!TextUtils.isEmpty(xid)) {
                // 传入的xid,是可信的xid
                if (xid.length() >= 32) {
                    // A shorter xid is ignored without a log line, and initialization still goes
                    // on.
                    this.xid = xid;
                }
            }

            // An empty userid, as from initByXid, leaves any earlier openid in place.
            if (!TextUtils.isEmpty(userid)) {
                this.openid = userid;
            }

            if (!TextUtils.isEmpty(domain)) {
                // Always true here because the domain check above passed, so the host is set on
                // every successful init.
                baseConfig.setHost(domain);
            }
            // Must be stored before initInnerModule, whose cached-file path and cloud fetch both
            // read mContext.
            mContext = context;
            AppUtil.init(context);
            this.scene = scene;
            // Any appid the caller set is replaced by the package name.
            this.appid = mContext.getPackageName();
            // 检测路径是否存在mode debug日志开关
            String appRootPath = FileUtil.getExFileDir(mContext);
            // Example: with an external files dir of /x the path is /x/ENQSDK/vmpdebug.log; when
            // LogUtil.checkDebugLogFile accepts it, logging goes verbose.
            String debugFileName = String.format("%s/ENQSDK/%s", appRootPath, "vmpdebug.log");
            if (LogUtil.checkDebugLogFile(debugFileName)) {
                Log.d(tag, "found log file. logfile path: " + debugFileName);
                LogUtil.setLevel(Log.VERBOSE);
            }

            // Runs its setup once per process, so a second initBase neither reloads the cached
            // config nor fetches it again.
            initInnerModule();

            // Seeds the queue with one AutoInitTask only when it is empty, so repeated inits do
            // not pile up duplicates; the worker's rebuildTaskList may replace it later.
            if (taskList.size() == 0) {
                // 默认读取云端控制
                HashMap<String, String> map = new HashMap<>();
                AutoInitTask initTask = new AutoInitTask("sdk", 0L, "sdk", map, this.scene);
                this.addTaskList(-1, initTask);
            }
            // On the first init without a cached config file, initInnerModule has waited for the
            // cloud fetch, so controlConfig holds the cloud's switches here (its defaults when the
            // fetch failed, and auto-start is then skipped).
            if (this.scene.equals(SceneID.START.getSceneID())) {
                if (controlConfig != null) {
                    //开关是打开的,说明云控配置获取成功了
                    if (controlConfig.getTaskAvailable()) {
                        // Seconds from the cloud config: a positive value starts through a
                        // one-shot Timer, 0 starts at once on this thread, and a negative value
                        // leaves start to the caller.
                        int delay = controlConfig.getDelayStartTime();
                        if (delay > 0) {
                            // Each delayed start gets its own Timer and so its own timer thread.
                            Timer timer = new Timer();//实例化Timer类
                            TimerTask mTimerTask = new TimerTask() {
                                public void run() {
                                    // The timer's one task: its thread ends after this run.
                                    timer.cancel();
                                    try {
                                        LogUtil.debug("init task will exe after %d seconds", delay);
                                        // start is synchronized on this instance, so when init or
                                        // initByXid still holds the lock, the timer thread waits
                                        // for it.
                                        start();
                                        return;
                                    } catch (Throwable thr) {
                                        // 防止线程崩溃，不会重新开启
                                        return;
                                    }
                                }
                            };
                            // delay * 1000L widens to long before multiplying; delay 5 schedules
                            // the start about 5000 ms later.
                            timer.schedule(mTimerTask, delay * 1000L);//延时多少s后执行。
                        } else if (delay == 0) {
                            //立即启动
                            start();
                        } else {
                            // Nothing is started here; an explicit start call is needed later.
                            LogUtil.debug("init task will exe after from login to lobby.");
                        }
                    }
                }
            }

            // 打印init结束的日志
            LogUtil.i(tag, String.format("init over. version=%s, url=%s, xid=%s, openid=%s, appid=%s, scene=%s", this.getVersion(), this.getBaseConfig().getHost(), xid, userid, appid, scene));

            // The init report records which scene this init used and is sent after the auto-start
            // decision.
            HashMap<String, String> map = new HashMap<>();
            map.put("initMethod", this.scene);
            ReportBase.report("init", map);
        }
    }

    /**
     * 初始化操作, internal
     * 包括数据缓存, 任务缓存, 线程池等创建操作
     */
    private synchronized void initInnerModule() {
        // Synchronized and guarded by this volatile flag, so concurrent callers set up the report,
        // cache and thread pool modules only once. The flag is set only after every step below has
        // returned without throwing.
        if (this.hasInitInnerModule) {
            //子模块已初始化
            LogUtil.d(tag, "inner module has been inited, don't repeat!");
        } else {
            // 初始化异步上报线程池
            ReportBase.getInstance().init();
            // 开启任务缓存
            TaskCacheManager.getInstance().init();
            // 初始化线程池和云控
            ThreadPoolManager.getInstance().init();
            // 读取缓存目录的云控结果
            String controlPath = String.format("%s/%s", FileUtil.getExFileDir(mContext), "TGPA/.tgpacloud");
            // A cached config file wins: when it exists the HTTP fetch is skipped entirely, and if
            // reading or decrypting it throws, the defaults stay in place.
            if (FileUtil.checkFileExsits(controlPath)) {
                try {
                    LogUtil.i(tag, "get tgpacloud config by local file success.");
                    parseCloudConfig(FileUtil.getStringFromFile(controlPath));
                } catch (Exception e) {
                    //do Nothing
                }
            } else {
                // 读取云控配置
                getCloudControl();
            }

            // Set even when the config could not be loaded, so a failed fetch is not retried by a
            // later init.
            hasInitInnerModule = true;
        }

    }

    /**
     * Volatile so a read on another thread sees the value set under the lock.
     */
    private volatile boolean hasInitInnerModule = false;

    /**
     * 更新任务状态的计数器, 返回数字等于0时, 表示全部任务已经执行完毕, 可以结束
     */
    private int getUnExecuteTaskNum() {
        int num = 0;
        for (TNetCommandTask item : taskList) {
            if (item.status == TaskStatus.TODO.getKey() || item.status == TaskStatus.DOING.getKey() || item.status == TaskStatus.REDO.getKey()) {
                num++;
            }
        }
        return num;
    }

    /**
     * 注册回调
     */
    public synchronized void registerCallback(VmpCallback callback) {
        // Replaces any earlier callback; QoS threads read the field when they finish, so they
        // notify whichever callback is registered at that moment.
        signalPipeCallback = callback;
    }

    /**
     * 检查, 重新构造tasklist
     */
    private void rebuildTaskList() {
        // Refuses to rebuild while any task is still pending, so the clear below never drops
        // unfinished work.
        int num = this.getUnExecuteTaskNum();
        if (num > 0) {
            String msg = String.format(Locale.ENGLISH, "failed, unexecuteTaskNum(%d) is not 0", num);
            LogUtil.d(tag, msg);
            return;
        }

        // The size check is strict: a list of exactly MAX_TASKLIST_SIZE entries still passes.
        int maxTaskList = ConfigConsts.MAX_TASKLIST_SIZE;
        if (taskList.size() > maxTaskList) {
            // 不允许同时拥有超过maxTaskList个任务
            String msg = String.format(Locale.ENGLISH, "failed, tasklist size(%d) is too long", taskList.size());
            LogUtil.d(tag, msg);
            return;
        }

        long currentTime = System.currentTimeMillis();
        int queryTimeout = ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL;
        // Refuses while fewer than queryTimeout milliseconds have passed since the last query.
        // Example: last 10000, interval 5000 and now 14000 give 15000 > 14000, so it returns.
        if (lastQueryTaskCloudTime + queryTimeout > currentTime) {
            // 查询云端时间太过频繁
            String msg = String.format(Locale.ENGLISH, "failed, query too frequently; last is %d, current is %d, min is %d",
                    lastQueryTaskCloudTime, currentTime, queryTimeout);
            LogUtil.d(tag, msg);
            return;
        }

        // 默认读取云端控制
        HashMap<String, String> map = new HashMap<>();
        // Clearing is allowed only because every task here is finished; the list then holds a
        // single fresh AutoInitTask for the current scene.
        taskList.clear();  // 初始化后需要清空所有已经存在的任务

        AutoInitTask initTask = new AutoInitTask("sdk", 0L, "sdk", map, this.scene);
        taskList.add(initTask);
        LogUtil.i(tag, "success");

    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        return ConfigConsts.VERSION;
    }

    public int getVersionCode() {
        return ConfigConsts.VERSIONCODE;
    }

    /**
     * 停止网络任务监控
     */
    public synchronized int stop() {
        // Returns -1 when the task switch is off, in which case nothing is stopped, not even the
        // monitors. Returns 1 if interrupting the thread throws, and 0 otherwise.
        int nRet = 1;
        if (!controlConfig.getTaskAvailable()) {
            nRet = -1;
            LogUtil.e(tag, "sdkValidable is false");
        } else {
            nRet = 0;
            // Clearing the flag ends the worker loop before its next task; the interrupt below
            // only reaches a task that is blocked in a call that responds to interruption.
            runningFlag = false;
            {
                if (mThread == null) {
                    LogUtil.e(tag, "任务线程并没有被开启");
                } else {
                    try {
                        if (mThread.isAlive()) {
                            mThread.interrupt();
                            LogUtil.e(tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
                        } else {
                            LogUtil.e(tag, "任务线程已经自动退出");
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        LogUtil.e(tag, String.format("任务线程终止异常:%s", exp.toString()));
                        // This early return skips the unregister calls below.
                        return 1;
                    }
                }

            }

            //停止监听
            BaseStationManager.getInstance().unregister();
            // Undoes the two registrations made by start.
            NetworkChangeMonitor.getInstance().unregister();
        }
        return nRet;
    }


    /**
     * 初始化网络环境, 生成任务, 生成运行环境, 并驱动任务
     */
    public synchronized int start() {

        // Checks the task switch, then the queue, then the init state; each failure returns -1
        // before anything is registered.
        if (!controlConfig.getTaskAvailable()) {
            String msg = "releaseTask关闭";
            LogUtil.e(tag, msg);
            return -1;
        }
        if (mThread != null) {
            //在开启线程前，先查询一下线程状态
            boolean alive = mThread.isAlive();
            LogUtil.e(tag, "mThread is not null; mThread.isAlive:" + alive);
        } else {
            LogUtil.e(tag, "mThread is null");
        }
        // initBase always leaves at least one task queued, so an empty queue means no successful
        // init yet.
        if (taskList.size() == 0) {
            String msg = "please init first!";
            LogUtil.e(tag, msg);
            return -1;
        }
        if (mContext == null || openid == null || appid == null) {
            String msg = "please init first!";
            LogUtil.e(tag, msg);
            return -1;
        }
        //刷新LBS位置
        LocationUtil.refreshLocation(mContext);

        // Registered on every call, even when the worker is still alive; stop unregisters both.
        BaseStationManager.getInstance().register();
        NetworkChangeMonitor.getInstance().register();

        try {
            // A live worker is left alone, so start never runs two workers at once and still
            // returns 0 in that case.
            if (null == mThread || !mThread.isAlive()) {
                // Set before the thread starts so the worker's first loop test sees true.
                runningFlag = true;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread, outside this lock; it changes the queue only
                        // when no task is pending.
                        rebuildTaskList();  //尝试读取task任务列表
                        //循环
                        while (runningFlag && getUnExecuteTaskNum() > 0) {
                            //任务执行，没有排序
                            for (TNetCommandTask item : taskList) {
                                //根据任务状态，执行任务
                                if (item.status == TaskStatus.TODO.getKey() || item.status == TaskStatus.DOING.getKey() || item.status == TaskStatus.REDO.getKey()) {
                                    if (item.checkState() && item.checkExecuteNum() && item.checkPramaResult()) {
                                        //检查任务能否执行
                                        item.executeTask();
                                    }
                                    //上报任务
                                    item.reportResult();
                                    //删除已执行的任务
                                    TaskCacheManager.getInstance().delTask(String.valueOf(item.taskID));
                                    //获取网络环境
                                    refreshNetworkInfo();
                                    //一次只处理一个任务
                                    break;
                                }
                            }

                        }
                    }
                }, "tranceiverTask");
                // Only logs; by then the worker has ended, mThread stays set but not alive, and
                // the next start builds a new worker.
                mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        //异常捕捉
                        String msg = String.format("任务线程运行出现异常:%s", e.toString());
                        LogUtil.e(tag, msg);

                    }
                });
                // From here the worker owns the queue loop; this synchronized method returns
                // without waiting for it.
                mThread.start();
                LogUtil.e(tag, "任务线程已经被开启" + mThread.getState().toString());
            }

        } catch (Exception e) {
            // Reset when building or starting the thread throws, so the flag does not claim a
            // running worker.
            runningFlag = false;
            String msg = String.format("任务线程开启出现异常%s", e.toString());
            LogUtil.e(tag, msg);
            return -1;
        }
        return 0;
    }

    /**
     * Null until initBase succeeds.
     */
    public Context getAppContext() {
        return mContext;
    }


    /**
     * 新增Task, 添加到list中
     */
    public synchronized void addTaskList(int grade, TNetCommandTask obj) {
        // -1 appends and a positive grade inserts at that index, shifting later tasks; 0 and other
        // negatives drop the task without a log. Example: grade 1 on a one-task list inserts after
        // it, and grade 3 on that list throws IndexOutOfBoundsException.
        if (grade == -1) { //放到尾部, 默认状态
            this.taskList.add(obj);
        } else if (grade > 0) {//插入到指定位置
            taskList.add(grade, obj);
        }
    }


    /**
     * 更新网络环境
     */
    public void refreshNetworkInfo() {
        // Reads the current access type and protocol on each call and overwrites the shared public
        // fields.
        netaccesstype = NetUtil.getNetworkState(mContext);
        netprottype = NetUtil.getNetworkProtocol();
    }


    /**
     * 获取云控配置
     */
    private void getCloudControl() {
        // The fetch only runs after init has set the context and while the SDK switch is not
        // already on. It works on its own thread, which the caller waits for.
        if (mContext != null && !controlConfig.getSDKAvailable()) {
            // The fetch reads mContext and openid from this instance as they stand when the thread
            // runs.
            Thread controlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.i(tag, "get tgpacloud by http");
                        // 获取.tgpacloud文件, 3秒超时
                        HttpUtil httpClient = new HttpUtil();
                        // These limits bound how long initBase is held up by the join below when
                        // the host is slow or cannot be reached.
                        httpClient.setmConnectTimeout(3000);
                        httpClient.setmReadTimeout(3000);

                        String packname = mContext.getPackageName();
                        String manu = Build.MANUFACTURER;
                        String model = ReportBase.getInstance().getModel();
                        String osversion = Build.VERSION.RELEASE;
                        int osSdk = Build.VERSION.SDK_INT;
                        String brand = Build.BRAND;
                        // getPackageInfo throws NameNotFoundException for an unknown package; like
                        // any failure here, it lands in the catch and controlConfig keeps its
                        // current values.
                        String pkgVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                        String device = Build.DEVICE;
                        String openIdStr = openid;
                        String urlPath = String.format("https://%s/%s", getBaseConfig().getHost(), "cloudctrl/cloud_ctrl");
                        // The form reports device, OS and app version and the stored openid, which
                        // is still empty when only initByXid has run.
                        String pdata = httpClient.postForm(urlPath,
                                "sdk_type=" + "task"
                                        + "&plat_type=" + "Android"
                                        + "&pkg_name=" + packname
                                        + "&manufacturer=" + manu
                                        + "&model=" + model
                                        + "&os_version=" + osversion
                                        + "&os_sdk=" + osSdk
                                        + "&brand=" + brand
                                        + "&pkg_version=" + pkgVersion
                                        + "&device=" + device
                                        + "&open_id=" + openIdStr

                        );
                        // 记录云控的配置
                        parseCloudConfig(pdata);
                    } catch (Exception exp) {
                        // Failures are only printed; the join below still returns, and initBase
                        // goes on with controlConfig as it is.
                        exp.printStackTrace();
                    }
                }
            }, "tranceiverControl");
            controlThread.start();
            try {
                // Waits for the fetch so the switches are settled before initBase reads them; an
                // interrupt while waiting is ignored, and initBase goes on with whatever is set at
                // that moment.
                controlThread.join();
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * 解析并开启云控配置
     */
    private void parseCloudConfig(String controlRes) {
        //已返回明文时不再解密
        if (!StringUtil.isJSONValid(controlRes)) {
            // Non-JSON input is treated as Base64 ciphertext and decrypted with the key from
            // NativeManager; if that gives null, the config is left unchanged.
            controlRes = AESUtil.decryptFromBase64(controlRes, NativeManager.getInstance().getKey());
        }
        if (null != controlRes) {
            LogUtil.i(tag, String.format("controlRes=" + "%s", controlRes));

            // 保存云控内容
            try {
                JSONObject jsonObject = new JSONObject(controlRes);
                // Either outcome only leads to a log line; the switch checks below read
                // controlConfig whatever parseJson reported.
                if (controlConfig.parseJson(jsonObject)) {
                    LogUtil.i(tag, String.format("parse control config ok"));
                } else {
                    LogUtil.i(tag, String.format("parse control config fail"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (controlConfig.getTaskAvailable()) {
                LogUtil.i(tag, "start enq task");
            }

            // 移除qos记录
            if (controlConfig.getQosAvailable()) {
                LogUtil.i(tag, "clear qos record");
                // Every config load with QoS on clears the stored QoS history, whether the config
                // came from the file or the fetch.
                QosService.getInstance().clearHistoryQos();
            }


        } else {
            LogUtil.i(tag, String.format("controlRes is null"));
        }
    }

    /**
     * 新增本地任务api
     */
    public void localTaskApi(String localTaskjsonData) {
        // Uses the callback from registerCallback, so registerCallback must be called first or
        // nothing runs.
        localTaskApi(localTaskjsonData, signalPipeCallback);
    }

    public void localTaskApi(String localTaskjsonData, VmpCallback localTaskCallback) {
        // Without a callback the task is not started at all, since its results would have nowhere
        // to go.
        if (localTaskCallback == null) {
            LogUtil.e(tag, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        //异步执行
        LocalTaskFactory.start2Execute(localTaskjsonData, localTaskCallback);
    }

    /**
     * 新增本地任务tapd
     */
    public void localTaskTapd(String localTaskjsonData) {
        // Same path as localTaskApi: both hand the JSON and the callback to
        // LocalTaskFactory.start2Execute.
        localTaskTapd(localTaskjsonData, signalPipeCallback);
    }

    public void localTaskTapd(String localTaskjsonData, VmpCallback localTaskCallback) {
        if (localTaskCallback == null) {
            LogUtil.e(tag, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        //异步执行
        LocalTaskFactory.start2Execute(localTaskjsonData, localTaskCallback);
    }

    /**
     * 开启CAPI本地监控
     *
     * @param ip                 目的ip
     * @param localTaskCallback  Java层回调
     */
    public int startLocalMonitor(String ip, String port, VmpCallback localTaskCallback) {

        int result = 5;
        // Returns the config-closed error code when the cloud switch is off; otherwise it returns
        // the result of PingMonitor.startMonitor.
        if (!controlConfig.getLocalMonitorAvailable()) {
            String msg = "localMonitor功能未打开";
            LogUtil.i(tag, msg);
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        //开启qos服务
        startQos(ip);

        //开启PingMonitor服务
        if (pingMonitorInstance == null) {
            // Reused across calls until stopLocalMonitor, so a second start goes to the same
            // monitor.
            pingMonitorInstance = new PingMonitor();
        }
        // startQos may have handed its work to a thread of its own, so this result comes only from
        // the ping monitor.
        result = pingMonitorInstance.startMonitor(ip, port, localTaskCallback);

        return result;
    }

    /**
     * 关闭CAPI本地监控
     *
     */
    public int stopLocalMonitor() {
        //关闭qos服务
        stopQos("");
        //关闭PingMonitor服务
        int result = 5;
        // stopQos runs first whether or not a monitor exists; without a monitor this returns the
        // config-closed code.
        if (pingMonitorInstance != null) {
            result = pingMonitorInstance.stopMonitor();
            pingMonitorInstance = null;
        } else {
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        return result;
    }

    /**
     * qos Start请求
     */
    public void startQos(String ip) {
        // Example: "1.2" has length 3 and is rejected; a dotted IPv4 address has at least 7
        // characters.
        if (ip == null || ip.length() < 4) {
            LogUtil.e(tag, "invalid host");
            return;
        }

        // Each gate below only logs, so the caller gets no signal that QoS did not start.
        if (!getInstance().getControlConfig().getQosAvailable()) {
            String msg = "qosService功能无法开启，qos云控未开启";
            LogUtil.i(tag, msg);
        } else if (getInstance().getControlConfig().getQosConfig() == null) {
            String msg = "qosService功能无法开启，qos配置获取失败";
            LogUtil.i(tag, msg);
        } else if (getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            String msg = "qosService功能无法开启，qosType为空";
            LogUtil.i(tag, msg);
        } else {
            //检测当前网络状态必须为4G或5G才能开启Qos
            getInstance().refreshNetworkInfo();
            // Exact string match on the value NetUtil just returned; any other access type skips
            // QoS with a log line.
            if (getInstance().netaccesstype.equals("4G") || getInstance().netaccesstype.equals("5G")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read again on this thread, so the type is the value at run time, not at
                        // the time of the checks above.
                        String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                        switch (qosType) {
                            case "qCloud": {
                                //获取并刷新临时密钥
                                QosService.getInstance().refreshSecurityToken();
                                break;
                            }
                            case "cmcc4G": {
                                String msg1 = "qosService功能开启，qosType:[" + qosType + "]";
                                LogUtil.i(tag, msg1);
                                break;
                            }
                            case "ctcc4G": {
                                //当前是否为4G网络
                                if (!QosService.getInstance().refreshSecurityToken()) {
                                    String msg = "qosService功能无法开启，当前没有使用电信4G网络";
                                    LogUtil.i(tag, msg);
                                    return;
                                }

                                String msg = "qosService功能开启，qosType:[" + qosType + "]" + ", 当前正在使用电信4G网络";
                                LogUtil.i(tag, msg);
                                break;
                            }
                            default: {
                                String msg = "qosService功能无法开启，qosType:[" + qosType + "]" + " is incorrect";
                                LogUtil.i(tag, msg);
                                return;  //如果当前为非法的QosType直接返回
                            }
                        }


                        // 移除此地址的qos记录
                        QosService.getInstance().clearQosByIp(ip);
                        // 探测结果构建
                        ArrayList<String> netdata = new ArrayList<String>();

                        // infomap collects the fields of the qosInfo report; the two early returns
                        // above leave no report, and every later exit reports with its own
                        // eventcode.
                        HashMap<String, String> infomap = new HashMap<String, String>();
                        // 是否进行探测, 如果云控配置探测, 需要在请求前先做好准备
                        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect()
                                && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0
                                && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                            try {
                                //生成要测试的数据包
                                int count = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                if (count > 0) {
                                    String payload = "123456789012345678";
                                    byte[] payloadBytes = payload.getBytes();

                                    // The native ping's result string is sent as netData; if it
                                    // throws, netData stays empty and the request still goes out.
                                    String res = NativeManager.getInstance().ping(ip, payloadBytes,
                                            count,
                                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                    netdata.add(res);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                String msg = String.format("prepare netData error:%s", e.toString());
                                LogUtil.e(tag, msg);
                            }
                        }

                        //设置请求的ip参数
                        ArrayList<String> ipList = new ArrayList<>();
                        ipList.add(ip);

                        infomap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                        infomap.put("ip", ipList.toString());
                        infomap.put("netData", netdata.toString());
                        infomap.put("dbm", "");
                        infomap.put("cid", "");

                        QosStrategyReq qosEnqRequest = new QosStrategyReq(ipList, netdata, null);
                        //执行请求enq/startqos
                        HttpUtil qosEnqClient = new HttpUtil();
                        qosEnqClient.setmConnectTimeout(10000);//设置连接超时时间
                        qosEnqClient.setmReadTimeout(10000);//设置读取超时时间
                        // The POST blocks only this background thread, for at most the connect and
                        // read limits set above.
                        String urlPath = String.format("https://%s/%s", getBaseConfig().getHost(), "enq/startQos");
                        String responseStr = qosEnqClient.post(urlPath, qosEnqRequest.generatePostParam());
                        // A null response is reported as such, and the callback is not notified.
                        if (null == responseStr) {
                            infomap.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                            ReportBase.report("qosInfo", infomap);
                            LogUtil.e(tag, "enq qos server response is null");
                        } else {
                            LogUtil.i(tag, "enq qos server response is " + responseStr);
                            //解析enq/startqos返回结果
                            String qosUuid = "";
                            String qosTag = "";
                            int duration_sec = 0;
                            ArrayList<String> ips = new ArrayList<>();
                            HashMap<String, String> ipinstances = new HashMap<>();
                            try {
                                JSONObject json = new JSONObject(responseStr);
                                //解析json
                                if (json.has("code") && json.getInt("code") == 0 && json.has("data")) {
                                    // Read only when code is 0 and data is present. Otherwise the
                                    // defaults stay, ipinstances stays empty and no QoS is added
                                    // below, but the flow still notifies and reports.
                                    qosUuid = json.getJSONObject("data").getString("uuid");
                                    qosTag = json.getJSONObject("data").getString("tag");
                                    duration_sec = json.getJSONObject("data").getInt("qosDuration");
                                    // Example: 0 or 7200 both become 3600, and 600 stays 600.
                                    if (duration_sec > 3600 || duration_sec < 1) {
                                        duration_sec = 3600;
                                    }
                                    // A missing referIp or qosIpInstanceIdMap throws
                                    // JSONException, which the catch below reports as an invalid
                                    // response before returning.
                                    JSONArray jsonArray = json.getJSONObject("data").getJSONArray("referIp");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String tempIp = jsonArray.getString(i);
                                        // Entries that are not IPv4 are dropped, so ips can be
                                        // shorter than referIp.
                                        if (NetUtil.isIPv4(tempIp)) {
                                            //仅保留ipv4
                                            ips.add(tempIp);
                                        }
                                    }
                                    JSONObject ipAndIdObj = json.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                    Iterator<String> ipIterator = ipAndIdObj.keys();
                                    while (ipIterator.hasNext()) {
                                        String ipSymbol = ipIterator.next(); //IP标识
                                        try {
                                            // One bad entry is logged and skipped; the rest of the
                                            // map is still read.
                                            String instanceID = ipAndIdObj.getString(ipSymbol); //获取IP的instanceID
                                            ipinstances.put(ipSymbol, instanceID); //填充Qos到IP列表
                                        } catch (JSONException e) {
                                            String msg = String.format("parse qosIpInstanceMap failed:%s", e.toString());
                                            LogUtil.e(tag, msg);
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                //异常状态
                                e.printStackTrace();
                                String msg = String.format("parse qos server response failed:%s", e.toString());
                                LogUtil.i(tag, msg);
                                infomap.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                                ReportBase.report("qosInfo", infomap);
                                return;
                            }


                            //设置Qos业务层eventID
                            infomap.put("qosUuid", qosUuid);
                            // Stored for this ip on every parsed response, even when qosUuid is
                            // still empty.
                            QosService.getInstance().setQosEventId(ip, qosUuid);
                            QosService.getInstance().setQosEventTag(qosTag);

                            // 上报QOS信息
                            infomap.put("qosIp", ipinstances.keySet().toString());
                            infomap.put("qosDuration", String.valueOf(duration_sec));
                            infomap.put("qosReferIp", ips.toString());
                            infomap.put("qosTag", qosTag);

                            JSONObject jsonObject = new JSONObject();
                            JSONObject jsonDetail = new JSONObject();


                            try {
                                // Starts with a zero start time and an empty duration; both are
                                // overwritten only when addQosInfo returns at least one entry.
                                jsonDetail.put("qosState", QosService.getInstance().isQosByDevice());
                                jsonDetail.put("qosStartUnixTimestamp", 0);
                                jsonDetail.put("qosDuration", "");
                                jsonDetail.put("qosTag", qosTag);
                                jsonDetail.put("qosUuid", qosUuid);
                                jsonObject.put("qosInfo", jsonDetail);

                                // After a successful parse duration_sec is at least 1, so this
                                // step depends on the instance map not being empty.
                                if (ipinstances.size() > 0 && duration_sec > 0) {
                                    // 加入到内部控制
                                    ArrayList<String> addQosRes = QosService.getInstance().addQosInfo(ipinstances, duration_sec);
                                    if (addQosRes != null) {
                                        infomap.put("qosRes", addQosRes.toString());
                                    }
                                    if (addQosRes != null && addQosRes.size() >= 1) {
                                        jsonDetail.put("qosState", QosService.getInstance().isQosByDevice());
                                        // Seconds since the epoch, the same unit as duration_sec.
                                        jsonDetail.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                        jsonDetail.put("qosDuration", duration_sec);
                                        jsonObject.put("qosInfo", jsonDetail);
                                        // Only logs when the single entry is the requested ip,
                                        // compared without regard to case.
                                        if (addQosRes.size() == 1) {
                                            // 仅包含自身
                                            if (addQosRes.get(0).compareToIgnoreCase(ip) == 0) {
                                                LogUtil.i(tag, "qosed ip has been monitored");
                                            }
                                        }
                                    } else {
                                        LogUtil.i(tag, "none ip has been qos");
                                    }
                                }

                            } catch (Exception exp) {
                                exp.printStackTrace();
                                LogUtil.i(tag, "Exception:" + exp.toString());
                            }

                            //信号管道映射上层回调
                            if (signalPipeCallback != null) {
                                // Sent even when no QoS was added, with the zero-time payload
                                // built above.
                                signalPipeCallback.notifySystemInfo(jsonObject.toString());
                            }
                            // SUCCESS here means the server answered with parsable JSON, not that
                            // QoS was applied.
                            infomap.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                            ReportBase.report("qosInfo", infomap);
                        }
                    }
                }).start();
            } else {
                String msg = "qosService功能无法开启，当前没有使用4G或者5G网络";
                LogUtil.i(tag, msg);
            }
        }

    }

    /**
     * qos Stop请求
     */
    public void stopQos(String ip) {
        // The ip argument is not used: every QoS entry is cancelled. Nothing happens when the QoS
        // switch is off.
        if (!getInstance().getControlConfig().getQosAvailable()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the caller, such as stopLocalMonitor, returns at once.
                QosService.getInstance().cancelQosAll();
                //映射上层回调
                if (signalPipeCallback != null) {
                    //生成上层回调参数，这里表示当前都没有IP需要qos
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonDetail = new JSONObject();
                    try {
                        // Read after cancelling, so qosState shows the state cancelQosAll left
                        // behind.
                        jsonDetail.put("qosState", QosService.getInstance().isQosByDevice());
                        jsonDetail.put("qosStartUnixTimestamp", 0);
                        jsonDetail.put("qosDuration", 0);
                        jsonDetail.put("qosTag", "");
                        jsonDetail.put("qosUuid", "");
                        jsonObject.put("qosInfo", jsonDetail);

                        signalPipeCallback.notifySystemInfo(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(tag, "Exception:" + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 查询ip的运营商和地理位置
     */
    public void queryIpInfo(String ip, VmpCallback queryIpInfoCallBack) {
        // Hands the ip and the caller's callback to a fresh IpInfoQuery; no state in this class is
        // touched.
        IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip, queryIpInfoCallBack);
    }


    /**
     * 检测网络延迟任务
     * 最多可设置50个ip同时进行网络延迟探测
     *
     * @param networkInfoParam    网络探测参数
     * @param networkInfoCallback 回调接口
     * @return int error code
     */
    public int detectNetDelayInfo(NetworkInfoParam networkInfoParam, NetworkInfoCallback networkInfoCallback) {
        //有效性检查
        if (mContext == null) {
            // Checked before anything else; it returns the init-invalid code.
            String msg = "[TransceiverManager.detectNetDelayInfo]please init first";
            LogUtil.e(tag, msg);
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        String msg = String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", networkInfoParam.getLocalSessionId());
        LogUtil.i(tag, msg);
        //初始IP列表
        ArrayList<String> ips = new ArrayList<>();
        // Caller addresses take priority. Otherwise rttDomain is resolved through DNS on a thread
        // of its own (the caller's may be the UI thread, where lookups are refused), which the
        // calling thread waits for.
        if (null != networkInfoParam.getIps() && 0 != networkInfoParam.getIps().size()) {
            // The caller's list is used as given; its entries are not checked as addresses.
            ips = networkInfoParam.getIps();
        } else {
            //如果接入方没有传入IP列表使用系统提供的Url来进行rtt检测
            msg = "[TransceiverManager.detectNetDelayInfo]use inner url to start detect";
            LogUtil.i(tag, msg);
            // Example: a domain shorter than 5 characters such as "a.bc" is rejected with the
            // init-invalid code.
            if (null == rttDomain || rttDomain.length() < 5) {
                msg = "[TransceiverManager.detectNetDelayInfo]please set rttDomain first";
                LogUtil.e(tag, msg);
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            }
            try {
                //使用默认域名进行rtt检测
                msg = String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s", rttDomain);
                LogUtil.i(tag, msg);
                FutureTask<InetAddress[]> lookup = new FutureTask<>(new Callable<InetAddress[]>() {
                    @Override
                    public InetAddress[] call() throws Exception {
                        return InetAddress.getAllByName(rttDomain);
                    }
                });
                new Thread(lookup).start();
                // get blocks until the lookup ends. A failed lookup throws here and is printed,
                // which leaves ips empty, so the size check below returns the param-invalid code.
                InetAddress[] ip = lookup.get();
                if (null == ip) {
                    msg = "[TransceiverManager.detectNetDelayInfo]getAllByName size is null";
                    LogUtil.i(tag, msg);
                } else {
                    msg = String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d", ip.length);
                    LogUtil.i(tag, msg);
                    for (InetAddress addr : ip) {
                        // Every resolved address is added as text, IPv6 ones included.
                        ips.add(addr.getHostAddress());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copies the caller's settings with the chosen ips, and the worker reads only this copy.
        final NetworkInfoParam networkInfoParam1 = new NetworkInfoParam.Builder().
                count(networkInfoParam.getCount()).
                size(networkInfoParam.getSize()).
                sotimeout(networkInfoParam.getSotimeout()).
                waittime(networkInfoParam.getWaittime()).
                localSessionId(networkInfoParam.getLocalSessionId()).
                duration(networkInfoParam.getDuration()).
                ips(ips).build();

        // Ranges enforced: 1 to 50 ips, size 32 to 1000, count 0 to 20000, waittime 2000 to
        // 100000, and sotimeout 1 to MAX_SOCKTIME. The first failure returns the param-invalid
        // code, and nothing starts.
        if (networkInfoParam1.getIps().size() > 50 || networkInfoParam1.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if (networkInfoParam1.getSize() > 1000 || networkInfoParam1.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Count 0 passes, but then the wait loop runs zero times and the callback fires with the
        // detections not awaited.
        if (networkInfoParam1.getCount() > 20000 || networkInfoParam1.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam1.getWaittime() > 100000 || networkInfoParam1.getWaittime() < 2000) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam1.getSotimeout() > ConfigConsts.MAX_SOCKTIME || networkInfoParam1.getSotimeout() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Cleared before the worker starts, so a cancel left over from an earlier run does not
        // stop this one.
        isDetectDelayCancelFlag = false;

        new Thread(new Runnable() {

            String name = "detect";

            @Override
            public void run() {
                String msg;
                HashMap<String, String> map = new HashMap<>();
                String localSessionId = networkInfoParam1.getLocalSessionId();
                //保存eventId至TransceiverManager
                TransceiverManager.getInstance().rttEventId = localSessionId;
                map.put("event_id", localSessionId);
                map.put("event_type", name);
                map.put("client_type", "INET4");
                map.put("client_iptype", "4");
                map.put("client_addr", "");
                map.put("network_type", NetUtil.getNetworkState(getAppContext()));
                map.put("size", String.valueOf(networkInfoParam1.getSize()));

                map.put("count", String.valueOf(networkInfoParam1.getCount()));
                map.put("duration", String.valueOf(networkInfoParam1.getDuration()));
                map.put("sotimeout", String.valueOf(networkInfoParam1.getSotimeout()));
                map.put("method", "udp");
                // icmpAvailable is a static flag that detectDelayAndPkgLossInfo sets to true,
                // which changes the method recorded here for every later run.
                if (NetworkInfo.icmpAvailable) {
                    map.put("method", "icmp");
                }
                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();
                ArrayList<String> resultList = new ArrayList<>();
                StringBuilder detail = new StringBuilder();
                long result_startTime = System.currentTimeMillis(); //检测开始时间
                int result_code = ErrorCode.SUCCESS.getKey();
                boolean notified = false;

                try {
                    //依次进行ping
                    for (String ip : networkInfoParam1.getIps()) {
                        // Starts every detection first and then waits for all of them together in
                        // the loop below.
                        NetworkInfo temp = new NetworkInfo(ip, networkInfoParam1.getSize(), networkInfoParam1.getCount(), networkInfoParam1.getDuration(), networkInfoParam1.getSotimeout());
                        temp.startDelayDetect();
                        String msg1 = "[TransceiverManager.detectNetDelayInfo]startDetect " + ip;
                        LogUtil.i(tag, msg1);
                        networkInfoList.add(temp);
                    }

                    //进行超时等待, 每20ms检测一次ping结果
                    for (int c = 0; c < networkInfoParam1.getCount() * 100; c++) {
                        //如果任务被取消, 停止并退出
                        if (isDetectDelayCancelFlag) {
                            //将正在运行的任务停掉
                            msg = "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task";
                            LogUtil.i(tag, msg);
                            for (NetworkInfo item : networkInfoList) {
                                msg = String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", item.getIp());
                                LogUtil.i(tag, msg);
                                item.stopDelayDetect();
                            }
                            // A cancelled run returns without a callback or a report.
                            return;
                        }
                        // Gives up 200 ms before waittime. Example: with waittime 5000 and 4850 ms
                        // elapsed, the sum 5050 is not below 5000, so all detections stop and the
                        // callback gets what they hold.
                        if ((System.currentTimeMillis() - result_startTime) + 200 < networkInfoParam1.getWaittime()) {
                            //如果全部都完成了或者都有结果，直接返回
                            boolean allFiniflag = true;
                            for (NetworkInfo item : networkInfoList) {
                                if (!item.isFinishDetect()) {//finish就代表有结果了
                                    allFiniflag = false; //进行中
                                    break;
                                }
                            }
                            // The loop is also capped at count*100 passes of about 20 ms each.
                            // Example: count 10 allows 1000 passes, roughly 20 s of sleeping,
                            // after which the loop ends without taking the waittime branch.
                            if (allFiniflag) {
                                break;  //可以跳出wait等待了
                            }

                            //仅仅是等待
                            SystemClock.sleep(20);
                        } else {
                            //终止无效的任务
                            for (NetworkInfo item : networkInfoList) {
                                msg = String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", item.getIp());
                                LogUtil.i(tag, msg);
                                item.stopDelayDetect();
                            }
                            //已经超过waittime,即便没有结果也回调上层
                            if (null != networkInfoCallback && !isDetectDelayCancelFlag) {
                                msg = "[TransceiverManager.detectNetDelayInfo] beyond waittime,but task is not be cancel, do callback anyway";
                                LogUtil.i(tag, msg);
                                networkInfoCallback.notifyDelayInfo(networkInfoList);
                                notified = true;
                            }

                            msg = "[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task";
                            LogUtil.i(tag, msg);
                            break;
                        }
                    }

                    // Checked again after the loop, since a cancel can land between the last pass
                    // and here.
                    if (isDetectDelayCancelFlag) {
                        msg = "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task";
                        LogUtil.i(tag, msg);
                        return;
                    }

                    //执行结束
                    // A run that went beyond waittime has called back already.
                    if (null != networkInfoCallback && !notified) {
                        msg = "[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal";
                        LogUtil.i(tag, msg);
                        networkInfoCallback.notifyDelayInfo(networkInfoList);
                    } else if (!notified) {
                        msg = "[TransceiverManager.detectNetDelayInfo] no callback";
                        LogUtil.i(tag, msg);
                    }

                    for (NetworkInfo item : networkInfoList) {
                        resultList.add(item.generateResult());

                        // Only an address longer than 7 characters replaces client_addr, and a
                        // later ip overwrites an earlier one, so the report keeps the last one
                        // that qualifies.
                        if (item.getClientIp().length() > 7) {
                            map.put("client_addr", item.getClientIp());
                        }
                        msg = "[TransceiverManager.detectNetDelayInfo] client_addr:" + item.getClientIp();
                        LogUtil.i(tag, msg);
                        detail.append(item.generateDetail());
                    }

                } catch (Exception e) {
                    //异常，直接按照不支持上报
                    result_code = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    // Any exception while starting, waiting or collecting marks the run
                    // unsupported; the report still goes out with what was gathered.
                    LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }

                long result_endTime = System.currentTimeMillis(); //检测结束时间

                map.put("cid", "");
                map.put("dbm", "");
                map.put("wifi", "");
                map.put("lbs", "");

                map.put("detail", detail.toString());
                map.put("result", resultList.toString());
                map.put("event_code", String.valueOf(result_code));
                // Measured from before the detections started to after the results were collected,
                // including all waiting.
                map.put("event_total_time", String.valueOf(result_endTime - result_startTime));

                LogUtil.i("ENQSDK", String.format("[detectNetDelayInfo]detectResult:%s", map.toString()));
                // Sent once per run that was not cancelled, whether or not a callback was given.
                ReportBase.report(name, map);


            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Used only when detectNetDelayInfo gets no ips; it is public, so callers can point it at
     * another host beforehand.
     */
    public String rttDomain = "speed-test.gamenet.example";
    /**
     * Set by each delay or loss detection thread to its local session id.
     */
    public String rttEventId = "";
    /**
     * Read by the delay detection thread on every wait pass and again after the loop.
     */
    private boolean isDetectDelayCancelFlag = false;

    /**
     * 检测网络丢包任务，如支持icmp则同时检测延迟
     * 最多可设置50个ip同时进行网络丢包检测
     *
     * @param networkInfoParam    网络探测参数
     * @param networkInfoCallback 回调接口
     * @return int error code
     */
    public int detectDelayAndPkgLossInfo(NetworkInfoParam networkInfoParam, NetworkInfoCallback networkInfoCallback) {
        //有效性检查
        if (mContext == null) {
            // Unlike detectNetDelayInfo, there is no DNS fallback and no waittime check, so the
            // ips must come from the caller.
            String msg = "[TransceiverManager.detectDelayAndPkgLossInfo]please init first";
            LogUtil.e(tag, msg);
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        String msg = String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", networkInfoParam.getLocalSessionId());
        LogUtil.i(tag, msg);


        final NetworkInfoParam networkInfoParam1 = new NetworkInfoParam.Builder().
                count(networkInfoParam.getCount()).
                size(networkInfoParam.getSize()).
                sotimeout(networkInfoParam.getSotimeout()).
                waittime(networkInfoParam.getWaittime()).
                localSessionId(networkInfoParam.getLocalSessionId()).
                duration(networkInfoParam.getDuration()).
                ips(networkInfoParam.getIps()).build();

        if (networkInfoParam1.getIps().size() > 50 || networkInfoParam1.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if (networkInfoParam1.getSize() > 1000 || networkInfoParam1.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam1.getCount() > 20000 || networkInfoParam1.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam1.getSotimeout() > ConfigConsts.MAX_SOCKTIME || networkInfoParam1.getSotimeout() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // These static switches are not reset in this class, so later runs of detectNetDelayInfo
        // also see them on and report icmp as their method.
        NetworkInfo.icmpAvailable = true;  //开启icmp探测
        NetworkInfo.lossDetectAvailable = true; //开启丢包探测

        new Thread(new Runnable() {

            String name = "detect";

            @Override
            public void run() {
                String msg;
                HashMap<String, String> map = new HashMap<>();
                String localSessionId = networkInfoParam1.getLocalSessionId();
                //保存eventId至TransceiverManager
                TransceiverManager.getInstance().rttEventId = localSessionId;
                map.put("event_id", localSessionId);
                map.put("event_type", name);
                map.put("client_type", "INET4");
                map.put("client_iptype", "4");
                map.put("client_addr", "");
                map.put("network_type", NetUtil.getNetworkState(getAppContext()));
                map.put("size", String.valueOf(networkInfoParam1.getSize()));

                map.put("count", String.valueOf(networkInfoParam1.getCount()));
                map.put("duration", String.valueOf(networkInfoParam1.getDuration()));
                map.put("sotimeout", String.valueOf(networkInfoParam1.getSotimeout()));
                map.put("method", "udp");
                if (NetworkInfo.icmpAvailable) {
                    map.put("method", "icmp");
                }
                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();

                long result_startTime = System.currentTimeMillis(); //检测开始时间
                int result_code = ErrorCode.SUCCESS.getKey();

                try {
                    //依次进行ping
                    for (String ip : networkInfoParam1.getIps()) {
                        NetworkInfo temp = new NetworkInfo(ip, networkInfoParam1.getSize(), networkInfoParam1.getCount(), networkInfoParam1.getDuration(), networkInfoParam1.getSotimeout());
                        temp.startDelayDetect();
                        String msg1 = "[TransceiverManager.detectDelayAndPkgLossInfo]startDetect " + ip;
                        LogUtil.i(tag, msg1);
                        networkInfoList.add(temp);
                    }

                    //等待探测结束, 每20ms检测一次
                    for (int c = 0; c < networkInfoParam1.getCount() * 1000; c++) {
                        //如果全部都完成了或者都有结果，直接返回
                        boolean allFiniflag = true;
                        for (NetworkInfo item : networkInfoList) {
                            if (!item.isFinishDetect()) {//finish就代表有结果了
                                allFiniflag = false; //进行中
                                break;
                            }
                        }
                        // Ends as soon as every detection has finished; otherwise the only bound
                        // is count*1000 passes of about 20 ms. Example: count 10 allows 10000
                        // passes, roughly 200 s.
                        if (allFiniflag) {
                            break;  //可以跳出wait等待了
                        }

                        //仅仅是等待
                        SystemClock.sleep(20);
                    }

                    //执行结束
                    if (null != networkInfoCallback) {
                        msg = "[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal";
                        LogUtil.i(tag, msg);
                        // Called once when not null, whether or not every detection finished.
                        networkInfoCallback.notifyDelayInfo(networkInfoList);
                    } else {
                        msg = "[TransceiverManager.detectDelayAndPkgLossInfo] no callback";
                        LogUtil.i(tag, msg);
                    }
                } catch (Exception e) {
                    //异常，直接按照不支持上报
                    result_code = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }

                long result_endTime = System.currentTimeMillis(); //检测结束时间

                try {
                    // Read after the run; if this throws, the exception is printed and cid, dbm,
                    // wifi and lbs are all left out of the report.
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");
                    map.put("cid", cid);
                    map.put("dbm", dbm);
                    map.put("wifi", "");
                    map.put("lbs", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike the delay detection, detail and result are sent empty; the measured
                // values reach only the callback.
                map.put("detail", "");
                map.put("result", "");
                map.put("event_code", String.valueOf(result_code));
                map.put("event_total_time", String.valueOf(result_endTime - result_startTime));

                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s", map.toString()));
                ReportBase.report(name, map);


            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * 检测网络带宽任务
     *
     * @param networkInfoParam    网络探测参数
     * @param networkInfoCallback 回调接口
     * @return int error code
     */
    public int detectBandwidthInfo(NetworkInfoParam networkInfoParam, NetworkInfoCallback networkInfoCallback) {
        //有效性检查
        if (mContext == null) {
            String msg = "[TransceiverManager.detectNetBandwidthInfo]please init first";
            LogUtil.e(tag, msg);
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Exactly one ip. Only the duration is range-checked below, so size, count and sotimeout
        // go to NetworkInfo as given.
        if (networkInfoParam.getIps().size() != 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Example: 30000 passes and 30001 is rejected.
        if (networkInfoParam.getDuration() > 30000 || networkInfoParam.getDuration() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        new Thread(new Runnable() {

            String name = "detect";

            @Override
            public void run() {

                HashMap<String, String> map = new HashMap<>();
                // Each bandwidth run gets a fresh UUID event id instead of the caller's session
                // id, and rttEventId is left alone.
                map.put("event_id", CosSigUtil.getUUID());
                map.put("event_type", name);
                map.put("client_type", "INET4");
                map.put("client_iptype", "4");
                map.put("client_addr", "");
                map.put("network_type", NetUtil.getNetworkState(getAppContext()));
                map.put("size", String.valueOf(networkInfoParam.getSize()));

                map.put("count", String.valueOf(networkInfoParam.getCount()));
                map.put("duration", String.valueOf(networkInfoParam.getDuration()));
                map.put("method", "http");
                long result_startTime = System.currentTimeMillis();
                int result_code = ErrorCode.SUCCESS.getKey();
                JSONObject callbackResult = new JSONObject();
                JSONObject callbackData = new JSONObject();
                try {
                    // Prefilled as a success with bandwidth 0.0, so a run that throws only flips
                    // result and message.
                    callbackResult.put("result", true);
                    callbackResult.put("message", "OK");
                    callbackData.put("bandwidth", 0.0);
                    callbackResult.put("data", callbackData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]generate callbackResult error:" + e.toString());
                }
                try {
                    //只进行一次带宽探测
                    NetworkInfo networkInfo = new NetworkInfo(networkInfoParam.getIps().get(0),
                            networkInfoParam.getSize(),
                            networkInfoParam.getCount(),
                            networkInfoParam.getDuration(),
                            networkInfoParam.getSotimeout());
                    String msg1 = String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s", networkInfo.getIp());
                    LogUtil.i(tag, msg1);
                    networkInfo.startBandwidthDetect();
                    // Example: duration 3000 sleeps 3050 ms, stops, then sleeps 50 ms more, so the
                    // result is read about 3100 ms after the start.
                    SystemClock.sleep(networkInfoParam.getDuration() + 50);
                    networkInfo.stopBandwidthDetect();
                    SystemClock.sleep(50);
                    msg1 = String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s", networkInfo.getIp());
                    LogUtil.i(tag, msg1);
                    // Read only after the stop and the short settle sleep above.
                    callbackData.put("bandwidth", networkInfo.getAvgBandwidth());
                    map.put("detail", String.valueOf(networkInfo.getAvgBandwidth()));
                    map.put("result", String.valueOf(networkInfo.getAvgBandwidth()));
                } catch (Exception e) {
                    result_code = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + e.toString());
                    try {
                        callbackResult.put("result", false);
                        callbackResult.put("message", "detect error:" + e.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                if (null != networkInfoCallback) {
                    // The callback gets a JSON string with result, message and data.bandwidth, on
                    // success and on failure alike.
                    networkInfoCallback.notifyBandwidth(callbackResult.toString());
                } else {
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:" +
                            networkInfoParam.getIps().toString());
                }
                long result_endTime = System.currentTimeMillis(); //检测结束时间

                map.put("event_code", String.valueOf(result_code));
                map.put("event_total_time", String.valueOf(result_endTime - result_startTime));

                ReportBase.report(name, map);
            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 将版本号写入bugly的shared_file中, 方便Bugly查询到SDK的版本号
     */
    private void initBuglyShareInfo() {
        // Needs a context from init. It writes the SDK version on a background thread into a
        // SharedPreferences file opened in private mode (0).
        if (getAppContext() == null) {
            //如果appContext为空，则说明没有init过
            LogUtil.i(tag, "please init first");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取sharedpreferences对象
                    SharedPreferences bugly = getAppContext().getSharedPreferences("BuglySdkInfos", 0);
                    //获取编辑器经行编辑
                    SharedPreferences.Editor editor = bugly.edit();
                    //以SDK在bugly的标识为key存储版本号
                    editor.putString("YOUR_BUGLY_APP_ID", TransceiverManager.getInstance().getVersion());
                    // apply commits asynchronously, so the log below can come before the write
                    // reaches disk.
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }
            }
        }, "transceiverBuglyShared").start();
    }

    /**
     * Lazy holder: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen exactly once across threads.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }
}
