/*
 * Robolectric tests that drive the calculator activity by clicking its keys through Start.press
 * and comparing the joined status, input and expression lines. start() builds a fresh activity
 * before each test, so presses add up within one test but never carry into the next. Later
 * assertions in a test therefore begin from the state the earlier ones left. assertKeys checks
 * which keys the current number mode enables.
 */
package org.privinia.calculart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AktCalcTest
  {
  /**
   * Replaced before every test; a test's successive press calls all act on this one instance.
   */
  AktCalc calc;

  @Before
  public void start()
    {
    // setup() carries the activity through its lifecycle to visible, so its views exist and have
    // been laid out before any key is clicked.
    calc = Robolectric.buildActivity(AktCalc.class).setup().get();
    }

  /** Presses the keys; returns the status, input and expression lines. */
  String press(String keys) throws Exception
    {
    // Start.press joins the three lines with "|", which is why tests split on "\\|" and take index
    // 2 for the expression line.
    return Start.press(calc, keys);
    }

  /** A–F are enabled only in hex, the decimal point only in decimal; the radix key reads label. */
  void assertKeys(boolean hex, String label)
    {
    for (int id: AktCalc.hexButtons)
      assertEquals(hex, calc.findViewById(id).isEnabled());
    assertEquals(!hex, calc.findViewById(R.id.bDecPoint).isEnabled());
    // The radix key shows the mode it switches to: "Hex" while in decimal and "Dec" while in hex.
    assertEquals(label, ((Button) calc.findViewById(R.id.bHex)).getText().toString());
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
    assertEquals("dec M(0)|15|1+(2×(3+4))=", press("bAllClear b1 bPlus bLeftParen b2 bMultiply bLeftParen b3 bPlus b4 bRightParen bRightParen bEq"));
    }

  @Test
  public void parenthesisAfterParenthesisWritesNoMultiply() throws Exception
    {
    assertEquals("dec M(0)|2|((2))=", press("bLeftParen bLeftParen b2 bRightParen bRightParen bEq"));
    assertEquals("dec M(0)|15|(5×(1+2))=", press("bAllClear bLeftParen b5 bLeftParen b1 bPlus b2 bRightParen bRightParen bEq"));
    }

  @Test
  public void startsInDecimal() throws Exception
    {
    assertEquals("dec M(0)|0|", press(""));
    assertKeys(false, "Hex");
    }

  @Test
  public void calculatesByPrecedence() throws Exception
    {
    assertEquals("dec M(0)|14|2+3×4=", press("b2 bPlus b3 bMultiply b4 bEq"));
    assertEquals("dec M(0)|10|2×3+4=", press("b2 bMultiply b3 bPlus b4 bEq"));
    assertEquals("dec M(0)|1024|2^10=", press("b2 bPower b1 btn0 bEq"));
    }

  @Test
  public void repeatsTheLastOperation() throws Exception
    {
    // 2+3= gives 5; the second = applies +3 again to that result, giving 8, and the expression
    // becomes 5+3=.
    assertEquals("dec M(0)|8|5+3=", press("b2 bPlus b3 bEq bEq"));
    // With no second operand, = uses the input 5 itself, so 5+5 gives 10.
    assertEquals("dec M(0)|10|5+5=", press("bAllClear b5 bPlus bEq"));
    }

  @Test
  public void multipliesNextToParentheses() throws Exception
    {
    assertEquals("dec M(0)|14|2×(3+4)=", press("b2 bLeftParen b3 bPlus b4 bRightParen bEq"));
    assertEquals("dec M(0)|20|(2+3)×4=", press("bLeftParen b2 bPlus b3 bRightParen b4 bEq"));
    // a ')' with no '(' open is ignored
    assertEquals("dec M(0)|6|5+1=", press("bAllClear b5 bRightParen bPlus b1 bEq"));
    }

  @Test
  public void takesRootAndReciprocal() throws Exception
    {
    assertEquals("dec M(0)|3|sqrt(9)", press("b9 bRoot"));
    // Continues from input 3; only the expression is checked, because the root of 3 is not a short
    // exact decimal.
    assertEquals("sqrt(sqrt(9))", press("bRoot").split("\\|")[2]);
    assertEquals("dec M(0)|0.25|(1/4)", press("bAllClear b4 bReciproc"));
    }

  @Test
  public void negatesTheInput() throws Exception
    {
    assertEquals("dec M(0)|-3|-5+2=", press("b5 bNeg bPlus b2 bEq"));
    }

  @Test
  public void typesNumbers() throws Exception
    {
    // The second decimal point is ignored, so .5.5 reads as 0.55.
    assertEquals("dec M(0)|0.55|", press("bDecPoint b5 bDecPoint b5"));
    assertEquals("dec M(0)|7|", press("bAllClear btn0 btn0 b7"));
    // Seventeen digits are pressed but only sixteen are shown; the last digit is dropped.
    assertEquals("dec M(0)|1234567890123456|",
        press("bAllClear b1 b2 b3 b4 b5 b6 b7 b8 b9 btn0 b1 b2 b3 b4 b5 b6 b7"));
    }

  @Test
  public void clearsEntryAndAll() throws Exception
    {
    // Clear removes only the pending 4, so 5 takes its place and 3+5 gives 8.
    assertEquals("dec M(0)|8|3+5=", press("b3 bPlus b4 bClear b5 bEq"));
    assertEquals("dec M(0)|0|", press("b3 bPlus b4 bAllClear"));
    assertEquals("dec M(0)|7|3+4=", press("bLeftParen b2 bRightParen bAllClear b3 bPlus b4 bEq"));
    }

  @Test
  public void keepsMemory() throws Exception
    {
    // M+ 5 makes memory 5, M- 2 makes it 3, and MR copies 3 into the input.
    assertEquals("dec M(3)|3|", press("b5 memAdd b2 memSub memRead"));
    assertEquals("dec M(3)|0|", press("bAllClear"));
    assertEquals("dec M(0)|0|", press("memClear"));
    assertEquals("HEX M(-5)|-5|", press("b5 bNeg memAdd bHex"));
    }

  @Test
  public void switchesBetweenHexAndDecimal() throws Exception
    {
    assertEquals("HEX M(0)|0|", press("bHex"));
    assertKeys(true, "Dec");
    assertEquals("HEX M(0)|100|0xFF+0x1=", press("bF bF bPlus b1 bEq"));
    assertEquals("dec M(0)|0|", press("bAllClear bHex"));
    assertKeys(false, "Hex");
    assertEquals("HEX M(0)|C|", press("b1 b2 bHex"));
    // From hex, all-clear keeps the mode and the first Hex press switches to decimal; 255 then
    // goes to FF and back to 255 unchanged.
    assertEquals("dec M(0)|255|", press("bAllClear bHex b2 b5 b5 bHex bHex"));
    // Negating in hex shows a minus sign, not a two's-complement value.
    assertEquals("HEX M(0)|-C|", press("bAllClear b1 b2 bEq bHex bNeg"));
    // Dividing by zero and then switching to hex shows the largest positive signed 64-bit value,
    // not an error.
    assertEquals("HEX M(0)|7FFFFFFFFFFFFFFF|1÷0=", press("bAllClear bHex b1 bObelus btn0 bEq bHex"));
    }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scrollsALongExpression() throws Exception
    {
    String line = "";
    // Twelve rounds of seven keys build an 84-character expression, so only its end remains after
    // a leading ellipsis.
    for (int i = 0; i < 12; i++)
      line = press("b1 b2 b3 b4 b5 b6 bPlus").split("\\|")[2];
    assertTrue(line, line.startsWith("\u2026") && line.endsWith("+123456+123456+"));
    // Native graphics mode measures the text, so the wrapped line count is real.
    assertEquals(2, ((TextView) calc.findViewById(R.id.expressionLine)).getLineCount());
    }

  @Test
  @Config(qualifiers = "h300dp")
  public void hidesTheExpressionLineOnASmallScreen()
    {
    assertEquals(View.INVISIBLE, calc.findViewById(R.id.expressionLine).getVisibility());
    // At 300dp the expression line is hidden and widget41 takes the height left after the input
    // and status lines.
    assertEquals(300 - calc.findViewById(R.id.inputLine).getHeight() - calc.findViewById(R.id.statusLine).getHeight(),
        calc.findViewById(R.id.widget41).getLayoutParams().height);
    }
  }
