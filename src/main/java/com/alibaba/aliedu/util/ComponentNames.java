/*
 * Shortens a component name by cutting a trailing "Activity" after trimming, or by reducing a bare
 * "view" in any case to nothing; null and empty input come back unchanged.
 */
package com.alibaba.aliedu.util;

import android.text.TextUtils;

public class ComponentNames {

	/**
	 * @Description: 去掉名字末尾的 Activity
	 * @param componentName
	 * @return
	 */
	public static String simplifyName (String componentName) {
		if(TextUtils.isEmpty(componentName)){
			return componentName;
		}
		
		// Example: " MainActivity " is trimmed, then its last 8 characters are cut, giving "Main".
		if(componentName.trim().endsWith("Activity")){
			componentName = componentName.trim();
			componentName = componentName.substring(0, componentName.length()-8);
		} else if (componentName.trim().equalsIgnoreCase("view")){
			componentName = componentName.substring(0, componentName.length()-4);
		}
		
		return componentName;
	}
}
