/*
 * Base for update replies that holds a status. Subclasses must handle succeeded and failed items,
 * while the send, move, draft, order and feed-read callbacks do nothing unless overridden.
 */
package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 更新类型的返回参数 返回值为JSON类型
 */
public abstract class UpdateBaseResponseEntity {

    public int status;

    public abstract void addSucceededUpdateItem(UpdateItem item);

    public abstract void addFailedUpdateItem(UpdateItem item);

    public void addSendItem(UpdateItem item) {

    }

    public void addMovedItem(UpdateItem item) {

    }

    public void addOrUpdateDraftUpdate(UpdateItem item) {

    }

    public void addOrderUpdateItem(UpdateItem item) {

    }

    public void addFeedReadItem(UpdateItem item) {

    }

}
