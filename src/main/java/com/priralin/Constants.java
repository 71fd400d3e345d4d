/*
 * Holds one app-wide flag marking this build as targeting production.
 */
package com.priralin;

public class Constants {

    public static final boolean ENVIRONMENT_IS_PRODUCTION = true;
}
