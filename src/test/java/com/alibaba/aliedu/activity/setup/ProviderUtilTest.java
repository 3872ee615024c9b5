/*
 * Checks that EAS is reported as supported, and that the school domain resolves to a provider.
 * Once its templates are expanded with the master address, that provider gives the expected
 * incoming host and username. It also checks that a cloud mail provider is found. The
 * AppStateReset rule is applied around the test.
 */
package com.alibaba.aliedu.activity.setup;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider files login reads (res/xml): the school's domain from the sign-in answer finds an
 * EAS provider, the one SetupUtil.configureAccount fills the account's HostAuths from.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderUtilTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private static final String MASTER = "wanglaoshi@hope-school.example";

    @Test
    public void schoolDomainFindsEasProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ProviderUtil.isEasSupported(context));

        ProviderUtil.ProviderInfo info = ProviderUtil.findProvider(context, "hope-school.example", true);
        assertNotNull(info);
        // expandTemplates has to run before the fields are read, because the assertions check the
        // expanded values. After expansion the username template equals the master address
        // exactly.
        info.expandTemplates(MASTER);
        assertEquals("eas+ssl+://mail.hope-school.example", info.incomingHost);
        assertEquals(MASTER, info.incomingUsernameTemplate);

        assertNotNull(ProviderUtil.findCloudMailProvider(context, true));
    }
}
