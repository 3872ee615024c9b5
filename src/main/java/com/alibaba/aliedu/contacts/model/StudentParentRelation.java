/*
 * JSON model holding a list of parent-student pairs that starts empty rather than null.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class StudentParentRelation extends BaseJsonModel{
    public ArrayList<RelationKeyValue> mask = new ArrayList<RelationKeyValue>();

}
