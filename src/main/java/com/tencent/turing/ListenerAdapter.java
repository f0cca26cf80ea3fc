/*
 * Adapts a Request's ResponseListener to a ResultListener and passes each Response through
 * unchanged.
 */
package com.tencent.turing;

/**
 * Hands a Request's Response on to the ResultListener of requestAsync.
 */
public class ListenerAdapter implements Request.ResponseListener {
    private final ResultListener handle;

    public ListenerAdapter(RequestClient client, ResultListener handle) {
        this.handle = handle;
    }

    @Override
    public void onResponse(Response response) {
        // When the ResultListener is null, each response is dropped without a call.
        if (handle != null) {
            handle.onResult(response);
        }
    }
}
