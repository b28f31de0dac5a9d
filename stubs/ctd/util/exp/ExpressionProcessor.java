/*
 * Stand-in for the maker's ctd.util.exp.ExpressionProcessor, which no package registry serves:
 * evaluates a JSON list [op, arg, ...], list arguments first. "$" reads a variable of the current
 * Context, "concat" joins, "+", "-", "*" and "/" compute.
 */
package ctd.util.exp;

import ctd.util.context.ContextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

public class ExpressionProcessor {

	private static final ExpressionProcessor instance = new ExpressionProcessor();

	public static ExpressionProcessor instance() {
		return instance;
	}

	public Object run(List<?> exp) {
		String op = String.valueOf(exp.get(0));
		List<Object> args = new ArrayList<Object>();
		for (Object arg : exp.subList(1, exp.size())) {
			args.add(arg instanceof List ? run((List<?>) arg) : arg);
		}
		if ("$".equals(op)) {
			return ContextUtils.getContext().get(String.valueOf(args.get(0)));
		}
		if ("concat".equals(op)) {
			StringBuilder sb = new StringBuilder();
			for (Object arg : args) {
				sb.append(arg);
			}
			return sb.toString();
		}
		if (op.length() != 1 || "+-*/".indexOf(op.charAt(0)) < 0) {
			throw new IllegalArgumentException("unknown operator:" + op);
		}
		BigDecimal result = new BigDecimal(String.valueOf(args.get(0)));
		for (Object arg : args.subList(1, args.size())) {
			BigDecimal n = new BigDecimal(String.valueOf(arg));
			switch (op.charAt(0)) {
				case '+':
					result = result.add(n);
					break;
				case '-':
					result = result.subtract(n);
					break;
				case '*':
					result = result.multiply(n);
					break;
				default:
					result = result.divide(n, MathContext.DECIMAL64);
			}
		}
		return result;
	}
}
