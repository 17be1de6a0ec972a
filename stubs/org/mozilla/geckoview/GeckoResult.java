// Stand-in for GeckoView's GeckoResult: a value that completes once and then runs the listeners given to then().
// The stand-in's results never complete exceptionally, so an exception listener is accepted and never called.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    private boolean complete;
    private T value;
    private final List<Runnable> waiting = new ArrayList<>();

    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("GeckoResult is already complete");
            }
            complete = true;
            this.value = value;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener, OnExceptionListener<U> exceptionListener) {
        GeckoResult<U> next = new GeckoResult<>();
        Runnable listener = () -> {
            try {
                GeckoResult<U> chained = valueListener.onValue(value);
                if (chained == null) {
                    next.complete(null);
                } else {
                    chained.then(chainedValue -> {
                        next.complete(chainedValue);
                        return null;
                    }, null);
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return next;
            }
        }
        // Listeners run at once on the calling or completing thread, whereas GeckoView posts them
        // to the looper of the thread that created the result.
        listener.run();
        return next;
    }
}
