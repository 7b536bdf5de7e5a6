/*
 * Runs a calculator with powers, square root, reciprocal, memory, parentheses and a switch between
 * decimal and hex, driven by the key handlers digit, dot, operator, find, clear and clearEntry,
 * and it reports to a View. Pending arithmetic is kept as a chain of Pair cells from root to
 * current; operator weights decide when finished parts are folded, and ParenPair cells open nested
 * chains. Alongside this, a set of ExpressionWriter states builds the formula text shown with the
 * result, and each call returns the state for the next key. A Calc strategy held in nextOperation
 * changes how the next operator, '(' or '=' acts on the tree, depending on whether the last key
 * was a binary operator, a unary operator or ')'. The binary, unary, paren and '=' handlers run
 * the writer before the Calc step, because writers read input and current before that step clears
 * or moves them.
 */
package org.privinia.calculart;

import java.util.HashMap;

class Calculator {
    /**
     * Longest input digit accepts in decimal; the count is the raw input length, so '.' and a
     * leading '-' count too.
     */
    static final int MAX_DIGITS = 16;
    /**
     * Longest input in hex, measured the same way as MAX_DIGITS.
     */
    static final int MAX_HEX_DIGITS = 12;
    /**
     * Written before each operand in the formula text while the radix is 16, e.g. 0xFF+0x1=.
     */
    static final String HEX_PREFIX = "0x";

    View view;
    /**
     * Either 10 or 16; setRadix toggles it, and displayString, inputValue and the formula text all
     * follow it.
     */
    int radix;
    /**
     * Text of the value last shown, which setRadix converts when nothing is typed; a Calc step
     * that returns null leaves it null.
     */
    CharSequence lastDisplay;

    /**
     * Formula length when the key now being handled began writing; start() sets it.
     */
    int currentExpressionPos;
    /**
     * Start of the text written by the last committed key; reset() truncates the formula back to
     * it so that term can be replaced or wrapped.
     */
    int priorExpressionPos;

    RootCell root;
    /**
     * Pair that receives the next operand; an empty Pair (null car) means an operator is waiting
     * for its right side.
     */
    Pair current;
    /**
     * Characters typed since the last operator key; when empty, the operand comes from recentValue
     * or lastInput.
     */
    StringBuilder input;
    /**
     * Text of the last typed or computed value; the negate key copies it into input when nothing
     * is typed.
     */
    CharSequence lastInput;
    double memory;
    /**
     * Formula text sent with each display update; resetState empties it after '=' has shown it.
     */
    StringBuilder expression;
    /**
     * Current writer state; every writer call returns the state used for the next key.
     */
    ExpressionWriter ewriter;


    /**
     * Starts in decimal with current at root, whose value is zero, and an empty formula; the
     * writer fields declared below are filled here before ewriter takes initWriter.
     */
    Calculator(View v) {
        initWriter = new InitExpressionWriter();
        contWriter = new ContExpressionWriter();
        alparenWriter = new ParenExpressionWriter();
        arparenWriter = new ARParenExpressionWriter();
        aunaryWriter = new AUnaryExpressionWriter();

        view = v;
        radix = 10;
        root = new RootCell();
        current = root;
        input = new StringBuilder();
        lastInput = "0";
        expression = new StringBuilder();
        ewriter = initWriter;
    }

    /**
     * The five writer states; writers hand these back to switch state.
     */
    ExpressionWriter initWriter;
    ExpressionWriter contWriter;
    ExpressionWriter alparenWriter;
    ExpressionWriter arparenWriter;
    ExpressionWriter aunaryWriter;

    /**
     * Writer for the start of a formula, used after clear or '='; it stays active through unary
     * keys, so repeated ones nest around the same term.
     */
    class InitExpressionWriter extends ExpressionWriter {
        @Override
        public ExpressionWriter withinput(int bid, BinominalOper op) {
            // Typed input starts the formula afresh, so text from an earlier unary term is
            // dropped.
            reset();
            return super.withinput(bid, op);
        }

        @Override
        public ExpressionWriter noinput(int bid, BinominalOper op) {
            // After '=' the formula is empty, so it starts from the previous result in root: a
            // result of 5 followed by × writes "5×".
            if (expression.length() == 0) {
                expression.append(expressionString(root.getValue()));
            }
            expression.append(op.symbol());
            return contWriter;
        }

        @Override
        public ExpressionWriter find(int bid) {
            // 0+3=
            if (expression.length() == 0) {
                if (input.length() == 0) {
                    // With nothing typed, a stored repeat operator means root's value is the left
                    // side; without one, '0' is written.
                    if (root.oper != null) {
                        expression.append(expressionString(root.getValue()));
                    } else {
                        expression.append('0');
                    }
                } else {
                    appendInput();
                }
            }
            // Repeated '=': after 2+3=5, pressing '=' again writes "5+3=", taking the right side
            // from getCdrValue.
            if (root.oper != null) {
                expression.append(root.oper.symbol()).append(expressionString(root.getCdrValue()));
            }
            expression.append('=');
            return initWriter;
        }

        @Override
        public ExpressionWriter clearEntry() {
            reset();
            return this;
        }

        @Override
        public ExpressionWriter unary(UnaryOper oper, CharSequence s) {
            if (expression.length() == 0) {
                super.unary(oper, s);
            } else {
                // With nothing typed, the previous term starting at priorExpressionPos is wrapped
                // in place, so sqrt(9) followed by sqrt becomes sqrt(sqrt(9));
                // currentExpressionPos is pinned to the same start so a further wrap encloses the
                // whole term.
                if (input.length() == 0) {
                    currentExpressionPos = priorExpressionPos;
                    if (oper == ReciproOper) {
                        expression.insert(priorExpressionPos, "(1/");
                    } else {
                        expression.insert(priorExpressionPos, oper.expression() + "(");
                    }
                    expression.append(')');
                } else {
                    // Typed input replaces the earlier term, as unaryOperand replaces current's
                    // value.
                    reset();
                    super.unary(oper, s);
                }
            }
            return initWriter;
        }
    }

