/*
 * Plain pair linking a parent value with a student value. StudentParentRelation collects these
 * pairs in its mask list.
 */
package com.alibaba.aliedu.contacts.model;

public class RelationKeyValue {
	public String parent;
	public String student;

    public RelationKeyValue(String parent, String student){
        this.parent = parent;
        this.student = student;
    }

}
