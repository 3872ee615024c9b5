/*
 * Turns the server's reply to an album photo update into per-item outcomes on the shared response
 * entity. parse first copies the decoded reply onto this parser, then, only when the overall
 * resultCode is 200, marks the response done and walks the returned photos in order. Each photo is
 * paired with the request photo at the same index to carry over its localId, gets a status from
 * its own resultCode, and is filed as succeeded or failed on the response.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumRequestEntity;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

public class UpdateAlbumParser extends UpdateBaseParser {
    /**
     * Holds the decoded payload once restoreObject has run; stays null when the reply carries no
     * data.
     */
    public Data data; 
    
    public UpdateAlbumParser toObject(String json) {
        return toObject(json, UpdateAlbumParser.class);    
    }
    
    /**
     * Copies data, resultCode and resultMsg from the instance that toObject returns, so later
     * getters on this same object see the reply.
     */
    public void restoreObject(String json) {
        UpdateAlbumParser albumParser = toObject(json);
        data = albumParser.data;
        resultCode = albumParser.resultCode;
        resultMsg = albumParser.resultMsg;
    }
    
    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        public List<UpdateAlbumItem> teamAlbumPhotos;

        public List<UpdateAlbumItem> getTeamAlbumPhotos() {
            return teamAlbumPhotos;
        }

        public void setTeamAlbumPhotos(List<UpdateAlbumItem> teamAlbumPhotos) {
            this.teamAlbumPhotos = teamAlbumPhotos;
        }
    }

    @Override
    public void parse(String json, BaseRequestJsonEntity requestEntity, UpdateBaseResponseEntity response){
        restoreObject(json);
        UpdateAlbumRequestEntity albumRequestEntity = (UpdateAlbumRequestEntity) requestEntity;
        if(resultCode == 200){
            response.status = 1;
            if(getData() != null){
                List<UpdateAlbumItem> updateMailItemList = getData().getTeamAlbumPhotos();
                if(updateMailItemList != null){
                    int size = updateMailItemList.size();
                    for(int i=0;i<size;i++){
                        UpdateAlbumItem item = updateMailItemList.get(i);
                        // Pairing is by position, so the reply list must be no longer than the
                        // request's photo list; a successful photo is only added to the succeeded
                        // list when its request action was 1.
                        item.localId = albumRequestEntity.getTeamAlbumPhotos().get(i).localId;
                        LogUtil.log("UpdateAlbumParser", "UpdateAlbumParser itemID="+item.getItemId()+" resultCode="+item.resultCode);
                        //失败中，服务端返回200是判断成功与否的唯一标准
                        if(item.resultCode == 200){
                            item.status = 1;
                            if(albumRequestEntity.getTeamAlbumPhotos().get(i).action == 1){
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
