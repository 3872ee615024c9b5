/*
 * Request body for downloading one attachment, serialized by the inherited ToJson, so the private
 * field names become the JSON keys shown in the sample above. The five-argument constructor fixes
 * fileType to the common-file code and presentMethod to attachment, and derives mkey from the type
 * argument; setters can change any field afterwards.
 */
package com.alibaba.aliedu.contacts.model;

//"attachments": [{
//    "mailId": "10480",
//    "fileId": "savefile.loc",
//    "fileName": "attachement.file",
//    "mkey": "FILE" 或 “ALBUM”,
//    "fileType": "0" 或 "2"
//    "presentMethod": “attachment"  或 "inline"
//}]
public class DownloadAttachmentRequestModel extends BaseJsonModel {
    
	public static final String PRESENT_ATTACHMENT = "attachment";
	public static final String PRESENT_INNER = "inline";

	private String mailId;
	private String fileId;
	private String fileName;
	private String mkey;
	private int fileType;
	private String presentMethod;
	private String publicAccount;
	private String groupId;

	/**
	 * 通用文件
	 */
	public static final int FILE_TYPE_COMMON_FILE = 0;

	/**
	 * 临时文件
	 */
	public static final int FILE_TYPE_TEMP_FILE = 2;

	/**
	 * Values for the constructor's type argument, distinct from the FILE_TYPE_ codes that fill
	 * fileType.
	 */
	public static final int TYPE_ALBUM = 3;
	public static final int TYPE_FILE = 4;

	public DownloadAttachmentRequestModel() {
		super();
	}

	/**
	 * The fourth argument is stored in groupId while publicAccount stays null. Type 3 sets mkey to
	 * ALBUM and type 4 to FILE; any other type leaves mkey null, which Gson omits by default.
	 */
	public DownloadAttachmentRequestModel(String mailId, String fileId, String fileName, String publicAccount,
			int type) {
		this.mailId = mailId;
		this.fileId = fileId;
		this.fileName = fileName;
		this.groupId = publicAccount;
		if (type == TYPE_ALBUM) {
			mkey = "ALBUM";
		} else if (type == TYPE_FILE) {
			mkey = "FILE";
		}
		this.fileType = FILE_TYPE_COMMON_FILE;
		this.presentMethod = PRESENT_ATTACHMENT;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getPresentMethod() {
		return presentMethod;
	}

	public void setPresentMethod(String presentMethod) {
		this.presentMethod = presentMethod;
	}

	public String getPublicAccount() {
		return publicAccount;
	}

	public void setPublicAccount(String publicAccount) {
		this.publicAccount = publicAccount;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMkey() {
		return mkey;
	}

	public void setMkey(String mkey) {
		this.mkey = mkey;
	}

}
