// Stand-in for the host platform's formula engine (kd.bos.formula): arithmetic (+ - * / and brackets) over named values.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FormulaEngine {
    private final String text;
    private final Map<String, Object> values;
    private int pos;

    private FormulaEngine(String text, Map<String, Object> values) {
        this.text = text;
        this.values = values;
    }

    /** The names the formula uses, each once, in order. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        FormulaEngine f = new FormulaEngine(formula, null);
        while (f.pos < formula.length()) {
            if (isNameStart(formula.charAt(f.pos))) {
                names.add(f.name());
            } else {
                f.pos++;
            }
        }
        return names.toArray(new String[0]);
    }

    /** The value of the formula with the named values; a name without a value is an error. */
    public static Object execExcelFormula(String formula, Map<String, Object> values) {
        // Only numbers, names, unary minus, + - * / and brackets are read here, where the platform
        // engine evaluates Excel-style functions. For "IF(a,1,2)", IF is looked up as a value;
        // with none given, this throws IllegalArgumentException "no value for IF".
        FormulaEngine f = new FormulaEngine(formula, values);
        BigDecimal result = f.sum();
        f.skip();
        if (f.pos < formula.length()) {
            throw new IllegalArgumentException("formula " + formula + ": unexpected '" + formula.charAt(f.pos) + "'");
        }
        return result.stripTrailingZeros();
    }

    private BigDecimal sum() {
        BigDecimal v = product();
        while (peek('+') || peek('-')) {
            char op = text.charAt(pos++);
            BigDecimal r = product();
            v = op == '+' ? v.add(r) : v.subtract(r);
        }
        return v;
    }

    private BigDecimal product() {
        BigDecimal v = factor();
        while (peek('*') || peek('/')) {
            char op = text.charAt(pos++);
            BigDecimal r = factor();
            v = op == '*' ? v.multiply(r) : v.divide(r, MathContext.DECIMAL64);
        }
        return v;
    }

    private BigDecimal factor() {
        if (peek('-')) {
            pos++;
            return factor().negate();
        }
        if (peek('(')) {
            pos++;
            BigDecimal v = sum();
            if (!peek(')')) {
                throw new IllegalArgumentException("formula " + text + ": missing ')'");
            }
            pos++;
            return v;
        }
        if (pos < text.length() && isNameStart(text.charAt(pos))) {
            String name = name();
            Object v = values.get(name);
            if (v == null) {
                throw new IllegalArgumentException("formula " + text + ": no value for " + name);
            }
            return new BigDecimal(v.toString());
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("formula " + text + ": a value is missing at " + start);
        }
        return new BigDecimal(text.substring(start, pos));
    }

    private boolean peek(char c) {
        skip();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private String name() {
        int start = pos;
        while (pos < text.length() && (isNameStart(text.charAt(pos)) || Character.isDigit(text.charAt(pos))
                || text.charAt(pos) == '.')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }
}
