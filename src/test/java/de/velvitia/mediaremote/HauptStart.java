package de.velvitia.mediaremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as the launcher does (mvn -q test -Dtest=HauptStart): Robolectric
 * plays the phone, whose Wi-Fi address is 127.0.0.1, so the app's own scan probes this machine
 * alone. Once the scan has ended it prints what the screen shows and writes it to target/haupt.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HauptStart {

  @Test
  public void start() throws Exception {
    new HauptTest().wlanAufLoopback();
    Haupt a = HauptTest.starten().get();
    if (a.web == null) HauptTest.sucheAbwarten(a);
    else System.out.println("Remote: " + a.einst.getString("server", null) + "/remote/");
    View fenster = a.getWindow().getDecorView();
    for (TextView t : HauptTest.texte(fenster, new ArrayList<>())) {
      if (t instanceof EditText) System.out.println("[address field: " + t.getHint() + "] " + t.getText());
      else System.out.println(t instanceof Button ? "[" + t.getText() + "]" : t.getText());
    }
    Bitmap bild = Bitmap.createBitmap(fenster.getWidth(), fenster.getHeight(), Bitmap.Config.ARGB_8888);
    fenster.draw(new Canvas(bild));
    try (FileOutputStream out = new FileOutputStream("target/haupt.png")) {
      bild.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
