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

  @Test
  public void nestedParenthesesGiveTheirValue() throws Exception
    {
    assertEquals("dec M(0)|15|(5×(1+2))=", press("bLeftParen b5 bMultiply bLeftParen b1 bPlus b2 bRightParen bRightParen bEq"));
    assertEquals("dec M(0)|15|1+(2×(3+4))=", press("b1 bPlus bLeftParen b2 bMultiply bLeftParen b3 bPlus b4 bRightParen bRightParen bEq"));
    }

  @Test
  public void parenthesisAfterParenthesisWritesNoMultiply() throws Exception
    {
    assertEquals("dec M(0)|2|((2))=", press("bLeftParen bLeftParen b2 bRightParen bRightParen bEq"));
    assertEquals("dec M(0)|15|(5×(1+2))=", press("bLeftParen b5 bLeftParen b1 bPlus b2 bRightParen bRightParen bEq"));
    }
  }
