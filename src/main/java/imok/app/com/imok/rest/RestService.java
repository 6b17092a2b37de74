package imok.app.com.imok.rest;

import retrofit.RestAdapter;

/**
 * Builds the Retrofit adapter for the app's backend. The base URL is the setting
 * "imok.backend.url" (a system property), which defaults to the app's own host.
 */
public class RestService {

    public static final String BACKEND_URL = "imok.backend.url";

    private RestAdapter restAdapter;

    public static String getBaseUrl() {
        return System.getProperty(BACKEND_URL, "https://backend.example/api/");
    }

    public static RestService create() {
        RestService service = new RestService();
        service.restAdapter = new RestAdapter.Builder().setEndpoint(getBaseUrl()).build();
        return service;
    }

    public RestAdapter getRestAdapter() {
        return restAdapter;
    }
}