    /**
     * Writer used after a binary operator, while the formula ends with an operator symbol.
     */
    class ContExpressionWriter extends ExpressionWriter {
        @Override
        public ExpressionWriter noinput(int bid, BinominalOper op) {
            // Consecutive operator keys: the trailing symbol is replaced by the new one.
            if (bid == R.id.bPlus || bid == R.id.bMinus || bid == R.id.bMultiply || bid == R.id.bObelus || bid == R.id.bPower) {
                // When the new operator binds more tightly (lower weight) than the one it
                // replaces, the left part has already been folded on the Calc side, so it is
                // parenthesized: "2×3+" followed by × becomes "(2×3)×". "2+" followed by × finds
                // no operator to its left (-1) and becomes "2×".
                if (op.weight() < getWeight(expression.charAt(expression.length()-1))) {
                    // parenthesize the last value
                    int leftside = searchLeftSide(expression.length()-2, true);
                    // Nothing is added if the left part is already one parenthesized group.
                    if (leftside >= 0) {
                        // within parens?
                        if (expression.charAt(leftside) != '(' || expression.charAt(expression.length()-2) != ')') {
                            expression.insert(leftside, '(');
                            expression.insert(expression.length()-1, ')');
                        }
                    }
                }
                expression.setCharAt(expression.length()-1, op.symbol());
            }
            return contWriter;
        }
        @Override
        public ExpressionWriter find(int bid) {
            // Nothing typed after an operator: the left value is repeated as the right operand, so
            // "2+" then '=' writes "2+2=", matching Calc.findWithoutOperand.
            if (input.length() == 0) {
                expression.append(recentInputString());
            } else {
                appendInput();
            }
            // Closes every group still open around current before the '='.
            closeParen();
            expression.append('=');
            return initWriter;
        }
        @Override
        public ExpressionWriter paren(int bid) {
            ExpressionWriter writer = this;
            if (bid == R.id.bLeftParen) {
                if (input.length() > 0) {   // accept <input>(...
                    appendInput();
                    expression.append(multiply.symbol());
                }
                expression.append('(');
                writer = alparenWriter;
            } else {
                writer = super.paren(bid);
            }
            return writer;
        }
    }

    /**
     * Writer used right after '('; the subclass below handles the state after ')'.
     */
    class ParenExpressionWriter extends ExpressionWriter {
        /**
         * If the formula ends with ')', truncates it back to that group's '(' as found by
         * searchLeftSide, or to empty when none is found.
         */
        void removeParen() {
            if (expression.charAt(expression.length()-1) == ')') {
                expression.setLength(searchLeftSide(expression.length()-2, false));
            }
        }

        @Override
        public ExpressionWriter withinput(int bid, BinominalOper op) {
            appendInput().append(op.symbol());
            return contWriter;
        }

        @Override
        public ExpressionWriter noinput(int bid, BinominalOper op) {
            // An operator right after '(' takes the group's initial zero as its left operand, so
            // '(' then + writes "(0+".
            if (expression.charAt(expression.length()-1) == '(') {   // not too smart
                expression.append('0');
            }
            if (bid == R.id.bPlus || bid == R.id.bMinus || bid == R.id.bMultiply || bid == R.id.bObelus || bid == R.id.bPower) {
                expression.append(op.symbol());
            }
            return contWriter;
        }

        @Override
        public ExpressionWriter find(int bid) {
            if (input.length() > 0) {
                removeParen();
                appendInput();
            } else if (current == root) {
                return initWriter.find(bid);
            }
            closeParen();
            expression.append('=');
            return initWriter;
        }

        @Override
        public ExpressionWriter paren(int bid) {
            ExpressionWriter writer;
            if (bid == R.id.bLeftParen) {
                // Right after '(' there is nothing to multiply: only typed input is written with ×.
                writer = contWriter.paren(bid);
            }
            else {
                // '(' then ')' with nothing typed writes "(0)", using the group's initial zero.
                if (input.length() == 0) {
                    expression.append(recentInputString());
                } else {
                    appendInput();
                }
                expression.append(')');
                writer = arparenWriter;
            }
            return writer;
        }
    }

    /**
     * Writer used after ')'; typed input or a following '(' is written with an implicit ×,
     * mirroring postRightParen.
     */
    class ARParenExpressionWriter extends ParenExpressionWriter {
        @Override
        public ExpressionWriter noinput(int bid, BinominalOper op) {
            expression.append(op.symbol());
            return contWriter;
        }

        @Override
        public ExpressionWriter withinput(int bid, BinominalOper op) {
            // "(2+3)" followed by 4 and + is written "(2+3)×4+".
            expression.append(multiply.symbol());
            appendInput().append(op.symbol());
            return contWriter;
        }

        @Override
        public ExpressionWriter find(int bid) {
            if (input.length() > 0) {
                expression.append(multiply.symbol());
                appendInput();
            }
            closeParen();
            expression.append('=');
            return initWriter;
        }

