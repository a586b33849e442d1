/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.norvevan.bijunityplugin;

public abstract class BIJUnity$$ExternalSyntheticApiModelOutline1 {}
