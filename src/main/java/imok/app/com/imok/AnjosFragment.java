/*
 * Shows the saved groups and contacts in one list, with a floating menu to invite someone through
 * a share chooser, add a contact, or open Settings_dialog. onCreateView binds the views and the
 * tracker, then fills the list. onResume logs a screen view, rebuilds the list from the database
 * and collapses the menu, so items added in the launched screens appear on return. Tapping a row
 * opens a contact's detail or the group's screen, depending on the row's type.
 */
package imok.app.com.imok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AnjosFragment extends Fragment {
    private ListView list;
    private DatabaseManager bd;
    private Anjo[] anjosData;
    private FloatingActionButton novo,novo_grupo,invite;
    private FloatingActionMenu menu;
    private Tracker mTracker;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.anjos, container, false);
        list = (ListView) rootView.findViewById(R.id.listView);
        novo = (FloatingActionButton) rootView.findViewById(R.id.btn_contact_create);
        novo_grupo = (FloatingActionButton) rootView.findViewById(R.id.btn_group_create);
        invite = (FloatingActionButton) rootView.findViewById(R.id.invite);
        menu = (FloatingActionMenu) rootView.findViewById(R.id.material_design_android_floating_action_menu);


        // Google Analytics start
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // onResume dereferences the tracker, so it has to be assigned here before the fragment
        // resumes.
        mTracker = application.getDefaultTracker();

            invite.setOnClickListener(new View.OnClickListener(){
                      @Override
                public void onClick(View v) {
                    String shareBody = getString(R.string.invitation);
                    // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app
                    // that can share text; the subject only matters to apps that read
                    // EXTRA_SUBJECT.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.invite_share)));
                }
            }
            );

        novo.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    Intent in = new Intent(getActivity().getApplicationContext(),
                            NewAnjo.class);
                    getActivity().startActivity(in);
                }
            }
            );

        novo_grupo.setOnClickListener(new View.OnClickListener(){

                      @Override
                public void onClick(View v) {


                    Intent i = new Intent (getActivity().getApplicationContext(),Settings_dialog.class);
                          i.putExtra("type",11);
                          startActivity(i);

                }
            }
            );

        populateView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Image~Tela Contatos");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        populateView();
        // close(false) collapses the menu without animation, so it is shut when the user comes
        // back from a screen it launched.
        menu.close(false);
    }

    public void populateView() {
        // A new DatabaseManager is opened and closed on each call, so every rebuild reads the
        // current rows.
        bd = new DatabaseManager(getActivity().getApplicationContext());

        ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
        ArrayList<Group> groups = bd.getAllGroups();
        // Close database
        bd.close();

        // i is declared outside both loops so the contact loop carries on from the index where the
        // group loop stopped.
        int i, j;

        // Groups fill the front of the array and contacts follow it. With 2 groups and 3 contacts,
        // indexes 0–1 hold groups, 2–4 hold contacts, and the length is 5.
        final Object[] objects = new Object[anjos.size() + groups.size()];


        // get groups
        for (i = 0; i < groups.size(); i++) {
            objects[i] = groups.get(i);
        }
        // get contacts
        for (j = 0; j < anjos.size(); j++, i++) {
            objects[i] = anjos.get(j);
        }


        // The adapter gets the same array the click listener captures, so a row's position indexes
        // straight into objects.
        ArrayAdapterContactOrGroup adapter = new ArrayAdapterContactOrGroup(getActivity().getApplicationContext(), R.layout.list_group_contact, objects);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Every element is either an Anjo or a Group, so anything that is not an Anjo is
                // cast to Group.
                if (objects[position] instanceof Anjo) {

                    Anjo anjo = (Anjo) objects[position];
                    Intent i = new Intent(view.getContext(), AnjoDetail.class);
                    // AnjoDetail receives the contact's id under the "cel" key.
                    i.putExtra("cel", anjo.getId());
                    startActivity(i);
                } else {
                    Group group = (Group) objects[position];
                    Intent i = new Intent(view.getContext(), GroupView.class);
                    // The whole Group object is passed as an extra, and GroupView reads it back
                    // with getSerializableExtra.
                    i.putExtra("group", group);
                    startActivity(i);
                }
            }
        });
    }
}
