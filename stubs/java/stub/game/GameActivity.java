// Stand-in for the game's main activity (the game is not part of this project):
// in onCreate it does what the game does with the two parts, no more.
package stub.game;

import android.app.Activity;
import android.os.Bundle;

import com.an1.ppp;
import com.ellabex.sdk.EllaBexAndroidEventQueue;

public class GameActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EllaBexAndroidEventQueue.configure(
        this,
        System.getProperty("collector.url", "http://localhost:8080/events"),
        "stub-game",
        "stub-device",
        2,
        10,
        30000L,
        "app_start",
        "app_end");
    EllaBexAndroidEventQueue.startLifecycle(this);
    ppp.md(this);
  }
}
