package org.privinia.calculart;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AktCalcTest
  {
  AktCalc calc;

  @Before
  public void start()
    {
    calc = Robolectric.buildActivity(AktCalc.class).setup().get();
    }

  /** Presses the keys after AC; returns the status, input and expression lines. */
  String press(String keys) throws Exception
    {
    return Start.press(calc, "bAllClear " + keys);
    }

  @Test
  public void addsTwoNumbers() throws Exception
    {
    assertEquals("dec M(0)|15|12+3=", press("b1 b2 bPlus b3 bEq"));
    }
  }
