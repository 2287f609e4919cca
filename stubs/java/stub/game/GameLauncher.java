// The start: runs the stand-in game under Robolectric, the Android host here.
// mvn -B test -Dtest=GameLauncher -Dcollector.url=http://localhost:8080/events
package stub.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellabex.sdk.EllaBexAndroidEventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
  @Test
  public void launch() throws Exception {
    ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
    GameActivity activity = game.get();
    ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
    ViewGroup holder = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    SharedPreferences prefs = activity.getSharedPreferences(
        "com.withus.lifesimulation.v2.playerprefs", Context.MODE_PRIVATE);
    System.out.println("bubble: " + ((TextView) holder.getChildAt(0)).getText());
    System.out.println("Money: " + prefs.getAll().get("ItemManager_ItemData_100"));
    System.out.println("Gold: " + prefs.getAll().get("ItemManager_ItemData_200"));

    game.pause().stop().destroy();
    long deadline = System.currentTimeMillis() + 5000;
    while (EllaBexAndroidEventQueue.getCount() > 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    System.out.println("events left: " + EllaBexAndroidEventQueue.getCount());
  }
}
