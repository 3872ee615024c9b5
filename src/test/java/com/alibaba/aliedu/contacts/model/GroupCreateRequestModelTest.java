/*
 * Checks the JSON that GroupCreateRequestModel.ToJson produces: a model built from a name, an
 * account and a member list writes them under groupName, aliasAccount and memberAliasAccounts, and
 * one built with no arguments writes no groupName key.
 */
package com.alibaba.aliedu.contacts.model;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupCreateRequestModelTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void groupCreateRequestCarriesNameAccountAndMembers() throws Exception {
        ArrayList<String> members = new ArrayList<String>();
        members.add("t1@school.example");
        GroupCreateRequestModel model = new GroupCreateRequestModel("三年二班", "g1@school.example", members);
        // This member is added after the model was built, yet the expected count of 2 below
        // includes it.
        members.add("p1@school.example");

        JSONObject json = new JSONObject(model.ToJson());

        assertEquals("三年二班", json.getString("groupName"));
        assertEquals("g1@school.example", json.getString("aliasAccount"));
        assertEquals(2, json.getJSONArray("memberAliasAccounts").length());
        // A model from the no-argument constructor has no groupName key at all, rather than an
        // empty or null value.
        assertFalse(new JSONObject(new GroupCreateRequestModel().ToJson()).has("groupName"));
    }
}
