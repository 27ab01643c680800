/*
 * Makes Entity parameterised with UserInfo a concrete named class with no members of its own.
 */
package com.valtavik.gamemania.entity;

public class UserInfoBean extends Entity<UserInfo> {
}
