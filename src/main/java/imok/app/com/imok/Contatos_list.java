/*
 * Lets the user pick one saved contact as the priority contact. populateView loads every contact
 * into an array and shows it with the shared contact-or-group adapter. Tapping a row writes that
 * contact's phone number into the stored preferences through setPrioritario, shows a toast naming
 * the contact and closes the activity.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class Contatos_list extends Activity {
    private ListView list;
    private Anjo[] anjosData;
    private DatabaseManager bd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contatos_list);
        list = (ListView)findViewById(R.id.listView);
        populateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contatos_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void populateView(){

        bd = new DatabaseManager(getApplicationContext());

        ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();

        // Close database
        bd.close();

        // i is the last index. With 3 contacts it is 2, the array gets length 3 and the loop
        // copies indexes 2, 1, 0, so the array keeps the list's order. An empty list gives i = -1,
        // a zero-length array and no copies.
        int i = anjos.size() - 1;

        this.anjosData = new Anjo[i + 1];

        for(int j=i;j>=0;j--){
            this.anjosData[j] = anjos.get(j);
        }

        ArrayAdapterContactOrGroup adapter = new ArrayAdapterContactOrGroup(getApplicationContext(), R.layout.list_anjo, anjosData);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                // The preferences are read, changed and written back on one connection, so only
                // the priority field changes and the others stay as stored.
                bd = new DatabaseManager(getApplicationContext());

                Preferences p = bd.getPreferences();

                // The chosen contact is stored by phone number, not by id.
                p.setPrioritario(anjosData[position].getPhoneNumber());

                bd.updatePrefs(p);

                // Close database
                bd.close();


                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.prefs_alterado) + " " + anjosData[position].getName(),Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }


}