        @Override
        public ExpressionWriter paren(int bid) {
            ExpressionWriter writer;
            if (bid == R.id.bLeftParen) {
                // "(2)" followed by '(' becomes "(2)×("; typed input in between adds one more
                // factor.
                expression.append(multiply.symbol());
                if (input.length() > 0) {
                    appendInput();
                    expression.append(multiply.symbol());
                }
                expression.append('(');
                writer = alparenWriter;
            } else {
                // With typed input, ×input goes inside before this ')' closes the outer group.
                if (input.length() > 0) {
                    expression.append(multiply.symbol());
                    appendInput();
                }
                expression.append(')');
                writer = arparenWriter;
            }
            return writer;
        }
    }

    /**
     * Writer used after a unary key in mid-formula; the unary term begins at priorExpressionPos,
     * so typed input can cut it off and replace it.
     */
    class AUnaryExpressionWriter extends ExpressionWriter {
        @Override
        public ExpressionWriter withinput(int bid, BinominalOper op) {
            // reset() removes the unary term, and the after-operator writer then writes input and
            // operator: "2+sqrt(9)" followed by 4 and + becomes "2+4+".
            reset();
            return contWriter.withinput(bid, op);
        }

        @Override
        public ExpressionWriter find(int bid) {
            if (input.length() > 0) {
                reset();
                appendInput();
            }
            closeParen();
            expression.append('=');
            return initWriter;
        }

        @Override
        public ExpressionWriter clearEntry() {
            // Clearing the entry drops the unary term and returns to the after-operator state.
            reset();
            return contWriter;
        }

        @Override
        public ExpressionWriter paren(int bid) {
            ExpressionWriter writer;
            if (bid == R.id.bLeftParen) {
                // Typed input replaces the unary term, as in withinput; else the term stays.
                if (input.length() > 0) {
                    reset();
                    appendInput();
                }
                expression.append(multiply.symbol()).append('(');
                writer = alparenWriter;
            } else {
                if (input.length() > 0) {
                    reset();
                    appendInput();
                }
                expression.append(')');
                writer = arparenWriter;
            }
            return writer;
        }

        @Override
        public ExpressionWriter unary(UnaryOper oper, CharSequence s) {
            // A further unary key wraps the term through InitExpressionWriter.unary, which sees a
            // non-empty formula, but the state stays here.
            initWriter.unary(oper, s);
            return aunaryWriter;
        }
    }

    /**
     * Base writer: the default handling for each key kind, plus helpers that format operands and
     * track where each key's text starts.
     */
    abstract class ExpressionWriter {
        int cpos; // current position

        /**
         * Appends the typed text, with the hex prefix when radix is not 10, and returns the
         * builder for chaining.
         */
        StringBuilder appendInput() {
            return radix != 10 ? expression.append(HEX_PREFIX).append(input) : expression.append(input);
        }

        /**
         * Formats a value in the current radix and adds the hex prefix in hex.
         */
        CharSequence expressionString(double d) {
            CharSequence cs = displayString(d);
            return radix != 10 ? HEX_PREFIX + cs : cs;
        }

        CharSequence expressionString(CharSequence cs) {
            return radix != 10 ? HEX_PREFIX + cs : cs;
        }

        /**
         * Text of recentValue, for keys that need an operand when nothing was typed.
         */
        CharSequence recentInputString() {
            return expressionString(recentValue());
        }

        public ExpressionWriter withinput(int bid, BinominalOper op) {
            // If current already holds a value, typed input replaces it, so the last committed
            // key's text is dropped first.
            if (!current.isEmpty()) {
                reset();
            }
            appendInput().append(op.symbol());
            return contWriter;
        }

        abstract ExpressionWriter find(int bid);

        public ExpressionWriter noinput(int bid, BinominalOper op) {
            // Only the five binary operator keys write a symbol.
            if (bid == R.id.bPlus || bid == R.id.bMinus || bid == R.id.bMultiply || bid == R.id.bObelus || bid == R.id.bPower) {
                expression.append(op.symbol());
            }
            return contWriter;
        }

        public ExpressionWriter clearEntry() {
            return this;
        }

        public ExpressionWriter paren(int bid) {
            ExpressionWriter writer;
            // A '(' after existing text is read as multiplication, and typed input becomes one
            // more factor: 3 then '(' on an empty formula writes "3×(".
            if (bid == R.id.bLeftParen) {
                if (expression.length() > 0) {
                    expression.append(multiply.symbol());
                }
                if (input.length() > 0) {
                    appendInput();
                    expression.append(multiply.symbol());
                }
                expression.append('(');
                writer = alparenWriter;
            } else {
                // Nothing typed: the recent value closes the group, so "(2+" then ')' writes
                // "(2+2)", the same operand the ')' case in operator() uses.
                if (input.length() == 0) {
                    expression.append(recentInputString());
                } else {
                    appendInput();
                }
                expression.append(')');
                writer = arparenWriter;
            }
            return writer;
        }

        /**
         * Writes the term as "(1/x)" for reciprocal and as name(x) otherwise, e.g. sqrt(9); s is
         * the text as typed or the formatted recent value.
         */
        public ExpressionWriter unary(UnaryOper oper, CharSequence s) {
            if (oper == ReciproOper) {
                expression.append("(1/").append(expressionString(s));
            } else {
                expression.append(oper.expression()).append('(').append(expressionString(s));
            }
            expression.append(')');
            return aunaryWriter;
        }

        /**
         * Walks to the top of p's chain; a ParenPair found there adds one ')' and the walk
         * continues from the Pair holding it, so nested groups close innermost first.
         */
        void closeParen(Pair p) {
            while (p.hasParent()) {
                p = p.parent;
            }
            if (p instanceof ParenPair) {
                expression.append(')');
                closeParen(p.parent);
            }
        }

        void closeParen() {
            closeParen(current);
        }

