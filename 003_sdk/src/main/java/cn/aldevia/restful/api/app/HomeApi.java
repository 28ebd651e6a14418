/*
 * Retrofit service that lists a home's devices, with the home id passed as text in the path; the
 * reply's product_id key maps to productId.
 */
package cn.aldevia.restful.api.app;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface HomeApi {

    @GET("v2/home/{home_id}/devices")
    Call<HomeDevicesResponse> getHomeDevices(@Path("home_id") String homeId);

    class HomeDevicesResponse {
        public List<Device> list;

        public static class Device {
            public int id;
            public String mac;
            @SerializedName("product_id")
            public String productId;
        }
    }
}
