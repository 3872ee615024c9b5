/*
 * Reads SIM and phone identity data for single- and dual-SIM phones. getSimOperatorType classifies
 * the SIM by the prefix of its operator code and falls back to the IMSI. getDualSimInfo and
 * getMultiSimInfo fill a SimInfo or MultiSimInfo through telephony classes and methods looked up
 * by name, and mark the result unavailable when a lookup throws. getPhoneNumber reads the line
 * number and, when it is null, queries the SMS provider.
 */
package com.alibaba.aliedu.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 适配双卡
 * 
 */
public class TelephonyUtil {

    /**
     * Return codes of getSimOperatorType; 0 means the operator is unknown or missing.
     */
    public static final int OPERATOR_CMCC = 1;
    public static final int OPERATOR_CTCC = 2;
    public static final int OPERATOR_CUCC = 3;

    /**
     * 返回SIM卡运营商类型
     * 
     * @return 运营商类型OPERATOR_CMCC,OPERATOR_CTCC,OPERATOR_CUCC，无法识别时返回0
     */
    public static int getSimOperatorType(Context context) {
        String operatorId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            operatorId = tm.getSimOperator();
            // getSimOperator gives the MCC+MNC code, and an IMSI begins with the same digits, so
            // the same prefixes match either value.
            if (operatorId == null || operatorId.equals("")) {
                // getSimOperator()方法会返回空，getSubscriberId()能获取到
                operatorId = tm.getSubscriberId();
            }
            if (operatorId == null || operatorId.equals("")) {
                // The toast does not stop the method: with a null or empty id no prefix matches
                // and 0 is returned.
                ToastHelper.show("未检测到sim卡信息!");
            }

            if (operatorId != null) {
                // Matches the first five digits, e.g. an IMSI starting with 46001 returns
                // OPERATOR_CUCC (3). Any code outside these seven prefixes gives 0.
                if (operatorId.startsWith("46000")
                		|| operatorId.startsWith("46002")
                        || operatorId.startsWith("46007")) {
                    return OPERATOR_CMCC;
                } else if (operatorId.startsWith("46001")
                        || operatorId.startsWith("46010")) {
                    return OPERATOR_CUCC;
                } else if (operatorId.startsWith("46003")
                        || operatorId.startsWith("46011")) {
                    return OPERATOR_CTCC;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return 0;
    }

    /**
     * 反射获取双卡信息
     * 
     * @param context
     * @return 双卡信息
     */
    public static SimInfo getDualSimInfo(Context context) {
        SimInfo simInfo = new SimInfo();
        try {
            TelephonyManager tm = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE));
            //SIM ID
            Class<?> iTelClass = Class.forName("com.android.internal.telephony.Phone"); 
            // Slot ids come from the static GEMINI_SIM_1 and GEMINI_SIM_2 fields; if a field is
            // absent, the catch marks the result unavailable.
            Field slot1Id = iTelClass.getField("GEMINI_SIM_1"); 
            slot1Id.setAccessible(true);
            simInfo.setSlot1Id((Integer)slot1Id.get(null));
            slot1Id = iTelClass.getField("GEMINI_SIM_2"); 
            slot1Id.setAccessible(true);
            simInfo.setSlot2Id((Integer)slot1Id.get(null));
            
            Method getSubscriberIdGemini = TelephonyManager.class
                    .getDeclaredMethod("getSubscriberIdGemini", int.class); // imsi
            // Each Gemini getter takes an int slot, so it depends on the slot ids read above. A
            // null slot id fails on invoke and lands in the catch.
            simInfo.setImsi1((((String) getSubscriberIdGemini.invoke(tm, simInfo.getSlot1Id()))));
            simInfo.setImsi2((((String) getSubscriberIdGemini.invoke(tm, simInfo.getSlot2Id()))));
            
            Method getDeviceIdGemini = TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini", int.class); // imei
            simInfo.setDeviceId1(((String) getDeviceIdGemini.invoke(tm, simInfo.getSlot1Id())));
            simInfo.setDeviceId2(((String) getDeviceIdGemini.invoke(tm, simInfo.getSlot2Id())));

            Method getPhoneTypeGemini = TelephonyManager.class.getDeclaredMethod("getPhoneTypeGemini", int.class); // 手机类型
            simInfo.setPhoneType1((((Integer) getPhoneTypeGemini.invoke(tm, simInfo.getSlot1Id()))));
            simInfo.setPhoneType2((((Integer) getPhoneTypeGemini.invoke(tm, simInfo.getSlot2Id()))));
            
            // When exactly one slot has an IMSI, it becomes the fallback id; with both or neither
            // present, the fallback stays unset.
            if (TextUtils.isEmpty(simInfo.getImsi1()) 
            		&& !TextUtils.isEmpty(simInfo.getImsi2())) {
                simInfo.setFallbackId(simInfo.getImsi2());
            }
            
            if (TextUtils.isEmpty(simInfo.getImsi2()) 
            		&& !TextUtils.isEmpty(simInfo.getImsi1())) {
                simInfo.setFallbackId(simInfo.getImsi1());
            }
        } catch (Exception e) {
            // Fields read before the failing step stay set on the returned object.
            simInfo.setAvailable(false);
            return simInfo;
        }
        simInfo.setAvailable(true);
        return simInfo;
    }
    
