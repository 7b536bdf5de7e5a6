package org.privinia.calculart;

import android.app.Activity;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches AktCalc in Robolectric, presses the keys named by their view ids in
 * -Dkeys (for example "b1 b2 bPlus b3 bEq"), then prints the status, input and expression lines.
 * Not a test: mvn test runs it only when asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
  {
  @Test
  public void run() throws Exception
    {
    AktCalc calc = Robolectric.buildActivity(AktCalc.class).setup().get();
    System.out.println(press(calc, System.getProperty("keys", "")).replace('|', '\n'));
    }

  /** Presses the keys named by their view ids; returns the status, input and expression lines. */
  static String press(Activity calc, String keys) throws Exception
    {
    for (String key: keys.trim().split("\\s+"))
      if (!key.isEmpty())
        calc.findViewById(R.id.class.getField(key).getInt(null)).performClick();
    StringBuilder lines = new StringBuilder();
    for (int id: new int[] { R.id.statusLine, R.id.inputLine, R.id.expressionLine })
      lines.append(lines.length() > 0 ? "|" : "").append(((TextView) calc.findViewById(id)).getText());
    return lines.toString();
    }
  }
