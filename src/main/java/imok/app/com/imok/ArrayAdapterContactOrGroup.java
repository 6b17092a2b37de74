/*
 * Binds list rows for an array that mixes contacts and groups. getView reuses or inflates a row,
 * then decides its kind by trying to cast the element to Anjo. A contact shows its name, phone and
 * a single-person icon, with the group switch hidden. Anything else is treated as a Group and gets
 * the group icon, a fixed "Grupo" label and a switch bound to its enabled flag. Flipping that
 * switch saves the group through DatabaseManager and shows a toast, so a row can change stored
 * data directly.
 */
package imok.app.com.imok;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ArrayAdapterContactOrGroup extends ArrayAdapter {
    Context mContext;
    int layoutResourceId;
    /**
     * getView indexes this array by position to find each row's element.
     */
    Object data[] = null;

    public ArrayAdapterContactOrGroup(Context mContext, int layoutResourceId, Object[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a new row is inflated only when the list hands back none. Every
        // view below must therefore be reset for the current element.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView textViewItem = (TextView) convertView.findViewById(R.id.txtNome);
        TextView textViewCel = (TextView) convertView.findViewById(R.id.txt_num);
        Switch swit = (Switch) convertView.findViewById(R.id.group_switch);

        // The cast decides the row type: a Group element throws ClassCastException, and execution
        // falls into the catch block, which renders it as a group.
        try {
            Anjo objectItem = (Anjo) data[position];
            // Hides any switch that a group shown earlier in this recycled row left visible.
            swit.setVisibility(View.GONE);
            textViewItem.setText(objectItem.getName());
            textViewCel.setText(objectItem.getPhoneNumber());
            ImageView icon = (ImageView) convertView.findViewById(R.id.group_icon);
            icon.setImageResource(R.drawable.single_full);

        } catch (Exception e) {
            final Group objectItem = (Group) data[position];
            // A reused row keeps the listener of the group it showed before, and a contact's row
            // keeps its switch hidden: clear the one and show the other before the state is set.
            swit.setOnCheckedChangeListener(null);
            swit.setVisibility(View.VISIBLE);

            if (objectItem.isEnabled()) {
                swit.setChecked(true);
            } else {
                swit.setChecked(false);
            }

            // The listener is attached after setChecked, so setting the initial state does not
            // write to the database.
            swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Each toggle opens its own DatabaseManager and closes it right after
                    // updateGroup, which stores the new enabled flag of the captured group.
                    DatabaseManager databaseManager = new DatabaseManager(getContext());
                    objectItem.setEnabled(isChecked);
                    databaseManager.updateGroup(objectItem);
                    databaseManager.closeDB();
                    if (isChecked) {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.group) + " " + objectItem.getName() + " " + getContext().getResources().getString(R.string.active_group), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.group) + " " + objectItem.getName() + " " + getContext().getResources().getString(R.string.disable_group), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            ImageView icon = (ImageView) convertView.findViewById(R.id.group_icon);
            icon.setImageResource(R.drawable.group_icon_full);
            textViewItem.setText(objectItem.getName());
            textViewCel.setText("Grupo");

        }


        return convertView;
    }
}
