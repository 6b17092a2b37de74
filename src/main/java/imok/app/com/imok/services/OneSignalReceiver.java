/*
 * Receives push payloads, stores each one as a message in the local database and, when the
 * bundle's isActive flag is true, opens the detail screen for it. The bundle's "custom" JSON
 * string holds an "a" object with Text, From, Latitude and Longitude, plus optional name and
 * Alert_level. If parsing or storing fails and isActive is true, a fallback notification using the
 * bundle's "title" is shown instead.
 */
package imok.app.com.imok.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.MainScreen;
import imok.app.com.imok.Message;
import imok.app.com.imok.MessageDetail;
import imok.app.com.imok.R;

import java.util.Date;

import org.json.JSONObject;

public class OneSignalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle dataBundle = intent.getBundleExtra("data");
        String messageString;
        String fromMsg;
        String senderName;
        double latitude;
        double longitude;

        int level = 0;
        try {

            // Text, From, Latitude and Longitude are required. A missing key or a non-numeric
            // coordinate throws and goes to the fallback in the outer catch.
            JSONObject data = new JSONObject(dataBundle.getString("custom")).getJSONObject("a");
            messageString = data.getString("Text");
            fromMsg = data.getString("From");
            latitude = Double.parseDouble(data.getString("Latitude"));
            longitude = Double.parseDouble(data.getString("Longitude"));
            Message message = new Message();
            senderName = "";
            // A missing "name" leaves the sender name empty instead of failing the whole message.
            try {
                senderName = data.getString("name");
            } catch (Exception e) {
                senderName = "";
            }

            if(latitude != 0 && longitude !=0) {
                messageString = messageString.replaceAll("https?://\\S+\\s?", "");
            }
            // A missing or non-integer Alert_level is logged and the level stays 0.
            try{
                message.setAlertLevel(data.getInt("Alert_level"));
                level  = data.getInt("Alert_level");
            }catch (Exception e){
                e.printStackTrace();
            }

            Log.d("AS", "->" + level);

            message.setText(messageString);
            message.setFrom(fromMsg);
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFromName(senderName);
            message.setDate(new Date());
            DatabaseManager db = new DatabaseManager(context);
            int messageId = db.createMessage(message);
            db.closeDB();

            // MessageDetail is opened only when isActive is true; otherwise the message is only
            // stored.
            if(dataBundle.getBoolean("isActive")) {
                Intent i = new Intent(context, MessageDetail.class);
                i.putExtra("message_id", messageId);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(dataBundle.getBoolean("isActive")) {
                // The id -5 is not positive, so sendNotification opens MainScreen rather than a
                // message. The level is whatever was parsed before the failure, or 0.
                sendNotification(dataBundle.getString("title"), "iOkay Team", -5, context, level);
            }
        }


    }

    /**
     * Opens MessageDetail for a positive messageId and MainScreen otherwise; level 3 switches the
     * accent colour to dark red.
     */
    private void sendNotification(String message, String from, int messageId, Context ctx, int level) {
        Intent intent = new Intent(ctx, MainScreen.class);
        if (messageId > 0) {
            intent = new Intent(ctx, MessageDetail.class);
            intent.putExtra("message_id",messageId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
        // intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.noticon)
                .setContentTitle("iOkay")
                .setContentText(message)
                .setSubText(from)
                .setColor(ctx.getResources().getColor(R.color.apptheme_color_dark))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if(level == 3){
            notificationBuilder.setColor(ctx.getResources().getColor(R.color.apptheme_red_dark));
        }


        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each notification replace any earlier one posted by the app with id
        // 0, including SafePlaceService's warnings.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }
}
