package com.selletra.intercom;

import static com.selletra.intercom.ZCustomManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore.Images.Media;
import android.widget.ImageView;
import com.selletra.intercom.assistant.AssistantActivity;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Answers from a local HTTPS responder, reached through the code's own DUMMY_REAL_SERVER switch. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest implements ZOperationsManager.PreviewDelegate {
    /**
     * Static, so keytool runs only once per JVM and every later test's server reuses the context.
     */
    private static SSLContext tls;
    private final AppHost host = new AppHost();
    /**
     * The default factory is process-wide, so stop puts this one back.
     */
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final List<Bitmap> previews = new ArrayList<>();
    private HttpsServer server;
    /**
     * volatile: the handler runs on the server's thread while the test thread sets and reads these
     * fields.
     */
    private volatile int hits, status; // status 0 drops the connection
    private volatile String[] answers; // hit n gets answers[n] or the last one
    private volatile byte[] image;
    private volatile boolean gzip;
    private ZOperationsManager comm;
    private static final String UNKNOWN = "Unknown error \n"; // a comm error's text begins so

    @Before
    public void start() throws Exception {
        if (tls == null) { // a key for 127.0.0.1 made now; its certificate alone is trusted
            // keytool has to create the keystore itself, so the empty temp file is removed first,
            // leaving only a fresh path.
            File ks = File.createTempFile("tls", ".p12");
            ks.delete();
            // A non-zero exit fails here; the SAN entry lets hostname checks accept the address
            // 127.0.0.1.
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", ks.getPath(), "-storepass", "testpass")
                    .inheritIO().start().waitFor());
            // The type is detected from the file, which is deleted once it is loaded.
            var store = KeyStore.getInstance(ks, "testpass".toCharArray());
            ks.delete();
            var keys = KeyManagerFactory.getInstance("PKIX");
            keys.init(store, "testpass".toCharArray());
            var trust = TrustManagerFactory.getInstance("PKIX");
            // The same store serves as the trust source, so the generated certificate is the only
            // one trusted.
            trust.init(store);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        // Port 0 lets the system pick a free port, which respond reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            // hits counts requests, and Math.min stays on the last answer: with answers {a, b},
            // hits 0, 1 and 2 get a, b, b. A set image replaces the answers for every hit.
            byte[] body = image != null ? image : answers[Math.min(hits++, answers.length - 1)].getBytes();
            if (gzip) { // as the real server honours the gzip that the app asks for
                var packed = new ByteArrayOutputStream();
                try (var out = new java.util.zip.GZIPOutputStream(packed)) { out.write(body); }
                body = packed.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // A length of -1 means no body. With status 0 nothing is sent before close, which the
            // client sees as a failed connection.
            if (status > 0) ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (status > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Set once the server is up, so the app's HttpsURLConnection calls accept the local
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        host.launchPastTerms();
    }

    @After
    public void stop() {
        host.shutdown();
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        // These preview names are the manager's statics; resetting them keeps one test's names out
        // of the next.
        lastPreviewImageNameReceived = penultimatePreviewImageNameReceived = "";
    }

    /**
     * Returning null stores nothing; only handleDownloadedPreview matters here, and it records
     * every result, null included.
     */
    public String storeDownloadedPreviewBitmap(Bitmap b) { return null; }
    public void handleDownloadedPreview(Bitmap b) { previews.add(b); }
    public void createExternalFolder(String path) {}

    /**
     * Must run after launchPastTerms so ZC() exists. It resets hits, keeps the manager in comm for
     * the helpers, and turns on the manager's switch that sends requests to this test's port.
     */
    private void respond(int status, String... answers) {
        this.status = status;
        this.answers = answers;
        hits = 0;
        comm = ZC().comm;
        comm.DUMMY_REAL_SERVER = true;
        comm.DUMMY_REAL_SERVER_URL = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("no answer in 10 s", host.await(done, 10));
    }

    /**
     * Returns the door-code error text once requestingDoorCodes turns false, which marks the end
     * of the request.
     */
    private String doorCodes(int status, String answer) throws InterruptedException {
        respond(status, answer);
        comm.requestDoorCodeToServer("door1");
        await(() -> !comm.requestingDoorCodes);
        return comm.errorOnDoorCodesObtaining;
    }

    private static String s(int id) {
        return AppHost.app().getString(id);
    }

    private static String dialog() { // of the alert shown, not the loading
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives title|message, or an empty string when there is no alert, it is dismissed, or it
        // is a progress dialog, so tests can assert that no alert is up.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    @Test
    public void previewImageReachesTheIncomingCallScreen() throws Exception {
        // The fake login creates the account; fake mode then goes off so the preview request
        // reaches the local server.
        ZC().comm.turnOnFakeCommsMode(true);
        host.logIn("alice", "secret");
        respond(200);
        ZC().comm.turnOnFakeCommsMode(false);
        var png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // With image set, every request gets this 4x3 PNG.
        image = png.toByteArray();
        // The name of the preview to fetch is set before the call arrives.
        lastPreviewImageNameReceived = "door1_20240101.jpg";
        LinphoneManager.getLc().receiveIncomingCall("sip:door1@intercom.example", "call-1");
        Activity screen = host.settle();
        // The download finishes on another thread, so the test settles until the image view has a
        // drawable.
        await(() -> ((ImageView) screen.findViewById(R.id.imageView)).getDrawable() != null);
        assertTrue(new File(screen.getFilesDir(), "previews/last_preview.png").length() > 0);
    }

    @Test
    public void commErrorsPerRequestType() throws Exception {
        // Status 0 drops every connection, so each request type fails with code -2.
        respond(0, "");
        comm.storePushkitToken("tok");
        comm.requestPreLoginToServer("alice", "pw"); // the logout's disable request fails too
        await(() -> !comm.errorOnPushTokenSentOrEnable.isEmpty());
        // A failed prelogin shows one alert: the comm-error title, then a message made of UNKNOWN,
        // the retry advice and the pair 0|-2.
        assertEquals(s(R.string.z_comm_error) + "|" + UNKNOWN + s(R.string.z_check_cons_or_retry) + " \n(error: 0|-2)", dialog());
        assertFalse(ZC().progress.isShowing());
        // A failed push-token step is only recorded as text, ending in the code.
        assertEquals(UNKNOWN + s(R.string.z_token_activation_failed) + " (COMM_ERROR -2)", comm.errorOnPushTokenSentOrEnable);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        comm.requestPushkitTokenSentToServer("tok2");
        await(() -> comm.errorOnPushTokenSentOrEnable.equals(UNKNOWN + s(R.string.z_token_sent_failed) + " (COMM_ERROR -2)"));
        assertEquals(UNKNOWN + " (COMM_ERROR -2)", doorCodes(0, ""));
        comm.requestPreviewImageToServer("door1_1.jpg", "door1", this);
        await(() -> comm.errorOnPreviewRequest.equals("PREVIEW ERROR (COMM ERROR) COMMERROR: -2, ERROR DESC: "));
        // The token, door-code and preview failures show no alert.
        assertEquals("", dialog());

        AssistantActivity.instance().finish();
        LinphoneActivity.instance().finish();
        host.settle(); // no screen left to take the answer: it is dropped
        comm.requestDoorCodeToServer("door1");
        await(() -> hits > 0);
        // The half-second wait lets the answer arrive and be settled, so the flag is still true
        // after an answer, not just because none came.
        Thread.sleep(500);
        host.settle();
        assertTrue(comm.requestingDoorCodes);
    }

    @Test
    public void preloginAnswers() throws Exception {
        // A stored password is planted so the test can see that the 1003 answer's logout clears
        // it.
        ZC().storeStringInPrefs("old", "ENCRYPTED_USER_PWD");
        // Code 1003 carries a URL, which the alert's neutral button then opens.
        respond(200, "{\"code\":1003,\"url\":\"https://mail.example/confirm\"}");
        comm.requestPreLoginToServer("alice", "pw");
        await(() -> dialog().equals("|" + s(R.string.z_permissions_advice)));
        assertEquals("", ZC().getStoredEncryptedPwd()); // logged out, with no request
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the click, without the host's part
        assertEquals(Uri.parse("https://mail.example/confirm"), shadowOf(AppHost.app()).getNextStartedActivity().getData());

        comm.storePushkitToken("tok");
        // With a push token stored, the 1004 rejection's logout sends a second request, which gets
        // the second answer.
        respond(200, "{\"code\":1004}", "{}");
        comm.requestPreLoginToServer("alice", "pw");
        await(() -> hits == 2); // the logout's disable request
        assertEquals(s(R.string.z_error_on_login) + "|" + s(R.string.z_login_info_rejected) + " \n"
                + s(R.string.z_user_auth_failed) + " \n(error: 0|1004)", dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        respond(200, "{}", "{}", "{\"code\":1001}"); // prelogin, push token, then enable is refused
        comm.requestPreLoginToServer("alice", "pw");
        await(() -> hits == 3 && !dialog().isEmpty());
        // The account already exists when the enable step is refused.
        assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().getIdentity().startsWith("sip:alice@"));
        // Here the pair starts with 1, unlike the prelogin errors above, which start with 0.
        assertEquals(s(R.string.z_auth_error) + "|" + s(R.string.z_token_activation_failed) + " \n \n(error: 1|1001)", dialog());
    }

    @Test
    public void doorCodeAnswers() throws Exception {
        // The answer lists doors 2, 4 and 3; the stored map keeps keys 1 to 3 only. Door 2's code
        // gets ** appended, door 3's empty code stays empty, door 1 is absent and so empty, and
        // door 4 is not kept.
        doorCodes(200, "[{\"number\":2,\"code\":\"12\"},{\"number\":4,\"code\":\"34\"},{\"number\":3,\"code\":\"\"}]");
        assertEquals("{1=, 2=12**, 3=}", new TreeMap<>(ZC().getDCodes()).toString());
        gzip = true;
        // The gzipped answer replaces every code: door 1 becomes 5** and door 2, absent now,
        // becomes empty.
        doorCodes(200, "[{\"number\":1,\"code\":\"5\"}]");
        gzip = false;
        assertEquals("{1=5**, 2=, 3=}", new TreeMap<>(ZC().getDCodes()).toString());
        // A 200 that carries code 1021 ends as RESPONSE_KO with the intercom-not-found text.
        assertEquals(s(R.string.z_door_codes_not_obtained) + " \n" + s(R.string.z_intercom_not_found) + " (RESPONSE_KO)",
                doorCodes(200, "{\"code\":1021}"));
        for (int code : new int[] {1001, 1002, 1003, 1004, 1020}) {
            // On a 401 each code appears as RESPONSE_ERR followed by the code, then AUTH_ERROR.
            assertTrue(doorCodes(401, "{\"code\":" + code + "}").contains("(RESPONSE_ERR" + code + ")(AUTH_ERROR)"));
        }
        // A 500 with no body counts as a comm error, with the HTTP status as its code.
        assertEquals(UNKNOWN + " (COMM_ERROR 500)", doorCodes(500, ""));
        assertEquals("", dialog());
    }

    @Test
    public void previewAnswers() throws Exception {
        respond(404, "{\"code\":1023}");
        // An empty image name, an empty door, or no known user each hand null to the delegate at
        // once, with no request sent.
        comm.requestPreviewImageToServer("", "door1", this);
        comm.requestPreviewImageToServer("door1_1.jpg", "", this);
        comm.requestPreviewImageToServer("door1_1.jpg", "door1", this); // no account, no typed user
        assertEquals(Arrays.asList(null, null, null), previews);
        ZC().lastTriedUsernameInThisSession = "alice";
        penultimatePreviewImageNameReceived = "door1_7.jpg";
        // Asking for door2_9 on door1 sets the last name back to the penultimate one, door1_7.jpg,
        // before any answer.
        comm.requestPreviewImageToServer("door2_9.jpg", "door1", this);
        assertEquals("door1_7.jpg", lastPreviewImageNameReceived);
        // The 404 answer with 1023 also gives null, and the error text ends with the reason.
        await(() -> previews.size() == 4);
        assertNull(previews.get(3));
        assertEquals("PREVIEW ERROR (REQUEST ERROR)  \nPreview not found", comm.errorOnPreviewRequest);

        var v = new ContentValues(); // an image in the gallery, and a missing one
        v.put(Media.DISPLAY_NAME, "p.png");
        Uri saved = AppHost.app().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        File file;
        // Media.DATA gives the path that the provider assigned; the file is written there so it
        // exists on disk.
        try (Cursor c = AppHost.app().getContentResolver().query(saved, new String[] {Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // The real file maps back to its content URI; a path with no entry in the store gives
        // null.
        assertEquals(saved, ZOperationsManager.getImageContentUri(AppHost.app(), file));
        assertNull(ZOperationsManager.getImageContentUri(AppHost.app(), new File(file + ".gone")));
    }
}