        /**
         * operator() calls this before the key writes, marking where its text begins.
         */
        void start() {
            currentExpressionPos = expression.length();
        }

        /**
         * operator() calls this after the key writes, making that start the point reset() returns
         * to.
         */
        void commit() {
            priorExpressionPos = currentExpressionPos;
        }

        /**
         * Drops the text of the last committed key and restarts the current key's text at that
         * point.
         */
        void reset() {
            expression.setLength(priorExpressionPos);
            start();
        }

        /**
         * resetState calls this as it empties the formula, so a later reset() truncates to empty.
         */
        void init() {
            priorExpressionPos = 0;
        }
    }

    /**
     * Scans the formula leftwards from start down to index 1, counting ')' and returning the index
     * of the first '(' left unmatched. Without one it returns 0, unless checktoken is set and
     * every scanned character was a digit, which gives -1 because a single number needs no
     * parentheses. For "2×3+" scanned from index 2 it meets '×' and returns 0; for "2+" from index
     * 0 nothing is scanned and it returns -1.
     */
    int searchLeftSide(int start, boolean checktoken) {
        boolean nondigit = false;
        int right = 0;
        int i;
        for (i=start; i > 0; i--) {
            char ch = expression.charAt(i);
            if (! Character.isDigit(ch)) {
                nondigit = true;
                switch(ch) {
                    case ')':
                        right++;
                        break;
                    case '(':
                        if (right == 0) {
                            return i;
                        } else {
                            right--;
                        }
                        break;
                }
            }
        }
        if (checktoken) {
            return nondigit ? 0 : -1;
        }
        return 0;
    }

    int getRadix() {
        return radix;
    }

    /**
     * Formats memory in the current radix, so hex shows a truncated whole number.
     */
    CharSequence getMemory() {
        return displayString(memory);
    }

    /**
     * Appends one digit up to the radix's length limit; a lone "0" is replaced, so 0 then 5 gives
     * "5", while "0." is kept.
     */
    void digit(char ch) {
        if (input.length() == ((radix == 10) ? MAX_DIGITS : MAX_HEX_DIGITS)) {
            badInput();
        } else {
            if (input.length() == 1 && input.charAt(0) == '0') {
                input.setLength(0);
            }
            input.append(ch);
            lastInput = input.toString();
            view.updateDisplay(lastInput, null);
        }
    }

    /**
     * Returns to the start-of-formula state after '=' or clear; root is left untouched, so its
     * value, operator and right side stay available to a repeated '='.
     */
    void resetState() {
        current = root;
        input.setLength(0);
        ewriter = initWriter;
        ewriter.init();
        expression.setLength(0);
        operandKeeper = noOperator;
        nextOperation = postBinomial;
    }

    /**
     * root.clear zeroes the value and drops any stored operator and right side before the shared
     * reset.
     */
    void clear() {
        root.clear();
        view.updateDisplay("0", "");
        view.updateStatus(this);
        lastInput = "0";
        lastDisplay = lastInput;
        resetState();
    }

    /**
     * Discards typed input only; the writer decides what happens to the formula text, and the tree
     * is left as it is.
     */
    void clearEntry() {
        input.setLength(0);
        ewriter = ewriter.clearEntry();
        view.updateDisplay(lastDisplay = "0", expression);
    }

    /**
     * Switches between decimal and hex and converts typed input, or else the shown value, so the
     * display keeps the same number: 255 shows as FF.
     */
    void setRadix() {
        int old = radix;
        radix = radix == 10 ? 16 : 10;
        view.updateStatus(this);
        // negate and the unary keys read lastInput when nothing is typed, so it follows the radix.
        lastInput = convRadix(lastInput, old, radix);

        if (input.length() > 0) {
            input.replace(0, input.length(), convRadix(input, old, radix).toString());
            view.updateDisplay(input, null);
        } else if (lastDisplay != null) {
            view.updateDisplay(lastDisplay = convRadix(lastDisplay, old, radix), null);
        }
    }

    CharSequence convRadix(CharSequence s, int old, int tobe) {
        // Hex has no fraction, so decimal text is cut at its first '.', e.g. "12.7" becomes "C".
        // The scan starts at index 1. Exponent forms, Infinity and NaN are read as a double and
        // truncated to a long, as displayString does in hex.
        if (tobe != 10) {
            if (s.toString().matches(".*[EIN].*")) {
                return Long.toString((long)Double.parseDouble(s.toString()), tobe).toUpperCase();
            }
            for (int i = 1; i < s.length(); i++) {
                if (s.charAt(i) == '.') {
                    s = s.subSequence(0, i);
                    break;
                }
            }
        }
        // Hex to decimal parses the hex text directly, e.g. "1A" becomes "26"; a leading '-' is
        // kept.
        final long val = Long.parseLong(s.toString(), old);
        return Long.toString(val, tobe).toUpperCase();
    }

    /**
     * Adds one decimal point to input; a second one is rejected, and empty input becomes "0.".
     */
    void dot() {
        if (input.indexOf(".") >= 0)
            badInput();
        else {
            if (input.length() == 0) {
                input.append("0");
            }
            input.append('.');
            view.updateDisplay(input, null);
        }
    }

    /**
     * Evaluates the whole pending formula from any Pair in it: it walks to the top of the chain
     * and computes it, and if that top is a ParenPair, its result replaces the group in the
     * holding Pair and evaluation continues outward. For 2×(3+4 with current inside, the group
     * gives 7, which replaces it, and root then gives 2×7=14.
     */
    double calculateAll(Pair p) {
        while (p.hasParent()) {
            p = p.parent;
        }
        double d = p.calculate();
        if (p instanceof ParenPair) {
            d = p.parent.setValue(d);
            d = calculateAll(p.parent);
        }
        return d;
    }

