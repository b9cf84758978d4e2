/*
 * Each step acts on the current screen. The loop then waits until pending requests are answered
 * and prints where the app ended up. The host is shut down at the end.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * README's start command: runs the app from its launcher intent under Robolectric and prints each
 * screen it ends on. -Dsteps takes comma-separated steps run in order on the screen shown:
 * a view id name to click (bTermsAccept), NAME=TEXT to type into a view, call:SIP_ADDRESS for an
 * incoming call from that intercom, dialog:ok to press a dialog's button, fake to turn fake comms on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        System.out.println("== " + AppHost.screen(screen));
        String steps = System.getProperty("steps", "");
        // An empty property gives no steps, since "".split(",") would give one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            if (step.startsWith("call:")) {
                // substring(5) drops "call:", and nanoTime gives each call its own id.
                LinphoneManager.getLc().receiveIncomingCall(step.substring(5), "call-" + System.nanoTime());
            } else if (step.equals("fake")) {
                ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
            } else if (step.startsWith("dialog:")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((android.app.AlertDialog) dialog).getButton(step.endsWith("ok") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEUTRAL).performClick();
            } else if (step.contains("=")) {
                // This branch is checked after call: and dialog:, so an address such as
                // sip:door1@host;transport=tls is never typed. The limit of 2 keeps any later '='
                // in the text, so etPass=a=b types a=b.
                String[] field = step.split("=", 2);
                ((TextView) screen.findViewById(id(screen, field[0]))).setText(field[1]);
            } else {
                // getIdentifier gives 0 for an unknown name.
                screen.findViewById(id(screen, step)).performClick();
            }
            screen = awaitAnswers(host);
            // If the screen found is already finishing, the host's top activity is taken again.
            if (screen.isFinishing()) screen = host.top();
            System.out.println("== after " + step + ": " + AppHost.screen(screen));
        }
        host.shutdown();
    }

    /** Settles, then waits (up to 60 s) while the step's requests are unanswered: loading shown or door codes asked. */
    private static Activity awaitAnswers(AppHost host) throws InterruptedException {
        host.settle();
        host.await(() -> !ZCustomManager.ZC().comm.requestingDoorCodes
                && (ZCustomManager.ZC().progress == null || !ZCustomManager.ZC().progress.isShowing()), 60);
        return host.top();
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
