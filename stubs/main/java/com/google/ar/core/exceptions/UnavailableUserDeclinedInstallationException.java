// Stand-in for the ARCore client library, which is not served here: the user did not install ARCore when asked.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