    interface Oper {
    }

    /**
     * Binary operator: symbol is its formula character and registry key, and weight is its
     * precedence, with lower weights binding more tightly (^ 1, × and ÷ 2, + and - 3).
     */
    interface BinominalOper extends Oper {
        public char symbol();
        public int weight();
        double calc(double left, double right);
    }

    /**
     * expression is the function name written before the parenthesized operand.
     */
    interface UnaryOper extends Oper {
        String expression();

        double calc(double d);
    }

    /**
     * Decides what root keeps after '=' with typed input: noOperator keeps only the result, while
     * afterOperator also keeps the operator and the last right operand, so after 2+3= a second '='
     * adds 3 again.
     */
    interface KeepOperand {
        void keep(double result, double origin);
    }
    final KeepOperand noOperator = new KeepOperand() {
        @Override
        public void keep(double result, double origin) {
            root.setValue(result);
        }
    };
    final KeepOperand afterOperator = new KeepOperand() {
        @Override
        public void keep(double result, double origin) {
            // The operator comes from current's parent, the Pair that was waiting for the typed
            // operand.
            root.setValue(result, current, origin);
        }
    };

    /*
     * operand is the guaranteed the right side of the previous
     * operator, i.e. will be right operand of the next operator.
     */
    KeepOperand operandKeeper = noOperator;

    /**
     * Default Calc, used at the start and after a binary operator: tree steps for operator, '='
     * and '(' keys, chosen by whether anything was typed.
     */
    class Calc {
        CharSequence noOperand(BinominalOper op, int bid) {
            // Operator straight after another: the pending operator in the parent is replaced.
            // When current already holds a value, such as root after '=', that value becomes the
            // left operand and a new empty Pair waits for the right side.
            if (current.isEmpty() && current.hasParent()) {
                current.parent.oper = op;
            } else {
                current.oper = op;
                current = current.setNext();
            }
            return null;
        }

        CharSequence withOperand(BinominalOper op, int bid) {
            // Folds finished work before linking op: while the parent's operator binds at least as
            // tightly as op, the parent is computed with d as its right side and becomes current.
            // 2×3 then + folds 6 into root; 2+3 then × folds nothing, and 3 waits with ×. Equal
            // weights fold too, so 8-3-1 runs left to right.
            double d = inputValue();
            while (current.hasParent() && current.parent.oper.weight() <= op.weight()) {
                current.setValue(d, null);
                d = current.parent.calculate();
                current = current.parent;
            }

            // current ends up with d and op, and a fresh empty Pair to its right receives the next
            // operand.
            current.setValue(d, op);
            CharSequence cs = displayString(d);
            input.setLength(0);
            current = current.setNext();
            return cs;
        }

        CharSequence findWithOperand() {
            // The typed operand completes the formula; operandKeeper then decides whether root
            // remembers the operator for a repeated '='.
            double inp = inputValue();
            current.setValue(inp);
            double d = calculateAll(current);
            operandKeeper.keep(d, inp);
            return displayString(d);
        }

        CharSequence findWithoutOperand() {
            // Nothing typed after an operator: the left value is used again, so 2+= gives 4.
            if (current.isEmpty()) {
                double d = recentValue();
                current.setValue(d);
            }
            double d = calculateAll(current);
            root.setValue(d);
            return displayString(d);
        }

        CharSequence LeftParenWithOperand() {
            // Typed input before '(' is a factor: 3( means 3×(, through the default withOperand,
            // which postUnary inherits.
            CharSequence text = postUnary.withOperand(multiply, R.id.bMultiply);
            current = current.openParen();
            return text;
        }
        CharSequence LeftParenWithoutOperand() {
            current = current.openParen();
            return null;
        }
    }

    Calc postBinomial = new Calc();

    /**
     * Used after a unary key, when current already holds the computed operand.
     */
    Calc postUnary = new Calc() {
        CharSequence noOperand(BinominalOper op, int bid) {
            // The unary result is the operand: it folds upward exactly as withOperand does, while
            // the parent's operator binds at least as tightly as op, and op is then linked after
            // it.
            assert ! current.isEmpty();
            double d = current.getValue();
            while (current.hasParent() && current.parent.oper.weight() <= op.weight()) {
                d = current.parent.calculate();
                current = current.parent;
                current.setValue(d, null);
            }
            current.oper = op;
            CharSequence cs = displayString(d);
            input.setLength(0);
            current = current.setNext();
            return cs;
        }

        // A '(' after a unary result multiplies it: sqrt(9)( means 3×(.
        CharSequence LeftParenWithoutOperand() {
            // assume oper is muliply
            current.oper = multiply;    // treat as the right operand and proceed
            current = current.setNext();
            current = current.openParen();
            return null;
        }
    };

