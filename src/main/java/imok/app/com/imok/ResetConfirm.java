/*
 * Asks the user to confirm wiping the app's local data. Confirming deletes every Anjo, the
 * preferences row, all messages and the user from DatabaseManager and finishes with RESULT_OK,
 * while cancelling finishes with result code 90 and deletes nothing.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class ResetConfirm extends Activity {

    DatabaseManager bd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reset_confirm);

        findViewById(R.id.btn_reset_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apagar(v);
            }
        });

        findViewById(R.id.btn_reset_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reset_confirm, menu);
        return true;
    }

    public void cancel(View v){

        // Result 90 tells the caller nothing was deleted; apagar returns RESULT_OK after wiping.
        setResult(90);
        finish();
    }


    /**
     * Each Anjo is deleted by id, walking the list from its last index down to 0. The preferences
     * and user are read first because their ids are needed for the deletes.
     */
    public void apagar(View v){

        bd = new DatabaseManager(getApplicationContext());

        ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();

        for (int i = anjos.size()-1; i >= 0; i--) {
            bd.deleteAnjo(anjos.get(i).getId());

        }

        Preferences prefs = bd.getPreferences();
        bd.deletePrefs(prefs.getId());


        User u = bd.getUser();
        // Messages are cleared before the user row they belong with is removed.
        bd.deleteMessages();
        bd.deleteUser(u.getId());

        bd.close();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
