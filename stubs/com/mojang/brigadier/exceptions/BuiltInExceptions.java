// Stand-in for Brigadier's built-in errors: the dispatcher's and the readers' syntax errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
    /**
     * All reader errors share this one type; Brigadier gives each reader error its own type.
     */
    private static final CommandExceptionType READER = new CommandExceptionType() { };
    private static final Dynamic2CommandExceptionType TOO_LOW =
            new Dynamic2CommandExceptionType((found, min) -> new LiteralMessage("Value must not be less than " + min + ", found " + found));
    private static final Dynamic2CommandExceptionType TOO_HIGH =
            new Dynamic2CommandExceptionType((found, max) -> new LiteralMessage("Value must not be more than " + max + ", found " + found));

    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
    /**
     * Brigadier has per-type kinds such as floatTooLow instead, worded "Float must not be less
     * than".
     */
    public Dynamic2CommandExceptionType valueTooLow() { return TOO_LOW; }
    public Dynamic2CommandExceptionType valueTooHigh() { return TOO_HIGH; }

    /** A reader error at the reader's cursor. */
    public static CommandSyntaxException error(String text, ImmutableStringReader reader) {
        return new CommandSyntaxException(READER, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }
}
