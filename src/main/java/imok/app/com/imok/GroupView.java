/*
 * Displays one group: its name, its member list, a button to add a contact to it and a button to
 * delete it after confirmation. The group arrives as a serialized extra. onResume reloads it from
 * the database by id and rebuilds the list, so members added in NewAnjo show on return. Members
 * are stored in the group as a JSON array string, which populateList turns into Anjo objects for
 * the shared contact-or-group adapter. Tapping a member opens AnjoDetail with that member and the
 * group.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupView extends Activity {


    private Group g;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent i = getIntent();
        // The caller must supply the "group" extra, because the name lookup below and onResume
        // dereference g.
        g = (Group) i.getSerializableExtra("group");

        findViewById(R.id.btn_group_delete).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDeleteDialog();
                    }
                }
        );

        findViewById(R.id.btn_contact_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(),
                        NewAnjo.class);
                in.putExtra("type", 1);
                in.putExtra("group", g);
                startActivity(in);
            }
        });

        TextView tv = (TextView) findViewById(R.id.group_name);
        tv.setText(g.getName());


        // The list is built here and again in onResume, which follows onCreate. On first display
        // it is built twice, the second time from the database copy.
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();

        FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        menu.close(false);

        DatabaseManager databaseManager = new DatabaseManager(GroupView.this.getApplicationContext());
        // Replaces the intent's copy with the stored row so edits made in other screens appear;
        // only the id is taken from the old object.
        g = databaseManager.getGroupById(g.getId());
        databaseManager.closeDB();
        Log.d("GROUP", g.toString());

        populateList();
    }

    public void populateList() {
        ListView listView = (ListView) findViewById(R.id.members);
        try {
            // getMembers must hold a JSON array such as [{"name":"…","cel":"…"}]. Each object
            // becomes an Anjo with only its name and phone number set.
            final JSONArray members_json = new JSONArray(g.getMembers());

            final Object[] members_objects = new Object[members_json.length()];

            for (int i = 0; i < members_json.length(); i++) {
                Anjo a = new Anjo();
                JSONObject mem = members_json.getJSONObject(i);
                // getString throws if a member lacks "name" or "cel". The catch below then drops
                // the whole list and leaves any earlier adapter in place.
                a.setName(mem.getString("name"));
                a.setPhoneNumber(mem.getString("cel"));
                members_objects[i] = a;
            }


            ArrayAdapterContactOrGroup arrayAdapterContactOrGroup = new ArrayAdapterContactOrGroup(getApplicationContext(), R.layout.list_group_contact, members_objects);
            listView.setAdapter(arrayAdapterContactOrGroup);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent i = new Intent(getApplicationContext(), AnjoDetail.class);
                    // The member is passed as a whole Anjo object, while the contacts fragment
                    // passes only an id.
                    i.putExtra("contact", (Anjo) members_objects[position]);
                    i.putExtra("group", g);
                    startActivity(i);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDeleteDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.myDialog));

        builder.setTitle(R.string.remove_group);

        // The group is deleted only on OK, through a new DatabaseManager, and the activity then
        // finishes.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
                databaseManager.deleteGroup(g);
                databaseManager.closeDB();
                finish();
            }
        });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
