// Stand-in for the MinoNor server's formula engine (POST /api/v2/campaigns/{id}/formulas/evaluate):
// integer arithmetic over named values, where formulas may use each other's results.
package com.minonor.stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Evaluates a set of named formulas over named integer values. Expressions use integers, names,
 * {@code + - * / %}, parentheses, unary signs and the functions {@code min}, {@code max},
 * {@code abs} and {@code clamp(x, low, high)}. Division truncates toward zero; dividing by zero,
 * overflowing a long, a result beyond the protocol's ±10^12, an unknown name, a syntax error or a
 * formula that depends on itself is refused with 422 {@code invalid_formula}. The request record
 * keeps no order, so a formula may use any other formula's result; dependencies are resolved
 * first.
 */
final class FormulaEvaluator {
    /** The protocol's bound for values and results. */
    static final long LIMIT = 1_000_000_000_000L;

    private final Map<String, Long> values;
    private final Map<String, String> formulas;
    private final Map<String, Long> results = new LinkedHashMap<>();
    private final Set<String> inProgress = new HashSet<>();
    private final List<String> chain = new ArrayList<>();

    private FormulaEvaluator(Map<String, Long> values, Map<String, String> formulas) {
        this.values = values;
        this.formulas = formulas;
    }

    /** Every formula's result, by name. */
    static Map<String, Long> evaluate(Map<String, Long> values, Map<String, String> formulas) {
        for (String name : formulas.keySet()) {
            if (values.containsKey(name)) {
                throw refused(name, "its name is also used by a value");
            }
        }
        FormulaEvaluator evaluator = new FormulaEvaluator(values, formulas);
        // Sorted so that the first error reported does not depend on hash order.
        for (String name : new TreeMap<>(formulas).keySet()) evaluator.result(name);
        return evaluator.results;
    }

    private long result(String name) {
        Long done = results.get(name);
        if (done != null) return done;
        if (!inProgress.add(name)) {
            List<String> loop = new ArrayList<>(chain.subList(chain.indexOf(name), chain.size()));
            loop.add(name);
            throw refused(chain.get(0), "it depends on itself (" + String.join(" -> ", loop) + ")");
        }
        chain.add(name);
        long value;
        try {
            value = new Parser(name, formulas.get(name)).parseWhole();
        } catch (ArithmeticException overflow) {
            throw refused(name, "the arithmetic overflowed");
        }
        if (Math.abs(value) > LIMIT) {
            throw refused(name, "its result " + value + " is beyond ±" + LIMIT);
        }
        chain.remove(chain.size() - 1);
        inProgress.remove(name);
        results.put(name, value);
        return value;
    }

    private long lookup(String formula, String name) {
        Long value = values.get(name);
        if (value != null) return value;
        if (formulas.containsKey(name)) return result(name);
        throw refused(formula, "\"" + name + "\" is neither a value nor another formula");
    }

    private boolean known(String name) {
        return values.containsKey(name) || formulas.containsKey(name)
                || name.equals("min") || name.equals("max") || name.equals("abs") || name.equals("clamp");
    }

    static ApiError refused(String formula, String reason) {
        return new ApiError(422, "invalid_formula", "Formula \"" + formula + "\" cannot be evaluated: " + reason + ".");
    }

    /** A recursive-descent parser that evaluates while it reads. */
    private final class Parser {
        private final String name;
        private final String text;
        private int position;

        Parser(String name, String text) {
            this.name = name;
            this.text = text;
        }

        long parseWhole() {
            long value = expression();
            skipSpaces();
            if (position < text.length()) throw syntax("unexpected \"" + text.charAt(position) + "\"");
            return value;
        }

        private long expression() {
            long value = term();
            while (true) {
                skipSpaces();
                if (accept('+')) value = Math.addExact(value, term());
                else if (accept('-')) value = Math.subtractExact(value, term());
                else return value;
            }
        }

