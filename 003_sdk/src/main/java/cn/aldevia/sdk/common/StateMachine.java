package cn.aldevia.sdk.common;

import android.os.Handler;
import android.os.Looper;

import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A state machine whose events are handled one at a time, in posting order, on the given
 * Android looper; where there is none (Looper.getMainLooper() is null on a plain JVM) on the
 * SDK's main loop. An event that the current state has no link for is ignored.
 */
public class StateMachine {
    private static final String TAG = "StateMachine";

    private final Handler handler;
    private final XHandlerable xHandler;
    private volatile State currentState;
    private volatile boolean running;

    public abstract static class State {
        private final String name;
        private final Map<Enum<?>, State> links = new HashMap<>();

        public State(String name) {
            this.name = name;
        }

        /**
         * On event, the machine moves from this state to the given one (which may be this one).
         */
        public void linkTo(@NotNull State state, @NotNull Enum<?> event) {
            links.put(event, state);
        }

        public boolean isEqualState(Class<? extends State> stateClass) {
            return getClass() == stateClass;
        }

        public void onEnter(State fromState, Enum<?> event, Object data) {
        }

        public void onLeave(State toState, Enum<?> event, Object data) {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public StateMachine(@Nullable Looper looper) {
        if (looper != null) {
            handler = new Handler(looper);
            xHandler = null;
        } else {
            XLinkHandlerHelper helper = XLinkHandlerHelper.getInstance();
            handler = null;
            xHandler = helper.getHandlerable(helper.getMainLooperable());
        }
    }

    /**
     * Sets the first state without entering it; events are handled from now on.
     */
    public void start(@NotNull State initialState) {
        currentState = initialState;
        running = true;
    }

    /**
     * Events still queued and posted later are ignored.
     */
    public void stop(int code) {
        running = false;
        XLog.d(TAG, "stopped in " + currentState + " with code " + code);
    }

    public State getCurrentState() {
        return currentState;
    }

    public void postEvent(@NotNull Enum<?> event) {
        postEvent(event, null);
    }

    public void postEvent(@NotNull final Enum<?> event, @Nullable final Object data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleEvent(event, data);
            }
        };
        if (handler != null) {
            handler.post(runnable);
        } else {
            xHandler.sendXMessage(XLinkHandlerHelper.getInstance().getMessageable(0, null, runnable, null));
        }
    }

    private void handleEvent(Enum<?> event, Object data) {
        State from = currentState;
        if (!running || from == null) {
            return;
        }
        State to = from.links.get(event);
        if (to == null) {
            XLog.d(TAG, "ignore " + event + " in " + from);
            return;
        }
        from.onLeave(to, event, data);
        currentState = to;
        to.onEnter(from, event, data);
    }
}
