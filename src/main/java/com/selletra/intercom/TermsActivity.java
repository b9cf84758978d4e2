/*
 * Shows the legal terms and lets the user accept them when the stored accepted version is older
 * than the app's current one. onCreate reads whether the launcher opened it and resets the static
 * approval cache to that. It shows the accept/decline row only if checkVersionLegalCondition still
 * reports that approval is needed. Accepting stores the current version in preferences and moves
 * on to the launcher or the main activity, while declining only shows a dialog. The text comes
 * from an asset file, or from a background HTTP download when the file flag is off.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TermsActivity extends Activity implements View.OnClickListener {

    /*
    Version of application terms
    - The legal conditions version must change when the terms change.
    - If the last version accepted by the user is smaller than the current version, then the user must accept again
     */
    public static final String LEGAL_CONDITIONS_VERSION = "1.0.0";  // TODO Remember update this number and text of file terms.txt
    /**
     * Preferences key holding the last accepted version string; an empty stored value reads back
     * as "0".
     */
    public static final String LEGAL_CONDITION_KEY = "version_of_legal_condition_key";
    /**
     * Static, so a downloaded text outlives the instance; the download thread writes it and the UI
     * thread reads it.
     */
    private static String termsText = "";
    /**
     * While true, each checkVersionLegalCondition call re-reads preferences; once false it stays
     * false until onCreate resets it.
     */
    private static boolean checkApprobeLegalConditionCached = true;
    public static TermsActivity instance;


    public TextView contentsField;
    private final boolean READ_TERMS_FROM_FILE = true;                      // True -> Review file 'terms.txt' stored on project folder. False -> get from server url
    private final String TERMS_TEXT_URL = "http://www.worldbestlearningcenter.com/example.txt";
    private boolean calledByLauncher = true;    // True por defecto

