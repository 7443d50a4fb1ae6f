package com.ixdatra.encore.providers;

/**
 * Stand-in for the host app's provider library: identifies a provider to the host. The host
 * creates it and hands it to the provider, which tags its entities with it.
 */
public class ProviderIdentifier {
    private final String mName;

    public ProviderIdentifier(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
