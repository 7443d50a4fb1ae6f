package com.ixdatra.encore.model;

import com.ixdatra.encore.providers.ProviderIdentifier;

/**
 * Stand-in for the host app's provider library: an entity known by its ref, tagged with the
 * provider that returned it and that provider's logo ref.
 */
public abstract class BoundEntity {
    private final String mRef;
    private ProviderIdentifier mProvider;
    private String mSourceLogo;
    private String mName;

    public BoundEntity(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }

    public ProviderIdentifier getProvider() {
        return mProvider;
    }

    public void setProvider(ProviderIdentifier provider) {
        mProvider = provider;
    }

    public String getSourceLogo() {
        return mSourceLogo;
    }

    public void setSourceLogo(String sourceLogo) {
        mSourceLogo = sourceLogo;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
