package com.alibaba.aliedu.modle.model;

/**
 * The model callback screens implement; the same as IModel.ICallback.
 */
public interface ICallback extends IModel.ICallback {
}
