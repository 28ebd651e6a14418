package cn.aldevia.restful.api.app;

import java.util.List;

public interface HomeApi {

    class HomeDevicesResponse {
        public List<Device> list;

        public static class Device {
            public int id;
            public String mac;
        }
    }
}
