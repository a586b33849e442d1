/*
 * Declares an empty abstract class carrying no members and no logic.
 */
package com.norvevan.bijunityplugin;

public abstract class BIJUnity$$ExternalSyntheticApiModelOutline3 {}
