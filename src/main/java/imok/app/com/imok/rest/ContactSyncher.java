/*
 * Background task that asks the server, for each stored contact, whether its phone number is known
 * there, and records the answer on the contact. doInBackground loads all contacts from the local
 * database and sends one GET per number to the base URL plus "user/exists/". It then writes iokay
 * back as 1 or 0 and closes the database after the loop.
 */
package imok.app.com.imok.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ContactSyncher extends AsyncTask<Void,Void,Void> {
    private Context ctx;
    private DatabaseManager bd;
    /**
     * Each contact's phone number is appended to this path as it stands, with no encoding.
     */
    private static String path = RestService.getBaseUrl() + "user/exists/"; // + phone number



    public ContactSyncher(Context ctx){
        this.ctx = ctx;
    }
    @Override
    protected Void doInBackground(Void... params) {
        bd = new DatabaseManager(ctx);
        ArrayList<Anjo> anjosToSync = (ArrayList<Anjo>) bd.getAllAnjos();
        for(Anjo anjo : anjosToSync){
            try {
                URL url = new URL(path + anjo.getPhoneNumber());
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(httpCon.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                // Lines are joined with no separator, so a body of "true\n" still reads as "true".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                String res = result.toString();

                in.close();
                reader.close();

                // Only the exact bodies "true" and "false" update the contact; any other body
                // leaves it unchanged. A failed request is logged and the loop moves on to the
                // next contact.
                if(res.equals("true")){
                    Log.d("iokay","isiOKay");
                    anjo.setIokay(1);
                    bd.updateAnjo(anjo);
                }else if(res.equals("false")){
                    Log.d("iokay","notIOkay");
                    anjo.setIokay(0);
                    bd.updateAnjo(anjo);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        bd.closeDB();
        return null;
    }
}
