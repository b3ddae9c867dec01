/*
 * Tests the serialization blacklist config by class and by name, along with its exclusion list and
 * the settings it reads from system properties; each test sets properties before building a
 * config, and the after-each hook clears them. Strict mode, on unless its property is "false", is
 * expected to reject proxy and invocation-handler classes and some nested or plain names.
 */
package kd.bos.mservice.common.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.swing.UIDefaults;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SerializationBlacklistConfigTest {

    @AfterEach
    void clearProperties() {
        // System properties are shared by the whole JVM, so without this a setting from one test
        // would change configs built by later tests.
        for (String key : new String[] {"serialization.blacklist.class", "serialization.blacklist.exclude.class",
                "serialization.blacklist.exclude.package", "serialization.blacklist.exclude.checkschedule",
                "mservice.serialization.blacklist.strictmode.enable"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void isBlacklistByClass() {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        assertTrue(config.isBlacklist(Runtime.class));
        assertTrue(config.isBlacklist(com.sun.net.httpserver.HttpServer.class));
        assertTrue(config.isBlacklist(UIDefaults.LazyValue.class));
        assertFalse(config.isBlacklist(HashMap.class));
        // A null class is expected to be answered with false rather than an exception.
        assertFalse(config.isBlacklist((Class<?>) null));
    }

    @Test
    void isBlacklistByName() {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        assertTrue(config.isBlacklist("java.lang.Runtime"));
        assertTrue(config.isBlacklist("com.sun.net.httpserver.HttpServer"));
        assertTrue(config.isBlacklist("javax.swing.UIDefaults$LazyValue"));
        assertFalse(config.isBlacklist("java.util.HashMap"));
    }

    @Test
    void isBlacklistExcludeReloadsChangedProperties() {
        // With the check schedule at "-1", exclusion properties set after construction are
        // expected to count on the very next call, without building a new config.
        System.setProperty("serialization.blacklist.exclude.checkschedule", "-1");
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        // This name is excluded by default, before any exclusion property is set.
        assertTrue(config.isBlacklistExclude("com.alibaba.fastjson.JSON"));
        assertFalse(config.isBlacklistExclude("a.Custom"));
        assertFalse(config.isBlacklistExclude("b.pkg.Other"));

        System.setProperty("serialization.blacklist.exclude.class", "a.Custom");
        System.setProperty("serialization.blacklist.exclude.package", "b.pkg");
        assertTrue(config.isBlacklistExclude("a.Custom"));
        assertTrue(config.isBlacklistExclude("b.pkg.Other"));
        assertTrue(config.isBlacklistExclude("com.alibaba.fastjson.JSON"));
    }

    @Test
    void configurationFromSystemProperties() {
        // The list is comma-separated; the empty item between the two commas must not make the
        // empty name blacklisted.
        System.setProperty("serialization.blacklist.class", "a.B,,c.D");
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        assertTrue(config.isBlacklist("a.B"));
        assertTrue(config.isBlacklist("c.D"));
        assertFalse(config.isBlacklist(""));
        // Proxy is rejected only while strict mode is on, which is its default.
        assertTrue(config.isBlacklist(Proxy.class));

        System.setProperty("mservice.serialization.blacklist.strictmode.enable", "false");
        config = new SerializationBlacklistConfig();
        assertFalse(config.isBlacklist(Proxy.class));
        assertFalse(config.isBlacklist(PlainHandler.class));
    }

    @Test
    void everyRejectedLookupIsLoggedCacheHitsIncluded() {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            config.isBlacklist(Runtime.class);
            config.isBlacklist(Runtime.class);
            config.isBlacklist("java.lang.Runtime");
            config.isBlacklist(HashMap.class);
        } finally {
            // This is restored in finally so that a failing call cannot leave stderr redirected
            // for later tests.
            System.setErr(err);
        }
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one gives the
        // number of matches even when the message ends the output; the repeated class check must
        // log again, giving 3.
        assertEquals(3, out.toString().split("Dangerous,check blacklist class:java.lang.Runtime", -1).length - 1);
    }

    @Test
    void strictModeInterfaceIsCheckedOnlyByClassWithItsOwnCache() {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        // PlainHandler is rejected only as a class implementing InvocationHandler, and its name
        // alone passes; the repeated class check shows the name lookup did not replace the class
        // result.
        assertTrue(config.isBlacklist(PlainHandler.class));
        assertFalse(config.isBlacklist(PlainHandler.class.getName()));
        assertTrue(config.isBlacklist(PlainHandler.class));
    }

    @Test
    void strictModeChecksNestedClassAndPlainNameItself() {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        assertTrue(config.isBlacklist(NestedHandler.class));
        assertTrue(config.isBlacklist("x.y.Holder$EvilTransformer"));
        assertTrue(config.isBlacklist("x.y.EvilTransformer"));

        System.setProperty("mservice.serialization.blacklist.strictmode.enable", "false");
        config = new SerializationBlacklistConfig();
        assertFalse(config.isBlacklist(NestedHandler.class));
        assertFalse(config.isBlacklist("x.y.Holder$EvilTransformer"));
        assertFalse(config.isBlacklist("x.y.EvilTransformer"));
    }

    /**
     * This class is nested, so its name holds a dollar sign, and it implements InvocationHandler
     * both directly and through PlainHandler.
     */
    static class NestedHandler extends PlainHandler implements InvocationHandler {
    }
}

/**
 * This class is top-level, so its name has no dollar sign.
 */
class PlainHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
    }
}
