/*
 * Starts the Spring Boot context for the door device sample; a startup exception is printed and
 * logged rather than propagated.
 */
package cn.aldevia.sdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DoorApplication {

    private static Logger logger = LoggerFactory.getLogger(DoorApplication.class);

    public static void main(String[] args) {
        try {
            // The property is set before run so it is already present while the context's beans
            // initialize.
            System.setProperty("PTP-Process-Name", "sdk-test-ptp");
            SpringApplication.run(DoorApplication.class, args);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("DoorApplication service start error, msg:{}", e);
        }
    }


}
