/*
 * Decides whether a class or class name may be deserialized by checking it against built-in lists,
 * each extended from a comma-separated system property: exact blocked names, blocked package
 * prefixes and, in strict mode, name regexes and blocked interfaces. A separate exclude list of
 * class names and package prefixes is answered by isBlacklistExclude; how that result combines
 * with isBlacklist is left to callers. Each public check caches its boolean per name in its own
 * LRU map, and isBlacklist logs an error with a SecurityException every time it returns true,
 * whether the answer was cached or not. Only the two exclude lists are rebuilt at run time, when
 * isBlacklistExclude notices that their system properties changed, which it checks at most once
 * per interval.
 */
package kd.bos.mservice.common.serialization;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 反序列化黑名单配置
 */
public final class SerializationBlacklistConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerializationBlacklistConfig.class.getName());

    /**
     * Cache for isBlacklist(Class), keyed by Class.getName(). It is kept apart from the name-keyed
     * cache because the Class path also inspects interfaces, so the same name can get a different
     * answer there.
     */
    private final LRUCacheMap<String, Boolean> CACHE_CLASS_ISBLACKLIST_MAP = new LRUCacheMap<>(20000);

    private final LRUCacheMap<String, Boolean> CACHE_CLASSNAME_ISBLACKLIST_MAP = new LRUCacheMap<>(20000);

    /**
     * Exact fully qualified names. They are also matched against the part of a nested name before
     * its first '$'.
     */
    private final Set<String> BLACKLIST_CLASS_SET = new HashSet<>();
    private final String BLACKLIST_CLASS_KEY = "serialization.blacklist.class";

    /**
     * Prefixes matched with String.startsWith on the full name.
     */
    private final Set<String> BLACKLIST_PACKAGE_SET = new HashSet<>();
    private final String BLACKLIST_PACKAGE_KEY = "serialization.blacklist.package";

    /**
     * Regular expressions used with String.matches, which must match the whole name, so
     * ".*Factory$" hits "org.x.BeanFactory" but not "org.x.FactoryBean".
     */
    private final Set<String> BLACKLIST_STRICTMODE_CLASS_SET = new HashSet<>();
    private final String BLACKLIST_STRICTMODE_CLASS_KEY = "serialization.blacklist.strictmode.class";

    /**
     * Interface names compared only with the interfaces a Class declares directly through
     * getInterfaces, and only on the Class-based path.
     */
    private final Set<String> BLACKLIST_STRICTMODE_INTERFACE_SET = new HashSet<>();
    private final String BLACKLIST_STRICTMODE_INTERFACE_KEY = "serialization.blacklist.strictmode.interface";

    /**
     * Fixed at construction. When false, neither the regexes nor the interface set are consulted.
     */
    private final boolean strictMode;

    /**
     * Cache for isBlacklistExclude. It is cleared whenever either exclude set is swapped, so
     * answers computed from the old sets are dropped.
     */
    private final LRUCacheMap<String, Boolean> CACHE_CLASSNAME_EXCLUDE_MAP = new LRUCacheMap<>(20000);

    /**
     * Not final, because checkPropertyUpdate replaces it with a freshly built set instead of
     * changing its contents.
     */
    private Set<String> BLACKLIST_EXCLUDE_CLASS_SET = new HashSet<>();

    private final String BLACKLIST_EXCLUDE_CLASS_KEY = "serialization.blacklist.exclude.class";
    /**
     * Raw property value last read by initBlacklistExcludeClass, or "" when the property is unset.
     * checkPropertyUpdate compares the current property with it to detect a change.
     */
    private String BLACKLIST_EXCLUDE_CLASS_VALUE;

    private Set<String> BLACKLIST_EXCLUDE_PACKAGE_SET = new HashSet<>();

    private final String BLACKLIST_EXCLUDE_PACKAGE_KEY = "serialization.blacklist.exclude.package";
    private String BLACKLIST_EXCLUDE_PACKAGE_VALUE;


    /**
     * Start of the current reload interval, in epoch milliseconds.
     */
    private long lastCheckTime = System.currentTimeMillis();

    /**
     * Held only while an exclude set is rebuilt and swapped in.
     */
    private final Lock lock = new ReentrantLock();

    SerializationBlacklistConfig() {
        // Boolean.parseBoolean returns true only for "true", ignoring case, so any other value
        // such as "yes" turns strict mode off. An unset property leaves it on.
        strictMode = Boolean.parseBoolean(System.getProperty("mservice.serialization.blacklist.strictmode.enable", "true"));
        init();
    }


    /**
     * Fills every list from its built-in entries, followed by the matching system property. The
     * exclude initializers also record the raw property values used later for change detection.
     */
    void init() {
        initBlacklistClass(BLACKLIST_CLASS_SET);
        initBlacklistPackage(BLACKLIST_PACKAGE_SET);
        initBlacklistStrictModeClass(BLACKLIST_STRICTMODE_CLASS_SET);
        initBlacklistStrictModeInterface(BLACKLIST_STRICTMODE_INTERFACE_SET);
        initBlacklistExcludeClass(BLACKLIST_EXCLUDE_CLASS_SET);
        initBlacklistExcludePackage(BLACKLIST_EXCLUDE_PACKAGE_SET);
    }

    /**
     * 禁止反序列化的类
     */
    void initBlacklistClass(Set<String> blacklistClassSet) {
        //com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl
        setAdd(blacklistClassSet, "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl");
        //org.apache.commons.collections.functors.InvokerTransformer
        setAdd(blacklistClassSet, "org.apache.commons.collections.functors.InvokerTransformer");
        //org.apache.commons.collections.functors.InstantiateTransformer
        setAdd(blacklistClassSet, "org.apache.commons.collections.functors.InstantiateTransformer");
        //org.apache.commons.collections.functors.ChainedTransformer
        setAdd(blacklistClassSet, "org.apache.commons.collections.functors.ChainedTransformer");
        //org.apache.commons.collections.functors.ConstantTransformer
        setAdd(blacklistClassSet, "org.apache.commons.collections.functors.ConstantTransformer");
        //org.codehaus.groovy.runtime.ConvertedClosure
        setAdd(blacklistClassSet, "org.codehaus.groovy.runtime.ConvertedClosure");
        //org.codehaus.groovy.runtime.MethodClosure
        setAdd(blacklistClassSet, "org.codehaus.groovy.runtime.MethodClosure");
        //javax.swing.UIDefaults
        setAdd(blacklistClassSet, "javax.swing.UIDefaults");
        //javax.swing.UIDefaults$ProxyLazyValue
        setAdd(blacklistClassSet, "javax.swing.UIDefaults$ProxyLazyValue");
        //javax.management.remote.rmi.RMIConnector
        setAdd(blacklistClassSet, "javax.management.remote.rmi.RMIConnector");
        //javax.naming.Reference
        setAdd(blacklistClassSet, "javax.naming.Reference");
        //com.sun.rowset.JdbcRowSetImpl
        setAdd(blacklistClassSet, "com.sun.rowset.JdbcRowSetImpl");
        //sun.rmi.server.UnicastRef
        setAdd(blacklistClassSet, "sun.rmi.server.UnicastRef");
        //java.io.FileInputStream
        setAdd(blacklistClassSet, "java.io.FileInputStream");
        //java.io.FileOutputStream
        setAdd(blacklistClassSet, "java.io.FileOutputStream");
        //java.lang.ProcessBuilder
        setAdd(blacklistClassSet, "java.lang.ProcessBuilder");
        //java.lang.Runtime
        setAdd(blacklistClassSet, "java.lang.Runtime");

        String configBlacklistClass = System.getProperty(BLACKLIST_CLASS_KEY);
        if (configBlacklistClass != null && !configBlacklistClass.trim().isEmpty()) {
            // Entries are separated by commas; setAdd trims each one and drops blanks, so "a.B,
            // ,c.D" adds "a.B" and "c.D".
            String[] tempArray = configBlacklistClass.split(",");
            for (String tempClass : tempArray) {
                setAdd(blacklistClassSet, tempClass);
            }
        }
    }

    /**
     * 反序列化剔除黑名单的类
     */
    void initBlacklistExcludeClass(Set<String> blacklistExcludeClassSet) {
        setAdd(blacklistExcludeClassSet, "kd.bos.entity.plugin.support.core.SerializableTypeWrapper$TypeProxyInvocationHandler");
        setAdd(blacklistExcludeClassSet, "org.springframework.core.SerializableTypeWrapper$TypeProxyInvocationHandler");

        setAdd(blacklistExcludeClassSet, "org.apache.commons.collections4.bidimap.DualHashBidiMap");

        // The default "" keeps the stored value non-null, which the equals call in
        // checkPropertyUpdate depends on.
        BLACKLIST_EXCLUDE_CLASS_VALUE = System.getProperty(BLACKLIST_EXCLUDE_CLASS_KEY, "");
        if (BLACKLIST_EXCLUDE_CLASS_VALUE != null && !BLACKLIST_EXCLUDE_CLASS_VALUE.trim().isEmpty()) {
            String[] tempArray = BLACKLIST_EXCLUDE_CLASS_VALUE.split(",");
            for (String tempClass : tempArray) {
                setAdd(blacklistExcludeClassSet, tempClass);
            }
        }
    }

    /**
     * 禁止反序列化的类包路径
     */
    void initBlacklistPackage(Set<String> blacklistPackageSet) {
        //sun.rmi
        setAdd(blacklistPackageSet, "sun.rmi");
        //com.sun
        setAdd(blacklistPackageSet, "com.sun");
        //org.apache.xbean
        setAdd(blacklistPackageSet, "org.apache.xbean");
        //org.apache.commons.beanutils
        setAdd(blacklistPackageSet, "org.apache.commons.beanutils");
        //org.apache.commons.collections
        setAdd(blacklistPackageSet, "org.apache.commons.collections");
        //org.springframework.beans.factory.config
        setAdd(blacklistPackageSet, "org.springframework.beans.factory.config");
        //org.springframework.aop
        setAdd(blacklistPackageSet, "org.springframework.aop");
        //org.springframework.cache.interceptor
        setAdd(blacklistPackageSet, "org.springframework.cache.interceptor");
        //com.mchange.v2.c3p0
        setAdd(blacklistPackageSet, "com.mchange.v2.c3p0");

        // Property entries are added after the built-ins. The set ignores duplicates, and a
        // property cannot remove a built-in entry.
        String configBlacklistPackage = System.getProperty(BLACKLIST_PACKAGE_KEY);
        if (configBlacklistPackage != null && !configBlacklistPackage.trim().isEmpty()) {
            String[] tempArray = configBlacklistPackage.split(",");
            for (String tempPackage : tempArray) {
                setAdd(blacklistPackageSet, tempPackage);
            }
        }
    }

    /**
     * 反序列化剔除黑名单的类包路径
     */
    void initBlacklistExcludePackage(Set<String> blacklistExcludePackageSet) {
        //com.alibaba.fastjson
        setAdd(blacklistExcludePackageSet, "com.alibaba.fastjson");
        setAdd(blacklistExcludePackageSet, "com.huawei.shade.com.alibaba.fastjson");

        //org.springframework.aop.framework
        setAdd(blacklistExcludePackageSet, "org.springframework.aop.framework");

        // Stored the same way as the class value, and rewritten each time this initializer runs,
        // including during a reload.
        BLACKLIST_EXCLUDE_PACKAGE_VALUE = System.getProperty(BLACKLIST_EXCLUDE_PACKAGE_KEY, "");

        if (BLACKLIST_EXCLUDE_PACKAGE_VALUE != null && !BLACKLIST_EXCLUDE_PACKAGE_VALUE.trim().isEmpty()) {
            String[] tempArray = BLACKLIST_EXCLUDE_PACKAGE_VALUE.split(",");
            for (String tempPackage : tempArray) {
                setAdd(blacklistExcludePackageSet, tempPackage);
            }
        }
    }

    /**
     * 禁止反序列化的类，强模式KEY
     */
    void initBlacklistStrictModeClass(Set<String> blacklistStrictmodeClassSet) {
        //.*Transformer$
        setAdd(blacklistStrictmodeClassSet, ".*Transformer$");
        //.*InvocationHandler$
        setAdd(blacklistStrictmodeClassSet, ".*InvocationHandler$");
        //.*Comparator$
        setAdd(blacklistStrictmodeClassSet, ".*Comparator$");
        //.*Factory$
        setAdd(blacklistStrictmodeClassSet, ".*Factory$");
        //.*Jndi.*
        setAdd(blacklistStrictmodeClassSet, ".*Jndi.*");
        //.*Remote.*
        setAdd(blacklistStrictmodeClassSet, ".*Remote.*");
        //.*Proxy$
        setAdd(blacklistStrictmodeClassSet, ".*Proxy$");

        // Property entries here are regexes too, so '.' and '$' keep their regex meaning. An
        // invalid pattern surfaces as a PatternSyntaxException from String.matches at check time.
        String configBlacklistStrictmodeClass = System.getProperty(BLACKLIST_STRICTMODE_CLASS_KEY);
        if (configBlacklistStrictmodeClass != null && !configBlacklistStrictmodeClass.trim().isEmpty()) {
            String[] tempArray = configBlacklistStrictmodeClass.split(",");
            for (String tempClass : tempArray) {
                setAdd(blacklistStrictmodeClassSet, tempClass);
            }
        }
    }

    /**
     * 禁止反序列化的接口，强模式KEY
     */
    void initBlacklistStrictModeInterface(Set<String> blacklistStrictmodeInterfaceSet) {
        //java.lang.reflect.InvocationHandler
        setAdd(blacklistStrictmodeInterfaceSet, "java.lang.reflect.InvocationHandler");
        //net.sf.cglib.proxy.Factory
        setAdd(blacklistStrictmodeInterfaceSet, "net.sf.cglib.proxy.Factory");
        //net.sf.cglib.proxy.MethodInterceptor
        setAdd(blacklistStrictmodeInterfaceSet, "net.sf.cglib.proxy.MethodInterceptor");
        //org.springframework.cglib.proxy.Factory
        setAdd(blacklistStrictmodeInterfaceSet, "org.springframework.cglib.proxy.Factory");
        //org.springframework.cglib.proxy.MethodInterceptor
        setAdd(blacklistStrictmodeInterfaceSet, "org.springframework.cglib.proxy.MethodInterceptor");
        //javassist.util.proxy.ProxyObject
        setAdd(blacklistStrictmodeInterfaceSet, "javassist.util.proxy.ProxyObject");
        //javassist.util.proxy.MethodHandler
        setAdd(blacklistStrictmodeInterfaceSet, "javassist.util.proxy.MethodHandler");
        //org.apache.ibatis.javassist.util.proxy.ProxyObject
        setAdd(blacklistStrictmodeInterfaceSet, "org.apache.ibatis.javassist.util.proxy.ProxyObject");
        //org.apache.ibatis.javassist.util.proxy.MethodHandler
        setAdd(blacklistStrictmodeInterfaceSet, "org.apache.ibatis.javassist.util.proxy.MethodHandler");
        //org.hibernate.proxy.HibernateProxy
        setAdd(blacklistStrictmodeInterfaceSet, "org.hibernate.proxy.HibernateProxy");
        //org.hibernate.collection.spi.PersistentCollection
        setAdd(blacklistStrictmodeInterfaceSet, "org.hibernate.collection.spi.PersistentCollection");
        //javax.naming.Reference
        setAdd(blacklistStrictmodeInterfaceSet, "javax.naming.Reference");
        //javax.naming.spi.ObjectFactory
        setAdd(blacklistStrictmodeInterfaceSet, "javax.naming.spi.ObjectFactory");
        //java.rmi.Remote
        setAdd(blacklistStrictmodeInterfaceSet, "java.rmi.Remote");

        String configBlacklistStrictmodeInterface = System.getProperty(BLACKLIST_STRICTMODE_INTERFACE_KEY);
        if (configBlacklistStrictmodeInterface != null && !configBlacklistStrictmodeInterface.trim().isEmpty()) {
            String[] tempArray = configBlacklistStrictmodeInterface.split(",");
            for (String tempInterface : tempArray) {
                setAdd(blacklistStrictmodeInterfaceSet, tempInterface);
            }
        }
    }

    /**
     * Trims before storing, so " com.x " and "com.x" become the same entry. Null, empty and
     * whitespace-only values are ignored.
     */
    void setAdd(Set<String> set, String classNameOrPackage) {
        if (classNameOrPackage != null && !classNameOrPackage.trim().isEmpty()) {
            set.add(classNameOrPackage.trim());
        }
    }

    /**
     * Runs the periodic property reload first. A changed exclude property therefore takes effect
     * on the first call after the interval, even for names already cached, because the reload
     * clears the cache.
     */
    public boolean isBlacklistExclude(String className) {
        checkPropertyUpdate();

        // A cached false is returned just like a cached true; only a missing entry leads to a
        // fresh check.
        Boolean flag = CACHE_CLASSNAME_EXCLUDE_MAP.get(className);
        if (flag != null) {
            return flag;
        } else {
            flag = checkBlacklistExclude(className);
        }

        CACHE_CLASSNAME_EXCLUDE_MAP.put(className, flag);
        return flag;
    }

    /**
     * 检查反序列化黑名单类
     *
     * @param clazz 待检查类
     * @return true:在黑名单中，false:不在黑名单中
     */
    public boolean isBlacklist(Class<?> clazz) {
        // A null class counts as not blacklisted and is not cached.
        if (clazz == null) {
            return false;
        }
        String className = clazz.getName();
        // Cache hits still log, so every blocked lookup leaves an error entry, not just the first.
        Boolean flag = CACHE_CLASS_ISBLACKLIST_MAP.get(className);
        if (flag != null) {
            if (flag) {
                LOGGER.error("Dangerous,check blacklist class:{}", className, new SecurityException("Blacklisted class detected: " + className));
            }
            return flag;
        } else {
            flag = checkBlacklist(clazz);
        }
        if (flag) {
            LOGGER.error("Dangerous,check blacklist class:{}", className, new SecurityException("Blacklisted class detected: " + className));
        }
        // Both outcomes are cached, so the next lookup for this name skips checkBlacklist.
        CACHE_CLASS_ISBLACKLIST_MAP.put(className, flag);
        return flag;
    }

    /**
     * 检查反序列化黑名单类
     *
     * @param clazz 待检查类
     * @return true:在黑名单中，false:不在黑名单中
     */
    boolean checkBlacklist(Class<?> clazz) {
        // Tests run in this order: exact name, package prefix, outer class of a nested name, then
        // strict-mode rules on the class itself. The first hit returns true.
        String className = clazz.getName();
        if (BLACKLIST_CLASS_SET.contains(className)) {
            return true;
        }
        // A plain string prefix test, e.g. "com.sun" matches "com.sun.rowset.JdbcRowSetImpl".
        for (String packagePrefix : BLACKLIST_PACKAGE_SET) {
            if (className.startsWith(packagePrefix)) {
                return true;
            }
        }
        if (className.contains("$")) {
            // Cuts at the first '$', so "a.b.Outer$Mid$Inner" yields "a.b.Outer"; the intermediate
            // "a.b.Outer$Mid" is not checked on its own.
            String outerClassName = className.substring(0, className.indexOf('$'));
            if (BLACKLIST_CLASS_SET.contains(outerClassName)) {
                return true;
            }
            // In strict mode an outer name that matches a pattern rejects the nested class;
            // otherwise its own name and interfaces are checked below.
            if (strictMode && isClassStrictMode(outerClassName)) {
                return true;
            }
        }
        // The Class overload checks both the name regexes and the directly declared interfaces.
        if (strictMode) {
            return isClassStrictMode(clazz);
        }
        return false;
    }

    /**
     * 检查反序列化黑名单类
     *
     * @param className 待检查类名
     * @return true:在黑名单中，false:不在黑名单中
     */
    public boolean isBlacklist(String className) {
        // Uses a separate cache from the Class overload. The name-only check cannot see
        // interfaces, so "org.x.Handler" implementing java.lang.reflect.InvocationHandler passes
        // here but fails isBlacklist(Class) in strict mode.
        Boolean flag = CACHE_CLASSNAME_ISBLACKLIST_MAP.get(className);
        if (flag != null) {
            if (flag) {
                LOGGER.error("Dangerous,check blacklist class:{}", className, new SecurityException("Blacklisted class detected: " + className));
            }
            return flag;
        } else {
            flag = checkBlacklist(className);
        }
        if (flag) {
            LOGGER.error("Dangerous,check blacklist class:{}", className, new SecurityException("Blacklisted class detected: " + className));
        }
        CACHE_CLASSNAME_ISBLACKLIST_MAP.put(className, flag);
        return flag;
    }

    /**
     * 检查反序列化黑名单类
     *
     * @param className 待检查类名
     * @return true:在黑名单中，false:不在黑名单中
     */
    boolean checkBlacklist(String className) {
        if (BLACKLIST_CLASS_SET.contains(className)) {
            return true;
        }
        for (String packagePrefix : BLACKLIST_PACKAGE_SET) {
            if (className.startsWith(packagePrefix)) {
                return true;
            }
        }
        // Same nested-name rule as the Class overload: "org.x.MyProxy$Handler" has the outer name
        // "org.x.MyProxy", which matches ".*Proxy$" in strict mode, so the nested name is
        // rejected.
        if (className.contains("$")) {
            String outerClassName = className.substring(0, className.indexOf('$'));
            if (BLACKLIST_CLASS_SET.contains(outerClassName)) {
                return true;
            }
            if (strictMode && isClassStrictMode(outerClassName)) {
                return true;
            }
        }
        // Only the regexes apply here, since a bare name carries no interface information.
        if (strictMode) {
            return isClassStrictMode(className);
        }
        return false;
    }

    /**
     * Matches the class's own name against every regex, then checks the interfaces returned by
     * getInterfaces, which are only those the class itself declares.
     */
    boolean isClassStrictMode(Class<?> clazz) {
        for (String pattern : BLACKLIST_STRICTMODE_CLASS_SET) {
            // String.matches compiles the pattern on every call. The per-name caches mean this
            // runs once per name while that name stays cached.
            if (clazz.getName().matches(pattern)) {
                return true;
            }
        }
        for (Class<?> itf : clazz.getInterfaces()) {
            if (BLACKLIST_STRICTMODE_INTERFACE_SET.contains(itf.getName())) {
                return true;
            }
        }
        return false;
    }

    boolean isClassStrictMode(String className) {
        for (String pattern : BLACKLIST_STRICTMODE_CLASS_SET) {
            if (className.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the exact name is in the exclude class set or starts with an exclude package
     * prefix, e.g. "com.alibaba.fastjson.JSONObject" via "com.alibaba.fastjson". The set fields
     * are read at call time, so sets swapped in by a reload are used at once.
     */
    boolean checkBlacklistExclude(String className) {
        if (BLACKLIST_EXCLUDE_CLASS_SET.contains(className)) {
            return true;
        }
        for (String packagePrefix : BLACKLIST_EXCLUDE_PACKAGE_SET) {
            if (className.startsWith(packagePrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at most once per interval. The interval in milliseconds comes from Integer.getInteger
     * on "serialization.blacklist.exclude.checkschedule", default 30000, read on each call. With
     * the default, a call 31000 ms after lastCheckTime reloads; a call at 29000 ms does nothing.
     */
    void checkPropertyUpdate() {
        //参数调优是低频操作，不用频繁计算属性值
        if (System.currentTimeMillis() - lastCheckTime > Integer.getInteger("serialization.blacklist.exclude.checkschedule", 30000)) {
            // Reset before reloading, so later calls in this interval skip the work.
            lastCheckTime = System.currentTimeMillis();

            String NEW_BLACKLIST_EXCLUDE_CLASS_VALUE = System.getProperty(BLACKLIST_EXCLUDE_CLASS_KEY);
            // A removed property reads as null and is not treated as a change, so the last loaded
            // set stays in place. Any value that differs from the recorded one counts as a change,
            // including a difference only in whitespace.
            if (NEW_BLACKLIST_EXCLUDE_CLASS_VALUE != null && !BLACKLIST_EXCLUDE_CLASS_VALUE.equals(NEW_BLACKLIST_EXCLUDE_CLASS_VALUE)) {
                LOGGER.info("serialization blacklist exclude class changed");
                Set<String> NEW_BLACKLIST_EXCLUDE_CLASS_SET;
                try {
                    lock.lock();
                    NEW_BLACKLIST_EXCLUDE_CLASS_SET = new HashSet<>();
                    // Rebuilding re-adds the built-ins and rewrites BLACKLIST_EXCLUDE_CLASS_VALUE,
                    // so the next comparison uses the new value.
                    initBlacklistExcludeClass(NEW_BLACKLIST_EXCLUDE_CLASS_SET);

                    // The new set is fully built before it is assigned. The cache is then cleared
                    // so entries computed from the old set are dropped.
                    BLACKLIST_EXCLUDE_CLASS_SET = NEW_BLACKLIST_EXCLUDE_CLASS_SET;
                    CACHE_CLASSNAME_EXCLUDE_MAP.clear();
                } finally {
                    lock.unlock();
                }
            }

            String NEW_BLACKLIST_EXCLUDE_PACKAGE_VALUE = System.getProperty(BLACKLIST_EXCLUDE_PACKAGE_KEY);
            // Same change test for packages. Both blocks may run in one pass, and each clears the
            // shared exclude cache.
            if (NEW_BLACKLIST_EXCLUDE_PACKAGE_VALUE != null && !BLACKLIST_EXCLUDE_PACKAGE_VALUE.equals(NEW_BLACKLIST_EXCLUDE_PACKAGE_VALUE)) {
                LOGGER.info("serialization blacklist exclude package changed");
                Set<String> NEW_BLACKLIST_EXCLUDE_PACKAGE_SET;
                try {
                    lock.lock();
                    NEW_BLACKLIST_EXCLUDE_PACKAGE_SET = new HashSet<>();
                    initBlacklistExcludePackage(NEW_BLACKLIST_EXCLUDE_PACKAGE_SET);

                    BLACKLIST_EXCLUDE_PACKAGE_SET = NEW_BLACKLIST_EXCLUDE_PACKAGE_SET;
                    CACHE_CLASSNAME_EXCLUDE_MAP.clear();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

}
