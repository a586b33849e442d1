/*
 * Stand-in for Google Play services' Api (stubs/, see README): names an API that a client adds.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
