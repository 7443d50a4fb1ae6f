/*
 * Unlike an AIDL type, this is not Parcelable, so a remote onSearchResult call could not carry it.
 */
package com.ixdatra.encore.model;

import com.ixdatra.encore.providers.ProviderIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's provider library: what a search found, as refs by kind.
 */
public class SearchResult {
    private final String mQuery;
    private ProviderIdentifier mIdentifier;
    private final List<String> mSongs = new ArrayList<>();
    private final List<String> mAlbums = new ArrayList<>();
    private final List<String> mArtists = new ArrayList<>();

    public SearchResult(String query) {
        mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }

    public ProviderIdentifier getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(ProviderIdentifier identifier) {
        mIdentifier = identifier;
    }

    public List<String> getSongs() {
        return mSongs;
    }

    public List<String> getAlbums() {
        return mAlbums;
    }

    public List<String> getArtists() {
        return mArtists;
    }
}
