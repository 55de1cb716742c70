/* Stand-in for the phone's home screen: under Robolectric (the Android host here) it starts the
 * stand-ins, resolves the activity that the manifest marks MAIN/LAUNCHER, starts it and prints
 * what its screen shows. Run it with the README's start command. */
package standin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void Start() throws Exception {
        StandIns.Start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("Started " + launcher.activityInfo.name);
        View screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                .asSubclass(android.app.Activity.class), main).setup().get().findViewById(android.R.id.content);
        Print(screen);
    }

    private static void Print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button)
            System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println("Network: " + ((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Print(((ViewGroup) view).getChildAt(i));
    }
}
