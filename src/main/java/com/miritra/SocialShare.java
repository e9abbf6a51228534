/*
 * Declares an empty public class with no fields or methods.
 */
package com.miritra;

public class SocialShare {
}
