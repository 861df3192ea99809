/*
 * Evaluates a polynomial in one input. Coefficients live in arguments named "K" followed by the
 * power, and any other argument is taken as x. eval sorts the arguments into those two groups and
 * passes them to compute, while the pre-evaluation pass declares only a Float type and no value.
 */
package com.bravotec.paplib.filter.numbers;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;
import java.util.Map;

public class Polynomial extends Filter {

    public Polynomial() {
        super();        
    }

    /**
     * Coefficients are numbered from the constant term upward, so create(name, node, 1, 0, 2)
     * describes 1 + 2x². The input's name must not be "K" followed by an integer, or it would be
     * read as a coefficient.
     */
    public static Polynomial create(String argName, Filter node, float ... coefficients) {
        Polynomial polynomial = new Polynomial();
        polynomial.setArg(argName, node);
        for (int i = 0; i < coefficients.length; i++) {
            polynomial.setArg("K" + i, coefficients[i]);
        }
        return polynomial;
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> values, String sha1, EvalContext context) throws EvalException {
        String sig = getSignatureFromValues(values);

        // HashMap<Term, K>
        HashMap<Integer, Float> coefficients = new HashMap<Integer, Float>();
        Value nonPolynomialValue = null;

        for (String k : values.keySet()) {
            Value value = values.get(k);
            if (k.startsWith("K")) {
                try {
                    // A name such as "Kx" has no integer suffix, so the catch below treats it as
                    // the input instead.
                    int index = Integer.parseInt(k.substring(1));

                    if (value.getValue() instanceof Number) {
                        coefficients.put(index,((Number) value.getValue()).floatValue());
                    } else {
                        // one of the K_ is not a number
                        return Value.createWithSig(0f, sig);
                    }
                } catch (NumberFormatException e) {
                    // Only one input is allowed; a second non-coefficient argument makes the whole
                    // result 0f.
                    if (nonPolynomialValue != null) {
                        return Value.createWithSig(0f, sig);
                    }
                    nonPolynomialValue = value;
                }
            } else {
                if (nonPolynomialValue != null) {
                    return Value.createWithSig(0f, sig);
                }
                nonPolynomialValue = value;
            }
        }

        // A missing or non-numeric input also yields 0f.
        if (nonPolynomialValue != null) {
            if (nonPolynomialValue.getValue() instanceof Number) {
                return Value.createWithSig(compute(((Number) nonPolynomialValue.getValue()).floatValue(),
                        coefficients), sig);
            }
        }

        return Value.createWithSig(0f, sig);

    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> values, EvalContext context) {
        // No value is computed ahead of time; only the result type is declared.
        return new PreValue(null, null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0f);
    }

    /**
     * Sums coefficient × x^power in double precision. With K0 = 1, K1 = 0, K2 = 2 and x = 3, that
     * is 1 + 0 + 18 = 19. Terms may be sparse or in any order, and an empty map gives 0.
     */
    public float compute(float x, HashMap<Integer, Float> coefficients) {
        double y = 0;
        for (Map.Entry<Integer, Float> entry : coefficients.entrySet()) {
            y += entry.getValue() * Math.pow(x, entry.getKey());
        }
        return (float)y;
    }

    @Override
    public Filter copy() {
        Polynomial copy = new Polynomial();
        copyChildren(copy);
        return copy;
    }

    @Override
    public String getName() {
        return "polynomial";
    }
}
