/*
 * Lists the message kinds used to pick a role strategy, each carrying an int returned by getType.
 */
package com.alibaba.aliedu.modle.model.role.util;

public enum MessageType
{
    Single(0), Group(1), Assistant(2), Unkown(3), Service(4);
    
    private int mValue;
    
    private MessageType(int value)
    {
        mValue = value;
    }
    
    public int getType()
    {
        return mValue;
    }
}
