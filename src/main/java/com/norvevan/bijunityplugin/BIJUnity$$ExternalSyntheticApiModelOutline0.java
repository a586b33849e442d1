/*
 * Declares an empty abstract class that holds no state and no methods.
 */
package com.norvevan.bijunityplugin;

public abstract class BIJUnity$$ExternalSyntheticApiModelOutline0 {}
