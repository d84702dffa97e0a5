/*
 * Stand-in for the account SDK's user profile (com.ralsadex.account.sdkapi, a sign-in service that
 * is not available here). No one signs in, so none is ever made.
 */
package com.ralsadex.account.sdkapi;

public class User {
}
