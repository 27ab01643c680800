/*
 * Declares an empty generic class with no fields or methods.
 */
package com.valtavik.gamemania.entity;

public class Entity<T> {
}
