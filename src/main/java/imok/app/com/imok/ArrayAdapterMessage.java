/*
 * Binds message rows. Each row shows the message text, the sender's name, an alert icon chosen by
 * the message's alert level, and a location marker when the message carries coordinates. A
 * parallel list of Booleans, indexed like the messages, sets each row's text colour to mark it as
 * selected or not. The caller owns both lists and must keep idsSelected at least as long as
 * messages.
 */
package imok.app.com.imok;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterMessage extends ArrayAdapter<Message> {
    Context mContext;
    int layoutResourceId;
    List<Message> messages = null;
    /**
     * Uses the same positions as messages: true greys the row text, false turns it translucent
     * white, and null leaves the colour unchanged.
     */
    List<Boolean> idsSelected;

    public ArrayAdapterMessage(Context mContext, int layoutResourceId, List<Message> messages, List<Boolean> idsSelected) {
        super(mContext, layoutResourceId, messages);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.messages = messages;
        this.idsSelected = idsSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated; a recycled one keeps its old icon, marker and colour until
        // they are reset below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        Message objectItem = messages.get(position);
        int level = objectItem.getAlertLevel();
        TextView textViewItem = (TextView) convertView.findViewById(R.id.txtNome);
        TextView textViewCel = (TextView) convertView.findViewById(R.id.txt_num);
        textViewItem.setText(objectItem.getText());
        String from = objectItem.getFromName();
        Log.d("AS", "Name: " + from);
        textViewCel.setText(from);
        ImageView location = (ImageView) convertView.findViewById(R.id.location);
        ImageView alert_img = (ImageView) convertView.findViewById(R.id.alert);

        // Levels 1 to 5 each choose an icon. Any other value, including 0, hides the icon, so a
        // recycled row does not keep the icon of an earlier message.
        switch (level) {
            case 1:
                alert_img.setVisibility(View.VISIBLE);
                alert_img.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.btn_ok_novo));
                break;
            case 2:
                alert_img.setVisibility(View.VISIBLE);
                alert_img.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.btn_amarelo_novo));
                break;
            case 3:
                alert_img.setVisibility(View.VISIBLE);
                alert_img.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.btn_vermelho_novo));
                break;
            case 4:
                alert_img.setVisibility(View.VISIBLE);
                alert_img.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.icon_status));
                break;
            case 5:
                alert_img.setVisibility(View.VISIBLE);
                alert_img.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.dangerplace_icon));
                break;
            default:
                alert_img.setVisibility(View.GONE);
                break;
        }
        // The marker shows only when both coordinates are non-zero. A message whose latitude or
        // longitude is exactly 0 counts as having no location.
        if (objectItem.getLatitude() != 0 && objectItem.getLongitude() != 0 ) {
            location.setVisibility(View.VISIBLE);
        } else {
            location.setVisibility(View.GONE);
        }
        // get throws IndexOutOfBoundsException if idsSelected is shorter than messages, so the two
        // lists must grow together.
        if (idsSelected.get(position) != null) {
            TextView text = (TextView) convertView.findViewById(R.id.txtNome);
            if (idsSelected.get(position)) {

                // parseColor reads "#AARRGGBB", so this is grey at alpha 0x80; the other branch is
                // white at alpha 0xB0.
                text.setTextColor(Color.parseColor("#80808080"));


            } else {
                text.setTextColor(Color.parseColor("#B0FFFFFF"));

            }
            if (position == 7) {
                notifyDataSetChanged();
            }
            convertView.refreshDrawableState();
        }
        return convertView;
    }
}
