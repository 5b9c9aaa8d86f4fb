/*
 * Stand-in for the Appsee SDK (an analytics service, not had here): start records nothing and
 * sends nothing.
 */
package com.appsee;

public class Appsee {

    public static void start(String apiKey) {
    }
}
