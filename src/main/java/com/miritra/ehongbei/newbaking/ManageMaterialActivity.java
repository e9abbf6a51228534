/*
 * Declares an empty class with no fields or methods.
 */
package com.miritra.ehongbei.newbaking;

public class ManageMaterialActivity {}
