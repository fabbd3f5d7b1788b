// Stand-in for brigadier's DoubleArgumentType: a double within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double v = reader.readDouble();
        if (v < min || v > max) {
            reader.setCursor(start);
            // Brigadier throws its built-in doubleTooLow or doubleTooHigh exception type here;
            // this stub builds the message itself into a plain exception.
            throw new CommandSyntaxException("Double must not be " + (v < min ? "less than " + min : "more than " + max)
                    + ", found " + v, reader.getString(), start);
        }
        return v;
    }
}
