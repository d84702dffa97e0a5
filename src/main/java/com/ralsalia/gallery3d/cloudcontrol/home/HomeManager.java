/*
 * Keeps a reference to the shared HomeApiClient singleton, taken when the field is initialised.
 */
package com.ralsalia.gallery3d.cloudcontrol.home;

public class HomeManager {

    private static final String logTag = HomeManager.class.getSimpleName();

    private HomeApiClient homeClient = HomeApiClient.getInstance();

    private HomeManager() {

    }


}
