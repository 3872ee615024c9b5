package com.alibaba.aliedu.modle;

/**
 * 作业的收件关系（家长、学生），与通知的相同；HomeworkMask.parse reads a mask the same way.
 */
public class HomeworkMask extends NoticeAddress {
}
