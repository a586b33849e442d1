/*
 * Declares an empty abstract class; nothing in it runs or stores data.
 */
package com.norvevan.bijunityplugin;

public abstract class BIJUnity$$ExternalSyntheticApiModelOutline2 {}
