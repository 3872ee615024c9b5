/*
 * Interprets the reply to a batch of mail changes and routes each successful mail to the response
 * list that matches what the request asked for. Reply mails are paired by index with the request's
 * mails and take their localId from them. The request's action and folderId then choose between
 * the sent, draft, moved, feed-read and generic succeeded lists. Attachments and resources of
 * saved drafts get their local ids back the same way, by position.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import android.text.TextUtils;

import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailItem;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;

import java.util.List;

public class UpdateMailParser extends UpdateBaseParser {
    public Data data; 
    
    public UpdateMailParser toObject(String json) {
        return toObject(json, UpdateMailParser.class);    
    }
    
    public void restoreObject(String json) {
        UpdateMailParser mailParser = toObject(json);
        data = mailParser.data;
        resultCode = mailParser.resultCode;
        resultMsg = mailParser.resultMsg;
    }
      
    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }


    public static class Data {
        public List<UpdateMailItem> mails;

        public List<UpdateMailItem> getMails() {
            return mails;
        }

        public void setMails(List<UpdateMailItem> mails) {
            this.mails = mails;
        }
    }

    @Override
    public void parse(String json, BaseRequestJsonEntity requestEntity, UpdateBaseResponseEntity response){
        restoreObject(json);
        UpdateMailRequestEntity mailRequestEntity = (UpdateMailRequestEntity) requestEntity;
        // Nothing per mail is recorded unless the whole reply came back with 200.
        if(resultCode == 200){
            response.status = 1;
            if(getData() != null){
                List<UpdateMailItem> updateMailItemList = getData().getMails();
                if(updateMailItemList != null){
                    int size = updateMailItemList.size();
                    for(int i=0;i<size;i++){
                        UpdateMailItem item = updateMailItemList.get(i);
                        item.localId = mailRequestEntity.mails.get(i).localId;
                        //失败中，服务端返回200是判断成功与否的唯一标准
                        if(item.resultCode == 200){
                            item.status = 1;
                            // Action 1 with no folderId is treated as a send; action 1 with a
                            // folderId falls to the next branch as a draft save, alongside action
                            // 2.
                            if(mailRequestEntity.mails.get(i).action == 1 && TextUtils.isEmpty(mailRequestEntity.mails.get(i).folderId)){
                                response.addSendItem(item);
                            }else if(mailRequestEntity.mails.get(i).action == 2 || (mailRequestEntity.mails.get(i).action == 1 && !TextUtils.isEmpty(mailRequestEntity.mails.get(i).folderId))){
                                // These request lists are indexed with the reply's positions, so
                                // each reply attachment or resource needs a counterpart at the
                                // same index in the request.
                                List<Attach> list = mailRequestEntity.mails.get(i).attachList;
                                List<Attach> listResource = mailRequestEntity.mails.get(i).resourceList;
                                if(item.attachList != null){
                                    int size2 = item.attachList.size();
                                    for(int i1=0;i1<size2;i1++){
                                        item.attachList.get(i1).local_Id = list.get(i1).local_Id;
                                    }
                                }
                                if(item.resourceList != null){
                                    int size2 = item.resourceList.size();
                                    for(int i1=0;i1<size2;i1++){
                                        item.resourceList.get(i1).local_Id = listResource.get(i1).local_Id;
                                    }
                                }
                                // The draft list receives the item only after its attachment and
                                // resource ids have been restored.
                                response.addOrUpdateDraftUpdate(item);
                            //移动邮件
                            }else if(mailRequestEntity.mails.get(i).action == 4){
                                response.addMovedItem(item);
                            }else if(mailRequestEntity.mails.get(i).action == 10){
                                // For action 10 the itemId is taken from the request, overriding
                                // whatever the reply supplied, before the item is queued as
                                // feed-read.
                                item.itemId = mailRequestEntity.mails.get(i).itemId;
                                response.addFeedReadItem(item);
                            }else{
                                // Any other action, for example 3, ends up on the generic
                                // succeeded list.
                                response.addSucceededUpdateItem(item);                              
                            }
                        }else if(item.resultCode == 1202){
                            // Failed mails keep the localId copied above, with status 3 for code
                            // 1202 and 12 otherwise.
                            item.status = 3;
                            response.addFailedUpdateItem(item);
                        }else{
                            item.status = 12;
                            response.addFailedUpdateItem(item);
                        }
                    }
                }
            }
        }
    }

}
