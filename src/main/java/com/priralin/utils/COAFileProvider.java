package com.priralin.utils;

import androidx.core.content.FileProvider;

/**
 * The app's file provider (authority "<package>.file.provider", paths in xml/provider_paths):
 * shares saved screenshots and recorded videos from the external cache as content URIs.
 */
public class COAFileProvider extends FileProvider {
}
