/*
 * Each factory instance yields a single TouchMonitor, made on its first get.
 */
package com.tencent.turing;

class SingletonFactory extends Singleton<TouchMonitor> {
    @Override
    protected TouchMonitor create() {
        return new TouchMonitor();
    }
}
