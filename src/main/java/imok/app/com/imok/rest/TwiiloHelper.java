/*
 * Posts one SMS request to the gateway off the main thread and returns the HTTP status as the task
 * result, or -1 when building or sending the request throws. The caller builds it with the number
 * and text and then executes it. doInBackground reads the account, token, gateway URL and sender
 * number from system properties each time it runs, so a test that sets them before executing
 * reaches a local server.
 */
package imok.app.com.imok.rest;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one text to one number through the SMS gateway's HTTP API: a form POST to
 * {gateway}/Accounts/{account}/Messages.json with basic authentication. The gateway URL, account,
 * token and sender number are the settings "imok.gateway.url", "imok.gateway.account",
 * "imok.gateway.token" and "imok.gateway.from" (system properties), with placeholder defaults.
 */
public class TwiiloHelper extends AsyncTask<Void, Void, Integer> {

    private String number;
    private String text;

    public TwiiloHelper(String number, String text) {
        this.number = number;
        this.text = text;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String account = System.getProperty("imok.gateway.account", "ACCOUNT_ID");
        String token = System.getProperty("imok.gateway.token", "AUTH_TOKEN");
        try {
            URL url = new URL(System.getProperty("imok.gateway.url", "https://sms-gateway.example/2010-04-01/")
                    + "Accounts/" + account + "/Messages.json");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The value is Base64 of "account:token"; NO_WRAP keeps a line break out of the header
            // value, which a wrapped encoding would insert.
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((account + ":" + token).getBytes("UTF-8"), Base64.NO_WRAP));
            // Each field is URL-encoded, so the leading + of an international number and any
            // spaces or & in the text reach the gateway as data rather than as form separators.
            String body = "To=" + URLEncoder.encode(number, "UTF-8")
                    + "&From=" + URLEncoder.encode(System.getProperty("imok.gateway.from", "+10000000000"), "UTF-8")
                    + "&Body=" + URLEncoder.encode(text, "UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the exchange, so the connection is released only
            // after it.
            int status = con.getResponseCode();
            Log.d("SMS", "Gateway answered " + status);
            con.disconnect();
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, an unreachable host included, ends as -1, which no HTTP status can be,
            // so callers can tell it apart.
            return -1;
        }
    }
}
