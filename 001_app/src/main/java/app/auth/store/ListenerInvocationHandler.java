/*
 * Dispatches each proxy call synchronously, on the calling thread, to the listeners registered for
 * the method's declaring interface.
 */
package app.auth.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * 监听器事件分发处理器
 */
public class ListenerInvocationHandler implements InvocationHandler {
    public final ListenerRegistry registry;

    public ListenerInvocationHandler(ListenerRegistry registry) {
        this.registry = registry;
    }

    /**
     * 根据监听器接口类，获取已注册监听器的副本
     */
    @Nullable
    private Set<Object> getListeners(@NonNull Class<?> listenerClz) {
        ListenerRegistry reg = this.registry;
        Set<Object> result = null;
        reg.readLock.lock();
        ArraySet<Object> listeners = reg.listenersByType.get(listenerClz);
        if(listeners != null && !listeners.isEmpty()) {
            // Copying under the read lock lets listeners register during dispatch without
            // disturbing the loop.
            result = new ArraySet<>(listeners);
        }
        reg.readLock.unlock();
        return result;
    }

    @Override
    public Object invoke(Object proxy, @NonNull Method method, @Nullable Object[] args) throws Throwable {
        Class<?> declaringClass = method.getDeclaringClass();
        if (Object.class == declaringClass) {
            // equals, hashCode and toString run on the handler, not on the listeners.
            return method.invoke(this, args);
        }
        Set<Object> listeners = getListeners(declaringClass);
        if(listeners == null || listeners.isEmpty()) {
            return null;
        }

        for(Object listener : listeners) {
            // Listeners run in set order. An exception from one arrives wrapped in
            // InvocationTargetException and stops the rest.
            method.invoke(listener, args);
        }

        // Always null, which is why only void-only interfaces are collected.
        return null;
    }
}
