/*
 * Robolectric tests of the first start, the terms screen and the main screen's guard. Each test
 * launches the app through a shared AppHost, which is shut down afterwards. Accepting the terms
 * stores "1.0.0" as the accepted version, and a later launch reads it to skip the terms screen.
 * The guard test builds the main screen with no service running and checks that the screen hands
 * its origin extra to a newly started LinphoneService.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selletra.intercom.assistant.AssistantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

/** Jobs 1 (start), 2 (terms) and 17 (guard). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void firstStartShowsTermsThenMainScreenWithAssistant() throws Exception {
        Activity terms = host.launch();
        assertTrue(LinphoneService.isReady());
        assertTrue(terms instanceof TermsActivity);
        assertEquals("LAUNCHER", terms.getIntent().getStringExtra("fromView"));

        String asset;
        // The asset's first line must be the current version, and the rest is shown with each line
        // ended by a newline. So lines "1.0.0", "A" and "B" show "A\nB\n".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(terms.getAssets().open("terms.txt")))) {
            assertEquals(TermsActivity.LEGAL_CONDITIONS_VERSION, in.readLine());
            asset = in.lines().map(line -> line + "\n").collect(Collectors.joining());
        }
        assertEquals(asset, ((TextView) terms.findViewById(R.id.tvTermsContent)).getText().toString());

        terms.findViewById(R.id.bTermsAccept).performClick();
        // Accepting from the launcher opens the assistant with the main screen under it.
        assertTrue(host.settle() instanceof AssistantActivity);
        assertNotNull(host.find(LinphoneActivity.class));
        assertEquals("1.0.0", TermsActivity.getVersionOfLegalCondition());

        // Accepted terms are not asked for again on the next start
        host.shutdown();
        Activity main = host.launch();
        assertTrue(main instanceof AssistantActivity);
        assertEquals(null, host.find(TermsActivity.class));
    }

    @Test
    public void declineShowsTheLicenceDialogAndStays() {
        Activity terms = host.launch();
        terms.findViewById(R.id.bTermsDecline).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(terms.getString(R.string.z_license_alert_msg), shadowOf(dialog).getMessage().toString());
        // Declining keeps the terms screen open and the stored version at "0".
        assertTrue(host.settle() instanceof TermsActivity);
        assertFalse(terms.isFinishing());
        assertEquals("0", TermsActivity.getVersionOfLegalCondition());
    }

    @Test
    public void termsOpenedFromTheAppReturnToTheMainScreen() {
        host.launchPastTerms();
        // The version is reset to "0" after launchPastTerms, so the accept below must store
        // "1.0.0" again.
        TermsActivity.setVersionOfLegalCondition("0");
        // The activity is built with no launcher intent, so it has no fromView extra.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Not from the launcher: the accept bar stays hidden, so only a direct accept gets there
        assertEquals(View.GONE, terms.findViewById(R.id.llTermsToAccept).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.tvTermsHeader).getVisibility());

        terms.onClick(terms.findViewById(R.id.bTermsAccept));
        // Accepting here must start LinphoneActivity rather than the assistant.
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(LinphoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.0.0", TermsActivity.getVersionOfLegalCondition());
    }

    @Test
    public void storedVersionsAgainstTheCurrentOne() {
        host.launch();
        // checkVersionLegalCondition must give true only for a stored "0" and false for any other
        // stored value, whether older like "1" or newer like "2".
        String[][] cases = { { "0", "true" }, { "1", "false" }, { "1.0.0", "false" }, { "1.0.1", "false" }, { "2", "false" } };
        for (String[] c : cases) {
            TermsActivity.setVersionOfLegalCondition(c[0]);
            AppHost.setStatic(TermsActivity.class, "checkApprobeLegalConditionCached", true);
            assertEquals("stored " + c[0], Boolean.parseBoolean(c[1]), TermsActivity.checkVersionLegalCondition());
        }
    }

    @Test
    public void mainScreenBeforeTheServiceStartsTheServiceAndCloses() {
        Intent intent = new Intent(AppHost.app(), LinphoneActivity.class).putExtra("origin", "notification");
        // Only create runs, and it must already finish the activity and start LinphoneService with
        // the origin extra passed on.
        LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class, intent).create().get();
        assertTrue(main.isFinishing());
        assertFalse(LinphoneActivity.isInstanciated());
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
        assertEquals("notification", service.getStringExtra("origin"));
    }
}
