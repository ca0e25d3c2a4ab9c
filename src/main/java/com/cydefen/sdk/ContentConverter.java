package com.cydefen.sdk;

/**
 * Passed with a content message to the library, which converts the content through it.
 */
public interface ContentConverter {
}
