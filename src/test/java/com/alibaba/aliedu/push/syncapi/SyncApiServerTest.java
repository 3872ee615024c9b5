/*
 * Calls the sync-API client's login, token refresh and attachment methods over HTTP against a
 * LocalServer started and stopped around each test. Both tests begin with logIn, which asserts
 * success and returns the tokens. The upload test sends a temporary file with the access token and
 * fetches it back by the tempLocation the upload returned. The refresh test makes the server
 * expire access tokens, trades the refresh token for a new access token, then checks that an
 * unknown refresh token is rejected.
 */
package com.alibaba.aliedu.push.syncapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.AuthApi;
import com.alibaba.aliedu.push.syncapi.service.MailService2;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The sync-API client against the server replacement: an attachment uploaded comes back byte for
 * byte, and an expired access token is refreshed with the refresh token of the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncApiServerTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;

    @Before
    public void startServer() {
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadedAttachmentDownloadsAsTheSameBytes() throws Exception {
        String token = logIn().data.accessToken;
        // The text mixes non-ASCII and ASCII and is encoded as UTF-8, so any change of encoding on
        // either leg shows up in the byte comparison below.
        byte[] bytes = "作业附件 attachment".getBytes("UTF-8");
        File file = File.createTempFile("att", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();

        // The upload and the download both must report status 1.
        UploadAttachmentResponseEntity uploaded = new MailService2().uploadAttachment(token, file,
                new UploadAttachmentRequestEntity(), null);
        assertEquals(1, uploaded.status);

        // The tempLocation returned by the upload is the only link between the two calls, while
        // "m1" and "a.txt" are fixed values.
        DownloadAttachmentResponseEntity downloaded = new MailService2().downloadAttachment(token,
                new DownloadAttachmentRequestEntity("m1", uploaded.tempLocation, "a.txt"));
        assertEquals(1, downloaded.status);
        // The raw HTTP entity is read in full and must match the written bytes exactly.
        assertArrayEquals(bytes, EntityUtils.toByteArray(downloaded.response.getEntity()));
        file.delete();
    }

    @Test
    public void expiredAccessTokenIsRefreshed() {
        LoginResponseEntity login = logIn();
        server.expireAccessTokens();

        // The refresh URI is set on the class rather than on the request, before the request is
        // built.
        RefreshTokenRequestEntity.setRefreshTokenUri(ApiEndpoints.getRefreshTokenUrl());
        RefreshTokenRequestEntity request = new RefreshTokenRequestEntity();
        request.refreshToken = login.data.refreshToken;
        RefreshTokenResponseEntity refreshed = AuthApi.refreshToken(request);
        assertEquals(RefreshTokenResponseEntity.RESULT_STATUS_OK, refreshed.getRefreshTokenResultCode());
        // The refreshed token must differ from the one issued at login.
        assertFalse(login.data.accessToken.equals(refreshed.getAccessToken()));

        // The same request object is reused with a refresh token the server never issued, and
        // RESULT_REFERSH_TOKEN_EXPIRED is expected.
        request.refreshToken = "unknown";
        assertEquals(RefreshTokenResponseEntity.RESULT_REFERSH_TOKEN_EXPIRED,
                AuthApi.refreshToken(request).getRefreshTokenResultCode());
    }

    /**
     * Shared by both tests, this logs in through AuthApi.login with a fixed account and password.
     * It fails the calling test at once unless the code is RESULT_STATUS_OK, and returns the whole
     * response so callers can take either token.
     */
    private static LoginResponseEntity logIn() {
        LoginRequestEntity request = new LoginRequestEntity();
        request.setLoginUri(ApiEndpoints.getLoginUrl());
        request.setAccount("13800000001");
        request.setPassword("wang1234");
        request.ev = "0";
        LoginResponseEntity response = AuthApi.login(request);
        assertEquals(LoginResponseEntity.RESULT_STATUS_OK, response.getLoginResultCode());
        return response;
    }
}
