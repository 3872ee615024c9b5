/*
 * Describes a request to the avatar endpoint that names a file id and an integer avatar spec,
 * optionally with an email. The two constructors differ only in whether email is set; with the
 * two-argument form it stays null.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class AvatarDownloadRequestEntity extends BaseRequestJsonEntity {

	public AvatarDownloadRequestEntity(String fileId, int avatarSpec) {
        this.fileId = fileId;
        this.avatarSpec = avatarSpec;
	}
    public AvatarDownloadRequestEntity(String email, String fileId, int avatarSpec) {
        this.fileId = fileId;
        this.avatarSpec = avatarSpec;
        this.email = email;
    }

	@Override
	public String getBaseUri() {
		return ApiEndpoints.getAvatarOtherUrl();
	}

	private String fileId;
	/**
	 * Passed through exactly as given; no range is checked here.
	 */
	private int avatarSpec;
    private String email;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public int getAvatarSpec() {
		return avatarSpec;
	}

	public void setAvatarSpec(int avatarSpec) {
		this.avatarSpec = avatarSpec;
	}

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


}
