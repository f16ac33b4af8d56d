// Small replacement for Mojang's brigadier CommandSyntaxException: only what b7_core calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
