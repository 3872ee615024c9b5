/*
 * Handles the server reply to an album delete request. restoreObject deserializes the content into
 * a fresh instance and copies its data, resultCode and resultMsg onto this one. parse then acts
 * only on resultCode 200: it marks the response status 1 and walks the returned photos. Each photo
 * is paired by index with the photo at the same position in the request, and sorted into the moved
 * or failed lists by its own resultCode. The reply list must be in request order and no longer
 * than the request list.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.DeleteAlbumRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumItem;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

public class DeleteAlbumParser extends UpdateBaseParser {

    public Data data;

    public DeleteAlbumParser toObject(String content) {
        // The inherited toObject returns a new object; it does not fill this instance, which is
        // why restoreObject copies fields across.
        DeleteAlbumParser result = super.toObject(content, DeleteAlbumParser.class);
        return result;
    }

    public void restoreObject(String content) {
        DeleteAlbumParser parse = toObject(content);
        this.data = parse.data;
        this.resultCode = parse.resultCode;
        this.resultMsg = parse.resultMsg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public void parse(String content, BaseRequestJsonEntity request, UpdateBaseResponseEntity updateResponse) {
        this.restoreObject(content);
        // The request must be a DeleteAlbumRequestEntity, or the cast throws ClassCastException.
        DeleteAlbumRequestEntity entity = (DeleteAlbumRequestEntity) request;
        // For any other resultCode, updateResponse is left untouched.
        if (resultCode == 200) {
            updateResponse.status = 1;
            if (getData() != null) {
                List<UpdateAlbumItem> uploadedTeamAlbumPhotos = getData().getTeamAlbumPhotos();
                if (uploadedTeamAlbumPhotos != null) {
                    int teamAlbumPhotosSize = uploadedTeamAlbumPhotos.size();
                    for (int i = 0; i < teamAlbumPhotosSize; i++) {
                        UpdateAlbumItem teamAlbumPhoto = uploadedTeamAlbumPhotos.get(i);
                        // Pairing is by position: reply item i takes the localId of request item
                        // i. A reply longer than the request throws IndexOutOfBoundsException
                        // here.
                        teamAlbumPhoto.localId = ((AlbumRequestItem) entity.getTeamAlbumPhotos().get(i)).localId;

                        LogUtil.log("UpdateAlbumParser", "UpdateAlbumParser itemID=" + teamAlbumPhoto.getItemId() + " resultCode=" + teamAlbumPhoto.resultCode);
                        // For example, reply codes 200, 1202, 500 with request action 3 put the
                        // first photo in moved with status 1, the second in failed with status 3,
                        // and the third in failed with status 12.
                        if (teamAlbumPhoto.resultCode == 200) {
                            teamAlbumPhoto.status = 1;
                            // action 3 is a delete
                            if (((AlbumRequestItem) entity.getTeamAlbumPhotos().get(i)).action == 3) {
                                updateResponse.addMovedItem(teamAlbumPhoto);
                            }
                        } else if (teamAlbumPhoto.resultCode == 1202) {
                            teamAlbumPhoto.status = 3;
                            updateResponse.addFailedUpdateItem(teamAlbumPhoto);
                        } else {
                            teamAlbumPhoto.status = 12;
                            updateResponse.addFailedUpdateItem(teamAlbumPhoto);
                        }
                    }
                }
            }
        }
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
}