    /**
     * Used after ')', when current holds the group's value; typed input or a '(' that follows is
     * read as multiplication.
     */
    Calc postRightParen = new Calc() {
        // (2+3)4 followed by + multiplies first: 5×4=20 is folded before + is linked, as in the
        // default withOperand.
        CharSequence withOperand(BinominalOper op, int bid) {
            double d = inputValue();
            current.oper = multiply;    // treat as the right operand and proceed
            current = current.setNext();
            while (current.hasParent() && current.parent.oper.weight() <= op.weight()) {
                current.setValue(d, null);
                d = current.parent.calculate();
                current = current.parent;
            }
            current.setValue(d, op);
            CharSequence cs = displayString(d);
            input.setLength(0);
            current = current.setNext();
            return cs;
        }

        CharSequence noOperand(BinominalOper op, int bid) {
            return postUnary.noOperand(op, bid);
        }

        // (2+3)4= gives 20: the input becomes a new right Pair after ×.
        CharSequence findWithOperand() {
            current.oper = multiply;    // treat as the right operand and proceed
            current = current.setNext(inputValue());
            double d = calculateAll(current);
            root.setValue(d);
            return displayString(d);
        }

        // With nothing typed, the multiply that openParen left on this Pair is cleared, so the
        // group's value is the last operand: 2+(3)= gives 5.
        CharSequence findWithoutOperand() {
            current.oper = null;    // original value used as the second Operand
            current.cdr = null;
            double d = calculateAll(current);
            root.setValue(d);
            return displayString(d);
        }

        CharSequence LeftParenWithOperand() {
            // Typed input between ')' and '(' is one more factor: (2)3( folds 2×3=6 and then opens
            // 6×(.
            CharSequence text = this.withOperand(multiply, R.id.bMultiply);
            current = current.openParen();
            return text;
        }
        CharSequence LeftParenWithoutOperand() {
            // assume oper is muliply
            current.oper = multiply;    // treat as the right operand and proceed
            current = current.setNext();
            current = current.openParen();
            return null;
        }
    };

    /**
     * Calc for the next key; ')' and unary keys change it, and binary, '(' and '=' keys set it
     * back to postBinomial.
     */
    Calc nextOperation = postBinomial;

    /**
     * Finishes the formula on '='. The writer runs before the Calc step because it needs input and
     * the tree as they were, e.g. InitExpressionWriter.find reads root's value before it is
     * overwritten.
     */
    void find() {
        /*
         *       | no operator     | after oper
         * ------+-----------------+------------------
         *  noNum| current.outrand | right operand
         * ------+-----------------+------------------
         *  withNum| num value     | num value
         *
         */
        ewriter = ewriter.find(R.id.bEq);
        CharSequence cs;
        if (input.length() == 0) {
            cs = nextOperation.findWithoutOperand();
        } else {
            cs = nextOperation.findWithOperand();
        }

        // The result becomes lastInput, so negate or a unary key acts on it when nothing is typed.
        lastInput = cs;
        lastDisplay = lastInput;
        view.updateDisplay(lastInput, expression);
        nextOperation = postBinomial;
        // resetState empties the formula only after it has been shown, and root keeps the result
        // for the next formula.
        resetState();
    }

    /**
     * Dispatches the binary, unary, negate, memory and parenthesis keys. start() and commit()
     * around the switch record where this key's formula text begins, for a later reset().
     * afterOperator is set so that a later '=' with typed input keeps the operator for repetition.
     */
    void operator(int bid) {
        ewriter.start();
        operandKeeper = afterOperator;

        switch (bid) {
            case R.id.bPlus, R.id.bMinus, R.id.bMultiply, R.id.bObelus, R.id.bPower:
                lastDisplay = binominalOperand((BinominalOper)operators.get(bid), bid);
                break;
            case R.id.bRoot, R.id.bReciproc:
                lastDisplay = unaryOperand((UnaryOper)operators.get(bid), bid);
                break;
            case R.id.bNeg:
                // With nothing typed, the last value is copied into input, so the negated value
                // becomes the operand being typed.
                if (input.length() == 0) {
                    input.append(lastInput);
                }
                lastDisplay = negateInput().toString();
                break;
            case R.id.memClear:
                memory = 0;
                view.updateStatus(this);
                break;
            case R.id.memSub:
                // Uses typed input or the recent value, and input is then cleared so the next
                // digit starts a new number.
                memory -= (input.length() > 0 ? inputValue() : recentValue());
                view.updateStatus(this);
                input.setLength(0);
                break;
            case R.id.memRead:
                // The memory value is stored into current and copied into input, so it acts as if
                // typed; in hex it is the truncated whole number.
                lastDisplay = displayString(current.setValue(memory), false);
                input.setLength(0);
                input.append(lastDisplay);
                break;
            case R.id.memAdd:
                memory += (input.length() > 0 ? inputValue() : recentValue());
                view.updateStatus(this);
                input.setLength(0);
                break;
            case R.id.bLeftParen:
                // The writer goes first and reads input before the Calc step clears it.
                ewriter = ewriter.paren(bid);
                lastDisplay = input.length() == 0 ? nextOperation.LeftParenWithoutOperand() :
                                                    nextOperation.LeftParenWithOperand();
                nextOperation = postBinomial;
                break;
            case R.id.bRightParen:
                // the parent must be the paren pair
                Pair c;
                // Walks to the top of current's chain; only a ParenPair there means a group is
                // open.
                for (c = current; c.hasParent(); c = c.parent);
                if (!(c instanceof ParenPair)) {
                    badInput();
                } else {
                    ewriter = ewriter.paren(bid);
                    if (input.length() != 0) {
                        // The closing operand is the typed value, or else the recent one, so (2+
                        // then ')' computes 4.
                        current.setValue(inputValue());
                        input.setLength(0);
                    } else {
                        current.setValue(recentValue());
                    }
                    // The group's result replaces the ParenPair in the Pair holding it, and that
                    // Pair becomes current.
                    lastDisplay = displayString(c.parent.setValue(c.calculate()));
                    current = c.parent;
                    if (current.hasParent()) {
                        // A pending ×, ÷ or ^ on the left is folded at once: 2×(3+4) shows 14. The
                        // folded operator is dropped, so an outer ')' does not apply it again.
                        if (current.parent.oper.weight() < 3) {
                            lastDisplay = displayString(current.parent.setValue(current.parent.calculate(), null));
                            current = current.parent;
                        }
                    }
                    // postRightParen handles the next key, so input or '(' after ')' multiplies.
                    nextOperation = postRightParen;
                }
                break;
        }
        ewriter.commit();
        view.updateDisplay(lastDisplay, expression);
    }

