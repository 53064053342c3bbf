/*
 * The host's part (Robolectric hosts the app, there is no device): it pairs the taximeter stand-in, starts
 * the work-shift server stand-in and points WorkshiftServer at it, starts the app from its launcher activity,
 * advances Robolectric's clock with real time while the app runs, starts the activities that the app asks
 * for, and closes the app. Its test method is the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;
import com.pritavel.mpt5lib.TariffListModule;
import com.ralderia.MainActivity;
import com.ralderia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public final TaximeterStandIn taximeter = new TaximeterStandIn();
    public final WorkshiftServerStandIn workshiftServer = new WorkshiftServerStandIn();
    public ActivityController<MainActivity> launcher;
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        taximeter.pair();
        System.setProperty("workshift.server.url", workshiftServer.start());
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        return launcher.get();
    }

    /** Runs the app until the condition holds or the real time is up, the clock going with it. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) continue; // the system's, such as the permission request
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(activity, intent).setup());
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    public void run(long millis) throws Exception {
        waitFor(() -> false, millis);
    }

    /** Waits until the taximeter's state reached the app and the app read the tariff list from it. */
    public boolean waitForTaximeter() throws Exception {
        return waitFor(() -> {
            try {
                return MPT5Device.GetTariffList().ErrorID == TariffListModule.ErrorIDs_t.OK;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    /** Clicks the launcher's button and returns the screen it opened. */
    public <T> T open(int button, Class<T> screen) throws Exception {
        launcher.get().findViewById(button).performClick();
        run(200);
        return screen.cast(ShadowDialog.getLatestDialog());
    }

    public void close() throws Exception {
        if (launcher == null || launcher.get().isDestroyed()) return;
        for (ActivityController<? extends Activity> c : started) c.pause().stop().destroy();
        launcher.pause().stop().destroy();
        taximeter.stop();
        workshiftServer.stop();
    }

    static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID)
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** The start command: the app with the taximeter stand-in, for app.seconds (default 15) of real time. */
    @Test
    public void run() throws Exception {
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("taximeter.properties", "stubs/taximeter.properties"))) {
            data.load(in);
        }
        taximeter.load(data);
        workshiftServer.knownSerials.add(String.valueOf(taximeter.serial));
        MainActivity app = start();
        System.out.println("== main screen");
        print(app.getWindow().getDecorView().findViewById(android.R.id.content));
        android.app.Dialog state = open(R.id.btnTaxiState, android.app.Dialog.class);
        TextView stateText = state.findViewById(R.id.tvState);
        boolean connected = waitFor(() -> stateText.getText().length() > 0, 20000);
        System.out.println(connected ? "taximeter connected" : "taximeter not connected");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 15);
        while (System.currentTimeMillis() < end) {
            System.out.println("== taximeter state");
            print(state.findViewById(android.R.id.content));
            run(5000);
        }
        close();
    }
}