//----------------------------Android override methods-------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fromView = getIntent().getStringExtra("fromView");
        fromView = fromView != null ? fromView : "";
        // Only the exact extra "LAUNCHER" counts; a missing extra becomes empty and so yields
        // false.
        calledByLauncher = fromView.compareTo("LAUNCHER") == 0;

        // When opened from elsewhere the cache becomes false, so the check below returns false and
        // the accept/decline row stays hidden; when opened by the launcher the stored version is
        // read again.
        checkApprobeLegalConditionCached = calledByLauncher;    // if a legal condition is showed from user, then checkApprobeLegalConditionCached must be properly updated

        if (calledByLauncher) {
            // Window features must be requested before setContentView, so this has to come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_terms);

        contentsField = findViewById(R.id.tvTermsContent);
        contentsField.setVisibility(View.VISIBLE);
        // Static reference to the last created instance; cleared when it is destroyed.
        instance = this; //You can use TermsActivity.instance anywhere
        findViewById(R.id.tvTermsHeader).setVisibility(calledByLauncher ? View.VISIBLE : View.GONE);

        if (checkVersionLegalCondition()) {
            findViewById(R.id.llTermsToAccept).setVisibility(View.VISIBLE);
            findViewById(R.id.bTermsAccept).setOnClickListener(this);
            findViewById(R.id.bTermsDecline).setOnClickListener(this);
        } else {
            findViewById(R.id.llTermsToAccept).setVisibility(View.GONE);
        }

        try {
            if(this.READ_TERMS_FROM_FILE)
            {
                setTermsFromLocalFile();
            }
            else
            {
                setTermsFromUrl(this.TERMS_TEXT_URL, this.contentsField); //Load text from url asyncronously
            }
        }
        catch (Exception e)
        {
            ZCustomManager.ZC().zl("Excepción al abrir el fichero de condiciones legales" + e);
        }

    }

    public void setTermsFromLocalFile(){
        try {
            // The asset is looked up through the service instance as context, not through this
            // activity.
            String termsStr = ReadFromfile("terms.txt",LinphoneService.instance());
            contentsField.setText(termsStr);
        }
        catch(Exception ex)
        {
            ZCustomManager.ZC().zl("Excep trying to get Terms from local file: " + ex.toString());
        }
    }

    public void setTermsFromUrl(final String termsUrl, final TextView termsField){
        // Network access can't run on the main thread, so it runs on a new thread; the result goes
        // back through runOnUiThread because views may only be changed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> termsList = new ArrayList<>();

                try {
                    URL url = new URL(termsUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only connecting is limited to 30 s; no read timeout is set here.
                    conn.setConnectTimeout(30000);
                    BufferedReader  reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line,
                            terms = reader.readLine();

                    // Lines are joined with a newline between them, so this text has no trailing
                    // newline, unlike the output of ReadFromfile.
                    while((line = reader.readLine())!=null) {
                        terms = terms + '\n' + line;
                    }
                    ZCustomManager.ZC().zl("TERMS: " + terms);
                    termsText = terms;
                }
                catch(Exception e)
                {
                    // On failure termsText keeps its previous value, and the UI update below still
                    // runs.
                    ZCustomManager.ZC().zl("Excep trying to get Terms from url: " + e.toString());
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(termsText != ""){
                            termsField.setText(termsText);
                        }
                    }
                });
            }
        }).start();
    }

    // The first line of the asset is skipped
    public  String ReadFromfile(String fileName, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets()
                    .open(fileName, Context.MODE_WORLD_READABLE);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            line = input.readLine();
            while (line != null)
            {
                // Each pass reads before it appends, so the loop appends the following line; the
                // final null ends the loop without an append, and every kept line gets a trailing
                // newline.
                line = input.readLine();
                if (line != null)
                    returnString.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read error the text gathered so far, possibly empty, is returned.
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and the asset stream.
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnString.toString();
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance
        // created in the meantime keeps it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The action bar's home button behaves like Back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public void onClick(View v)
    {
    ZCustomManager.ZC().zl("onClick");
        switch (v.getId())
        {
            case R.id.bTermsDecline:
                onDeclineTerms();
                break;
            case R.id.bTermsAccept:
                onAcceptTerms();
                break;
        }
    }

    private void onAcceptTerms() {

        // The cache is cleared first, so later checks in this process skip preferences and report
        // that no approval is needed.
        checkApprobeLegalConditionCached = false;
ZCustomManager.ZC().zl("Cambia la variable cacheada");

        // Store new version
        setVersionOfLegalCondition(LEGAL_CONDITIONS_VERSION);
ZCustomManager.ZC().zl("launchMainActivity");

        // Returns to the flow it came from: the launcher when opened at start-up, otherwise the
        // main activity.
        Intent nextActivityIntent = new Intent(TermsActivity.this, calledByLauncher ? LinphoneLauncherActivity.class : LinphoneActivity.class);

        startActivity(nextActivityIntent);
        // finish removes the terms screen, so Back doesn't lead back to it.
        finish();
    }

    private void onDeclineTerms() {

        // Declining only informs the user: nothing is stored and this activity stays open.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.z_license_title))
                .setMessage(getResources().getString(R.string.z_license_alert_msg))
                .setPositiveButton(R.string.z_license_alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do: the dialog just closes
                    }
                })
                .show();
    }

    /**
     * Returns true while the terms still need accepting. After it returns false once, later calls
     * return false without reading preferences, until onCreate resets the cache.
     */
    public static boolean checkVersionLegalCondition()
    {
        if (checkApprobeLegalConditionCached)
            checkApprobeLegalConditionCached = needApproveLegalCondition();

        // Si es la primera vez que se comprueba el valor o se necesita aprobar: manda a la pantalla de términos
        //  Por otro lado, no la deja avanzar si no está leida y aprobada.
        return checkApprobeLegalConditionCached;
    }

    /**
     * Compares the saved and current versions as dot-separated integers, part by part. With saved
     * "0" against "1.0.0", the first part 0 < 1 sets needApproval and breaks at i=0; the trailing
     * check then sees that current part "1" is > 0 and returns true. Saved "1.0" finds the shared
     * parts equal (i=2), and the remaining "0" isn't positive, so the result is false. Saved "2"
     * returns false at once. Integer.parseInt throws on any non-numeric part.
     */
    private static boolean needApproveLegalCondition()
    {
        boolean needApproval = false;
        String versionLCSaved = getVersionOfLegalCondition();
        String versionLCActualApp = LEGAL_CONDITIONS_VERSION;

        String[] aVersionLCSaved = versionLCSaved.split("\\.");
        String[] aVersionLCActualApp = versionLCActualApp.split("\\.");

        ZCustomManager.ZC().zl("needApproveLegalCondition: old: " + versionLCSaved  + ", new: " +versionLCActualApp );
        int i = 0;
        // Only the parts both versions have are compared; the first greater saved part means no
        // approval is needed, and the first smaller one stops the loop with i at that part.
        for (; i<(aVersionLCSaved.length < aVersionLCActualApp.length ? aVersionLCSaved.length : aVersionLCActualApp.length); i++)
        {
            if(Integer.parseInt(aVersionLCSaved[i]) > Integer.parseInt(aVersionLCActualApp[i]))
            {
                return false;
            }
            else if(Integer.parseInt(aVersionLCSaved[i]) < Integer.parseInt(aVersionLCActualApp[i]))
            {
                needApproval = true;
                break;
            }
            else if(Integer.parseInt(aVersionLCSaved[i]) == Integer.parseInt(aVersionLCActualApp[i]))
            {
                continue;
            }
            else {
                needApproval = true;
                break;
            }
        }
        int j=0;
        // Only when the saved version has no more parts than the current one are the current parts
        // from index i on checked. Any positive part forces approval, so trailing zeros don't
        // count.
        if(aVersionLCSaved.length <= aVersionLCActualApp.length)
        {
            while(i+j<aVersionLCActualApp.length)
            {
                if(Integer.parseInt(aVersionLCActualApp[i+j]) > 0) return true;
                j++;
            }
        }


        return needApproval;
    }

    /**
     * An empty stored value reads as "0", so before any acceptance the comparison runs "0" against
     * the current version and asks for approval.
     */
    public static String getVersionOfLegalCondition() {
        String legalConditionKey = ZCustomManager.ZC().retrieveStringFromPrefs(LEGAL_CONDITION_KEY);
        legalConditionKey = legalConditionKey.equals("") ? "0" : legalConditionKey;
        return legalConditionKey;
    }

    public static void setVersionOfLegalCondition(String newVersion) {

        ZCustomManager.ZC().zl("setVersionOfLegalCondition: UPDATING TERMS VERSION STRING");
        // The value comes first and the key second in this call.
        ZCustomManager.ZC().storeStringInPrefs(newVersion, LEGAL_CONDITION_KEY);
        // Reads the value back from preferences, so the log shows what was actually stored.
        ZCustomManager.ZC().zl("setVersionOfLegalCondition: END UPDATING TERMS VERSION STRING. Version updated to: " + getVersionOfLegalCondition());
    }
}
