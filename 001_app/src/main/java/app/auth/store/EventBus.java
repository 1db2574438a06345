/*
 * Static front end to one shared ListenerRegistry. register scans a listener's class and
 * superclasses for interfaces whose declared methods all return void, and files the listener under
 * each one. createProxy returns an object of such an interface. Calls on it are forwarded to every
 * listener filed under the method's declaring interface.
 */
package app.auth.store;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EventBus {

    public static final ListenerRegistry registry = new ListenerRegistry();

    /**
     * <p>创建接口类型的监听器（Proxy）</p>
     * @param interfaceClz  接口的类类型
     * @param <T>           接口泛型类型
     * @return 对应接口类型的监听器（Proxy）
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> T createProxy(@NonNull Class<T> interfaceClz) {
        // Proxy can only implement interfaces, so classes are rejected.
        if(!interfaceClz.isInterface()) {
            throw new IllegalArgumentException("only support interface clz");
        }
        ClassLoader classLoader = interfaceClz.getClassLoader();
        Class<?>[] interfaces = {interfaceClz};
        ListenerInvocationHandler handler = new ListenerInvocationHandler(registry);


        // 使用java proxy进行动态代理生成
        Object proxy = Proxy.newProxyInstance(classLoader, interfaces, handler);
        return (T) proxy;
    }

    /**
     * 注册监听器
     * @param listener 注册的监听器
     */
    public static void register(@NonNull Object listener) {
        // 获取须要进行注册的订阅者类
        Class<?> subscriberClass = listener.getClass();
        List<Class<?>> subscriberInterfaces;
        // 同步锁
        synchronized (registry) {
            // 尝试获取缓存，避免重复扫描
            subscriberInterfaces = registry.subscribersCache.get(subscriberClass);
            if(subscriberInterfaces == null) {
                subscriberInterfaces = new ArrayList<>();
                Class<?> clz = subscriberClass;
                // 沿父类链向上遍历，直至到达Object类型
                while (clz != null && clz != Object.class) {
                    // 遍历收集订阅者接口
                    registry.collectListenerInterfaces(subscriberInterfaces, clz, false);
                    clz = clz.getSuperclass();
                }
                // 仅缓存非空的收集结果
                if(!subscriberInterfaces.isEmpty()) {
                    // A class with no matching interface is therefore rescanned on every register
                    // call.
                    registry.subscribersCache.put(subscriberClass, subscriberInterfaces);
                }
            }
        }

        if(!subscriberInterfaces.isEmpty()) {
            // 按接口类型登记当前监听器
            registry.writeLock.lock();
            Iterator<Class<?>> infs = subscriberInterfaces.iterator();
            while (infs.hasNext()) {
                ArraySet<Object> listeners;
                Class<?> interfaceClz = infs.next();
                int idx = registry.listenersByType.indexOfKey(interfaceClz);
                // 首次进入，需要创建集合
                if(idx < 0) {
                    listeners = new ArraySet<>(1);
                    registry.listenersByType.put(interfaceClz, listeners);
                } else {
                    listeners = registry.listenersByType.valueAt(idx);
                }
                // ArraySet keeps one entry per equal listener, so registering the same object
                // twice, or an interface listed twice through a superclass, adds it once.
                listeners.add(listener);
            }
            registry.writeLock.unlock();
        }
    }
}
