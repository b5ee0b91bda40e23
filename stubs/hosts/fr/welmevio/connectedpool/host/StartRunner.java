package fr.welmevio.connectedpool.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.data_model.App;

/**
 * The start command (see README): does the host's part under Robolectric. It launches SplashActivity
 * as the launcher would, follows the activities the app starts, prints the texts of the screen it
 * rests on and writes a PNG of it to target/screen.png. The stand-ins serve the app meanwhile:
 * the cloud (the cloud setting pointed at it), the controllers over HTTP and mDNS (behind the
 * cloud's module relay) and over BLE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        CloudStandIn cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
        ModuleStandIn modules = ModuleStandIn.start();
        cloud.setModuleHost(modules.baseUrl());
        BleStandIn ble = BleStandIn.start();
        host.launch(SplashActivity.class);
        Activity screen = host.top();
        System.out.println("== Resting on " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        AppHost.screenshot(screen, png);
        System.out.println("== Screen drawn to " + png.getAbsolutePath());
        ble.stop();
        modules.stop();
        cloud.stop();
    }
}
