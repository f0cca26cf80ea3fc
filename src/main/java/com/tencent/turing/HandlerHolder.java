/*
 * Lets a touch handler post delayed work without owning a Handler.
 */
package com.tencent.turing;

import android.os.Handler;

/**
 * The handler of the thread a touch is handled on, for the handlers' delayed tasks.
 */
public interface HandlerHolder {
    Handler getHandler();
}
