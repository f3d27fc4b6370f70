// Stand-in for Minecraft's TagParser: reads SNBT compounds of strings (what CompoundTag.toString writes).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;

public final class TagParser {
    private static final SimpleCommandExceptionType BAD = new SimpleCommandExceptionType(new LiteralMessage("Invalid SNBT"));
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        CompoundTag c = p.compound();
        p.ws();
        if (p.i != snbt.length()) throw BAD.create();
        return c;
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private void expect(char c) throws CommandSyntaxException {
        ws();
        if (i >= s.length() || s.charAt(i) != c) throw BAD.create();
        i++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag c = new CompoundTag();
        ws();
        if (i < s.length() && s.charAt(i) == '}') { i++; return c; }
        while (true) {
            String key = string();
            expect(':');
            ws();
            // Any value that does not open a compound is read as a string, so 5 or 1b become
            // StringTags and lists fail, where the game's parser yields number, list and array
            // tags.
            c.put(key, i < s.length() && s.charAt(i) == '{' ? compound() : StringTag.valueOf(string()));
            ws();
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            expect('}');
            return c;
        }
    }

    private String string() throws CommandSyntaxException {
        ws();
        if (i >= s.length()) throw BAD.create();
        char q = s.charAt(i);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            i++;
            while (i < s.length() && s.charAt(i) != q) {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length()) c = s.charAt(i++);
                b.append(c);
            }
            expect(q);
        } else {
            while (i < s.length() && String.valueOf(s.charAt(i)).matches("[A-Za-z0-9._+-]")) b.append(s.charAt(i++));
            if (b.isEmpty()) throw BAD.create();
        }
        return b.toString();
    }
}
