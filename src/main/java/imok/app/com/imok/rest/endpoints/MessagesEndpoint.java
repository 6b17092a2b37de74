package imok.app.com.imok.rest.endpoints;

import imok.app.com.imok.rest.models.SendModel;
import imok.app.com.imok.rest.models.UserModel;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface MessagesEndpoint {

    /**
     * The backend pushes the message to the recipients it knows and answers the ones that still
     * need an SMS.
     */
    interface Sender {
        @POST("/message/send")
        void SendMessage(@Body SendModel sendModel, Callback<List<UserModel>> callback);
    }
}
