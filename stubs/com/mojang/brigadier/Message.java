// Stand-in for brigadier's Message: a text shown to a user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
