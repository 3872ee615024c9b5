/*
 * Plain holder for one page of album messages, a result code, a result message and a flag that
 * says whether more pages exist.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;

import java.util.ArrayList;

public class AlbumMoreViewModel {
  private ArrayList<AlbumMessage> albumMessages;
  private String resultMsg;

  /**
   * Result starts at 12 rather than the int default of 0 and keeps that value until setResult
   * overwrites it.
   */
  private int result = 12;

  private boolean more;

  public int getResult() {
      return result;
  }

  public void setResult(int result) {
      this.result = result;
  }

  public boolean isMore() {
    return more;
}

public void setMore(boolean more) {
    this.more = more;
}

public ArrayList<AlbumMessage> getAlbumMessages() {
    return albumMessages;
}

public void setAlbumMessages(ArrayList<AlbumMessage> albumMessages) {
    this.albumMessages = albumMessages;
}

public String getResultMsg() {
    return resultMsg;
}

public void setResultMsg(String resultMsg) {
    this.resultMsg = resultMsg;
}

}
