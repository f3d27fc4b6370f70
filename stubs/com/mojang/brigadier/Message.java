// Stand-in for Brigadier's Message: text carried by command errors and suggestions' tooltips.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
