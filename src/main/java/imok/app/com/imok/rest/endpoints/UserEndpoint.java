/*
 * Declares two Retrofit call shapes for the backend's user routes; each posts its model as the
 * JSON body and reports only success or failure to a Void callback.
 */
package imok.app.com.imok.rest.endpoints;

import imok.app.com.imok.rest.models.DeviceModel;
import imok.app.com.imok.rest.models.UserModel;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface UserEndpoint {

    interface Register {
        @POST("/user/register")
        void doRegister(@Body UserModel userModel, Callback<Void> callback);
    }

    interface Device {
        @POST("/user/device")
        void doRegister(@Body DeviceModel deviceModel, Callback<Void> callback);
    }
}
