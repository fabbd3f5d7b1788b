// Stand-in for brigadier's CommandSyntaxException: a command failed to parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String raw;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** With input and cursor, getMessage() adds "at position N: ...text<--[HERE]". */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.raw = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return raw;
        int end = Math.min(cursor, input.length()), from = Math.max(0, end - 10);
        return raw + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, end) + "<--[HERE]";
    }
}
