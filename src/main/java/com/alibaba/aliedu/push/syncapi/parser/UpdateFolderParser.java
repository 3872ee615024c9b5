/*
 * Applies the server's reply to an album folder update to the response. restoreObject copies the
 * decoded reply onto this parser. When the overall resultCode is 200, the response is marked done
 * with status 1, and each returned folder is matched by index to the request's folder list to take
 * its localId. The per-folder resultCode then decides the folder's status and whether it lands on
 * the succeeded or failed list.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderRequestEntity;

import java.util.List;

public class UpdateFolderParser extends UpdateBaseParser {
    public Data data; 
    
    public UpdateFolderParser toObject(String json) {
        return toObject(json, UpdateFolderParser.class);    
    }
    
    public void restoreObject(String json) {
        // Decodes into a new instance and copies its fields here, so getData and resultCode
        // reflect the latest reply.
        UpdateFolderParser folderParser = toObject(json);
        data = folderParser.data;
        resultCode = folderParser.resultCode;
        resultMsg = folderParser.resultMsg;
    }
      
    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }


    public static class Data {
        public List<UpdateFolderItem> teamAlbumFolders;

        public List<UpdateFolderItem> getTeamAlbumFolders() {
            return teamAlbumFolders;
        }

        public void setTeamAlbumFolders(List<UpdateFolderItem> teamAlbumFolders) {
            this.teamAlbumFolders = teamAlbumFolders;
        }
    }

    @Override
    public void parse(String json, BaseRequestJsonEntity requestEntity, UpdateBaseResponseEntity response){
        restoreObject(json);
        UpdateFolderRequestEntity folderRequestEntity = (UpdateFolderRequestEntity) requestEntity;
        // Any other overall code leaves the response and its lists unchanged.
        if(resultCode == 200){
            response.status = 1;
            if(getData() != null){
                List<UpdateFolderItem> folderUpdateItemList = getData().getTeamAlbumFolders();
                if(folderUpdateItemList != null){
                    int size = folderUpdateItemList.size();
                    for(int i=0;i<size;i++){
                        UpdateFolderItem item = folderUpdateItemList.get(i);
                        // Index i into the request list assumes the reply lists folders in request
                        // order and no more of them than were sent.
                        item.localId = folderRequestEntity.getTeamPhotoFolders().get(i).localId;
                        //失败中，服务端返回200是判断成功与否的唯一标准
                        if(item.resultCode == 200){
                            item.status = 1;
                            if(folderRequestEntity.getTeamPhotoFolders().get(i).action == 1){
                                response.addSucceededUpdateItem(item);
                            }
                        }else if(item.resultCode == 1202){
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
