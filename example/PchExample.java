import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHcallable;

import java.util.Properties;

/**
 * An application that embeds the listener: it answers healthy, prints the custom messages
 * that managers send, reserves a seat for each user:mode:seconds argument and runs until killed.
 */
public class PchExample {
    public static void main(String[] args) throws InterruptedException {
        Properties props = new Properties();
        props.setProperty("app_name", "PchExample");
        props.setProperty("app_version", "1.0");
        Listener listener = new Listener(new PCHcallable() {
            public boolean getHealth() {
                return true;
            }

            public void processCustomMessage(String m) {
                System.out.println("Custom message: " + m);
            }
        }, props);
        for (String seat : args) {
            String[] p = seat.split(":");
            listener.reserveSeat(p[0], p[1], Integer.parseInt(p[2]));
        }
        Thread.currentThread().join();
    }
}
