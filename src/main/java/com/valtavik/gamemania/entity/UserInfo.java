/*
 * Declares an empty class that has no fields or methods, only Java's implicit default constructor.
 */
package com.valtavik.gamemania.entity;

public class UserInfo {
}
