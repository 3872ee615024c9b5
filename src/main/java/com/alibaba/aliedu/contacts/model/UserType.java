/*
 * Integer codes 0 to 4 identifying kinds of user: teacher, parent, manager and student, plus a
 * code for a group entry.
 */
package com.alibaba.aliedu.contacts.model;

public class UserType {
    /**
     *  表示老师
     */
	public static final int TYPE_TEACHER = 0;

    /**
     * 表示家长
     */
	public static final int TYPE_PARENT = 1;

    /**
     * 表示管理员
     */
	public static final int TYPE_MANAGER = 2;

    /**
     * 表示学生
     */
	public static final int TYPE_STUDENT = 3;

    /**
     * 表示group
     */
	public static final int TYPE_GROUP = 4;
}
