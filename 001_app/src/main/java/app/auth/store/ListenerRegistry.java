/*
 * Holds the state that EventBus and ListenerInvocationHandler share. This is a read-write lock
 * guarding the interface-to-listeners map, plus a cache of matching interfaces per subscriber
 * class. The reflection helpers here decide which interfaces qualify. An interface qualifies only
 * when it declares at least one method and every declared method returns void.
 */
package app.auth.store;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ListenerRegistry {
    /**
     * 读写锁
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * 写锁
     */
    public final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    /**
     * 读锁
     */
    public final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

    /**
     * 根据接口类型，进行归类
     */
    public final SimpleArrayMap<Class<?>, ArraySet<Object>> listenersByType = new SimpleArrayMap<>(4);
    /**
     * 订阅者类所实现了的所有订阅者接口
     */
    public final SimpleArrayMap<Class<?>, List<Class<?>>> subscribersCache = new SimpleArrayMap<>();

    /**
     * <p>判断是否为标准监听接口。
     * 要求所有方法返回类型都是void</p>
     * @param listenerClz      监听器类
     * @param throwIfMismatch  是否直接抛错
     * @return 如果接口符合要求，返回 {@code true}
     */
    public final boolean hasOnlyVoidMethods(@NonNull Class<?> listenerClz, boolean throwIfMismatch) {
        // Only methods declared directly on this interface are checked; inherited ones are checked
        // when the recursion visits the parent interface.
        Method[] methods = listenerClz.getDeclaredMethods();
        if(methods == null || methods.length == 0) {
            // An interface with no methods of its own, such as one that only extends others, is
            // not collected, though its parents still are.
            return false;
        }
        for(Method method : methods) {
            Class<?> returnType = method.getReturnType();
            if(returnType != void.class) {
                // 异常条件
               if(throwIfMismatch) {
                   throw new UnsupportedOperationException("class<"
                           + listenerClz.getName()
                           + "> method "
                           + method
                           + " return type is "
                           + returnType
                           + ". but only support void return type");
               }
               return false;
            }
        }
        return true;
    }


    /**
     * <p>尝试收集监听器接口，会递归遍历接口的父接口</p>
     * <p>只收集方法返回类型全为void的接口；
     * throwIfMismatch为true时，如果一个interface 存在非void返回的方法，抛异常</p>
     * @param result           收集的集合
     * @param listenerClz      当前收集的监听器类
     * @param throwIfMismatch  非void检查失败是否抛异常
     */
    public final void collectListenerInterfaces(@NonNull List<Class<?>> result,
                                                @NonNull Class<?> listenerClz,
                                                boolean throwIfMismatch) {
        // A class is never added itself; only interfaces reached from it are.
        if(listenerClz.isInterface()) {
            if(hasOnlyVoidMethods(listenerClz, throwIfMismatch)) {
                result.add(listenerClz);
            }
        }
        // 递归遍历父接口
        Class<?>[] interfaces = listenerClz.getInterfaces();
        if(interfaces != null && interfaces.length > 0) {
            for(Class<?> inf : interfaces) {
                // The walk is depth first. For a class implementing AccountListener, the class is
                // skipped, while AccountListener declares four void methods and is added. A parent
                // shared by several paths can be added more than once.
                collectListenerInterfaces(result, inf, throwIfMismatch);
            }
        }
    }
}