    /**
     * 通过MSimTelephonyManager反射获取双卡的设备号和IMSI。
     * @param context
     * @return
     */
    public static MultiSimInfo getMultiSimInfo(Context context){
    	// Slot ids are fixed at 0 and 1 here rather than read from the system.
    	MultiSimInfo multiSimInfo = new MultiSimInfo();
    	multiSimInfo.setSlot1Id(Integer.valueOf(0));
    	multiSimInfo.setSlot2Id(Integer.valueOf(1));
    	try {
			Class<?> clazz = Class.forName("android.telephony.MSimTelephonyManager");
			// If no phone_msim service exists, the lookup gives null, invoke then throws, and the
			// catch marks the result unavailable.
			Object msimTelMgr = context.getSystemService("phone_msim");
			
			Method getDeviceId = clazz.getMethod("getDeviceId", int.class);
			Method getSubscriberId = clazz.getMethod("getSubscriberId", int.class);
			multiSimInfo.setDeviceId1((String)getDeviceId.invoke(msimTelMgr, multiSimInfo.getSlot1Id()));
			multiSimInfo.setDeviceId2((String)getDeviceId.invoke(msimTelMgr, multiSimInfo.getSlot2Id()));
			multiSimInfo.setImsi1((String)getSubscriberId.invoke(msimTelMgr, multiSimInfo.getSlot1Id()));
			multiSimInfo.setImsi2((String)getSubscriberId.invoke(msimTelMgr, multiSimInfo.getSlot2Id()));
		} catch (Exception e) {
			e.printStackTrace();
			multiSimInfo.setAvailable(false);
		}
    	
    	return multiSimInfo;
    }
    
    /**
     * Returns the operator code boxed as an Integer, e.g. 2 for OPERATOR_CTCC.
     */
    public static Object getSimOperatorTypeAsObject(Context context) {
        return getSimOperatorType(context);
    }
    
    /**
     * 本方法用于获取手机号码
     * <p> 
     * 本方法，使用手机权限：
     * <p>
     * android.permission.READ_PHONE_STATE
     * android.permission.READ_SMS
     * 
     * @param context
     * @return
     */
    public static String getPhoneNumber(Context context) {
    	// 读取本机号码，取不到时从短信库中查找
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Only a null number triggers the SMS lookup; an empty string is returned as it is.
    	String number = tm.getLine1Number();
    	if(number == null){
    		// Reads the SMS provider newest first and takes the address from the first row, built
    		// by a subquery on addr with type 151.
    		Cursor mCursor = context.getContentResolver().query(Uri.parse("content://sms"),
				new String[]{"(select address from addr where type = 151) as address",    		    										
    							}, null, null, "date desc");
        	if(mCursor != null){
        		try {
        			if (mCursor.moveToFirst()) {
        				number = mCursor.getString(mCursor.getColumnIndex("address"));
        			}
        		} finally {
        			// Closing in finally releases the cursor even if reading the column throws.
        			mCursor.close();
        		}
        	}
    	}
    	Log.d("aliedu", "phone number :" + number);
    	return number;
    }

}
