// Stand-in for brigadier's StringReader: a cursor over a command line used by argument parsers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    private CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, string, at);
    }

    /** Any run of non-space characters (more lenient than the original's character set). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    /** A "double" or 'single' quoted string with \ escapes, or else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString();
        int start = cursor;
        char quote = read();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                // The cursor stays after the bad character, whereas brigadier steps it back onto
                // that character before throwing.
                if (c != quote && c != '\\') throw error("Invalid escape sequence '\\" + c + "' in quoted string", cursor - 1);
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string", start);
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
        if (start == cursor) throw error("Expected " + kind, cursor);
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber("integer");
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + n + "'", start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber("double");
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid double '" + n + "'", start);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String v = readString();
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        cursor = start;
        throw error(v.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + v + "'", start);
    }
}
