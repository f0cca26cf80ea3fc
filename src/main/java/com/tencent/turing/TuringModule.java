/*
 * Base for a module that connects an Engine's gesture task to TouchMonitor and forwards engine
 * output to the module's message queue. The convenience constructor builds its own ModuleContext
 * and Engine and attaches a MasterManager. The config field is never assigned here; it selects the
 * touch target and the gesture type. startMonitoring registers the gesture task as the touch
 * handler for one target and stopMonitoring undoes that, while bindGestureListener picks the
 * tracker the task uses. Data and results are posted as MSG_DATA messages, master data goes to a
 * listener set through startWithListener, and exceptions go to the context's exception handler.
 */
package com.tencent.turing;

import android.content.Context;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;
import com.tencent.turingsmi.sdk.TuringSMIJob;

import java.util.List;

public abstract class TuringModule extends ModuleBase implements ModuleConfig, EngineCallback, DataCallback, ErrorCallback {
    protected StartConfig.Builder config;
    protected ModuleContext mModuleContext;
    protected Engine engine;
    private MasterDataListener masterDataListener;

    public TuringModule(String name, ModuleContext context, Engine engine) {
        super(name);
        this.mModuleContext = context;
        this.engine = engine;
    }

    public TuringModule(Context context, TuringSMIJob job) {
        this("TuringSMI", new ModuleContext(context, job), new Engine());
        // attach runs after this(...) has set mModuleContext and engine, and both attach and the
        // MasterManager receive them.
        attach(mModuleContext, new MasterManager(this, engine));
    }

    protected boolean startMonitoring() {
        // Without a config nothing is monitored and the call reports failure.
        if (config == null) {
            return false;
        }
        boolean ok = false;
        Task task = engine.getTaskRegistry().getTasks().get(Engine.TASK_GESTURE);
        // A missing gesture task, or one that is not a GestureHost, leaves ok false.
        if (task instanceof GestureHost) {
            GestureHost host = (GestureHost) task;
            // Only one target is monitored, checked in the order activity, view, touch wrapper;
            // for example, with both an activity and a view set, the view is ignored.
            if(config.getMonitorActivity() != null){
                ok = TouchMonitor.getInstance().monitorActivity(config.getMonitorActivity(),host,new ActivityLifecycleListener(this));
            } else if(config.getMonitorView() != null){
                ok = TouchMonitor.getInstance().monitorView(config.getMonitorView(),host);
            } else if(config.getMonitorTouchWrapper() != null){
                ok = TouchMonitor.getInstance().monitorTouchWrapper(config.getMonitorTouchWrapper(),host);
            }

        }
        return ok;
    }

    protected void bindGestureListener() {
        Task task = engine.getTaskRegistry().getTasks().get(Engine.TASK_GESTURE);
        if (task instanceof GestureHost) {
            BaseTouchHandler handler = null;
            // The single gesture type gets TouchTracker and the multi type gets TouchTracker2; any
            // other type leaves the task's current handler unchanged.
            if (getBuilder().getGestureType() == GestureType.GESTURETYPE_SINGLE) {
                handler = new TouchTracker(mModuleContext, this);
            } else if (getBuilder().getGestureType() == GestureType.GESTURETYPE_MULTI) {
                handler = new TouchTracker2(mModuleContext, this);
            }
            if (handler != null) {
                ((GestureHost) task).setTouchHandler(handler);
            }

        }
    }

    protected void stopMonitoring() {
        if(config != null){
            // Uses the same priority as startMonitoring, so the target that was registered is the
            // one removed.
            if(config.getMonitorActivity() != null){
                TouchMonitor.getInstance().unmonitorActivity(config.getMonitorActivity());
            } else if(config.getMonitorView() != null){
                TouchMonitor.getInstance().unmonitorView(config.getMonitorView());
            } else if(config.getMonitorTouchWrapper() != null){
                TouchMonitor.getInstance().unmonitorTouchWrapper(config.getMonitorTouchWrapper());
            }
            // All three targets are cleared afterwards, so a later startMonitoring registers
            // nothing until config is given new targets.
            config.setMonitorActivity(null);
            config.setMonitorView(null);
            config.setMonitorTouchWrapper(null);
        }
    }

    @Override
    public void dispatchMasterData(int what, MasterData data) {
        if (masterDataListener != null) {
            masterDataListener.onMasterDataCallBack(what, data);
        }
    }

    @Override
    public void reportException(Throwable t) {
        if (this.mModuleContext != null
                && this.mModuleContext.getExceptionHandler() != null) {
            this.mModuleContext.getExceptionHandler().handleCatchException(t, "turing_engine");
        }
    }

    public void destroy() {

    }

    @Override
    public abstract boolean isRunning();

    public abstract boolean canStart();

    protected void toggleTask(Task task) {
        if (task != null) {
            // Running is set to the negation of stop's result, so a stop that returns true marks
            // the task not running.
            task.setRunning(!task.stop());
        }
    }

    public class VarArgs {
        public Object[] args;

        public VarArgs(Object... args) {
            this.args = args;
        }
    }

    @Override
    public StartConfig.Builder getBuilder() {
        return config;
    }

    public boolean startWithListener(StartConfig.Builder builder, Callback listener) {
        // set listener
        setListener(listener);
        // Only stores the listener, and this base version always returns false.
        return false;
    }

    public boolean stopWith(StopConfig.Builder builder, long holdTime) {
        return false;
    }

    private void setListener(Callback listener) {
        // A listener that is not a MasterDataListener is ignored, and any earlier one stays in
        // place.
        if (listener instanceof MasterDataListener) {
            this.masterDataListener = (MasterDataListener) listener;
        }
    }

    @Override
    public void sendDataList(List<DataItem> dataList) {
        // Both sends use MSG_DATA, and the middle argument, 1 for data lists and 11 for results,
        // tells the two payloads apart.
        postMessage(MSG_DATA, 1, dataList);
    }

    @Override
    public void sendResult(TouchEvent event) {
        postMessage(MSG_DATA, 11, event);
    }

    protected void runTask(Task task, Object... args) {
        // A running task is not restarted, and the running flag becomes whatever start returns.
        if (task != null && !task.isRunning()) {
            task.setRunning(task.start(args));
        }
    }

    protected void finishTask(Task task) {
        if (task != null) {
            task.finish();
        }
    }
}