        private long term() {
            long value = unary();
            while (true) {
                skipSpaces();
                if (accept('*')) {
                    value = Math.multiplyExact(value, unary());
                } else if (accept('/')) {
                    long divisor = unary();
                    if (divisor == 0) throw refused(name, "it divides by zero");
                    if (value == Long.MIN_VALUE && divisor == -1) throw new ArithmeticException();
                    value = value / divisor;
                } else if (accept('%')) {
                    long divisor = unary();
                    if (divisor == 0) throw refused(name, "it divides by zero");
                    value = value % divisor;
                } else {
                    return value;
                }
            }
        }

        private long unary() {
            skipSpaces();
            if (accept('-')) return Math.negateExact(unary());
            if (accept('+')) return unary();
            return primary();
        }

        private long primary() {
            skipSpaces();
            if (position >= text.length()) throw syntax("it ends where a number or name was expected");
            char next = text.charAt(position);
            if (accept('(')) {
                long value = expression();
                skipSpaces();
                if (!accept(')')) throw syntax("a \")\" is missing");
                return value;
            }
            if (Character.isDigit(next)) return number();
            if (next >= 'a' && next <= 'z') {
                String identifier = identifier();
                skipSpaces();
                if (position < text.length() && text.charAt(position) == '(') {
                    position++;
                    return call(identifier);
                }
                return lookup(name, identifier);
            }
            throw syntax("unexpected \"" + next + "\"");
        }

        private long number() {
            int start = position;
            while (position < text.length() && Character.isDigit(text.charAt(position))) position++;
            if (position < text.length() && Character.isLetter(text.charAt(position))) {
                throw syntax("\"" + text.substring(start, position + 1) + "\" is not a number");
            }
            try {
                return Long.parseLong(text.substring(start, position));
            } catch (NumberFormatException tooLong) {
                throw refused(name, "the number " + text.substring(start, position) + " is too large");
            }
        }

        /**
         * Names may hold '-' (value keys allow it), which is also minus: the longest run that
         * names something known wins; otherwise the name stops before the first '-'.
         */
        private String identifier() {
            int start = position;
            int end = position;
            while (end < text.length()) {
                char c = text.charAt(end);
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-') end++;
                else break;
            }
            String run = text.substring(start, end);
            for (int cut = run.length(); cut > 0; cut = run.lastIndexOf('-', cut - 1)) {
                String candidate = run.substring(0, cut);
                if (candidate.endsWith("-")) continue;
                if (known(candidate)) {
                    position = start + cut;
                    return candidate;
                }
                if (cut == 0) break;
            }
            int dash = run.indexOf('-');
            String plain = dash < 0 ? run : run.substring(0, dash);
            position = start + plain.length();
            return plain;
        }

        private long call(String function) {
            List<Long> arguments = new ArrayList<>();
            skipSpaces();
            if (!accept(')')) {
                do {
                    arguments.add(expression());
                    skipSpaces();
                } while (accept(','));
                if (!accept(')')) throw syntax("a \")\" is missing after the arguments of " + function);
            }
            switch (function) {
                case "min", "max" -> {
                    if (arguments.isEmpty()) throw syntax(function + " needs at least one argument");
                    long best = arguments.get(0);
                    for (long argument : arguments) {
                        best = function.equals("min") ? Math.min(best, argument) : Math.max(best, argument);
                    }
                    return best;
                }
                case "abs" -> {
                    if (arguments.size() != 1) throw syntax("abs takes one argument");
                    return Math.absExact(arguments.get(0));
                }
                case "clamp" -> {
                    if (arguments.size() != 3) throw syntax("clamp takes three arguments");
                    long low = arguments.get(1);
                    long high = arguments.get(2);
                    if (low > high) throw syntax("clamp's low bound is above its high bound");
                    return Math.max(low, Math.min(high, arguments.get(0)));
                }
                default -> throw syntax("\"" + function + "\" is not a function (min, max, abs, clamp)");
            }
        }

        private boolean accept(char expected) {
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
        }

        private ApiError syntax(String reason) {
            return refused(name, reason + " at position " + (position + 1) + " of \"" + text + "\"");
        }
    }
}
