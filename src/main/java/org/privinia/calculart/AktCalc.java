/*
 * Drives a calculator screen: each button callback passes a key press to the Calculator instance.
 * This activity implements that calculator's two view callbacks. updateStatus switches the status
 * line and the enabled digit keys between decimal and hexadecimal. updateDisplay fills the input
 * line and keeps the expression line within two lines by cutting off its start at an operator. On
 * short screens, onCreate hides the expression line and resizes two layout containers once their
 * heights are known.
 */
package org.privinia.calculart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AktCalc extends Activity implements Calculator.View
  {
  /**
   * The calculator holds this activity as its Calculator.View.
   */
  Calculator calculator = new Calculator(this);

  /**
   * updateDisplay scrolls the expression to fit within this many lines, one fewer than the
   * setMaxLines(3) set in onCreate.
   */
  static final int MAX_EXPLINES = 2;

  /**
   * Digit keys A to F, which updateStatus enables only in hexadecimal mode.
   */
  static final int [] hexButtons =
    {
      R.id.bA, R.id.bB, R.id.bC,
      R.id.bD, R.id.bE, R.id.bF
    };

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setTitle("Hex Calculator");
    // requestWindowFeature must come before setContentView, or Android throws when the feature is
    // added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main);

    // Setup buttons
    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    // set width of group2
    int width = windowManager.getDefaultDisplay().getWidth();
    int [] group2 = { R.id.bRoot, R.id.bPower, R.id.bReciproc,
                      R.id.bNeg, R.id.bHex };
    // Each of the five buttons gets an equal share of the display width; for example, 480 px gives
    // 96 px each.
    width /= group2.length;
    for (int id: group2)
      {
      Button btn = (Button) findViewById(id);
      btn.setWidth(width);
      }

    // hide cursor of text input line
    ((EditText) findViewById(R.id.inputLine)).setCursorVisible(false);

    // set max lines
    ((TextView) findViewById(R.id.expressionLine)).setMaxLines(3);

    // hide expression line when screen height is less than 400
    if(windowManager.getDefaultDisplay().getHeight() < 400)
      shrinkView();

    updateStatus(calculator);
    }


  void shrinkView()
    {
    final TextView expressionLine =
        (TextView) findViewById(R.id.expressionLine);

    // View heights are known only after layout, so the resizing runs in a global layout listener.
    expressionLine.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
      {
      @Override
      public void onGlobalLayout()
        {
        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int height = windowManager.getDefaultDisplay().getHeight();
        height -= findViewById(R.id.inputLine).getHeight();
        height -= findViewById(R.id.statusLine).getHeight();

        // adjust table heights
        findViewById(R.id.widget38).getLayoutParams()
              .height = findViewById(R.id.inputLine).getHeight() +
                        findViewById(R.id.statusLine).getHeight();
        // widget41 gets the rest of the display height; for example, 320 minus 40 and 30 leaves
        // 250.
        findViewById(R.id.widget41).
            getLayoutParams().height = height;

        // Removing the listener makes the resize run only once instead of on every later layout
        // pass.
        expressionLine.getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
        }
      });

    // INVISIBLE hides the text but, unlike GONE, the view keeps its layout space.
    expressionLine.setVisibility(View.INVISIBLE);
    }


  public void onClickDigit(View view)
    {
    // The digit is the first character of the button's label, so each digit button's label must
    // start with its digit.
    calculator.digit(((Button) view).getText().charAt(0));
    }


  public void onClickDot(View view)
    {
    calculator.dot();
    }


  public void onClickClear(View view)
    {
    calculator.clear();
    }


  public void onClickClearEntry(View view)
    {
    calculator.clearEntry();
    }


  public void onClickOperator(View view)
    {
    calculator.operator(view.getId());
    }


  public void onClickEqual(View view)
    {
    calculator.find();
    }


  public void onClickRadix(View view)
    {
    calculator.setRadix();
    }

  @Override
  public void updateStatus(Calculator calc)
    {
    boolean enable = true;
    StringBuffer sb = new StringBuffer();
    Button btnHex = (Button) findViewById(R.id.bHex);

    // Radix 10 disables A to F and enables the decimal point, and radix 16 does the reverse. Any
    // other radix leaves the label unchanged, appends no name and enables the hex keys.
    switch(calc.getRadix())
      {
      case 10:
        sb.append("dec");
        btnHex.setText("Hex");
        enable = false;
        break;
      case 16:
        sb.append("HEX");
        btnHex.setText("Dec");
        break;
      }

    sb.append(" M(").append(calc.getMemory()).append(')');
    ((TextView) findViewById(R.id.statusLine)).setText(sb);

    for (int id: hexButtons)
      findViewById(id).setEnabled(enable);

    findViewById(R.id.bDecPoint).setEnabled(!enable);
    }


  /**
   * Index in the expression where the display was last cut; 0 means the expression is shown from
   * its start.
   */
  int lastPosition;


  /**
   * @param input
   *          Text on input line or null for no change
   * @param expression
   *          Expression on expression line or null for no change
   */
  @Override
  public void updateDisplay(CharSequence input, CharSequence expression)
    {
    if (input != null)
      ((EditText) findViewById(R.id.inputLine)).setText(input);

    if (expression != null)
      {
      TextView expressionView =
              (TextView) findViewById(R.id.expressionLine);

      // If scrolled already
      if (lastPosition != 0 && expression.length() >= lastPosition)
        {
        expressionView.setText("\u2026"); // {ellipsis}
        expressionView.append(
                    expression.subSequence(lastPosition, expression.length()));
        }
      else
        {
        // A shorter expression resets the cut.
        lastPosition = 0;
        expressionView.setText(expression);
        }

      // If too many lines then scroll and do not split words
      if (expressionView.getLineCount() > MAX_EXPLINES)
        {
        String expr = expression.toString();
        int p = lastPosition;
        // Each pass cuts at the next operator or parenthesis at or after p, or at p itself if
        // there is none, then steps past it. For "12+34×56" from p=0: the cut falls at '+' (2) and
        // p becomes 3; if the text is still too long, the cut falls at '×' (5) and p becomes 6.
        do
          {
          for (int q = p; q < expr.length(); q++)
            {
            if ("+-\u00d7\u00f7()".indexOf(expr.charAt(q)) >= 0)
              {
              p = q;
              break;
              }
            }
          expressionView.setText("\u2026" + expr.substring(p));
          expressionView.invalidate();
          p++;
          } while (expressionView.getLineCount() > MAX_EXPLINES);

        // p-1 is the index of the last cut, 5 in the trace above.
        lastPosition = p - 1;
        }
      }
    }
  }
