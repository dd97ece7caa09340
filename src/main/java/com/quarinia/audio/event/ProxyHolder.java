package com.quarinia.audio.event;

import com.a.equalizer.DeviceInfo;

/**
 * A wrapper class holding the proxy device information.
 */
public class ProxyHolder {
    /**
     * May be null; the constructor does not check it.
     */
    private final DeviceInfo proxy;

    public ProxyHolder(DeviceInfo proxy) {
        this.proxy = proxy;
    }

    public DeviceInfo getProxy() {
        return proxy;
    }
}