    /**
     * Called for rejected keys; it does nothing, so the key is ignored.
     */
    void badInput() {}

    /**
     * Toggles a leading '-' on input; empty input and a lone "0" are left unchanged, so "-0" is
     * never produced.
     */
    StringBuilder negateInput() {
        if (input.length() > 0 && (input.length() != 1 || input.charAt(0) != '0')) {
            if (input.charAt(0) == '-') {
                input.deleteCharAt(0);
            } else {
                input.insert(0, '-');
            }
        }
        return input;
    }

    /**
     * Applies sqrt or reciprocal to the typed value, or to recentValue when nothing is typed; the
     * result replaces current's value and postUnary handles the next key. 9 then sqrt shows 3 and
     * writes sqrt(9).
     */
    CharSequence unaryOperand(UnaryOper op, int bid) {
        double d = input.length() == 0 ? recentValue() : inputValue();
        CharSequence cs = (input.length() == 0) ? displayString(d) : input;
        // cs may be the input builder itself, so the writer has to use it before input is cleared
        // below.
        ewriter = ewriter.unary(op, cs);
        d = op.calc(d);
        input.setLength(0);
        current.setValue(d);
        nextOperation = postUnary;
        return displayString(d);
    }

    /**
     * The writer runs before the Calc step because withOperand clears input and moves current.
     */
    CharSequence binominalOperand(BinominalOper op, int bid) {
        CharSequence cs;
        if (input.length() == 0) {
            ewriter = ewriter.noinput(bid, op);
            cs = nextOperation.noOperand(op, bid);
        } else {
            ewriter = ewriter.withinput(bid, op);
            cs = nextOperation.withOperand(op, bid);
        }
        nextOperation = postBinomial;
        return cs;
    }

    CharSequence displayString(double d) {
        return displayString(d, true);
    }

    /**
     * Hex truncates toward zero to a long, so 2.7 shows 2 and -2.7 shows -2. Decimal uses
     * Double.toString and drops a trailing ".0", so 6.0 shows "6" while 1.0E10 stays as it is.
     */
    CharSequence displayString(double d, boolean format) {
        CharSequence cs;
        if (radix != 10) {
            cs = Long.toString((long)d, radix).toUpperCase();
        } else {
            cs = Double.toString(d);
            if (cs.length() > 2 &&
                cs.subSequence(cs.length()-2, cs.length()).equals(".0")) {
                cs = cs.subSequence(0, cs.length()-2);
            }
        }
        return cs;
    }

    /**
     * Empty input reads as 0; in hex the text is parsed as a whole number, so "1A" is 26.
     */
    double inputValue() {
        return input.length() == 0 ? 0.0 :
            radix == 10 ? Double.parseDouble(input.toString()) :
                          Long.parseLong(input.toString(), radix);
    }

    /**
     * Operand for keys pressed with nothing typed: current's value if it has one, else its
     * parent's left value (2+ gives 2), else 0.
     */
    double recentValue() {
        return current.isEmpty() ? (current.parent == null ? 0.0 : current.parent.getValue()) : current.getValue();
    }

    /**
     * Looks up a formula character in operators, where binary operators are also keyed by their
     * symbol; any other character, such as ')', weighs 99.
     */
    int getWeight(char ch) {
        BinominalOper oper = (BinominalOper)operators.get((int)ch);
        // special oper weight
        return oper != null ? oper.weight() : 99;
    }

    /**
     * Base of the tree nodes; parent links a node to the Pair that owns it.
     */
    static class Cell {
        Pair parent;

        void clear() {
            this.parent = null;
        }
        double calculate() {
            return getValue();
        }
        double getValue() { return 0; }
        boolean isEmpty() { return false; }
    }

    static class ValueCell extends Cell {
        double value;
        ValueCell(double d) {
            this.value = d;
        }
        double getValue() { return this.value; }
    }

    /**
     * One link of an operator chain: car is the left value (a ValueCell, or a ParenPair for a
     * group), oper the operator after it, and cdr the rest of the chain to its right, which is
     * evaluated first. A Pair with a null car is empty and waits for its operand.
     */
    static class Pair extends Cell {
        /**
         * Shared cell used wherever a zero value is stored.
         */
        static ValueCell ZERO = new ValueCell(0);
        Cell car;
        Cell cdr;
        BinominalOper oper;
        Pair() {}

        Pair(Pair p) {
            this.parent = p;
        }

        Pair(double d, Pair p) {
            this(p);
            this.car = d == 0.0 ? ZERO : new ValueCell(d);
        }

        Pair(double d, BinominalOper o, Pair p) {
            this(d, p);
            this.oper = o;
        }

        boolean isEmpty() {
            return car == null;
        }
        boolean hasParent() {
            return parent != null;
        }

        /**
         * Resets to a zero value with no operator or right side and detaches from any parent.
         */
        void clear() {
            super.clear();
            car = ZERO;
            cdr = null;
            oper = null;
        }

        void reset(double d) {
            super.clear();
            car = new ValueCell(d);
        }

        /**
         * Right-nested evaluation: car oper (whole value of cdr). A missing or empty right side is
         * ignored, so 3+ with nothing after it computes 3.
         */
        double calculate() {
            double d = getValue();
            if (oper != null && cdr != null && !cdr.isEmpty()) {
                d = oper.calc(d, cdr.calculate());
            }
            return d;
        }

