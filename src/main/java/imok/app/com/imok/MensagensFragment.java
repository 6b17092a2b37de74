/*
 * Shows the stored messages in a list, lets the user mark rows by long press for deletion through
 * a confirmation dialog, and opens a message's detail on tap. populateView reloads the messages
 * from DatabaseManager and rebuilds idsSelected alongside them, so index j of one matches index j
 * of the other. It runs from onCreateView and again on every onResume, so each reload clears the
 * marks. The delete button leaves the chosen ids in the static DataContext.ids for the dialog
 * instead of putting them in the intent. A positive messageId in the fragment's arguments opens
 * that message once, after the list is built.
 */
package imok.app.com.imok;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class MensagensFragment extends Fragment
{
    private ListView list;
    private List<Message> messages;
    private DatabaseManager bd;
    private Tracker mTracker;

    private FloatingActionButton deletar;
    /**
     * One flag per row of messages, in the same order, where true marks the row for deletion;
     * populateView replaces the list rather than clearing it.
     */
    List<Boolean> idsSelected = new ArrayList<>();
    Integer drawableSelected;
    /**
     * Message to open at once, read from the arguments; 0 means none.
     */
    private int messageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.mensagens, container, false);

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // A missing key reads as 0, so nothing is opened, but the arguments bundle itself must be
        // set on the fragment.
        messageId = getArguments().getInt("messageId");

        deletar = (FloatingActionButton)rootView.findViewById(R.id.lixeira);
        deletar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v_main)
            {
                // Settings_dialog reads type and subType from the intent; the ids themselves
                // travel through DataContext.ids, set below.
                Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                i.putExtra("type", 9);
                List<Long> ids = new ArrayList<>();
                // Gathers the ids of flagged rows; for example, flags [false, true, true] give the
                // ids of messages 1 and 2.
                for(int j=0; j<idsSelected.size();j++)
                {
                    if(idsSelected.get(j))
                    {
                        ids.add(new Long(messages.get(j).getId()));
                    }

                }

                // With nothing marked, only a toast appears and no dialog opens.
                if(ids.size()<=0)
                    Toast.makeText(getActivity().getApplicationContext(), R.string.selecione_msg,Toast.LENGTH_SHORT).show();
                else
                {
                    DataContext.ids=ids;
                    i.putExtra("subType", true);
                    // When the dialog closes, this fragment's onResume reloads the list, so
                    // removed messages drop out and all marks reset.
                    startActivityForResult(i, 0);
                }
            }
        });

        list = (ListView) rootView.findViewById(R.id.listView);
        // The list view must be found first, since populateView sets its adapter and listeners.
        populateView();

        return rootView;
    }

    @Override
    public void onResume()
    {
        //Google Analytics
        mTracker.setScreenName("Image~Tela Mensagens");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();

        // Reloading on each resume picks up messages changed while another screen was in front.
        populateView();
    }

    public void populateView()
    {
        // A fresh connection per call: all messages are read, then it is closed before the list is
        // built.
        bd = new DatabaseManager(getActivity().getApplicationContext());
        messages = bd.getMessages();
        bd.close();

        // A new list sized to the fresh messages, so flags from an earlier load cannot point at
        // the wrong rows.
        idsSelected = new ArrayList<>();
        for(Message message : messages)
        {
            idsSelected.add(false);
        }

        // The adapter is handed the same flag list that the long-press listener edits.
        ArrayAdapterMessage adapter = new ArrayAdapterMessage(getActivity().getApplicationContext(), R.layout.list_message, messages, idsSelected);
        list.setAdapter(adapter);
        drawableSelected = R.drawable.list_pressed_iokay;

        // Permite selecionar itens para a remoção
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Toggles the flag at the pressed position and recolours only that row's name;
                // returning true consumes the press so it is not also taken as a click.
                if(!idsSelected.get(position))
                {
                    TextView text = (TextView) view.findViewById(R.id.txtNome);
                    text.setTextColor(Color.parseColor("#80808080"));
                    idsSelected.set(position,true);
                }
                else
                {
                    TextView text = (TextView) view.findViewById(R.id.txtNome);
                    text.setTextColor(Color.parseColor("#B0FFFFFF"));
                    idsSelected.set(position,false);
                }
                return true;
            }
        });

        // Abre a visualização detalhe da mensagem
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, final int position, long id)
            {
                Intent i = new Intent(view.getContext(), MessageDetail.class);
                // The detail screen loads the message from the database by this id.
                i.putExtra("message_id", messages.get(position).getId());
                startActivity(i);
            }
        });

        if (this.messageId > 0) {
            Intent i = new Intent(getActivity(), MessageDetail.class);
            i.putExtra("message_id", this.messageId);
            startActivity(i);
            // Reset here and in the arguments, which onCreateView reads again whenever the pager
            // rebuilds the page, so that the same message does not open again.
            this.messageId = 0;
            getArguments().putInt("messageId", 0);
        }
    }
}
