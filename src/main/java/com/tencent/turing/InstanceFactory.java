/*
 * Supplies a RequestClient through Singleton's create hook and passes this factory to it.
 */
package com.tencent.turing;

public class InstanceFactory extends Singleton<RequestClient> {
    @Override
    protected RequestClient create() {
        return new RequestClient(this);
    }
}
