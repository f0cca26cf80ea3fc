/*
 * Wraps each jOOR result in a new Reflect so that calls chain, as in
 * Reflect.onClass(name).call(m).field(f).get(). The wrapped object is final, so every step yields
 * a fresh wrapper and no wrapper is ever changed.
 */
package com.belmeno.mgpa.toolkit.util;

/**
 * The SDK's reflection helper, shaped like jOOR and backed by it (org.jooq:joor-java-8): each call
 * hands on to org.joor.Reflect, whose ReflectException (unchecked) reports a failed lookup or
 * call.
 */
public class Reflect {
    private final org.joor.Reflect reflect;

    private Reflect(org.joor.Reflect reflect) {
        this.reflect = reflect;
    }

    public static Reflect onClass(String name) {
        return new Reflect(org.joor.Reflect.onClass(name));
    }

    public static Reflect on(Object object) {
        return new Reflect(org.joor.Reflect.on(object));
    }

    public Reflect call(String name, Object... args) {
        return new Reflect(reflect.call(name, args));
    }

    public Reflect field(String name) {
        return new Reflect(reflect.field(name));
    }

    public <T> T get() {
        return reflect.get();
    }

    /**
     * Gives a proxy of the interface whose calls are forwarded by name to the wrapped object.
     */
    public <P> P as(Class<P> proxyType) {
        return reflect.as(proxyType);
    }
}
