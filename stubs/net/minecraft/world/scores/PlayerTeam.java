// Stand-in for Minecraft's PlayerTeam: a named team with members and a colour.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) { this.name = name; }
    public String getName() { return name; }
    public Collection<String> getPlayers() { return players; }
    public Optional<TeamColor> getColor() { return color; }
    public void setColor(Optional<TeamColor> c) { color = c; }
    public void setSeeFriendlyInvisibles(boolean b) { seeFriendlyInvisibles = b; }
    /**
     * Returns the name unchanged; Minecraft adds the team's prefix, suffix and colour.
     */
    public Component getFormattedName(Component c) { return c; }
}
