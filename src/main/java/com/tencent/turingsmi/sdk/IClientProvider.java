/*
 * A callback that supplies the ClientAttachInfo when it is asked for.
 */
package com.tencent.turingsmi.sdk;

public interface IClientProvider {
    ClientAttachInfo getClientAttachInfo();
}
