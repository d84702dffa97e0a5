package com.ralsalia.gallery3d.net.api;

/**
 * The home diversion API. HomeApiClient builds it, and nothing calls a request on it.
 */
public interface HomeApi {
}
