/*
 * Resolves class names to Class objects through the calling thread's context class loader, and to
 * shared instances, caching both in static concurrent maps keyed by name. getObjectForName goes
 * through getClassForName, so one call fills both caches. Failures are logged and rethrown as
 * ZookeeperException carrying the original cause, and nothing is cached for a name that failed.
 * Each instance is built once through the no-argument constructor and then handed to every later
 * caller.
 */
package com.symetor.dp.zookeeper.utils;

import com.symetor.dp.zookeeper.ZookeeperException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

/**
 * 
 * Title: ClassCacheUtils.java
 *
 * Description:  
 * 类及实例缓存管理器
 * 
 */
public class ClassCacheUtils
{
    private static final Logger logger = LogManager.getLogger(ClassCacheUtils.class);
    
    private static final Map<String,Class<?>> CLASS_CACHE = new ConcurrentHashMap<String,Class<?>>(1000);
    
    private static final Map<String,Object> OBJECT_CACHE = new ConcurrentHashMap<String,Object>(1000);
    
    /**
     * 
     * 方法描述：根据类名获取类
     * @param className 类名
     * @return Class<?> 类 
     * @exception ZookeeperException
     */
    public static Class<?>
        getClassForName(String className)
    {
        Class<?> targetClass = CLASS_CACHE.get(className);

        if (null == targetClass)
        {
            try
            {
                
                // Which classes are visible depends on the context class loader of whichever
                // thread makes the first call for a name.
                targetClass = 
                    ClassUtils.forName(className, Thread.currentThread().getContextClassLoader());
                
                CLASS_CACHE.put(className, targetClass);
            }
            catch (Throwable t)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("获取类名为:");
                sb.append(className);
                sb.append("类时发生异常,异常信息为:");
                sb.append(t.getMessage());
                logger.error(sb.toString(), t);
                
                throw new ZookeeperException(sb.toString(), t);
            }

        }

        return targetClass;
    }

    /**
     * 
     * 方法描述：根据类名获取实例
     * @param className 类名
     * @return Object 实例 
     * @exception ZookeeperException
     */
    public static Object getObjectForName(String className)
    {

        Object obj = OBJECT_CACHE.get(className);

        if (null == obj)
        {
            Class<?> targetClass = getClassForName(className);

            try
            {
                // Needs an accessible no-argument constructor; a ZookeeperException from
                // getClassForName is raised before this try and passes through unchanged.
                obj = targetClass.newInstance();
            }
            catch (Exception e)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("创建类名为:");
                sb.append(className);
                sb.append("实例时,发生异常,异常信息为:");
                sb.append(e.getMessage());
                logger.error(sb.toString(), e);
                
                throw new ZookeeperException(sb.toString(), e);
            }

            // Stored only after construction succeeded.
            OBJECT_CACHE.put(className, obj);
        }

        return obj;

    }

}
