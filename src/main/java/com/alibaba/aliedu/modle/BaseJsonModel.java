/*
 * Serializes the runtime subclass's fields to JSON through a new Gson instance.
 */
package com.alibaba.aliedu.modle;

import com.google.gson.Gson;

public class BaseJsonModel {
	public String toJson() {
		return (new Gson()).toJson(this);
	}
}