        double getValue() {
            // car is either a ValueCell or a Pair for a group, whose value is computed.
            return (car instanceof ValueCell) ? ((ValueCell)car).value : ((Pair)car).calculate();
        }

        /**
         * Replaces only the value; the operator and the right side stay.
         */
        double setValue(double d) {
            this.car = d == 0.0 ? ZERO : new ValueCell(d);
            return d;
        }

        /**
         * Always creates a new cell; op replaces the operator, and null removes it.
         */
        double setValue(double d, BinominalOper op) {
            this.car = new ValueCell(d);
            this.oper = op;
            return d;
        }

        /**
         * Starts a new empty Pair to the right, replacing any previous cdr, with this Pair as its
         * parent.
         */
        Pair setNext() {
            cdr = new Pair(this);
            return (Pair)cdr;
        }

        Pair setNext(double d) {
            cdr = new Pair(d, this);
            return (Pair)cdr;
        }

        /**
         * Puts a new group in car, marks this Pair with multiply as its operator, and returns the
         * group, where input continues.
         */
        Pair openParen() {
            oper = multiply;
            car = new ParenPair(this);
            return (Pair)car;
        }
    }

    /**
     * Head of a parenthesized chain; it starts with value zero. hasParent answers false, so upward
     * walks stop at the group, while its parent field still points at the holding Pair for
     * calculateAll, closeParen and the ')' key.
     */
    static class ParenPair extends Pair {
        ParenPair(Pair p) {
            super(0.0, p);
        }
        boolean hasParent() { return false; }
    }

    /**
     * Head of the outermost chain; it starts at zero and keeps the result after '=', plus an
     * operator and right operand when one is stored for repetition.
     */
    static class RootCell extends Pair {
        RootCell() {
            car = ZERO;
        }

        @Override
        double calculate() {
            double d = getValue();
            // null op is possible in the right most value cell.
            if (oper != null) {
                // Unlike in Pair, a missing right operand is filled with root's own value and kept
                // in cdr: 5+= gives 10.
                if (cdr == null || cdr.isEmpty()) {
                    setNext(d);
                }
                d = oper.calc(d, cdr.calculate());
            }
            return d;
        }

        @Override
        Pair openParen() {
            cdr = null;     // discard the original value and operator.
            oper = null;
            car = new ParenPair(this);
            return (Pair)car;
        }

        /**
         * Right operand for the formula text of a repeated '=': the stored right side, or root's
         * own value when there is none.
         */
        double getCdrValue() {
            return cdr != null && !cdr.isEmpty() ? cdr.calculate() : getValue();
        }

        /**
         * Stores the result d0, the operator of car's parent and d1 as a plain right operand,
         * which the next '=' applies again; the parameter car shadows the field.
         */
        double setValue(double d0, Pair car, double d1) {
            // The whole Pair chain MUST have the given pair.
            this.car = new ValueCell(d0);
            if (car.parent != null) {
                oper = car.parent.oper;
            }
            cdr = new ValueCell(d1);
            return d0;
        }
    }

    /**
     * Filled by the static block: each operator is stored under its button id, and binary ones
     * also under their symbol's char code, which getWeight uses.
     */
    static final HashMap<Integer, Oper> operators = new HashMap<>();

    static final BinominalOper multiply;
    static final UnaryOper ReciproOper;

    static {
        // ops and opids are parallel arrays paired by index in the loop below, so their orders
        // have to match.
        final Oper[] ops = {
            new BinominalOper() {
                public char symbol() { return '+'; }
                public int weight() { return 3; }
                public double calc(double left, double right) {
                    return left + right;
                }
            },
            new BinominalOper() {
                public char symbol() { return '-'; }
                public int weight() { return 3; }
                public double calc(double left, double right) {
                    return left - right;
                }
            },
            multiply = new BinominalOper() {
                public char symbol() { return '\u00D7'; }
                public int weight() { return 2; }
                public double calc(double left, double right) {
                    return left * right;
                }
            },
            new BinominalOper() {
                public char symbol() { return '\u00F7'; }
                public int weight() { return 2; }
                public double calc(double left, double right) {
                    return left / right;
                }
            },
            new BinominalOper() {
                public char symbol() { return '^'; }
                public int weight() { return 1; }
                public double calc(double left, double right) {
                    return Math.pow(left, right);
                }
            },
            ReciproOper = new UnaryOper() {
                public String expression() { return "recip"; }
                public double calc(double d) {
                    return 1.0 / d;
                }
            },
            new UnaryOper() {
                public String expression() { return "sqrt"; }
                public double calc(double d) {
                    return Math.sqrt(d);
                }
            },
            // Equal as special weight interface.
            new BinominalOper() {
                public char symbol() { return '='; }
                // Weight 100 is heavier than every other registered operator, and calc simply
                // returns the right side.
                public int weight() { return 100; }
                public double calc(double left, double right) {
                    return right;
                }
            },
        };

        final int[] opids = { R.id.bPlus, R.id.bMinus, R.id.bMultiply, R.id.bObelus, R.id.bPower, R.id.bReciproc,
                              R.id.bRoot, R.id.bEq };

        assert ops.length == opids.length;
        for (int i = 0; i < ops.length; i++) {
            operators.put(opids[i], ops[i]);
            if (ops[i] instanceof BinominalOper) {
                operators.put((int)((BinominalOper)ops[i]).symbol(), ops[i]);
            }
        }
    }

    /**
     * Output side: updateDisplay receives the value text, which can be null, and the formula text;
     * updateStatus receives the calculator after radix, memory or clear changes.
     */
    interface View {
        public void updateDisplay(CharSequence cs, CharSequence exp);
        public void updateStatus(Calculator c);
    }
}
