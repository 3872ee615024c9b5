/*
 * Holds one shared set of API service objects behind a lazily created singleton. getInstance
 * builds the manager on first use under the class lock, and the constructor creates every service
 * at once, so the getters normally return ready objects. reset drops the static instance and nulls
 * this manager's services. The next getInstance then builds a fresh manager with new services. A
 * caller still holding the old manager gets null from its getters, except getAuxService, which
 * recreates its LoginHelper.
 */
package com.alibaba.aliedu.push.syncapi.service;

/**
 * Manager class for all SyncApi services
 */
public class SyncApiManager {
    
    private static SyncApiManager instance = null;
    
    private FolderService folderService  = null;
    private MailService2   mailService    = null;
    private ContactService contactService = null;
    private VoipService    voipService    = null;
    private LoginHelper    auxService   = null;
    private FeedService    feedService    = null;
    private GroupSpaceService groupSpaceService = null;
    
    private SyncApiManager(){
        //init service
        this.folderService = new FolderService();
        this.mailService = new MailService2();
        this.contactService = new ContactService();
        this.voipService = new VoipService();
        this.auxService = new LoginHelper();
        this.feedService = new FeedService();
        this.groupSpaceService = new GroupSpaceService();
    }
    
    public static synchronized SyncApiManager getInstance(){
        // The first call pays for constructing every service, and later calls return the same
        // object until reset clears the field.
        if (instance == null){
            instance = new SyncApiManager();
        }
        return instance;
    }
    
    public FolderService getFolderService(){
        return this.folderService;
    }
    public MailService2 getMailService(){
        return this.mailService;
    }
    public LoginHelper getAuxService() {
        if (auxService == null){
            auxService = new LoginHelper();
        }
        return auxService;
    }
    
    public ContactService getContactService(){
        return this.contactService;
    }
    
    public VoipService getVoipService(){
        return this.voipService;
    }
    
    public FeedService getFeedService(){
        return this.feedService;
    }
    
    public GroupSpaceService getGroupSpaceService(){
        return this.groupSpaceService;
    }

    public synchronized void reset(){
        SyncApiManager.instance = null;
        this.mailService = null;
        this.folderService =null;
        this.contactService = null;
        this.voipService = null;
        this.auxService = null;
        this.feedService = null;
        this.groupSpaceService = null;
    }
    
}
